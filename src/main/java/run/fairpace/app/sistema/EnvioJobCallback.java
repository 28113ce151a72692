package run.fairpace.app.sistema;

import x3.o_2;
import x3.p_2;

/** Repassa a chamada a um dos tratadores do {@link EnvioJob}, escolhido por {@code funcao}. */
public final class EnvioJobCallback implements p_2 {
    public final int funcao;
    public final EnvioJob job;

    public EnvioJobCallback(EnvioJob job, int funcao) {
        this.funcao = funcao;
        this.job = job;
    }

    @Override
    public final void b(o_2 chamada, i3.c_2 resultado) {
        // 0 goes to tratarEnvio, 1 to tratarChamada, any other value to tratarPedido.
        switch (funcao) {
            case 0:
                EnvioJob.tratarEnvio(job, chamada, resultado);
                return;
            case 1:
                EnvioJob.tratarChamada(job, chamada, resultado);
                return;
            default:
                EnvioJob.tratarPedido(job, chamada, resultado);
                return;
        }
    }
}
