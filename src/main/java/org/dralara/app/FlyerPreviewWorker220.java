/*
 * Runs one piece of preview work on a shared background thread and hands the resulting Resource to
 * a Target through a Dispatcher. Whenever nobody takes ownership of that resource, it is closed.
 * Task.start submits the task, run executes the work and calls publish, and publish posts a
 * completion that re-checks cancellation and the weakly held target before calling completed.
 * cancel can arrive at any point: it flags the task, clears the target, cancels and dequeues the
 * future, and may run closeConnections on the second executor.
 */
package org.dralara.app;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs preview work on one background thread and closes connections of cancelled work on another. */
final class FlyerPreviewWorker220 {
    private static final ThreadPoolExecutor WORK = pool("flyer220-preview");
    private static final ThreadPoolExecutor CLOSE = pool("flyer220-close");

    /**
     * Each pool has one thread and a one-slot queue with AbortPolicy, so a third concurrent
     * submission throws RejectedExecutionException. Because core timeout is allowed, the daemon
     * thread exits after 10 idle seconds and is recreated on the next execute.
     */
    private static ThreadPoolExecutor pool(String name) {
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), factory, new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    interface Cancellation { boolean request(); void closeConnections(); }
    interface Dispatcher { boolean post(Runnable runnable); }
    interface Work { Resource run() throws Exception; }
    interface Target { boolean completed(Task task, Resource result, Throwable error); }
    interface Resource { void close(); }

    private FlyerPreviewWorker220() {}

    static Task create(Work work, Cancellation cancellation, Target target, Dispatcher dispatcher) {
        return new Task(work, cancellation, target, dispatcher);
    }

    static final class Task implements Runnable {
        private final Work work;
        private final Cancellation cancellation;
        /**
         * Held weakly so a pending task does not keep the target reachable; cancel clears it, so a
         * later completion finds null.
         */
        private final WeakReference<Target> target;
        private final Dispatcher dispatcher;
        private final AtomicBoolean started = new AtomicBoolean();
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Written by start and read by cancel, which can run on another thread.
         */
        private volatile FutureTask<Void> future;

        private Task(Work work, Cancellation cancellation, Target target, Dispatcher dispatcher) {
            if (work == null || cancellation == null || target == null || dispatcher == null)
                throw new IllegalArgumentException("Missing preview work owner");
            this.work = work; this.cancellation = cancellation;
            this.target = new WeakReference<>(target); this.dispatcher = dispatcher;
        }

        boolean isCancelled() { return cancelled.get(); }

        void start() {
            // Only the first start does anything, and a task cancelled before start is never
            // submitted.
            if (!started.compareAndSet(false, true) || cancelled.get()) return;
            FutureTask<Void> task = new FutureTask<>(this, null);
            future = task;
            // If cancel ran before future was assigned, it saw null and could not cancel it, so
            // this re-check covers that window.
            if (cancelled.get()) { task.cancel(false); return; }
            // When both executor slots are busy, the future is cancelled and the target receives
            // the rejection as an error with a null result.
            try { WORK.execute(task); }
            catch (RejectedExecutionException rejected) { task.cancel(false); publish(null, rejected); }
        }

        void cancel() {
            if (!cancelled.compareAndSet(false, true)) return;
            boolean interrupt = false;
            // The return value decides whether connections get closed; a throwing request counts
            // as false.
            try { interrupt = cancellation.request(); } catch (RuntimeException ignored) {}
            target.clear();
            FutureTask<Void> running = future;
            // cancel(true) interrupts the work if it is running; remove drops it if it is still
            // queued.
            if (running != null) { running.cancel(true); WORK.remove(running); }
            if (interrupt) {
                // Closing runs on the separate executor, not on the caller's thread; if that
                // executor rejects the job, closing is skipped.
                try { CLOSE.execute(() -> { try { cancellation.closeConnections(); } catch (RuntimeException ignored) {} }); }
                catch (RejectedExecutionException ignored) {}
            }
        }

        @Override
        public void run() {
            if (cancelled.get()) return;
            Resource result = null; Throwable error = null;
            // A null result is turned into an error, so the target receives either a resource or a
            // failure.
            try { result = work.run(); if (result == null) throw new IllegalStateException("Missing preview result"); }
            catch (Exception | OutOfMemoryError failure) { error = failure; }
            publish(result, error);
        }

        private void publish(Resource result, Throwable error) {
            // A result that arrives after cancel is closed at once instead of being delivered.
            if (cancelled.get()) { dispose(result); return; }
            Runnable completion = () -> {
                boolean ownsResource = false;
                try {
                    Target active = target.get();
                    // The target owns the resource only if it is still reachable, the task is
                    // still uncancelled at delivery time, and completed returns true; otherwise,
                    // including when completed throws, finally closes it.
                    ownsResource = active != null && !cancelled.get() && active.completed(this, result, error);
                } catch (RuntimeException ignored) {}
                finally { if (!ownsResource) dispose(result); }
            };
            boolean posted = false;
            try { posted = dispatcher.post(completion); } catch (RuntimeException ignored) {}
            // If the dispatcher refuses or throws, the completion never runs, so the resource is
            // closed here.
            if (!posted) dispose(result);
        }
    }

    /**
     * Error paths pass a null result, which is skipped; exceptions from close are swallowed.
     */
    private static void dispose(Resource result) {
        if (result == null) return;
        try { result.close(); } catch (RuntimeException ignored) {}
    }
}
