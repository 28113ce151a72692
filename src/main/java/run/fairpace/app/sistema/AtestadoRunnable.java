package run.fairpace.app.sistema;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

/** Runnable que chama uma das tarefas do {@link Atestado}, escolhida por {@code funcao}. */
public final class AtestadoRunnable implements Runnable {
    public final int funcao;
    public final byte[] nonce;
    public final Handler tarefa;
    public final MethodChannel.Result callback;

    /**
     * The nonce array is kept as given, not copied.
     */
    public AtestadoRunnable(byte[] nonce, Handler tarefa, MethodChannel.Result callback, int funcao) {
        this.funcao = funcao;
        this.nonce = nonce;
        this.tarefa = tarefa;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // 0 runs prepararEmThread; every other value, negative included, runs assinarEmThread.
        switch (funcao) {
            case 0:
                Atestado.prepararEmThread(nonce, tarefa, callback);
                return;
            default:
                Atestado.assinarEmThread(nonce, tarefa, callback);
                return;
        }
    }
}
