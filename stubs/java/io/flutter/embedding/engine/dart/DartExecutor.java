// Stands in for the Flutter embedding: DartExecutor. Executing an entry point hands its name to
// io.flutter.standin.Dart, which plays the app's Dart code.
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.standin.Dart;
import io.flutter.standin.Messenger;

public final class DartExecutor {
  private final FlutterEngine engine;
  private final Messenger messenger = new Messenger();

  public DartExecutor(FlutterEngine engine) {
    this.engine = engine;
  }

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }

  public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    Dart.entrypointExecuted(engine, entrypoint.dartEntrypointFunctionName);
  }

  public static final class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }
  }
}
