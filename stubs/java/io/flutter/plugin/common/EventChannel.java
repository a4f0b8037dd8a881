// Stands in for the Flutter embedding: EventChannel, with the members the app calls. Dart's
// listen/cancel (io.flutter.standin.Dart) reach the stream handler on the Android main thread.
package io.flutter.plugin.common;

import io.flutter.standin.Messenger;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** handler may be null: removes the handler. */
  public void setStreamHandler(StreamHandler handler) {
    Messenger.of(messenger).setStreamHandler(name, handler);
  }

  public interface StreamHandler {
    /** arguments may be null. */
    void onListen(Object arguments, EventSink events);

    /** arguments may be null. */
    void onCancel(Object arguments);
  }

  public interface EventSink {
    /** event may be null. */
    void success(Object event);
  }
}
