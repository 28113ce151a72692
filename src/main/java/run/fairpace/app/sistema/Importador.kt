package run.fairpace.app.sistema

import android.content.Context
import android.net.Uri
import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import run.fairpace.app.TaskRunnable
import run.fairpace.app.gravacao.GravacaoService
import run.fairpace.app.gravacao.Medidor
import run.fairpace.app.gravacao.Registro
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile

/**
 * Importa treinos de uma exportação do Strava (um zip) ou de arquivos GPX/TCX escolhidos, para o
 * formato das gravações do app (Registro: meta.json e pontos.csv).
 *
 * O que foi escolhido é copiado para files/importacao/ (a fila, em arquivos .fp1) e lido num fio
 * à parte. O andamento fica em files/importacao/fila.json, e por isso a leitura continua depois
 * de o app ser fechado.
 */
object Importador {
    /** [pular]: ids de treinos já importados, que não entram de novo. */
    class Opcoes(
        val versao: String,
        val build: Int,
        val corridaKmh: Double,
        val pedalKmh: Double,
        val pular: Set<String>,
    )

    private const val PASTA = "importacao"
    private const val FILA = "fila.json"
    private const val PLANILHA = "activities.csv"
    private val MESES = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /** Data da planilha do Strava: "Jan 5, 2024, 10:00:00 AM" (UTC). */
    private val DATA = Regex("""([A-Za-z]{3})\w* (\d{1,2}), (\d{4}),? (\d{1,2}):(\d{2}):(\d{2}) ?([AP]M)?""")

    @Volatile private var rodando = false
    @Volatile private var pararPedido = false

    private fun pasta(context: Context) = File(context.filesDir, PASTA)

    private fun lerFila(context: Context): JSONObject? =
        try {
            JSONObject(File(pasta(context), FILA).readText())
        } catch (e: Exception) {
            null
        }

    private fun gravarFila(context: Context, fila: JSONObject) {
        val tmp = File(pasta(context), "$FILA.tmp")
        tmp.writeText(fila.toString())
        tmp.renameTo(File(pasta(context), FILA))
    }

    fun podeComecar(context: Context): Boolean = !rodando

    /**
     * Copia o que foi escolhido para a fila e começa a leitura em segundo plano. Falha (lança) se
     * a cópia não couber no aparelho.
     */
    fun iniciar(context: Context, origem: String, uris: List<Uri>, opcoes: Opcoes): Boolean {
        if (rodando) return false
        val pasta = pasta(context)
        pasta.deleteRecursively()
        pasta.mkdirs()
        try {
            uris.forEachIndexed { i, uri ->
                val entrada = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("arquivo ilegível")
                entrada.use { e -> File(pasta, "%03d.fp1".format(i)).outputStream().use { e.copyTo(it) } }
            }
        } catch (e: Exception) {
            pasta.deleteRecursively()
            throw e
        }
        val fila = JSONObject()
            .put("origem", origem)
            .put("feitos", 0)
            .put("importados", JSONArray())
            .put("nomes", JSONArray())
            .put("pulados", 0)
            .put("falhas", 0)
            .put("concluida", false)
        gravarFila(context, fila)
        comecar(context, fila, opcoes)
        return true
    }

    private fun comecar(context: Context, fila: JSONObject, opcoes: Opcoes) {
        rodando = true
        pararPedido = false
        Thread(TaskRunnable(context.applicationContext, fila, opcoes, 3)).start()
    }

    /** Retoma a fila que ficou pela metade (app fechado ou parar). */
    fun continuar(context: Context, opcoes: Opcoes): Boolean {
        if (rodando) return false
        val fila = lerFila(context) ?: return false
        if (fila.optBoolean("concluida")) return false
        comecar(context, fila, opcoes)
        return true
    }

    /** Para entre um treino e o seguinte. */
    fun parar(context: Context) {
        if (rodando) pararPedido = true
    }

    fun estado(context: Context): Map<String, Any?> {
        val fila = lerFila(context) ?: return mapOf("rodando" to rodando, "existe" to false)
        return mapOf(
            "rodando" to rodando,
            "existe" to true,
            "origem" to fila.optString("origem"),
            "total" to fila.optInt("total", -1).takeIf { it >= 0 },
            "feitos" to fila.optInt("feitos"),
            "importados" to (fila.optJSONArray("importados")?.length() ?: 0),
            "pulados" to fila.optInt("pulados"),
            "falhas" to fila.optInt("falhas"),
            "concluida" to fila.optBoolean("concluida"),
        )
    }

    fun nomes(context: Context): List<String> = lista(lerFila(context)?.optJSONArray("nomes"))

    private fun lista(json: JSONArray?): List<String> = (0 until (json?.length() ?: 0)).map { json!!.getString(it) }

    /** O que foi importado; a fila é apagada. Null enquanto a leitura roda ou sem fila. */
    fun concluir(context: Context): Map<String, Any?>? {
        if (rodando) return null
        val fila = lerFila(context) ?: return null
        pasta(context).deleteRecursively()
        return mapOf(
            "importados" to lista(fila.optJSONArray("importados")),
            "nomes" to lista(fila.optJSONArray("nomes")),
            "pulados" to fila.optInt("pulados"),
            "falhas" to fila.optInt("falhas"),
        )
    }

    /** Os arquivos copiados para a fila. */
    @JvmStatic
    fun filtrarFilaFp1(arquivo: File): Boolean = arquivo.isFile && arquivo.name.endsWith(".fp1")

    /** Os arquivos de atividade que sabemos ler. */
    @JvmStatic
    fun filtrarArquivo(arquivo: File): Boolean =
        Regex(""".*\.(gpx|tcx)(\.gz)?""", RegexOption.IGNORE_CASE).matches(arquivo.name)

    @JvmStatic
    fun mesDaPlanilha(m: MatchResult): Int = MESES.indexOf(m.groupValues[1].lowercase()) + 1

    @JvmStatic
    fun hexDoByte(b: Byte): String = "%02x".format(b)

    /** Um treino a ler: o arquivo e o que a planilha diz dele. */
    private class Tarefa(val nome: String?, val tipo: String?, val inicioMs: Long?, val abrir: () -> ByteArray?)

    /** A leitura, num fio à parte (TaskRunnable); anda a partir de "feitos". */
    @JvmStatic
    fun executarLeitura(context: Context, fila: JSONObject, opcoes: Opcoes) {
        try {
            val arquivos = pasta(context).listFiles(ImportadorFileFilter(0))?.sortedBy { it.name } ?: emptyList()
            val zip = if (fila.optString("origem") == "strava" && arquivos.isNotEmpty()) ZipFile(arquivos[0]) else null
            zip.use {
                val tarefas = if (zip != null) tarefasDoZip(zip) else arquivos.map { f -> Tarefa(null, null, null) { f.readBytes() } }
                fila.put("total", tarefas.size)
                var i = fila.optInt("feitos")
                while (i < tarefas.size && !pararPedido) {
                    importar(context, tarefas[i], fila, opcoes)
                    i++
                    fila.put("feitos", i)
                    gravarFila(context, fila)
                }
                fila.put("concluida", i >= tarefas.size)
                gravarFila(context, fila)
            }
        } catch (e: Exception) {
            fila.put("erro", e.javaClass.simpleName)
            gravarFila(context, fila)
        } finally {
            rodando = false
            pararPedido = false
        }
    }

    private fun tarefasDoZip(zip: ZipFile): List<Tarefa> {
        val planilha = zip.getEntry(PLANILHA) ?: return emptyList()
        val linhas = zip.getInputStream(planilha).bufferedReader().readText().let(::linhasCsv)
        if (linhas.isEmpty()) return emptyList()
        val cabeca = linhas[0]
        fun coluna(nome: String) = cabeca.indexOf(nome)
        val cNome = coluna("Activity Name")
        val cTipo = coluna("Activity Type")
        val cData = coluna("Activity Date")
        val cArquivo = coluna("Filename")
        return linhas.drop(1).filter { it.size > cArquivo && cArquivo >= 0 && it[cArquivo].isNotEmpty() }.map { l ->
            val entrada = zip.getEntry(l[cArquivo])
            Tarefa(l.getOrNull(cNome), l.getOrNull(cTipo), l.getOrNull(cData)?.let(::dataDaPlanilha)) {
                entrada?.let { zip.getInputStream(it).readBytes() }
            }
        }
    }

    /** "Jan 5, 2024, 10:00:00 AM" em ms (UTC), ou null. */
    fun dataDaPlanilha(texto: String): Long? {
        val m = DATA.find(texto) ?: return null
        val mes = mesDaPlanilha(m)
        if (mes !in 1..12) return null
        var hora = m.groupValues[4].toInt() % 12
        if (m.groupValues[7] == "PM") hora += 12 else if (m.groupValues[7].isEmpty()) hora = m.groupValues[4].toInt()
        return LocalDateTime.of(m.groupValues[3].toInt(), mes, m.groupValues[2].toInt(), hora, m.groupValues[5].toInt(), m.groupValues[6].toInt())
            .toInstant(ZoneOffset.UTC).toEpochMilli()
    }

    /** CSV com aspas (campos com vírgula e aspas dobradas). */
    private fun linhasCsv(texto: String): List<List<String>> {
        val linhas = ArrayList<List<String>>()
        var campos = ArrayList<String>()
        val campo = StringBuilder()
        var aspas = false
        var i = 0
        while (i < texto.length) {
            val c = texto[i]
            when {
                aspas && c == '"' && i + 1 < texto.length && texto[i + 1] == '"' -> { campo.append('"'); i++ }
                c == '"' -> aspas = !aspas
                !aspas && c == ',' -> { campos.add(campo.toString()); campo.setLength(0) }
                !aspas && (c == '\n' || c == '\r') -> {
                    if (c == '\r' && i + 1 < texto.length && texto[i + 1] == '\n') i++
                    campos.add(campo.toString()); campo.setLength(0)
                    linhas.add(campos); campos = ArrayList()
                }
                else -> campo.append(c)
            }
            i++
        }
        if (campo.isNotEmpty() || campos.isNotEmpty()) { campos.add(campo.toString()); linhas.add(campos) }
        return linhas
    }

    private class Ponto(val t: Long, val lat: Double, val lng: Double, val alt: Double?, val hr: Int?)

    private class Trilha(val nome: String?, val tipo: String?, val pontos: List<Ponto>)

    /** Lê, converte e grava um treino; um arquivo ilegível conta como falha. */
    private fun importar(context: Context, tarefa: Tarefa, fila: JSONObject, opcoes: Opcoes) {
        val trilha = try {
            val bytes = tarefa.abrir() ?: throw IllegalStateException("sem arquivo")
            val dados = if (bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
                GZIPInputStream(ByteArrayInputStream(bytes)).readBytes()
            } else {
                bytes
            }
            Pair(lerTrilha(ByteArrayInputStream(dados)), dados)
        } catch (e: Exception) {
            fila.put("falhas", fila.optInt("falhas") + 1)
            return
        }
        val (lida, dados) = trilha
        if (lida.pontos.isEmpty()) {
            fila.put("falhas", fila.optInt("falhas") + 1)
            return
        }
        val id = idDe(dados)
        if (id in opcoes.pular || File(Registro.raiz(context), id).exists()) {
            fila.put("pulados", fila.optInt("pulados") + 1)
            return
        }
        val nome = tarefa.nome ?: lida.nome ?: ""
        gravar(context, id, nome, tarefa, lida, fila.optString("origem"), opcoes)
        fila.getJSONArray("importados").put(id)
        fila.getJSONArray("nomes").put(nome)
    }

    /** O id do treino: o SHA-256 do arquivo, na forma de um UUID (a pasta aceita só essa forma). */
    private fun idDe(dados: ByteArray): String {
        val hex = MessageDigest.getInstance("SHA-256").digest(dados).take(16).joinToString("") { hexDoByte(it) }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    /** GPX ou TCX, pela marca de cada ponto. */
    private fun lerTrilha(entrada: InputStream): Trilha {
        val xml = Xml.newPullParser()
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        xml.setInput(entrada, null)
        val pontos = ArrayList<Ponto>()
        var nome: String? = null
        var tipo: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var alt: Double? = null
        var t: Long? = null
        var hr: Int? = null
        val pilha = ArrayList<String>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            when (xml.eventType) {
                XmlPullParser.START_TAG -> {
                    val tag = xml.name.substringAfter(':')
                    pilha.add(tag)
                    if (tag == "trkpt" || tag == "Trackpoint") {
                        lat = xml.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        lng = xml.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        alt = null; t = null; hr = null
                    }
                    if (tag == "Activity") tipo = xml.getAttributeValue(null, "Sport")
                }
                XmlPullParser.TEXT -> {
                    val texto = xml.text.trim()
                    when (pilha.lastOrNull()) {
                        "name" -> if (nome == null && "trk" in pilha) nome = texto
                        "type" -> if ("trk" in pilha && "trkpt" !in pilha) tipo = texto
                        "ele", "AltitudeMeters" -> alt = texto.toDoubleOrNull()
                        "time", "Time" -> if ("trkpt" in pilha || "Trackpoint" in pilha) t = instante(texto)
                        "LatitudeDegrees" -> lat = texto.toDoubleOrNull()
                        "LongitudeDegrees" -> lng = texto.toDoubleOrNull()
                        "hr", "Value" -> if ("hr" in pilha || "HeartRateBpm" in pilha) hr = texto.toDoubleOrNull()?.toInt()
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tag = pilha.removeAt(pilha.size - 1)
                    val pLat = lat
                    val pLng = lng
                    val pT = t
                    if ((tag == "trkpt" || tag == "Trackpoint") && pLat != null && pLng != null && pT != null) {
                        pontos.add(Ponto(pT, pLat, pLng, alt, hr))
                    }
                }
            }
        }
        return Trilha(nome, tipo, pontos.sortedBy { it.t })
    }

    private fun instante(texto: String): Long? =
        try {
            OffsetDateTime.parse(texto).toInstant().toEpochMilli()
        } catch (e: Exception) {
            try { Instant.parse(texto).toEpochMilli() } catch (e2: Exception) { null }
        }

    /** O esporte do app pelo nome da exportação; null se ela não diz. */
    private fun esporteDoTipo(tipo: String?): String? {
        val t = tipo?.lowercase() ?: return null
        return when {
            "run" in t || "corrida" in t -> "run"
            "ride" in t || "bik" in t || "cycl" in t || "pedal" in t -> "ride"
            "hike" in t || "trail" in t || "trilha" in t -> "trail"
            "walk" in t || "caminhada" in t -> "walk"
            else -> null
        }
    }

    /** Sem esporte na exportação: pela velocidade média em movimento. */
    fun esportePelaVelocidade(kmh: Double, opcoes: Opcoes): String = when {
        kmh >= opcoes.pedalKmh -> "ride"
        kmh >= opcoes.corridaKmh -> "run"
        else -> "walk"
    }

    private fun gravar(context: Context, id: String, nome: String, tarefa: Tarefa, trilha: Trilha, origem: String, opcoes: Opcoes) {
        val pontos = trilha.pontos
        val t0 = pontos.first().t
        val medidor = Medidor("ride", Medidor.Limites(0.5, 5, Int.MAX_VALUE))
        for (p in pontos) medidor.aceitar(p.t - t0, p.lat, p.lng, null, null, p.t)
        val kmh = if (medidor.movimentoMs > 0) medidor.distanciaM / 1000.0 / (medidor.movimentoMs / 3_600_000.0) else 0.0
        val esporte = esporteDoTipo(tarefa.tipo) ?: esporteDoTipo(trilha.tipo) ?: esportePelaVelocidade(kmh, opcoes)
        val pasta = Registro.pasta(context, id)
        val registro = Registro(pasta)
        registro.abrir()
        for (p in pontos) registro.ponto(p.t - t0, p.lat, p.lng, p.alt, null, null, false, null, null, p.hr)
        registro.evento(pontos.last().t - t0, "importado", origem)
        registro.fechar()
        val meta = JSONObject()
            .put(GravacaoService.EXTRA_ID, id)
            .put("esporte", esporte)
            .put("estado", "finalizado")
            .put("nome", nome)
            .put("importado", origem)
            .put("inicioMs", tarefa.inicioMs ?: t0)
            .put("finalizadoMs", pontos.last().t)
            .put("distanciaM", medidor.distanciaM)
            .put("movimentoMs", medidor.movimentoMs)
            .put("decorridoMs", pontos.last().t - t0)
            .put("pontos", pontos.size)
            .put("appVersao", opcoes.versao)
            .put("appBuild", opcoes.build)
        Registro.gravarMeta(pasta, meta)
    }
}
