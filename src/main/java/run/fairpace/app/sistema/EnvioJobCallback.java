package run.fairpace.app.sistema;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Repassa a chamada a um dos tratadores do {@link EnvioJob}, escolhido por {@code funcao}. */
public final class EnvioJobCallback implements MethodChannel.MethodCallHandler {
    public final int funcao;
    public final EnvioJob job;

    public EnvioJobCallback(EnvioJob job, int funcao) {
        this.funcao = funcao;
        this.job = job;
    }

    @Override
    public final void onMethodCall(MethodCall chamada, MethodChannel.Result resultado) {
        // 0 goes to tratarEnvio, 1 to tratarAtestado, any other value to tratarApagar.
        switch (funcao) {
            case 0:
                EnvioJob.tratarEnvio(job, chamada, resultado);
                return;
            case 1:
                EnvioJob.tratarAtestado(job, chamada, resultado);
                return;
            default:
                EnvioJob.tratarApagar(job, chamada, resultado);
                return;
        }
    }
}
