/*
 * Hosts the Flutter UI and answers its platform calls on five method channels (gravador, sistema,
 * envio, atestado, importacao), plus an event channel that passes on every map given to Ponte's
 * listener. Each channel handler turns any exception into a generic "falha" error. Each handler is
 * also stored by name so the companion's static entries can call back into it. Calls that need
 * system UI (permission dialogs, the photo picker and the document picker) park their
 * MethodChannel.Result in a field and are answered later from onRequestPermissionsResult or
 * onActivityResult, with one open request of each kind at a time. Slow work runs on plain threads
 * and hands its reply to the main-thread handler. Recording control goes through GravacaoService
 * intents and the shared Ponte fields, and estado() merges that live state with the recordings on
 * disk.
 */
package run.fairpace.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.UUID

import run.fairpace.app.gravacao.Batimentos
import run.fairpace.app.gravacao.Detector
import run.fairpace.app.gravacao.FonteLocalizacao
import run.fairpace.app.gravacao.GravacaoService
import run.fairpace.app.gravacao.LimitesFiel
import run.fairpace.app.gravacao.Ponte
import run.fairpace.app.gravacao.Registro
import run.fairpace.app.sistema.Atalhos
import run.fairpace.app.sistema.Atestado
import run.fairpace.app.sistema.Atualizacao
import run.fairpace.app.sistema.Compartilhar
import run.fairpace.app.sistema.Diagnostico
import run.fairpace.app.sistema.EntrarGoogle
import run.fairpace.app.sistema.EnvioJob
import run.fairpace.app.sistema.Imagens
import run.fairpace.app.sistema.Importador
import run.fairpace.app.sistema.Quedas

/**
 * Every field below belongs to this activity instance, so a pending request parked here is lost if
 * the activity is recreated before its answer arrives.
 */
class MainActivity : FlutterActivity() {
    /**
     * Result of the permission request in flight; while it is non-null, further pedirPermissao
     * calls are refused as "ocupado".
     */
    private var pedidoPendente: MethodChannel.Result? = null
    /**
     * Permission group key ("localizacao", "bluetooth", …) of the request in flight, needed to
     * compute the reply and the refusal flag.
     */
    private var pedidoQual: String? = null
    /**
     * Whether the system wanted a rationale shown just before the dialog opened; anotarRecusa uses
     * it to decide whether a refusal is definitive.
     */
    private var pedidoExplicavaAntes = false
    /**
     * elapsedRealtime at the moment of the request, compared with RESPOSTA_SEM_DIALOGO_MS to spot
     * answers that came back without any dialog.
     */
    private var pedidoFeitoEm = 0L
    /**
     * Shortcut request from a cold start, kept until Dart asks for it through "atalhoPendente",
     * which also clears it.
     */
    private var atalhoPendente: String? = null
    /**
     * Kept so onNewIntent can push the shortcut straight to Dart while the engine is running.
     */
    private var canalSistema: MethodChannel? = null
    /**
     * Reservation for the photo picker; non-null means a picker is open and its reply is still
     * owed.
     */
    private var fotoPendente: MethodChannel.Result? = null
    /**
     * Location source opened by iniciarPreparo; non-null also marks preparo as running, which
     * makes a second start a no-op.
     */
    private var preparo: FonteLocalizacao? = null

    /**
     * Main-looper handler: worker threads post their replies through it, and the preparo tick
     * reschedules itself on it.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * The repeating tick, kept so pararPreparo can remove it from principal.
     */
    private var preparoTique: Runnable? = null
    /**
     * Accuracy in metres of the last fix, or null when that fix had none.
     */
    private var ultimaPrecisao: Float? = null
    /**
     * elapsedRealtime of the last fix; it starts at 0, so nothing counts as recent until a fix
     * arrives.
     */
    private var ultimoFix: Long = 0L
    /**
     * Reservation for the document picker used by "escolher"; answered in onActivityResult.
     */
    private var importacaoPendente: MethodChannel.Result? = null
    /**
     * Origin chosen in "escolher"; it selects the picker's MIME filter and is handed to
     * Importador.iniciar.
     */
    private var importacaoOrigem: String = "strava"
    /**
     * Options captured when the picker opens; if they are missing when the result arrives, the
     * import is answered false.
     */
    private var importacaoOpcoes: Importador.Opcoes? = null

    /** Importação já disparada, ainda à espera da resposta do Importador. */
    private var importacaoIniciando = false

    /**
     * Channel name to handler, filled by registrar; the companion's tratar looks handlers up here.
     */
    private val tratadores = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Channels are registered here, not in onCreate, so they are bound to the engine the activity
     * is given.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Quedas.instalar runs first, before any channel exists.
        Quedas.instalar(this)

        // All five method channels and the event channel share this engine messenger.
        val mensageiro = flutterEngine.dartExecutor.binaryMessenger
        // The wrapper's catch makes Dart get an error reply, not an exception escaping the
        // platform thread.
        registrar(mensageiro, "run.fairpace.app/gravador") { c, resultado ->
            try {
                tratarGravador(c, resultado)
            } catch (e: Exception) {
                // Only the exception's class name leaves the device side; its message is replaced
                // by FALHA_TEXTO.
                resultado.error("falha", FALHA_TEXTO, e.javaClass.simpleName)
            }
        }
        val canal = registrar(mensageiro, "run.fairpace.app/sistema") { c, resultado ->
            try {
                tratarSistema(c, resultado)
            } catch (e: Exception) {
                resultado.error("falha", FALHA_TEXTO, e.javaClass.simpleName)
            }
        }
        // Only the sistema channel is kept, because it alone is used to call into Dart (the
        // "atalho" push).
        canalSistema = canal
        registrar(mensageiro, "run.fairpace.app/envio") { c, resultado ->
            try {
                when (c.method) {
                    "agendar" -> {
                        // Read as Number and widened with toLong, so both Integer and Long from
                        // the standard codec are accepted.
                        val em = c.argument<Number>("em")
                        if (em != null) {
                            EnvioJob.agendar(applicationContext, em.toLong())
                            resultado.success(null)
                        } else {
                            // A missing time is rejected before anything is scheduled.
                            resultado.error("falha", "hora ausente", null)
                        }
                    }
                    "cancelar" -> {
                        EnvioJob.cancelar(applicationContext)
                        resultado.success(null)
                    }
                    else -> resultado.notImplemented()
                }
            } catch (e: Exception) {
                resultado.error("falha", FALHA_TEXTO, e.javaClass.simpleName)
            }
        }
        // Atestado gets the main-thread handler so it can reply on that thread.
        registrar(mensageiro, "run.fairpace.app/atestado") { c, resultado ->
            try {
                Atestado.tratar(c, resultado, principal)
            } catch (e: Exception) {
                resultado.error("falha", FALHA_TEXTO, e.javaClass.simpleName)
            }
        }
        // Import requests go to tratarImportacao; its picker reply comes back later through
        // onActivityResult.
        registrar(mensageiro, "run.fairpace.app/importacao") { c, resultado ->
            try {
                tratarImportacao(c, resultado)
            } catch (e: Exception) {
                resultado.error("falha", FALHA_TEXTO, e.javaClass.simpleName)
            }
        }

        // Canal de eventos: o ouvinte da Ponte repassa cada mapa ao Dart.
        EventChannel(mensageiro, BinariaRegistros.CANAL_EVENTOS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Each onListen replaces the listener, so only the latest Dart subscription
                // receives maps; while no one listens, Ponte has no listener to call.
                Ponte.ouvinte = { mapa -> events.success(mapa) }
            }
            // Cleared on cancel so Ponte stops pushing into a sink nobody reads.
            override fun onCancel(arguments: Any?) { Ponte.ouvinte = null }
        })
    }

    /** Registra o tratador do canal e o guarda para as classes de despacho (MainActivityAction). */
    private fun registrar(mensageiro: BinaryMessenger, nome: String, tratador: MethodChannel.MethodCallHandler): MethodChannel {
        // The map entry is written before the channel exists, so a companion entry sees the same
        // handler that Flutter calls.
        tratadores[nome] = tratador
        return MethodChannel(mensageiro, nome).also { it.setMethodCallHandler(tratador) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // onCreate only publishes shortcuts, starts cleanup and records a cold-start shortcut; the
        // channels are set up in configureFlutterEngine.
        super.onCreate(savedInstanceState)
        // Publica os atalhos da tela inicial.
        Atalhos.publicar(this)
        // Limpa os restos de atualização fora da thread principal.
        Thread {
            try {
                Atualizacao.limpar(applicationContext)
            } catch (e: Exception) {
                Log.w("Fairpace", "limpeza da atualização: " + e.javaClass.simpleName)
            }
        }.start()
        // Começo a frio por um atalho: o pedido fica guardado até o Dart lê-lo.
        if (savedInstanceState == null && intent?.action == "run.fairpace.app.CORRER") atalhoPendente = "correr"
    }

    // Com o app já aberto, o atalho vai direto ao Dart; num começo a frio,
    // o onCreate já guardou o atalhoPendente.
    override fun onNewIntent(intent: Intent) {
        // When the activity already exists, the shortcut intent arrives here instead of in
        // onCreate.
        super.onNewIntent(intent)
        if (intent.action == "run.fairpace.app.CORRER") {
            // Cleared first so the same shortcut is not handed to Dart twice, once by push and
            // again by a later "atalhoPendente" poll.
            atalhoPendente = null
            // Passing null as the callback means no reply from Dart is awaited.
            canalSistema?.invokeMethod("atalho", "correr", null)
        }
    }

    override fun onDestroy() {
        // The preparo GPS source and its tick would otherwise outlive the activity.
        pararPreparo()
        // Detaches the event sink so Ponte stops calling into a destroyed activity's channel.
        Ponte.ouvinte = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(codigo: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(codigo, permissions, grantResults)
        // Only replies to requests made by pedirPermissao are handled; other request codes are
        // ignored.
        if (codigo != PEDIDO_PERMISSAO) return
        val pendente = pedidoPendente
        val qual = pedidoQual
        // Both fields are cleared before any reply, so Dart may start a new request as soon as it
        // gets this answer.
        pedidoPendente = null
        pedidoQual = null
        // The refusal flag is written before situacao runs, so the reply already reflects the
        // outcome, e.g. "bloqueada" right after a definitive refusal.
        if (qual != null) anotarRecusa(qual, permissions, grantResults)
        // The reply is the group's current state string, not the raw grant array.
        if (pendente != null && qual != null) pendente.success(situacao(qual))
    }

    /**
     * Every branch answers resultado exactly once, either right away or, for the threaded, picker
     * and sign-in cases, later.
     */
    private fun tratarSistema(c: MethodCall, resultado: MethodChannel.Result) {
        when (c.method) {
            "permissoes" -> resultado.success(permissoes())
            "pedirPermissao" -> pedirPermissao(c.argument<String>("qual").orEmpty(), resultado)
            "abrirAjustesApp" -> {
                // NEW_TASK is added so the settings screen opens as its own task.
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                resultado.success(null)
            }
            "abrirAjustesGps" -> {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                resultado.success(null)
            }
            "entrarGoogle" -> EntrarGoogle.entrar(
                this,
                c.argument<String>("webClientId") ?: "",
                c.argument<String>("nonce") ?: "",
                MainActivityBridge(resultado),
            )
            "salvarImagem" -> {
                // The image arrives as a byte array from the Dart side; without it the call fails
                // before any thread starts.
                val dados = c.argument<ByteArray>("png")
                if (dados == null) resultado.error("falha", "imagem ausente", null)
                else {
                    // Falls back to a fixed file name when Dart sends none.
                    val nome = c.argument<String>("nome") ?: "fairpace.png"
                    // Saving to the gallery runs off the main thread.
                    Thread {
                        try {
                            val salvou = Imagens.salvarNaGaleria(applicationContext, nome, dados)
                            // The thread replies through principal, not directly; the task
                            // receives resultado and the save result.
                            principal.post(FlagTask(resultado, salvou, 1))
                        } catch (e: Exception) {
                            // Failures go through the same main-thread posting path, passing the
                            // exception to ErrorTask.
                            principal.post(ErrorTask(resultado, e, 1))
                        }
                    }.start()
                }
            }
            "compartilharImagem" -> {
                val dados = c.argument<ByteArray>("png")
                if (dados == null) resultado.error("falha", "imagem ausente", null)
                else {
                    // Sharing starts synchronously and the call reports success as soon as the
                    // share is launched; whether the user completes it is not reported.
                    Imagens.compartilhar(
                        this,
                        c.argument<String>("nome") ?: "fairpace.png",
                        dados,
                        c.argument<String>("titulo") ?: "Compartilhar",
                    )
                    resultado.success(null)
                }
            }
            "compartilharTexto" -> {
                val texto = c.argument<String>("texto")
                if (texto == null) resultado.error("falha", "texto ausente", null)
                else {
                    Compartilhar.texto(this, texto, c.argument<String>("titulo") ?: "Compartilhar")
                    resultado.success(null)
                }
            }
            "compartilharArquivo" -> {
                // The name check returns early, so a missing name is reported even when the
                // content is also missing.
                val nome = c.argument<String>("nome")
                if (nome == null) {
                    resultado.error("falha", "nome ausente", null)
                    return
                }
                val conteudo = c.argument<String>("conteudo")
                if (conteudo == null) {
                    resultado.error("falha", "conteúdo ausente", null)
                } else {
                    Compartilhar.arquivo(
                        this,
                        nome,
                        conteudo,
                        c.argument<String>("tipo") ?: "application/octet-stream",
                        c.argument<String>("titulo") ?: "Compartilhar",
                    )
                    resultado.success(null)
                }
            }
            "escolherFoto" -> {
                // A second request while a picker is open is refused, so the parked reply is never
                // overwritten.
                if (fotoPendente != null) {
                    resultado.error("ocupado", "O seletor de fotos já está aberto.", null)
                } else {
                    // Reserved before launching, because onActivityResult reads fotoPendente.
                    fotoPendente = resultado
                    // Holds the exception from the last picker that failed to start; any() stops
                    // at the first intent that launches, so later ones are not tried.
                    var erro: Exception? = null
                    // Tenta cada seletor até um abrir.
                    val abriu = Imagens.seletores().any { intent ->
                        try {
                            startActivityForResult(intent, PEDIDO_FOTO)
                            true
                        } catch (e: Exception) { erro = e; false }
                    }
                    if (!abriu) {
                        // Released when no picker opened, so a later call is not refused as
                        // "ocupado".
                        fotoPendente = null
                        resultado.error(
                            "sem_seletor",
                            "Este celular não abriu o seletor de fotos.",
                            erro?.javaClass?.simpleName,
                        )
                    }
                }
            }
            "atualizacaoBaixada" -> {
                // A missing build number becomes -1 before it is handed to Atualizacao.jaBaixado.
                val codigo = c.argument<Number>("build")?.toLong() ?: -1L
                Thread {
                    val baixado = try {
                        Atualizacao.jaBaixado(applicationContext, codigo)
                    } catch (e: Exception) {
                        Log.w("Fairpace", "atualização baixada: ${e.javaClass.simpleName}")
                        false
                    }
                    // The boolean goes back through the main-thread handler like the gallery
                    // reply.
                    principal.post(FlagTask(resultado, baixado, 0))
                }.start()
            }

            "atalhoPendente" -> { resultado.success(atalhoPendente); atalhoPendente = null }
            "sensorProcurar" -> resultado.success(Batimentos.procurar(this))
            "sensorPararProcura" -> { Batimentos.pararProcura(this); resultado.success(null) }
            "sensorConectar" -> {
                // The sensor address is required; the display name may be null.
                val endereco = c.argument<String>("endereco")
                if (endereco == null) {
                    resultado.error("falha", "endereço ausente", null)
                } else {
                    Batimentos.conectar(this, endereco, c.argument<String>("nome"))
                    resultado.success(null)
                }
            }
            "sensorDesconectar" -> {
                // Durante uma gravação o sensor continua ligado.
                val gravando = Ponte.servico?.estado
                // Disconnects only when no recording is running or paused, e.g. a service in state
                // "finalizado" lets the sensor go.
                if (gravando != "gravando" && gravando != "pausado") {
                    Batimentos.desconectar(false)
                }
                // Succeeds whether or not the sensor was actually disconnected.
                resultado.success(null)
            }
            "sensorEstado" -> resultado.success(Batimentos.estado(this))
            "quedasGuardadas" -> resultado.success(Quedas.lerEApagar(this))
            "esquecerFoto" -> {
                Imagens.esquecerFoto(this)
                resultado.success(null)
            }

            "redeSemLimite" -> resultado.success(Atualizacao.redeSemLimite(this))
            "bateriaOtimizada" -> resultado.success(Diagnostico.bateriaOtimizada(this))
            "motivosSaida" -> resultado.success(Diagnostico.motivosSaida(this))

            "aparelho" -> resultado.success(Diagnostico.aparelho())
            "origemInstalacao" -> resultado.success(Atualizacao.origem(this))
            "baixarAtualizacao" -> {
                // Missing url or hash become empty strings and a missing size becomes 0;
                // validating them is left to Atualizacao.baixar.
                val url = c.argument<String>("url").orEmpty()
                val sha256 = c.argument<String>("sha256").orEmpty()
                val bytes = c.argument<Number>("bytes")?.toLong() ?: 0L
                Thread {
                    try {
                        val arquivo = Atualizacao.baixar(applicationContext, url, sha256, bytes)
                        // A successful download replies with the file's length in bytes.
                        principal.post { resultado.success(arquivo.length()) }
                    } catch (falha: Atualizacao.Falha) {
                        // Atualizacao.Falha carries its own error code and message, which are
                        // passed straight to Dart.
                        principal.post { resultado.error(falha.codigo, falha.message, null) }
                    } catch (e: Exception) {
                        // Any other exception takes the generic posted error path.
                        principal.post(ErrorTask(resultado, e, 2))
                    }
                }.start()
            }
            "instalarAtualizacao" -> resultado.success(Atualizacao.instalar(this))
            "estadoAtualizacao" -> resultado.success(Atualizacao.estado())

            else -> resultado.notImplemented()
        }
    }

    /**
     * Status queries go straight to Importador; only "escolher" involves the picker and the fields
     * of this activity.
     */
    private fun tratarImportacao(c: MethodCall, resultado: MethodChannel.Result) {
        when (c.method) {
            "estado" -> resultado.success(Importador.estado(this))
            "parar" -> { Importador.parar(this); resultado.success(null) }
            "concluir" -> resultado.success(Importador.concluir(this))
            "nomes" -> resultado.success(Importador.nomes(this))
            "continuar" -> resultado.success(Importador.continuar(this, opcoesImportacao(c)))
            "escolher" -> {
                // Um seletor aberto e uma importação por vez.
                if (importacaoPendente != null) {
                    // Checked first, so an open picker is reported as "ocupado" even when an
                    // import is also running.
                    resultado.error("ocupado", "O seletor de arquivos já está aberto.", null)
                } else if (importacaoIniciando || !Importador.podeComecar(this)) {
                    // importacaoIniciando covers the gap between the picker returning and
                    // Importador.iniciar answering, during which Importador alone may not yet see
                    // an import running.
                    resultado.error("em_andamento", "Já há uma importação em andamento.", null)
                } else {
                    // Origin and options are captured now because the picker answers in a separate
                    // callback.
                    importacaoOrigem = c.argument<String>("origem") ?: "strava"
                    importacaoOpcoes = opcoesImportacao(c)
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    // The "strava" origin takes a single archive and lists several zip MIME types,
                    // since providers label zips differently.
                    if (importacaoOrigem == "strava") {
                        intent.type = "application/zip"
                        intent.putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf("application/zip", "application/x-zip-compressed", "application/x-zip", "application/octet-stream"),
                        )
                    } else {
                        // Other origins accept any file type and allow several files to be picked
                        // at once.
                        intent.type = "*/*"
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    // Reserved before launching, and undone in the catch if no activity can handle
                    // the intent.
                    importacaoPendente = resultado
                    try {
                        startActivityForResult(intent, PEDIDO_IMPORTACAO)
                    } catch (e: Exception) {
                        importacaoPendente = null
                        resultado.error("sem_seletor", "Este celular não abriu o seletor de arquivos.", e.javaClass.simpleName)
                    }
                }
            }
            else -> resultado.notImplemented()
        }
    }

    /**
     * Defaults apply to missing arguments: empty version, build 0, 7.0 km/h for running and 12.0
     * km/h for cycling, and an empty skip set.
     */
    private fun opcoesImportacao(c: MethodCall) = Importador.Opcoes(
        c.argument<String>("versao").orEmpty(),
        c.argument<Number>("build")?.toInt() ?: 0,
        c.argument<Number>("corridaKmh")?.toDouble() ?: 7.0,
        c.argument<Number>("pedalKmh")?.toDouble() ?: 12.0,
        (c.argument<List<String>>("pular") ?: emptyList()).toHashSet(),
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This branch does not return, so control also reaches the photo check below, which then
        // ends it.
        if (requestCode == PEDIDO_IMPORTACAO) {
            // The reservation is taken and cleared first, so a new picker can open even while the
            // import is still starting.
            val pendente = importacaoPendente
            importacaoPendente = null
            val uris = ArrayList<Uri>()
            // Cancelled or empty results leave uris empty.
            if (resultCode == RESULT_OK && data != null) {
                val clip = data.clipData
                // With multiple selection the files arrive in clipData.
                if (clip != null) for (i in 0 until clip.itemCount) uris += clip.getItemAt(i).uri
                // A single pick may come only in data.data, which is used when clipData gave
                // nothing.
                if (uris.isEmpty()) data.data?.let(uris::add)
            }
            val opcoes = importacaoOpcoes
            // Both a cancelled picker and missing options reply false instead of an error.
            if (uris.isEmpty() || opcoes == null) {
                pendente?.success(false)
            } else {
                val origem = importacaoOrigem
                val contexto = applicationContext
                // Set on the main thread before the worker starts, so "escolher" refuses new
                // imports until the reply is posted.
                importacaoIniciando = true
                Thread {
                    try {
                        val confirmada = Importador.iniciar(contexto, origem, uris, opcoes)
                        // The flag is cleared and Dart answered in the same main-thread step.
                        principal.post { importacaoIniciando = false; pendente?.success(confirmada) }
                    } catch (e: Exception) {
                        Log.w("Fairpace", "importação: não começou (${e.javaClass.simpleName})")
                        // On failure the flag also has to be cleared; falharImportacao in the
                        // companion resets importacaoIniciando together with its error reply.
                        principal.post(TaskRunnable(this, pendente, e, 0))
                    }
                }.start()
            }
        }
        // Only photo-picker results continue past this point.
        if (requestCode != PEDIDO_FOTO) return
        val pendente = fotoPendente
        // Cleared before the copy starts, so another picker may open while the copy is running.
        fotoPendente = null

        val clip = data?.clipData
        // Sem o campo de dados, vale o primeiro item da lista.
        val uri = if (resultCode == RESULT_OK) {
            // Prefers data.data and falls back to the first clip item; a cancelled or failed pick
            // gives null.
            data?.data ?: clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
        } else {
            null
        }
        // Logs only the result code, whether a data URI was present and the clip count, never the
        // URI.
        Log.i("Fairpace", "foto: resultado $resultCode, campo ${data?.data != null}, itens ${clip?.itemCount ?: 0}")

        // With no parked request, the result is only logged.
        if (pendente != null) {
            if (uri == null) {
                // Cancel is answered with null, not an error, so Dart can treat it as "no photo".
                pendente.success(null)
            } else {
                // The copy runs on a new thread through TaskRunnable; copiarFoto in the companion
                // is the routine that copies and posts the reply.
                Thread(TaskRunnable(this, uri, pendente)).start()
            }
        }
    }

    private fun pedirPermissao(qual: String, pendente: MethodChannel.Result) {
        // Only the first permission of a group is checked and used for the rationale, e.g.
        // ACCESS_FINE_LOCATION for "localizacao".
        val permissoes = permissoesDe(qual)
        // Groups with no runtime permission on this Android version, or already granted, answer
        // "concedida" without a dialog.
        if (permissoes.isEmpty() || temPermissao(permissoes[0])) {
            pendente.success("concedida")
        } else if (pedidoPendente != null) {
            // Only one system dialog at a time, since its reply is matched through the single
            // pedidoPendente field.
            pendente.error("ocupado", "Já há um pedido de permissão aberto.", null)
        } else {
            pedidoPendente = pendente
            pedidoQual = qual
            // Captured before the request, because after a refusal the rationale state changes and
            // the value from before the dialog is lost.
            pedidoExplicavaAntes = shouldShowRequestPermissionRationale(permissoes[0])
            pedidoFeitoEm = SystemClock.elapsedRealtime()
            // The whole group is requested together; the answer arrives in
            // onRequestPermissionsResult under PEDIDO_PERMISSAO.
            requestPermissions(permissoes, PEDIDO_PERMISSAO)
        }
    }

    /** Guarda uma recusa definitiva: resposta sem diálogo (rápida demais) ou
     * depois de o sistema já ter pedido explicação. */
    private fun anotarRecusa(qual: String, permissoes: Array<String>, resultados: IntArray) {
        // Only the first permission of the group decides the outcome.
        val permissoesQual = permissoesDe(qual)
        val permissao = permissoesQual.firstOrNull() ?: return
        val posicao = permissoes.indexOf(permissao)
        // Returns when that permission is absent from the reply or has no matching result, leaving
        // the stored flag as it was.
        if (posicao < 0 || posicao >= resultados.size) return
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // A grant erases any earlier refusal flag for the group.
        if (resultados[posicao] == PackageManager.PERMISSION_GRANTED) {
            prefs.edit().remove("recusou_$qual").apply()
            return
        }
        // If the system would still show a rationale, the user can be asked again, so the refusal
        // is not definitive.
        if (shouldShowRequestPermissionRationale(permissao)) return
        // Example: a reply 150 ms after the request is under 400 ms and counts as answered without
        // a dialog.
        val instantaneo = SystemClock.elapsedRealtime() - pedidoFeitoEm < RESPOSTA_SEM_DIALOGO_MS
        // Marked definitive when a rationale was due before the dialog, or when the reply came too
        // fast for a dialog to have been shown.
        if (pedidoExplicavaAntes || instantaneo) {
            prefs.edit().putBoolean("recusou_$qual", true).apply()
        }
    }

    /**
     * Checks one permission against this activity's own grant state.
     */
    private fun temPermissao(permissao: String): Boolean =
        ContextCompat.checkSelfPermission(this, permissao) == PackageManager.PERMISSION_GRANTED

    /**
     * The deprecation suppression covers the isProviderEnabled fallback used below API 28.
     */
    @Suppress("DEPRECATION")
    private fun permissoes(): Map<String, Any?> {
        val gerenciador = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // API 28 and later ask whether location is on overall; older versions ask only about the
        // GPS provider.
        val gpsLigado = if (Build.VERSION.SDK_INT >= 28) {
            gerenciador.isLocationEnabled
        } else {
            gerenciador.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        // Free space is whole mebibytes by integer division, e.g. 3,221,225,472 usable bytes
        // become 3072.
        return mapOf(
            "localizacao" to situacao("localizacao"),
            "notificacoes" to situacao("notificacoes"),
            "atividade" to situacao("atividade"),
            "bluetooth" to situacao("bluetooth"),
            "gpsLigado" to gpsLigado,
            "playServices" to FonteLocalizacao.temServicosGoogle(this),
            "espacoLivreMb" to (filesDir.usableSpace / (1024 * 1024)),
        )
    }

    /**
     * Returns one of three strings: "concedida", "bloqueada" or "negada".
     */
    private fun situacao(qual: String): String {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val permissoes = permissoesDe(qual)
        // A group with no runtime permission on this version counts as granted.
        if (permissoes.isEmpty()) return "concedida"
        val permissao = permissoes[0]
        if (temPermissao(permissao)) return "concedida"
        // "bloqueada" needs both the stored refusal flag and no current rationale; a refusal flag
        // alone still gives "negada" once the system would ask again.
        return if (prefs.getBoolean("recusou_$qual", false) &&
            !shouldShowRequestPermissionRationale(permissao)
        ) {
            "bloqueada"
        } else {
            "negada"
        }
    }

    /**
     * Unknown keys map to an empty array, which every caller then treats as granted.
     */
    private fun permissoesDe(qual: String): Array<String> = when (qual) {
        "localizacao" -> arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        "notificacoes" -> if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyArray()
        }
        "atividade" -> if (Build.VERSION.SDK_INT >= 29) {
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
            emptyArray()
        }
        "bluetooth" -> if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            // Before API 31, the bluetooth group is the fine-location permission.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        else -> emptyArray()
    }

    /**
     * Renames the Dart limit keys to the intent extras the service reads, with defaults 0.5 for
     * speed, 5 for the delay and 25 for accuracy.
     */
    private fun colocarLimites(intent: Intent, limites: Map<String, Any?>) {
        intent.putExtra("limVelocidade", (limites["pausaAutoVelocidade"] as? Number)?.toDouble() ?: 0.5)
        intent.putExtra("limApos", (limites["pausaAutoApos"] as? Number)?.toInt() ?: 5)
        intent.putExtra("limPrecisao", (limites["precisaoTela"] as? Number)?.toInt() ?: 25)
        // LimitesFiel reads the same map and adds its own extras to the intent.
        LimitesFiel.deMapa(limites).paraIntent(intent)
    }

    /**
     * A missing or non-map argument becomes an empty map, so colocarLimites falls back to all its
     * defaults.
     */
    @Suppress("UNCHECKED_CAST")
    private fun mapa(valor: Any?): Map<String, Any?> = valor as? Map<String, Any?> ?: emptyMap()

    // ------------------------------------------------------- preparo do GPS

    /** Liga o GPS antes de gravar e manda a precisão ao Dart a cada segundo. */
    private fun iniciarPreparo(): Unit {
        // Idempotent: an existing source means preparo is already running.
        if (preparo != null) return
        // Without fine location nothing starts, but "preparar" still answers success.
        if (!temPermissao(Manifest.permission.ACCESS_FINE_LOCATION)) return

        // The source is stored before starting so the catch can undo it.
        val fonte = FonteLocalizacao.criar(this)
        preparo = fonte
        try {
            // Each fix updates the accuracy and timestamp that the tick reads.
            fonte.iniciar(Looper.getMainLooper()) { fix ->
                ultimaPrecisao = if (fix.hasAccuracy()) fix.accuracy else null
                ultimoFix = SystemClock.elapsedRealtime()
            }
        } catch (_: SecurityException) {
            // Reset so a later call, for example after the permission is granted, can retry.
            preparo = null
            return
        }

        // Sends one "preparo" map per second through the Ponte listener, or nothing while no
        // listener is set.
        val tique = object : Runnable {
            override fun run(): Unit {
                val precisao = ultimaPrecisao
                // Example: a 12 m fix 2 s old gives precisaoM 12.0 and gpsOk true; at 30 m gpsOk
                // is false; a fix 6 s old gives precisaoM null and gpsOk false.
                val recente = SystemClock.elapsedRealtime() - ultimoFix < 5_000L
                Ponte.ouvinte?.invoke(
                    mapOf(
                        "tipo" to "preparo",
                        "precisaoM" to (if (recente) precisao?.toDouble() else null),
                        "gpsOk" to (recente && precisao != null && precisao <= 25f),
                    ),
                )
                // Re-posts itself, so it runs until pararPreparo removes it.
                principal.postDelayed(this, 1000L)
            }
        }
        preparoTique = tique
        // The first tick runs on the next main-loop pass instead of after a one-second wait.
        principal.post(tique)
    }

    private fun pararPreparo(): Unit {
        // Safe to call when preparo never started, since every step tolerates null.
        preparo?.parar()
        preparo = null
        // Removing the callback stops the chain of re-posted ticks.
        preparoTique?.let(principal::removeCallbacks)
        preparoTique = null
        // Cleared so a later preparo does not report the old accuracy.
        ultimaPrecisao = null
    }

    private fun desligarDetectorSemGravacao(): Unit {
        val activa = Ponte.servico
        // Only a running or paused service counts as recording; a finished one does not.
        val gravando = activa?.estado == "gravando" || activa?.estado == "pausado"
        // Uma gravação que ainda está começando não aparece na Ponte: conta
        // como ativa por até 30 s.
        val iniciando = Ponte.iniciando?.takeIf {
            android.os.SystemClock.elapsedRealtime() - Ponte.iniciandoDesde < 30_000L
        } != null
        // The detector is switched off only when nothing is recording or starting.
        if (!gravando && !iniciando) Detector.desligar(applicationContext)
    }

    // ----------------------------------------------------------- gravador

    private fun tratarGravador(c: MethodCall, resultado: MethodChannel.Result) {
        // Every id-based branch rejects a missing id with "id ausente" before touching disk.
        when (c.method) {
            "apagar" -> {
                val id = c.argument<String>("id")
                if (id == null) {
                    resultado.error("falha", "id ausente", null)
                    return
                }
                // Recordings live in per-id folders from Registro.pasta, so deleting the folder
                // removes the recording.
                Registro.apagar(Registro.pasta(this, id))
                resultado.success(null)
            }
            "arquivos" -> {
                val id = c.argument<String>("id")
                if (id == null) {
                    resultado.error("falha", "id ausente", null)
                    return
                }
                // Paths are built from the folder without checking that the files exist.
                val pasta = Registro.pasta(this, id)
                resultado.success(
                    mapOf(
                        "pasta" to pasta.absolutePath,
                        "meta" to File(pasta, "meta.json").absolutePath,
                        "pontos" to File(pasta, "pontos.csv").absolutePath,
                    ),
                )
            }
            "estado" -> resultado.success(estado())
            "preparar" -> {
                // Replies success even when iniciarPreparo did nothing for lack of permission.
                iniciarPreparo()
                resultado.success(null)
            }
            "trajeto" -> resultado.success(Ponte.servico?.trajeto() ?: emptyList<Any?>())
            "pausar" -> {
                // Without a live service the command is dropped and the call still succeeds.
                Ponte.servico?.comandar("run.fairpace.app.gravacao.PAUSAR")
                resultado.success(null)
            }
            "encerrarInterrompida" -> {
                val id = c.argument<String>("id")
                if (id == null) {
                    resultado.error("falha", "id ausente", null)
                    return
                }
                val pasta = Registro.pasta(this, id)
                val meta = Registro.lerMeta(pasta)
                if (meta == null) {
                    resultado.error("falha", "gravação não encontrada", null)
                    return
                }
                // The end event is stamped with atualizadoT, else ultimoT, else 0.
                Registro.acrescentarEvento(
                    pasta, meta.optLong("atualizadoT", meta.optLong("ultimoT", 0L)),
                    "fim_interrompido", "",
                )
                // The state is set to "finalizado" so the next estado() lists it as finished
                // instead of interrupted.
                meta.put("estado", "finalizado")
                meta.put("finalizadoMs", System.currentTimeMillis())
                Registro.gravarMeta(pasta, meta)
                // After closing an interrupted recording, the detector is turned off unless
                // another recording is active.
                desligarDetectorSemGravacao()
                resultado.success(null)
            }
            "continuar" -> {
                val id = c.argument<String>("id")
                if (id == null) {
                    resultado.error("falha", "id ausente", null)
                    return
                }
                // Resuming needs fine location, just like starting.
                if (!temPermissao(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    resultado.error("sem_permissao", "Permita a localização precisa para gravar.", null)
                    return
                }
                val intent = Intent(this, GravacaoService::class.java)
                    .setAction("run.fairpace.app.gravacao.CONTINUAR")
                    .putExtra(GravacaoService.EXTRA_ID, id)
                colocarLimites(intent, mapa(c.argument<Any>("limites")))
                // Marked as starting before the service launches, so estado() shows it during the
                // startup window.
                Ponte.iniciando = id
                Ponte.iniciandoDesde = SystemClock.elapsedRealtime()
                // Started as a foreground service; the reply does not wait for the service to
                // start.
                startForegroundService(intent)
                resultado.success(null)
            }
            "marcarSalvo" -> {
                val id = c.argument<String>("id")
                if (id == null) {
                    resultado.error("falha", "id ausente", null)
                    return
                }
                val pasta = Registro.pasta(this, id)
                val meta = Registro.lerMeta(pasta)
                if (meta == null) {
                    resultado.error("falha", "gravação não encontrada", null)
                    return
                }
                // The state "salvo" is neither "finalizado" nor interrupted, so estado() stops
                // listing the recording.
                meta.put("estado", "salvo")
                Registro.gravarMeta(pasta, meta)
                NotificationManagerCompat.from(this).cancel(null, 7303)
                resultado.success(null)
            }
            "finalizar" -> {
                // With no service there is nothing to finish and the reply is null.
                val servico = Ponte.servico
                if (servico == null) {
                    resultado.success(null)
                    return
                }
                // The reply is deferred until the service reports the id of the finished
                // recording.
                servico.finalizar { id -> resultado.success(id) }
            }
            "apagarTodas" -> {
                val servico = Ponte.servico
                // A gravação em curso fica de fora.
                val ativa = if (servico != null &&
                    (servico.estado == "gravando" || servico.estado == "pausado")
                ) servico.id else null
                // The active id is spared; with no active recording, null is passed.
                resultado.success(Registro.apagarTodas(this, ativa))
            }
            "dispensarFim" -> {
                // Without a service the call is a no-op that still succeeds.
                Ponte.servico?.dispensarFim()
                resultado.success(null)
            }
            "retomar" -> {
                Ponte.servico?.comandar("run.fairpace.app.gravacao.RETOMAR")
                resultado.success(null)
            }
            "pararPreparo" -> {
                pararPreparo()
                resultado.success(null)
            }
            "descartar" -> {
                val id = c.argument<String>("id")
                if (id == null) {
                    resultado.error("falha", "id ausente", null)
                    return
                }
                val servico = Ponte.servico
                // Only the live recording with this id is discarded through the service, which
                // replies when done.
                if (servico != null && servico.id == id &&
                    (servico.estado == "gravando" || servico.estado == "pausado")
                ) {
                    servico.descartar { resultado.success(null) }
                    return
                }
                // Any other recording with this id is deleted straight from disk.
                Registro.apagar(Registro.pasta(this, id))
                NotificationManagerCompat.from(this).cancel(null, 7303)
                // Turns the detector off unless some other recording is still active.
                desligarDetectorSemGravacao()
                resultado.success(null)
            }
            "iniciar" -> {
                // Without fine location, nothing is started and no id is created.
                if (!temPermissao(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    resultado.error("sem_permissao", "Permita a localização precisa para gravar.", null)
                    return
                }
                val servico = Ponte.servico
                // A recording already running or paused is not replaced; its id is returned
                // instead.
                if (servico != null && (servico.estado == "gravando" || servico.estado == "pausado")) {
                    resultado.success(servico.id)
                    return
                }
                // Preparo's location source is closed before the service starts its own.
                pararPreparo()
                // A fresh random id, which also names the recording's folder.
                val id = UUID.randomUUID().toString()
                val limites = mapa(c.argument<Any>("limites"))
                val intent = Intent(this, GravacaoService::class.java)
                    .setAction("run.fairpace.app.gravacao.INICIAR")
                    .putExtra(GravacaoService.EXTRA_ID, id)
                    .putExtra("esporte", c.argument<String>("esporte") ?: "run")
                    .putExtra("voz", c.argument<Boolean>("voz") ?: true)
                    .putExtra("pausaAuto", c.argument<Boolean>("pausaAuto") ?: true)
                    .putExtra("sensorEndereco", c.argument<String>("sensorEndereco") ?: "")
                    .putExtra("sensorNome", c.argument<String>("sensorNome") ?: "")
                colocarLimites(intent, limites)
                Ponte.iniciando = id
                Ponte.iniciandoDesde = SystemClock.elapsedRealtime()
                // Same starting marker and foreground start as "continuar".
                startForegroundService(intent)
                // The new id is returned right away, before the service confirms it started.
                resultado.success(id)
            }
            else -> resultado.notImplemented()
        }
    }

    private fun estado(): Map<String, Any?> {
        val servico = Ponte.servico
        // A starting marker is honoured for 30 s; after that, an id that never reached
        // Ponte.servico is ignored.
        val iniciando = Ponte.iniciando?.takeIf {
            android.os.SystemClock.elapsedRealtime() - Ponte.iniciandoDesde < 30_000L
        }
        // A live running or paused service reports its own snapshot.
        var ativo: Map<String, Any?>? =
            if (servico != null && (servico.estado == "gravando" || servico.estado == "pausado")) {
                servico.fotoAtual
            } else {
                null
            }
        // Serviço ainda subindo: a gravação aparece como começada e zerada.
        if (ativo == null && iniciando != null) {
            ativo = mapOf(
                "tipo" to "gravacao",
                "id" to iniciando,
                "estado" to "gravando",
                "decorridoMs" to 0L,
                "movimentoMs" to 0L,
                "distanciaM" to 0.0,
            )
        }
        // Scans the recordings on disk and keeps only those that are finished or interrupted.
        val pendentes = Registro.listar(this).mapNotNull { (pasta, meta) ->
            // The folder is named by the recording's id (Registro.pasta).
            val id = pasta.name
            val estado = meta.optString("estado")
            // The live service owns the folder unless it has finished or stopped.
            val donoVivo = servico != null && servico.id == id &&
                servico.estado != "finalizado" && servico.estado != "parado"
            // A recording that is still starting is not mistaken for an interrupted one.
            val viva = id == iniciando
            // "gravando" ou "pausado" no disco de quem já não grava: o app
            // morreu no meio e a gravação foi interrompida.
            val interrompida = (estado == "gravando" || estado == "pausado") && !donoVivo && !viva
            // Example: meta says "gravando" but no live service and no starting marker match the
            // id, so it is listed as "interrompido"; "salvo" and other states are dropped.
            if (estado != "finalizado" && !interrompida) return@mapNotNull null

            // An empty stored reason is read as absent.
            var motivo: String? = meta.optString("motivoSaida").ifEmpty { null }
            // Sem motivo anotado, busca o do sistema e o grava no registro.
            if (interrompida && motivo == null) {
                // Looks for a system exit reason after the recording's last update time.
                val diag = Diagnostico.motivoDepoisDe(this, meta.optLong("atualizadoMs", 0L))
                diag?.let {
                    motivo = it["motivo"] as String
                    try {
                        Registro.acrescentarEvento(
                            pasta, meta.optLong("atualizadoT", 0L), "motivo_saida",
                            "${it["codigo"]};${it["motivo"]};${it["descricao"]}",
                        )
                        // The reason is written back so later calls reuse it instead of asking the
                        // system again.
                        meta.put("motivoSaida", motivo)
                        Registro.gravarMeta(pasta, meta)
                    } catch (_: Exception) {}
                }
            }

            // Sport defaults to "run" when meta has none.
            val pEsporte = meta.optString("esporte", "run")

            // Missing numeric fields read as zero, and "automatico" defaults to false.
            mapOf(
                "id" to id,
                "esporte" to pEsporte,
                "estado" to if (interrompida) "interrompido" else "finalizado",
                "inicioMs" to meta.optLong("inicioMs"),
                "distanciaM" to meta.optDouble("distanciaM", 0.0),
                "movimentoMs" to meta.optLong("movimentoMs"),
                "decorridoMs" to meta.optLong("decorridoMs"),
                "pontos" to meta.optInt("pontos"),
                "motivo" to motivo,
                "automatico" to meta.optBoolean("fimAutomatico", false),
            )
        }
        // "ativo" may be null; "pendentes" is always a list, possibly empty.
        return mapOf("ativo" to ativo, "pendentes" to pendentes)
    }

    /**
     * The static entries give callers outside the class access to the handlers and replies.
     */
    companion object {
        // Entradas estáticas das classes de despacho (MainActivityAction, MainActivityBridge,
        // ErrorTask, FlagTask, TextTask, TaskRunnable).
        private fun tratar(activity: MainActivity, canal: String, c: MethodCall, resultado: MethodChannel.Result) =
            activity.tratadores.getValue(canal).onMethodCall(c, resultado)

        /**
         * Each entry goes through the same wrapped handler, so its exception-to-"falha" behaviour
         * applies too.
         */
        @JvmStatic fun tratarGravadorCanal(activity: MainActivity, c: MethodCall, resultado: MethodChannel.Result) =
            tratar(activity, "run.fairpace.app/gravador", c, resultado)
        @JvmStatic fun tratarSistemaCanal(activity: MainActivity, c: MethodCall, resultado: MethodChannel.Result) =
            tratar(activity, "run.fairpace.app/sistema", c, resultado)
        @JvmStatic fun configurarEnvio(activity: MainActivity, c: MethodCall, resultado: MethodChannel.Result) =
            tratar(activity, "run.fairpace.app/envio", c, resultado)
        @JvmStatic fun tratarAtestadoCanal(activity: MainActivity, c: MethodCall, resultado: MethodChannel.Result) =
            tratar(activity, "run.fairpace.app/atestado", c, resultado)
        @JvmStatic fun tratarImportacaoCanal(activity: MainActivity, c: MethodCall, resultado: MethodChannel.Result) =
            tratar(activity, "run.fairpace.app/importacao", c, resultado)

        /**
         * A non-null token is a success; otherwise the error code defaults to "falha".
         */
        @JvmStatic fun responderOuFalhar(resultado: MethodChannel.Result, token: String?, codigo: String?, mensagem: String?): Any =
            if (token != null) {
                resultado.success(token)
            } else {
                resultado.error(codigo ?: "falha", mensagem, null)
            }

        /** Copia a foto escolhida fora da thread principal e responde nela. */
        @JvmStatic fun copiarFoto(activity: MainActivity, uri: Uri, pendente: MethodChannel.Result) {
            // Meant to run off the main thread; both outcomes are posted to the activity's main
            // handler.
            try {
                val caminho = Imagens.copiarFoto(activity.applicationContext, uri)
                // The copied file's path goes back through a TextTask on the main looper.
                activity.principal.post(TextTask(pendente, caminho, 0))
            } catch (e: Exception) {
                Log.w("Fairpace", "foto: não leu (${e.javaClass.simpleName})")
                activity.principal.post(ErrorTask(pendente, e, 0))
            }
        }

        @JvmStatic fun responderTexto(pendente: MethodChannel.Result, caminho: String?) = pendente.success(caminho)
        /**
         * Unreadable photos report a fixed message, with only the exception class as detail.
         */
        @JvmStatic fun falharFoto(pendente: MethodChannel.Result, e: Exception) =
            pendente.error("foto_ilegivel", "Não foi possível ler esta foto.", e.javaClass.simpleName)
        @JvmStatic fun responderBooleano(resultado: MethodChannel.Result, salvou: Boolean) = resultado.success(salvou)
        @JvmStatic fun falharGaleria(resultado: MethodChannel.Result, e: Exception) =
            resultado.error("galeria", "Não foi possível salvar na galeria.", e.javaClass.simpleName)
        @JvmStatic fun responderJaBaixado(resultado: MethodChannel.Result, baixado: Boolean) = resultado.success(baixado)
        /**
         * The exception's class name is sent as the message, and no details are sent.
         */
        @JvmStatic fun falharRede(resultado: MethodChannel.Result, e: Exception) =
            resultado.error("rede", e.javaClass.simpleName, null)
        @JvmStatic fun falharImportacao(activity: MainActivity, pendente: MethodChannel.Result?, e: Exception) {
            // Clears the flag first, so the error reply is never seen while "escolher" would still
            // be refused.
            activity.importacaoIniciando = false
            pendente?.error(
                "importacao",
                "Não foi possível começar a importação. Confira o espaço livre do celular.",
                e.javaClass.simpleName,
            )
        }

        /**
         * Generic text used by every channel wrapper in place of the exception's message.
         */
        private const val FALHA_TEXTO = "Não foi possível concluir no celular. Tente de novo."
        /**
         * The three request codes differ, so activity and permission results can be told apart.
         */
        private const val PEDIDO_FOTO = 4403
        private const val PEDIDO_IMPORTACAO = 4402
        private const val PEDIDO_PERMISSAO = 4401
        /**
         * SharedPreferences file that holds the per-group "recusou_" refusal flags.
         */
        private const val PREFS = "fairpace_sistema"
        /**
         * Replies faster than this are taken to have come without a dialog being shown.
         */
        private const val RESPOSTA_SEM_DIALOGO_MS = 400L
    }
}
