// Stands in for the Flutter embedding: FlutterActivity, with the members the app calls.
// onCreate creates the engine and lets configureFlutterEngine register the channels; there is
// no Flutter view.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  public FlutterActivity() {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new FlutterEngine(this);
    configureFlutterEngine(engine);
  }

  /** The default registers the app's plugins, as Flutter does. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
  }

  /** data may be null. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    if (engine != null) {
      engine.destroy();
      engine = null;
    }
    super.onDestroy();
  }
}
