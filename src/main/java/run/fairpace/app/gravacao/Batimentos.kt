package run.fairpace.app.gravacao

import android.content.Context

object Batimentos {
    @Volatile var conectado = false
        private set
    @Volatile var erro: String? = null
        private set
    private var ouvinte: ((String) -> Unit)? = null

    fun setOuvinte(novo: ((String) -> Unit)?) { ouvinte = novo }
    fun procurar(context: Context): Boolean = false
    fun pararProcura(context: Context) {}
    @JvmStatic fun pararProcuraEstatico(context: Context) = pararProcura(context)
    fun conectar(context: Context, endereco: String, nome: String?) {}
    fun desconectar(manterPedido: Boolean) {}
    fun estado(context: Context): Map<String, Any?> = emptyMap()
    fun bpmRecente(): Int? = null
}
