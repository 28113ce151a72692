/* Stand-in for Flutter's DartExecutor (the engine is not in this repo): holds the engine's messenger and notes the Dart entry point it was asked to run. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

public final class DartExecutor {
    public static final class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private final BinaryMessenger messenger = new BinaryMessenger();
    private DartEntrypoint executed;

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint, List<String> args) {
        executed = entrypoint;
    }

    /** The entry point that was run, or null: the Dart side of a headless engine starts there. */
    public DartEntrypoint getExecuted() {
        return executed;
    }
}
