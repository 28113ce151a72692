/*
 * Runs the upload while the app is closed. When JobScheduler starts the job, it boots a headless
 * Flutter engine and runs the Dart entry point. The job stays open until Dart calls "concluido" or
 * a 4-minute deadline fires. Both endings go through encerrar, which tears the engine down,
 * finishes the job without a backoff retry, and schedules the next run at least one minute ahead.
 * The static emExecucao flag is shared by the service and Companion: while it is true, agendar and
 * cancelar do nothing, so nothing can replace or remove the job in the middle of a run.
 */
package run.fairpace.app.sistema;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.platform.PlatformViewsController;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Objects;

import io.flutter.embedding.engine.loader.FlutterLoader;

import run.fairpace.app.gravacao.GravacaoService;
import run.fairpace.app.gravacao.Ponte;
import run.fairpace.app.gravacao.Registro;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;

import io.flutter.FlutterInjector;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * O envio com o app fechado: um {@code JobService} que sobe um motor do
 * Flutter sem tela, roda o ponto de entrada {@code envioEmSegundoPlano} e
 * encerra o job quando o Dart avisa {@code concluido}.
 */
public final class EnvioJob extends JobService {

    /**
     * Fixed job id. Scheduling again with the same id replaces the pending job, and cancelar
     * removes it by this id.
     */
    private static final int ID = 7301;
    private static final String TAG = "FairpaceEnvio";

    /**
     * Dart reports "concluido" on this channel. Its "agendar" and "cancelar" calls are also
     * answered here, but only acknowledged.
     */
    public static final String CANAL = "run.fairpace.app/envio";

    /** Piso do próximo agendamento e do backoff. */
    private static final long PISO_MS = 60_000L;

    /** Espera até a nova tentativa quando o envio não pôde rodar. */
    private static final long DE_NOVO_MS = 15 * 60_000L;

    /** Tempo máximo de um envio antes de ser encerrado. */
    private static final long PRAZO_MS = 4 * 60_000L;

    /** Verdadeiro enquanto um envio roda: nesse tempo nada agenda nem cancela. */
    private static volatile boolean emExecucao;

    public static final Companion Companion = new Companion();

    /**
     * Teardown and rescheduling are posted to this main-thread handler, so they run after the
     * current channel callback returns.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so that liberar can remove exactly this pending deadline.
     */
    private final Runnable prazo = () -> expirarPrazo(this);

    private FlutterEngine motor;
    /**
     * Non-null only while a run is open. Once liberar clears it, encerrar returns early, so a
     * later end, such as the deadline firing after "concluido", has no effect.
     */
    private JobParameters tarefa;

    /**
     * Runs when the deadline fires before Dart reports it is done. It ends the job and asks for a
     * new run 15 minutes later.
     */
    static void expirarPrazo(EnvioJob job) {
        Log.w(TAG, "O envio com o app fechado passou de 4 min: "
                + "encerrado, nova tentativa em 15 min.");
        job.encerrar(System.currentTimeMillis() + DE_NOVO_MS);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Quedas.INSTANCE.instalar(this);

        // Com uma gravação em curso, o envio fica para depois.
        GravacaoService servico = Ponte.INSTANCE.getServico();
        // The job steps aside only when the service exists and its state is "gravando" or
        // "pausado". With any other state, or no service, it goes on to run.
        if (servico != null
                && (Objects.equals(servico.getEstado(), "gravando")
                || Objects.equals(servico.getEstado(), "pausado"))) {
            // emExecucao is still false on this path, so the posted agendar is not ignored.
            // Returning false tells the system there is no work left open.
            principal.post(() -> reagendar(EnvioJob.this));
            return false;
        }
        // Set before the engine starts, so agendar or cancelar calls made during the run are
        // ignored.
        emExecucao = true;
        tarefa = params;
        // Se o Dart não avisar que terminou dentro do prazo, o job é encerrado.
        principal.postDelayed(prazo, PRAZO_MS);
        try {
            FlutterLoader inicializador = FlutterInjector.instance().flutterLoader();
            // ensureInitializationComplete blocks until Flutter's native code and assets are
            // ready. findAppBundlePath below depends on this.
            inicializador.startInitialization(getApplicationContext());
            inicializador.ensureInitializationComplete(getApplicationContext(), null);
            motor = new FlutterEngine(getApplicationContext(), null, new PlatformViewsController(), true, false);
            BinaryMessenger mensageiro = motor.getDartExecutor().getBinaryMessenger();
            // Three channels are registered before the entry point runs: the envio lifecycle,
            // atestado, and the gravador channel, which only deletes recording folders here.
            new MethodChannel(mensageiro, CANAL)
                    .setMethodCallHandler((chamada, resultado) -> tratarEnvio(EnvioJob.this, chamada, resultado));
            new MethodChannel(mensageiro, "run.fairpace.app/atestado")
                    .setMethodCallHandler((chamada, resultado) -> tratarAtestado(EnvioJob.this, chamada, resultado));
            new MethodChannel(mensageiro, "run.fairpace.app/gravador")
                    .setMethodCallHandler((chamada, resultado) -> tratarApagar(EnvioJob.this, chamada, resultado));
            // Roda o ponto de entrada do envio no Dart.
            motor.getDartExecutor().executeDartEntrypoint(
                    new DartExecutor.DartEntrypoint(inicializador.findAppBundlePath(), "envioEmSegundoPlano"), null);
            // true keeps the job open until jobFinished is called, and only encerrar calls it.
            return true;
        } catch (Exception erro) {
            Log.e(TAG, "O Flutter do envio com o app fechado não subiu.", erro);
            // tarefa is already set at this point, so encerrar can finish the job and ask for a
            // new run 15 minutes later. This is why the method still returns true.
            encerrar(System.currentTimeMillis() + DE_NOVO_MS);
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The system is stopping the job, so the engine and the deadline are released. Returning
        // true asks JobScheduler to retry under the exponential backoff, which starts at one
        // minute.
        liberar();
        return true;
    }

    /**
     * proximoEmMs is absolute epoch time in ms. When it is null, the job is finished and nothing
     * new is scheduled.
     */
    private void encerrar(Long proximoEmMs) {
        JobParameters params = tarefa;
        if (params == null) {
            return;
        }
        liberar();
        // false means no backoff retry, so the next run comes only from the schedule below.
        jobFinished(params, false);
        if (proximoEmMs != null) {
            // Example: if Dart asks for now + 10 s, the run is scheduled at now + 60 s. A time in
            // the past is raised the same way.
            final long soleiro = Math.max(proximoEmMs, System.currentTimeMillis() + PISO_MS);
            // Posted after liberar has cleared emExecucao, so agendar accepts this call.
            principal.post(() -> Companion.agendar(getApplicationContext(), soleiro));
        }
    }

    /** Desliga o motor e o prazo e libera o job. */
    private void liberar() {
        // Calling this a second time does nothing more: the callback is already removed and the
        // null checks skip the rest.
        principal.removeCallbacks(prazo);
        if (motor != null) {
            motor.destroy();
        }
        motor = null;
        tarefa = null;
        emExecucao = false;
    }

    /**
     * Called only when the job declines to run because a recording is in progress.
     */
    static void reagendar(EnvioJob job) {
        Context context = job.getApplicationContext();
        Companion.agendar(context, System.currentTimeMillis() + DE_NOVO_MS);
    }

    private static void encerrarEm(EnvioJob job, Long proximoEmMs) {
        job.encerrar(proximoEmMs);
    }

    /**
     * Any exception from Atestado is sent back to Dart as a "falha" error on the same call.
     */
    static void tratarAtestado(EnvioJob job, MethodCall chamada, MethodChannel.Result saida) {
        try {
            Atestado.INSTANCE.tratar(chamada, saida, job.principal);
        } catch (Exception erro) {
            saida.error("falha", erro.getMessage(), null);
        }
    }

    /**
     * For "concluido", the reply is sent first and the end is posted. This way the reply goes out
     * before encerrar destroys the engine.
     */
    static void tratarEnvio(EnvioJob job, MethodCall chamada, MethodChannel.Result saida) {
        switch (chamada.method) {
            case "concluido": {
                // O Dart terminou: encerra o job e reagenda para proximoEm, se veio.
                saida.success(null);
                // Read as a Number because Dart integers can arrive as Integer or Long. The value
                // is absolute epoch milliseconds, since encerrar compares it with
                // currentTimeMillis.
                Number proximoEm = (Number) chamada.argument("proximoEm");
                Long proximo = proximoEm == null ? null : proximoEm.longValue();
                job.principal.post(() -> encerrarEm(job, proximo));
                break;
            }
            // In this engine, the next run is set only through encerrar, so these calls just get a
            // success reply.
            case "agendar":
            case "cancelar":
                saida.success(null);
                break;
            default:
                saida.notImplemented();
        }
    }

    /** Canal do gravador: aqui só apaga a pasta de uma gravação. */
    static void tratarApagar(EnvioJob job, MethodCall chamada, MethodChannel.Result saida) {
        if (!chamada.method.equals("apagar")) {
            saida.notImplemented();
            return;
        }
        // The id selects which recording folder Registro resolves under this job's context. A
        // missing id is reported as an error and nothing is deleted.
        String id = (String) chamada.argument("id");
        if (id == null) {
            saida.error("falha", "id ausente", null);
            return;
        }
        Registro.Companion companion = Registro.Companion;
        companion.apagar(companion.pasta(job, id));
        saida.success(null);
    }

    /**
     * Static entry points that forward to Companion, so callers do not have to go through the
     * Companion field.
     */
    public static void agendar(Context context, long emMs) {
        Companion.agendar(context, emMs);
    }

    public static void cancelar(Context context) {
        Companion.cancelar(context);
    }

    /**
     * Agenda e cancela o envio; enquanto um envio roda, as duas chamadas não
     * fazem nada.
     */
    public static final class Companion {

        /**
         * emMs is absolute epoch time. Example: emMs = now + 5 min gives a minimum latency of
         * 300000 ms. A time in the past is clamped to 0, so the job can run as soon as a network
         * is available.
         */
        public final void agendar(Context context, long emMs) {
            if (getEmExecucao()) {
                return;
            }
            long atrasoMinimo = emMs - System.currentTimeMillis();
            if (atrasoMinimo < 0) {
                atrasoMinimo = 0;
            }
            // Any network type is enough. The exponential backoff that starts at PISO_MS only
            // applies when the system retries, as after onStopJob.
            JobInfo trabalho = new JobInfo.Builder(ID, new ComponentName(context, EnvioJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(atrasoMinimo)

                    /* Sobrevive a reinícios do aparelho. */
                    .setPersisted(true)

                    .setBackoffCriteria(PISO_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            JobScheduler agendador = context.getSystemService(JobScheduler.class);
            // A missing scheduler is treated like a refused schedule: both are only logged, and no
            // exception reaches the caller.
            Integer resposta = agendador == null ? null : agendador.schedule(trabalho);
            if (resposta == null || resposta != JobScheduler.RESULT_SUCCESS) {
                Log.w(TAG, "O Android recusou o agendamento do envio (resultado " + resposta + ").");
            }
        }

        public final void cancelar(Context context) {
            if (getEmExecucao()) {
                return;
            }
            // Without a scheduler, nothing is cancelled and no error is raised.
            JobScheduler agendador = context.getSystemService(JobScheduler.class);
            if (agendador != null) {
                agendador.cancel(ID);
            }
        }

        public final boolean getEmExecucao() {
            return EnvioJob.emExecucao;
        }

        private Companion() { }
    }
}
