// Stands in for the Flutter embedding: the engine's plugin registry (getPlugins().add).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  /** Attaches the plugin to the engine: calls its onAttachedToEngine. */
  void add(FlutterPlugin plugin);
}
