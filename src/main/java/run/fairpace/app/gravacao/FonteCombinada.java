/*
 * Streams location fixes from the Play Services fused client at high accuracy, handing each one to
 * the caller's function on the given looper. iniciar first clears any earlier registration through
 * parar. It then builds a request that uses intervalMillis for its interval fields, and registers a
 * callback that unpacks every Location in a delivered batch. parar removes that same callback,
 * then forgets it. A non-null callback therefore marks a live registration.
 */
package run.fairpace.app.gravacao;

import kotlin.Unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import kotlin.jvm.functions.Function1;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;


/** Localização pelo provedor combinado do Play Services, em alta precisão. */
public final class FonteCombinada implements FonteLocalizacao {

    private final FusedLocationProviderClient cliente;
    /**
     * Current callback. parar removes it by identity, so it must be the same object that was
     * registered.
     */
    private LocationCallback callback;

    private final String nome = "combinado";

    public FonteCombinada(Context contexto) {
        this.cliente = LocationServices.getFusedLocationProviderClient(contexto.getApplicationContext());
    }

    @Override
    public String getNome() {
        return nome;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void iniciar(Looper looper, long intervalMillis, Function1<? super Location, Unit> aoReceber) {
        // Called first so that restarting with a new interval never leaves two callbacks feeding
        // aoReceber.
        parar();
        // A negative interval fails the builder's check before any request exists. Priority 100,
        // with intervalMillis filling the interval and minimum-update slots: 1000 ms gives both a
        // 1000 ms interval and a 1000 ms minimum spacing.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
                .setMinUpdateIntervalMillis(intervalMillis)
                .build();
        LocationCallback retorno = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult resultado) {
                // One result may carry several fixes. Each is forwarded in list order, one call
                // per fix.
                for (Location fix : resultado.getLocations()) {
                    aoReceber.invoke(fix);
                }
            }
        };
        this.callback = retorno;
        // Registra o callback no cliente, entregando as leituras no looper dado. The client handles
        // the registration later, so iniciar returns before it is in place.
        cliente.requestLocationUpdates(request, retorno, looper);
    }

    @Override
    public void parar() {
        LocationCallback existente = this.callback;
        if (existente != null) {
            cliente.removeLocationUpdates(existente);
        }
        // Cleared right after the removal is requested, so a second parar does nothing.
        this.callback = null;
    }
}
