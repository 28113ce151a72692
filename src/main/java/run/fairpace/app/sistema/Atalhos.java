/*
 * Publishes one dynamic launcher shortcut, labelled "Correr agora", that opens MainActivity with
 * the run action. The work is skipped when a dynamic shortcut with the same id already exists. Any
 * exception from the shortcut service is caught and ignored, so callers never see a failure.
 */
package run.fairpace.app.sistema;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import run.fairpace.app.MainActivity;
import run.fairpace.app.R;

public final class Atalhos {
    public static final String ACAO_CORRER = "run.fairpace.app.CORRER";
    private static final String ID_CORRER = "correr";
    public static final Atalhos INSTANCE = new Atalhos();

    private Atalhos() {
    }

    public static void publicar(Context context) {
        context.getClass();
        try {
            // If getSystemService returns null, nothing is published and the method just returns.
            ShortcutManager gerenciador = (ShortcutManager) context.getSystemService(ShortcutManager.class);
            if (gerenciador != null) {
                List<ShortcutInfo> dinamicos = gerenciador.getDynamicShortcuts();
                dinamicos.getClass();
                // O atalho já publicado não é recriado
                if (!dinamicos.isEmpty()) {
                    for (ShortcutInfo m : dinamicos) {
                        if (Objects.equals(m.getId(), ID_CORRER)) {
                            return;
                        }
                    }
                }
                // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing MainActivity
                // at the top of the task instead of stacking a new instance.
                Intent intent = new Intent(context, MainActivity.class).setAction(ACAO_CORRER).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.getClass();
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, ID_CORRER).setShortLabel("Correr agora").setLongLabel("Correr agora").setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher)).setIntent(intent).build();
                shortcutInfo.getClass();
                // setDynamicShortcuts replaces the whole dynamic list. This step is reached only
                // when the "correr" id is absent, and any other dynamic shortcuts are dropped
                // then.
                gerenciador.setDynamicShortcuts(Collections.singletonList(shortcutInfo));
            }
        } catch (Exception e) {
        }
    }
}
