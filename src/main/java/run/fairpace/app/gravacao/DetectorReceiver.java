/*
 * Turns an activity-recognition broadcast into one call to aoDetectar on the service held by
 * Ponte. When no service is registered, it turns the detector off instead. The result comes from
 * the intent's result extra, read either as bytes unmarshalled with the result's CREATOR or as a
 * ready object. Without that extra, it comes from the last entry of the intent's result list, as
 * ActivityRecognitionResult.extractResult reads it. Builds whose package name ends in ".teste" may inject a type and
 * confidence through extras when the intent carries no result at all.
 */
package run.fairpace.app.gravacao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Recebe o resultado da detecção de atividade. Cada intenção traz o tipo
 *  detectado e a confiança. */
public final class DetectorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GravacaoService servico = Ponte.INSTANCE.getServico();
        if (servico == null) {
            // Sem gravação ativa não há a quem entregar: desliga o detector.
            Detector.INSTANCE.desligar(context);
            return;
        }
        // Sem resultado na intenção: só o pacote de teste aceita um tipo simulado.
        if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")) {
            if (!ActivityRecognitionResult.hasResult(intent)) {
                if (context.getPackageName().endsWith(".teste")
                        && intent.hasExtra("teste_tipo")) {
                    // "teste_conf" falls back to 100 when absent. The time is the boot-relative
                    // clock, the same kind of value a real result passes as its third argument.
                    servico.aoDetectar(intent.getIntExtra("teste_tipo", 4),
                            intent.getIntExtra("teste_conf", 100),
                            SystemClock.elapsedRealtime());
                }
                // Non-test builds also return here, so an intent with nothing to read is dropped
                // without reaching the service.
                return;
            }
        }
        ActivityRecognitionResult resultado = null;
        boolean temResultado = intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        if (!temResultado) {
            temResultado = ActivityRecognitionResult.hasResult(intent);
        }
        if (temResultado) {
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                Object extra = bundle.get("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
                if (extra instanceof byte[]) {
                    resultado = SafeParcelableSerializer.deserializeFromBytes((byte[]) extra, ActivityRecognitionResult.CREATOR);
                } else if (extra instanceof ActivityRecognitionResult) {
                    resultado = (ActivityRecognitionResult) extra;
                }
            }
        }
        ActivityRecognitionResult r = resultado;
        if (r == null) {
            // When the list holds several results, only the last one is delivered.
            r = ActivityRecognitionResult.extractResult(intent);
        }
        if (r != null) {
            DetectedActivity atual = r.getProbableActivities().get(0);
            int tipo = atual.getType();
            // Type values outside 0..22 are replaced by 4, the same default the test path uses.
            // For example, 30 becomes 4, so aoDetectar never receives an out-of-range type.
            if (tipo > 22 || tipo < 0) {
                tipo = 4;
            }
            // Arguments follow the test path's order: type, confidence, time.
            servico.aoDetectar(tipo, atual.getConfidence(), r.getElapsedRealtimeMillis());
        }
    }
}
