package run.fairpace.app.gravacao

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Uma fonte de fixes de localização: o provedor combinado do Google ou o GPS puro. */
interface FonteLocalizacao {
    val nome: String

    /** Entrega cada fix a [aoReceber] no [looper], a cada [intervalMillis]. */
    fun iniciar(looper: Looper, intervalMillis: Long, aoReceber: (Location) -> Unit)

    fun iniciar(looper: Looper, aoReceber: (Location) -> Unit) = iniciar(looper, INTERVALO_PADRAO_MS, aoReceber)

    fun parar()

    companion object {
        const val INTERVALO_PADRAO_MS = 1000L

        /** O provedor combinado quando os serviços do Google estão em dia; senão, o GPS. */
        @JvmStatic
        fun criar(context: Context): FonteLocalizacao =
            if (temServicosGoogle(context)) FonteCombinada(context) else FonteGps(context)

        @JvmStatic
        fun temServicosGoogle(context: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
}
