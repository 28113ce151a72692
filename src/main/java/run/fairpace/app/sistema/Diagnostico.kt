package run.fairpace.app.sistema

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.PowerManager

object Diagnostico {

    /** Características do aparelho para o diagnóstico. */
    fun aparelho(): Map<String, Any?> = mapOf(
        "fabricante" to Build.MANUFACTURER,
        "marca" to Build.BRAND,
        "modelo" to Build.MODEL,
        "android" to Build.VERSION.RELEASE,
        "sdk" to Build.VERSION.SDK_INT,
    )

    /** Otimização de bateria ligada para o app = risco de o sistema matar a gravação. */
    fun bateriaOtimizada(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Primeiro encerramento do app registrado pelo sistema a partir de [desde], se houver.
     * Null em Android antigo (API < 30) ou sem registro no período. */
    fun motivoDepoisDe(context: Context, desde: Long): Map<String, Any?>? {
        // Only the 5 most recent exits are checked, so an older exit after desde can be missed.
        val ate = motivosSaida(context, limite = 5)
            .filter { (it["quando"] as Long) >= desde }
        // Takes the oldest match, which is the first exit after desde.
        return ate.minByOrNull { it["quando"] as Long }
    }

    /**
     * Últimos motivos de encerramento do app, descritos pelo próprio sistema (API 30+).
     * Lista vazia em Android antigo ou se o sistema não fornecer registro.
     */
    fun motivosSaida(context: Context, limite: Int = 10): List<Map<String, Any?>> {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return emptyList() // 11
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return try {
            // Pid 0 returns records for every process of the package. A null description becomes
            // "".
            am.getHistoricalProcessExitReasons(context.packageName, 0, limite).map { info -> mapOf("quando" to info.timestamp, "codigo" to info.reason, "motivo" to nomeMotivo(info.reason), "descricao" to (info.description ?: ""), "importancia" to info.importance, ) }
        } catch (e: Exception) {
            // A failure looks the same as having no records.
            emptyList()
        }
    }

    /**
     * Called only on SDK 31+. The constants are ints inlined at compile time, so the when itself
     * runs on any level.
     */
    private fun nomeMotivo31(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_USER_STOPPED -> "parado pelo usuário em forçar parada"
        ApplicationExitInfo.REASON_FREEZER -> "congelado pelo sistema"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "estado do pacote mudou"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "app atualizado"
        else -> "código $reason"
    }

    fun nomeMotivo(reason: Int): String {
        // Before API 30 there is no record to name.
        if (Build.VERSION.SDK_INT < 30) return "desconhecido"
        return when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "o próprio app saiu"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "falha ao iniciar"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "parado pelo usuário, no gerenciador de tarefas ou em forçar parada"
            ApplicationExitInfo.REASON_SIGNALED -> "encerrado pelo sistema"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "sistema sem memória"
            ApplicationExitInfo.REASON_CRASH -> "erro no app"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "erro no app"
            ApplicationExitInfo.REASON_ANR -> "app sem responder"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependência encerrada"
            ApplicationExitInfo.REASON_OTHER -> "outro motivo do sistema"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permissão alterada"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "uso excessivo de recursos"
            else -> if (Build.VERSION.SDK_INT >= 31) nomeMotivo31(reason) else "código $reason"
        }
    }
}
