/*
 * Runs sync as a persisted JobScheduler job under a single JOB_ID, so each schedule call replaces
 * the pending job. schedule picks the delay, and onStartJob starts IndividualSync or SyncEngine
 * with a fresh cancel token. Whichever path finishes or stops the job schedules the next run,
 * chaining one job after another.
 */
package org.dralara.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncJobService extends JobService {
  static final int JOB_ID = 7206;
  volatile boolean stopped;
  volatile BoundedHttps.CancelToken token;
  final Handler main = new Handler(Looper.getMainLooper());

  public static void schedule(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) return;
    try {
      if (IndividualParticipation.enabled(context)) {
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
            new ComponentName(context, SyncJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(30_000L)
            .setPersisted(true)
            .build());
        return;
      }
      // The discovered config is consulted only when no network config is stored, and with no
      // policy from either the job is cancelled.
      NetworkConfig.Config expected = NetworkConfig.load(context);
      DiscoveryConfig.Discovery discovered = expected == null ? DiscoveryConfig.load(context) : null;
      SyncPolicy policy = expected == null
          ? (discovered == null ? null : discovered.policy)
          : expected.policy;
      if (policy == null) {
        scheduler.cancel(JOB_ID);
        return;
      }
      long now = System.currentTimeMillis();
      SyncPolicy.Window active = policy.activeWindow(now);
      // Inside an active window the job retries after 30 seconds, unless that lands at or past the
      // window's end; then it waits for nextStart of that end. For example, with a window ending
      // 10 seconds from now, now + 30 s passes the end, so the delay runs to the next window
      // start. Outside any window it waits for nextStart(now).
      long nextStart = active == null
          ? policy.nextStart(now)
          : now + 30_000L;
      long burstEnd = active == null ? 0L : active.endMillis;
      long delay = Math.max(0L, (active != null && nextStart >= burstEnd
          ? policy.nextStart(burstEnd) : nextStart) - now);
      scheduler.schedule(new JobInfo.Builder(JOB_ID,
          new ComponentName(context, SyncJobService.class)).setRequiredNetworkType(
          JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(delay).setPersisted(true).build());
    } catch (Exception ignored) {
      // Any failure while loading the config or scheduling cancels the job rather than leaving an
      // older schedule in place.
      scheduler.cancel(JOB_ID);
    }
  }

  @Override public boolean onStartJob(JobParameters parameters) {
    stopped = false;
    BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
    this.token = token;
    AtomicBoolean completed = new AtomicBoolean(false);
    // complete runs on the main thread and acts only once, only if the job was not stopped and
    // this run's token is still current. A late callback from a cancelled run therefore cannot
    // finish or reschedule a newer one.
    Runnable complete = () -> main.post(() -> {
      if (!stopped && this.token == token && completed.compareAndSet(false, true)) {
        this.token = null;
        jobFinished(parameters, false);
        schedule(SyncJobService.this);
      }
    });
    try {
      if (IndividualParticipation.enabled(this)) {
        if (!IndividualSync.start(this, false, token, complete)) complete.run();
      } else if (!SyncEngine.tryAsync(this, Ledger.active(this), ignored -> complete.run(), token)) {
        complete.run();
      }
    } catch (Exception ignored) {
      complete.run();
    }
    // Returning true keeps the job open until jobFinished is called.
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    stopped = true;
    BoundedHttps.CancelToken token = this.token;
    this.token = null;
    if (token != null) token.cancelAsync();
    main.post(() -> schedule(SyncJobService.this));
    // Returning false tells the scheduler not to retry; the posted schedule call sets the next run
    // from the policy instead.
    return false;
  }
}
