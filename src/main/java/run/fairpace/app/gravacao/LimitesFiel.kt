package run.fairpace.app.gravacao

import android.content.Intent
import org.json.JSONObject

/**
 * Limites ajustáveis da detecção da atividade, levados a cada Intent no extra [EXTRA].
 * Sem extra, ou com um extra inválido, valem os padrões.
 */
data class LimitesFiel(
    val conflitoPct: Int = 30, val veiculoMin: Int = 2, val fimAvisoMin: Int = 2,
    /** Limite de encerramento, em minutos, para os tipos que não são ride/trail. */
    val encerrarMin: Int = 30,
    /** Limite de encerramento, em minutos, para ride/trail. */
    val encerrarPedalMin: Int = 60,
    val pausaLongaMin: Int = 10, val fimPedalMin: Int = 10,
    val cadCorrida: Int = 140, val velCorridaKmh: Int = 7, val velPedalKmh: Int = 12,
    val velVeiculoKmh: Int = 50, val confDetector: Int = 70,
) {

    /** Limite de encerramento, em minutos, segundo o tipo de atividade:
     *  ride/trail usam [encerrarPedalMin]; os demais tipos usam [encerrarMin]. */
    fun encerrarDo(tipo: String): Int = if (tipo == "ride" || tipo == "trail") encerrarPedalMin else encerrarMin

    /** Serializa para o extra [EXTRA] da Intent. */
    fun json(): JSONObject = JSONObject().apply {
        // Key names must match those read in deMapa; a mismatch silently leaves that field at its
        // default.
        put("conflitoPct", conflitoPct); put("veiculoMin", veiculoMin); put("fimAvisoMin", fimAvisoMin)
        put("encerrarMin", encerrarMin); put("encerrarPedalMin", encerrarPedalMin)
        put("pausaLongaMin", pausaLongaMin); put("fimPedalMin", fimPedalMin)
        put("cadCorrida", cadCorrida); put("velCorridaKmh", velCorridaKmh)
        put("velPedalKmh", velPedalKmh); put("velVeiculoKmh", velVeiculoKmh)
        put("confDetector", confDetector)
    }

    /**
     * Values are written without range checks, so one outside deMapa's ranges comes back as the
     * default, e.g. encerrarMin 5 reads back as 30.
     */
    fun paraIntent(intent: Intent) {
        intent.putExtra(EXTRA, json().toString())
    }

    companion object {
        /** Chave do extra da Intent com os limites. */
        const val EXTRA = "limitesFiel"

        /**
         * Valor inteiro da chave, se for número dentro da faixa [min]..[max];
         * chave ausente, valor não numérico ou fora da faixa → [padrao].
         */
        private fun intNoIntervalo(
            map: Map<String, Any?>, chave: String,
            padrao: Int, min: Int, max: Int,
        ): Int {
            // Only Number values count, so the string "45" gives the default; a fractional value
            // is truncated before the range check, e.g. 7.9 becomes 7.
            val v = (map[chave] as? Number)?.toInt() ?: return padrao
            // An out-of-range value falls back to the default instead of being clamped:
            // conflitoPct 95 becomes 30, not 90.
            return if (v in min..max) v else padrao
        }

        /** Lê do Intent; sem extra ou com qualquer erro → padrões. */
        fun deIntent(intent: Intent): LimitesFiel {
            // Malformed JSON discards every field, valid ones included, and yields all defaults.
            return try {
                val s = intent.getStringExtra(EXTRA)
                deJson(if (s != null) JSONObject(s) else null)
            } catch (e: Exception) { LimitesFiel() }
        }

        /** Desserializa do JSON; aceita `null` (→ padrões). */
        fun deJson(json: JSONObject?): LimitesFiel {
            if (json == null) return LimitesFiel()
            // Copia as chaves para um mapa e delega a leitura tolerante a deMapa.
            val m = HashMap<String, Any?>()
            // A JSON null arrives as JSONObject.NULL, which is not a Number, so that field takes
            // its default.
            json.keys().forEach { k -> m[k] = json.opt(k) }
            return deMapa(m)
        }

        /**
         * Leitura tolerante: cada campo ausente, não numérico ou fora da sua
         * faixa recebe o padrão.
         */
        fun deMapa(m: Map<String, Any?>): LimitesFiel = LimitesFiel(
            intNoIntervalo(m, "conflitoPct", 30, 10, 90),
            intNoIntervalo(m, "veiculoMin", 2, 1, 10),
            intNoIntervalo(m, "fimAvisoMin", 2, 1, 10),
            intNoIntervalo(m, "encerrarMin", 30, 10, 240),
            intNoIntervalo(m, "encerrarPedalMin", 60, 10, 480),
            intNoIntervalo(m, "pausaLongaMin", 10, 3, 60),
            intNoIntervalo(m, "fimPedalMin", 10, 3, 60),
            intNoIntervalo(m, "cadCorrida", 140, 100, 200),
            intNoIntervalo(m, "velCorridaKmh", 7, 4, 12),
            intNoIntervalo(m, "velPedalKmh", 12, 8, 25),
            intNoIntervalo(m, "velVeiculoKmh", 50, 25, 120),
            intNoIntervalo(m, "confDetector", 70, 50, 100),
        )
    }
}
