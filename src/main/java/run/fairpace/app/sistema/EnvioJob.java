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

import io.flutter.plugin.platform.RegistroPlataforma;

import pontos.Evento;

import intrinsecos.Comparador;
import intrinsecos.Marcador;

import carregamento.Inicializador;

import run.fairpace.app.gravacao.GravacaoService;
import run.fairpace.app.gravacao.Ponte;
import run.fairpace.app.gravacao.Registro;

import canais.Canal;
import canais.Chamada;
import canais.Resultado;

import apoio.Flutter;

import mensagens.Mensageiro;

import motores.Motor;

/**
 * O envio com o app fechado: um {@code JobService} que sobe um motor do
 * Flutter sem tela, roda o ponto de entrada {@code envioEmSegundoPlano} e
 * encerra o job quando o Dart avisa {@code concluido}.
 */
public final class EnvioJob extends JobService {

    /**
     * Fixed job id: scheduling again replaces the pending job with this id, and cancelar removes
     * it.
     */
    private static final int ID = 7301;
    private static final String TAG = "FairpaceEnvio";

    public static final String CANAL = "run.fairpace.app/envio";

    /** Piso do próximo agendamento e do backoff. */
    private static final long PISO_MS = 60_000L;

    /** Espera até a nova tentativa quando o envio não pôde rodar. */
    private static final long DE_NOVO_MS = 15 * 60_000L;

    /** Tempo máximo de um envio antes de ser encerrado. */
    private static final long PRAZO_MS = 4 * 60_000L;

    /** Verdadeiro enquanto um envio roda: nesse tempo nada agenda nem cancela. */
    private static volatile boolean emExecucao;

    public static final Companion Companion = new Companion(null);

    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Removed by liberar, so it fires only if the Dart side never calls "concluido" within
     * PRAZO_MS.
     */
    private final Runnable prazo = () -> expirarPrazo(this);

    private Motor motor;
    private JobParameters tarefa;

    private static void expirarPrazo(EnvioJob job) {
        Log.w(TAG, "O envio com o app fechado passou de 4 min: "
                + "encerrado, nova tentativa em 15 min.");
        job.encerrar(System.currentTimeMillis() + DE_NOVO_MS);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Quedas.INSTANCE.instalar(this);

        // Com uma gravação em curso, o envio fica para depois.
        GravacaoService servico = Ponte.INSTANCE.getServico();
        // While a recording is running or paused, the job ends at once (false means no work
        // pending) and another run is booked 15 minutes ahead.
        if (servico != null
                && (Comparador.iguais(servico.getEstado(), "gravando")
                || Comparador.iguais(servico.getEstado(), "pausado"))) {
            principal.post(() -> reagendar(EnvioJob.this));
            return false;
        }
        // Set before the engine starts, so agendar and cancelar calls during this run are ignored
        // until liberar clears it.
        emExecucao = true;
        tarefa = params;
        // Se o Dart não avisar que terminou dentro do prazo, o job é encerrado.
        principal.postDelayed(prazo, PRAZO_MS);
        try {
            Inicializador inicializador = (Inicializador) Flutter.instancia().carregador;
            inicializador.iniciar(getApplicationContext());
            inicializador.garantirInicializacao(getApplicationContext(), null);
            motor = new Motor(getApplicationContext(), null, new RegistroPlataforma(), true, false);
            Mensageiro mensageiro = motor.executorDart.mensageiro;
            new Canal(mensageiro, CANAL)
                    .definirTratador((chamada, resultado) -> tratarEnvio(EnvioJob.this, chamada, resultado));
            new Canal(mensageiro, "run.fairpace.app/atestado")
                    .definirTratador((chamada, resultado) -> tratarAtestado(EnvioJob.this, chamada, resultado));
            new Canal(mensageiro, "run.fairpace.app/gravador")
                    .definirTratador((chamada, resultado) -> tratarApagar(EnvioJob.this, chamada, resultado));
            // Roda o ponto de entrada do envio no Dart.
            motor.executorDart.executar(
                    new Evento(inicializador.configuracao.caminhoDoPacote, "envioEmSegundoPlano"), null);
            // true keeps the job alive until encerrar calls jobFinished.
            return true;
        } catch (Exception erro) {
            Log.e(TAG, "O Flutter do envio com o app fechado não subiu.", erro);
            encerrar(System.currentTimeMillis() + DE_NOVO_MS);
            // encerrar has already called jobFinished and booked a retry in 15 minutes.
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Engine and deadline are released; true asks the system to retry with the backoff set in
        // agendar.
        liberar();
        return true;
    }

    private void encerrar(Long proximoEmMs) {
        JobParameters params = tarefa;
        // tarefa is null after liberar, so a second call (deadline and "concluido" both arriving)
        // does nothing.
        if (params == null) {
            return;
        }
        liberar();
        // false: no retry through backoff; the next run is booked below instead.
        jobFinished(params, false);
        if (proximoEmMs != null) {
            // Never sooner than one minute from now: a proximoEm of 0 becomes now + 60 000 ms.
            final long soleiro = Math.max(proximoEmMs, System.currentTimeMillis() + PISO_MS);
            // agendar returns early while emExecucao is set; liberar has cleared it above.
            principal.post(() -> Companion.agendar(getApplicationContext(), soleiro));
        }
    }

    /** Desliga o motor e o prazo e libera o job. */
    private void liberar() {
        principal.removeCallbacks(prazo);
        if (motor != null) {
            motor.destruir();
        }
        motor = null;
        tarefa = null;
        emExecucao = false;
    }

    private static void reagendar(EnvioJob job) {
        Context context = job.getApplicationContext();
        Companion.agendar(context, System.currentTimeMillis() + DE_NOVO_MS);
    }

    private static void encerrarEm(EnvioJob job, Long proximoEmMs) {
        job.encerrar(proximoEmMs);
    }

    private static void tratarAtestado(EnvioJob job, Chamada chamada, Resultado saida) {
        try {
            Atestado.INSTANCE.tratar(chamada, saida, job.principal);
        } catch (Exception erro) {
            saida.erro("falha", erro.getMessage(), null);
        }
    }

    private static void tratarEnvio(EnvioJob job, Chamada chamada, Resultado saida) {
        switch (chamada.metodo) {
            case "concluido": {
                // O Dart terminou: encerra o job e reagenda para proximoEm, se veio.
                saida.sucesso(null);
                Number sonero = (Number) chamada.argumento("proximoEm");
                // The channel may deliver an Integer or a Long; Number covers both. Without
                // proximoEm, no next run is booked.
                Long proximo = sonero == null ? null : sonero.longValue();
                // Posted, so the reply to "concluido" goes back before the engine is destroyed.
                job.principal.post(() -> encerrarEm(job, proximo));
                break;
            }
            // Acknowledged without action: while this job runs, Companion ignores both anyway.
            case "agendar":
            case "cancelar":
                saida.sucesso(null);
                break;
            default:
                saida.naoImplementado();
        }
    }

    /** Canal do gravador: aqui só apaga a pasta de uma gravação. */
    private static void tratarApagar(EnvioJob job, Chamada chamada, Resultado saida) {
        if (!chamada.metodo.equals("apagar")) {
            saida.naoImplementado();
            return;
        }
        String id = (String) chamada.argumento("id");
        // A call without an id deletes nothing and replies with an error.
        if (id == null) {
            saida.erro("falha", "id ausente", null);
            return;
        }
        Registro.Companion companion = Registro.Companion;
        companion.apagar(companion.pasta(job, id));
        saida.sucesso(null);
    }

    /**
     * Agenda e cancela o envio; enquanto um envio roda, as duas chamadas não
     * fazem nada.
     */
    public static final class Companion {

        public Companion(Marcador marcador) {
            this();
        }

        public final void agendar(Context context, long emMs) {
            if (getEmExecucao()) {
                return;
            }
            // A time already past gives zero latency; for example, emMs 5 000 ms ago becomes 0.
            long atrasoMinimo = emMs - System.currentTimeMillis();
            if (atrasoMinimo < 0) {
                atrasoMinimo = 0;
            }
            // Backoff starts at PISO_MS and doubles on each retry the system grants after
            // onStopJob.
            JobInfo trabalho = new JobInfo.Builder(ID, new ComponentName(context, EnvioJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(atrasoMinimo)

                    /* Sobrevive a reinícios do aparelho. */
                    .setPersisted(true)

                    .setBackoffCriteria(PISO_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            JobScheduler agendador = context.getSystemService(JobScheduler.class);
            Integer resposta = agendador == null ? null : agendador.schedule(trabalho);
            // A refusal or a missing scheduler is only logged; no exception reaches the caller.
            if (resposta == null || resposta != JobScheduler.RESULT_SUCCESS) {
                Log.w(TAG, "O Android recusou o agendamento do envio (resultado " + resposta + ").");
            }
        }

        public final void cancelar(Context context) {
            if (getEmExecucao()) {
                return;
            }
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
