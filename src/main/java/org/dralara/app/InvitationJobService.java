/*
 * Keeps one persisted JobScheduler job aimed at the earliest time an invitation period ends for a
 * group this user belongs to. schedule computes that time from the ledger and then replaces, keeps
 * or cancels the job. onStartJob runs assignment processing on a background thread, finishes the
 * job on the main thread, and calls schedule again for the next due time. The running flag stops
 * schedule calls made during processing from disturbing the job that is still running.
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
import android.os.PersistableBundle;

/**
 * Wakes the app when the 48 h invitation period of one of this user's groups ends, so automatic
 * delegation (InvitationAssignments.process) runs even if nothing else starts the app.
 */
public final class InvitationJobService extends JobService {
    static final int ID = 7_207;
    /**
     * 48 hours in milliseconds: 48 × 3,600,000.
     */
    static final long INVITATION_PERIOD = 172_800_000L;
    /** While a run is in progress schedule() leaves the job alone; the run reschedules at its end. */
    private static volatile boolean running;

    /**
     * Cheap and idempotent: the job is replaced only when the earliest future due time changes,
     * and cancelled when no group of this user still waits for one.
     */
    static void schedule(Context context, Ledger ledger) {
        // Test and preview ledgers never touch the device's job.
        if (running || context instanceof Ledger.LegacyPreviewContext
                || ledger.context instanceof Ledger.LegacyPreviewContext) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
            // Takes the smallest due time among groups that include ledger.me, lie in the future
            // and pass group.delegationDue(due). For example, a group started 47 h ago is due in 1
            // h.
            for (Ledger.Group group : ledger.groups().values()) {
                long due = group.started + INVITATION_PERIOD;
                if (group.members.containsKey(ledger.me) && due > now && due < next
                        && group.delegationDue(due)) next = due;
            }
            JobInfo pending = scheduler.getPendingJob(ID);
            if (next == Long.MAX_VALUE) {
                if (pending != null) scheduler.cancel(ID);
                return;
            }
            // The extras carry the due time, so an unchanged schedule is left in place instead of
            // resetting the job's latency.
            if (pending != null && pending.getExtras().getLong("due") == next) return;
            PersistableBundle extras = new PersistableBundle();
            extras.putLong("due", next);
            scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, InvitationJobService.class))
                    .setMinimumLatency(next - now)
                    .setExtras(extras)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {
            // A job that cannot be scheduled leaves delegation to the next sync or app start.
        }
    }

    /**
     * Returning true tells the system the work goes on in the thread until jobFinished.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        running = true;
        Context app = getApplicationContext();
        new Thread(() -> {
            Ledger ledger = null;
            try {
                ledger = Ledger.active(app);
                InvitationAssignments.process(app, ledger);
            } catch (Exception ignored) {
                // The next sync or app start processes assignments again.
            }
            Ledger processed = ledger;
            new Handler(Looper.getMainLooper()).post(() -> {
                // running is cleared before schedule so the follow-up scheduling is not skipped.
                // Passing false to jobFinished asks for no retry, since schedule sets the next
                // run.
                running = false;
                jobFinished(parameters, false);
                if (processed != null) schedule(app, processed);
            });
        }, "invitation-assignment-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        // Returning false asks for no reschedule of the stopped run, and clearing running lets
        // later schedule calls replace the job.
        running = false;
        return false;
    }
}
