// Stands in for the Flutter embedding (no Flutter engine in this build): FlutterInjector,
// with the one member the app calls (ChatSyncJobService).
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
  private static final FlutterInjector INSTANCE = new FlutterInjector();
  private final FlutterLoader loader = new FlutterLoader();

  private FlutterInjector() {}

  public static FlutterInjector instance() {
    return INSTANCE;
  }

  public FlutterLoader flutterLoader() {
    return loader;
  }
}
