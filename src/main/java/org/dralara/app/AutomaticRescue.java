/*
 * Manages the backup destinations kept for each enrollment profile under "hosts.<profile>" in the
 * "rescue-backup" and "peer-sync" preferences. It decides when an automatic ledger backup is due
 * and runs that backup on a daemon thread. learned() merges routes reported by a delivery into
 * both stores. successful() rewrites the rescue record after an exchange. start() gates on
 * enrollment, gathers stored and recovery destinations, and holds RescueBridge's exchange slot
 * until the worker ends. During a run, the worker tries at most two destinations in round-robin
 * order from a stored cursor.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

final class AutomaticRescue {
    static final int MAX_ROUTES = 32;

    private AutomaticRescue() {
    }

    /**
     * No attempt is allowed within 30 s of the last one unless the clock went backwards. Otherwise
     * a backup is due if the hash changed, there was no success yet, the clock went back, or 15
     * minutes have passed. For example, with lastAttempt=lastSuccess=1_000_000, the same hash and
     * now=1_040_000, the attempt gap is 40 s but only 40 s have passed since the success, so the
     * result is false.
     */
    static boolean due(long now, long lastAttempt, long lastSuccess,
                       String lastHash, String currentHash) {
        if (now < 0 || currentHash == null || currentHash.isEmpty()) return false;
        if (lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < 30_000) return false;
        return !currentHash.equals(lastHash) || lastSuccess <= 0 ||
                now < lastSuccess || now - lastSuccess >= 15 * 60_000L;
    }

    /**
     * The learned endpoint always comes first. An invalid learned endpoint returns an empty set,
     * which makes successful() throw. Stored routes are sorted so the result is deterministic,
     * invalid ones are skipped, and the total is capped at MAX_ROUTES, learned entry included.
     */
    static Set<String> routes(Set<String> stored, String learned) {
        LinkedHashSet<String> endpoints = new LinkedHashSet<>();
        try {
            endpoints.add(RescueBridge.endpoint(learned));
        } catch (Exception invalid) {
            return Collections.emptySet();
        }
        List<String> sorted = new ArrayList<>(stored);
        Collections.sort(sorted);
        for (String route : sorted) {
            if (endpoints.size() >= MAX_ROUTES) break;
            try {
                endpoints.add(RescueBridge.endpoint(route));
            } catch (Exception ignored) {
            }
        }
        return endpoints;
    }

    /**
     * The header is a base64 JSON array of at most 4096 decoded bytes and at most 8 entries. An
     * entry that fails canonicalization throws instead of being skipped.
     */
    static List<String> fromHeader(String header) throws Exception {
        if (header == null || header.isEmpty()) return Collections.emptyList();
        JSONArray raw = new JSONArray(new String(
                Ledger.canonical64(header, 4096),
                StandardCharsets.UTF_8));
        if (raw.length() > 8)
            throw new IOException("Replica routes exceed bound");
        List<String> routes = new ArrayList<>();
        for (int index = 0; index < raw.length(); index++)
            routes.add(RelayRouteCache.canonical(raw.getString(index)));
        return routes;
    }

    /**
     * Static synchronization stops two concurrent merges from losing each other's hosts during the
     * read-modify-write of the two stores. Reports for a profile other than the enrolled one are
     * ignored.
     */
    static synchronized void learned(Context context, String profile, String selectedBase,
                                     String replicaHosts) throws Exception {
        if (!profile.equals(EnrollmentClient.state(context).getString("profile", ""))) return;
        List<String> replicas;
        try {
            replicas = fromHeader(replicaHosts);
        } catch (Exception invalid) {
            replicas = Collections.emptyList(); // selected delivery remains valid
        }
        List<String> candidates = new ArrayList<>();
        // A bad selected base propagates its exception, unlike bad replica headers.
        candidates.add(RelayRouteCache.canonical(selectedBase));
        candidates.addAll(replicas);
        SharedPreferences rescue = context.getSharedPreferences("rescue-backup", Context.MODE_PRIVATE);
        SharedPreferences sync = context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE);
        Set<String> stored = new HashSet<>(
                rescue.getStringSet("hosts." + profile, Collections.emptySet()));
        stored.addAll(sync.getStringSet("hosts." + profile, Collections.emptySet()));
        // Both stores receive the same merged set, which makes them agree from now on. A failed
        // commit on either one throws.
        LinkedHashSet<String> merged = RelayRouteCache.merge(candidates, stored);
        if (!rescue.edit().putStringSet("hosts." + profile, merged).commit() ||
                !sync.edit().putStringSet("hosts." + profile, merged).commit())
            throw new IOException("Backup destinations were not retained");
    }

    /**
     * Replaces the host set with the output of routes(), which puts base first and caps the count.
     * It also records the ledger hash, host and success time in a single commit.
     */
    static void successful(Context context, String profile, String base,
                           String ledgerHash) throws Exception {
        SharedPreferences rescue = context.getSharedPreferences("rescue-backup", Context.MODE_PRIVATE);
        Set<String> routes = routes(
                rescue.getStringSet("hosts." + profile, Collections.emptySet()), base);
        if (routes.isEmpty() || !rescue.edit()
                .putStringSet("hosts." + profile, routes)
                .putString("ledgerHash." + profile, ledgerHash)
                .putString("lastHost." + profile, base)
                .putLong("lastSuccess." + profile, System.currentTimeMillis()).commit())
            throw new IOException("وضعیت پشتیبان خودکار ذخیره نشد؛ سوابق گوشی حفظ شدند.");
    }

    static void start(Context context, Ledger ledger) {
        if (ledger.context instanceof Ledger.LegacyPreviewContext) return;
        Context app = context.getApplicationContext();
        String profile = EnrollmentClient.state(app).getString("profile", "");
        if (!EnrollmentLink.uuid(profile) ||
                !EnrollmentClient.state(app).getBoolean("registered", false)) return;
        SharedPreferences rescue = app.getSharedPreferences("rescue-backup", Context.MODE_PRIVATE);

        // Stored backup hosts plus recovery candidates are the destinations tried.
        List<String> destinations = new ArrayList<>(
                rescue.getStringSet("hosts." + profile, Collections.emptySet()));
        // Failures while listing recovery candidates are ignored, so the stored hosts alone can
        // still be tried.
        try {
            for (String replica : RecoveryRoutes.candidates(
                    app, System.currentTimeMillis()))
                if (!destinations.contains(replica)) destinations.add(replica);
        } catch (Exception ignored) {
        }
        // Once beginExchange returns true, the worker's finally block is the only place that
        // releases the slot. That is why nothing between here and worker.start() may return early.
        if (destinations.isEmpty() || !RescueBridge.beginExchange()) return;
        // Sorting gives the cursor a stable meaning across runs.
        Collections.sort(destinations);

        Thread worker = new Thread(() -> {
            try {
                if (!SyncEngine.hasInternet(app)) return;
                long now = System.currentTimeMillis();
                String hash = Ledger.hash(ledger.export());
                if (!due(now, rescue.getLong("lastAttempt." + profile, 0L),
                        rescue.getLong("lastSuccess." + profile, 0L),
                        rescue.getString("ledgerHash." + profile, ""), hash)) return;
                // The attempt time is stored before any network work, which keeps the 30 s
                // throttle even if the process dies mid-exchange. A failed commit aborts the run.
                if (!rescue.edit().putLong("lastAttempt." + profile, now).commit()) return;
                // floorMod keeps a stale or negative cursor in range. For example, cursor 5 with 3
                // destinations starts at index 2.
                int first = Math.floorMod(
                        rescue.getInt("cursor." + profile, 0), destinations.size());
                // With 3 destinations and first=2, index 2 and then index 0 are tried, and the
                // stored cursor becomes 0 and then 1.
                for (int pass = 0; pass < Math.min(2, destinations.size()); pass++) {
                    int index = (first + pass) % destinations.size();
                    // The cursor advances before the exchange, so a crash or failure still moves
                    // the next run on to another destination.
                    rescue.edit().putInt("cursor." + profile,
                            (index + 1) % destinations.size()).apply();
                    try {
                        RescueBridge.exchange(app, ledger, destinations.get(index));
                        rescue.edit().remove("lastFailure." + profile).apply();
                        return;
                    } catch (Exception ignored) {
                        rescue.edit().putLong("lastFailure." + profile,
                                System.currentTimeMillis()).apply();
                    }
                }
            } finally {
                RescueBridge.endExchange();
            }
        }, "charity-automatic-owner-backup");
        // As a daemon, the thread does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }
}
