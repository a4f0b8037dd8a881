package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** The app's plugin registrant, as Flutter generates it. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.quarotor.chatsync.ChatBackgroundSyncPlugin());
  }
}
