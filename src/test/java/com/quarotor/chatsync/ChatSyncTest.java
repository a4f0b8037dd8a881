/*
 * Drives the quarotor/chat_sync channel on the engine MainActivity creates, then runs the
 * scheduled job by calling ChatSyncJobService.onStartJob directly, with the job's Dart entry point
 * played by a body given to Dart.onEntrypoint. Dart keeps its engines and entry points in static
 * state, so every test starts by resetting it. Channel answers and entry points run only when pump
 * turns the main looper and Dart.runEntrypoints, so each helper pumps until its condition holds
 * and fails after 10 s of wall time.
 */
package com.quarotor.chatsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import com.example.cvadeal_mobile.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.standin.Dart;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/**
 * quarotor/chat_sync as the app joins it (MainActivity's engine, the plugin registered by
 * GeneratedPluginRegistrant), and the job run as Android runs it, the Dart entry point played.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {
  /**
   * runJob attaches its body under this name, so it must match the entry point the job's engine
   * executes; otherwise the body never runs and runJob waits until its 10 s limit.
   */
  private static final String ENTRY = "chatSyncRetryMain";
  private final Application app = RuntimeEnvironment.getApplication();
  private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
  /**
   * The activity's engine, which sends schedule calls, including one made while a job runs.
   */
  private FlutterEngine main;

  @Before
  public void launch() {
    // Clears engines and entry points left by an earlier test, so latestEngine below returns this
    // activity's engine.
    Dart.reset();
    Robolectric.buildActivity(MainActivity.class).setup();
    main = Dart.latestEngine();
  }

  @Test
  public void scheduleLeavesOnePendingJobWhoseDartRunFinishesIt() {
    assertEquals(true, schedule());
    JobInfo job = scheduler.getPendingJob(704301);
    assertEquals(ChatSyncJobService.class.getName(), job.getService().getClassName());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    assertTrue(job.isPersisted());
    assertEquals(30_000, job.getMinLatencyMillis());
    assertEquals(30_000, job.getInitialBackoffMillis());
    assertEquals(JobInfo.BACKOFF_POLICY_EXPONENTIAL, job.getBackoffPolicy());
    // A second schedule must raise this counter by exactly one and still leave one pending job, so
    // it replaces the first job rather than adding another.
    long generation = ChatBackgroundSyncPlugin.generation(app);

    assertEquals(true, schedule());
    assertEquals(generation + 1, ChatBackgroundSyncPlugin.generation(app));
    assertEquals(1, scheduler.getAllPendingJobs().size());

    ShadowJobService run = runJob(engine -> complete(engine, true));
    assertTrue(run.getIsJobFinished());
    assertFalse(run.getIsRescheduleNeeded());
  }

  @Test
  public void aFailedRunOrAScheduleDuringTheRunReschedules() {
    schedule();
    ShadowJobService failed = runJob(engine -> complete(engine, false));
    assertTrue(failed.getIsJobFinished());
    assertTrue(failed.getIsRescheduleNeeded());

    // A schedule during the run raises the generation, so the test expects a reschedule even
    // though the run reports success.
    ShadowJobService overtaken = runJob(engine -> {
      Dart.invoke(main, "quarotor/chat_sync", "schedule", null);
      complete(engine, true);
    });
    assertTrue(overtaken.getIsJobFinished());
    assertTrue(overtaken.getIsRescheduleNeeded());
  }

  @Test
  public void aRunThatNeverCompletesIsFinishedAfter110Seconds() {
    schedule();
    // The body never calls complete, so only the timeout can finish the job: it is not finished
    // after 109 999 ms, and the next 1 ms reaches 110 000 ms and finishes it with a reschedule.
    ShadowJobService run = runJob(engine -> {});
    ShadowLooper.idleMainLooper(109_999, TimeUnit.MILLISECONDS);
    assertFalse(run.getIsJobFinished());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertTrue(run.getIsJobFinished());
    assertTrue(run.getIsRescheduleNeeded());
  }

  private Object schedule() {
    // The answer arrives later on the main looper, and value() is null unless it was a success.
    Dart.Answer answer = Dart.invoke(main, "quarotor/chat_sync", "schedule", null);
    pump(answer::isDone);
    return answer.value();
  }

  private static void complete(FlutterEngine engine, boolean ok) {
    // Nothing waits for this answer; the surrounding pump or looper idling delivers it.
    Dart.invoke(engine, "quarotor/chat_sync_job", "complete", ok);
  }

  /**
   * Android runs the pending job: a new ChatSyncJobService gets onStartJob; then the main looper
   * and the Dart entry point (played by dart) run until the job finishes or the entry point has
   * run and nothing is left to do now.
   */
  private ShadowJobService runJob(Consumer<FlutterEngine> dart) {
    // A one-element array lets the lambda set the flag.
    boolean[] ran = {false};
    // The body is set before the job starts because runEntrypoints looks it up only when the
    // executed entry point runs.
    Dart.onEntrypoint(ENTRY, engine -> {
      ran[0] = true;
      dart.accept(engine);
    });
    JobInfo info = scheduler.getPendingJob(ChatBackgroundSyncPlugin.JOB_ID);
    ChatSyncJobService service =
        Robolectric.buildService(ChatSyncJobService.class).create().get();
    JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(),
        info.getTransientExtras(), null, 0, false, false, false, null, null, null);
    // true means the work goes on asynchronously until jobFinished is called.
    assertTrue(service.onStartJob(params));
    ShadowJobService shadow = shadowOf(service);
    // A delayed task such as the 110 s timeout is not due yet, so the looper counts as idle and
    // the wait ends.
    pump(() -> shadow.getIsJobFinished() || ran[0] && shadowOf(android.os.Looper.getMainLooper()).isIdle());
    return shadow;
  }

  private static void pump(BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      // The looper runs first so that posted callbacks can execute the entry point, which
      // runEntrypoints then runs in the same pass.
      ShadowLooper.idleMainLooper();
      Dart.runEntrypoints();
      if (done.getAsBoolean()) return;
    }
    throw new AssertionError("nothing happened in 10 s");
  }
}
