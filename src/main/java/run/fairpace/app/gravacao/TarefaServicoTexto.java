/*
 * A Runnable carrying a string for GravacaoService. Tipo 0 hands the string to
 * registrarLeituraSensor, and any other tipo hands it to executarComando.
 */
package run.fairpace.app.gravacao;

public final class TarefaServicoTexto implements Runnable {
    public final int tipo;
    public final String texto;
    public final GravacaoService servico;

    /**
     * Service first, then text, sets tipo 0, the sensor-reading path.
     */
    public TarefaServicoTexto(GravacaoService gravacaoService, String str) {
        this.tipo = 0;
        this.servico = gravacaoService;
        this.texto = str;
    }

    /**
     * Text first, then service, sets tipo 1, the command path. Swapping the argument order
     * silently picks the other action.
     */
    public TarefaServicoTexto(String str, GravacaoService gravacaoService) {
        this.tipo = 1;
        this.texto = str;
        this.servico = gravacaoService;
    }

    @Override
    public final void run() {
        switch (this.tipo) {
            case 0:
                GravacaoService gravacaoService = this.servico;
                GravacaoService.registrarLeituraSensor(this.texto, gravacaoService);
                return;
            default:
                GravacaoService.executarComando(this.texto, this.servico);
                return;
        }
    }
}
