/*
 * Untyped deferred task: it keeps a context, a callback object and an extra object, and run casts
 * them as kind dictates before calling one static target in MainActivity, GravacaoService or
 * Importador. The casts are unchecked, so whoever builds it must pair kind with matching types;
 * for example, kind 2 needs a GravacaoService context, a JSONObject callback and a Medidor.Limites
 * extra. A mismatch fails with ClassCastException only when run executes.
 */
package run.fairpace.app;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import run.fairpace.app.gravacao.GravacaoService;
import run.fairpace.app.gravacao.Medidor;
import run.fairpace.app.sistema.Importador;

import io.flutter.plugin.common.MethodChannel;

public final class TaskRunnable implements Runnable {
  public final int kind;
  public final Context context;
  public final Object callback;
  public final Object extra;

  /**
   * Shortcut fixed to kind 1 (copiarFoto), keeping the Uri as extra.
   */
  public TaskRunnable(MainActivity activity, Uri uri, MethodChannel.Result callback) {
    kind = 1;
    this.context = activity;
    this.extra = uri;
    this.callback = callback;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        MainActivity.falharImportacao(
            (MainActivity) context, (MethodChannel.Result) callback, (Exception) extra);
        break;
      case 1:
        MainActivity.copiarFoto(
            (MainActivity) context, (Uri) extra, (MethodChannel.Result) callback);
        break;
      case 2:
        GravacaoService.continuarComMeta(
            (GravacaoService) context, (JSONObject) callback, (Medidor.Limites) extra);
        break;
      case 3:
      default:
        Importador.executarLeitura(context, (JSONObject) callback, (Importador.Opcoes) extra);
        break;
    }
  }

  public TaskRunnable(Context context, Object callback, Object extra, int kind) {
    this.kind = kind;
    this.context = context;
    this.callback = callback;
    this.extra = extra;
  }
}
