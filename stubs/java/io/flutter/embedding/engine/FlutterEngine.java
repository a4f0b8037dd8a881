// Stands in for the Flutter embedding: FlutterEngine, with the members the app calls. The
// engine's messenger delivers channel calls between the app and io.flutter.standin.Dart, which
// plays the app's Dart code.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.standin.Dart;
import io.flutter.standin.Messenger;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final Context applicationContext;
  private final DartExecutor dartExecutor;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final PluginRegistry registry = this::attach;

  public FlutterEngine(Context context) {
    applicationContext = context.getApplicationContext();
    dartExecutor = new DartExecutor(this);
    Dart.engineCreated(this);
  }

  public PluginRegistry getPlugins() {
    return registry;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  /** Detaches the plugins and stops delivering messages. */
  public void destroy() {
    for (FlutterPlugin plugin : new ArrayList<>(plugins)) plugin.onDetachedFromEngine(binding());
    plugins.clear();
    ((Messenger) dartExecutor.getBinaryMessenger()).destroy();
    Dart.engineDestroyed(this);
  }

  private void attach(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding());
  }

  private FlutterPlugin.FlutterPluginBinding binding() {
    return new FlutterPlugin.FlutterPluginBinding(
        applicationContext, dartExecutor.getBinaryMessenger());
  }
}
