/*
 * A Runnable whose tipo picks one of a few jobs that need only a context. Tipo 0 stops a
 * Batimentos search. Tipo 1 schedules tipo 2 on the main looper after a delay, and tipo 2 runs
 * tipo 3 on a fresh background executor. Any other value writes the app's profile through
 * ProfileInstaller.writeProfile with the context. Starting
 * at tipo 1 thus chains a delayed main-thread post into a single background run.
 */
package run.fairpace.app.gravacao;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Tarefas curtas com um contexto; o tipo escolhe qual delas roda. */
public final class TarefaInicializacao implements Runnable {
    public final int tipo;
    public final Context contexto;

    public TarefaInicializacao(Context context, int i) {
        this.tipo = i;
        this.contexto = context;
    }

    /**
     * The initializer argument is ignored; this constructor always makes tipo 1.
     */
    public TarefaInicializacao(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.tipo = 1;
        this.contexto = context;
    }

    @Override
    public final void run() {
        switch (this.tipo) {
            case 0:
                Batimentos.pararProcuraEstatico(this.contexto);
                return;
            case 1:
                Handler handler = (Build.VERSION.SDK_INT >= 28) ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Context context = this.contexto;
                // nextInt(Math.max(1000, 1)) is nextInt(1000), so the delay falls between 5000 and
                // 5999 ms.
                handler.postDelayed(new TarefaInicializacao(context, 2), ((long) new Random().nextInt(Math.max(1000, 1))) + 5000);
                return;
            case 2:
                // With zero core threads and zero keep-alive, the single worker ends once tipo 3
                // has run.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new TarefaInicializacao(this.contexto, 3));
                return;
            default:
                ProfileInstaller.writeProfile(this.contexto);
                return;
        }
    }
}
