/*
 * Runs HostKitStore.ensure on a worker thread whenever the scheduler starts the job, and asks for
 * a retry when it throws. schedule queues one persisted job that needs any network, first runs
 * after at least 30 s and backs off exponentially from 30 s; cancel removes it. Each run gets its
 * own Stop token held in active, and onStopJob marks that token cancelled. The worker's result
 * reaches jobFinished only if its token is still current and not cancelled.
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

/** Cancellable background retry of the host store's setup work. */
public final class HostKitJobService extends JobService {
    static final int ID = 7_218;

    private volatile HostKitParts.Stop active;

    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Returns early if a job with this ID is already pending, so repeated calls don't
            // reset its delay or backoff; scheduling failures are swallowed and never reach the
            // caller.
            if (scheduler == null || scheduler.getPendingJob(ID) != null) return;
            JobInfo retry = new JobInfo.Builder(
                    ID, new ComponentName(context, HostKitJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(30_000L)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build();
            scheduler.schedule(retry);
        } catch (RuntimeException ignored) { }
    }

    static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(ID);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        HostKitParts.Stop stop = new HostKitParts.Stop();
        active = stop;
        new Thread(() -> {
            boolean retry;
            try {
                HostKitStore.ensure(getApplicationContext(), stop);
                retry = false;
            } catch (Exception failure) {
                // A failure of any kind sets the shared phase to waiting and is then retried
                // through the backoff.
                HostKitStore.phase = "waiting";
                retry = true;
            }
            boolean finalRetry = retry;
            // The outcome is handed to the main thread, where JobService callbacks such as
            // onStopJob also run, so the token check and jobFinished are ordered against a stop.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A run that was stopped, or replaced by a newer start, has already been settled,
                // so its result is dropped.
                if (active != stop || stop.cancelled) return;
                active = null;
                jobFinished(parameters, finalRetry);
            });
        }, "union-host-kit-retry").start();
        // true tells the scheduler that the work continues after this returns and will end with
        // jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        HostKitParts.Stop stop = active;
        active = null;
        if (stop != null) stop.cancelled = true;
        // true asks the scheduler to run the job again later under its backoff rule. The worker
        // thread is not interrupted, and any result it produces afterwards is discarded by the
        // token check.
        return true;
    }
}
