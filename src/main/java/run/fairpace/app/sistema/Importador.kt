package run.fairpace.app.sistema

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File

object Importador {
    class Opcoes(val versao: String, val build: Int, val corridaKmh: Double, val pedalKmh: Double, val pular: Set<String>)

    fun podeComecar(context: Context): Boolean = true
    fun iniciar(context: Context, origem: String, uris: List<Uri>, opcoes: Opcoes): Boolean = false
    fun estado(context: Context): Map<String, Any?> = emptyMap()
    fun parar(context: Context) {}
    fun continuar(context: Context, opcoes: Opcoes): Boolean = false
    fun concluir(context: Context): Map<String, Any?> = emptyMap()
    fun nomes(context: Context): List<String> = emptyList()
    @JvmStatic fun executarLeitura(context: Context, fila: JSONObject, opcoes: Opcoes) {}
    @JvmStatic fun filtrarFilaFp1(arquivo: File): Boolean = false
    @JvmStatic fun filtrarArquivo(arquivo: File): Boolean = false
    @JvmStatic fun mesDaPlanilha(m: MatchResult): Int = 0
    @JvmStatic fun hexDoByte(b: Byte): String = String.format("%02x", b)
}
