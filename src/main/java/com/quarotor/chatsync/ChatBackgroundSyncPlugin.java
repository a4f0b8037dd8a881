/*
 * Exposes a "schedule" call on the "quarotor/chat_sync" Flutter channel that queues background
 * chat sync through JobScheduler. Each call raises a generation counter stored in shared
 * preferences, and then schedules a persisted job for ChatSyncJobService unless one is already
 * pending. The job service reads the same counter to tell whether new requests arrived while it
 * ran.
 */
package com.quarotor.chatsync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public final class ChatBackgroundSyncPlugin implements FlutterPlugin {
  static final int JOB_ID = 704301;

  private MethodChannel channel;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("chat_sync_scheduler", Context.MODE_PRIVATE);
  }

  static long generation(Context context) {
    return prefs(context).getLong("generation", 0L);
  }

  /**
   * Synchronized so the counter bump and the pending-job check are not interleaved by concurrent
   * callers.
   */
  static synchronized boolean schedule(Context context) {
    // Bumping the generation tells a running job that new work arrived after it started.
    prefs(context).edit().putLong("generation", generation(context) + 1).commit();
    final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    JobInfo pending = scheduler.getPendingJob(JOB_ID);
    // A job that is still pending reads the generation only when it starts, so the bump alone
    // covers this request.
    if (pending != null) return true;
    JobInfo request =
        new JobInfo.Builder(JOB_ID, new ComponentName(context, ChatSyncJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setMinimumLatency(30_000)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build();
    // Answers false when JobScheduler rejects the request.
    return scheduler.schedule(request) == JobScheduler.RESULT_SUCCESS;
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    final Context context = binding.getApplicationContext();
    channel = new MethodChannel(binding.getBinaryMessenger(), "quarotor/chat_sync");
    channel.setMethodCallHandler((call, result) -> {
      if (!call.method.equals("schedule")) {
        result.notImplemented();
        return;
      }
      try {
        result.success(schedule(context));
      } catch (RuntimeException error) {
        // Only the exception class name is sent to Dart; the message is dropped.
        result.error("schedule", error.getClass().getSimpleName(), null);
      }
    });
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Assumes the engine was attached first; otherwise channel is null here.
    channel.setMethodCallHandler(null);
    channel = null;
  }
}
