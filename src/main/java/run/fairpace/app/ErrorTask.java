/*
 * Holds a channel result and an exception so an error report can be queued as a Runnable and
 * delivered later. Construction only stores the values; the chosen reporter receives both when run
 * is called, on whatever thread runs it.
 */
package run.fairpace.app;

import run.fairpace.app.sistema.Atestado;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorTask implements Runnable {
  public final int kind;
  public final MethodChannel.Result callback;
  public final Exception error;

  public ErrorTask(MethodChannel.Result callback, Exception error, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.error = error;
  }

  @Override
  public final void run() {
    // kind selects the reporter that receives the exception; 3 and any unrecognised value go to
    // Atestado.entregarErro.
    switch (kind) {
      case 0:
        MainActivity.falharFoto(callback, error);
        break;
      case 1:
        MainActivity.falharGaleria(callback, error);
        break;
      case 2:
        MainActivity.falharRede(callback, error);
        break;
      case 3:
      default:
        Atestado.entregarErro(callback, error);
        break;
    }
  }
}
