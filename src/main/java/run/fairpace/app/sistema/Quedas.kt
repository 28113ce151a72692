package run.fairpace.app.sistema;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Caixa das quedas: guarda em disco as exceções que derrubam qualquer fio.
 *
 * Não derruba o app: a gravação da queda é best-effort (tudo dentro de try, e,
 * se até o diagnóstico falhar, a queda original segue o seu caminho). Guarda até
 * MAX quedas; {@link #lerEApagar} as devolve e as apaga da memória do aparelho.
 */
object Quedas {

    private const val PASTA = "quedas"
    private const val MAX = 3
    private const val LINHAS = 40

    @Volatile private var instalado = false

    /**
     * Writes even if the directory was just created; a failure anywhere here is swallowed by the
     * caller.
     */
    private fun guardar(dir: File, t: Thread, e: Throwable) {
        dir.mkdirs()
        // Once MAX files exist, new crashes are dropped (the earliest are kept) until lerEApagar
        // empties the folder.
        if ((dir.listFiles()?.size ?: 0) >= MAX) return
        val desenho = StringWriter().also { PrintWriter(it).apply { e.printStackTrace(this); flush() } }.toString()
        val pilha = desenho.lineSequence().take(LINHAS).joinToString("\n")
        val arquivo = File(dir, "queda-${System.currentTimeMillis()}.txt")
        arquivo.writeText(t.name + "\n" + pilha)
    }

    /**
     * Coloca o gancho uma vez por processo. O que já estava lá continua de guarda.
     * Pode ser chamado de vários fios ao mesmo tempo — quem chegar segundo só
     * encontra o trabalho feito.
     */
    fun instalar(appContext: Context) {
        if (instalado) return
        synchronized(this) {
            if (instalado) return
            // Folder resolved now, so the handler doesn't need the Context at crash time.
            val dir = File(appContext.applicationContext.filesDir, PASTA)
            val anterior = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                try {
                    guardar(dir, t, e)
                } catch (ignorada: Throwable) {
                    // best-effort: a gravação nunca derruba nada
                }
                // Runs after saving so the previous handler still ends the process as before.
                anterior?.uncaughtException(t, e)
            }
            // Set only after the handler is in place, so the unlocked check above never skips an
            // unfinished install.
            instalado = true
        }
    }

    /** Lê e APAGA as quedas guardadas. */
    fun lerEApagar(appContext: Context): List<Map<String, Any?>> {
        val dir = File(appContext.filesDir, PASTA)
        // Missing folder gives an empty list.
        return (dir.listFiles() ?: return emptyList())
            .sortedBy { it.name }
            .mapNotNull { arquivo ->
                try {
                    val linhas = arquivo.readText().lines()
                    mapOf(
                        "quando" to (arquivo.name.removePrefix("queda-").removeSuffix(".txt")
                            .toLongOrNull() ?: arquivo.lastModified()),
                        "fio" to (linhas.firstOrNull() ?: ""),
                        "mensagem" to (linhas.getOrNull(1) ?: ""),
                        "pilha" to linhas.drop(1).joinToString("\n"),
                    )
                } catch (ignorada: Exception) {
                    null
                } finally {
                    // Deletes unreadable files too, so they never keep holding MAX slots.
                    arquivo.delete()
                }
            }
    }
}
