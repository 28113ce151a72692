/*
 * Builds the two notifications of a workout on the "gravacao" channel. The ongoing one is shown
 * while recording, and its buttons send Intent actions back to GravacaoService. The summary is
 * shown after the workout ends, and tapping it only opens MainActivity. Every builder calls
 * criarCanal first, so a notification is never built for a channel that does not exist. ID and
 * ID_ENCERRADO are different numbers, letting the summary sit beside the ongoing notification
 * rather than replace it.
 */
package run.fairpace.app.gravacao;

import a3.o_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import q.c_2;

import run.fairpace.app.MainActivity;
import run.fairpace.app.R;

/** A notificação de um treino em curso, com ações Pausar/Retomar/Finalizar
 *  acessíveis sem abrir o app. */
public final class Notificacao {

    public static final Notificacao INSTANCE = new Notificacao();

    public static final String CANAL = "gravacao";
    public static final int ID = 7301;
    public static final int ID_ENCERRADO = 7303;

    private Notificacao() {
    }

    /** Ação de botão: vira um comando ao serviço de gravação. */
    private final PendingIntent acao(Context contexto, String comando, int codigo) {
        // The command travels as the Intent action, and GravacaoService decides what each action
        // does.
        Intent intencao = new Intent(contexto, GravacaoService.class).setAction(comando);
        // Each command passes its own request code (1 pausar, 2 retomar, 3 finalizar), keeping the
        // three PendingIntents apart.
        PendingIntent resultado = PendingIntent.getService(contexto, codigo, intencao,
                201326592);
        return resultado;
    }

    public final void criarCanal(Context contexto) {
        NotificationManager gerente = (NotificationManager) contexto.getSystemService(NotificationManager.class);
        // The channel is created only when missing, so calling this on every build leaves an
        // existing channel's settings untouched.
        if (gerente.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(CANAL, "Gravação do treino",
                    NotificationManager.IMPORTANCE_LOW); // sem som
            canal.setDescription("Tempo e distância enquanto o treino é gravado");
            canal.setShowBadge(false);
            canal.setSound(null, null);
            canal.enableVibration(false);
            gerente.createNotificationChannel(canal);
        }
    }

    /** O aviso com o resumo do treino encerrado; tocar nele abre o app. */
    public final Notification encerrado(Context contexto, String titulo, String corpo) {
        criarCanal(contexto);
        // Request code 1 here versus 0 in montar keeps the summary's open-app intent separate from
        // the ongoing notification's.
        PendingIntent abrir = PendingIntent.getActivity(contexto, 1,
                new Intent(contexto, MainActivity.class)
                        .addFlags(131072 | 536870912),
                201326592);
        c_2 b = new c_2(contexto, CANAL);
        b.s.icon = R.drawable.ic_stat_fairpace;
        b.n = contexto.getColor(R.color.neon);
        b.e = c_2.b(titulo);
        b.f = c_2.b(corpo);
        o_2 estilo = new o_2(13, false);
        estilo.e = c_2.b(corpo);
        b.d(estilo);
        b.c(16); // some ao tocar
        b.l = "workout";
        b.o = 1;
        b.g = abrir;
        Notification resultado = b.a();
        return resultado;
    }

    public final Notification montar(Context contexto, String titulo, String corpo, boolean pausado) {
        criarCanal(contexto);
        PendingIntent abrir = PendingIntent.getActivity(contexto, 0,
                new Intent(contexto, MainActivity.class)
                        .addFlags(131072 | 536870912),
                201326592);
        c_2 b = new c_2(contexto, CANAL);
        b.s.icon = R.drawable.ic_stat_fairpace;
        b.n = contexto.getColor(R.color.neon);
        b.e = c_2.b(titulo);
        b.f = c_2.b(corpo);
        b.c(2); // ongoing
        b.c(8); // alerta só uma vez
        b.i = false;
        b.t = true;
        b.l = "workout";
        b.o = 1;
        b.q = 1;
        b.g = abrir;
        // Exactly one of Pausar or Retomar is shown, chosen by pausado. For example, pausado=true
        // yields the buttons Retomar then Finalizar.
        if (pausado) {
            PendingIntent retomar = acao(contexto, "run.fairpace.app.gravacao.RETOMAR", 2);
            q.b_2 ub = new q.b_2(0, "Retomar", retomar);
            b.b.add(ub);
        } else {
            PendingIntent pausar = acao(contexto, "run.fairpace.app.gravacao.PAUSAR", 1);
            q.b_2 ub2 = new q.b_2(0, "Pausar", pausar);
            b.b.add(ub2);
        }
        // Finalizar is added in both states and always comes last.
        PendingIntent finalizar = acao(contexto, "run.fairpace.app.gravacao.FINALIZAR", 3);
        q.b_2 ub3 = new q.b_2(0, "Finalizar", finalizar);
        b.b.add(ub3);
        Notification resultado = b.a();
        return resultado;
    }
}
