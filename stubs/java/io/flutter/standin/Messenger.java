// Stands in for the Flutter embedding: the engine's messenger (the BinaryMessenger of one
// engine). It keeps that engine's channel handlers and carries calls and events between them and
// io.flutter.standin.Dart, which plays the app's Dart code. Values pass as Java objects, copied
// and checked as Flutter's standard codec would carry them (no byte encoding).
package io.flutter.standin;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Messenger implements BinaryMessenger {
  private final Map<String, Object[]> methodHandlers = new ConcurrentHashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
  private volatile boolean destroyed;

  public static Messenger of(BinaryMessenger messenger) {
    if (messenger instanceof Messenger) return (Messenger) messenger;
    throw new IllegalArgumentException("not a stand-in engine's messenger: " + messenger);
  }

  @Override
  public TaskQueue makeBackgroundTaskQueue() {
    return new Queue();
  }

  /** A serial queue on a background thread (which ends when idle). */
  private static final class Queue implements TaskQueue {
    final ExecutorService executor = new ThreadPoolExecutor(
        0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
          Thread thread = new Thread(runnable, "flutter-background-task-queue");
          thread.setDaemon(true);
          return thread;
        });
  }

  public void setMethodCallHandler(
      String channel, MethodChannel.MethodCallHandler handler, TaskQueue queue) {
    if (handler == null) methodHandlers.remove(channel);
    else methodHandlers.put(channel, new Object[] {handler, queue});
  }

  public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streamHandlers.remove(channel);
    else streamHandlers.put(channel, handler);
  }

  /** The engine was destroyed: no handler is reached any more. */
  public void destroy() {
    destroyed = true;
  }

  // ---- the Dart side's end (used by io.flutter.standin.Dart) ----

  void send(String channel, String method, Object arguments, Dart.Answer answer) {
    final MethodCall call = new MethodCall(method, copy(arguments));
    Object[] entry = destroyed ? null : methodHandlers.get(channel);
    Runnable delivery = () -> {
      Object[] current = destroyed ? null : methodHandlers.get(channel);
      if (current == null) {
        answer.complete(Dart.Answer.Kind.MISSING_PLUGIN, null, null, null, null);
        return;
      }
      Reply reply = new Reply(answer);
      try {
        ((MethodChannel.MethodCallHandler) current[0]).onMethodCall(call, reply);
      } catch (RuntimeException error) {
        // As in Flutter, an exception thrown by a handler becomes an "error" answer.
        System.err.println("Failed to handle method call " + channel + "." + method);
        error.printStackTrace();
        if (reply.done.compareAndSet(false, true)) {
          answer.complete(Dart.Answer.Kind.ERROR, null, "error", error.getMessage(), null);
        }
      }
    };
    if (entry != null && entry[1] instanceof Queue) ((Queue) entry[1]).executor.execute(delivery);
    else new Handler(Looper.getMainLooper()).post(delivery);
  }

  /** Flutter carries an event channel's listen and cancel as calls on the main thread. */
  void listen(String channel, Object arguments, Dart.Events events) {
    final Object args = copy(arguments);
    new Handler(Looper.getMainLooper()).post(() -> {
      EventChannel.StreamHandler handler = destroyed ? null : streamHandlers.get(channel);
      if (handler == null) {
        events.listening.complete(Dart.Answer.Kind.MISSING_PLUGIN, null, null, null, null);
        return;
      }
      try {
        handler.onListen(args, event -> {
          if (!destroyed && events.active()) events.event(copy(event));
        });
        events.listening.complete(Dart.Answer.Kind.SUCCESS, null, null, null, null);
      } catch (RuntimeException error) {
        events.listening.complete(Dart.Answer.Kind.ERROR, null, "error", error.getMessage(), null);
      }
    });
  }

  void cancel(String channel, Object arguments) {
    final Object args = copy(arguments);
    new Handler(Looper.getMainLooper()).post(() -> {
      EventChannel.StreamHandler handler = destroyed ? null : streamHandlers.get(channel);
      if (handler != null) handler.onCancel(args);
    });
  }

  private static final class Reply implements MethodChannel.Result {
    final AtomicBoolean done = new AtomicBoolean();
    final Dart.Answer answer;

    Reply(Dart.Answer answer) {
      this.answer = answer;
    }

    private void once() {
      if (!done.compareAndSet(false, true)) throw new IllegalStateException("Reply already submitted");
    }

    @Override
    public void success(Object result) {
      Object value = copy(result);
      once();
      answer.complete(Dart.Answer.Kind.SUCCESS, value, null, null, null);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      Object details = copy(errorDetails);
      once();
      answer.complete(Dart.Answer.Kind.ERROR, null, errorCode, errorMessage, details);
    }

    @Override
    public void notImplemented() {
      once();
      answer.complete(Dart.Answer.Kind.NOT_IMPLEMENTED, null, null, null, null);
    }
  }

  /**
   * A copy of value as it arrives on the other side of Flutter's standard codec (Float becomes
   * Double, Short/Byte become Integer, arrays are copied); any other type throws
   * IllegalArgumentException, as the codec does.
   */
  static Object copy(Object value) {
    if (value == null || value instanceof Boolean || value instanceof String
        || value instanceof Integer || value instanceof Long || value instanceof Double
        || value instanceof BigInteger) {
      return value;
    }
    if (value instanceof Short || value instanceof Byte) return ((Number) value).intValue();
    if (value instanceof Float) return ((Float) value).doubleValue();
    if (value instanceof byte[]) return ((byte[]) value).clone();
    if (value instanceof int[]) return ((int[]) value).clone();
    if (value instanceof long[]) return ((long[]) value).clone();
    if (value instanceof float[]) return ((float[]) value).clone();
    if (value instanceof double[]) return ((double[]) value).clone();
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) list.add(copy(item));
      return list;
    }
    if (value instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
        map.put(copy(item.getKey()), copy(item.getValue()));
      }
      return map;
    }
    throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '"
        + value.getClass() + "'");
  }
}
