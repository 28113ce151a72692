/*
 * Queues a boolean answer for a channel result: run passes callback and flag to
 * MainActivity.responderJaBaixado for kind 0, and to responderBooleano for kind 1 or any other
 * value.
 */
package run.fairpace.app;

import io.flutter.plugin.common.MethodChannel;

public final class FlagTask implements Runnable {
  public final int kind;
  public final MethodChannel.Result callback;
  public final boolean flag;

  public FlagTask(MethodChannel.Result callback, boolean flag, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.flag = flag;
  }

  @Override
  public final void run() {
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
