package run.fairpace.app.sistema

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Abre o seletor de compartilhamento do Android com um texto ou um arquivo. */
object Compartilhar {
    /** Pasta do cache coberta pelo FileProvider (res/xml/arquivos_compartilhados). */
    private const val PASTA = "compartilhar"

    /** A autoridade do FileProvider declarado no manifesto. */
    fun autoridade(context: Context): String = context.packageName + ".arquivos"

    fun texto(activity: Activity, texto: String, titulo: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)
        activity.startActivity(Intent.createChooser(intent, titulo))
    }

    /** Grava [conteudo] em cache/compartilhar/[nome], no lugar do que havia lá, e o compartilha. */
    fun arquivo(activity: Activity, nome: String, conteudo: String, tipo: String, titulo: String) {
        val pasta = File(activity.cacheDir, PASTA)
        pasta.mkdirs()
        pasta.listFiles()?.forEach { it.delete() }
        val arquivo = File(pasta, File(nome).name.ifEmpty { "fairpace.txt" })
        arquivo.writeText(conteudo, Charsets.UTF_8)
        val uri = FileProvider.getUriForFile(activity, autoridade(activity), arquivo)
        val intent = Intent(Intent.ACTION_SEND).setType(tipo)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, titulo))
    }
}
