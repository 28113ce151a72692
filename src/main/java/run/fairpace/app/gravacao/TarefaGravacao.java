/*
 * A Runnable that passes the same flag and number to one of two GravacaoService end-of-session
 * methods. Tipo 0 runs encerrarSozinhoNoMotor, and any other tipo runs notificarEncerrarSozinho.
 */
package run.fairpace.app.gravacao;

public final class TarefaGravacao implements Runnable {
    public final int tipo;
    public final boolean condicao;
    public final int valor;
    public final GravacaoService servico;

    /**
     * Tipo comes last, after the service, the flag and the value.
     */
    public TarefaGravacao(GravacaoService gravacaoService, boolean z, int i, int i2) {
        this.tipo = i2;
        this.servico = gravacaoService;
        this.condicao = z;
        this.valor = i;
    }

    @Override
    public final void run() {
        switch (this.tipo) {
            case 0:
                boolean z = this.condicao;
                int i = this.valor;
                GravacaoService.encerrarSozinhoNoMotor(this.servico, z, i);
                return;
            default:
                boolean z2 = this.condicao;
                int i2 = this.valor;
                GravacaoService.notificarEncerrarSozinho(this.servico, z2, i2);
                return;
        }
    }
}
