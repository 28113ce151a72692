/*
 * One handler class serves several method channels. Each instance is bound to an activity and a
 * kind when created, and every call on its channel goes, with the activity and the untouched call
 * and result, to the static MainActivity method for that kind.
 */
package run.fairpace.app;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Encaminha cada chamada de canal ao tratador da activity escolhido por {@code kind}. */
public final class MainActivityAction implements MethodChannel.MethodCallHandler {
  public final int kind;
  public final MainActivity activity;

  public MainActivityAction(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Kind 4 and any unknown value fall to tratarAtestadoCanal.
    switch (kind) {
      case 0:
        MainActivity.tratarImportacaoCanal(activity, call, result);
        break;
      case 1:
        MainActivity.tratarGravadorCanal(activity, call, result);
        break;
      case 2:
        MainActivity.tratarSistemaCanal(activity, call, result);
        break;
      case 3:
        MainActivity.configurarEnvio(activity, call, result);
        break;
      case 4:
      default:
        MainActivity.tratarAtestadoCanal(activity, call, result);
        break;
    }
  }
}
