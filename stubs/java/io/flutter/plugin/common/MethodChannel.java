// Stands in for the Flutter embedding: MethodChannel, with the members the app calls. Calls come
// from io.flutter.standin.Dart through the engine's messenger; a handler set with a background
// TaskQueue runs on that queue's thread, any other on the Android main thread.
package io.flutter.plugin.common;

import io.flutter.standin.Messenger;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final BinaryMessenger.TaskQueue taskQueue;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this(messenger, name, StandardMethodCodec.INSTANCE, null);
  }

  /** taskQueue may be null (main thread). */
  public MethodChannel(
      BinaryMessenger messenger, String name, MethodCodec codec, BinaryMessenger.TaskQueue taskQueue) {
    this.messenger = messenger;
    this.name = name;
    this.taskQueue = taskQueue;
  }

  /** handler may be null: removes the handler. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    Messenger.of(messenger).setMethodCallHandler(name, handler, taskQueue);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** Answered once; answering again throws IllegalStateException. */
  public interface Result {
    /** result may be null. */
    void success(Object result);

    /** errorMessage and errorDetails may be null. */
    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
