// Stand-in for Flutter's FlutterEngine: runs no Dart code, it only carries the Dart executor
// whose messenger joins the app's method channels to the Dart side (the start and the tests).
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Needs no Context, unlike Flutter's constructors.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
