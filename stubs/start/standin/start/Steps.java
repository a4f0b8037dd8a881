// The start's step player: plays a file of steps (a JSON array) against the app under
// Robolectric, doing the Dart side's part (through io.flutter.standin.Dart) and the device's
// part, and prints every answer and event, one line each. Step kinds (README of the start):
//   {"call":"quarotor/orki_voice","method":"status","args":{...},"timeout":30000}
//       args may use "$last" (the last success value) or "$last.field" (a field of it)
//       "keep":"grant" keeps the call's success value; later args may use "$grant"
//       "on":"main" calls on MainActivity's engine (inside a dart step's "then": not its engine)
//       strings starting "$files" or "$cache" begin with the app's files or cache folder
//   {"listen":"quarotor/orki_voice_profile_progress","args":...}
//   {"credential":true|false}          answers the device-credential screen MainActivity opened
//   {"secureLock":true|false}          the device has (not) a secure lock screen
//   {"microphone":"a.wav","says":"…"}  16 kHz mono PCM16 WAV, then silence, in real time from now for
//                                      the AudioRecords recording (none: from the next one's first
//                                      read); "says" goes to the speech-to-text stand-in
//   {"wait":500}                       lets 500 ms pass (real time; the app's clock follows)
//   {"service":true}                   Android runs the services the app started (and stops stopped ones)
//   {"job":704301,"timeout":30000}     the job scheduler runs that pending job
//   {"jobs":true}                      prints the pending jobs and their constraints
//   {"backend":true}                   prints what the stand-in servers received since the last such step
//   {"file":"tiny.pdf","to":"$files/chat/tiny.pdf"}  copies a file (beside the step file) there
//   {"dart":"chatSyncRetryMain","then":[steps]}  what that Dart entry point does, on its engine
//   {"launch":"com.example.cvadeal_mobile.orki.OrkiLocalCamDiagnosticActivity"}
// Each line Orki begins to speak is printed with its source: Orki says [fixed|personal|server|tts] "…"
// (a fixed clip of the assets, a personal clip the app recorded, the server's voice, Android's
// TextToSpeech).
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.media.AudioRecord;
import android.speech.tts.TextToSpeech;
import com.example.cvadeal_mobile.MainActivity;
import com.example.cvadeal_mobile.orki.OrkiPersonalPhrases;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.standin.Dart;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Steps {
  static final long TIMEOUT_MS = 30_000;

  private final ActivityController<MainActivity> main;
  private final FlutterEngine engine;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
  private final List<Dart.Answer> onScreen = Collections.synchronizedList(new ArrayList<>());
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private final Microphone microphone = new Microphone();
  private final Map<DataSource, String> clips;
  private final Map<String, String> fixed = new LinkedHashMap<>();
  private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
  private volatile android.media.AudioTrack speaking;
  private TextToSpeech tts;
  private int ttsSaid;
  private volatile Object last;
  private final Map<String, Object> kept = new ConcurrentHashMap<>();
  private int backendSeen;
  private File dir = new File(".");
  private long pumpedAt = System.nanoTime();
  private int startId;

  private Steps(ActivityController<MainActivity> main, Map<DataSource, String> clips) {
    this.main = main;
    this.engine = Dart.latestEngine();
    this.clips = clips;
    ShadowAudioRecord.setSourceProvider(microphone);
    try (java.io.InputStream in = app.getAssets().open("orki/fixed/manifest.json")) {
      JSONArray manifest = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("clips");
      for (int i = 0; i < manifest.length(); i++) {
        JSONObject clip = manifest.getJSONObject(i);
        fixed.put("orki/fixed/" + clip.getString("file"), clip.getString("text"));
      }
    } catch (java.io.IOException | JSONException e) {
      throw new IllegalStateException(e);
    }
    // The device's media player also plays the personal clips (32 kbps, as the assets').
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      String line = personal(source);
      return line == null ? null
          : new ShadowMediaPlayer.MediaInfo((int) (OrkiPersonalPhrases.INSTANCE.find(app, line).length() / 4), 0);
    });
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    // The server's voice: a new AudioTrack speaks what the backend stand-in voiced last.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      if (track == speaking) return;
      speaking = track;
      print("Orki says [server] " + JSONObject.quote(String.valueOf(standin.StandIns.voiced())));
    });
  }

  /**
   * The device's media player knows every MP3 clip of the assets (each plays for its length at
   * 32 kbps). An asset's descriptor is the APK's, opened anew each time: the clip's offset in it
   * names the data source. Returns each clip's asset path by its data source.
   */
  public static Map<org.robolectric.shadows.util.DataSource, String> mediaClips() {
    Map<org.robolectric.shadows.util.DataSource, String> clips = new LinkedHashMap<>();
    android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
    List<String> folders = new ArrayList<>(List.of("orki"));
    try {
      while (!folders.isEmpty()) {
        String folder = folders.remove(0);
        for (String name : assets.list(folder)) {
          String path = folder + "/" + name;
          if (!name.endsWith(".mp3")) {
            if (!name.contains(".")) folders.add(path);
            continue;
          }
          try (android.content.res.AssetFileDescriptor fd = assets.openFd(path)) {
            org.robolectric.shadows.util.DataSource source =
                org.robolectric.shadows.util.DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                source, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (fd.getLength() / 4), 0));
            clips.put(source, path);
          }
        }
      }
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    return clips;
  }

  /** Android launches MainActivity (created, started, resumed, visible, with window focus). */
  public static Steps launch() {
    Dart.reset();
    Map<DataSource, String> clips = mediaClips();
    return new Steps(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true), clips);
  }

  public MainActivity activity() {
    return main.get();
  }

  /** MainActivity's engine. */
  public FlutterEngine engine() {
    return engine;
  }

  /** Every line printed so far. */
  public List<String> lines() {
    return new ArrayList<>(lines);
  }

  /** Plays steps (paths relative to the working directory); returns the lines they printed. */
  public List<String> play(String json) {
    return play(json, new File("."));
  }

  /** Plays steps, resolving WAV paths against dir; returns the lines they printed. */
  public List<String> play(String json, File dir) {
    this.dir = dir;
    int from = lines.size();
    try {
      play(new JSONArray(json), engine, "");
    } catch (JSONException error) {
      throw new IllegalArgumentException("steps are not a JSON array: " + error.getMessage(), error);
    }
    pump(0, () -> true);
    synchronized (lines) {
      return new ArrayList<>(lines.subList(from, lines.size()));
    }
  }

  private void print(String line) {
    lines.add(line);
    System.out.println(line);
  }

  private void play(JSONArray steps, FlutterEngine target, String indent) {
    for (int i = 0; i < steps.length(); i++) {
      Object step = steps.opt(i);
      try {
        step((JSONObject) step, target, indent);
      } catch (Exception error) {
        print(indent + "step " + step + " failed: " + error);
        error.printStackTrace();
      }
    }
  }

  private void step(JSONObject s, FlutterEngine target, String indent) throws Exception {
    long timeout = s.optLong("timeout", TIMEOUT_MS);
    if (s.has("call")) {
      String name = s.getString("call") + "." + s.getString("method");
      Dart.Answer answer = Dart.invoke("main".equals(s.optString("on")) ? engine : target,
          s.getString("call"), s.getString("method"), substitute(java(s.opt("args"))));
      String keep = s.optString("keep", null);
      java.util.concurrent.CountDownLatch printed = new java.util.concurrent.CountDownLatch(1);
      answer.whenDone(done -> {
        if (done.kind() == Dart.Answer.Kind.SUCCESS) last = done.value();
        if (done.kind() == Dart.Answer.Kind.SUCCESS && keep != null && done.value() != null) kept.put(keep, done.value());
        print(indent + describe(done));
        printed.countDown();
      });
      Intent before = screen();
      // Waits for the answer's line, not only the answer: a background queue's answer is printed
      // on that queue's thread, and the next step's lines must come after it.
      pump(timeout, () -> printed.getCount() == 0 || (screen() != null && screen() != before));
      if (printed.getCount() == 0) return;
      Intent screen = screen();
      if (screen != null && screen != before) {
        onScreen.add(answer);
        print(indent + "→ " + name + ": waiting, screen open: " + screen.getAction());
      } else {
        print(indent + "→ " + name + ": no answer after " + timeout + " ms");
      }
    } else if (s.has("listen")) {
      String channel = s.getString("listen");
      Dart.Events events = Dart.listen(target, channel, substitute(java(s.opt("args"))));
      events.onEvent(event -> print(indent + "↳ " + channel + ": " + show(event)));
      events.listening.whenDone(done -> {
        if (done.kind() != Dart.Answer.Kind.SUCCESS) print(indent + describe(done));
      });
      pump(timeout, events.listening::isDone);
    } else if (s.has("credential")) {
      boolean confirmed = s.getBoolean("credential");
      ShadowActivity.IntentForResult open = shadowOf(activity()).getNextStartedActivityForResult();
      if (open == null) {
        print(indent + "credential: no screen open");
        return;
      }
      print(indent + "credential: " + (confirmed ? "confirmed" : "cancelled") + " ("
          + open.intent.getAction() + ")");
      shadowOf(activity()).receiveResult(
          open.intent, confirmed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      pump(timeout, () -> onScreen.stream().allMatch(Dart.Answer::isDone));
      onScreen.clear();
    } else if (s.has("secureLock")) {
      boolean secure = s.getBoolean("secureLock");
      KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
      shadowOf(keyguard).setIsDeviceSecure(secure);
      shadowOf(keyguard).setIsKeyguardSecure(secure);
      print(indent + "secureLock: " + secure);
    } else if (s.has("microphone")) {
      File wav = new File(s.getString("microphone"));
      if (!wav.isAbsolute()) wav = new File(dir, wav.getPath());
      short[] pcm = Microphone.wav(Files.readAllBytes(wav.toPath()));
      microphone.play(pcm);
      String says = s.optString("says", null);
      if (says != null) say(says);
      print(indent + "microphone: " + s.getString("microphone")
          + String.format(" (%.2f s)", pcm.length / 16_000.0)
          + (says == null ? "" : ", says " + JSONObject.quote(says)));
    } else if (s.has("wait")) {
      pump(s.getLong("wait"), () -> false);
    } else if (s.has("service")) {
      services(indent);
    } else if (s.has("job")) {
      job(s.getInt("job"), timeout, indent);
    } else if (s.has("jobs")) {
      jobs(indent);
    } else if (s.has("backend")) {
      List<standin.StandIns.Recorded> heard = standin.StandIns.requests();
      for (standin.StandIns.Recorded request : heard.subList(Math.min(backendSeen, heard.size()), heard.size())) {
        String body = request.body().replaceAll("\\s+", " ");
        print(indent + "backend " + request.path() + " " + body.substring(0, Math.min(200, body.length())));
      }
      backendSeen = heard.size();
    } else if (s.has("file")) {
      File from = new File(s.getString("file"));
      if (!from.isAbsolute()) from = new File(dir, from.getPath());
      File to = new File((String) substitute(s.getString("to")));
      to.getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      print(indent + "file " + s.getString("file") + " → " + s.getString("to")
          + " (" + to.length() + " bytes)");
    } else if (s.has("dart")) {
      String name = s.getString("dart");
      JSONArray then = s.optJSONArray("then");
      Dart.onEntrypoint(name, running -> {
        print(indent + "dart " + name + " runs on engine #" + Dart.id(running));
        if (then != null) play(then, running, indent + "  ");
      });
    } else if (s.has("launch")) {
      Class<? extends Activity> type = Class.forName(s.getString("launch")).asSubclass(Activity.class);
      ActivityController<? extends Activity> launched = Robolectric.buildActivity(type).create();
      // Android destroys at once an activity that finishes in onCreate.
      if (launched.get().isFinishing()) launched.destroy();
      else launched.start().postCreate(null).resume().visible().windowFocusChanged(true);
      pump(0, () -> true);
      print(indent + "launch " + type.getSimpleName() + ": "
          + (launched.get().isFinishing() ? "finished" : "running"));
    } else {
      print(indent + "unknown step " + s);
    }
  }

  // ---------------------------------------------------------------- speech-to-text stand-in
  /** The one call into the speech-to-text stand-in (stubs: standin.SpeechToTextStandIn). */
  private static void say(String text) {
    standin.SpeechToTextStandIn.say(text);
  }

  // ---------------------------------------------------------------- Android's part
  private Intent screen() {
    ShadowActivity.IntentForResult open = shadowOf(activity()).peekNextStartedActivityForResult();
    return open == null ? null : open.intent;
  }

  @SuppressWarnings("unchecked")
  private void services(String indent) throws Exception {
    boolean any = false;
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      if (service == null) {
        service = Robolectric.buildService(
            (Class<? extends Service>) Class.forName(name), intent).create();
        services.put(name, service);
      }
      service.withIntent(intent).startCommand(0, ++startId);
      pump(0, () -> true);
      print(indent + "service " + simple(name) + ": started"
          + (shadowOf(service.get()).getLastForegroundNotification() != null ? " (foreground)" : ""));
    }
    for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; any = true) {
      stop(intent.getComponent().getClassName(), "stopped", indent);
    }
    for (String name : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
        any = true;
        stop(name, "stopped itself", indent);
      }
    }
    if (!any) print(indent + "service: none started or stopped");
  }

  private void stop(String name, String how, String indent) {
    ServiceController<? extends Service> service = services.remove(name);
    if (service != null) service.destroy();
    print(indent + "service " + simple(name) + ": " + how + (service == null ? " (not running)" : ""));
  }

  private void jobs(String indent) {
    List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
    if (pending.isEmpty()) print(indent + "jobs: none pending");
    for (JobInfo info : pending) {
      print(indent + "job " + info.getId() + " pending (" + simple(info.getService().getClassName())
          + "): network " + new String[] {"none", "any", "unmetered", "not roaming", "cellular"}[
              Math.min(Math.max(info.getNetworkType(), 0), 4)] + ", persisted " + info.isPersisted()
          + ", min latency " + info.getMinLatencyMillis() + " ms, backoff "
          + (info.getBackoffPolicy() == JobInfo.BACKOFF_POLICY_EXPONENTIAL ? "exponential" : "linear")
          + " from " + info.getInitialBackoffMillis() + " ms");
    }
  }

  private void job(int id, long timeout, String indent) throws Exception {
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    JobInfo info = scheduler.getPendingJob(id);
    if (info == null) {
      print(indent + "job " + id + ": not scheduled");
      return;
    }
    String name = info.getService().getClassName();
    ServiceController<? extends JobService> controller =
        Robolectric.buildService(Class.forName(name).asSubclass(JobService.class)).create();
    JobService service = controller.get();
    JobParameters params = new JobParameters(null, null, id, info.getExtras(),
        info.getTransientExtras(), null, 0, false, false, false, null, null, null);
    boolean running = service.onStartJob(params);
    print(indent + "job " + id + " (" + simple(name) + "): onStartJob " + running);
    if (running && !pump(timeout, () -> shadowOf(service).getIsJobFinished())) {
      print(indent + "job " + id + ": still running after " + timeout + " ms");
      return;
    }
    // A job that finished without asking to be rescheduled is no longer pending.
    boolean reschedule = running && shadowOf(service).getIsRescheduleNeeded();
    if (!reschedule) scheduler.cancel(id);
    controller.destroy();
    print(indent + "job " + id + ": finished, reschedule " + reschedule);
  }

  /**
   * Lets time pass until done says so or ms (real time) have passed: runs the main looper (its
   * clock follows real time) and the Dart entry points engines executed. True when done.
   */
  private boolean pump(long ms, BooleanSupplier done) {
    long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
    while (true) {
      spoken();
      long now = System.nanoTime();
      ShadowLooper.idleMainLooper(TimeUnit.NANOSECONDS.toMillis(now - pumpedAt), TimeUnit.MILLISECONDS);
      pumpedAt += TimeUnit.MILLISECONDS.toNanos(TimeUnit.NANOSECONDS.toMillis(now - pumpedAt));
      for (String ran : Dart.runEntrypoints()) {
        if (ran.endsWith("(not set)")) print("dart " + ran);
      }
      if (done.getAsBoolean()) return true;
      if (System.nanoTime() >= end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  /**
   * Prints the lines Orki began to speak from a media clip or Android's TextToSpeech. Looked at
   * before the main looper runs, which is where a started clip completes.
   */
  private void spoken() {
    synchronized (players) {
      for (Iterator<ShadowMediaPlayer> each = players.iterator(); each.hasNext(); ) {
        ShadowMediaPlayer player = each.next();
        ShadowMediaPlayer.State state = player.getState();
        if (state == ShadowMediaPlayer.State.STARTED) {
          String asset = clips.get(player.getDataSource());
          String line = asset != null ? fixed.get(asset) : personal(player.getDataSource());
          if (line != null) print("Orki says [" + (asset != null ? "fixed" : "personal") + "] " + JSONObject.quote(line));
        }
        if (state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.END) each.remove();
      }
    }
    TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (last != tts) {
      tts = last;
      ttsSaid = 0;
    }
    List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    while (ttsSaid < said.size()) print("Orki says [tts] " + JSONObject.quote(said.get(ttsSaid++)));
  }

  /** The line of a personal clip: the app's file for a line that the backend stand-in voiced. */
  private String personal(DataSource source) {
    for (standin.StandIns.Recorded request : standin.StandIns.requests()) {
      if (!request.path().equals("/api/orki/speak")) continue;
      String line;
      try {
        line = new JSONObject(request.body()).optString("text");
      } catch (JSONException e) {
        continue;
      }
      File file = OrkiPersonalPhrases.INSTANCE.find(app, line);
      if (file != null && DataSource.toDataSource(file.getAbsolutePath()).equals(source)) return line;
    }
    return null;
  }

  // ---------------------------------------------------------------- values
  /** JSON as Flutter's codec delivers it: Map, List, String, Integer/Long, Double, Boolean, null. */
  static Object java(Object json) throws JSONException {
    if (json == null || json == JSONObject.NULL) return null;
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, java(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(java(((JSONArray) json).get(i)));
      return list;
    }
    return json;
  }

  @SuppressWarnings("unchecked")
  private Object substitute(Object value) {
    if (value instanceof String && ((String) value).startsWith("$last")) {
      String field = ((String) value).substring(5);
      if (field.isEmpty()) return last;
      if (last instanceof String && ((String) last).startsWith("{")) { // a JSON answer, as Dart decodes it
        try {
          return new JSONObject((String) last).opt(field.substring(1));
        } catch (JSONException e) {
          return null;
        }
      }
      return last instanceof Map ? ((Map<?, ?>) last).get(field.substring(1)) : null;
    }
    if (value instanceof String && ((String) value).matches("\\$(files|cache)(/.*)?")) {
      File folder = ((String) value).startsWith("$files") ? app.getFilesDir() : app.getCacheDir();
      return folder.getPath() + ((String) value).substring(6);
    }
    if (value instanceof String && ((String) value).startsWith("$")) {
      Object kept = this.kept.get(((String) value).substring(1));
      if (kept != null) return kept;
    }
    if (value instanceof Map) ((Map<String, Object>) value).replaceAll((k, v) -> substitute(v));
    if (value instanceof List) ((List<Object>) value).replaceAll(this::substitute);
    return value;
  }

  static String describe(Dart.Answer answer) {
    String head = "→ " + answer.channel + "." + answer.method + ": ";
    switch (answer.kind()) {
      case SUCCESS: return head + "success " + show(answer.value());
      case ERROR: return head + "error " + answer.code() + " " + show(answer.message()) + " "
          + show(answer.details());
      case NOT_IMPLEMENTED: return head + "not implemented";
      default: return head + "missing plugin (no handler on the channel)";
    }
  }

  /** One-line JSON-like form; byte[] as <N bytes> (<N bytes, PNG WxH> for a PNG), other arrays as <type[N]>. */
  static String show(Object value) {
    if (value == null) return "null";
    if (value instanceof String) return JSONObject.quote((String) value);
    if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      ByteBuffer in = ByteBuffer.wrap(bytes);
      boolean png = bytes.length >= 24 && in.getLong(0) == 0x89504E470D0A1A0AL;
      return "<" + bytes.length + " bytes" + (png ? ", PNG " + in.getInt(16) + "x" + in.getInt(20) : "") + ">";
    }
    if (value.getClass().isArray()) {
      return "<" + value.getClass().getComponentType() + "[" + java.lang.reflect.Array.getLength(value) + "]>";
    }
    StringBuilder out = new StringBuilder();
    if (value instanceof Map) {
      out.append('{');
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        if (out.length() > 1) out.append(',');
        out.append(show(String.valueOf(entry.getKey()))).append(':').append(show(entry.getValue()));
      }
      return out.append('}').toString();
    }
    if (value instanceof List) {
      out.append('[');
      for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(show(item));
      return out.append(']').toString();
    }
    return String.valueOf(value);
  }

  private static String simple(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /**
   * The device's microphone, at 16 kHz in real time. A step's clip (then silence) begins at once
   * for the records recording at that moment; with none recording, at the first read of the next
   * record. A record hears from its first read on, as the clip is then; of the audio it has not
   * read it keeps only its last bufferSizeInBytes, as a device's does. A new clip replaces the one
   * before it, also in the audio a record has not read yet.
   */
  static final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final Map<AudioRecord, Source> sources = Collections.synchronizedMap(new WeakHashMap<>());
    private final long epoch = System.nanoTime();
    private short[] clip = new short[0];
    /** The sample (counted from epoch) where the clip begins; -1 until the next record reads. */
    private long begins;

    synchronized void play(short[] pcm) {
      clip = pcm;
      begins = -1;
      synchronized (sources) {
        for (AudioRecord record : sources.keySet()) {
          if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) begins = now();
        }
      }
    }

    private long now() {
      return (System.nanoTime() - epoch) * 16_000 / 1_000_000_000L;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
      // The buffer the record was built with (Robolectric's getBufferSizeInFrames() answers 0), in
      // 16-bit mono samples.
      return sources.computeIfAbsent(record,
          key -> new Source(ReflectionHelpers.<Integer>getField(key, "mNativeBufferSizeInBytes") / 2));
    }

    /** The samples of a 16 kHz mono PCM16 WAV file. */
    static short[] wav(byte[] bytes) {
      ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      boolean format = false;
      if (bytes.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
        throw new IllegalArgumentException("not a RIFF WAVE file");
      }
      for (int at = 12; at + 8 <= bytes.length; ) {
        int id = in.getInt(at);
        int size = in.getInt(at + 4);
        if (id == 0x20746d66) { // "fmt "
          format = in.getShort(at + 8) == 1 && in.getShort(at + 10) == 1
              && in.getInt(at + 12) == 16_000 && in.getShort(at + 22) == 16;
        } else if (id == 0x61746164) { // "data"
          if (!format) break;
          short[] pcm = new short[Math.min(size, bytes.length - at - 8) / 2];
          for (int i = 0; i < pcm.length; i++) pcm[i] = in.getShort(at + 8 + 2 * i);
          return pcm;
        }
        at += 8 + size + (size & 1);
      }
      throw new IllegalArgumentException("expected a 16 kHz mono PCM16 WAV file");
    }

    final class Source implements ShadowAudioRecord.AudioRecordSource {
      private final int buffer;
      /** The next sample this record hears, counted from epoch; -1 before its first read. */
      private long at = -1;

      Source(int buffer) {
        this.buffer = buffer;
      }

      private synchronized short[] next(int wanted, boolean blocking) {
        synchronized (Microphone.this) {
          long now = now();
          if (at < 0) at = now;
          if (begins < 0) begins = now;
          at = Math.max(at, now - buffer);
        }
        long due;
        while ((due = now() - at) < wanted && blocking) {
          try {
            Thread.sleep(Math.max(1, (wanted - due) / 16));
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
        short[] out = new short[(int) Math.max(0, Math.min(wanted, due))];
        synchronized (Microphone.this) {
          for (int i = 0; i < out.length; i++) {
            long sample = at + i - begins;
            out[i] = sample >= 0 && sample < clip.length ? clip[(int) sample] : 0;
          }
        }
        at += out.length;
        return out;
      }

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        short[] samples = next(size, blocking);
        System.arraycopy(samples, 0, data, offset, samples.length);
        return samples.length;
      }

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        short[] samples = next(size / 2, blocking);
        ByteBuffer.wrap(data, offset, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer().put(samples);
        return samples.length * 2;
      }
    }
  }
}
