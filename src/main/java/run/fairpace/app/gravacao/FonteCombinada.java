/*
 * Streams location fixes from the Play Services fused client at high accuracy, handing each one to
 * the caller's function on the given looper. iniciar first clears any earlier registration through
 * parar. It then builds a request that uses intervalMillis for its interval fields, wraps a
 * callback that unpacks every Location in a delivered batch, and posts a register/unregister pair
 * to a handler taken from the client. parar removes the callback by a key built from that same
 * callback and listener type name, then forgets it. A non-null callback therefore marks a live
 * registration.
 */
package run.fairpace.app.gravacao;

import a3.o_2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.WorkSource;

import androidx.lifecycle.a0_2;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import m2.a_2;

import o2.c_2;

import o4.l_2;

import t1.c0_2;
import t1.d0_2;
import t1.h0_2;
import t1.k_2;

import u1.r_2;

/** Localização pelo provedor combinado do Play Services, em alta precisão. */
public final class FonteCombinada implements FonteLocalizacao {

    private final c_2 cliente;
    /**
     * Current callback. It is also the identity used to build the removal key in parar, so it must
     * be the same object that was registered.
     */
    private o2.d_2 callback;

    private final String nome = "combinado";

    public FonteCombinada(Context contexto) {
        this.cliente = new a_2(contexto.getApplicationContext(), null, a_2.l, s1.b_2.b, s1.e_2.c);
    }

    @Override
    public String getNome() {
        return nome;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void iniciar(Looper looper, long intervalMillis, l_2 aoReceber) {
        // Called first so that restarting with a new interval never leaves two callbacks feeding
        // aoReceber.
        parar();
        // A negative interval fails this check before any request exists.
        r_2.a("intervalMillis must be greater than or equal to 0", intervalMillis >= 0L);
        r_2.a("minUpdateIntervalMillis must be greater than or equal to 0, or IMPLICIT_MIN_UPDATE_INTERVAL",
                intervalMillis == -1L || intervalMillis >= 0L);
        // Priority 100, with intervalMillis filling the interval and minimum-update slots.
        // Math.min of the value with itself is the value, so 1000 ms gives both a 1000 ms interval
        // and a 1000 ms minimum spacing.
        LocationRequest request = new LocationRequest(
                100, intervalMillis, intervalMillis == -1 ? intervalMillis :
                Math.min(intervalMillis, intervalMillis),
                Math.max(0, intervalMillis), Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE,
                0.0F, false, intervalMillis, 0, 0, false, new WorkSource(null), null);
        o2.d_2 retorno = new o2.d_2() {
            @Override
            public void onLocationResult(LocationResult resultado) {
                // One result may carry several fixes. Each is forwarded in list order, one call
                // per fix.
                for (Location fix : (List<Location>) resultado.c) {
                    aoReceber.e(fix);
                }
            }
        };
        this.callback = retorno;
        // Registra o callback no cliente, entregando as leituras no looper dado.
        s1.f_2 api = (a_2) cliente;
        // The same simple class name is built again in parar, and the two must match for the
        // removal key to find this registration.
        String tipoOuvinte = o2.d_2.class.getSimpleName();
        k_2 ouvinte = new k_2(looper, retorno, tipoOuvinte);
        io.flutter.plugin.editing.i_2 registro = new io.flutter.plugin.editing.i_2();
        registro.e = api;
        registro.c = true;
        registro.d = ouvinte;
        o_2 chamada = new o_2(registro, 12, request);
        g3.k_2 pedido = new g3.k_2();
        pedido.d = chamada;
        pedido.e = registro;
        pedido.f = ouvinte;
        pedido.c_3 = 2436;
        t1.i_2 chave = ouvinte.c;
        r_2.g(chave, "Key must not be null");
        k_2 ouvintePedido = (k_2) pedido.f;
        int codigo = pedido.c_3;
        o_2 registrar = new o_2(pedido, ouvintePedido, codigo);
        a0_2 desregistrar = new a0_2(pedido, chave);
        r_2.g(ouvintePedido.c, "Listener has already been released.");
        t1.e_2 gerenciador = api.j;
        r2.b_2 tarefa = new r2.b_2();
        gerenciador.f(tarefa, codigo, api);
        h0_2 operacao = new h0_2(new d0_2(registrar, desregistrar), tarefa);
        AtomicInteger contador = gerenciador.i;
        c0_2 mensagem = new c0_2(operacao, contador.get(), api);
        Handler handler = gerenciador.n;
        // Registration is handed to that handler as a message, so iniciar returns before the
        // client has processed it.
        handler.sendMessage(handler.obtainMessage(8, mensagem));
    }

    @Override
    public void parar() {
        o2.d_2 existente = this.callback;
        if (existente != null) {
            s1.f_2 api = (a_2) cliente;
            String tipoOuvinte = o2.d_2.class.getSimpleName();
            r_2.e(tipoOuvinte, "Listener type must not be empty");
            r2.g_2 tarefa = api.b(new t1.i_2(existente, tipoOuvinte), 2418);
            r2.g_2 tarefaSeguinte = new r2.g_2();
            r2.d_2 continuacao = new r2.d_2(tarefaSeguinte);
            tarefa.b.f(continuacao);
            tarefa.h();
        }
        // Cleared right after the removal is requested, so a second parar does nothing.
        this.callback = null;
    }
}
