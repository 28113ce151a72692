/* Stand-in for Flutter's FlutterLoader (the engine is not in this repo): there is no Dart bundle to load. */
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean started;

    public void startInitialization(Context context) {
        started = true;
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        if (!started) throw new IllegalStateException("startInitialization must be called first");
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
