/*
 * Counts how many of the hosts this device already knows answer a health check, and shows the
 * count in a small panel. known gathers the host endpoints from two preference stores. scan runs
 * probe against each host on a bounded thread pool under one overall deadline and packs the
 * tallies into a Result. attach builds the headline, note and refresh button, then runs scan on a
 * background thread and posts the outcome back to the UI thread.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OnlineHostStatus {
    interface Probe { boolean ready(String host) throws Exception; }

    /**
     * An immutable snapshot of one scan, with checkedAt as epoch milliseconds. The known count can
     * exceed checked, because probes still running at the deadline are left out of checked.
     */
    static final class Result {
        final int online;
        final int checked;
        final int known;
        final long checkedAt;
        Result(int online, int checked, int known, long checkedAt) {
            this.online = online;
            this.checked = checked;
            this.known = known;
            this.checkedAt = checkedAt;
        }
        /**
         * The ratio is online over known, not over checked. For example, 5 known hosts with 2
         * timed out and 3 healthy shows 3 over 5.
         */
        String heading() {
            return "میزبان‌های آنلاین: " + online + " از " + known;
        }
    }

    private OnlineHostStatus() {}

    /**
     * The TreeSet drops hosts listed in both stores and keeps them sorted. The key depends on the
     * stored profile, which defaults to an empty string.
     */
    static Set<String> known(Context context) {
        TreeSet<String> hosts = new TreeSet<>();
        String profile = EnrollmentClient.state(context).getString("profile", "");
        for (String name : new String[]{"peer-sync", "rescue-backup"}) {
            for (String raw : context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .getStringSet("hosts." + profile, Collections.emptySet())) {
                try {
                    String endpoint = RescueBridge.endpoint(raw);
                    // Only endpoints ending in /index.php are kept. Any entry that makes
                    // RescueBridge.endpoint throw is skipped silently, so one bad entry cannot
                    // fail the whole list.
                    if (endpoint.endsWith("/index.php")) hosts.add(endpoint);
                } catch (Exception ignored) {}
            }
        }
        return hosts;
    }

    /**
     * Boolean.TRUE.equals accepts only a real JSON true. A missing key or the string "true" fails
     * the check, as does any kind value other than the expected one.
     */
    static boolean validHealth(JSONObject value) {
        return "charity-sealed-storage".equals(value.optString("kind"))
                && Boolean.TRUE.equals(value.opt("ready"))
                && Boolean.TRUE.equals(value.opt("recipientEventExchange"));
    }

    static boolean probe(String host) throws Exception {
        // The cast fails for a non-HTTPS URL. The exception propagates, and scan's job wrapper
        // then counts that host as offline.
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(RescueBridge.endpoint(host) + "?action=health")
                        .openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        // With redirects off, a 3xx answer gives a status other than 200, so the host counts as
        // not ready.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != 200) return false;
            try (InputStream input = connection.getInputStream()) {
                return validHealth(new JSONObject(PeerEnrollment.read(input, 4096)));
            }
        } finally {
            connection.disconnect();
        }
    }

    static Result scan(Collection<String> knownHosts, Probe probe, long deadlineMs)
            throws Exception {
        // Duplicates are removed before the bound check, so known reflects distinct hosts. More
        // than 32 hosts throws, and attach then shows its failure text.
        List<String> hosts = new ArrayList<>(new TreeSet<>(knownHosts));
        if (hosts.size() > 32) {
            throw new IllegalArgumentException("Known-host bound exceeded");
        }
        // The pool is clamped between 1 and 4 threads. For example, 10 hosts get 4 workers, while
        // 0 hosts still get 1 worker and yield a Result of 0, 0, 0.
        int workers = Math.max(1, Math.min(4, hosts.size()));
        ExecutorService executor = Executors.newFixedThreadPool(workers, task -> {
            Thread thread = new Thread(task, "union-host-health");
            // Daemon threads keep a stuck probe from holding the process alive.
            thread.setDaemon(true);
            return thread;
        });
        List<Callable<Boolean>> jobs = new ArrayList<>();
        for (String host : hosts) {
            jobs.add(() -> {
                // Catching here makes every finished job return a plain boolean. Because of this,
                // result.get() below does not throw for a failed probe.
                try {
                    return probe.ready(host);
                } catch (Exception ignored) {
                    return false;
                }
            });
        }
        int online = 0;
        int checked = 0;
        try {
            for (Future<Boolean> result :
                    executor.invokeAll(jobs, deadlineMs, TimeUnit.MILLISECONDS)) {
                // Probes cut off by the deadline are not counted as checked.
                if (result.isCancelled()) continue;
                checked++;
                if (result.get()) online++;
            }
        } finally {
            // shutdownNow interrupts any worker still blocked, even after invokeAll has returned.
            executor.shutdownNow();
        }
        return new Result(online, checked, hosts.size(), System.currentTimeMillis());
    }

    static void attach(Activity activity, LinearLayout root,
                       java.util.function.BooleanSupplier active) {
        TextView headline = new TextView(activity);
        headline.setTag("admin-online-host-count");
        OwnerUi237.setText(headline, "در حال بررسی میزبان‌های آنلاین…");
        headline.setTextSize(17);
        headline.setTextColor(0xFF70C8FF);
        headline.setGravity(Gravity.CENTER);
        headline.setTypeface(AppTypography.font(activity, true));
        root.addView(headline);

        TextView note = new TextView(activity);
        OwnerUi237.setText(note,
                "فقط میزبان‌های مستقلِ شناخته‌شدهٔ همین گوشی بررسی می‌شوند. پاسخ سلامت، به معنی کامل‌بودن همگام‌سازی اطلاعات نیست.");
        note.setTextSize(11);
        note.setTextColor(0xFFBBD1D7);
        note.setGravity(Gravity.CENTER);
        note.setTypeface(AppTypography.font(activity, false));
        root.addView(note);

        Button refresh = new Button(activity);
        OwnerUi237.setText(refresh, "بررسی دوبارهٔ میزبان‌ها");
        refresh.setAllCaps(false);
        root.addView(refresh);

        Runnable scanNow = () -> {
            // Disabling the button until the result is posted prevents overlapping scans from a
            // repeated tap.
            refresh.setEnabled(false);
            OwnerUi237.setText(headline, "در حال بررسی میزبان‌های آنلاین…");
            new Thread(() -> {
                Result result = null;
                try {
                    // The whole scan is capped at 15 seconds. Any exception, including the host
                    // bound, leaves result null.
                    result = scan(known(activity.getApplicationContext()),
                            OnlineHostStatus::probe, 15_000);
                } catch (Exception ignored) {}
                final Result completed = result;
                activity.runOnUiThread(() -> {
                    // The views are touched only if the caller still reports the screen active and
                    // the activity is alive. Otherwise the result is dropped.
                    if (!active.getAsBoolean()
                            || activity.isFinishing()
                            || activity.isDestroyed()) return;
                    refresh.setEnabled(true);
                    if (completed == null) {
                        OwnerUi237.setText(headline,
                                "بررسی میزبان‌ها انجام نشد؛ دوباره تلاش کنید.");
                        return;
                    }
                    // The time uses the device's default time zone, with US digits.
                    String when = new SimpleDateFormat("HH:mm:ss", Locale.US)
                            .format(new Date(completed.checkedAt));
                    OwnerUi237.setText(headline, completed.heading());
                    OwnerUi237.setText(note,
                            "آخرین بررسی: " + when
                                    + " · پاسخ بررسی‌شده: " + completed.checked
                                    + " از " + completed.known
                                    + "\nاین شمارش فقط میزبان‌های مستقل شناخته‌شدهٔ همین گوشی است؛ شامل میزبان‌های ناشناخته نیست. پاسخ سلامت، تضمین همگام‌سازی کامل نیست.");
                });
            }, "union-admin-host-status").start();
        };
        refresh.setOnClickListener(view -> scanNow.run());
        // The first scan starts as soon as the panel is attached, without waiting for a tap.
        scanNow.run();
    }
}
