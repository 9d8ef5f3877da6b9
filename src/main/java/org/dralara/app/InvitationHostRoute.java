/*
 * Chooses which relay endpoint a printed invitation should point at. resolve collects candidate
 * hosts from recovery routes, previously known online hosts and a bundled seed list, normalizes
 * and dedupes them into at most sixteen endpoints, and hands them with the app's own versionCode
 * to choose. choose probes every endpoint in parallel through one Fetcher; each probe checks
 * health and the signed release descriptor. The calling thread then HEAD-checks the installer of
 * whichever probe finishes first. One wall-clock deadline and a cancel token bound everything, and
 * the fetcher and worker pool are always torn down on return.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the relay host a printed invitation points to: a healthy host whose signed release
 * descriptor is not older than this app and whose installer answers a HEAD with the signed size.
 * Routes: {host}?action=health, ?action=download&file=public-android-release.json (AR:
 * -ar.json) and HEAD ?action=download&file=app-release.apk (AR: app-release-ar.apk).
 */
final class InvitationHostRoute {
    /**
     * Applies only in resolve, after normalization; the package-level choose probes every valid
     * host it is given.
     */
    static final int MAX_HOSTS = 16;
    /**
     * Also used as a marker: choose compares failure messages with it, so this reason is kept over
     * later ones.
     */
    static final String OLDER = "Invitation installer is older than this application";

    private InvitationHostRoute() {}

    /** maximum is the wall-clock deadline of the call. */
    interface Fetcher extends AutoCloseable {
        String text(String target, long maximum) throws Exception;
        Head head(String target, long maximum) throws Exception;
        @Override void close();
    }

    static final class Head {
        final int status;
        final long length;

        Head(int status, long length) {
            this.status = status;
            this.length = length;
        }
    }

    private static final class Candidate {
        final String endpoint;
        final long bytes;

        Candidate(String endpoint, long bytes) {
            this.endpoint = endpoint;
            this.bytes = bytes;
        }
    }

    /**
     * Both resolve and choose pass hosts through this. A host that RescueBridge rejects, or that
     * does not end in /index.php, is dropped rather than failing the search.
     */
    static String endpoint(String value) throws Exception {
        String endpoint = RescueBridge.endpoint(value);
        if (!endpoint.endsWith("/index.php")) throw new IOException("Invitation host must end with /index.php");
        return endpoint;
    }

    static String resolve(Context context, long deadline, BoundedHttps.CancelToken cancel) throws Exception {
        // An insertion-ordered set keeps the sources in priority order while removing exact
        // duplicates. A failure in any source just leaves its hosts out.
        Set<String> hosts = new LinkedHashSet<>();
        try { hosts.addAll(RecoveryRoutes.candidates(context, System.currentTimeMillis())); }
        catch (Exception ignored) { }
        hosts.addAll(OnlineHostStatus.known(context));
        try (InputStream seed = context.getAssets().open("peer-relay-seed.json")) {
            JSONArray routes = new JSONArray(PeerEnrollment.read(seed, 65536));
            // At most the first 32 seed entries are taken, from a file read with a 65536 limit.
            for (int i = 0; i < Math.min(32, routes.length()); i++) hosts.add(routes.getString(i));
        } catch (Exception ignored) { }
        List<String> valid = new ArrayList<>();
        for (String host : hosts) {
            try {
                String endpoint = endpoint(host);
                // Duplicates are checked again after normalization, because two raw strings can
                // map to the same endpoint. Once 16 endpoints are kept, later hosts are skipped.
                if (!valid.contains(endpoint) && valid.size() < MAX_HOSTS) valid.add(endpoint);
            } catch (Exception ignored) { }
        }
        if (valid.isEmpty()) throw new IOException("No invitation host is known");
        // The installed versionCode is the minimum, so a host offering an older release is refused
        // with OLDER.
        long version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return choose(valid, EnrollmentLink.trustedKey(context), context.getPackageName(), version,
                deadline, cancel, new Https());
    }

    static String choose(List<String> hosts, String hostRoot, long minVersionCode, long deadline,
            BoundedHttps.CancelToken cancel, Fetcher fetcher) throws Exception {
        // This overload always uses the FA edition's descriptor and installer names.
        return choose(hosts, hostRoot, PortableEditionPair235.FA, minVersionCode, deadline, cancel, fetcher);
    }

    /**
     * Every host is probed at once; the first verified one is HEAD-checked, and only if that fails
     * the next verified one. Returns at the deadline or on cancel without waiting for slow hosts,
     * whose workers are then interrupted. The fetcher is closed once.
     */
    private static String choose(List<String> hosts, String hostRoot, String packageName,
            long minVersionCode, long deadline, BoundedHttps.CancelToken cancel, Fetcher fetcher)
            throws Exception {
        // Daemon threads keep a stuck probe from holding the process open, and shutdownNow in the
        // finally interrupts them whatever the outcome.
        ExecutorService pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "invitation-host-probe");
            thread.setDaemon(true);
            return thread;
        });
        // Closing the fetcher on exit disconnects the connections slow probes still hold. This
        // unblocks workers that interruption alone may not reach.
        try (Fetcher f = fetcher) {
            CompletionService<Candidate> probes = new ExecutorCompletionService<>(pool);
            int submitted = 0;
            for (String host : hosts) {
                final String endpoint;
                try { endpoint = endpoint(host); } catch (Exception invalid) { continue; }
                probes.submit(() -> probe(f, endpoint, hostRoot, packageName, minVersionCode, deadline));
                submitted++;
            }
            Exception failure = null;
            // Futures arrive in completion order, so the fastest verified host is HEAD-checked
            // first. Each iteration consumes one finished probe.
            for (int i = 0; i < submitted; i++) {
                Future<Candidate> next = null;
                while (next == null && !cancel.cancelled && System.currentTimeMillis() < deadline) {
                    // Waits in slices of at most 50 ms, so cancel is noticed quickly, and at least
                    // 1 ms. With 30 ms left the wait is 30 ms; once the deadline has passed, the
                    // loop does not poll at all.
                    next = probes.poll(Math.min(50L, Math.max(1L, deadline - System.currentTimeMillis())),
                            TimeUnit.MILLISECONDS);
                }
                // next is null only after cancel or the deadline, and the remaining probes are
                // then abandoned.
                if (next == null) break;
                try {
                    Candidate candidate = next.get();
                    // The HEAD runs on the calling thread, one host at a time. A length of -1 (no
                    // Content-Length) or any size other than the descriptor's bytes rejects the
                    // host.
                    Head head = f.head(candidate.endpoint + "?action=download&file="
                            + PortableEditionPair235.apkName(packageName), deadline);
                    if (head.status == 200 && head.length == candidate.bytes) return candidate.endpoint;
                    failure = new IOException("Invitation installer is unavailable");
                } catch (ExecutionException probeFailure) {
                    // Unwraps the probe's own exception; a cause that is not an Exception, such as
                    // an Error, stays wrapped.
                    Exception cause = probeFailure.getCause() instanceof Exception
                            ? (Exception) probeFailure.getCause() : probeFailure;
                    // An older installer is kept as the reason, FlyerDownloadRoute.reason reports it.
                    if (failure == null || !OLDER.equals(failure.getMessage())) failure = cause;
                } catch (Exception headFailure) {
                    if (failure == null || !OLDER.equals(failure.getMessage())) failure = headFailure;
                }
            }
            // The last recorded reason becomes the cause, or OLDER if any host reported it.
            throw new IOException(cancel.cancelled ? "Invitation host search cancelled"
                    : "No invitation host is ready", failure);
        } finally {
            pool.shutdownNow();
        }
    }

    private static Candidate probe(Fetcher fetcher, String endpoint, String hostRoot, String packageName,
            long minVersionCode, long deadline) throws Exception {
        // The health check must pass before the descriptor is even requested.
        if (!OnlineHostStatus.validHealth(new JSONObject(fetcher.text(endpoint + "?action=health", deadline)))) {
            throw new IOException("Invitation host is not ready");
        }
        // The descriptor text goes to PortableEditionPair235.release with the host root key,
        // package name and current time. Its returned JSON must hold exact versionCode and bytes
        // values.
        JSONObject release = PortableEditionPair235.release(fetcher.text(endpoint
                + "?action=download&file=" + PortableEditionPair235.descriptorName(packageName), deadline),
                hostRoot, packageName, System.currentTimeMillis());
        if (Ledger.exactLong(release, "versionCode") < minVersionCode) throw new IOException(OLDER);
        return new Candidate(endpoint, Ledger.exactLong(release, "bytes"));
    }

    /** Plain HTTPS fetcher; close disconnects whatever is still open. */
    private static final class Https implements Fetcher {
        /**
         * Probes add and remove connections from pool threads while close iterates over them, so
         * the set is synchronized and close holds its lock while iterating.
         */
        private final Set<HttpsURLConnection> open = Collections.synchronizedSet(new LinkedHashSet<>());
        private volatile boolean closed;

        private HttpsURLConnection connect(String target, long deadline) throws Exception {
            HttpsURLConnection connection = RequiredUpdateGate.open(target, deadline);
            // Registering before checking closed matters. If close already ran, the check
            // disconnects this connection; if close runs afterwards, it finds the connection in
            // the set.
            open.add(connection);
            if (closed) {
                connection.disconnect();
                throw new IOException("Invitation host search closed");
            }
            return connection;
        }

        @Override public String text(String target, long maximum) throws Exception {
            HttpsURLConnection connection = connect(target, maximum);
            try {
                if (connection.getResponseCode() != 200) throw new IOException("Invitation host refused");
                try (InputStream input = connection.getInputStream()) {
                    // Bodies are read with a 65536 limit. The finally removes and disconnects the
                    // connection on success and on failure alike.
                    return PeerEnrollment.read(input, 65536);
                }
            } finally {
                open.remove(connection);
                connection.disconnect();
            }
        }

        @Override public Head head(String target, long maximum) throws Exception {
            HttpsURLConnection connection = connect(target, maximum);
            try {
                connection.setRequestMethod("HEAD");
                // Status and length are returned unchecked; choose decides what counts as a match.
                return new Head(connection.getResponseCode(), connection.getContentLengthLong());
            } finally {
                open.remove(connection);
                connection.disconnect();
            }
        }

        @Override public void close() {
            // Set before disconnecting, so connect refuses any connection opened during or after
            // close.
            closed = true;
            synchronized (open) {
                for (HttpsURLConnection connection : open) connection.disconnect();
                open.clear();
            }
        }
    }
}
