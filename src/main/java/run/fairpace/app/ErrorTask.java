package run.fairpace.app;

import run.fairpace.app.sistema.Atestado;

import x3.q_2;

public final class ErrorTask implements Runnable {
  public final int kind;
  public final q_2 callback;
  public final Exception error;

  public ErrorTask(q_2 callback, Exception error, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.error = error;
  }

  @Override
  public final void run() {
    // kind selects the reporter that receives the exception; 3 and any unrecognised value go to
    // Atestado.reportarFalha.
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
        Atestado.reportarFalha(callback, error);
        break;
    }
  }
}
