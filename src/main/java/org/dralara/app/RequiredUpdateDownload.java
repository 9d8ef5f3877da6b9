/*
 * Downloads one required update file of known size by trying a deduplicated list of routes in
 * order, stopping at the first copy that arrives complete and passes the verifier, then moving it
 * atomically onto the destination. Unless the cache is bypassed, an existing destination that
 * still verifies is returned first. Each network or verification step runs on a daemon pool while
 * the calling thread polls it through await, which enforces a total deadline plus per-phase
 * deadlines tracked by Attempt. A Control tree shared by these threads lets one cancel stop every
 * attempt, close its live connection and block later progress callbacks and promotion.
 */
package org.dralara.app;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

final class RequiredUpdateDownload {
    /**
     * Phase caps, each further clipped to the caller's per-route budget: with perRouteMs 5000 all
     * three become 5 s, with 60000 they stay 18 s, 20 s and 18 s.
     */
    private static final long PREFLIGHT_MS = 18_000L;
    private static final long IDLE_MS = 20_000L;
    private static final long VERIFY_MS = 18_000L, NANOS_MS = 1_000_000L;
    private static final int PREFLIGHT = 0, BODY = 1, VERIFY = 2;
    /**
     * No core threads and a SynchronousQueue mean nothing is queued: once 40 workers are busy,
     * execute is rejected by AbortPolicy, which start turns into an IOException; idle workers exit
     * after 30 s.
     */
    private static final ExecutorService WORKERS = new ThreadPoolExecutor(0, 40, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), run -> {
                Thread thread = new Thread(run, "update-route-worker");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    interface Verifier { void verify(File file) throws Exception; }
    /**
     * Both calls receive a wall-clock deadline in milliseconds since the epoch, not a nanoTime
     * value; release is always called before apk for the same route.
     */
    interface Source {
        void release(String route, long deadline, Control control) throws Exception;
        HttpsURLConnection apk(String route, long deadline, Control control) throws Exception;
    }
    interface Progress { void update(int attempt, int total, long done, long size, String status); }
    /**
     * All mutable state is guarded by the root's monitor, and every child registers directly in
     * the root's set, so the tree is only one level deep.
     */
    static final class Control {
        private final Control root;
        private final Set<Control> children = new HashSet<>();
        private HttpsURLConnection connection;
        private int attempt;
        volatile boolean cancelled;
        Control() { root = this; }
        private Control(Control parent) { root = parent.root; }
        /**
         * Refusing to create a child once cancelled stops a cancelled fetch from opening new
         * attempts.
         */
        private Control child() throws IOException { synchronized (root) { check(); Control child = new Control(this); root.children.add(child); return child; } }
        void bind(HttpsURLConnection value) throws IOException { synchronized (root) { check(); connection = value; } }
        /**
         * Clearing only when the stored connection matches keeps a later bind from being undone by
         * a stale release.
         */
        void release(HttpsURLConnection value) { synchronized (root) { if (connection == value) connection = null; } }
        void begin(int value) throws IOException { synchronized (root) { check(); attempt = value; } }
        void check() throws IOException { if (cancelled || root.cancelled) throw new Cancelled(); }
        /**
         * Connections are gathered under the lock but disconnected after it is released; a
         * cancelled child removes itself so the root's set does not grow across attempts.
         */
        void cancel() {
            List<HttpsURLConnection> live = new ArrayList<>();
            synchronized (root) {
                cancelled = true;
                if (connection != null) {
                    live.add(connection);
                    connection = null;
                }
                // Cancelling the root also cancels every child attempt.
                if (this == root) {
                    for (Control child : children) {
                        child.cancelled = true;
                        if (child.connection != null) {
                            live.add(child.connection);
                            child.connection = null;
                        }
                    }
                    children.clear();
                } else root.children.remove(this);
            }
            for (HttpsURLConnection value : live) disconnect(value);
        }

        // Disconnect off-thread so a blocked socket cannot stall the caller.
        private static void disconnect(HttpsURLConnection value) {
            if (value == null) return;
            Thread close = new Thread(() -> { try { value.disconnect(); } catch (Exception ignored) {} }, "update-transfer-close");
            close.setDaemon(true);
            close.start();
        }
        /**
         * Holding the root lock across check and move means a cancel either happens before the
         * move, which then throws, or waits until the file is in place. ATOMIC_MOVE is why fetch
         * insists on a shared parent directory.
         */
        void promote(File source, File destination) throws Exception {
            synchronized (root) { check(); Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        }
        /**
         * Because cancel sets its flags under the same lock, no callback starts after cancel
         * returns; a slow callback in turn delays cancel.
         */
        private void emit(Progress progress, int attempt, int total, long done, long size, String status) throws IOException {
            synchronized (root) { check(); progress.update(attempt, total, done, size, status); }
        }
    }
    /**
     * The preflight deadline is fixed at construction, the body deadline slides forward with each
     * received byte, and the verification deadline is fixed from when verification starts; all are
     * capped by totalEnd.
     */
    private static final class Attempt {
        final long totalEnd, preflightEnd, idleNanos, verificationNanos;
        volatile long lastByte, verificationStarted;
        volatile int phase = PREFLIGHT;
        Attempt(long totalEnd, long perRouteMs) {
            long now = System.nanoTime();
            this.totalEnd = totalEnd;
            preflightEnd = Math.min(totalEnd, after(now, Math.min(PREFLIGHT_MS, perRouteMs)));
            idleNanos = nanos(Math.min(IDLE_MS, perRouteMs));
            verificationNanos = nanos(Math.min(VERIFY_MS, perRouteMs));
        }
        long deadline() {
            return switch (phase) {
                case BODY -> Math.min(totalEnd, plus(lastByte, idleNanos));
                case VERIFY -> Math.min(totalEnd, plus(verificationStarted, verificationNanos));
                default -> preflightEnd;
            };
        }
        void body() { lastByte = System.nanoTime(); phase = BODY; }
        void verification() { verificationStarted = System.nanoTime(); phase = VERIFY; }
    }
    /**
     * Callers also pass a phase deadline as totalEnd, so the same check enforces either limit.
     */
    private static void check(Control control, long totalEnd) throws IOException {
        control.check();
        if (System.nanoTime() >= totalEnd) throw new SocketTimeoutException("Update deadline");
    }
    /**
     * Waiting in slices of at most 100 ms lets cancellation be noticed, and it re-reads the
     * deadline on every pass, so a body deadline extended by new bytes takes effect.
     */
    private static <T> T await(FutureTask<T> task, Control control, Attempt attempt) throws Exception {
        while (true) {
            check(control, attempt.totalEnd);
            long remaining = attempt.deadline() - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException(attempt.phase == PREFLIGHT ? "Update preflight deadline"
                    : attempt.phase == BODY ? "Update stopped receiving bytes" : "Update verification deadline");
            try { return task.get(Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(100)), TimeUnit.NANOSECONDS); }
            catch (TimeoutException ignored) {
            } catch (ExecutionException failure) {
                Throwable cause = failure.getCause();
                // Worker exceptions, Cancelled included, are rethrown unchanged; only
                // non-Exception throwables are wrapped.
                if (cause instanceof Exception exception) throw exception;
                throw new IOException("Update worker failed", cause);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the attempt cancelled so its worker and
                // connection stop too.
                Thread.currentThread().interrupt();
                control.cancel();
                throw new Cancelled();
            }
        }
    }
    private static void start(FutureTask<?> task) throws IOException {
        try { WORKERS.execute(task); }
        catch (RejectedExecutionException busy) { throw new IOException("Update workers busy; retry after previous requests finish", busy); }
    }
    static Result fetch(List<String> routes, File destination, File partial, long size, Source source,
            Verifier verifier, Progress progress, Control control, long perRouteMs, long totalMs) throws Exception {
        return fetch(routes, destination, partial, size, source, verifier, progress, control, perRouteMs, totalMs, false);
    }
    static Result fetch(List<String> routes, File destination, File partial, long size, Source source,
            Verifier verifier, Progress progress, Control control, long perRouteMs, long totalMs, boolean bypassCache) throws Exception {
        // Size must lie in 1 byte to 100 MiB, both budgets must be positive, and the two paths
        // must differ after canonicalisation.
        if (size < 1 || size > 100 * 1024 * 1024 || perRouteMs < 1 || totalMs < 1
                || destination.getCanonicalFile().equals(partial.getCanonicalFile()))
            throw new IOException("Invalid update bounds");
        if (!Objects.equals(destination.getCanonicalFile().getParentFile(), partial.getCanonicalFile().getParentFile()))
            throw new IOException("Update files must share an atomic destination");
        control.check();
        // Saturating arithmetic lets a huge totalMs such as Long.MAX_VALUE clamp to a deadline
        // that is never reached instead of wrapping negative.
        long totalEnd = after(System.nanoTime(), totalMs);
        try {
            // An already verified destination is reused unless the cache is bypassed.
            if (!bypassCache) {
                Control child = control.child();
                Attempt current = new Attempt(totalEnd, perRouteMs);
                // The cached check runs under the verification window, min(VERIFY_MS, perRouteMs),
                // from now.
                current.verification();
                FutureTask<Result> existing = new FutureTask<>(() -> {
                    child.check();
                    verifier.verify(destination);
                    child.check();
                    return new Result(destination, "", true);
                });
                try {
                    start(existing);
                    Result cached = await(existing, child, current);
                    check(child, current.deadline());
                    child.emit(progress, 0, 0, size, size, "cached");
                    return cached;
                } catch (Cancelled user) {
                    throw user;
                } catch (Exception ignored) {
                } finally { child.cancel(); existing.cancel(true); }
            }
            // Duplicates are dropped keeping first-occurrence order, then capped at 32: [a, b, a,
            // c] becomes [a, b, c] with totalAttempts 3. An empty list skips the loop and throws
            // with a null cause.
            List<String> ordered = new java.util.ArrayList<>(new LinkedHashSet<>(routes));
            if (ordered.size() > 32) ordered = ordered.subList(0, 32);
            Exception last = null;
            for (int index = 0; index < ordered.size(); index++) {
                check(control, totalEnd);
                int attemptNumber = index + 1, totalAttempts = ordered.size();
                String route = ordered.get(index);
                Control attemptControl = control.child();
                attemptControl.begin(attemptNumber);
                // A random name per attempt keeps a late-running earlier worker from writing into
                // the file of the next attempt.
                File received = new File(partial.getParentFile(), "required-update-" + UUID.randomUUID() + ".partial");
                Attempt attempt = new Attempt(totalEnd, perRouteMs);
                FutureTask<File> task = new FutureTask<>(() -> receive(route, received, size, source, verifier,
                        progress, attemptControl, attempt, attemptNumber, totalAttempts));
                try {
                    attemptControl.emit(progress, attemptNumber, totalAttempts, 0, size, "checking");
                    start(task);
                    File completed = await(task, attemptControl, attempt);
                    check(attemptControl, attempt.deadline());
                    attemptControl.promote(completed, destination);
                    attemptControl.emit(progress, attemptNumber, totalAttempts, size, size, "ready");
                    return new Result(destination, route, false);
                } catch (Cancelled user) {
                    throw user;
                } catch (Exception failure) {
                    last = failure;
                    attemptControl.cancel();
                    // Rechecking the parent turns a cancel that raced with the failure into
                    // Cancelled instead of a fallback.
                    control.check();
                    control.emit(progress, attemptNumber, totalAttempts, 0, size, "fallback");
                } finally { attemptControl.cancel(); task.cancel(true); received.delete(); }
            }
            throw new IOException("No verified update route completed", last);
        } finally { partial.delete(); }
    }
    private static File receive(String route, File partial, long expectedSize, Source source,
            Verifier verifier, Progress progress, Control control, Attempt attempt,
            int attemptNumber, int totalAttempts) throws Exception {
        HttpsURLConnection connection = null; boolean success = false;
        try {
            check(control, attempt.deadline());
            // Remaining preflight time is converted to a wall-clock budget of at least 1 ms: 4.2 s
            // left gives a deadline 4200 ms from now, shared by release and apk.
            long connectBudget = Math.max(1, TimeUnit.NANOSECONDS.toMillis(attempt.preflightEnd - System.nanoTime()));
            long connectDeadline = plus(System.currentTimeMillis(), connectBudget);
            source.release(route, connectDeadline, control);
            check(control, attempt.deadline());
            connection = source.apk(route, connectDeadline, control);
            // Binding lets a cancel from another thread disconnect this connection while a read is
            // blocked.
            control.bind(connection);
            // With redirects off, any 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            // Waiting for headers is limited to the remaining preflight time and at most 8 s; the
            // floor of 1 matters because a read timeout of 0 means wait forever.
            connection.setReadTimeout((int) Math.max(1, Math.min(8_000, TimeUnit.NANOSECONDS.toMillis(attempt.preflightEnd - System.nanoTime()))));
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update HTTP status");
            check(control, attempt.deadline());
            long declared = connection.getContentLengthLong();
            // A length of -1 means unknown and is accepted; the size is then enforced while
            // reading.
            if (declared >= 0 && declared != expectedSize) throw new IOException("Update content length");
            try (InputStream input = connection.getInputStream()) {
                check(control, attempt.deadline());
                // From here the idle deadline applies, starting at the moment the stream opened.
                attempt.body();
                control.emit(progress, attemptNumber, totalAttempts, 0, expectedSize, "downloading");
                try (FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65_536];
                    long total = 0, lastProgress = 0;
                    while (true) {
                        check(control, attempt.deadline());
                        // Keep each blocking read within the idle deadline.
                        connection.setReadTimeout((int) Math.max(1, Math.min(8_000, TimeUnit.NANOSECONDS.toMillis(attempt.deadline() - System.nanoTime()))));
                        int count = input.read(buffer); check(control, attempt.deadline());
                        if (count < 0) break;
                        if (count == 0) continue;
                        // Rejects before writing: expected 100, total 90 and a read of 16 fails
                        // because 16 exceeds the 10 bytes left.
                        if (count > expectedSize - total) throw new IOException("Update exceeds signed size");
                        output.write(buffer, 0, count); total += count;
                        attempt.lastByte = System.nanoTime();
                        long now = System.nanoTime();
                        // Progress is reported about every 250 ms, and the completing chunk is
                        // always reported.
                        if (now - lastProgress >= 250 * NANOS_MS || total == expectedSize) {
                            control.emit(progress, attemptNumber, totalAttempts, total, expectedSize, "downloading");
                            lastProgress = now;
                        }
                    }
                    if (total != expectedSize) throw new EOFException("Truncated update");
                    // Syncing to disk before verification and promotion ensures the verified bytes
                    // are the ones that survive the rename.
                    output.flush(); output.getFD().sync();
                }
            }
            check(control, attempt.deadline());
            attempt.verification();
            control.emit(progress, attemptNumber, totalAttempts, expectedSize, expectedSize, "verifying");
            verifier.verify(partial);
            check(control, attempt.deadline());
            success = true; return partial;
        } finally {
            // The connection is released before it is disconnected so a later cancel does not try
            // to close it again.
            if (connection != null) { control.release(connection); Control.disconnect(connection); }
            if (!success) partial.delete();
        }
    }
    private static long after(long start, long delta) { return plus(start, nanos(delta)); }
    // Saturating addition: clamps to Long.MAX_VALUE instead of overflowing.
    private static long plus(long left, long delta) { return delta > 0 && left > Long.MAX_VALUE - delta ? Long.MAX_VALUE : left + delta; }
    /**
     * Clamps the millisecond-to-nanosecond product instead of overflowing.
     */
    private static long nanos(long ms) { return ms > Long.MAX_VALUE / NANOS_MS ? Long.MAX_VALUE : ms * NANOS_MS; }
    /**
     * As an IOException it passes through every catch of Exception unless caught first.
     */
    static final class Cancelled extends IOException { Cancelled() { super("Update cancelled"); } }
    static final class Result {
        /**
         * For a cached result route is empty and file is the destination.
         */
        final File file; final String route; final boolean cached;
        Result(File file, String route, boolean cached) { this.file = file; this.route = route; this.cached = cached; }
    }
}
