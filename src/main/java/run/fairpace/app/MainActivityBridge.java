/*
 * Lets Kotlin code answer a channel result through a three-string function: invoke forwards chave,
 * modo and valor with the stored result to MainActivity.responderOuFalhar and returns its value.
 */
package run.fairpace.app;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function3;

public final class MainActivityBridge implements Function3<String, String, String, Object> {
  public final MethodChannel.Result bridged;

  public MainActivityBridge(MethodChannel.Result bridged) {
    this.bridged = bridged;
  }

  public final Object invoke(String chave, String modo, String valor) {
    return MainActivity.responderOuFalhar(bridged, chave, modo, valor);
  }
}
