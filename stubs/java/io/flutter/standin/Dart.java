// Plays the Flutter app's Dart code for the stand-in of the Flutter embedding (there is no Dart
// VM here): it calls methods on the app's channels, listens to its event channels, and says what
// a Dart entry point does when an engine executes it. Used by the start (stubs/start) and tests.
package io.flutter.standin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Dart {
  private static final List<FlutterEngine> engines = new ArrayList<>();
  private static final Map<FlutterEngine, Integer> ids = new IdentityHashMap<>();
  private static final Map<String, Consumer<FlutterEngine>> entrypoints = new HashMap<>();
  private static final List<Object[]> executed = new ArrayList<>();
  private static int created;

  private Dart() {}

  /** Forgets the engines, the entry points set and those not yet run; ids start again at 1. */
  public static synchronized void reset() {
    engines.clear();
    ids.clear();
    created = 0;
    entrypoints.clear();
    executed.clear();
  }

  /** The most recently created engine not yet destroyed, or null. */
  public static synchronized FlutterEngine latestEngine() {
    return engines.isEmpty() ? null : engines.get(engines.size() - 1);
  }

  /** 1 for the first engine created (since reset), 2 for the next ... */
  public static synchronized int id(FlutterEngine engine) {
    Integer id = ids.get(engine);
    return id == null ? 0 : id;
  }

  /** Calls method on channel of engine; the answer comes later, on the app's thread. */
  public static Answer invoke(FlutterEngine engine, String channel, String method, Object arguments) {
    Answer answer = new Answer(channel, method);
    messenger(engine).send(channel, method, arguments, answer);
    return answer;
  }

  public static Answer invoke(String channel, String method, Object arguments) {
    return invoke(latestEngine(), channel, method, arguments);
  }

  /** Listens to an event channel; the events are collected in the returned Events. */
  public static Events listen(FlutterEngine engine, String channel, Object arguments) {
    Events events = new Events(engine, channel);
    messenger(engine).listen(channel, arguments, events);
    return events;
  }

  /** What the Dart entry point `name` does when an engine executes it (null: nothing). */
  public static synchronized void onEntrypoint(String name, Consumer<FlutterEngine> body) {
    if (body == null) entrypoints.remove(name);
    else entrypoints.put(name, body);
  }

  /**
   * Runs on the caller's thread the entry points that engines executed since the last call, as
   * Dart would run them after the platform's call to executeDartEntrypoint returned. Returns
   * "name@engineId" for each, with " (not set)" when no body was given for the name.
   */
  public static List<String> runEntrypoints() {
    List<Object[]> due;
    synchronized (Dart.class) {
      due = new ArrayList<>(executed);
      executed.clear();
    }
    List<String> ran = new ArrayList<>();
    for (Object[] item : due) {
      FlutterEngine engine = (FlutterEngine) item[0];
      String name = (String) item[1];
      Consumer<FlutterEngine> body;
      synchronized (Dart.class) {
        body = entrypoints.get(name);
      }
      ran.add(name + "@" + id(engine) + (body == null ? " (not set)" : ""));
      if (body != null) body.accept(engine);
    }
    return ran;
  }

  // ---- hooks of the stand-in engine ----

  public static synchronized void engineCreated(FlutterEngine engine) {
    engines.add(engine);
    ids.put(engine, ++created);
  }

  public static synchronized void engineDestroyed(FlutterEngine engine) {
    engines.remove(engine);
  }

  public static synchronized void entrypointExecuted(FlutterEngine engine, String name) {
    executed.add(new Object[] {engine, name});
  }

  private static Messenger messenger(FlutterEngine engine) {
    if (engine == null) throw new IllegalStateException("no Flutter engine");
    BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
    return Messenger.of(messenger);
  }

  /** The answer to one method call. */
  public static final class Answer {
    public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED, MISSING_PLUGIN }

    public final String channel;
    public final String method;
    private Kind kind;
    private Object value;
    private String code;
    private String message;
    private Object details;
    private final List<Consumer<Answer>> callbacks = new ArrayList<>();

    Answer(String channel, String method) {
      this.channel = channel;
      this.method = method;
    }

    void complete(Kind kind, Object value, String code, String message, Object details) {
      List<Consumer<Answer>> due;
      synchronized (this) {
        this.kind = kind;
        this.value = value;
        this.code = code;
        this.message = message;
        this.details = details;
        due = new ArrayList<>(callbacks);
        notifyAll();
      }
      for (Consumer<Answer> callback : due) callback.accept(this);
    }

    /** Runs callback once answered (at once when already answered). */
    public void whenDone(Consumer<Answer> callback) {
      synchronized (this) {
        if (kind == null) {
          callbacks.add(callback);
          return;
        }
      }
      callback.accept(this);
    }

    public synchronized boolean isDone() { return kind != null; }
    public synchronized Kind kind() { return kind; }
    /** The success value. */
    public synchronized Object value() { return value; }
    public synchronized String code() { return code; }
    public synchronized String message() { return message; }
    public synchronized Object details() { return details; }
  }

  /** The events of one listen() on an event channel. */
  public static final class Events {
    public final String channel;
    /** The answer to the listen itself (success, error or missing plugin). */
    public final Answer listening;
    private final FlutterEngine engine;
    private final List<Object> received = new ArrayList<>();
    private final List<Consumer<Object>> callbacks = new ArrayList<>();
    private boolean active = true;

    Events(FlutterEngine engine, String channel) {
      this.engine = engine;
      this.channel = channel;
      this.listening = new Answer(channel, "listen");
    }

    void event(Object event) {
      List<Consumer<Object>> due;
      synchronized (this) {
        received.add(event);
        due = new ArrayList<>(callbacks);
      }
      for (Consumer<Object> callback : due) callback.accept(event);
    }

    synchronized boolean active() { return active; }

    /** Runs callback for each later event. */
    public synchronized void onEvent(Consumer<Object> callback) { callbacks.add(callback); }

    /** The events so far. */
    public synchronized List<Object> received() { return new ArrayList<>(received); }

    /** Stops listening: later events are dropped; the stream handler's onCancel runs. */
    public void cancel() {
      synchronized (this) {
        if (!active) return;
        active = false;
      }
      messenger(engine).cancel(channel, null);
    }
  }
}
