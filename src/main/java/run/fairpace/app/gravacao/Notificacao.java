/*
 * Builds the two notifications of a workout on the "gravacao" channel. The ongoing one is shown
 * while recording, and its buttons send Intent actions back to GravacaoService. The summary is
 * shown after the workout ends, and tapping it only opens MainActivity. Every builder calls
 * criarCanal first, so a notification is never built for a channel that does not exist. ID and
 * ID_ENCERRADO are different numbers, letting the summary sit beside the ongoing notification
 * rather than replace it.
 */
package run.fairpace.app.gravacao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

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
    private static PendingIntent acao(Context contexto, String comando, int codigo) {
        // The command travels as the Intent action, and GravacaoService decides what each action
        // does.
        Intent intencao = new Intent(contexto, GravacaoService.class).setAction(comando);
        // Each command passes its own request code (1 pausar, 2 retomar, 3 finalizar), keeping the
        // three PendingIntents apart.
        PendingIntent resultado = PendingIntent.getService(contexto, codigo, intencao,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return resultado;
    }

    public static void criarCanal(Context contexto) {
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
    public static Notification encerrado(Context contexto, String titulo, String corpo) {
        criarCanal(contexto);
        // Request code 1 here versus 0 in montar keeps the summary's open-app intent separate from
        // the ongoing notification's.
        PendingIntent abrir = PendingIntent.getActivity(contexto, 1,
                new Intent(contexto, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(contexto, CANAL);
        b.setSmallIcon(R.drawable.ic_stat_fairpace);
        b.setColor(contexto.getColor(R.color.neon));
        b.setContentTitle(titulo);
        b.setContentText(corpo);
        NotificationCompat.BigTextStyle estilo = new NotificationCompat.BigTextStyle();
        estilo.bigText(corpo);
        b.setStyle(estilo);
        b.setAutoCancel(true); // some ao tocar
        b.setCategory("workout");
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        b.setContentIntent(abrir);
        Notification resultado = b.build();
        return resultado;
    }

    public static Notification montar(Context contexto, String titulo, String corpo, boolean pausado) {
        criarCanal(contexto);
        PendingIntent abrir = PendingIntent.getActivity(contexto, 0,
                new Intent(contexto, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(contexto, CANAL);
        b.setSmallIcon(R.drawable.ic_stat_fairpace);
        b.setColor(contexto.getColor(R.color.neon));
        b.setContentTitle(titulo);
        b.setContentText(corpo);
        b.setOngoing(true); // ongoing
        b.setOnlyAlertOnce(true); // alerta só uma vez
        b.setShowWhen(false);
        b.setSilent(true);
        b.setCategory("workout");
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        b.setContentIntent(abrir);
        // Exactly one of Pausar or Retomar is shown, chosen by pausado. For example, pausado=true
        // yields the buttons Retomar then Finalizar.
        if (pausado) {
            PendingIntent retomar = acao(contexto, "run.fairpace.app.gravacao.RETOMAR", 2);
            b.addAction(new NotificationCompat.Action(0, "Retomar", retomar));
        } else {
            PendingIntent pausar = acao(contexto, "run.fairpace.app.gravacao.PAUSAR", 1);
            b.addAction(new NotificationCompat.Action(0, "Pausar", pausar));
        }
        // Finalizar is added in both states and always comes last.
        PendingIntent finalizar = acao(contexto, "run.fairpace.app.gravacao.FINALIZAR", 3);
        b.addAction(new NotificationCompat.Action(0, "Finalizar", finalizar));
        Notification resultado = b.build();
        return resultado;
    }
}
