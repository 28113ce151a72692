package run.fairpace.app.gravacao

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * A cinta de frequência cardíaca por BLE: procura aparelhos com o serviço Heart Rate (0x180D),
 * conecta por endereço, liga as notificações de Heart Rate Measurement (0x2A37) e guarda o último
 * bpm. Enquanto há um pedido de conexão (uma gravação que usa a cinta), uma queda reconecta.
 */
@SuppressLint("MissingPermission")
object Batimentos {
    val SERVICO: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    val MEDIDA: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    private val CONFIGURACAO: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Procura aberta por no máximo isto; depois para sozinha. */
    private const val PROCURA_MS = 30_000L

    /** Um bpm mais velho que isto já não vale para a gravação. */
    private const val BPM_VALIDO_MS = 10_000L

    private class Encontrado(val aparelho: BluetoothDevice, val nome: String?, val sinal: Int)

    private val principal = Handler(Looper.getMainLooper())
    private val encontrados = LinkedHashMap<String, Encontrado>()
    private var procura: ScanCallback? = null
    private var prazo: Runnable? = null
    private var gatt: BluetoothGatt? = null
    private var endereco: String? = null
    private var nome: String? = null
    private var ouvinte: ((String) -> Unit)? = null
    @Volatile private var bpm: Int? = null
    @Volatile private var bpmEm = 0L

    @Volatile var conectado = false
        private set

    @Volatile var erro: String? = null
        private set

    /** Quem quer saber das conexões e quedas ("conectado" / "desconectado"). */
    fun setOuvinte(novo: ((String) -> Unit)?) {
        ouvinte = novo
    }

    private fun permitido(context: Context, vararg permissoes: String) =
        permissoes.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** O adaptador, se o Bluetooth existe, está ligado e o app pode usá-lo; senão anota o erro. */
    private fun adaptador(context: Context, permissao: String) =
        (context.getSystemService(BluetoothManager::class.java)?.adapter).let { adaptador ->
            erro = when {
                adaptador == null -> "sem_bluetooth"
                Build.VERSION.SDK_INT >= 31 && !permitido(context, permissao) -> "sem_permissao"
                Build.VERSION.SDK_INT < 31 && !permitido(context, Manifest.permission.ACCESS_FINE_LOCATION) -> "sem_permissao"
                !adaptador.isEnabled -> "bluetooth_desligado"
                else -> null
            }
            if (erro == null) adaptador else null
        }

    /** Começa a procurar cintas; false (com [erro]) se não deu. */
    fun procurar(context: Context): Boolean {
        val scanner = adaptador(context, Manifest.permission.BLUETOOTH_SCAN)?.bluetoothLeScanner ?: return false
        pararProcura(context)
        encontrados.clear()
        val retorno = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val nomeVisto = result.scanRecord?.deviceName ?: encontrados[result.device.address]?.nome
                encontrados[result.device.address] = Encontrado(result.device, nomeVisto, result.rssi)
            }

            override fun onScanFailed(errorCode: Int) {
                erro = "procura_falhou"
                procura = null
            }
        }
        val filtro = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICO)).build()
        val ajustes = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filtro), ajustes, retorno)
        procura = retorno
        prazo = TarefaInicializacao(context.applicationContext, 0).also { principal.postDelayed(it, PROCURA_MS) }
        return true
    }

    fun pararProcura(context: Context) {
        prazo?.let(principal::removeCallbacks)
        prazo = null
        val retorno = procura ?: return
        procura = null
        try {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(retorno)
        } catch (e: Exception) {
            erro = "procura_falhou"
        }
    }

    /** O fim do prazo da procura (TarefaInicializacao). */
    @JvmStatic
    fun pararProcuraEstatico(context: Context) = pararProcura(context)

    /** Conecta à cinta de [endereco]; com ela já conectada ou conectando, nada muda. */
    fun conectar(context: Context, endereco: String, nome: String?) {
        if (this.endereco == endereco && gatt != null) return
        val adaptador = adaptador(context, Manifest.permission.BLUETOOTH_CONNECT) ?: return
        desconectar(false)
        val aparelho = encontrados[endereco]?.aparelho ?: try {
            adaptador.getRemoteDevice(endereco)
        } catch (e: IllegalArgumentException) {
            erro = "endereco_invalido"
            return
        }
        this.endereco = endereco
        this.nome = nome ?: encontrados[endereco]?.nome
        gatt = aparelho.connectGatt(context.applicationContext, false, retornoGatt, BluetoothDevice.TRANSPORT_LE)
    }

    /** Desliga a cinta e esquece o pedido de conexão. */
    fun desconectar(manterErro: Boolean) {
        val atual = gatt
        gatt = null
        endereco = null
        nome = null
        conectado = false
        bpm = null
        if (!manterErro) erro = null
        atual?.let {
            it.disconnect()
            it.close()
        }
    }

    /** O bpm, se chegou há pouco. */
    fun bpmRecente(): Int? = bpm?.takeIf { SystemClock.elapsedRealtime() - bpmEm <= BPM_VALIDO_MS }

    fun estado(context: Context): Map<String, Any?> = mapOf(
        "procurando" to (procura != null),
        "encontrados" to encontrados.map { (endereco, e) -> mapOf("endereco" to endereco, "nome" to e.nome, "sinal" to e.sinal) },
        "endereco" to endereco,
        "nome" to nome,
        "conectado" to conectado,
        "bpm" to bpmRecente(),
        "erro" to erro,
    )

    /** Heart Rate Measurement: o bit 0 das flags diz se o valor tem 8 ou 16 bits. */
    fun lerBpm(valor: ByteArray): Int? {
        if (valor.size < 2) return null
        val dezesseis = valor[0].toInt() and 1 != 0
        if (dezesseis && valor.size < 3) return null
        return if (dezesseis) (valor[1].toInt() and 0xff) or ((valor[2].toInt() and 0xff) shl 8) else valor[1].toInt() and 0xff
    }

    private val retornoGatt = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g != gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                conectado = true
                erro = null
                g.discoverServices()
                principal.post { ouvinte?.invoke("conectado") }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                conectado = false
                principal.post { ouvinte?.invoke("desconectado") }
                // Ainda pedida: tenta de novo até desconectar().
                g.connect()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val medida = g.getService(SERVICO)?.getCharacteristic(MEDIDA)
            if (medida == null) {
                erro = "sem_batimentos"
                return
            }
            g.setCharacteristicNotification(medida, true)
            val descritor = medida.getDescriptor(CONFIGURACAO) ?: return
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(descritor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descritor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(descritor)
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray) {
            if (c.uuid != MEDIDA) return
            lerBpm(valor)?.let {
                bpm = it
                bpmEm = SystemClock.elapsedRealtime()
            }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < 33) onCharacteristicChanged(g, c, c.value ?: return)
        }
    }
}
