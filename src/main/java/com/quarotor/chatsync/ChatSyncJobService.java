/*
 * Runs a scheduled chat sync by starting a headless Flutter engine on the Dart entrypoint
 * "chatSyncRetryMain" and waiting for Dart to call "complete" on "quarotor/chat_sync_job". It then
 * ends the job and asks for a reschedule if Dart reported failure or the shared generation counter
 * changed since the job started. A 110-second timeout, or any startup exception, also ends the job
 * with a reschedule. Every exit path goes through cleanup, which destroys the engine and clears
 * params.
 */
package com.quarotor.chatsync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

public final class ChatSyncJobService extends JobService {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeout = () -> {
    finish(true);
  };

  private JobParameters params;
  private FlutterEngine engine;
  private long generation;

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    params = jobParameters;
    generation = ChatBackgroundSyncPlugin.generation(this);
    // Posted on the main looper, and removed again in cleanup.
    handler.postDelayed(timeout, 110_000);
    try {
      final FlutterLoader loader = FlutterInjector.instance().flutterLoader();
      loader.startInitialization(getApplicationContext());
      loader.ensureInitializationCompleteAsync(getApplicationContext(), null, handler, () -> {
        // Null params means the job was stopped or finished before initialization completed, so no
        // engine is started.
        if (params == null) return;
        try {
          engine = new FlutterEngine(getApplicationContext());
          final MethodChannel channel =
              new MethodChannel(
                  engine.getDartExecutor().getBinaryMessenger(),
                  "quarotor/chat_sync_job");
          channel.setMethodCallHandler((call, result) -> {
            if (!call.method.equals("complete")) {
              result.notImplemented();
              return;
            }
            // Reschedule when Dart reports failure or a newer schedule request came in.
            final boolean moreWork =
                !Boolean.TRUE.equals(call.arguments)
                    || generation != ChatBackgroundSyncPlugin.generation(this);
            result.success(null);
            // Posted so the reply is sent before the engine is destroyed.
            handler.post(() -> finish(moreWork));
          });
          engine.getDartExecutor()
              .executeDartEntrypoint(
                  new DartExecutor.DartEntrypoint(
                      loader.findAppBundlePath(), "chatSyncRetryMain"));
        } catch (RuntimeException ignored) {
          finish(true);
        }
      });
    } catch (RuntimeException ignored) {
      finish(true);
    }
    // Keeps the job running until jobFinished is called.
    return true;
  }

  private void finish(boolean reschedule) {
    // Captured before cleanup clears params, so a later timeout or a second complete call does not
    // call jobFinished again.
    final JobParameters current = params;
    cleanup();
    if (current != null) jobFinished(current, reschedule);
  }

  private void cleanup() {
    params = null;
    handler.removeCallbacks(timeout);
    if (engine != null) {
      engine.destroy();
      engine = null;
    }
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    cleanup();
    // Asks the system to run the job again after it was stopped.
    return true;
  }

  @Override
  public void onDestroy() {
    cleanup();
    super.onDestroy();
  }
}
