/*
 * Finds the endpoint used to download a flyer and caches it per profile. checked calls a Resolver,
 * InvitationHostRoute::resolve by default, passes the result to InvitationHostRoute.endpoint, and
 * checks cancellation and the deadline before and after. resolveFresh makes a single attempt.
 * resolveForDownload retries once after a pause and reports failures as DownloadFailure with a
 * short reason code. A resolved endpoint is stored by retain together with the current profile,
 * and cached returns it only while that profile is unchanged.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class FlyerDownloadRoute {
    static final int DOWNLOAD_ATTEMPTS = 2;
    static final long DOWNLOAD_BUDGET = 45_000;
    static final long RETRY_PAUSE = 1_200;
    private static final long FRESH_BUDGET = 45_000;
    /**
     * These are the keys retain writes or removes, and therefore the keys it snapshots for
     * rollback.
     */
    private static final String[] CACHE_KEYS = {
            "profile", "url", "routeCheckedAt", "verifiedAt"};
    private static final String UNAVAILABLE =
            "مسیر دریافت برنامه در دسترس نیست؛ PDF ذخیره نشد تا برگه با "
                    + "کد خراب چاپ نشود. اینترنت را بررسی و دوباره تلاش کنید.";

    interface Resolver {
        String resolve(Context context, long deadline,
                       BoundedHttps.CancelToken cancel) throws Exception;
    }

    /**
     * The message is always the UNAVAILABLE text. reason holds a code such as "cancelled",
     * "installer-older", "route-unavailable" or "route-cache", and attempts is the attempt number
     * that failed.
     */
    static final class DownloadFailure extends IOException {
        final String reason;
        final int attempts;

        DownloadFailure(String reason, int attempts, Throwable cause) {
            super(UNAVAILABLE, cause);
            this.reason = reason;
            this.attempts = attempts;
        }
    }

    interface RetryNotice {
        void retry(int attempt, Throwable failure);
    }

    /**
     * The wait is passed in, so callers can replace the real sleep and check the cancel token
     * themselves.
     */
    interface Pause {
        void waitFor(long milliseconds, BoundedHttps.CancelToken cancel)
                throws Exception;
    }

    private FlyerDownloadRoute() {
    }

    private static String profile(Context context) {
        return EnrollmentClient.state(context).getString("profile", "");
    }

    /**
     * An empty result means no stored route or a profile change. When both profiles are absent
     * they compare equal as "", so any stored url is returned.
     */
    static String cached(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "public-flyer-route", Context.MODE_PRIVATE);
        return profile(context).equals(preferences.getString("profile", ""))
                ? preferences.getString("url", "") : "";
    }

    static String resolveFresh(Context context) throws Exception {
        return resolveFresh(context, System.currentTimeMillis() + FRESH_BUDGET,
                new BoundedHttps.CancelToken(),
                InvitationHostRoute::resolve);
    }

    static String resolveForDownload(Context context, RetryNotice notice)
            throws Exception {
        return resolveForDownload(context,
                System.currentTimeMillis() + DOWNLOAD_BUDGET,
                new BoundedHttps.CancelToken(), InvitationHostRoute::resolve,
                notice, (milliseconds, cancel) -> {
                    final long end = System.currentTimeMillis() + milliseconds;
                    while (System.currentTimeMillis() < end) {
                        guard(cancel, Long.MAX_VALUE);
                        Thread.sleep(Math.min(100,
                                Math.max(1, end - System.currentTimeMillis())));
                    }
                });
    }

    static String resolveForDownload(Context context, long deadline,
                                     BoundedHttps.CancelToken cancel,
                                     Resolver resolver, RetryNotice notice,
                                     Pause pause) throws Exception {
        if (cancel == null) cancel = new BoundedHttps.CancelToken();
        final long start = System.currentTimeMillis();
        // The whole retry loop is capped at 45 s from its start, whatever deadline the caller
        // supplied.
        final long deadlineCap = Math.min(deadline,
                start + DOWNLOAD_BUDGET);
        for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
            final String endpoint;
            try {
                endpoint = checked(context,
                        Math.min(deadlineCap, System.currentTimeMillis()
                                + DOWNLOAD_BUDGET), cancel, resolver);
            } catch (Exception failure) {
                // Cancellation and interruption end the loop at once and are never retried.
                if (cancel.cancelled
                        || Thread.currentThread().isInterrupted()
                        || failure instanceof InterruptedException) {
                    throw new DownloadFailure("cancelled", attempt, failure);
                }
                // There is no retry on the last attempt, or when the 1.2 s pause would reach the
                // cap. For example, with the cap at 45000 ms, a failure at 44000 ms fails now
                // because 44000 + 1200 ≥ 45000.
                if (attempt == DOWNLOAD_ATTEMPTS
                        || System.currentTimeMillis() + RETRY_PAUSE >= deadlineCap)
                    throw new DownloadFailure(reason(failure), attempt, failure);
                if (notice != null) try {
                    notice.retry(attempt, failure);
                } catch (RuntimeException ignored) {
                    // Status feedback is best-effort.
                }
                try {
                    pause.waitFor(RETRY_PAUSE, cancel);
                } catch (InterruptedException interrupted) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again for the caller.
                    Thread.currentThread().interrupt();
                    throw new DownloadFailure("cancelled", attempt,
                            interrupted);
                } catch (Exception cancellation) {
                    throw new DownloadFailure(cancel.cancelled
                            ? "cancelled" : reason(cancellation), attempt,
                            cancellation);
                }
                continue;
            }
            try {
                // A storage failure after a successful resolve is not retried; it is reported with
                // the reason code "route-cache".
                retain(context, endpoint);
            } catch (Exception storageError) {
                throw new DownloadFailure("route-cache", attempt,
                        storageError);
            }
            return endpoint;
        }
        throw new DownloadFailure("route-unavailable", DOWNLOAD_ATTEMPTS, null);
    }

    /**
     * Walks the whole cause chain, so the installer message is found even when it is wrapped, and
     * then returns "installer-older".
     */
    static String reason(Throwable failure) {
        for (Throwable current = failure; current != null;
             current = current.getCause()) {
            final String message = current.getMessage();
            if (message != null && message.contains(
                    "Invitation installer is older than this application"))
                return "installer-older";
        }
        return "route-unavailable";
    }

    private static void guard(BoundedHttps.CancelToken cancel, long deadline)
            throws IOException {
        if (cancel.cancelled || Thread.currentThread().isInterrupted()
                || System.currentTimeMillis() >= deadline)
            throw new IOException("Flyer route deadline or cancellation");
    }

    private static String checked(Context context, long deadline,
                                  BoundedHttps.CancelToken cancel,
                                  Resolver resolver) throws Exception {
        // The first guard avoids starting work after cancellation. The second rejects a result
        // that arrives past the deadline or after cancellation.
        guard(cancel, deadline);
        final String endpoint = InvitationHostRoute.endpoint(
                resolver.resolve(context, deadline, cancel));
        guard(cancel, deadline);
        return endpoint;
    }

    /**
     * Makes one attempt with no retry. Any failure, including a failure to cache the endpoint,
     * becomes an IOException carrying UNAVAILABLE, with the original exception as its cause.
     */
    static String resolveFresh(Context context, long deadline,
                               BoundedHttps.CancelToken cancel, Resolver resolver)
            throws Exception {
        if (cancel == null) cancel = new BoundedHttps.CancelToken();
        final long cappedDeadline = Math.min(deadline,
                System.currentTimeMillis() + FRESH_BUDGET);
        final String endpoint;
        try {
            endpoint = checked(context, cappedDeadline, cancel, resolver);
            retain(context, endpoint);
        } catch (Exception failure) {
            throw new IOException(UNAVAILABLE, failure);
        }
        return endpoint;
    }

    private static void retain(Context context, String endpoint)
            throws IOException {
        // The class lock serialises retain calls within the process, so one call's snapshot and
        // rollback cannot interleave with another's commit.
        synchronized (FlyerDownloadRoute.class) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "public-flyer-route", Context.MODE_PRIVATE);
            // Snapshot the cached route keys so a failed commit can be rolled back.
            final Map<String, Object> prepared = new HashMap<>();
            final Map<String, ?> current = preferences.getAll();
            for (String key : CACHE_KEYS)
                if (current.containsKey(key)) {
                    Object value = current.get(key);
                    // A Set value is copied so the snapshot holds its own set.
                    if (value instanceof Set<?>)
                        value = new HashSet<>((Set<?>) value);
                    prepared.put(key, value);
                }
            boolean committed = false;
            try {
                // The new profile, url and check time are written, and verifiedAt is dropped, all
                // in one synchronous commit, which returns false when the write fails.
                committed = preferences.edit()
                        .putString("profile", profile(context))
                        .putString("url", endpoint)
                        .putLong("routeCheckedAt", System.currentTimeMillis())
                        .remove("verifiedAt").commit();
                if (!committed) throw new IOException("Flyer route not retained");
            } finally {
                // This runs when commit returned false or threw. Keys absent before are removed
                // and the rest are rewritten, while any error from the rollback commit is ignored
                // so the original exception propagates.
                if (!committed) {
                    final SharedPreferences.Editor rollback =
                            preferences.edit();
                    for (String key : CACHE_KEYS)
                        if (!prepared.containsKey(key)) rollback.remove(key);
                        else restore(rollback, key, prepared.get(key));
                    try { rollback.commit(); } catch (RuntimeException ignored) { }
                }
            }
        }
    }

    private static void restore(SharedPreferences.Editor editor, String key,
                                Object value) {
        // The value is re-put by its runtime type, and a value of any other type leaves the key
        // removed.
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Set) {
            @SuppressWarnings("unchecked") final Set<String> set = (Set<String>) value;
            editor.putStringSet(key, new HashSet<>(set));
        } else editor.remove(key);
    }
}
