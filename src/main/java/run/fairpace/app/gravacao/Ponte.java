/*
 * Holds state shared between GravacaoService and those who listen to it: the running service, the
 * listener function, and a starting marker with its timestamp. The fields are static and volatile,
 * so a write from any thread is seen by readers on every other thread. INSTANCE only gives access
 * to these fields.
 */
package run.fairpace.app.gravacao;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Ponte entre o serviço de gravação e quem escuta os seus eventos. */
public final class Ponte {

    public static final Ponte INSTANCE = new Ponte();

    /**
     * Null whenever no recording service is set. DetectorReceiver treats null as the cue to turn
     * the detector off.
     */
    public static volatile GravacaoService servico;

    public static volatile Function1<Map<String, ?>, Unit> ouvinte;

    public static volatile String iniciando;

    public static volatile long iniciandoDesde;

    private static final Handler principal = new Handler(Looper.getMainLooper());

    private Ponte() {
    }

    public final GravacaoService getServico() {
        return servico;
    }

    public final void setServico(GravacaoService gravacaoService) {
        Ponte.servico = gravacaoService;
    }

    public final Function1<Map<String, ?>, Unit> getOuvinte() {
        return ouvinte;
    }

    public final void setOuvinte(Function1<Map<String, ?>, Unit> novoOuvinte) {
        Ponte.ouvinte = novoOuvinte;
    }

    public final String getIniciando() {
        return iniciando;
    }

    public final void setIniciando(String str) {
        Ponte.iniciando = str;
    }

    public final long getIniciandoDesde() {
        return iniciandoDesde;
    }

    public final void setIniciandoDesde(long j) {
        Ponte.iniciandoDesde = j;
    }

    /** Entrega o mapa ao ouvinte na thread principal. */
    public static void emitir(Map<String, ? extends Object> map) {
        // Hops to the main looper even when called from a background thread, so the listener
        // always runs on the main thread.
        principal.post(() -> entregarMapa(map));
    }

    public static void entregarMapa(Map map) {
        // Read when the post runs, not when it was queued. A map emitted just before
        // setOuvinte(null) is therefore dropped, and one emitted before a listener exists reaches
        // whichever listener is set by then.
        Function1<Map<String, ?>, Unit> atual = ouvinte;
        if (atual != null) {
            atual.invoke(map);
        }
    }
}
