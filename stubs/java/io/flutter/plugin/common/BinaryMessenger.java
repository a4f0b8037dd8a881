// Stands in for the Flutter embedding: BinaryMessenger, with the members the app calls. The
// stand-in's messenger is io.flutter.standin.Messenger; values pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** A queue whose handlers run in order on a background thread. */
  TaskQueue makeBackgroundTaskQueue();

  interface TaskQueue {}
}
