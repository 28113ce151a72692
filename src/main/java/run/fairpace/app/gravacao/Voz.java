/*
 * Speaks workout cues through the platform TextToSpeech, preferring Brazilian Portuguese, and
 * ducks other audio while it talks. The engine starts asynchronously: onInit marks it ready, and
 * until then falar silently drops text. Each utterance requests transient ducking focus, and the
 * progress listener gives it back on completion or error, so music only dips while a phrase is
 * spoken. falarKm builds the per-kilometre sentence, using Companion.duracao to spell durations
 * out in words.
 */
package run.fairpace.app.gravacao;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;


/**
 * Guia falado da gravação: avisa o tempo e o ritmo a cada quilômetro,
 * em português, pelo TextToSpeech do Android.
 */
public final class Voz implements TextToSpeech.OnInitListener {

    public static final Companion Companion = new Companion();
    private final AudioManager audio;
    private final AudioFocusRequest foco;
    private final AudioAttributes atributos;
    private final TextToSpeech tts;
    /**
     * Set only by a successful onInit. If the engine fails to start, it stays false for the
     * object's lifetime.
     */
    private boolean pronta;
    /**
     * Counts utterances so each gets a distinct id: "fairpace-1", "fairpace-2", and so on.
     */
    private int contador;

    public Voz(Context contexto) {
        Object servicoAudio = contexto.getApplicationContext().getSystemService("audio");
        this.audio = (AudioManager) servicoAudio;
        // A fala atravessa a música tocando (só baixa o volume dela).
        this.atributos = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        this.foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(atributos).build();
        this.tts = new TextToSpeech(contexto.getApplicationContext(), this);
    }

    public final void falar(String texto) {
        if (!pronta) return; // mecanismo ainda ligando
        // Focus is taken for each phrase here and released by the progress listener, not by this
        // method.
        audio.requestAudioFocus(foco);
        int i = contador + 1;
        contador = i;
        // Queue mode 1 (TextToSpeech.QUEUE_ADD) appends, so a cue arriving while another is spoken
        // waits instead of cutting it off.
        tts.speak(texto, 1, null, "fairpace-" + i);
    }

    public final void falarKm(int kms, long tempoSeg, long ritmoSeg) {
        // Singular only for exactly 1 km. For example, kms=2, tempoSeg=605, ritmoSeg=302 gives "2
        // quilômetros. Tempo, 10 minutos e 5 segundos. Ritmo do quilômetro, 5 minutos e 2
        // segundos."
        String carro = kms == 1 ? "1 quilômetro" : kms + " quilômetros";
        falar(carro + ". Tempo, " + Companion.duracao(tempoSeg) +
                ". Ritmo do quilômetro, " + Companion.duracao(ritmoSeg) + ".");
    }

    @Override
    public void onInit(int i) {
        // Any status other than 0 (TextToSpeech.SUCCESS) returns without setting pronta, so
        // nothing will ever be spoken.
        if (i != 0) return;
        int r = tts.setLanguage(Locale.forLanguageTag("pt-BR"));
        // -1 and -2 are the missing-data and not-supported results, in which case the device
        // locale replaces pt-BR.
        if (r == -2 || r == -1) {
            tts.setLanguage(Locale.getDefault());
        }
        // Uses the same attributes as the focus request, so the engine plays with the
        // navigation-guidance usage that the request declared.
        tts.setAudioAttributes(atributos);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String str) {
            }

            @Override
            public void onDone(String str) {
                // Focus is released on both done and error, so a failed utterance does not leave
                // other audio ducked.
                audio.abandonAudioFocusRequest(foco);
            }

            @Override
            public void onError(String str) {
                audio.abandonAudioFocusRequest(foco);
            }
        });
        this.pronta = true;
    }

    public final void fechar() {
        try {
            tts.stop();
            tts.shutdown();
        } catch (Exception e) {
            // mecanismo que não chegou a montar: nada a desligar
        }
        // Runs even if stop or shutdown threw, releasing focus that an interrupted phrase may
        // still hold.
        audio.abandonAudioFocusRequest(foco);
    }

    public static final class Companion {
        /** Duração em segundos, por extenso ("1 minuto e 5 segundos"). */
        public final String duracao(long s) {
            List lista;
            // Splits s into whole hours, minutes within the hour and seconds. For example, 3725
            // gives h=1, min=2, seg=5, which yields "1 hora, 2 minutos e 5 segundos".
            long h = s / 3600;
            long j = s % 3600;
            long min = j / 60;
            long seg = s % 60;
            List arrayList = new ArrayList();
            if (h > 0) arrayList.add(h == 1 ? "1 hora" : h + " horas");
            if (min > 0) arrayList.add(min == 1 ? "1 minuto" : min + " minutos");
            // Zero parts are skipped, but an empty list still gets the seconds. So 0 becomes "0
            // segundos", while 3600 gives just "1 hora".
            if (seg > 0 || arrayList.isEmpty()) {
                arrayList.add(seg == 1 ? "1 segundo" : seg + " segundos");
            }
            if (arrayList.size() == 1) {
                Object obj = arrayList.get(0);
                return (String) obj;
            }
            // All parts but the last are joined with ", ", then " e " and the last part follow.
            // For example, 125 gives "2 minutos e 5 segundos". Here quantos is at least 1, since
            // the single-part case already returned.
            int quantos = arrayList.size() - 1;
            if (quantos < 0) {
                quantos = 0;
            }
            if (!(quantos >= 0)) {
                throw new IllegalArgumentException("Requested element count " + quantos + " is less than zero.");
            }
            if (quantos == 0) {
                lista = Collections.emptyList();
            } else if (quantos >= arrayList.size()) {
                lista = new ArrayList(arrayList);
            } else if (quantos == 1) {
                if (arrayList.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                lista = Collections.singletonList(arrayList.get(0));
            } else {
                ArrayList arrayList2 = new ArrayList(quantos);
                Iterator it = arrayList.iterator();
                int i = 0;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    arrayList2.add(it.next());
                    i++;
                    if (i == quantos) {
                        break;
                    }
                }
                lista = arrayList2;
            }
            return String.join(", ", lista) + " e " + arrayList.get(arrayList.size() - 1);
        }

        private Companion() {
        }
    }
}
