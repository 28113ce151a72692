/*
 * A Runnable that lets one class stand for several GravacaoService actions. Tipo chooses which
 * static method runs with servico, from registrarTarefaRemovida at 0 up to retomarOuIniciar at 8.
 * Any other value, such as 9 or a negative number, ends in finalizarOuIniciar, so an unknown tipo
 * finalizes rather than failing.
 */
package run.fairpace.app.gravacao;

public final class TarefaServico implements Runnable {
    public final int tipo;
    public final GravacaoService servico;

    /**
     * Tipo comes second in the constructor. The service is stored as given and passed unchanged to
     * whichever method runs.
     */
    public TarefaServico(GravacaoService gravacaoService, int i) {
        this.tipo = i;
        this.servico = gravacaoService;
    }

    @Override
    public final void run() {
        switch (this.tipo) {
            case 0:
                GravacaoService.registrarTarefaRemovida(this.servico);
                return;
            case 1:
                GravacaoService.pararPrimeiroPlano(this.servico);
                return;
            case 2:
                GravacaoService.dispensarFimNoMotor(this.servico);
                return;
            case 3:
                GravacaoService.notificarEncerramentoAcademia(this.servico);
                return;
            case 4:
                GravacaoService.pararAposFinalizar(this.servico);
                return;
            case 5:
                GravacaoService.pararAposPausar(this.servico);
                return;
            case 6:
                GravacaoService.pararAposRetomar(this.servico);
                return;
            case 7:
                GravacaoService.pausarOuIniciar(this.servico);
                return;
            case 8:
                GravacaoService.retomarOuIniciar(this.servico);
                return;
            default:
                GravacaoService.finalizarOuIniciar(this.servico);
                return;
        }
    }
}
