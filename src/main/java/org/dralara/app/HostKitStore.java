/*
 * Keeps one verified package file on the device and downloads it when it is missing or does not
 * match. The expected size, hash and part list come from a bundled asset descriptor; ensure checks
 * the stored file and otherwise drives HostKitParts.assemble. Its Source fetches each part through
 * RequiredUpdateDownload across a deduplicated route list under an eight-minute deadline. The
 * static phase, received and total values are written during ensure and read by status to build
 * the user-facing message. warm runs ensure on a background thread, at most one at a time, and
 * keeps HostKitJobService scheduled as a fallback until ensure succeeds.
 */
package org.dralara.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostKitStore {
    /**
     * True while a warm thread is running, so repeated warm calls do not start a second download.
     */
    private static final AtomicBoolean warming = new AtomicBoolean();
    /**
     * One daemon thread runs the per-part cancellation pollers, so it never keeps the process
     * alive on its own.
     */
    private static final ScheduledExecutorService CANCEL =
            Executors.newSingleThreadScheduledExecutor(run -> {
                Thread thread = new Thread(run, "host-kit-cancel");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * These are written by ensure and the progress callback and read by status on other threads;
     * received and total are updated separately, not as one atomic pair.
     */
    static volatile long received;
    static volatile long total;
    static volatile String phase = "checking";

    /**
     * Caps the descriptor at 16384 bytes, checked before each write; with 16000 bytes buffered, a
     * 2048-byte read gives 18048 and throws.
     */
    static JSONObject descriptor(Context context) throws Exception {
        final byte[] bytes;
        try (InputStream stream = context.getAssets().open("public-rescue-package.json")) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[2048];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (output.size() + read > 16384) {
                    throw new IOException("Kit descriptor too large");
                }
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when
     * getExternalFilesDir returns null.
     */
    static File location(Context context) {
        File base = context.getExternalFilesDir(null);
        return new File(base == null ? context.getFilesDir() : base, "public-rescue-host-kit.zip");
    }

    /**
     * Same size-then-hash test as HostKitParts.matches, with both expected values taken from the
     * descriptor.
     */
    static boolean valid(File file, JSONObject descriptor) throws Exception {
        if (!file.isFile() || file.length() != descriptor.getLong("bytes")) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return PublicDownloadRoute.hex(digest.digest()).equals(descriptor.getString("sha256"));
    }

    /**
     * Maps phase to a fixed message, and any unknown phase gets the checking message; the download
     * percentage is received*100/total capped at 100, so 12 MiB of 48 MiB shows 25, and a zero
     * total shows 0.
     */
    static String status() {
        if ("ready".equals(phase)) {
            return "بستهٔ میزبانی · آمادهٔ استفادهٔ آفلاین";
        }
        if ("downloading".equals(phase)) {
            return "دریافت خودکار بستهٔ میزبانی · "
                    + (total > 0 ? Math.min(100L, received * 100L / total) : 0L) + "٪";
        }
        if ("waiting".equals(phase)) {
            return "دریافت بسته هنوز کامل نشده؛ با دسترسی به مسیر معتبر خودکار ادامه پیدا می‌کند.";
        }
        return "در حال بررسی نسخهٔ آفلاین بستهٔ میزبانی…";
    }

    /**
     * Uses a Stop that nothing else holds, so this call cannot be paused from outside.
     */
    static synchronized File ensure(Context context) throws Exception {
        return ensure(context, new HostKitParts.Stop());
    }

    /**
     * Synchronized on the class, so calls to either overload run one at a time; total is set
     * before validation so status can compute a percentage at once.
     */
    static synchronized File ensure(Context context, HostKitParts.Stop stop) throws Exception {
        JSONObject descriptor = descriptor(context);
        total = descriptor.getLong("bytes");
        File destination = location(context);
        phase = "checking";
        stop.check();
        if (valid(destination, descriptor)) {
            received = total;
            phase = "ready";
            return destination;
        }
        phase = "downloading";
        // An eight-minute budget (480,000 ms) for the whole package, measured on the
        // elapsedRealtime clock.
        final long deadline = SystemClock.elapsedRealtime() + 8 * 60_000L;
        // Download bounded chunks, assemble them into the retained Host Kit artifact, and
        // verify the reconstructed artifact before exposing it.
        final File partialDir = new File(destination.getParentFile(), "host-kit-download");
        // The parts directory handed to assemble, which creates its hash-named subdirectory inside
        // it.
        if (!partialDir.isDirectory() && !partialDir.mkdirs()) {
            throw new IOException("Cannot retain host kit chunks");
        }
        // Keeps first-seen order while dropping duplicates: recovery routes come first, then
        // update-gate routes; a candidate whose endpoint conversion throws is skipped.
        final LinkedHashSet<String> routeSet = new LinkedHashSet<>();
        for (String candidate : RecoveryRoutes.candidates(context, System.currentTimeMillis())) {
            try {
                routeSet.add(RescueBridge.endpoint(candidate));
            } catch (Exception ignored) {
            }
        }
        routeSet.addAll(RequiredUpdateGate.candidateRoutes(context, ""));
        final List<String> routes = new ArrayList<>(routeSet);
        try {
            // Called once per missing part: it downloads the part to a local file and returns a
            // stream over that file.
            File file = HostKitParts.assemble(destination, partialDir, descriptor, name -> {
                stop.check();
                // Recomputed for each part, so later parts get whatever is left of the eight
                // minutes.
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    throw new IOException("Kit download timed out");
                }
                JSONArray parts = descriptor.getJSONArray("parts");
                JSONObject match = null;
                for (int index = 0; index < parts.length(); index++) {
                    if (name.equals(parts.getJSONObject(index).getString("name"))) {
                        match = parts.getJSONObject(index);
                        break;
                    }
                }
                if (match == null) {
                    throw new IOException("Unknown kit part");
                }
                final long partBytes = match.getLong("bytes");
                final String partSha = match.getString("sha256");
                // ready holds the finished part; transport gets a fresh random name for each
                // attempt.
                final File ready = new File(partialDir, "transport-" + partSha + "-" + name);
                final File transport = new File(partialDir, "transport-" + UUID.randomUUID()
                        + ".partial");
                RequiredUpdateDownload.Control control = new RequiredUpdateDownload.Control();
                // Every 100 ms, turns the Stop flag or the passed deadline into a cancel on the
                // Control that fetch watches.
                ScheduledFuture<?> allowance = CANCEL.scheduleAtFixedRate(() -> {
                    if (stop.cancelled || SystemClock.elapsedRealtime() >= deadline) {
                        control.cancel();
                    }
                }, 100, 100, TimeUnit.MILLISECONDS);
                try {
                    RequiredUpdateDownload.Source source = new RequiredUpdateDownload.Source() {
                        @Override
                        public void release(String target, long maxBytes, RequiredUpdateDownload.Control check)
                                throws Exception {
                            check.check();
                        }

                        @Override
                        public HttpsURLConnection apk(String route, long maxBytes,
                                RequiredUpdateDownload.Control check) throws Exception {
                            check.check();
                            String endpoint = RescueBridge.endpoint(route);
                            return RequiredUpdateGate.open(endpoint + "?action=download&file="
                                    + name, maxBytes);
                        }
                    };
                    // Applies the same size and hash test as assemble, so a part is checked here
                    // and again while it is copied.
                    RequiredUpdateDownload.Verifier verifier = candidate -> {
                        if (!HostKitParts.matches(candidate, partBytes, partSha)) {
                            throw new IOException("Kit part integrity failed");
                        }
                    };
                    RequiredUpdateDownload.Progress ignored = (current, target, backup,
                            activeRoute, activeFile) -> { };
                    // Each route gets up to four minutes, and the overall limit is at least 1 ms
                    // even if the deadline passed since the last check.
                    RequiredUpdateDownload.Result result = RequiredUpdateDownload.fetch(
                            routes, ready, transport, partBytes, source, verifier, ignored,
                            control, 4 * 60_000L, Math.max(1L, remaining));
                    stop.check();
                    // The route that worked moves to the front of the shared list, so later parts
                    // try it first.
                    if (!result.route.isEmpty()) {
                        routes.remove(result.route);
                        routes.add(0, result.route);
                    }
                    // Deletes the ready file when assemble closes the stream, so only the copy
                    // assemble keeps remains.
                    return new FilterInputStream(new FileInputStream(ready)) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                ready.delete();
                            }
                        }
                    };
                } finally {
                    // Stops the poller however this part ends, and the control is cancelled once
                    // the part is done.
                    allowance.cancel(false);
                    control.cancel();
                }
            }, (done, size) -> {
                received = done;
                total = size;
            }, stop);
            phase = "ready";
            received = total;
            return file;
        } finally {
            // Any exception, including a pause, leaves phase as waiting; on success phase is
            // already ready and stays so.
            if (!"ready".equals(phase)) {
                phase = "waiting";
            }
        }
    }

    static void warm(Context context) {
        // Only the caller that flips the flag from false proceeds; others return at once.
        if (!warming.compareAndSet(false, true)) {
            return;
        }
        // Uses the application context so the background thread does not hold the caller's
        // context.
        Context app = context.getApplicationContext();
        // The job is scheduled first and cancelled only after ensure succeeds, so a failure leaves
        // it scheduled to continue.
        HostKitJobService.schedule(app);
        new Thread(() -> {
            try {
                ensure(app);
                HostKitJobService.cancel(app);
            } catch (Exception ignored) {
                // Failures are logged and reported through phase rather than thrown to the caller.
                phase = "waiting";
                Log.i("DralaRaHostKit",
                        "بستهٔ میزبانی هنوز آماده نیست؛ ادامهٔ خودکار دریافت زمان‌بندی شد.");
            } finally {
                // Clears the flag whatever the outcome, so a later warm call can try again.
                warming.set(false);
            }
        }, "charity-offline-host-kit").start();
    }
}
