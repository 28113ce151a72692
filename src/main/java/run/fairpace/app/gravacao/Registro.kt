package run.fairpace.app.gravacao

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Arquivo de registro CSV de uma gravação.
 *
 * Formato:
 * - primeira linha: `h,<versão>,t,lat,lng,alt,acc,spd,mock,steps,pres,hr`
 * - linhas de ponto: `p,<t>,<lat>,<lng>,<alt>,<acc>,<spd>,<mock>,<steps>,<pres>,<hr>`
 * - linhas de evento: `e,<t>,<tipo>,<detalhe>`
 *
 * As linhas são escritas no arquivo aberto a cada ponto/evento; [gravar] faz flush e
 * `fd.sync()` do que ficou pendente. [acrescentarEvento] abre e fecha o arquivo a cada
 * chamada.
 */
class Registro(val pasta: File) {
    companion object {
        /** versão do formato do arquivo CSV. */
        const val VERSAO_ARQUIVO = 3
        const val COLUNAS = "t,lat,lng,alt,acc,spd,mock,steps,pres,hr"
        const val ARQ_PONTOS = "pontos.csv"
        const val ARQ_META = "meta.json"

        /** pasta pai de todas as gravações. */
        fun raiz(context: Context): File = File(context.filesDir, "gravacoes")

        /** pasta de uma gravação específica, validando o id (é parte de um caminho). */
        fun pasta(context: Context, id: String): File {
            // Accepts only 36 lowercase-hex-or-hyphen characters, the shape of a UUID string, so
            // an id with '/' or '.' can never point outside raiz.
            return if (id.matches(Regex("^[0-9a-f\\-]{36}$"))) {
                File(raiz(context), id)
            } else {
                // An id that fails the pattern is refused with IllegalArgumentException.
                throw IllegalArgumentException("id inválido")
            }
        }

        /** apaga a pasta de uma gravação com todo o conteúdo. */
        fun apagar(pasta: File): Boolean {
            // False when the folder is missing or when any entry could not be deleted, in which
            // case part of the content may already be gone.
            return pasta.exists() && pasta.deleteRecursively()
        }

        /** apaga todas as gravações exceto a de id [idAtiva]. Retorna quantas pastas apagou. */
        fun apagarTodas(context: Context, idAtiva: String?): Int {
            val raiz = raiz(context)
            var apagadas = 0
            // listFiles is null when raiz doesn't exist or can't be read, so 0 is returned.
            for (p in raiz.listFiles() ?: return 0) {
                // With idAtiva null no name matches and every folder is deleted. Plain files in
                // raiz are always kept.
                if (p.isDirectory && p.name != idAtiva) {
                    if (p.deleteRecursively()) apagadas++
                }
            }
            return apagadas
        }

        /**
         * Lista as gravações (pasta + meta), ordenadas por `inicioMs`.
         * Gravação sem meta.json válido é ignorada.
         */
        fun listar(context: Context): List<Pair<File, JSONObject>> {
            val raiz = raiz(context)
            val pastas = (raiz.listFiles() ?: return emptyList()).filter { it.isDirectory }
            val resultado = ArrayList<Pair<File, JSONObject>>()
            for (p in pastas) {
                val meta = lerMeta(p)
                if (meta != null) resultado.add(Pair(p, meta))
            }
            // optLong gives 0 for a missing inicioMs, so such entries sort first. sortedBy is
            // stable for equal starts.
            return resultado.sortedBy { it.second.optLong("inicioMs") }
        }

        /** lê o meta.json de uma pasta, ou null se não existir/não for válido. */
        fun lerMeta(pasta: File): JSONObject? {
            return try {
                val texto = File(pasta, ARQ_META).readText(Charsets.UTF_8)
                JSONObject(texto)
            } catch (e: Exception) {
                // A missing file, a read error and invalid JSON all end up here as null.
                null
            }
        }

        /**
         * Reescreve o meta.json atomicamente (escreve em .tmp, fsync, renomeia por cima).
         */
        fun gravarMeta(pasta: File, meta: JSONObject) {
            if (!pasta.exists()) pasta.mkdirs()
            val tmp = File(pasta, "$ARQ_META.tmp")
            // Writing to .tmp first means a crash mid-write leaves the previous meta.json
            // untouched.
            FileOutputStream(tmp).use { out ->
                out.write(meta.toString().toByteArray(Charsets.UTF_8))
                out.flush()
                try {
                    // The sync comes before the rename so the renamed file already has its bytes
                    // on disk. A sync failure is ignored.
                    out.fd.sync()
                } catch (e: Exception) {
                }
            }
            val meta2 = File(pasta, ARQ_META)
            if (!tmp.renameTo(meta2)) {
                // se a renomeação falhar, apaga o destino e tenta de novo
                meta2.delete()
                // Between the delete and this retry no meta.json exists, only the .tmp.
                if (!tmp.renameTo(meta2)) {
                    Log.w("Fairpace", "Não foi possível gravar o meta.json")
                }
            }
        }

        /** anexa um evento `e,` no pontos.csv — abre/anexa/fecha a cada chamada. */
        fun acrescentarEvento(pasta: File, t: Long, tipo: String, detalhe: String) {
            FileOutputStream(File(pasta, ARQ_PONTOS), true).use { out ->
                val l = "e," + t.toString() + "," + tipo + "," + detalhe.replace('\n', ' ') + "\n"
                out.write(l.toByteArray(Charsets.UTF_8))
                out.flush()
            }
        }
    }

    /** linhas escritas desde o último [gravar] bem-sucedido. */
    var linhasPendentes = 0
        private set

    /** Linhas cuja escrita no arquivo falhou. */
    var linhasPerdidas = 0L
        private set

    /**
     * `true` depois que uma escrita falha, até a próxima escrita que consiga chegar
     * no arquivo.
     */
    @Volatile
    var semEspaco: Boolean = false
        private set

    // buffer reutilizado para montar cada linha
    private val buffer = StringBuilder(256)
    /**
     * Null before abrir, after fechar, or when the folder couldn't be created. Lines written then
     * are not stored.
     */
    private var saida: FileOutputStream? = null
    private val arquivoPontos = File(pasta, ARQ_PONTOS)

    /** abre o CSV para escrita (append); escreve o cabeçalho se o arquivo for novo. */
    fun abrir() {
        if (!pasta.exists() && !pasta.mkdirs()) {
            Log.w("Fairpace", "Não foi possível criar a pasta da gravação")
            return
        }
        // A second abrir neither reopens the file nor repeats the header.
        if (saida == null) {
            // An existing empty file counts as new so it still gets the header. A non-empty file
            // is appended to as-is.
            val novo = !arquivoPontos.exists() || arquivoPontos.length() == 0L
            saida = FileOutputStream(arquivoPontos, true)
            if (novo) {
                buffer.setLength(0)
                // Produces "h,3,t,lat,lng,alt,acc,spd,mock,steps,pres,hr".
                buffer.append("h,").append(VERSAO_ARQUIVO).append(',').append(COLUNAS)
                escreverLinha()
            }
        }
    }

    /** anexa um evento de auditoria ao CSV. */
    fun evento(t: Long, tipo: String, detalhe: String = "") {
        // buffer is shared by every writer, so calls must not overlap.
        buffer.setLength(0)
        buffer.append("e,").append(t).append(',').append(tipo).append(',')
            .append(detalhe.replace('\n', ' ').replace('\r', ' '))
        escreverLinha()
    }

    /**
     * Empurra ao disco o que está pendente, com flush e `fd.sync()`.
     *
     * Não lança exceção: uma falha no flush marca [semEspaco].
     */
    fun gravar() {
        // Nothing written since the last success means no flush or sync.
        if (linhasPendentes == 0) return
        val out = saida ?: return
        try {
            out.flush()
        } catch (e: IOException) {
            semEspaco = true
            return
        }
        try {
            out.fd.sync()
        } catch (e: Exception) {
        }
        linhasPendentes = 0
    }

    /** grava o que está pendente e fecha o arquivo. */
    fun fechar() {
        try {
            gravar()
        } finally {
            // The close runs even if gravar throws. Setting saida to null lets abrir reopen later.
            try {
                saida?.close()
            } catch (e: Exception) {
            }
            saida = null
        }
    }

    /**
     * Grava um ponto. Campos vazios (vírgulas seguidas nas colunas opcionais)
     * representam campo ausente.
     */
    fun ponto(
        t: Long, lat: Double, lng: Double,
        altitudeM: Double?, precisaoM: Float?, velocidadeMS: Float?,
        mock: Boolean,
        steps: Long?, pressaoHPa: Float?, hr: Int?
    ) {
        buffer.setLength(0)
        // Locale.ROOT keeps '.' as the decimal mark. A locale that uses ',' would split one value
        // into two columns. Example: lat -23.55 gives "-23.5500000".
        buffer.append("p,").append(t).append(',')
            .append(String.format(Locale.ROOT, "%.7f", lat)).append(',')
            .append(String.format(Locale.ROOT, "%.7f", lng)).append(',')
            .append(if (altitudeM != null) String.format(Locale.ROOT, "%.1f", altitudeM) else "").append(',')
            .append(if (precisaoM != null) String.format(Locale.ROOT, "%.1f", precisaoM) else "").append(',')
            .append(if (velocidadeMS != null) String.format(Locale.ROOT, "%.2f", velocidadeMS) else "").append(',')
            .append(if (mock) '1' else '0').append(',')
            .append(steps?.toString() ?: "").append(',')
            .append(if (pressaoHPa != null) String.format(Locale.ROOT, "%.2f", pressaoHPa) else "").append(',')
            .append(hr?.toString() ?: "")
        escreverLinha()
    }

    /**
     * Ponto sem posição: lat/lng/altitude/precisão/velocidade e pressão ficam vazios.
     */
    fun pontoSemPosicao(t: Long, steps: Long?, hr: Int?) {
        buffer.setLength(0)
        // Five empty position fields and mock 0. Example: t=1000, steps=50, hr=null gives
        // "p,1000,,,,,,0,50,,", which has the same 11 fields as a full point.
        buffer.append("p,").append(t).append(",,,,,,0,")
            .append(steps?.toString() ?: "").append(",,")
            .append(hr?.toString() ?: "")
        escreverLinha()
    }

    /**
     * Escreve a linha montada no buffer no arquivo aberto. Uma falha de escrita marca
     * [semEspaco] e conta a linha em [linhasPerdidas]; a próxima escrita bem-sucedida
     * desmarca [semEspaco].
     */
    private fun escreverLinha() {
        // The newline is added here, so callers build lines without it.
        buffer.append('\n')
        val out = saida
        if (out != null) {
            try {
                out.write(buffer.toString().toByteArray(Charsets.UTF_8))
                // Any successful write clears semEspaco, even after earlier lost lines.
                semEspaco = false
            } catch (e: IOException) {
                semEspaco = true
                linhasPerdidas += 1
            }
        }
        buffer.setLength(0)
        // The line is counted whether or not the write succeeded.
        linhasPendentes++
    }
}
