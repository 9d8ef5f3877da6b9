/*
 * Exchanges locally held proofs and legacy certificates with relay routes in the background and
 * records how far each route has got. start refuses to run alongside another worker or more often
 * than every 20 seconds unless manual, then calls run on a daemon thread. run builds candidates
 * through routes, samples them, and pages each sampled route up to four times within an 18-second
 * per-route and 60-second overall deadline. page sends what the route has not yet acknowledged
 * with the stored cursor, checks the reply, verifies and stores what the relay offered, then saves
 * sent ids and the new cursor. Timestamps and progress live in the "individual-sync" preferences.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class IndividualSync {
    /**
     * Process-wide guard set by compareAndSet in start and cleared in the worker's finally block,
     * so a start while a worker is running returns false without queuing anything.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    static void request(Context context) {
        request(context, false);
    }

    static void request(Context context, boolean manual) {
        start(context, manual, new BoundedHttps.CancelToken(), null);
    }

    /**
     * Returns true only when a worker thread was started. done then runs on that worker after
     * every outcome, including early returns and exceptions, but never runs when this method
     * returns false.
     */
    static boolean start(
            Context context,
            boolean manual,
            BoundedHttps.CancelToken token,
            Runnable done
    ) {
        if (context instanceof Ledger.LegacyPreviewContext
                || !IndividualParticipation.enabled(context)
                || !busy.compareAndSet(false, true)) return false;
        // The worker keeps only the application context, so it does not hold on to the caller's
        // context.
        Context app = context.getApplicationContext();
        Thread worker = new Thread(() -> {
            try {
                SharedPreferences prefs = app.getSharedPreferences("individual-sync", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long last = prefs.getLong("attempt", 0);
                // The throttle applies only when the clock has not gone backwards. Example: last
                // 100_000 and now 110_000 gives 10_000 < 20_000, so the run is skipped; now 90_000
                // is before last, so the run goes ahead.
                if (token.cancelled || !SyncEngine.hasInternet(app)
                        || (!manual && now >= last && now - last < 20_000)) return;
                // The attempt time is committed synchronously before any network work. If the
                // write fails the run is abandoned, because an unrecorded attempt would escape the
                // throttle.
                if (!prefs.edit().putLong("attempt", now).commit()) return;
                run(app, Ledger.active(app), token);
            } catch (Exception error) {
                // A cancelled run is not recorded as a failure. run removes lastFailure again
                // after a later contact.
                if (!token.cancelled) {
                    app.getSharedPreferences("individual-sync", Context.MODE_PRIVATE)
                            .edit().putLong("lastFailure", System.currentTimeMillis()).apply();
                }
            } finally {
                busy.set(false);
                if (done != null) done.run();
            }
        }, "individual-proof-sync");
        // Daemon thread, so an unfinished sync does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    static JSONObject request(
            String route,
            String action,
            JSONObject body,
            long deadline,
            BoundedHttps.CancelToken token
    ) throws Exception {
        return request(route, action, body, deadline, token, null);
    }

    static JSONObject request(
            String route,
            String action,
            JSONObject body,
            long deadline,
            BoundedHttps.CancelToken token,
            Consumer<String> observedFinalUrl
    ) throws Exception {
        // Only these three actions may leave the device. Any other action throws before the
        // endpoint is resolved.
        if (!Arrays.asList("individual-sync", "invite-store", "invite-fetch").contains(action)) {
            throw new IOException("Unsupported personal transport");
        }
        String endpoint = RescueBridge.endpoint(route);
        // The limit is 256 KiB, or 262,144 bytes of UTF-8, checked before sending.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > 256 * 1024) {
            throw new IOException("Personal transport request bound");
        }
        return new IndividualInvitations.Live(observedFinalUrl).request(
                endpoint + "?action=" + action,
                "POST",
                body,
                deadline,
                token,
                null
        );
    }

    /**
     * Sources are merged in priority order: recovery candidates, the last successful host, peer
     * routes, then the bundled seed. LinkedHashSet keeps the first position of any duplicate. Only
     * values whose endpoint ends in "/index.php" are kept, and a value whose endpoint lookup
     * throws is dropped. The list is cut to its first 48 entries.
     */
    static List<String> routes(Context context, Ledger ledger) throws Exception {
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        values.addAll(RecoveryRoutes.candidates(context, System.currentTimeMillis()));
        String last = context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE).getString("lastHost", "");
        if (!last.isEmpty()) values.add(last);
        values.addAll(PeerSync.routes(context, authority.profile, ledger.me));
        try (InputStream input = context.getAssets().open("peer-relay-seed.json")) {
            JSONArray seed = new JSONArray(PeerEnrollment.read(input, 64 * 1024));
            for (int i = 0; i < seed.length(); i++) values.add(seed.getString(i));
        } catch (FileNotFoundException ignored) {
        }
        List<String> relays = new ArrayList<>();
        for (String value : values) {
            try {
                if (RescueBridge.endpoint(value).endsWith("/index.php")) relays.add(value);
            } catch (Exception skipped) {}
        }
        return relays.size() > 48 ? relays.subList(0, 48) : relays;
    }

    /**
     * The legacy policy comes from the participation config and the exclusions from a bundled
     * asset of at most 128 KiB. A missing exclusions asset throws here.
     */
    static PublicCounting.Authority certificateAuthority(Context context) throws Exception {
        JSONObject config = IndividualParticipation.config(context);
        JSONObject exclusions;
        try (InputStream input = context.getAssets().open("membership-exclusions.json")) {
            exclusions = new JSONObject(PeerEnrollment.read(input, 128 * 1024));
        }
        return new PublicCounting.Authority(
                EnrollmentLink.trustedKey(context),
                config.getString("profile"),
                config.getJSONObject("legacyPolicy"),
                exclusions
        );
    }

    /**
     * Each certificate is constructed before any write and the object is discarded, so the
     * constructor's checks decide whether the page proceeds. Pages of more than 32 certificates
     * are refused.
     */
    static void certificates(Context context, JSONArray offered) throws Exception {
        if (offered.length() > 32) throw new IOException("Legacy certificate page bound");
        PublicCounting.Authority authority = certificateAuthority(context);
        for (int i = 0; i < offered.length(); i++) {
            new PublicCounting.Certificate(offered.getJSONObject(i), authority, System.currentTimeMillis());
        }
        try (SQLiteDatabase db = IndividualParticipation.database(context)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS legacy_certificates(" +
                    "id TEXT PRIMARY KEY,wire TEXT NOT NULL,bytes INTEGER NOT NULL)");
            // The whole page is stored in one transaction. A quota error rolls back every insert
            // from this call.
            db.beginTransaction();
            try {
                for (int i = 0; i < offered.length(); i++) {
                    JSONObject certificate = offered.getJSONObject(i);
                    // The row id is the hash of the certificate body, so a re-offered certificate
                    // is recognised and skipped.
                    String id = Ledger.hash(certificate.getString("body"));
                    try (android.database.Cursor cursor = db.rawQuery(
                            "SELECT id FROM legacy_certificates WHERE id=?",
                            new String[]{id}
                    )) {
                        if (cursor.moveToFirst()) continue;
                    }
                    String wire = certificate.toString();
                    int bytes = wire.getBytes(StandardCharsets.UTF_8).length;
                    try (android.database.Cursor quota = db.rawQuery(
                            "SELECT COUNT(*),COALESCE(SUM(bytes),0) FROM legacy_certificates",
                            null
                    )) {
                        quota.moveToFirst();
                        // The caps are 20,000 rows or 16 MiB in total. Example: stored bytes
                        // 16,777,000 plus a 300-byte certificate gives 16,777,300, which is over
                        // 16,777,216 and throws.
                        if (quota.getLong(0) >= 20_000
                                || quota.getLong(1) + bytes > 16L * 1024 * 1024) {
                            throw new IOException("Legacy certificate quota; originals retained");
                        }
                    }
                    db.execSQL(
                            "INSERT INTO legacy_certificates VALUES(?,?,?)",
                            new Object[]{id, wire, bytes}
                    );
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns true when this route still has work: the relay reported more, or something held
     * locally has no sent row for the route's current store.
     */
    static boolean page(Context context, String route, long deadline, BoundedHttps.CancelToken token) throws Exception {
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        // An unseen route starts with an empty store id and offset 0.
        JSONObject cursor = Ledger.obj("storeId", "", "offset", 0);
        Set<String> sent = new HashSet<>();
        try (SQLiteDatabase db = IndividualParticipation.database(context)) {
            try (android.database.Cursor row = db.rawQuery(
                    "SELECT store,offset FROM routes WHERE route=?", new String[]{route})) {
                if (row.moveToFirst()) {
                    cursor = Ledger.obj("storeId", row.getString(0), "offset", row.getLong(1));
                }
            }
            // Ids already acknowledged count only for the store recorded with the cursor.
            try (android.database.Cursor row = db.rawQuery(
                    "SELECT id FROM sent WHERE route=? AND store=?",
                    new String[]{route, cursor.getString("storeId")})) {
                while (row.moveToNext()) sent.add(row.getString(0));
            }
        }
        JSONArray proofs = new JSONArray();
        JSONArray certificates = new JSONArray();
        Set<String> accountedIds = new HashSet<>();
        // 4096 bytes are reserved for the envelope before the 120 KiB (122,880-byte) payload limit
        // is applied. The loop stops at the first proof that does not fit rather than skipping it,
        // so proofs go out in the order IndividualParticipation.all returns them.
        int bytes = 4096;
        for (JSONObject proof : IndividualParticipation.all(context)) {
            String id = Ledger.hash(proof.getString("body"));
            if (sent.contains(id)) continue;
            int proofBytes = proof.toString().getBytes(StandardCharsets.UTF_8).length;
            if (proofs.length() >= 32 || bytes + proofBytes > 120 * 1024) break;
            proofs.put(proof);
            accountedIds.add(id);
            bytes += proofBytes;
        }
        try (SQLiteDatabase db = IndividualParticipation.database(context)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS legacy_certificates(" +
                    "id TEXT PRIMARY KEY,wire TEXT NOT NULL,bytes INTEGER NOT NULL)");
            try (android.database.Cursor row = db.rawQuery(
                    "SELECT id,wire,bytes FROM legacy_certificates ORDER BY id",
                    null
            )) {
                while (row.moveToNext()) {
                    if (sent.contains(row.getString(0))) continue;
                    // Proofs and certificates share one cap of 32 records, counted through
                    // accountedIds.
                    if (accountedIds.size() >= 32
                            || bytes + row.getInt(2) > 120 * 1024) break;
                    certificates.put(new JSONObject(row.getString(1)));
                    accountedIds.add(row.getString(0));
                    bytes += row.getInt(2);
                }
            }
        }
        AtomicReference<String> finalUrl = new AtomicReference<>();
        JSONObject body = Ledger.obj(
                "v", 1,
                "policy", authority.policy,
                "proofs", proofs,
                "legacyCertificates", certificates,
                "cursor", cursor
        );
        // The URL the transport finally reached is captured so it can be passed to
        // AutomaticRescue.learned after success.
        JSONObject response = request(route, "individual-sync", body, deadline, token, finalUrl::set);
        EnrollmentLink.fields(response, "v", "storeId", "accepted", "proofs", "legacyCertificates", "cursor", "more");
        String returnedStore = response.getString("storeId");
        JSONObject returnedCursor = response.getJSONObject("cursor");
        EnrollmentLink.fields(returnedCursor, "storeId", "offset");
        long returnedOffset = Ledger.exactLong(returnedCursor, "offset");
        JSONArray offered = response.getJSONArray("proofs");
        JSONArray offeredCertificates = response.getJSONArray("legacyCertificates");
        JSONArray returnedAck = response.getJSONArray("accepted");
        int returnedRecords = offered.length() + offeredCertificates.length();
        // The version must be exactly 1, and "more" must be a JSON boolean rather than a string or
        // number.
        if (Ledger.exactLong(response, "v") != 1
                || !(response.opt("more") instanceof Boolean)) {
            throw new IOException("Individual cursor or page invalid");
        }
        IndividualSyncState.pageCursor(
                returnedStore,
                cursor.getString("storeId"),
                cursor.getLong("offset"),
                returnedCursor.getString("storeId"),
                returnedOffset,
                returnedRecords,
                response.getBoolean("more"),
                returnedAck.length()
        );
        Set<String> matched = new HashSet<>();
        // Each acknowledgement must name a record sent in this page, and no id may appear twice.
        for (int i = 0; i < returnedAck.length(); i++) {
            if (!accountedIds.contains(returnedAck.getString(i)) || !matched.add(returnedAck.getString(i))) {
                throw new IOException("Unmatched personal acknowledgement");
            }
        }
        // A partial acknowledgement fails the page, so nothing is marked sent unless everything
        // was.
        if (!matched.equals(accountedIds)) {
            throw new IOException("Incomplete personal acknowledgement");
        }
        // Every offered proof and certificate is checked before any is stored, so one bad record
        // rejects the whole page.
        List<JSONObject> decoded = new ArrayList<>();
        for (int i = 0; i < offered.length(); i++) {
            JSONObject proof = offered.getJSONObject(i);
            IndividualProtocol.proof(proof, authority, System.currentTimeMillis());
            decoded.add(proof);
        }
        PublicCounting.Authority certificateAuthority = certificateAuthority(context);
        for (int i = 0; i < offeredCertificates.length(); i++) {
            new PublicCounting.Certificate(
                    offeredCertificates.getJSONObject(i),
                    certificateAuthority,
                    System.currentTimeMillis()
            );
        }
        int added = IndividualParticipation.add(context, decoded);
        certificates(context, offeredCertificates);
        try (SQLiteDatabase db = IndividualParticipation.database(context)) {
            db.beginTransaction();
            try {
                // When the relay answers with a different store, every sent row for the route is
                // discarded, because acknowledgements from the old store do not carry over.
                if (!returnedStore.equals(cursor.getString("storeId"))) {
                    db.delete("sent", "route=?", new String[]{route});
                }
                for (String id : matched) {
                    db.execSQL("INSERT OR IGNORE INTO sent VALUES(?,?,?)",
                            new Object[]{route, returnedStore, id});
                }
                // The cursor is saved only after the received records are stored. A failure before
                // this point leaves the old cursor, and the same page is fetched again.
                db.execSQL("INSERT OR REPLACE INTO routes VALUES(?,?,?)",
                        new Object[]{route, returnedStore, returnedOffset});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Learning the final URL is best effort and cannot fail a page that has already been
        // stored.
        try {
            AutomaticRescue.learned(context, authority.profile, route, finalUrl.get());
        } catch (Exception ignored) {
        }
        context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE)
                .edit().putString("lastHost", route).apply();
        if (added > 0) PeerSync.changed(context, Ledger.active(context));
        // The query checks whether any proof or legacy certificate still lacks a sent row for this
        // route and store.
        try (SQLiteDatabase db = IndividualParticipation.database(context);
             android.database.Cursor row = db.rawQuery(
                     "SELECT EXISTS(SELECT 1 FROM proofs p WHERE NOT EXISTS(SELECT 1 FROM sent s " +
                             "WHERE s.route=? AND s.store=? AND s.id=p.id)) OR EXISTS(SELECT 1 FROM " +
                             "legacy_certificates p WHERE NOT EXISTS(SELECT 1 FROM sent s " +
                             "WHERE s.route=? AND s.store=? AND s.id=p.id))",
                     new String[]{route, returnedStore, route, returnedStore})) {
            row.moveToFirst();
            return response.getBoolean("more") || row.getInt(0) != 0;
        }
    }

    static void run(Context context, Ledger ledger) throws Exception {
        run(context, ledger, new BoundedHttps.CancelToken());
    }

    /**
     * Routes that failed are noted under a per-route key, and the run moves on to the next route.
     * run throws when no route completed a page, or when progress could not be committed. start
     * turns that exception into lastFailure.
     */
    static void run(Context context, Ledger ledger, BoundedHttps.CancelToken token) throws Exception {
        long attemptStartedAt = System.currentTimeMillis();
        IndividualParticipation.initialize(context);
        List<String> candidates = routes(context, ledger);
        if (candidates.isEmpty()) throw new IOException("No personal relay known");
        SharedPreferences prefs = context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE);
        RelayRouteCache.Sample sample = RelayRouteCache.sample(
                candidates,
                prefs.getString("lastHost", ""),
                prefs.getInt("routeCursor", 0)
        );
        IndividualSyncState.Cycle cycle = new IndividualSyncState.Cycle(
                prefs.getStringSet("pendingRoutes", Collections.emptySet()),
                candidates
        );
        // All routes share this 60-second budget, along with the cancel token.
        long attemptDeadline = System.currentTimeMillis() + 60_000;
        for (int index = 0;
             index < sample.routes.size()
                     && !token.cancelled
                     && System.currentTimeMillis() < attemptDeadline; index++) {
            String route = sample.routes.get(index);
            // The rotation cursor is saved before contacting the route, so the next run continues
            // past this route even if the process dies here.
            prefs.edit().putInt("routeCursor", sample.cursorAfter.get(index)).apply();
            // Example: with 10 seconds of the overall budget left, the route gets those 10 seconds
            // instead of 18.
            long deadline = Math.min(attemptDeadline, System.currentTimeMillis() + 18_000);
            // A route gets at most four pages. It stops when it reports no more or when a page
            // throws.
            for (int attempt = 0;
                 attempt < 4 && !token.cancelled && System.currentTimeMillis() < deadline; attempt++) {
                try {
                    boolean more = page(context, route, deadline, token);
                    cycle.received(route, more);
                    if (!more) break;
                } catch (Exception ignored) {
                    if (!token.cancelled) {
                        prefs.edit().putLong(
                                "failure." + Ledger.hash(route),
                                System.currentTimeMillis()
                        ).apply();
                    }
                    break;
                }
            }
        }
        // A cancelled run leaves the pending state from before.
        if (token.cancelled) return;
        if (!prefs.edit()
                .putStringSet("pendingRoutes", cycle.pending)
                .putBoolean("pending", cycle.pending())
                .commit()) {
            throw new IOException("Personal sync progress not retained");
        }
        // Pending routes are kept even when this throws, so a later run can resume them.
        if (!cycle.contacted) throw new IOException("Personal proofs retained; no relay completed");
        SharedPreferences.Editor result = prefs.edit()
                .putLong("lastContact", System.currentTimeMillis())
                .remove("lastFailure");
        // lastSuccess records when this attempt started, and only when at least one route was
        // fully drained.
        if (cycle.drained) result.putLong("lastSuccess", attemptStartedAt);
        if (!result.commit()) throw new IOException("Personal sync result not retained");
        PeerSync.changed(context, ledger);
        ReadinessSync241.request(context);
        ReadinessSync242.request(context);
    }
}
