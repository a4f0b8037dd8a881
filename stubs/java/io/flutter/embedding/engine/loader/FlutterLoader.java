// Stands in for the Flutter embedding: FlutterLoader. There is no Dart bundle to load, so
// initialization completes at once; the callback is still posted, as Flutter does.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

public final class FlutterLoader {
  private volatile boolean started;

  public void startInitialization(Context applicationContext) {
    started = true;
  }

  /** args may be null. Posts callback on callbackHandler once loading is done. */
  public void ensureInitializationCompleteAsync(
      Context applicationContext, String[] args, Handler callbackHandler, Runnable callback) {
    if (!started) {
      throw new IllegalStateException(
          "ensureInitializationCompleteAsync must be called after startInitialization");
    }
    callbackHandler.post(callback);
  }

  public String findAppBundlePath() {
    return "flutter_assets";
  }
}
