/*
 * Records a workout from a foreground service: location readings, the step counter, the barometer
 * and an optional chest sensor feed a Medidor for distance and pace, a Classificador that closes
 * one-minute summaries, and a Registro that writes points and events into the workout folder
 * beside a JSON meta. Start, continue, pause, resume, discard and finish commands, sensor and
 * location callbacks and a 1 s tick are posted to one background handler, so they run one after
 * another on that thread. Rules applied to closed minutes pause the recording for a vehicle or a
 * long stop, resume it from steps, detector or GPS movement, warn that the workout seems over and
 * end it on their own. The meta is rewritten on state changes and every 5 s so a system restart or
 * a reboot can rebuild the state through continuar, and the tick publishes a snapshot map to Ponte
 * and refreshes the notification.
 */
package run.fairpace.app.gravacao

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import run.fairpace.app.TaskRunnable
import run.fairpace.app.sistema.Quedas
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * A gravação em segundo plano.
 *
 * Vive num foreground service com a notificação permanente. A tela do app só
 * lê o que o serviço publica pela Ponte.
 *
 * A cada tique de 1 segundo: grava o que está pendente (a cada 5 s ou com mais
 * de 300 linhas), renova a trava de CPU, roda o modo fiel (ou o tique da
 * academia), confere o espaço livre e a pausa manual, publica o estado e, a
 * cada 5 s, atualiza a notificação.
 */
class GravacaoService : Service(), SensorEventListener {

  /**
   * Main-thread handler; the aoTerminar callbacks and some TarefaServico tasks are posted here.
   */
  private val principal = Handler(Looper.getMainLooper())
  /**
   * Background thread whose looper drives both motor and the location source; started in onCreate
   * and quit in onDestroy.
   */
  private lateinit var fio: HandlerThread
  /**
   * Work queue of the recording: commands, location and sensor callbacks and the tick are posted
   * here, so they run one at a time on fio without locks between them.
   */
  private lateinit var motor: Handler

  // --- estado da gravação ---------------------------------------------------
  var id = ""
    private set
  /**
   * Sport key set at start or read from meta; academia reads it, and the rules have variants for
   * ride and trail.
   */
  private var esporte = "run"
  /**
   * Volatile because the main thread reads it in sairSemPrimeiroPlano while the motor thread
   * writes it; the tick stops rescheduling itself once this is parado or finalizado.
   */
  @Volatile
  var estado = "parado" // parado | gravando | pausado | finalizado
    private set
  /**
   * Last snapshot built by publicar on the motor thread; volatile so readers on other threads see
   * the newest map.
   */
  @Volatile
  var fotoAtual: Map<String, Any?>? = null
    private set
  /**
   * Voice and auto-pause are forced off for academia in iniciarNova; continuar restores the stored
   * values.
   */
  private var vozLigada = true
  private var pausaAutoLigada = true

  /**
   * The two start clocks: the t of every point and event is elapsedRealtime minus inicioElapsedMs,
   * and after a reboot continuar rebuilds inicioElapsedMs from inicioWallMs.
   */
  private var inicioWallMs = 0L
  private var inicioElapsedMs = 0L
  /**
   * Pause time already closed, plus the elapsedRealtime where the open pause began (-1 when none);
   * decorridoMs subtracts both.
   */
  private var pausaTotalMs = 0L
  private var pausaInicioElapsed = -1L
  /**
   * -1 before any point; location readings with t at or below it are dropped, and synthetic points
   * use ultimoT + 1.
   */
  private var ultimoT = -1L // o t dos pontos é estritamente crescente
  /**
   * Rows written by ponto or pontoSemPosicao; stored in meta and reported in the closing event.
   */
  private var pontosGravados = 0

  /**
   * Open writer for the current workout folder; null before start and after encerrar.
   */
  private var registro: Registro? = null
  private var fonte: FonteLocalizacao? = null
  /**
   * Meta held in memory and rewritten by salvarMeta; continuar replaces it with the copy read from
   * disk.
   */
  private var meta = JSONObject()

  /**
   * Replaced in iniciarNova and continuar with the workout's sport and limits.
   */
  private var medidor = Medidor("run", Medidor.Limites(pausaAutoVelocidade = 0.5, pausaAutoApos = 5, precisaoTela = 25))
  private var voz: Voz? = null

  // --- academia -------------------------------------------------------------
  // Treino sem distância: o GPS só marca a posição no início e nas pausas.
  private var posicaoInicioMarcada = false
  /**
   * 0 means no search is open; the academia tick closes the search once this time passes.
   */
  private var posicaoBuscaAte = 0L // elapsedRealtime até quando a busca fica aberta
  private var posicaoPara = ""
  /**
   * Reading with the best accuracy seen during the open search.
   */
  private var melhorFix: Location? = null
  private var avisoAcademia = false
  /**
   * elapsedRealtime of the last position-less academia point; those points are written at most
   * every 5 s.
   */
  private var ultimoPontoAcademia = 0L

  // --- modo fiel ------------------------------------------------------------
  private var fiel = LimitesFiel()
  /**
   * zerarRegistroFiel replaces this with a classifier built from the current sport and limits.
   */
  private var classificador = Classificador("run", LimitesFiel())
  /**
   * Closed minutes, oldest first, capped at 180 entries; the rules count runs backwards from the
   * end.
   */
  private val historico = ArrayList<Classificador.Minuto>()

  /**
   * Null while recording; each pause path sets it and each resume clears it.
   */
  private var motivoPausa: String? = null           // manual | veiculo | longa
  /**
   * pausaManualEm and pausouVeiculoEm are elapsedRealtime marks from which conferirPausaManual
   * measures the 2 min, 1 h and 3 h steps.
   */
  private var pausaManualEm = 0L
  private var lembretePausaFeito = false
  private var pausouVeiculoEm = 0L
  /**
   * t of the last resume; pause starts computed from a minute index are not placed before it.
   */
  private var ultimaRetomadaT = 0L
  /**
   * End-warning state: fimAvisado once the warning fired, fimDispensado once the user dismissed
   * it, fimParouK the last sport minute, fimTipo and fimMinutos the off-sport kind and length;
   * salvarMeta writes them all to meta.
   */
  private var fimAvisado = false
  private var fimDispensado = false
  private var fimParouK = -1                        // minuto em que o esporte parou
  private var fimTipo: String? = null
  private var fimMinutos = 0
  /**
   * Set when an automatic end is scheduled; it blocks the rules and further automatic ends until
   * the workout closes.
   */
  private var encerrandoSozinho = false
  /**
   * Last activity class and confidence from aoDetectar, with the elapsedRealtime of arrival; the
   * resume checks trust it for 30 s only.
   */
  private var ultimaDeteccao: IntArray? = null      // [classe, conf] do detector
  private var ultimaDeteccaoEm = 0L
  /**
   * One step sample per tick, pruned to about the last 40 s; the resume checks compare the current
   * count with the oldest sample at most 31 s old.
   */
  private val passosRecentes = ArrayDeque<LongArray>()   // [elapsedMs, passos acumulados]
  /**
   * t from which the person counts as stopped during a long pause; -1 otherwise.
   */
  private var paradoDesdeT = -1L
  /**
   * Whether Detector.ligar succeeded; decides whether Detector.desligar runs on teardown.
   */
  private var detectorLigado = false

  // --- pausa longa ----------------------------------------------------------
  private var pausouLongaEm = 0L
  /**
   * Anchor of the long-pause movement check: NaN until the first reading with accuracy within 25
   * m, then fixed for that pause.
   */
  private var ancoraLat = Double.NaN
  private var ancoraLng = Double.NaN
  /**
   * Consecutive qualifying readings in a long pause; any other accurate reading resets it to 0.
   */
  private var movendoSeguidos = 0
  /**
   * Exceptions from location handling, counted to throttle the erro_gps events.
   */
  private var errosGps = 0
  /**
   * Interval requested from the location source: GPS_NORMAL_MS (1 s) while recording,
   * GPS_ECONOMICO_MS (10 s) in long or extended pauses.
   */
  private var intervaloGpsMs = GPS_NORMAL_MS

  // --- sensores -------------------------------------------------------------
  private var sensores: SensorManager? = null
  /**
   * Sensors actually registered by ligarSensores, kept so they can be unregistered and registered
   * again around pauses.
   */
  private var sensorPressao: Sensor? = null
  private var sensorPassos: Sensor? = null
  /**
   * sensoresPoupados marks that pouparSensores ran; passosPoupados marks that the step counter
   * itself was removed, so religarSensores re-registers it only then.
   */
  private var sensoresPoupados = false
  private var passosPoupados = false
  /**
   * Counter value at the first reading of this workout; steps are the current value minus this
   * base, e.g. base 10,200 and current 10,650 give 450.
   */
  private var passosBase: Long? = null
  private var passosAtual: Long? = null
  /**
   * Watchdog state for a step counter that stops changing while the person moves on foot; see
   * conferirPassos.
   */
  private var passosVistos: Long? = null
  private var passosParadoAPeMs = 0L
  private var passosParadosAvisado = false
  /**
   * Last barometer reading; cleared when the barometer is switched off to save battery.
   */
  private var pressaoAtual: Float? = null
  /**
   * elapsedRealtime of the last Registro flush, driving the tick's 5 s cadence.
   */
  private var ultimaGravacao = 0L

  // --- sensor do peito ------------------------------------------------------
  private var sensorEndereco: String? = null
  /**
   * Chest sensor address and name from intent or meta, with empty strings turned into null; with
   * no address the Batimentos calls here are skipped.
   */
  private var sensorNome: String? = null

  // --- tarefas --------------------------------------------------------------
  private var travaCpu: PowerManager.WakeLock? = null // sem contagem de referências
  private var travaRenovadaEm = 0L
  /**
   * elapsedRealtime of the last notification refresh; the tick refreshes it every 5 s.
   */
  private var ultimaNotificacao = 0L
  /**
   * Last seen value of Registro.semEspaco, so the voice warning and the recovery event fire on
   * changes only.
   */
  private var semEspacoAvisado = false

  /**
   * Runs once per second on motor and reposts itself at the end; while estado is parado or
   * finalizado it returns without reposting, which ends the chain until ligar posts it again.
   */
  private val tique = object : Runnable {
    override fun run() {
      if (estado == "parado" || estado == "finalizado") return
      // Um erro no tique vira evento no registro; o tique segue agendado.
      try {
        val agora = SystemClock.elapsedRealtime()
        val reg = registro
        // Flushes every 5 s, or sooner once more than 300 rows are pending, and rewrites the meta
        // at the same moment.
        if (reg != null && (agora - ultimaGravacao >= GRAVAR_A_CADA_MS || reg.linhasPendentes > 300)) {
          reg.gravar()
          salvarMeta()
          ultimaGravacao = agora
        }
        // Renova a trava de CPU antes de ela expirar.
        if (agora - travaRenovadaEm >= RENOVAR_TRAVA_MS) renovarTrava(agora)
        // Academia has no continuous GPS, so it runs its own tick; other sports close minutes and
        // apply the fiel rules.
        if (academia) tiqueAcademia(agora) else registroFiel(agora)
        conferirEspaco()
        // The manual and vehicle pause timers apply to the GPS sports only.
        if (!academia) conferirPausaManual(agora)
        publicar()
        if (agora - ultimaNotificacao >= NOTIFICAR_A_CADA_MS) atualizarNotificacao()
      } catch (e: Exception) {
        // The exception is caught so the repost below still runs; it is stored with its class and
        // message.
        registro?.evento(tAgora(), "erro_tique", "${e.javaClass.simpleName}: ${e.message ?: ""}")
      }
      // A fixed 1 s delay after the work, so the period stretches by the time the work took.
      motor.postDelayed(this, 1000L)
    }
  }

  // ---------------------------------------------------------------- ciclo --

  override fun onCreate() {
    super.onCreate()
    Quedas.instalar(this)
    // One HandlerThread per service instance; motor is bound to its looper, and Ponte is pointed
    // at this instance so the screen can reach it.
    fio = HandlerThread("fairpace-gravacao").also { it.start() }
    motor = Handler(fio.looper)
    Notificacao.criarCanal(this)
    Ponte.servico = this
  }

  /**
   * Dispatches by action: start and continue enter the foreground on the main thread before any
   * work is posted, other actions hand a task to motor, and a null intent means the system
   * restarted the sticky service.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent != null && intent.action == ACAO_INICIAR) {
      // The foreground start happens here, synchronously; a failure comes back as the exception so
      // the service can log it and stop.
      val negado = emPrimeiroPlano("")
      if (negado != null) return sairSemPrimeiroPlano("iniciar", negado, null)
      // The whole intent is posted; iniciarNova reads its extras on the motor thread.
      motor.post { iniciarNova(intent) }
      return START_STICKY
    }
    if (intent != null && intent.action == ACAO_CONTINUAR) {
      val negado = emPrimeiroPlano("")
      if (negado != null) return sairSemPrimeiroPlano("continuar", negado, intent.getStringExtra(EXTRA_ID))
      // Without a workout id there is nothing to continue and the service is not restarted.
      val treino = intent.getStringExtra(EXTRA_ID) ?: return START_NOT_STICKY
      val limites = limitesDe(intent)
      val lim = LimitesFiel.deIntent(intent)
      // recuperacao = false marks a continuation asked for by the app.
      motor.post { continuar(treino, limites, lim, recuperacao = false) }
      return START_STICKY
    }
    val acao = intent?.action
    if (acao != null) {
      // Comando sem gravação no ar: o serviço só se encerra.
      when (acao) {
        ACAO_FINALIZAR -> motor.post(TarefaServico(this, 9))
        ACAO_PAUSAR -> motor.post(TarefaServico(this, 7))
        ACAO_RETOMAR -> motor.post(TarefaServico(this, 8))
      }
      return START_STICKY
    }

    // Reinício pelo sistema (sem ação): recupera o último treino gravando ou
    // pausado; se não houver, encerra.
    val pendente = Registro.listar(this).lastOrNull { setOf("gravando", "pausado").contains(it.second.optString("estado")) }
    if (pendente == null) { stopSelf(); return START_NOT_STICKY }
    val metaPendente = pendente.second
    // When the foreground start fails, the event is appended straight to the folder, since no
    // Registro is open yet.
    if (emPrimeiroPlano("") != null) {
      // Aqui tAgora() ainda não vale: o t vem do início gravado na meta.
      val t = SystemClock.elapsedRealtime() - metaPendente.optLong("inicioElapsedMs")
      try { Registro.acrescentarEvento(pendente.first, t, "reinicio_bloqueado", "o Android não deixou voltar ao primeiro plano") } catch (_: Exception) {}
      stopSelf(); return START_NOT_STICKY
    }
    // Limits come from the stored meta, with the same defaults as limitesDe.
    val limites = Medidor.Limites(
      metaPendente.optDouble("limVelocidade", 0.5),
      metaPendente.optInt("", 5),
      metaPendente.optInt("limPrecisao", 25),
    )
    // The folder is named by the recording's id.
    metaPendente.put(EXTRA_ID, pendente.first.name)
    // continuarComMeta reads the id back from this same meta key.
    motor.post(TaskRunnable(this, metaPendente, limites, 2))
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Queued on motor like the other commands, so it runs after any work already waiting there.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    motor.post(TarefaServico(this, 0))
  }

  /**
   * Teardown runs on motor so it does not race the tick or the callbacks; the main thread waits on
   * a latch for at most 1.5 s, then stops the tick and quits the thread whether or not the save
   * finished.
   */
  override fun onDestroy() {
    // Guarda o treino no fio do motor e espera no máximo 1,5 s por isso.
    val prazo = CountDownLatch(1)
    motor.post {
      try {
        if (estado == "gravando" || estado == "pausado") {
          registro?.evento(tAgora(), "servico_encerrado", "")
          salvarMeta()
          registro?.fechar()
          try { fonte?.parar() } catch (_: Exception) {}
          sensores?.unregisterListener(this)
          if (sensorEndereco != null) { Batimentos.setOuvinte(null); Batimentos.desconectar(false) }
          if (detectorLigado) Detector.desligar(this)
          detectorLigado = false
          voz?.fechar()
          // Released only while held; with reference counting off, a single release frees it.
          travaCpu?.let { if (it.isHeld) it.release() }
          // parado makes an already queued tick return without rescheduling.
          estado = "parado"
        }
      } finally {
        // countDown sits in finally so an exception during the save does not keep onDestroy
        // waiting the full 1.5 s.
        prazo.countDown()
      }
    }
    prazo.await(1500L, TimeUnit.MILLISECONDS)
    motor.removeCallbacks(tique)
    // quitSafely lets messages already due run before the looper stops.
    fio.quitSafely()
    // Clears Ponte only if a newer instance has not already taken its place.
    if (Ponte.servico === this) Ponte.servico = null
    super.onDestroy()
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  /**
   * Runs on motor, because the listeners were registered with that handler.
   */
  override fun onSensorChanged(event: SensorEvent) {
    when (event.sensor.type) {
      Sensor.TYPE_STEP_COUNTER -> {
        // The step counter reports a running total since boot, so the first value seen becomes the
        // base.
        val acumulado = event.values[0].toLong()
        // Stored in meta at once, so a continued workout keeps the same base.
        if (passosBase == null) { passosBase = acumulado; meta.put("passosBase", acumulado) }
        passosAtual = acumulado
      }
      Sensor.TYPE_PRESSURE -> {
        pressaoAtual = event.values[0]
      }
    }
  }

  // ------------------------------------------------------------- comandos --

  fun aoDetectar(classe: Int, conf: Int, elapsedMs: Long) {
    // May be called from another thread; the work is posted to motor and ignored unless a workout
    // is active.
    motor.post {
      if (estado == "gravando" || estado == "pausado") {
        // The detector's elapsedRealtime is turned into workout t before it reaches the
        // classifier.
        classificador.detectar(elapsedMs - inicioElapsedMs, classe, conf)
        ultimaDeteccao = intArrayOf(classe, conf)
        ultimaDeteccaoEm = SystemClock.elapsedRealtime()
      }
    }
  }

  fun comandar(acao: String) {
    motor.post(TarefaServicoTexto(acao, this))
  }

  fun descartar(aoTerminar: () -> Unit) {
    motor.post {
      // The folder is resolved before encerrar runs, and deleted only after the writer is closed.
      val pasta = if (id.isNotEmpty()) Registro.pasta(this, id) else null
      // finalizado first, so the tick stops at its next run.
      estado = "finalizado"
      registro?.fechar()
      encerrar()
      if (pasta != null) Registro.apagar(pasta)
      // The callback runs on the main thread after the folder is gone.
      principal.post { aoTerminar() }
    }
  }

  fun dispensarFim() {
    motor.post(TarefaServico(this, 2))
  }

  fun finalizar(aoTerminar: ((String) -> Unit)?) {
    motor.post {
      val treino = id
      // A workout that is not active is left untouched, but the callback still runs with the
      // current id.
      if (estado == "gravando" || estado == "pausado") {
        if (academia && posicaoBuscaAte > 0L) fecharBuscaPosicao()
        // An open pause is folded into pausaTotalMs now, so the stored elapsed time excludes it.
        if (estado == "pausado" && pausaInicioElapsed > 0L) {
          pausaTotalMs += SystemClock.elapsedRealtime() - pausaInicioElapsed
          pausaInicioElapsed = -1L
        }
        // Closes each full minute up to now, then the partial last one, so the log ends with a
        // summary of the tail.
        for (minuto in classificador.fecharAte(tAgora())) {
          historico.add(minuto)
          medidor.marcarMinuto(minuto.k)
          // A minute is logged at its end: k = 4 gets t = 300,000 ms.
          registro?.evento((minuto.k + 1) * 60_000L, "minuto", linhaMinuto(minuto))
        }
        val resto = classificador.fecharResto(tAgora())
        if (resto != null) {
          medidor.marcarMinuto(resto.k)
          registro?.evento(tAgora(), "minuto", linhaMinuto(resto))
        }
        registro?.evento(tAgora(), "", "pontos=$pontosGravados")
        // Elapsed time is taken once here and passed to salvarMeta instead of being recomputed.
        val decorrido = decorridoMs()
        estado = "finalizado"
        meta.put("finalizadoMs", System.currentTimeMillis())
        salvarMeta(decorrido)
        registro?.fechar()
        publicar()
        encerrar()
      }
      // Runs on the main thread with the id captured before the teardown.
      if (aoTerminar != null) principal.post { aoTerminar(treino) }
    }
  }

  /**
   * Copies only lat and lng of each point, under the same lock carregarTrajeto holds while filling
   * the list.
   */
  fun trajeto(): List<List<Double>> = synchronized(medidor.pontos) {
    medidor.pontos.map { listOf(it[0], it[1]) }
  }

  // ----------------------------------------------------------- iniciar/continuar --

  private fun iniciarNova(intent: Intent) {
    // A second start while active is ignored; a start without an id returns before any state
    // changes.
    if (estado == "gravando" || estado == "pausado") return
    id = intent.getStringExtra(EXTRA_ID) ?: return
    // esporte is set before the academia checks below, which read it.
    esporte = intent.getStringExtra(EXTRA_ESPORTE) ?: "run"
    vozLigada = !academia && intent.getBooleanExtra(EXTRA_VOZ, true)
    pausaAutoLigada = !academia && intent.getBooleanExtra(EXTRA_PAUSA_AUTO, true)
    posicaoInicioMarcada = false
    avisoAcademia = false
    posicaoBuscaAte = 0L
    melhorFix = null
    val limites = limitesDe(intent)

    inicioWallMs = System.currentTimeMillis()
    // Both clocks are captured together; bootMs below is their difference.
    inicioElapsedMs = SystemClock.elapsedRealtime()
    pausaTotalMs = 0L
    ultimoT = -1L
    pontosGravados = 0
    passosBase = null
    medidor = Medidor(esporte, limites)
    val lim = LimitesFiel.deIntent(intent)
    fiel = lim
    sensorEndereco = intent.getStringExtra(EXTRA_SENSOR_ENDERECO)?.ifEmpty { null }
    sensorNome = intent.getStringExtra(EXTRA_SENSOR_NOME)?.ifEmpty { null }
    // Runs after esporte and fiel are set, since the new classifier is built from them.
    zerarRegistroFiel()
    // The classifier's clock starts at t = 0 for a new workout.
    classificador.iniciarEm(0L)

    val pasta = Registro.pasta(this, id)
    val f = FonteLocalizacao.criar(this)
    val tz = TimeZone.getDefault()

    // Initial meta: identity, clocks, boot data, settings, limits, device and app version;
    // salvarMeta adds the running counters later.
    meta = JSONObject().apply {
      put(EXTRA_ID, id)
      put("esporte", esporte)
      put("estado", "gravando")
      put("inicioMs", inicioWallMs)
      put("inicioElapsedMs", inicioElapsedMs)
      // Wall-clock time of the device boot, used by continuar when no boot count is readable; e.g.
      // wall 1,000,000,000 and elapsed 400,000 give 999,600,000.
      put("bootMs", inicioWallMs - inicioElapsedMs)
      // boot_count is stored only when it was readable (0 or more).
      contagemBoot().takeIf { it >= 0 }?.let { put("bootCount", it) }
      put("", tz.id)
      // Offset in minutes at the start instant, so daylight time on that date is included: UTC-3
      // gives -180.
      put("tzOffsetMin", tz.getOffset(inicioWallMs) / 60000)
      put("", vozLigada)
      put("pausaAuto", pausaAutoLigada)
      put("limVelocidade", limites.pausaAutoVelocidade)
      put("", limites.pausaAutoApos)
      put("limPrecisao", limites.precisaoTela)
      put("fiel", lim.json())
      sensorEndereco?.let { put("sensor", JSONObject().apply { put("endereco", it); put("nome", sensorNome ?: "") }) }
      put("fonte", f.nome)
      put("aparelho", aparelho())
      val v = versaoApp()
      put("appVersao", v.first)
      put("appBuild", v.second)
      put("reinicios", 0)
    }

    // The writer is opened and the meta written before the start event, so the folder has a meta
    // when the first row lands.
    registro = Registro(pasta).also { it.abrir() }
    Registro.gravarMeta(pasta, meta)
    registro?.evento(0L, "inicio", "fonte=${f.nome};android=${Build.VERSION.SDK_INT};fabricante=${Build.MANUFACTURER};modelo=${Build.MODEL}")

    // gravando must be set before ligar posts the tick, which returns at once while parado.
    estado = "gravando"
    ligar(f)
  }

  /**
   * Reads the system boot counter; -1 when it is absent or unreadable, which the callers treat as
   * unknown.
   */
  private fun contagemBoot(): Int =
    try { Settings.Global.getInt(contentResolver, "boot_count", -1) } catch (_: Exception) { -1 }

  /**
   * Retoma um treino já existente, lido da meta gravada em disco.
   * [recuperacao] indica o reinício pelo sistema e vira evento no registro.
   */
  private fun continuar(treino: String, limites: Medidor.Limites, lim: LimitesFiel?, recuperacao: Boolean) {
    // Se já está gravando o mesmo treino, ignora.
    if ((estado == "gravando" || estado == "pausado") && id == treino) return
    val pasta = Registro.pasta(this, treino)
    // Without a readable meta the service stops before any field is changed.
    val meta = Registro.lerMeta(pasta) ?: run { stopSelf(); return }
    this.meta = meta
    id = treino
    esporte = meta.optString("esporte", "run")
    vozLigada = meta.optBoolean("", true)
    pausaAutoLigada = meta.optBoolean("pausaAuto", true)
    inicioWallMs = meta.optLong("inicioMs")
    inicioElapsedMs = meta.optLong("inicioElapsedMs")
    // Counters come from the meta as last saved; the gap until now is handled below.
    pausaTotalMs = meta.optLong("pausaTotalMs", 0L)
    pontosGravados = meta.optInt("pontos", 0)
    ultimoT = meta.optLong("ultimoT", -1L)
    passosBase = if (meta.has("passosBase")) meta.optLong("passosBase") else null
    // Limits stored in meta win over the intent's, so a continued workout keeps the rules it
    // started with; the chosen ones are written back.
    fiel = when {
      meta.has("fiel") -> LimitesFiel.deJson(meta.optJSONObject("fiel"))
      lim != null -> lim
      else -> LimitesFiel()
    }
    meta.put("fiel", fiel.json())
    // Resets the fiel state first; the lines below then read the saved values back over it.
    zerarRegistroFiel()
    motivoPausa = meta.optString("motivoPausa").ifEmpty { null }
    ultimaRetomadaT = meta.optLong("ultimaRetomadaT", 0L)
    fimAvisado = meta.optBoolean("fimAvisado", false)
    fimDispensado = meta.optBoolean("fimDispensado", false)
    fimParouK = meta.optInt("", -1)
    fimTipo = meta.optString("").ifEmpty { null }
    fimMinutos = meta.optInt("fimMinutos", 0)
    paradoDesdeT = meta.optLong("paradoDesdeT", -1L)
    posicaoInicioMarcada = meta.optBoolean("posicaoInicio", false)
    avisoAcademia = meta.optBoolean("avisoAcademia", false)
    posicaoBuscaAte = 0L
    melhorFix = null
    val sensor = meta.optJSONObject("sensor")
    sensorEndereco = sensor?.optString("endereco")?.ifEmpty { null }
    sensorNome = sensor?.optString("nome")?.ifEmpty { null }

    // Com outro treino no ar, o registro dele fecha e a fonte dele para antes da troca.
    registro?.fechar()
    try { fonte?.parar() } catch (_: Exception) {}
    val f = FonteLocalizacao.criar(this)
    registro = Registro(pasta).also { it.abrir() }

    // Se o aparelho reiniciou, o relógio elapsed zerou e o t relativo fica
    // errado; a âncora (tempo de parede) continua válida.
    val bootAgora = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    val contagemAgora = contagemBoot()
    val contagemGravada = meta.optInt("bootCount", -1)
    // Prefers the boot counter when both values are known; otherwise a boot-time shift above 60 s
    // counts as a reboot, e.g. stored 999,600,000 against 999,640,000 differ by 40 s, so no
    // reboot.
    val reiniciou = if (contagemAgora >= 0 && contagemGravada >= 0) {
      contagemAgora != contagemGravada
    } else {
      // Sem contagem de boot: compara o instante de boot derivado do relógio.
      abs(bootAgora - meta.optLong("bootMs", bootAgora)) > 60_000L
    }
    if (contagemAgora >= 0) meta.put("bootCount", contagemAgora)
    if (reiniciou) {
      // Rebuilds the start on the new elapsed clock from wall time: 20 min since the start and 5
      // min since boot give 300,000 - 1,200,000 = -900,000, so tAgora() returns 1,200,000.
      inicioElapsedMs = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - inicioWallMs)
      meta.put("inicioElapsedMs", inicioElapsedMs)
      meta.put("bootMs", bootAgora)
      passosBase = null // o contador de passos volta a zero no reboot
      // boot when the two counters were compared, relogio when the wall-clock fallback decided.
      val motivo = if (contagemGravada >= 0 && contagemAgora >= 0) "boot" else "relogio"
      registro?.evento(tAgora(), "aparelho_reiniciado", motivo)
    }

    // O tempo em que o processo ficou fora conta como pausa, a menos que a
    // meta já traga um início de pausa válido.
    val agora = tAgora()
    // A stored pause start counts only if the meta says pausado and it lies between 0 and now.
    val pausaInicioT = if (meta.optString("estado") == "pausado") meta.optLong("pausaInicioT", -1L) else -1L
    val pausaValida = pausaInicioT in 0L..agora
    // Downtime runs from the later of the last point and the last meta save; e.g. atualizadoT
    // 600,000 and now 900,000 give 300,000 ms.
    val downtime = agora - maxOf(ultimoT, meta.optLong("atualizadoT", ultimoT))
    // With a valid pause start the downtime already sits inside that open pause, so it is not
    // added twice.
    if (downtime > 0L && !pausaValida) pausaTotalMs += downtime
    medidor = Medidor(esporte, limites)
    medidor.restaurar(meta.optDouble("distanciaM", 0.0), meta.optLong("movimentoMs", 0L), meta.optInt("", 0))
    // Sem parciais gravadas na meta, elas são recalculadas pelo trajeto.
    val marcadores = carregarTrajeto(pasta, limites.precisaoTela)
    if (meta.has("")) {
      medidor.restaurarParciais(
        meta.optLong(""),
        meta.optLong("ultimoKmS", 0L),
        meta.optLong("melhorKmS", -1L).takeIf { it >= 0L },
      )
    } else {
      // Without stored splits they are recomputed from the CSV km markers; a negative best split
      // means none.
      val p = Medidor.parciais(marcadores, medidor.ultimoKm, medidor.movimentoMs)
      medidor.restaurarParciais(p[0], p[1], p[2].takeIf { it >= 0L })
    }
    meta.put("reinicios", meta.optInt("reinicios", 0) + 1)
    registro?.evento(tAgora(), if (recuperacao) "reinicio_sistema" else "continuacao", "fonte=${f.nome}")

    // Any stored state other than pausado comes back as gravando.
    estado = if (meta.optString("estado") == "pausado") "pausado" else "gravando"
    classificador.iniciarEm(tAgora())
    if (estado == "pausado") {
      // A valid stored pause start is placed back on the current elapsed clock; otherwise the
      // pause counts from now, since the downtime was already added.
      pausaInicioElapsed = if (pausaValida) inicioElapsedMs + pausaInicioT else SystemClock.elapsedRealtime()
      // The manual pause timer restarts now, so its 2 min, 1 h and 3 h steps count from the
      // continuation.
      pausaManualEm = SystemClock.elapsedRealtime()
      lembretePausaFeito = false
      // A pause with no stored reason is treated as manual.
      if (motivoPausa == null) motivoPausa = "manual"
      if (motivoPausa == "veiculo") pausouVeiculoEm = SystemClock.elapsedRealtime()
      if (motivoPausa == "longa") {
        pausouLongaEm = SystemClock.elapsedRealtime()
        if (paradoDesdeT < 0L) paradoDesdeT = tAgora()
        // Set before ligar, which starts the source at this interval.
        intervaloGpsMs = GPS_ECONOMICO_MS
      }
      classificador.pausou(tAgora(), motivoPausa == "veiculo")
    } else {
      motivoPausa = null
      paradoDesdeT = -1L
    }
    meta.put("estado", estado)

    ligar(f)
  }

  /** Recarrega o trajeto, os marcadores de km e o histórico de minutos do CSV. */
  private fun carregarTrajeto(pasta: File, precisaoTela: Int): Map<Int, Long> {
    val marcadores = HashMap<Int, Long>()
    try {
      val arq = File(pasta, "pontos.csv")
      if (arq.exists()) {
        val todos = ArrayList<DoubleArray>()
        // Each line goes through lerLinha, which also feeds historico and the minute memory of
        // medidor.
        arq.forEachLine { linha -> lerLinha(precisaoTela, todos, marcadores, linha) }
        // Trajeto longo sobe amostrado, no máximo ~3000 pontos.
        val passo = maxOf(1, todos.size / 3000)
        synchronized(medidor.pontos) {
          // Starts at index 0, so the first point is kept; the last only when its index falls on
          // the step.
          for (i in 0..todos.lastIndex step passo) medidor.pontos.add(todos[i])
        }
      }
    } catch (_: Exception) {}
    // On a read error the markers gathered so far are returned.
    return marcadores
  }

  /** Lê uma linha do CSV: um ponto vai para [todos], um marcador de km para [marcadores], um minuto para o histórico. */
  private fun lerLinha(precisaoTela: Int, todos: ArrayList<DoubleArray>, marcadores: HashMap<Int, Long>, linha: String) {
    if (linha.startsWith("")) {
      val campos = linha.split(',')
      // A point row needs at least six fields; latitude, longitude and accuracy are read from
      // positions 2, 3 and 5.
      if (campos.size >= 6) {
        val precisao = campos[5].toDoubleOrNull()
        val lat = campos[2].toDoubleOrNull()
        val lng = campos[3].toDoubleOrNull()
        // Rows with unreadable coordinates are skipped; rows without accuracy are kept, and rows
        // above the screen accuracy limit stay out of the drawn path.
        if (lat != null && lng != null && (precisao == null || precisao <= precisaoTela)) {
          todos.add(doubleArrayOf(lat, lng))
        }
      }
    } else if (linha.startsWith("")) {
      // Event rows are split into at most 5 parts and must have exactly 4, the last holding the
      // event text.
      val c = linha.split(',', limit = 5)
      if (c.size == 4 && c[2] == "") {
        val p = c[3].split(*charArrayOf())
        val k = p.getOrNull(0)?.toIntOrNull()
        val t = p.getOrNull(1)?.toLongOrNull()
        // Only km numbers above 0 are kept; a later row for the same km replaces an earlier one.
        if (k != null && t != null && k > 0) marcadores[k] = t
      } else if (c.size == 4 && c[2] == "minuto") {
        val p = c[3].split(*charArrayOf())
        val k = p.getOrNull(0)?.toIntOrNull()
        val tipo = p.getOrNull(1)
        // Minute rows follow the field order written by linhaMinuto; rows with an unknown type are
        // ignored.
        if (k != null && tipo != null && tipo in Classificador.TIPOS) {
          historico.add(Classificador.Minuto(
            k, tipo,
            p.getOrNull(2) == "1",
            p.getOrNull(3)?.toDoubleOrNull(),
            p.getOrNull(4)?.toDoubleOrNull(),
            p.getOrNull(5)?.ifEmpty { null },
            p.getOrNull(6)?.toIntOrNull(),
          ))
          // Same 180-entry cap as aoFecharMinuto.
          if (historico.size > 180) historico.removeAt(0)
          val df = p.getOrNull(7)?.toDoubleOrNull()
          val st = p.getOrNull(8)?.toLongOrNull()
          // The stored movement seconds go back to ms, matching the /1000 in linhaMinuto.
          if (df != null && st != null) medidor.lembrarMinuto(k, df, st * 1000, marcadores)
        }
      }
    }
  }

  /**
   * Defaults when the extras are absent: 0.5 for auto-pause speed, 5 for the auto-pause delay, 25
   * for screen accuracy.
   */
  private fun limitesDe(intent: Intent) = Medidor.Limites(
    pausaAutoVelocidade = intent.getDoubleExtra(EXTRA_LIM_VELOCIDADE, 0.5),
    pausaAutoApos = intent.getIntExtra(EXTRA_LIM_APOS, 5),
    precisaoTela = intent.getIntExtra(EXTRA_LIM_PRECISAO, 25),
  )

  private fun aparelho(): JSONObject = JSONObject().apply {
    put("fabricante", Build.MANUFACTURER)
    put("modelo", Build.MODEL)
    put("android", Build.VERSION.RELEASE)
    put("sdk", Build.VERSION.SDK_INT)
  }

  /**
   * longVersionCode exists from API 28; older releases use the int versionCode, and any failure
   * yields an empty name and code 0.
   */
  @Suppress("DEPRECATION")
  private fun versaoApp(): Pair<String, Long> =
    try {
      val info = packageManager.getPackageInfo(packageName, 0)
      val codigo = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
      Pair(info.versionName ?: "", codigo)
    } catch (_: Exception) {
      Pair("", 0L)
    }

  // --------------------------------------------------------------- engatar --

  private fun ligar(f: FonteLocalizacao) {
    // Shared by start and continue: wires location, sensors, detector and wake lock, flushes, and
    // posts the tick.
    fonte = f
    if (academia) {
      // Academia runs no continuous GPS, only a start search, and only if the start position was
      // not marked yet.
      if (!posicaoInicioMarcada) buscarPosicao("inicio")
    } else {
      try {
        // Readings arrive on the fio looper, the same thread as motor.
        f.iniciar(fio.looper, intervaloGpsMs) { location -> aoLocalizar(location) }
      } catch (e: SecurityException) {
        // Without location permission the event is logged and the recording goes on with no
        // readings.
        registro?.evento(tAgora(), "sem_permissao_localizacao", e.message ?: "")
      }
    }
    ligarSensores()
    ligarBatimentos()
    // The detector is not used for academia.
    detectorLigado = !academia && Detector.ligar(this)
    registro?.evento(tAgora(), "detector", if (detectorLigado) "ligado" else "desligado")

    // The lock is created once per service; a continuation reuses it and only resets the renewal
    // time below.
    if (travaCpu == null) {
      travaCpu = (getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fairpace:gravacao")
        .apply { setReferenceCounted(false); acquire(TRAVA_CPU_MS) }
    }
    travaRenovadaEm = SystemClock.elapsedRealtime()
    if (vozLigada && voz == null) voz = Voz(this)
    // Engatando direto em pausa longa, os sensores já começam poupados.
    if (estado == "pausado" && motivoPausa == "longa") pouparSensores()

    // Flush and meta write right away, so the disk reflects the new state before the first tick.
    ultimaGravacao = SystemClock.elapsedRealtime()
    registro?.gravar()
    salvarMeta()
    // Removing before posting keeps a single tick chain when ligar runs again for a continuation.
    motor.removeCallbacks(tique)
    motor.post(tique)
    atualizarNotificacao()
  }

  private fun encerrar() {
    // Teardown for finish and discard; those callers close the writer before this, and here the
    // reference is only dropped.
    motor.removeCallbacks(tique)
    try { fonte?.parar() } catch (_: Exception) {}
    fonte = null
    sensores?.unregisterListener(this)
    sensores = null
    if (sensorEndereco != null) {
      Batimentos.setOuvinte(null)
      Batimentos.desconectar(false)
    }
    if (detectorLigado) Detector.desligar(this)
    detectorLigado = false
    voz?.fechar()
    voz = null
    travaCpu?.let { if (it.isHeld) it.release() }
    travaCpu = null
    registro = null
    principal.post(TarefaServico(this, 1))
  }

  /**
   * Returns null on success or the exception from startForeground; the type includes location on
   * API 29+, and health is added on API 34+ only with activity recognition granted.
   */
  private fun emPrimeiroPlano(texto: String): Exception? =
    try {
      var tipo = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
      if (Build.VERSION.SDK_INT >= 34 && temPermissao(Manifest.permission.ACTIVITY_RECOGNITION)) {
        tipo = tipo or ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
      }
      val notificacao = Notificacao.montar(this, "Fairpace", texto, false)
      // 7301 is also the id atualizarNotificacao posts to, so later updates replace this
      // notification.
      ServiceCompat.startForeground(this, 7301, notificacao, tipo)
      null
    } catch (e: Exception) {
      e
    }

  private fun sairSemPrimeiroPlano(acao: String, erro: Exception, treino: String?): Int {
    val nomeErro = erro.javaClass.simpleName
    Log.w("Fairpace", "gravação: primeiro plano negado ao $acao ($nomeErro)")
    // With a recording already active the refused command is ignored and the service keeps
    // running.
    if (estado == "gravando" || estado == "pausado") return START_STICKY
    // Clears the screen's pending-start marker.
    Ponte.iniciando = null
    if (treino != null) {
      try {
        val pasta = Registro.pasta(this, treino)
        val m = Registro.lerMeta(pasta)
        // The event gets the last known t from the meta, or 0.
        val t = if (m != null) m.optLong("atualizadoT", m.optLong("ultimoT", 0L)) else 0L
        Registro.acrescentarEvento(pasta, t, "primeiro_plano_negado", "$acao;$nomeErro")
      } catch (_: Exception) {}
    }
    // Enters the foreground briefly, with the short-service type on API 34+, then leaves it and
    // stops; if even that fails, the service only stops.
    try {
      val tipo = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0
      val notificacao = Notificacao.montar(this, "Fairpace", "", false)
      ServiceCompat.startForeground(this, 7301, notificacao, tipo)
    } catch (e: Exception) {
      Log.w("Fairpace", "" + e.javaClass.simpleName + ")")
      stopSelf()
      return START_NOT_STICKY
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    return START_NOT_STICKY
  }

  // ---------------------------------------------------------------- GPS --

  private fun aoLocalizar(location: Location) {
    // An exception from one reading is caught here and does not reach the location source.
    try {
      tratarLocalizacao(location)
    } catch (e: Exception) {
      // Os primeiros erros sempre entram no registro; depois, um a cada 300.
      errosGps++
      if (errosGps <= 5 || errosGps % 300 == 0) {
        // Logged counts are 1 to 5, then 300, 600 and so on.
        try { registro?.evento(tAgora(), "erro_gps", "$errosGps;${e.javaClass.simpleName}: ${e.message ?: ""}") } catch (_: Exception) {}
      }
    }
  }

  private fun tratarLocalizacao(location: Location) {
    if (academia) { aoLocalizarAcademia(location); return }
    if (estado == "gravando") {
      // t comes from the reading's own elapsedRealtime timestamp, not its arrival: taken at
      // 1,000,500 ms with a start at 1,000,000 ms gives t = 500.
      val t = (location.elapsedRealtimeNanos / 1_000_000L) - inicioElapsedMs
      if (t <= ultimoT || t < 0) return  // descarta fora de ordem
      ultimoT = t

      val mock = simulado(location)
      val base = passosBase
      val atual = passosAtual
      // Steps are null until a base exists, and when the counter is below the base.
      val passos = if (base != null && atual != null && atual >= base) atual - base else null
      val acc = if (location.hasAccuracy()) location.accuracy else null
      val spd = if (location.hasSpeed()) location.speed else null
      val bpm = if (sensorEndereco != null) Batimentos.bpmRecente() else null
      // The raw reading is written before any filtering, with the mock flag, pressure and heart
      // rate.
      registro?.ponto(t, location.latitude, location.longitude,
        if (location.hasAltitude()) location.altitude else null,
        acc, spd, mock, passos, pressaoAtual, bpm)
      pontosGravados++

      classificador.ponto(t, location.latitude, location.longitude, spd, acc, passos)
      // aceitar returns true when a km is completed; the marker event and the voice use that km's
      // number and time.
      if (medidor.aceitar(t, location.latitude, location.longitude, acc, spd, SystemClock.elapsedRealtime())) {
        registro?.evento(t, "", "${medidor.ultimoKm};${medidor.ultimoKmS}")
        voz?.falarKm(medidor.ultimoKm, tempoTelaMs() / 1000, medidor.ultimoKmS)
      }
    } else if (estado == "pausado") {
      // While paused a reading only updates the accuracy shown; no distance is added.
      medidor.atualizarPrecisao(if (location.hasAccuracy()) location.accuracy else null, SystemClock.elapsedRealtime())
      if (motivoPausa == "longa") conferirMovimentoNaPausaLonga(location)
    }
  }

  /** Academia: enquanto a busca está aberta, guarda o fix de melhor precisão. */
  private fun aoLocalizarAcademia(location: Location) {
    if (posicaoBuscaAte > 0L) {
      medidor.atualizarPrecisao(if (location.hasAccuracy()) location.accuracy else null, SystemClock.elapsedRealtime())
      val atual = melhorFix
      // A reading replaces the best one when none is kept yet, or when it has an accuracy and the
      // best one has none or a worse one.
      if (atual == null || (location.hasAccuracy() && (!atual.hasAccuracy() || location.accuracy < atual.accuracy))) melhorFix = location
      // An accuracy within 50 m ends the search at once; otherwise the academia tick ends it after
      // 30 s.
      if (location.hasAccuracy() && location.accuracy <= POSICAO_BOA_M) fecharBuscaPosicao()
    }
  }

  /**
   * Abre uma busca curta de posição: fecha ao chegar um fix bom ou, pelo tique,
   * quando a janela de [POSICAO_JANELA_MS] acaba.
   */
  private fun buscarPosicao(para: String) {
    // Reuses the running source or creates one; the source is stopped and restarted at 1 s for the
    // search.
    val f = fonte ?: FonteLocalizacao.criar(this).also { fonte = it }
    posicaoPara = para
    melhorFix = null
    posicaoBuscaAte = SystemClock.elapsedRealtime() + POSICAO_JANELA_MS
    try { f.parar() } catch (_: Exception) {}
    // Without permission the search is closed at once and the event logged.
    try { f.iniciar(fio.looper, 1000L) { location -> aoLocalizar(location) } }
    catch (e: SecurityException) { posicaoBuscaAte = 0L; registro?.evento(tAgora(), "sem_permissao_localizacao", e.message ?: "") }
  }

  /** Fecha a busca: grava a melhor posição, ou o evento de busca sem sinal. */
  private fun fecharBuscaPosicao() {
    val melhor = melhorFix
    // The search is closed and the source stopped before writing, for both outcomes.
    posicaoBuscaAte = 0L
    melhorFix = null
    try { fonte?.parar() } catch (_: Exception) {}
    if (melhor == null) {
      registro?.evento(tAgora(), "posicao", "$posicaoPara;sem_sinal")
    } else {
      // O t do fix precisa ser maior que o do último ponto gravado.
      val tFix = (melhor.elapsedRealtimeNanos / 1_000_000L) - inicioElapsedMs
      // Example: ultimoT 5,000 and a reading at t 4,200 give t 5,001, keeping point times strictly
      // increasing.
      val t = maxOf(ultimoT + 1, maxOf(0L, tFix))
      ultimoT = t
      val bpm = if (sensorEndereco != null) Batimentos.bpmRecente() else null
      val acc = if (melhor.hasAccuracy()) melhor.accuracy else null
      registro?.ponto(t, melhor.latitude, melhor.longitude,
        if (melhor.hasAltitude()) melhor.altitude else null,
        acc, null, simulado(melhor), passosAgora(), pressaoAtual, bpm)
      pontosGravados++
      registro?.evento(t, "posicao", "$posicaoPara;${acc?.toInt() ?: -1}")
      // Only the start search marks the start position; a pause search writes a point without that
      // flag.
      if (posicaoPara == "inicio") posicaoInicioMarcada = true
    }
    salvarMeta()
  }

  /** Religa a fonte de localização com outro intervalo. */
  private fun trocarIntervaloGps(novoMs: Long) {
    // Nothing happens when the interval is unchanged; with no source only the value is stored, and
    // ligar uses it later.
    if (intervaloGpsMs == novoMs) return
    intervaloGpsMs = novoMs
    fonte?.let {
      try {
        it.iniciar(fio.looper, novoMs) { location -> aoLocalizar(location) }
        // Logged as economico for any interval above 1 s.
        registro?.evento(tAgora(), "gps", if (novoMs > GPS_NORMAL_MS) "economico" else "normal")
      } catch (e: SecurityException) { registro?.evento(tAgora(), "sem_permissao_localizacao", e.message ?: "") }
    }
  }

  /**
   * isMock exists from API 31; older releases use the deprecated isFromMockProvider.
   */
  @Suppress("DEPRECATION")
  private fun simulado(location: Location): Boolean =
    if (Build.VERSION.SDK_INT >= 31) location.isMock else location.isFromMockProvider

  // ---------------------------------------------------------------- sensores --

  private fun ligarSensores() {
    val m = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    sensores = m
    sensoresPoupados = false
    passosPoupados = false
    // Before API 29 the step counter needs no runtime permission.
    val podePassos = Build.VERSION.SDK_INT < 29 ||
        temPermissao(Manifest.permission.ACTIVITY_RECOGNITION)
    if (!podePassos) {
      registro?.evento(tAgora(), "passos", "sem_permissao")
    } else {
      // Prefere o contador que acorda o aparelho; senão, o comum.
      val acorda = m.getDefaultSensor(Sensor.TYPE_STEP_COUNTER, true)
      val passos = acorda ?: m.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
      sensorPassos = passos
      // Listeners are delivered on motor, so onSensorChanged runs on the same thread as the rest
      // of the recording.
      passos?.let { s -> m.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL, motor) }
      registro?.evento(tAgora(), "passos", when {
        passos == null -> "sem_sensor"
        acorda != null -> "acorda"
        else -> "comum"
      })
    }
    // The barometer is registered whenever the device has one.
    val pressao = m.getDefaultSensor(Sensor.TYPE_PRESSURE)
    sensorPressao = pressao
    pressao?.let { s -> m.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL, motor) }
  }

  /** Liga o sensor do peito, se houver endereço salvo. */
  private fun ligarBatimentos() {
    // Nothing happens without a saved address; the listener posts each status text to motor.
    sensorEndereco?.let { endereco ->
      Batimentos.setOuvinte { s -> ligarBatimentosNoMotor(s, this) }
      Batimentos.conectar(this, endereco, sensorNome)
      // A connection error already known right after conectar is logged.
      Batimentos.erro?.let { registro?.evento(tAgora(), "sensor", "erro;$it") }
    }
  }

  /** Desliga barômetro, passos (quando cabe) e o sensor do peito para poupar bateria. */
  private fun pouparSensores() {
    // Runs once per pause; religarSensores clears the flag.
    if (sensoresPoupados) return
    sensoresPoupados = true
    val desligados = ArrayList<String>()
    sensores?.let { m ->
      sensorPressao?.let { s ->
        try { m.unregisterListener(this, s); pressaoAtual = null; desligados.add("barometro") } catch (_: Exception) {}
      }
      // Os passos seguem ligados na pausa por veículo e na pausa longa a pé:
      // é por eles que a gravação volta sozinha.
      if (motivoPausa != "veiculo" && (motivoPausa != "longa" || esporte == "ride")) {
        sensorPassos?.let { s ->
          try { m.unregisterListener(this, s); passosPoupados = true; desligados.add("passos") } catch (_: Exception) {}
        }
      }
    }
    if (sensorEndereco != null) {
      Batimentos.setOuvinte(null)
      Batimentos.desconectar(false)
      desligados.add("sensor")
    }
    // The event lists what was switched off, joined with +, e.g. barometro+passos+sensor.
    registro?.evento(tAgora(), "sensores_poupados", desligados.joinToString("+"))
  }

  private fun religarSensores() {
    // Only undoes an earlier pouparSensores.
    if (!sensoresPoupados) return
    sensoresPoupados = false
    sensores?.let { m ->
      try {
        sensorPressao?.let { m.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, motor) }
        // The step counter is registered again only if pouparSensores removed it.
        if (passosPoupados) {
          sensorPassos?.let { m.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, motor) }
        }
      } catch (e: Exception) {
        registro?.evento(tAgora(), "erro_sensores", e.javaClass.simpleName)
      }
    }
    passosPoupados = false
    if (sensorEndereco != null) ligarBatimentos()
    registro?.evento(tAgora(), "sensores_religados", "")
  }

  /** Se o contador de passos fica parado enquanto a pessoa anda, religa o sensor a cada minuto. */
  private fun conferirPassos() {
    // Runs only while recording with a step sensor.
    val s = sensorPassos ?: return
    if (estado != "gravando") return
    val atual = passosAtual
    // Any change resets the watchdog; if a stall had been reported, its length in seconds is
    // logged.
    if (atual != passosVistos) {
      if (passosParadosAvisado && atual != null && passosVistos != null) {
        registro?.evento(tAgora(), "passos_voltaram", (passosParadoAPeMs / 1000).toString())
      }
      passosVistos = atual
      passosParadoAPeMs = 0L
      passosParadosAvisado = false
      return
    }
    // A stall counts only at a medidor speed of 1.0 or more; slower ticks neither add nor reset
    // it.
    if (medidor.velocidadeAtual < PASSOS_A_PE_MS) return
    passosParadoAPeMs += 1000L
    // Each full 60 s of stall re-registers the listener, at 60 s, 120 s and so on; the first time
    // also logs passos_parados.
    if (passosParadoAPeMs % PASSOS_RELIGAR_MS == 0L) {
      if (!passosParadosAvisado) {
        passosParadosAvisado = true
        registro?.evento(tAgora(), "passos_parados", (passosParadoAPeMs / 1000).toString())
      }
      sensores?.let { m ->
        try {
          m.unregisterListener(this, s)
          m.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL, motor)
          registro?.evento(tAgora(), "passos_religado", (passosParadoAPeMs / 1000).toString())
        } catch (_: Exception) {}
      }
    }
  }

  /**
   * Same rule as in tratarLocalizacao: null without a base or when the counter is below it.
   */
  private fun passosAgora(): Long? {
    val base = passosBase
    val atual = passosAtual
    return if (base != null && atual != null && atual >= base) atual - base else null
  }

  private fun temPermissao(permissao: String): Boolean =
    ContextCompat.checkSelfPermission(this, permissao) == PackageManager.PERMISSION_GRANTED

  // --------------------------------------------------------------- tique 1s --

  /** Avisa por voz quando o celular fica sem espaço e registra quando o espaço volta. */
  private fun conferirEspaco() {
    val reg = registro ?: return
    val esgotou = reg.semEspaco
    // Acts only when semEspaco changes: the voice speaks on running out, and the event is logged
    // when space returns.
    if (esgotou == semEspacoAvisado) return
    semEspacoAvisado = esgotou
    if (esgotou) {
      voz?.falar("Sem espaço no celular. Libere espaço para a gravação continuar guardando o treino.")
    } else {
      reg.evento(tAgora(), "espaco_voltou", "linhas_perdidas=${reg.linhasPerdidas}")
    }
    atualizarNotificacao()
  }

  /**
   * Pausa manual ou por veículo: depois de 2 min o GPS fica econômico e os
   * sensores são poupados; em 1 h vem um lembrete; em 3 h a gravação encerra sozinha.
   */
  private fun conferirPausaManual(agora: Long) {
    // Only manual and vehicle pauses; long pauses have their own checks.
    if (estado != "pausado" || (motivoPausa != "manual" && motivoPausa != "veiculo")) return
    val pausouEm = if (motivoPausa == "veiculo") pausouVeiculoEm else pausaManualEm
    // A zero mark means the pause start is unknown, so no timer runs.
    if (pausouEm <= 0L) return
    val decorrido = agora - pausouEm
    // From 2 min on every tick reaches here, but trocarIntervaloGps and pouparSensores do nothing
    // after their first effective call.
    if (decorrido >= PAUSA_ECONOMIA_MS) {
      if (intervaloGpsMs != GPS_ECONOMICO_MS) trocarIntervaloGps(GPS_ECONOMICO_MS)
      pouparSensores()
    }
    if (decorrido >= PAUSA_LEMBRETE_MS && !lembretePausaFeito) {
      lembretePausaFeito = true
      registro?.evento(tAgora(), "pausa_lembrete", "60")
      voz?.falar("Treino pausado há uma hora. Toque em Retomar para continuar, ou em Finalizar.")
      atualizarNotificacao()
    }
    // At 3 h the automatic end reports 180 min.
    if (decorrido >= PAUSA_ENCERRAR_MS && !encerrandoSozinho) {
      encerrarSozinho(180, emPausa = true)
    }
  }

  /**
   * The timestamp moves even if acquire fails, so the next try waits another hour.
   */
  private fun renovarTrava(agora: Long) {
    travaRenovadaEm = agora
    try { travaCpu?.acquire(TRAVA_CPU_MS) } catch (e: Exception) { registro?.evento(tAgora(), "erro_trava", e.javaClass.simpleName) }
  }

  /** Tique da academia: fecha a busca de posição pelo relógio, grava um ponto sem posição a cada 5 s, avisa em 2 h e encerra em 4 h. */
  private fun tiqueAcademia(agoraPonto: Long) {
    // Closes a search whose 30 s window passed without a reading within 50 m.
    if (posicaoBuscaAte > 0L && agoraPonto >= posicaoBuscaAte) fecharBuscaPosicao()

    if (estado == "gravando") {
      if (agoraPonto - ultimoPontoAcademia >= ACADEMIA_PONTO_MS) {
        ultimoPontoAcademia = agoraPonto
        // t is now or one past the last point, whichever is larger, so rows stay strictly ordered.
        val t = maxOf(ultimoT + 1, tAgora())
        ultimoT = t
        registro?.pontoSemPosicao(t, passosAgora(),
          if (sensorEndereco != null) Batimentos.bpmRecente() else null)
        pontosGravados++
      }
      val passados = (decorridoMs() / 60_000L).toInt()
      // The 4 h end is checked before the 2 h warning and returns, so the warning is not sent on
      // that same tick.
      if (passados >= ACADEMIA_FIM_MIN && !encerrandoSozinho) {
        encerrarAcademia()
        return
      }
      if (passados >= ACADEMIA_AVISO_MIN && !avisoAcademia) {
        avisoAcademia = true
        registro?.evento(tAgora(), "aviso_academia", passados.toString())
        salvarMeta()
        try {
          NotificationManagerCompat.from(this).notify(7303, Notificacao.encerrado(this, "Ainda treinando?", "A academia está gravando há 2 horas. Se acabou, abra o app e finalize."))
        } catch (_: SecurityException) {}
      }
    }
  }

  // --------------------------------------------------------------- modo fiel --

  private fun registroFiel(agora: Long) {
    // Per tick: step watchdog, step sample, closing minutes with their rules, then the exit checks
    // of vehicle and long pauses.
    conferirPassos()
    // A missing count is stored as -1, which the resume checks skip.
    passosRecentes.addLast(longArrayOf(agora, passosAtual ?: -1L))
    // Keeps at least two samples and drops those older than 40 s; with the 1 s tick about 41
    // remain.
    while (passosRecentes.size > 2 && agora - passosRecentes.first()[0] > 40_000L) {
      passosRecentes.removeFirst()
    }
    for (minuto in classificador.fecharAte(tAgora())) {
      aoFecharMinuto(minuto)
    }
    if (estado == "pausado" && motivoPausa == "veiculo") conferirVoltaDoVeiculo(agora)
    if (estado == "pausado" && motivoPausa == "longa") conferirPausaLonga(agora)
  }

  private fun aoFecharMinuto(minuto: Classificador.Minuto) {
    // Rules run after each closed minute, so an automatic pause or end can follow any minute.
    historico.add(minuto)
    if (historico.size > 180) historico.removeAt(0)
    medidor.marcarMinuto(minuto.k)
    registro?.evento((minuto.k + 1) * 60_000L, "minuto", linhaMinuto(minuto))
    aplicarRegras()
  }

  /** Conta quantos minutos seguidos, do mais recente para trás, atendem à condição. */
  private fun seguidos(condicao: (Classificador.Minuto) -> Boolean): Int {
    // Example: historico walk, still, still with ehParado gives 2; an empty list gives 0.
    var n = 0
    for (i in historico.size - 1 downTo 0) {
      if (!condicao(historico[i])) break
      n++
    }
    return n
  }

  private fun aplicarRegras() {
    // Rules act only while recording, not during an automatic end and not before the first minute.
    if (estado != "gravando" || encerrandoSozinho || historico.isEmpty()) return
    // Priority: vehicle, then stopped long enough to end, then long pause, then sport resumed,
    // then the end warning.
    val veiculo = seguidos { ehVeiculo(it) }
    if (veiculo >= fiel.veiculoMin) {
      // The pause starts at the first minute of the vehicle run: a run of 3 in a list of 10 points
      // to historico[7].
      pausarPorVeiculo(historico[historico.size - veiculo].k)
      return
    }
    val parado = seguidos { ehParado(it) }
    if (parado >= fiel.encerrarDo(esporte)) {
      encerrarSozinho(parado)
      return
    }
    if (parado >= fiel.pausaLongaMin) {
      pausarLonga(historico[historico.size - parado].k, parado)
      return
    }
    val ultimo = historico.last()
    // A last minute of the sport itself, not paused, clears any warning and stops the checks.
    if (Classificador.doEsporte(esporte, ultimo.tipo) && !ultimo.pausado) {
      // Voltou ao esporte: desfaz o aviso de fim.
      if (fimAvisado || fimDispensado) {
        fimAvisado = false
        fimDispensado = false
        fimParouK = -1
        salvarMeta()
        atualizarNotificacao()
      }
      return
    }
    // A warning already given is not repeated until the sport resumes.
    if (fimAvisado) return
    val fora = seguidos { ehForaDoEsporte(this, it) }
    // ride needs a long enough off-sport run or a long enough walking run; trail uses the pedal
    // length; other sports the warning length.
    val curto = when (esporte) {
      "ride" -> fora < fiel.fimPedalMin && seguidos { ehAndando(it) } < fiel.fimAvisoMin
      "trail" -> fora < fiel.fimPedalMin
      else -> fora < fiel.fimAvisoMin
    }
    if (curto) return
    // Minutes before the off-sport run; at least 3 unpaused sport minutes there are needed to
    // warn.
    val antes = historico.subList(0, historico.size - fora)
    if (antes.count { Classificador.doEsporte(esporte, it.tipo) && !it.pausado } >= MIN_ESPORTE_PARA_AVISO) {
      val parou = antes.lastOrNull { Classificador.doEsporte(esporte, it.tipo) && !it.pausado }
      // parouK is the last sport minute before the run, or -1 if none.
      avisarFim(parou?.k ?: -1, ultimo.tipo, fora)
    }
  }

  private fun avisarFim(parouK: Int, tipo: String, minutos: Int) {
    // Persists, refreshes the notification and publishes at once, so the screen and a restart both
    // see the warning.
    fimAvisado = true
    fimDispensado = false
    fimParouK = parouK
    fimTipo = tipo
    fimMinutos = minutos
    registro?.evento(tAgora(), "fim_detectado", "$tipo;$minutos")
    voz?.falar("Parece que você terminou. Se acabou, toque em Finalizar.")
    salvarMeta()
    atualizarNotificacao()
    publicar()
  }

  /** Na pausa por veículo, retoma sozinha por passos recentes ou por uma detecção confiável de movimento próprio. */
  private fun conferirVoltaDoVeiculo(agora: Long) {
    // No resume in the first 20 s of a vehicle pause.
    if (agora - pausouVeiculoEm < PAUSA_VEICULO_MIN_MS) return
    val atual = passosAtual
    // Reference is the oldest valid sample at most 31 s old; 30 or more steps since then resume,
    // e.g. 5,100 then 5,135 is 35 steps.
    val referencia = passosRecentes.firstOrNull { agora - it[0] <= 31_000L && it[1] >= 0L }
    val porPassos = atual != null && referencia != null && atual - referencia[1] >= PASSOS_VOLTA_VEICULO
    val det = ultimaDeteccao
    // The detector counts only with a class in the listed set, at least the configured confidence
    // and no older than 30 s.
    val porDetector = det != null && agora - ultimaDeteccaoEm <= 30_000L && det[1] >= fiel.confDetector &&
        det[0] in intArrayOf(1, 2, 7, 8)
    if (!porPassos && !porDetector) return
    // When both pass, steps are logged as the origin.
    retomarSozinho(if (porPassos) "passos" else "detector")
  }

  /** Na pausa longa: encerra pelo tempo parado, ou retoma sozinha por passos ou pelo detector. */
  private fun conferirPausaLonga(agora: Long) {
    // Order: end by stopped time first, then after 20 s steps (not for ride), then the detector.
    if (encerrandoSozinho) return
    if (paradoDesdeT >= 0L) {
      // Stopped minutes count from paradoDesdeT: 1,800,000 ms stopped at t 3,600,000 gives 30.
      val minutos = ((tAgora() - paradoDesdeT) / 60_000L).toInt()
      if (minutos >= fiel.encerrarDo(esporte)) {
        encerrarSozinho(minutos)
        return
      }
    }
    if (agora - pausouLongaEm < PAUSA_LONGA_MIN_MS) return
    if (esporte != "ride") {
      val atual = passosAtual
      val referencia = passosRecentes.firstOrNull { agora - it[0] <= 31_000L && it[1] >= 0L }
      if (atual != null && referencia != null && atual - referencia[1] >= PASSOS_VOLTA_VEICULO) {
        retomarSozinho("passos")
        return
      }
    }
    val det = ultimaDeteccao
    val aceitos = if (esporte == "ride") intArrayOf(1) else intArrayOf(2, 7, 8)
    // The detection must be newer than the start of this pause, so a reading from before it cannot
    // resume.
    if (det != null && ultimaDeteccaoEm > pausouLongaEm && agora - ultimaDeteccaoEm <= 30_000L &&
        det[1] >= fiel.confDetector) {
      if (det[0] in aceitos) retomarSozinho("detector")
    }
  }

  /** Na pausa longa, retoma sozinha após pontos seguidos com velocidade ou distância da âncora. */
  private fun conferirMovimentoNaPausaLonga(location: Location) {
    // Only readings with accuracy up to 25 m count; the first one in a pause becomes the anchor.
    if (encerrandoSozinho || !location.hasAccuracy() || location.accuracy > RETOMA_PRECISAO_M) return
    if (ancoraLat.isNaN()) {
      ancoraLat = location.latitude
      ancoraLng = location.longitude
      return
    }
    val limite = if (esporte == "ride") RETOMA_VEL_PEDAL else RETOMA_VEL_A_PE
    val rapido = location.hasSpeed() && location.speed >= limite
    // Moving means a speed of at least 1 on foot or 2 on a ride, or a haversine distance of 50 or
    // more from the anchor.
    val longe = Medidor.haversine(ancoraLat, ancoraLng, location.latitude, location.longitude) >= RETOMA_DISTANCIA_M
    // An accurate reading that is not moving resets the run; 2 in a row resume once the pause is
    // 20 s old.
    movendoSeguidos = if (rapido || longe) movendoSeguidos + 1 else 0
    if (movendoSeguidos >= RETOMA_PONTOS && SystemClock.elapsedRealtime() - pausouLongaEm >= PAUSA_LONGA_MIN_MS) {
      retomarSozinho("gps")
    }
  }

  /**
   * Pausa por veículo: a pausa começa no primeiro minuto de veículo, e o
   * medidor volta a esse minuto quando possível.
   */
  private fun pausarPorVeiculo(minutoVeiculo: Int) {
    // Example: minute 12 gives 720,000 ms, unless the last resume was later, in which case the
    // pause starts there.
    val tApareceu = maxOf(minutoVeiculo * 60_000L, ultimaRetomadaT)
    estado = "pausado"
    motivoPausa = "veiculo"
    lembretePausaFeito = false
    pausouVeiculoEm = SystemClock.elapsedRealtime()
    // The pause start is back-dated on the elapsed clock, so the vehicle minutes count as pause
    // time.
    pausaInicioElapsed = inicioElapsedMs + tApareceu
    registro?.evento(tApareceu, "pausa", "veiculo")
    registro?.gravar()
    // When voltarAoMinuto returns false, reiniciarReferencia runs instead.
    if (!medidor.voltarAoMinuto(minutoVeiculo)) medidor.reiniciarReferencia()
    classificador.pausou(tApareceu, true)
    // A vehicle pause clears any end warning.
    fimAvisado = false; fimDispensado = false; fimParouK = -1
    voz?.falar(
      if (esporte == "ride")
        "Gravação pausada: parece que você está num veículo. Ela volta sozinha quando você voltar a pedalar."
      else
        "Gravação pausada: parece que você está num veículo. Ela volta sozinha quando você voltar a andar ou correr.",
    )
    salvarMeta()
    atualizarNotificacao()
    publicar()
  }

  /** Pausa longa: GPS econômico e sensores poupados até a pessoa voltar a se mover. */
  private fun pausarLonga(minutoInicial: Int, parouHaMin: Int) {
    val t = tAgora()
    estado = "pausado"
    motivoPausa = "longa"
    pausouLongaEm = SystemClock.elapsedRealtime()
    // Unlike the vehicle pause, pause time starts now, while paradoDesdeT reaches back to the
    // first stopped minute for the automatic end.
    pausaInicioElapsed = pausouLongaEm
    paradoDesdeT = maxOf(minutoInicial * 60_000L, ultimaRetomadaT)
    ancoraLat = Double.NaN
    ancoraLng = Double.NaN
    movendoSeguidos = 0
    registro?.evento(t, "pausa", "longa;$parouHaMin")
    registro?.gravar()
    classificador.pausou(t, false)
    medidor.reiniciarReferencia()
    fimAvisado = false; fimDispensado = false; fimParouK = -1
    // Economy GPS and sensor saving start at once here, not after 2 min as in manual pauses.
    trocarIntervaloGps(GPS_ECONOMICO_MS)
    pouparSensores()
    voz?.falar(
      "Parado há $parouHaMin minutos: a gravação pausou. Ela volta sozinha quando você se mover.",
    )
    salvarMeta()
    atualizarNotificacao()
    publicar()
  }

  private fun pausar() {
    // Only from gravando; pausing while paused changes nothing.
    if (estado != "gravando") return
    estado = "pausado"
    motivoPausa = "manual"
    lembretePausaFeito = false
    // pausaManualEm shares this mark, which drives the 2 min, 1 h and 3 h steps.
    pausaInicioElapsed = SystemClock.elapsedRealtime()
    pausaManualEm = pausaInicioElapsed
    registro?.evento(tAgora(), "pausa", "")
    registro?.gravar()
    classificador.pausou(tAgora(), false)
    medidor.reiniciarReferencia()
    // Academia marks its position at each manual pause with a short search.
    if (academia) buscarPosicao("")
    salvarMeta()
    atualizarNotificacao()
    publicar()
  }

  private fun retomar() {
    if (estado != "pausado") return
    // Closes the open pause: a start at 500,000 and a resume at 620,000 add 120,000 to
    // pausaTotalMs.
    if (pausaInicioElapsed > 0) pausaTotalMs += SystemClock.elapsedRealtime() - pausaInicioElapsed
    pausaInicioElapsed = -1
    estado = "gravando"
    motivoPausa = null
    paradoDesdeT = -1L
    // GPS and sensors go back to normal in case the pause had reached economy.
    trocarIntervaloGps(GPS_NORMAL_MS)
    religarSensores()
    val t = tAgora()
    // Stored so a later automatic pause cannot start before this resume.
    ultimaRetomadaT = t
    registro?.evento(t, "retomada", "")
    registro?.gravar()
    classificador.retomou(t)
    medidor.reiniciarReferencia()
    salvarMeta()
    atualizarNotificacao()
    publicar()
  }

  /** Retomada automática; o registro leva o motivo da pausa e a [origem] da retomada. */
  private fun retomarSozinho(origem: String) {
    // Returns when no pause reason is set; the reason and origin go into the retomada event.
    val motivo = motivoPausa ?: return
    if (pausaInicioElapsed > 0) pausaTotalMs += SystemClock.elapsedRealtime() - pausaInicioElapsed
    pausaInicioElapsed = -1
    estado = "gravando"
    motivoPausa = null
    paradoDesdeT = -1L
    val t = tAgora()
    ultimaRetomadaT = t
    registro?.evento(t, "retomada", "$motivo;$origem")
    registro?.gravar()
    classificador.retomou(t)
    medidor.reiniciarReferencia()
    trocarIntervaloGps(GPS_NORMAL_MS)
    religarSensores()
    voz?.falar("")
    salvarMeta()
    atualizarNotificacao()
    publicar()
  }

  /** Encerramento automático: avisa por voz e finaliza depois de [ESPERA_ENCERRAR_MS]. */
  private fun encerrarSozinho(minutos: Int, emPausa: Boolean = false) {
    // Set first, so the rules and checks stop repeating the end during the wait.
    encerrandoSozinho = true
    val situacao = if (emPausa) "pausado" else "parado"
    registro?.evento(tAgora(), "fim_automatico", "$minutos min $situacao")
    meta.put("fimAutomatico", true)
    salvarMeta()
    voz?.falar("Treino encerrado depois de ${tempoFalado(minutos)} $situacao. Abra o app para conferir e salvar.")
    // The finish runs 6 s later, after the voice message; TarefaGravacao carries the pause flag
    // and the minutes.
    motor.postDelayed(TarefaGravacao(this, emPausa, minutos, 0), ESPERA_ENCERRAR_MS)
  }

  /** Academia: encerra sozinha depois de 4 h gravando. */
  private fun encerrarAcademia() {
    // finalizar posts its work to motor behind this tick, and the TarefaServico below runs after
    // it.
    encerrandoSozinho = true
    registro?.evento(tAgora(), "fim_automatico", "academia 4 h")
    meta.put("fimAutomatico", true)
    salvarMeta()
    finalizar(null)
    motor.post(TarefaServico(this, 3))
  }

  /**
   * Resets the fiel-mode and pause state listed here and builds a new classifier from esporte and
   * fiel, so both must be set first.
   */
  private fun zerarRegistroFiel() {
    classificador = Classificador(esporte, fiel)
    historico.clear()
    motivoPausa = null
    pausouVeiculoEm = 0L
    ultimaRetomadaT = 0L
    fimAvisado = false
    fimDispensado = false
    fimParouK = -1
    fimTipo = null
    fimMinutos = 0
    encerrandoSozinho = false
    ultimaDeteccao = null
    passosRecentes.clear()
    paradoDesdeT = -1L
    pausouLongaEm = 0L
    ancoraLat = Double.NaN
    ancoraLng = Double.NaN
    movendoSeguidos = 0
    intervaloGpsMs = GPS_NORMAL_MS
    pausaManualEm = 0L
    errosGps = 0
  }

  /**
   * Fields joined by ; in the order lerLinha reads: k, type, paused as 1 or 0, speed, cadence,
   * mark, confidence, total distance and movement seconds; absent values stay empty.
   */
  private fun linhaMinuto(minuto: Classificador.Minuto): String {
    val v = minuto.v?.let { String.format(Locale.ROOT, "", it.toDouble()) } ?: ""
    val cad = minuto.cad?.let { String.format(Locale.ROOT, "", it.toDouble()) } ?: ""
    val distancia = String.format(Locale.ROOT, "", medidor.distanciaM)
    val pausado = if (minuto.pausado) 1 else 0
    return "${minuto.k};${minuto.tipo};$pausado;$v;$cad;${minuto.marca ?: ""};${minuto.conf ?: ""};$distancia;${medidor.movimentoMs / 1000}"
  }

  // ----------------------------------------------------------------- tempo --

  private val academia get() = esporte == ""

  /**
   * Workout t in ms on the elapsed clock; pauses are not subtracted.
   */
  private fun tAgora(): Long = SystemClock.elapsedRealtime() - inicioElapsedMs

  /**
   * Example: start 1,000,000, now 1,600,000, closed pauses 100,000 and an open pause since
   * 1,550,000 give 450,000; never below 0.
   */
  private fun decorridoMs(): Long {
    val agora = SystemClock.elapsedRealtime()
    val emPausa = if (estado == "pausado" && pausaInicioElapsed > 0L) agora - pausaInicioElapsed else 0L
    return maxOf(0L, agora - inicioElapsedMs - pausaTotalMs - emPausa)
  }

  /**
   * With auto-pause on the screen shows moving time, otherwise elapsed time without pauses.
   */
  private fun tempoTelaMs(): Long = if (pausaAutoLigada) medidor.movimentoMs else decorridoMs()

  /**
   * Whole hours are spoken as hours: 180 gives 3 horas, 60 gives 1 hora, 90 stays 90 minutos.
   */
  private fun tempoFalado(minutos: Int): String {
    if (minutos >= 60 && minutos % 60 == 0) {
      return if (minutos == 60) "1 hora" else "${minutos / 60} horas"
    }
    return if (minutos == 1) "1 minuto" else "$minutos minutos"
  }

  /**
   * Splits seconds: 3,725 gives 1 h, 2 min, 5 s; the hour form is used only when hours are above
   * 0.
   */
  private fun formatarDuracao(segundos: Long): String {
    val h = segundos / 3600
    val m = segundos % 3600 / 60
    val s = segundos % 60
    if (h > 0L) return String.format(Locale.ROOT, "", h, m, s)
    return String.format(Locale.ROOT, "", m, s)
  }

  // ----------------------------------------------------------------- meta --

  private fun salvarMeta(decorrido: Long? = null) {
    // No id means no workout folder, so nothing is written.
    if (id.isEmpty()) return
    try {
      meta.put("estado", estado)
      meta.put("distanciaM", medidor.distanciaM)
      // Academia has no GPS movement, so its moving time is the elapsed time.
      meta.put("movimentoMs", if (academia) decorrido ?: decorridoMs() else medidor.movimentoMs)
      meta.put("posicaoInicio", posicaoInicioMarcada)
      meta.put("avisoAcademia", avisoAcademia)
      meta.put("decorridoMs", decorrido ?: decorridoMs())
      meta.put("", medidor.ultimoKm)
      meta.put("pontos", pontosGravados)
      meta.put("ultimoT", ultimoT)
      meta.put("atualizadoT", tAgora())
      meta.put("atualizadoMs", System.currentTimeMillis())
      meta.put("pausaTotalMs", pausaTotalMs)
      // Open pause start as workout t, or -1; continuar uses it to rebuild the pause.
      meta.put("pausaInicioT", if (estado == "pausado" && pausaInicioElapsed > 0L) pausaInicioElapsed - inicioElapsedMs else -1L)
      meta.put("", medidor.movimentoInicioKm)
      meta.put("ultimoKmS", medidor.ultimoKmS)
      meta.put("melhorKmS", medidor.melhorKmS ?: -1L)
      passosBase?.let { meta.put("passosBase", it) }
      meta.put("motivoPausa", motivoPausa ?: "")
      meta.put("ultimaRetomadaT", ultimaRetomadaT)
      meta.put("fimAvisado", fimAvisado)
      meta.put("fimDispensado", fimDispensado)
      meta.put("", fimParouK)
      meta.put("", fimTipo ?: "")
      meta.put("fimMinutos", fimMinutos)
      meta.put("paradoDesdeT", paradoDesdeT)
      Registro.gravarMeta(Registro.pasta(this, id), meta)
    } catch (e: Exception) {
      // Failures are logged rather than thrown, so the tick and commands go on.
      registro?.evento(tAgora(), "erro_meta", e.javaClass.simpleName)
    }
  }

  // ----------------------------------------------------------------- foto --

  private fun atualizarNotificacao() {
    // Only while active; the branches below go in priority order: no space, pause over 1 h,
    // vehicle, long pause, end warning, normal.
    if (estado != "gravando" && estado != "pausado") return
    ultimaNotificacao = SystemClock.elapsedRealtime()
    val tempo = formatarDuracao(tempoTelaMs() / 1000)
    // Distance in km with a comma as decimal separator.
    val km = String.format(Locale.ROOT, "", medidor.distanciaM / 1000.0).replace('.', ',')
    val titulo: String
    val texto: String
    if (semEspacoAvisado) {
      texto = "" + km + ""
      titulo = ""
    } else if (estado == "pausado" && lembretePausaFeito) {
      titulo = nomeEsporte(esporte) + " · Pausado há mais de 1 h"
      texto = "Toque para retomar ou finalizar · " + km + ""
    } else if (estado == "pausado" && motivoPausa == "veiculo") {
      titulo = nomeEsporte(esporte) + " · Pausado (veículo)"
      texto = "Volta sozinho quando você " + (if (esporte == "ride") "pedalar" else "andar ou correr") + "" + km + ""
    } else if (estado == "pausado" && motivoPausa == "longa") {
      // Falls back to the long-pause minimum when the stopped start is unknown.
      val minutos = if (paradoDesdeT >= 0L) ((tAgora() - paradoDesdeT) / 60_000L).toInt() else fiel.pausaLongaMin
      titulo = nomeEsporte(esporte) + " · Parado há " + minutos + " min"
      texto = "Volta sozinho quando você se mover, ou toque em Finalizar · " + km + ""
    } else if (fimAvisado && !fimDispensado && estado == "gravando") {
      texto = tempo + "" + km + " km · toque em Finalizar para salvar"
      titulo = "Parece que você terminou"
    } else {
      titulo = nomeEsporte(esporte) + (if (estado == "pausado") " · Pausado" else "")
      val bpm = if (sensorEndereco != null) Batimentos.bpmRecente() else null
      texto = if (academia) tempo + (if (bpm != null) "" + bpm + "" else "") else tempo + "" + km + ""
    }
    val notificacao = Notificacao.montar(this, titulo, texto, estado == "pausado")
    try {
      // Without notification permission the update is skipped.
      NotificationManagerCompat.from(this).notify(7301, notificacao)
    } catch (_: SecurityException) {}
  }

  /** Monta a foto do estado e a entrega à Ponte. */
  private fun publicar() {
    // Built on motor and handed to Ponte; fotoAtual keeps the same map for later readers.
    val agora = SystemClock.elapsedRealtime()
    val precisao = medidor.precisaoAtual
    val base = passosBase
    val atual = passosAtual
    val fimDetectado = fimAvisado && !fimDispensado && estado == "gravando"
    // gpsOk needs a reading in the last 5 s with accuracy up to 25 m; the end time is (fimParouK +
    // 1) minutes after the wall-clock start, so k = 29 gives the start plus 1,800,000 ms.
    val foto = hashMapOf<String, Any?>(
      "tipo" to "gravacao",
      "" to id,
      "esporte" to esporte,
      "estado" to estado,
      "decorridoMs" to decorridoMs(),
      "movimentoMs" to (if (academia) decorridoMs() else medidor.movimentoMs),
      "distanciaM" to medidor.distanciaM,
      "ritmoAtualSKm" to medidor.ritmoAtualSKm(),
      "ritmoMedioSKm" to medidor.ritmoMedioSKm(),
      "velocidadeMs" to medidor.velocidadeAtual,
      "precisaoM" to precisao?.toDouble(),
      "gpsOk" to (agora - medidor.ultimoFixMs < 5000L && precisao != null && precisao <= 25f),
      "pausaAuto" to (pausaAutoLigada && medidor.pausaAuto && estado == "gravando"),
      "usaPausaAuto" to pausaAutoLigada,
      "ultimoKm" to (if (medidor.ultimoKm > 0) mapOf("" to medidor.ultimoKm, "tempoS" to medidor.ultimoKmS) else null),
      "melhorKmS" to medidor.melhorKmS,
      "pontosNovos" to medidor.tirarNovos().map { listOf(it[0], it[1]) },
      "totalPontos" to pontosGravados,
      "passos" to (if (base != null && atual != null) atual - base else null),
      "inicioMs" to inicioWallMs,
      "motivoPausa" to motivoPausa,
      "detector" to detectorLigado,
      "fimDetectado" to fimDetectado,
      "" to (if (fimDetectado && fimParouK >= 0) (fimParouK + 1) * 60_000L + inicioWallMs else null),
      "fimDistanciaM" to (if (fimDetectado && fimParouK >= 0) medidor.distanciaNoFimDo(fimParouK) else null),
      "fimMinutos" to (if (fimDetectado) fimMinutos else null),
      "" to (if (fimDetectado) fimTipo else null),
      "sensorNome" to sensorNome,
      "sensorConectado" to (sensorEndereco != null && Batimentos.conectado),
      "" to (if (sensorEndereco != null) Batimentos.bpmRecente() else null),
      "paradoHaMin" to (if (estado == "pausado" && motivoPausa == "longa" && paradoDesdeT >= 0L) ((tAgora() - paradoDesdeT) / 60_000L).toInt() else null),
      "encerrarMin" to fiel.encerrarDo(esporte),
      "posicaoInicio" to posicaoInicioMarcada,
      "buscandoPosicao" to (posicaoBuscaAte > 0L),
      "avisoAcademia" to avisoAcademia,
      "semEspaco" to semEspacoAvisado,
    )
    fotoAtual = foto
    // Clears the pending-start marker once the matching workout publishes.
    if (Ponte.iniciando == id) Ponte.iniciando = null
    Ponte.emitir(foto)
  }

  /**
   * Action strings and extras form the intent contract read by onStartCommand; durations are in
   * ms, e.g. PAUSA_ENCERRAR_MS 10,800,000 is 3 h.
   */
  companion object {
    private const val ACADEMIA_AVISO_MIN = 120
    private const val ACADEMIA_FIM_MIN = 240
    private const val ACADEMIA_PONTO_MS = 5000L
    const val ACAO_CONTINUAR = "run.fairpace.app.gravacao.CONTINUAR"
    const val ACAO_FINALIZAR = "run.fairpace.app.gravacao.FINALIZAR"
    const val ACAO_INICIAR = "run.fairpace.app.gravacao.INICIAR"
    const val ACAO_PAUSAR = "run.fairpace.app.gravacao.PAUSAR"
    const val ACAO_RETOMAR = "run.fairpace.app.gravacao.RETOMAR"
    private const val ESPERA_ENCERRAR_MS = 6000L
    const val EXTRA_ESPORTE = "esporte"
    const val EXTRA_ID = ""
    const val EXTRA_LIM_APOS = ""
    const val EXTRA_LIM_PRECISAO = "limPrecisao"
    const val EXTRA_LIM_VELOCIDADE = "limVelocidade"
    const val EXTRA_PAUSA_AUTO = "pausaAuto"
    const val EXTRA_SENSOR_ENDERECO = "sensorEndereco"
    const val EXTRA_SENSOR_NOME = "sensorNome"
    const val EXTRA_VOZ = ""
    private const val GPS_ECONOMICO_MS = 10000L
    private const val GPS_NORMAL_MS = 1000L
    private const val GRAVAR_A_CADA_MS = 5000L
    private const val MIN_ESPORTE_PARA_AVISO = 3
    private const val NOTIFICAR_A_CADA_MS = 5000L
    private const val PASSOS_A_PE_MS = 1.0
    private const val PASSOS_RELIGAR_MS = 60000L
    private const val PASSOS_VOLTA_VEICULO = 30
    private const val PAUSA_ECONOMIA_MS = 120000L
    private const val PAUSA_ENCERRAR_MS = 10800000L
    private const val PAUSA_LEMBRETE_MS = 3600000L
    private const val PAUSA_LONGA_MIN_MS = 20000L
    private const val PAUSA_VEICULO_MIN_MS = 20000L
    private const val POSICAO_BOA_M = 50.0f
    private const val POSICAO_JANELA_MS = 30000L
    private const val RENOVAR_TRAVA_MS = 3600000L
    private const val RETOMA_DISTANCIA_M = 50.0
    private const val RETOMA_PONTOS = 2
    private const val RETOMA_PRECISAO_M = 25.0f
    private const val RETOMA_VEL_A_PE = 1.0f
    private const val RETOMA_VEL_PEDAL = 2.0f
    /**
     * 12 h wake-lock timeout; the tick renews it every RENOVAR_TRAVA_MS (1 h).
     */
    private const val TRAVA_CPU_MS = 43200000L

    // Entradas estáticas das classes de despacho (OuvinteServico, DespachoFuncao, ResolverGravacao,
    // TarefaGravacao, TarefaServico, TarefaServicoTexto, TaskRunnable).
    @JvmStatic fun aoLocalizarLigado(servico: GravacaoService, location: Location): Any = servico.aoLocalizar(location)
    @JvmStatic fun aoLocalizarTroca(servico: GravacaoService, location: Location): Any = servico.aoLocalizar(location)
    @JvmStatic fun aoLocalizarBusca(servico: GravacaoService, location: Location): Any = servico.aoLocalizar(location)
    /**
     * Minute predicates used by aplicarRegras; paused minutes never count toward a run.
     */
    @JvmStatic fun ehVeiculo(minuto: Classificador.Minuto) = minuto.tipo == "vehicle" && !minuto.pausado
    @JvmStatic fun ehParado(minuto: Classificador.Minuto) = minuto.tipo == "still" && !minuto.pausado
    @JvmStatic fun ehAndando(minuto: Classificador.Minuto) = !minuto.pausado && minuto.tipo == "walk"
    @JvmStatic fun ehForaDoEsporte(servico: GravacaoService, minuto: Classificador.Minuto) =
      !minuto.pausado && Classificador.foraDoEsporte(servico.esporte, minuto.tipo)

    @JvmStatic fun lerLinhaTrajeto(
      precisaoTela: Int, todos: ArrayList<DoubleArray>, marcadores: HashMap<Int, Long>, servico: GravacaoService, linha: String,
    ): Any = servico.lerLinha(precisaoTela, todos, marcadores, linha)

    /**
     * System-restart entry: recuperacao = true, with the id onStartCommand put into the meta.
     */
    @JvmStatic fun continuarComMeta(servico: GravacaoService, meta: JSONObject, limites: Medidor.Limites) =
      servico.continuar(meta.optString(EXTRA_ID), limites, null, recuperacao = true)

    /**
     * Posts each chest-sensor status text to motor.
     */
    @JvmStatic fun ligarBatimentosNoMotor(texto: String, servico: GravacaoService): Any =
      servico.motor.post(TarefaServicoTexto(servico, texto))

    /**
     * Logs a sensor status together with the sensor name.
     */
    @JvmStatic fun registrarLeituraSensor(s: String, servico: GravacaoService) = with(servico) {
      registro?.evento(tAgora(), "sensor", "$s;${sensorNome ?: ""}")
    }

    /**
     * Only the pause and resume actions act; any other text is ignored.
     */
    @JvmStatic fun executarComando(acao: String, servico: GravacaoService) = with(servico) {
      if (acao == ACAO_PAUSAR) {
        pausar()
      } else if (acao == ACAO_RETOMAR) {
        retomar()
      }
    }

    /**
     * On task removal an active workout is flushed and its meta saved.
     */
    @JvmStatic fun registrarTarefaRemovida(servico: GravacaoService) = with(servico) {
      if (estado == "gravando" || estado == "pausado") {
        registro?.evento(tAgora(), "tarefa_removida", "")
        registro?.gravar()
        salvarMeta()
      }
    }

    @JvmStatic fun pararPrimeiroPlano(servico: GravacaoService) = with(servico) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }

    /**
     * Dismisses only an active warning not yet dismissed; the state is then saved, shown and
     * published.
     */
    @JvmStatic fun dispensarFimNoMotor(servico: GravacaoService) = with(servico) {
      if (fimAvisado && !fimDispensado) {
        fimDispensado = true
        registro?.evento(tAgora(), "fim_dispensado", "")
        salvarMeta()
        atualizarNotificacao()
        publicar()
      }
    }

    @JvmStatic fun notificarEncerramentoAcademia(servico: GravacaoService) = with(servico) {
      try {
        NotificationManagerCompat.from(this).notify(7303, Notificacao.encerrado(this, "Treino encerrado", "A academia gravou por 4 horas, e a gravação encerrou sozinha. Toque para conferir e salvar."))
      } catch (_: SecurityException) {}
    }

    /** Comando da notificação sem gravação no ar: o serviço só se encerra. */
    @JvmStatic fun finalizarOuIniciar(servico: GravacaoService) = with(servico) {
      // With nothing recording a main-thread task follows; otherwise the workout finishes.
      if (estado == "parado") principal.post(TarefaServico(this, 4)) else finalizar(null)
    }
    @JvmStatic fun pausarOuIniciar(servico: GravacaoService) = with(servico) {
      if (estado == "parado") principal.post(TarefaServico(this, 5)) else pausar()
    }
    @JvmStatic fun retomarOuIniciar(servico: GravacaoService) = with(servico) {
      if (estado == "parado") principal.post(TarefaServico(this, 6)) else retomar()
    }
    @JvmStatic fun pararAposFinalizar(servico: GravacaoService) = servico.stopSelf()
    @JvmStatic fun pararAposPausar(servico: GravacaoService) = servico.stopSelf()
    @JvmStatic fun pararAposRetomar(servico: GravacaoService) = servico.stopSelf()

    /**
     * Second step of the automatic end: finishes, then posts the follow-up TarefaGravacao with
     * step 1.
     */
    @JvmStatic fun encerrarSozinhoNoMotor(servico: GravacaoService, emPausa: Boolean, minutos: Int) = with(servico) {
      finalizar(null)
      motor.post(TarefaGravacao(this, emPausa, minutos, 1))
    }

    @JvmStatic fun notificarEncerrarSozinho(servico: GravacaoService, emPausa: Boolean, minutos: Int) = with(servico) {
      try {
        NotificationManagerCompat.from(this).notify(7303, Notificacao.encerrado(this, "Treino encerrado",
          (if (emPausa) "Pausado" else "Parado") + "" + tempoFalado(minutos) + ", a gravação encerrou sozinha. Toque para conferir e salvar."))
      } catch (_: SecurityException) {}
    }

    /**
     * Display name by sport key; unknown keys fall back to Corrida.
     */
    fun nomeEsporte(esporte: String): String = when (esporte) {
      "gym" -> "Academia"
      "ride" -> "Pedal"
      "walk" -> "Caminhada"
      "trail" -> "Trilha"
      else -> "Corrida"
    }
  }
}
