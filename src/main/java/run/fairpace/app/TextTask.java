package run.fairpace.app;

import run.fairpace.app.sistema.Atestado;

import x3.q_2;

public final class TextTask implements Runnable {
  public final int kind;
  public final q_2 callback;
  public final String text;

  public TextTask(q_2 callback, String text, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.text = text;
  }

  @Override
  public final void run() {
    // Every kind except 0 delivers the text through Atestado.entregarAssinatura instead of
    // responderTexto.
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
