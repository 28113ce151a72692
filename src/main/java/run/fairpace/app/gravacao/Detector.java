/*
 * Registers and cancels activity-recognition updates with Google Play services, delivered as
 * broadcasts to DetectorReceiver at a requested 10 s interval. Both ligar and desligar first check
 * the permission and FonteLocalizacao's Play-services test, and build the PendingIntent the same
 * way from the application context, so the intent desligar passes matches the one ligar
 * registered.
 */
package run.fairpace.app.gravacao;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;


/** Pede detecoes de atividade ao Google. Entregas chegam ao DetectorReceiver. */
public final class Detector {

  public static final Detector INSTANCE = new Detector();

  private Detector() {}

  private static final long INTERVALO_MS = 10_000L;

  /**
   * The runtime permission exists only from API 29, so older versions pass; 0 is
   * PERMISSION_GRANTED.
   */
  private static boolean temPermissao(Context context) {
    return Build.VERSION.SDK_INT < 29
        || ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION") == 0;
  }

  private static PendingIntent pedido(Context context) {
    // API 31 and later require an explicit mutability flag; UPDATE_CURRENT reuses a matching
    // existing intent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    PendingIntent broadcast = PendingIntent.getBroadcast(
        context,
        0,
        new Intent(context, DetectorReceiver.class),
        flags
    );

    broadcast.getClass();
    return broadcast;
  }

  @SuppressLint("MissingPermission")
  public static void desligar(Context c) {
    c.getClass();
    try {
      if (temPermissao(c) && FonteLocalizacao.Companion.temServicosGoogle(c)) {
        Context appContext = c.getApplicationContext();
        PendingIntent intent = pedido(appContext);
        ActivityRecognition.getClient(appContext).removeActivityUpdates(intent);
      }
    } catch (Exception exception) {
      // Falha ao cancelar as atualizacoes e ignorada.
    }
  }

  @SuppressLint("MissingPermission")
  public static boolean ligar(Context c) {
    c.getClass();
    // true means the request was issued without throwing, not that updates have arrived; missing
    // prerequisites or an exception give false.
    if (!(temPermissao(c) && FonteLocalizacao.Companion.temServicosGoogle(c))) {
      return false;
    } else {
      try {
        Context appContext = c.getApplicationContext();
        PendingIntent intent = pedido(appContext);
        ActivityRecognition.getClient(appContext).requestActivityUpdates(INTERVALO_MS, intent);

        return true;
      } catch (Exception exception) {
        return false;
      }
    }
  }
}
