package run.fairpace.app.gravacao

import kotlin.math.cos
import kotlin.math.sin

/**
 * MOTOR DE MEDIÇÃO — núcleo puro da gravação (sem Android).
 *
 * O que mora AQUI:
 * - distância a partir dos fixes (precisão → haversine → velocidade máx. → splits/pausa)
 * - métricas instantâneas (velocidade atual, ritmo médio, ritmo atual, tempo em movimento)
 * - lembrar/voltar ao minuto (fotos do estado por minuto, base da regravação)
 */
class Medidor(
    private val esporte: String,
    /** Limites de leitura (ver [Limites]). Reatribuível. */
    var limites: Limites,
) {

    /**
     * Conjunto de limites que muda o COMPORTAMENTO da medição.
     *  - [pausaAutoVelocidade] m/s — abaixo disso o fix conta como "não anda".
     *  - [pausaAutoApos]     segundos contínuos abaixo da velocidade → entra em "não anda" (histerese).
     *  - [precisaoTela]      m — amostras com precisão acima dela são descartadas.
     */
    data class Limites(val pausaAutoVelocidade: Double, val pausaAutoApos: Int, val precisaoTela: Int)

    // estado da referência
    private var refLat = 0.0
    private var refLng = 0.0
    private var refT: Long = -1L

    /**
     * t (ms) do início do trecho PARADO contínuo. -1 = andando (ou ainda não
     * houve fix). Entrar em "não anda" exige <pausaAutoVelocidade> por <pausaAutoApos> segundos
     * contínuos (histerese).
     */
    private var paradoDesdeT: Long = -1L

    /** Distância aceite (m). */
    var distanciaM = 0.0
        private set

    /** Tempo EM MOVIMENTO (ms). Não avança em pausa automática. */
    var movimentoMs = 0L
        private set

    /** movimentoMs no início do km atual — deltas de split descontam a pausa automática. */
    var movimentoInicioKm = 0L
        private set

    /** Km fechados até agora. */
    var ultimoKm = 0
        private set

    /** Duração (s, tempo em movimento) do último km fechado. */
    var ultimoKmS = 0L
        private set

    /** Melhor split (s) de todos os km — null até fechar o 1.º km. */
    var melhorKmS: Long? = null
        private set

    /** Janela deslizante (~20 s) de pares (t, distância) para o ritmo atual. */
    private val janela = ArrayDeque<Pair<Long, Double>>()

    /**
     * Foto do estado no fim de cada minuto: [distanciaM, movimentoMs, ultimoKm, ultimoKmS,
     * movimentoInicioKm, melhorKmS (-1 = nenhum)]. Usada via [lembrarMinuto]/[marcarMinuto]/[voltarAoMinuto].
     */
    private val fimDoMinuto = HashMap<Int, DoubleArray>()

    /** Polyline acumulada [lat, lng] — cresce para a frente com `synchronized(pontos)` em escrita. */
    val pontos = arrayListOf<DoubleArray>()

    /** Pontos novos desde a última chamada a [tirarNovos]. */
    private val novos = arrayListOf<DoubleArray>()
    /**
     * Maximum speed (m/s) between fixes that is still plausible. Any sport other than walk or ride
     * uses 12.
     */
    private val saltoMax = when (esporte) { "walk" -> 6.0; "ride" -> 30.0; else -> 12.0 }

    // estado por fix
    /** Precisão (m) do fix mais recente — null até haver. */
    var precisaoAtual: Float? = null
        private set

    /** Velocidade "instantânea" (m/s) — última amostra aceite. */
    var velocidadeAtual = 0.0
        private set

    /** t (ms) do último fix recebido. */
    var ultimoFixMs = 0L
        private set

    /** Está em "não anda" por histerese (>[pausaAutoApos] s CONTÍNUOS abaixo da velocidade)? */
    var pausaAuto = false
        private set

    private fun adicionarPonto(lat: Double, lng: Double) {
        val p = doubleArrayOf(lat, lng)
        synchronized(pontos) { pontos.add(p) }
        novos.add(p)
    }

    /**
     * Processa um fix. Avança distância, splits e auto-pausa por histerese.
     *
     * @param tMs        t do fix em ms.
     * @param velFonte   velocidade do fix (m/s); quando ausente ou negativa usa-se o cálculo
     *                   entre amostras.
     * @param epochFixMs guardado em [ultimoFixMs].
     * @return true se fechou pelo menos um km neste fix.
     */
    fun aceitar(tMs: Long, lat: Double, lng: Double, prec: Float?, velFonte: Float?, epochFixMs: Long): Boolean {
        precisaoAtual = prec
        ultimoFixMs = epochFixMs
        // A fix less precise than precisaoTela is dropped before the anchor moves, so the next
        // good fix is measured from the last accepted point. A null precision always passes.
        if (prec != null && prec > limites.precisaoTela) return false     // precisão pior que a da tela
        // 1.ª amostra (ou reinício limpo): só âncora, distância 0.
        if (refT < 0L) { refT = tMs; refLat = lat; refLng = lng; adicionarPonto(lat, lng); return false }
        val dt = (tMs - refT) / 1000.0
        // A repeated or older timestamp is ignored without touching the anchor.
        if (dt <= 0.0) return false
        val d = Medidor.haversine(refLat, refLng, lat, lng)
        if (dt > 30.0) {
            // gap > 30 s: não conta a distância; reancora a referência e limpa a janela.
            refT = tMs; refLat = lat; refLng = lng; janela.clear(); adicionarPonto(lat, lng); return false
        }
        val dInst = d / dt
        // Jump filter. On walk, 70 m in 10 s is 7 m/s, which exceeds 6 and is discarded. The
        // anchor stays put, so the next fix is measured against the old point again.
        if (dInst > saltoMax) return false
        // The source speed only decides moving versus stopped and sets velocidadeAtual. The
        // distance added is always the haversine value d.
        val v = if (velFonte != null && velFonte >= 0f) velFonte.toDouble() else dInst
        velocidadeAtual = v

        // ===== auto-pausa com HISTERESE =====
        // Em movimento: conta a distância. Parado CONTINUAMENTE (≥ pausaAutoApos s abaixo da
        // velocidade) → entra em pausa automática; volta a andar → retoma.
        var kmFechou = false
        val andando = v >= limites.pausaAutoVelocidade
        if (andando) {
            // Se vinha parado, a pausa terminou.
            distanciaM += d; movimentoMs += (dt * 1000.0).toLong()
            paradoDesdeT = -1L; pausaAuto = false
            adicionarPonto(lat, lng)
            // A loop rather than an if, so every crossed boundary is closed. For example,
            // ultimoKm=2 and distanciaM=3010 closes km 3.
            while (distanciaM >= (ultimoKm + 1) * 1000.0) {
                ultimoKm++
                ultimoKmS = (movimentoMs - movimentoInicioKm) / 1000
                movimentoInicioKm = movimentoMs
                melhorKmS = melhorKmS?.let { minOf(it, ultimoKmS) } ?: ultimoKmS
                kmFechou = true
            }
        } else {
            if (paradoDesdeT < 0) paradoDesdeT = tMs
            if ((tMs - paradoDesdeT) / 1000.0 >= limites.pausaAutoApos) pausaAuto = true
        }
        // This runs for both branches, so each counted segment is exactly the last one, with no
        // accumulation.
        refT = tMs; refLat = lat; refLng = lng   // SEMPRE avança a âncora
        janela.addLast(tMs to distanciaM)
        // Keeps at least 2 entries even across a long interval, and drops entries older than 20 s
        // relative to this fix.
        while (janela.size > 2 && tMs - janela.first().first > 20_000) janela.removeFirst()
        return kmFechou
    }

    /** Atualiza só a precisão e o t do último fix, sem mexer na distância. */
    fun atualizarPrecisao(prec: Float?, tMs: Long) { precisaoAtual = prec; ultimoFixMs = tMs }

    /** Distância cumulativa (m) no fim do minuto [seg]; null se o minuto não foi fotografado. */
    fun distanciaNoFimDo(seg: Int): Double? = fimDoMinuto[seg]?.get(0)

    // ===== marcos por MINUTO =====
    /**
     * Fotografa o minuto [seg] a partir de dados de uma leitura anterior: distância [dist],
     * tempo em movimento [t] e as durações por km [oldKms].
     */
    fun lembrarMinuto(seg: Int, dist: Double, t: Long, oldKms: Map<Int, Long>) {
        val km = (dist / 1000.0).toInt()
        val p = parciais(oldKms, km, t)
        // Index 3 gets the duration of km [km] and index 4 gets the start of the current km. This
        // is the same layout marcarMinuto writes and voltarAoMinuto reads.
        fimDoMinuto[seg] = doubleArrayOf(dist, t.toDouble(), km.toDouble(), p[1].toDouble(), p[0].toDouble(), p[2].toDouble())
    }

    /** Fotografa o estado atual no fim do minuto [seg]; descarta fotos de mais de 60 minutos antes. */
    fun marcarMinuto(seg: Int) {
        fimDoMinuto[seg] = doubleArrayOf(distanciaM, movimentoMs.toDouble(), ultimoKm.toDouble(), ultimoKmS.toDouble(), movimentoInicioKm.toDouble(), (melhorKmS ?: -1L).toDouble())
        // Keeps only the last 61 minutes, seg-60..seg.
        fimDoMinuto.keys.removeAll { k -> k < seg - 60 }
    }

    /**
     * Trata o próximo fix como âncora (refT=-1), sem contar o salto desde a última referência.
     */
    fun reiniciarReferencia() {
        // pausaAuto is not cleared here. Only a fix above the speed clears it.
        refT = -1L; paradoDesdeT = -1L
        janela.clear()
    }

    /** Restaura distância, tempo em movimento e km fechados. */
    fun restaurar(distM: Double, movMs: Long, km: Int) {
        distanciaM = distM; movimentoMs = movMs; ultimoKm = km
        // The current km counts from the restored moving time until restaurarParciais adjusts it.
        movimentoInicioKm = movMs
    }

    /**
     * Restaura o INÍCIO do km em curso: [movIniKm] (limitado a 0..movimentoMs), a duração do
     * último km fechado e o melhor km — estes dois só se já houver km fechado.
     */
    fun restaurarParciais(movIniKm: Long, kmS: Long, melhor: Long?) {
        // Keeps the start inside 0..movimentoMs, so the next split is never negative.
        val movIni = movIniKm.coerceIn(0L, movimentoMs)
        movimentoInicioKm = movIni
        ultimoKmS = if (ultimoKm > 0) kmS.coerceAtLeast(0L) else 0L
        melhorKmS = if (ultimoKm > 0) melhor else null
    }

    /**
     * Ritmo atual em s/km — entre o primeiro e o último ponto da janela (~20 s).
     * Devolve null se a janela mal andou (<5 m), tem menos de 2 pontos ou em pausa automática.
     */
    fun ritmoAtualSKm(): Double? {
        if (pausaAuto || janela.size < 2) return null
        val dd = janela.last().second - janela.first().second
        val dt = (janela.last().first - janela.first().first) / 1000.0
        if (dd < 5.0 || dt <= 0.0) return null
        // For example, 50 m in 20 s gives 20 / 0.05 = 400 s/km.
        return dt / (dd / 1000.0)
    }

    /** Ritmo médio (s/km) = tempo EM MOVIMENTO ÷ distância. */
    fun ritmoMedioSKm(): Double? {
        // Below 10 m the average is too noisy, so it returns null.
        if (distanciaM < 10.0 || movimentoMs <= 0) return null
        return (movimentoMs / 1000.0) / (distanciaM / 1000.0)
    }

    /** Entrega e esvazia os pontos novos. */
    fun tirarNovos(): List<DoubleArray> {
        if (novos.isEmpty()) return emptyList()
        // Copies before clearing, so the caller receives a list this object no longer touches.
        val copia = ArrayList(novos); novos.clear(); return copia
    }

    /**
     * Rebobina o medidor à foto do fim do minuto [seg]-1 e reinicia a referência.
     * [seg] ≤ 0 volta ao zero; minuto sem foto → false.
     */
    fun voltarAoMinuto(seg: Int): Boolean {
        // The state at the start of minute seg is the photo taken at the end of seg-1.
        val s = if (seg <= 0) doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, -1.0)
                else fimDoMinuto[seg - 1] ?: return false
        distanciaM = s[0]; movimentoMs = s[1].toLong()
        ultimoKm = s[2].toInt(); ultimoKmS = s[3].toLong()
        // -1 in the photo stands for "no km closed yet".
        movimentoInicioKm = s[4].toLong(); melhorKmS = if (s[5] < 0) null else s[5].toLong()
        reiniciarReferencia()
        return true
    }

    companion object {
        /** Haversine (m) entre dois pontos WGS84. Função pura. */
        fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r      = 6_371_008.8     // m (raio médio da Terra).
            val lat1R  = Math.toRadians(lat1)
            val lat2R  = Math.toRadians(lat2)
            val dLat   = lat2R - lat1R
            val dLng   = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1R) * cos(lat2R) * sin(dLng / 2) * sin(dLng / 2)
            // min(1.0) prevents rounding from pushing the asin argument above 1, which would give
            // NaN.
            return r * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)))
        }

        /**
         * A partir das durações por km [oldKms] (s, chave = km 1..n), para [km] km fechados e
         * tempo em movimento [movMs], devolve [movimentoInicioKm, duração do km [km], melhor km
         * (-1 = nenhum)]. Se faltar algum km, o início do km em curso fica em [movMs].
         */
        fun parciais(oldKms: Map<Int, Long>, km: Int, movMs: Long): LongArray {
            if (km <= 0) return longArrayOf(0L, 0L, -1L)
            var melhor = -1L; var soma = 0L; var completo = true
            for (k in 1..km) {
                val c = oldKms[k]
                if (c == null) {
                    completo = false
                } else {
                    soma += c
                    if (melhor < 0L || c < melhor) melhor = c
                }
            }
            // For example, {1:300, 2:320}, km=2, movMs=700000 gives a sum of 620 s, so the start
            // is 620000 ms, capped at movMs. If any km is missing, the sum is unreliable and movMs
            // is used instead.
            val inicioKm = if (completo) minOf(soma * 1000L, movMs) else movMs
            return longArrayOf(inicioKm, oldKms[km] ?: 0L, melhor)
        }
    }
}
