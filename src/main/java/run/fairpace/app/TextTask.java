/*
 * Queues a text answer for a channel result: run hands callback and text to
 * MainActivity.responderTexto for kind 0, or to Atestado.entregarAssinatura for kind 1 and any
 * other value.
 */
package run.fairpace.app;

import run.fairpace.app.sistema.Atestado;

import io.flutter.plugin.common.MethodChannel;

public final class TextTask implements Runnable {
  public final int kind;
  public final MethodChannel.Result callback;
  public final String text;

  public TextTask(MethodChannel.Result callback, String text, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        MainActivity.responderTexto(callback, text);
        break;
      case 1:
      default:
        Atestado.entregarAssinatura(callback, text);
        break;
    }
  }
}
