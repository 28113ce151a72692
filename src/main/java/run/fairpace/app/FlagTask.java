package run.fairpace.app;

import x3.q_2;

public final class FlagTask implements Runnable {
  public final int kind;
  public final q_2 callback;
  public final boolean flag;

  public FlagTask(q_2 callback, boolean flag, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.flag = flag;
  }

  @Override
  public final void run() {
    // Only kind 0 reaches responderJaBaixado; every other value answers through responderBooleano.
    switch (kind) {
      case 0:
        MainActivity.responderJaBaixado(callback, flag);
        break;
      case 1:
      default:
        MainActivity.responderBooleano(callback, flag);
        break;
    }
  }
}
