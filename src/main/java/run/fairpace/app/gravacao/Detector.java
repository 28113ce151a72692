package run.fairpace.app.gravacao;

import a.a_2;

import a3.o_2;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.flutter.embedding.android.b0_2;

/** Pede detecoes de atividade ao Google. Entregas chegam ao DetectorReceiver. */
public final class Detector {

  public static final Detector INSTANCE = new Detector();

  private Detector() {}

  private static final long INTERVALO_MS = 10_000L;

  private boolean temPermissao(Context context) {
    // Below API 29 the activity recognition permission is not checked at runtime, so it is treated
    // as granted.
    return Build.VERSION.SDK_INT < 29
        || a_2.f(context, "android.permission.ACTIVITY_RECOGNITION") == 0;
  }

  private PendingIntent pedido(Context context) {
    // FLAG_MUTABLE is needed on API 31 and up so results can be added to the intent. The same
    // request code and intent let ligar and desligar refer to one PendingIntent.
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
  public void desligar(Context c) {
    c.getClass();
    try {
      if (temPermissao(c) && FonteLocalizacao.Companion.temServicosGoogle(c)) {
        Context applicationContext = c.getApplicationContext();
        int api = o2.a_2.a;
        s1.f_2 cliente = new m2.a_2(
            applicationContext, null, m2.a_2.k, s1.b_2.b, s1.e_2.c);
        Context appContext = c.getApplicationContext();
        appContext.getClass();
        PendingIntent intent = pedido(appContext);
        b0_2 tarefa =
            b0_2.b();
        tarefa.c = new d1.a_2(9, intent);
        tarefa.b = 2402;

        cliente.c(1, tarefa.a());
      }
    } catch (Exception exception) {
      // Falha ao cancelar as atualizacoes e ignorada.
    }
  }

  @SuppressLint("MissingPermission")
  public boolean ligar(Context c) {
    c.getClass();
    if (!(temPermissao(c) && FonteLocalizacao.Companion.temServicosGoogle(c))) {
      return false;
    } else {
      try {
        Context applicationContext = c.getApplicationContext();
        int api = o2.a_2.a;
        s1.f_2 cliente = new m2.a_2(
            applicationContext, null, m2.a_2.k, s1.b_2.b, s1.e_2.c);
        Context appContext = c.getApplicationContext();
        appContext.getClass();
        PendingIntent intent = pedido(appContext);
        o2.i_2 pedido =
            new o2.i_2(INTERVALO_MS, true, null, null, null, false, null, 0L, null);
        pedido.k = cliente.b;
        b0_2 tarefa =
            b0_2.b();

        tarefa.c = new o_2(pedido, 11, intent);
        tarefa.b = 2401;
        cliente.c(1, tarefa.a());

        return true;
      } catch (Exception exception) {
        return false;
      }
    }
  }
}
