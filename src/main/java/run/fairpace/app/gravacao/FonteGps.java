/*
 * Streams raw GPS fixes from the platform LocationManager to the caller's function on a chosen
 * looper, keeping at most one listener registered at a time.
 */
package run.fairpace.app.gravacao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Rastreio por GPS puro, direto pelo LocationManager. */
public final class FonteGps implements FonteLocalizacao {

    private final LocationManager gerente;
    private LocationListener ouvinte;
    private final String nome = "gps";

    public FonteGps(Context contexto) {
        Object servico = contexto.getApplicationContext().getSystemService("location");
        this.gerente = (LocationManager) servico;
    }

    @Override
    public String getNome() {
        return nome;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void iniciar(Looper looper, long intervalMillis, Function1<? super Location, Unit> aoReceber) {
        // Clears any previous listener first, so repeated iniciar calls replace updates rather
        // than add them.
        parar();
        LocationListener novo = location -> aoReceber.invoke(location);
        this.ouvinte = novo;
        // A minimum distance of 0 means updates are paced only by intervalMillis, not by movement.
        this.gerente.requestLocationUpdates("gps", intervalMillis, 0.0F, novo, looper);
    }

    @Override
    public void parar() {
        LocationListener atual = this.ouvinte;
        // With no listener stored, this only resets the field, so parar may run before iniciar or
        // twice in a row.
        if (atual != null) this.gerente.removeUpdates(atual);
        this.ouvinte = null;
    }
}
