package run.fairpace.app;

import o4.q_2;

public final class MainActivityBridge implements q_2 {
  public final x3.q_2 bridged;

  public MainActivityBridge(x3.q_2 bridged) {
    this.bridged = bridged;
  }

  /**
   * Passes the three strings unchanged, together with the wrapped callback, to responderOuFalhar
   * and returns its result.
   */
  public final Object c(String chave, String modo, String valor) {
    return MainActivity.responderOuFalhar(bridged, chave, modo, valor);
  }
}
