/*
 * Stand-in for Flutter's FlutterEngine (the engine is not in this repo): it runs no Dart, and only
 * carries the DartExecutor whose messenger links the channels to the Dart side. Engines that are
 * alive are listed in ALIVE, so that a headless engine's Dart side can be found.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    public static final List<FlutterEngine> ALIVE = new CopyOnWriteArrayList<>();

    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        ALIVE.add(this);
    }

    public FlutterEngine(Context context, FlutterLoader loader, PlatformViewsController controller,
                         boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        ALIVE.remove(this);
    }
}
