package run.fairpace.app.sistema;

/** Runnable que chama uma das tarefas do {@link EnvioJob}, escolhida por {@code funcao}. */
public final class EnvioJobRunnable implements Runnable {
    public final int funcao;
    public final EnvioJob job;

    public EnvioJobRunnable(EnvioJob job, int funcao) {
        this.funcao = funcao;
        this.job = job;
    }

    @Override
    public final void run() {
        // 0 reschedules; any other value runs expirarPrazo on the same job.
        switch (funcao) {
            case 0:
                EnvioJob.reagendar(job);
                return;
            default:
                EnvioJob.expirarPrazo(job);
                return;
        }
    }
}
