/*
 * Turns a stream of location fixes, step-counter totals, activity detections and pause events into
 * one Minuto per wall-clock minute, indexed as time divided by 60000. The caller feeds samples
 * through ponto, detectar, pausou and retomou, then calls fecharAte as time passes and fecharResto
 * at the end. Each close summarises the current minute into a median speed, a cadence and a
 * detector mark, and classificar turns these into a type under the sport's rules and the
 * LimitesFiel thresholds. Speed and detection samples are cleared after each close, while step
 * anchors, the stalled-counter state and unfinished pauses carry over.
 */
package run.fairpace.app.gravacao;

import java.util.Collections;

import java.util.LinkedHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import java.util.Objects;

/**
 * Classifica blocos de um minuto em corrida, caminhada, bicicleta, parado ou
 * veículo.
 */
public final class Classificador {
  /**
   * Units: speeds in m/s, cadences in steps per minute, times in ms, accuracy in metres; the km/h
   * limits from LimitesFiel are converted in classificar.
   */
  public static final double CAD_A_PE = 60.0;
  public static final double CAD_BICICLETA_MAX = 100.0;
  public static final double CAD_PARADO = 30.0;
  public static final int MIN_AMOSTRAS = 10;
  public static final int MIN_DETECCOES = 3;
  public static final long MIN_PAUSADO_MS = 30000L;
  public static final long PASSOS_PARADO_MS = 120000L;
  public static final float PRECISAO_MAX_M = 25.0F;
  public static final float VEL_A_PE_PASSOS = 1.0F;
  public static final double VEL_CORRIDA_RAPIDA = 2.5;
  public static final double VEL_MOVIMENTO = 0.5;
  public static final Companion Companion = new Companion();
  /**
   * A detector mark found here is returned unchanged when a minute has neither speed nor cadence.
   */
  public static final Set<String> TIPOS =
      new LinkedHashSet<>(Arrays.asList(new String[]{"run", "walk", "ride", "still", "vehicle"}));

  private final String esporte;
  private final LimitesFiel lim;
  /**
   * Index of the minute being filled; -1 until the first sample or iniciarEm.
   */
  private int minutoAtual;
  /**
   * Reported speeds and speeds derived from consecutive fixes; the minute's median speed comes
   * from one of the two.
   */
  private final ArrayList<Double> velocidades;
  private final ArrayList<Double> desloc;
  private long antT;
  private double antLat;
  private double antLng;
  /**
   * Time of the last ponto of any accuracy, used to measure how long the step count has stood
   * still.
   */
  private long ultimoPontoT;
  /**
   * Step totals and times at the start and end of the current cadence window; at each close
   * passosFim becomes the next minute's passosIni.
   */
  private Long passosIni;
  private Long passosFim;
  private long tPassosIni;
  private long tPassosFim;
  /**
   * Highest step total seen so far; only a larger total counts as progress.
   */
  private Long passosUltimo;
  private long passosParadoMs;
  private boolean contadorParado;
  /**
   * For each detection index 0..8, the number of detections in this minute and the sum of their
   * confidences.
   */
  private final int[] detConta;
  private final int[] detSoma;
  // Cada pausa fechada: {inicio, fim, 1 se em veiculo / 0 se nao}.
  private final ArrayList<long[]> pausas;
  /**
   * Start of the pause still open, or -1 when there is none.
   */
  private long pausaAbertaDesde;
  private boolean pausaAbertaVeiculo;

  /**
   * The getClass calls make a null esporte or lim fail with NullPointerException here rather than
   * later.
   */
  public Classificador(String esporte, LimitesFiel lim) {
    esporte.getClass();
    lim.getClass();
    this.esporte = esporte;
    this.lim = lim;
    this.minutoAtual = -1;
    this.velocidades = new ArrayList<>(64);
    this.desloc = new ArrayList<>(64);
    this.antT = -1L;
    this.ultimoPontoT = -1L;
    this.detConta = new int[9];
    this.detSoma = new int[9];
    this.pausas = new ArrayList<>();
    this.pausaAbertaDesde = -1L;
  }

  public final void iniciarEm(long instanteMs) {
    // Minute index is the floor of the time in minutes, with negative times clamped to 0: 125000
    // ms gives minute 2.
    this.minutoAtual = (int) (Math.max(0L, instanteMs) / 60000L);
    limparMinuto();
  }

  private final void limparMinuto() {
    this.velocidades.clear();
    this.desloc.clear();
    this.antT = -1L;
    // The next minute's cadence starts from this minute's last step reading, so steps across the
    // boundary are not lost. antT was cleared above, so no derived speed spans two minutes.
    this.passosIni = this.passosFim;
    this.tPassosIni = this.tPassosFim;
    Arrays.fill(this.detConta, 0);
    Arrays.fill(this.detSoma, 0);
  }

  /**
   * Never moves on to another minute: a fix later than the current minute still counts toward it
   * until fecharAte or fecharResto closes it, so minutes must be closed before later samples are
   * fed if they are to stay apart.
   */
  public final void ponto(long tMs, double lat, double lng, Float speed, Float acc,
      Long passosTotais) {
    if (this.minutoAtual < 0) {
      iniciarEm(tMs);
    }
    // Samples older than the start of the current minute are dropped.
    if (tMs < this.minutoAtual * 60000L) {
      return;
    }
    // A fix less accurate than 25 m adds no speed and does not become the reference for the next
    // derived speed.
    if (acc == null || acc <= PRECISAO_MAX_M) {
      if (speed != null && speed >= 0.0F) {
        this.velocidades.add(Double.valueOf(speed.floatValue()));
      }

      long anterior = this.antT;
      // A derived speed is taken only between fixes at most 5 s apart and in increasing time: 12 m
      // covered in 2000 ms gives 6 m/s.
      if (0L <= anterior && anterior < tMs && tMs - anterior <= 5000L) {
        this.desloc.add(Double.valueOf(Medidor.Companion.haversine(
            this.antLat, this.antLng, lat, lng) / ((tMs - this.antT) / 1000.0)));
      }

      this.antT = tMs;
      this.antLat = lat;
      this.antLng = lng;
    }

    if (passosTotais != null) {
      // The first step reading since the minute began, or since a resume, anchors the cadence.
      if (this.passosIni == null) {
        this.passosIni = passosTotais;
        this.tPassosIni = tMs;
      }

      this.passosFim = passosTotais;
      this.tPassosFim = tMs;
      Long ultimo = this.passosUltimo;
      if (ultimo != null && passosTotais <= ultimo) {
        // Contador sem avanco enquanto ha deslocamento a pe: conta o tempo parado.
        if (!Objects.equals(this.esporte, "ride")) {
          long ultimoT = this.ultimoPontoT;
          // Only gaps while the reported speed is at least 1 m/s count, so standing still never
          // marks the counter as stalled. After 120 s have accumulated, cadence is withheld until
          // the count advances again.
          if (0L <= ultimoT && ultimoT < tMs && speed != null && speed >= VEL_A_PE_PASSOS) {
            this.passosParadoMs = tMs - this.ultimoPontoT + this.passosParadoMs;
            if (this.passosParadoMs >= PASSOS_PARADO_MS) {
              this.contadorParado = true;
            }
          }
        }
      } else {
        // Any advance clears the stalled state and the time accumulated toward it.
        if (ultimo != null) {
          this.passosParadoMs = 0L;
          this.contadorParado = false;
        }

        this.passosUltimo = passosTotais;
      }
    }

    this.ultimoPontoT = tMs;
  }

  /**
   * Indexes outside 0..8 and samples before the current minute are ignored; like ponto, this never
   * advances the minute.
   */
  public final void detectar(long tMs, int tipoDeteccao, int conf) {
    if (this.minutoAtual < 0) {
      iniciarEm(tMs);
    }

    if (tMs >= this.minutoAtual * 60000L && tipoDeteccao >= 0) {
      if (tipoDeteccao < this.detConta.length) {
        ++this.detConta[tipoDeteccao];
        this.detSoma[tipoDeteccao] += conf;
      }
    }
  }

  public final void pausou(long tMs, boolean ehVeiculo) {
    this.pausaAbertaDesde = tMs;
    this.pausaAbertaVeiculo = ehVeiculo;
  }

  /**
   * A pause is kept only if one was open and it lasted more than 0 ms. Clearing the step anchors
   * makes cadence after a resume start from the next reading instead of spanning the pause.
   */
  public final void retomou(long tMs) {
    long desde = this.pausaAbertaDesde;
    if (desde >= 0L && tMs > desde) {
      this.pausas.add(new long[]{desde, tMs, this.pausaAbertaVeiculo ? 1L : 0L});
    }

    this.pausaAbertaDesde = -1L;
    this.pausaAbertaVeiculo = false;
    this.passosIni = null;
    this.passosFim = null;
  }

  /**
   * Closes every minute whose end is at or before tMs: with minutoAtual 2 and tMs 250000, minutes
   * 2 and 3 close (ends 180000 and 240000) and minute 4 stays open. Minutes closed after the first
   * have no samples left and come out as still unless paused. Returns an empty list before any
   * sample.
   */
  public final List<Minuto> fecharAte(long tMs) {
    if (this.minutoAtual < 0) {
      return Collections.emptyList();
    } else {
      List<Minuto> saida = new ArrayList<>();

      while ((this.minutoAtual + 1) * 60000L <= tMs) {
        saida.add(fecharMinuto());
        ++this.minutoAtual;
        limparMinuto();
      }

      return saida;
    }
  }

  /**
   * Closes the open minute only when at least 10 s have passed since the minute's start: at 248000
   * ms in minute 4 (start 240000) it returns null.
   */
  public final Minuto fecharResto(long tMs) {
    int atual = this.minutoAtual;
    if (atual >= 0 && tMs - atual * 60000L >= 10000L) {
      Minuto resto = fecharMinuto();
      ++this.minutoAtual;
      limparMinuto();
      return resto;
    } else {
      return null;
    }
  }

  private final Minuto fecharMinuto() {
    long k0 = this.minutoAtual * 60000L;
    long k1 = k0 + 60000L;
    long totalPausa = 0L;
    long pausaVeiculo = 0L;

    for (long[] p : this.pausas) {
      // Overlap of a closed pause with the window from k0 to k1: a pause from 30000 to 100000 adds
      // 40000 ms to minute 1.
      long ov = Math.min(p[1], k1) - Math.max(p[0], k0);
      if (ov > 0L) {
        totalPausa += ov;
        if (p[2] == 1L) {
          pausaVeiculo += ov;
        }
      }
    }

    long desde = this.pausaAbertaDesde;
    // A pause still open counts up to the end of the minute.
    if (0L <= desde && desde < k1) {
      long ov = k1 - Math.max(desde, k0);
      totalPausa += ov;
      if (this.pausaAbertaVeiculo) {
        pausaVeiculo += ov;
      }
    }

    // Pausas encerradas ate o fim deste minuto nao afetam os seguintes.
    Iterator<long[]> it = this.pausas.iterator();
    while (it.hasNext()) {
      if (it.next()[1] <= k1) {
        it.remove();
      }
    }

    Double v;
    // Reported speeds are preferred; derived speeds are used only when there are fewer than 10
    // reported ones, and with fewer than 10 of either there is no speed.
    if (this.velocidades.size() >= MIN_AMOSTRAS) {
      v = Companion.mediana(this.velocidades);
    } else if (this.desloc.size() >= MIN_AMOSTRAS) {
      v = Companion.mediana(this.desloc);
    } else {
      v = null;
    }

    Long ini = this.passosIni;
    Long fim = this.passosFim;
    Double cad;
    // Cadence in steps per minute needs a window of at least 10 s: 90 steps over 45000 ms give
    // 120.
    if (!this.contadorParado && ini != null && fim != null && fim >= ini
        && this.tPassosFim - this.tPassosIni >= 10000L) {
      cad = (fim - ini) / ((this.tPassosFim - this.tPassosIni) / 60000.0);
    } else {
      cad = null;
    }

    // Tipo mais detectado; no empate, o de maior confianca somada.
    int melhor = -1;
    for (int i = 0; i < this.detConta.length; i++) {
      int conta = this.detConta[i];
      if (conta > 0) {
        if (melhor >= 0) {
          int contaMelhor = this.detConta[melhor];
          if (conta <= contaMelhor) {
            if (conta != contaMelhor) {
              continue;
            }
            // With equal count and equal sum, the lower index is kept.
            if (this.detSoma[i] <= this.detSoma[melhor]) {
              continue;
            }
          }
        }
        melhor = i;
      }
    }

    Integer conf;
    if (melhor >= 0) {
      // Mean confidence, truncated by integer division.
      conf = this.detSoma[melhor] / this.detConta[melhor];
    } else {
      conf = null;
    }

    String marca;
    // A mark needs at least 3 detections of the winning index and a mean confidence reaching the
    // LimitesFiel threshold; indexes without a mapping give no mark.
    if (melhor >= 0 && this.detConta[melhor] >= MIN_DETECCOES && conf != null
        && conf.intValue() >= this.lim.getConfDetector()) {
      marca = Companion.marcaDoDetector(melhor);
    } else {
      marca = null;
    }

    // 30 s or more of pause decides the minute without speed: it is vehicle when vehicle pauses
    // make up at least half, e.g. 20 s of 40 s.
    boolean pausado = totalPausa >= MIN_PAUSADO_MS;
    String tipo = pausado
        ? (pausaVeiculo * 2 >= totalPausa ? "vehicle" : "still")
        : classificar(v, cad, marca);
    return new Minuto(this.minutoAtual, tipo, pausado, v, cad, marca, conf);
  }

  /**
   * The LimitesFiel limits are in km/h and are divided by 3.6 to compare with m/s speeds, so 36
   * km/h becomes 10.
   */
  public final String classificar(Double v, Double cad, String marca) {
    boolean passadaOk = cad != null && !(cad < CAD_A_PE);
    double velVeiculo = this.lim.getVelVeiculoKmh() / 3.6;
    double velPedal = this.lim.getVelPedalKmh() / 3.6;
    double velCorrida = this.lim.getVelCorridaKmh() / 3.6;
    // For ride, a vehicle mark or a speed at or above the vehicle limit skips this block and ends
    // at vehicle below.
    if (Objects.equals(this.esporte, "ride")) {
      if (!Objects.equals(marca, "vehicle") && (v == null || !(v >= velVeiculo))) {
        if (v == null) {
          if (!Objects.equals(marca, "walk") && !Objects.equals(marca, "ride")) {
            return "still";
          }
          return marca;
        }

        if (v < VEL_MOVIMENTO) {
          return "still";
        }

        if (Objects.equals(marca, "walk") && v < velCorrida) {
          return "walk";
        }

        return "ride";
      }
    } else if (passadaOk || !Objects.equals(marca, "vehicle")
        && (Objects.equals(this.esporte, "ride") || v == null || !(v >= velVeiculo))) {
      // Other sports reach this block when cadence is at least 60, or when there is neither a
      // vehicle mark nor vehicle speed; otherwise they get vehicle. The result is bike when the
      // detector says ride without a cadence of 100 or more, or when the speed is fast enough for
      // pedalling with a cadence under 60.
      if (Objects.equals(marca, "ride") && (cad == null || cad < CAD_BICICLETA_MAX)
          || v != null && v >= velPedal && cad != null && cad < CAD_A_PE
          || cad == null && Objects.equals(this.esporte, "ride") && v != null && v >= VEL_MOVIMENTO) {
        return "ride";
      }

      if (v == null && cad == null) {
        if (TIPOS.contains(marca)) {
          return marca;
        }
        return "still";
      }

      // Moving means at least 0.5 m/s or a cadence of 30 or more; anything else is still. For
      // example, a speed of 3.0 with a cadence of 110 gives run through the 2.5 m/s rule, whatever
      // the running cadence limit.
      if (v != null && !(v < VEL_MOVIMENTO) || cad != null && !(cad < CAD_PARADO)) {
        if (cad != null && cad >= CAD_A_PE) {
          if (!(cad >= this.lim.getCadCorrida()) && (v == null || !(v >= VEL_CORRIDA_RAPIDA))) {
            return "walk";
          }
        } else if (!Objects.equals(marca, "walk") || v == null || !(v >= VEL_CORRIDA_RAPIDA)) {
          // Reached without a foot cadence, except when a walk mark meets 2.5 m/s or more, which
          // gives run. Here a run or walk mark wins; otherwise the speed against the running limit
          // decides.
          if (Objects.equals(marca, "run") || Objects.equals(marca, "walk")) {
            return marca;
          }

          if (v == null) {
            return "still";
          }

          if (Objects.equals(this.esporte, "ride")) {
            return "ride";
          }

          if (!(v >= velCorrida)) {
            return "walk";
          }
        }
        return "run";
      }

      return "still";
    }

    return "vehicle";
  }

  public static boolean doEsporte(String esporte, String tipo) {
    return Companion.doEsporte(esporte, tipo);
  }

  public static boolean foraDoEsporte(String esporte, String tipo) {
    return Companion.foraDoEsporte(esporte, tipo);
  }

  public final boolean getContadorParado() {
    return this.contadorParado;
  }

  /**
   * Summary of one closed minute; getK returns its minute index, and speed, cadence, mark and
   * confidence are null when their evidence was insufficient.
   */
  public static final class Minuto {
    private final int minuto;
    private final String tipo;
    private final boolean pausado;
    private final Double velocidade;
    private final Double cad;
    private final String marca;
    private final Integer conf;

    public Minuto(int minuto, String tipo, boolean pausado, Double v, Double cad, String marca,
        Integer conf) {
      tipo.getClass();
      this.minuto = minuto;
      this.tipo = tipo;
      this.pausado = pausado;
      this.velocidade = v;
      this.cad = cad;
      this.marca = marca;
      this.conf = conf;
    }

    public final int getK() {
      return this.minuto;
    }

    public final String getTipo() {
      return this.tipo;
    }

    public final boolean getPausado() {
      return this.pausado;
    }

    public final Double getV() {
      return this.velocidade;
    }

    public final Double getCad() {
      return this.cad;
    }

    public final String getMarca() {
      return this.marca;
    }

    public final Integer getConf() {
      return this.conf;
    }
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Whether a minute type is the sport's own movement: trail accepts run or walk, and any other
     * sport must match movimentoDo.
     */
    public final boolean doEsporte(String esporte, String tipo) {
      esporte.getClass();
      tipo.getClass();
      if (esporte.equals("trail")) {
        return tipo.equals("run") || tipo.equals("walk");
      }
      return tipo.equals(movimentoDo(esporte));
    }

    /**
     * Types counted as off-sport: still always, plus walk for sports other than walk and trail.
     */
    public final boolean foraDoEsporte(String esporte, String tipo) {
      esporte.getClass();
      tipo.getClass();
      if (!esporte.equals("walk") && !esporte.equals("trail")) {
        return tipo.equals("walk") || tipo.equals("still");
      }
      return tipo.equals("still");
    }

    /**
     * Indexes 0, 1, 3, 7 and 8 map to a type; any other index gives null.
     */
    public final String marcaDoDetector(int tipoDeteccao) {
      switch (tipoDeteccao) {
        case 0:
          return "vehicle";
        case 1:
          return "ride";
        case 3:
          return "still";
        case 7:
          return "walk";
        case 8:
          return "run";
      }
      return null;
    }

    /**
     * Median of a sorted copy, leaving the input list as it is: [1, 3, 2, 4] sorts to 1, 2, 3, 4
     * and gives 2.5.
     */
    private final double mediana(ArrayList<Double> valores) {
      List ordenados = valores.size() <= 1 ? new ArrayList<>(valores) : null;
      if (ordenados == null) {
        Comparable[] array = (Comparable[]) valores.toArray(new Comparable[0]);
        if (array.length > 1) {
          Arrays.sort(array);
        }
        ordenados = Arrays.asList(array);
      }
      int n = ordenados.size();
      if (n % 2 == 1) {
        return ((Number) ordenados.get(n / 2)).doubleValue();
      }
      return (((Number) ordenados.get(n / 2 - 1)).doubleValue()
          + ((Number) ordenados.get(n / 2)).doubleValue()) / 2.0;
    }

    /**
     * Switches on hashCode with equals guards: trail and walk give walk, ride gives ride, and any
     * other sport gives run.
     */
    public final String movimentoDo(String esporte) {
      esporte.getClass();
      switch (esporte.hashCode()) {
        case 110621190:
          if (esporte.equals("trail")) {
            return "walk";
          }
          break;
        case 3641801:
          if (esporte.equals("walk")) {
            return "walk";
          }
          break;
        case 3500280:
          if (esporte.equals("ride")) {
            return "ride";
          }
          break;
      }
      return "run";
    }

    public final Set<String> getTIPOS() {
      return Classificador.TIPOS;
    }
  }
}
