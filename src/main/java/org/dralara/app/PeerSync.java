/*
 * Runs background relay sync for the local ledger. start checks enrollment, a process-wide busy
 * flag and a 20-second spacing between attempts, then exchange visits up to two relay routes in
 * hash-rotated order. On each route, receive pulls and merges sealed envelopes addressed to this
 * owner, then send seals and posts outgoing group events, one envelope per recipient key. A
 * private SQLite file keeps each route's read cursor bound to a store id, acknowledged event ids,
 * and one pending envelope per route and recipient, while the "peer-sync" preferences hold the
 * last good host, the route rotation cursor and attempt, success and failure times. receive must
 * run on a route before send, because send rejects a route whose store id is still unknown.
 */
package org.dralara.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges sealed group ledger events with known relays and keeps
 * per-relay read cursors and send state in a private database.
 */
final class PeerSync {
    /**
     * Ensures only one sync worker runs per process: start claims it with compareAndSet and the
     * worker's finally block clears it, while callers that lose the race are rescheduled through
     * later.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * A single daemon thread runs every delayed rerun in turn and never keeps the JVM from
     * exiting.
     */
    private static final ScheduledExecutorService retryTimer =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "peer-sync-retry");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Holds pending reruns keyed by files directory and owner id; it is only touched while holding
     * the PeerSync class monitor.
     */
    private static final Map<String, ScheduledFuture<?>> retries = new HashMap<>();
    private PeerSync() {}

    /**
     * Coalesces reruns: while a task for the same key is still waiting or running, further
     * requests are dropped, so many calls within the delay cause one rerun. Delays below 500 ms
     * are raised to 500 ms.
     */
    private static synchronized void later(Context context, Ledger ledger, long delay) {
        String key = context.getFilesDir().getAbsolutePath() + ":" + ledger.me;
        ScheduledFuture<?> existing = retries.get(key);
        if (existing != null && !existing.isDone()) return;
        retries.put(key, retryTimer.schedule(() -> {
            // The entry is removed before start runs, so a start that is rejected again can
            // schedule a fresh rerun.
            synchronized (PeerSync.class) { retries.remove(key); }
            start(context, ledger);
        }, Math.max(500L, delay), TimeUnit.MILLISECONDS));
    }

    static final String CHANGED = "org.dralara.app.PEER_LEDGER_CHANGED";

    /** Broadcasts a ledger change notice within this package. */
    static void changed(Context context, Ledger ledger) {
        // Nothing is broadcast when InvitationAssignments.realContext rejects this context and
        // ledger.
        if (!InvitationAssignments.realContext(context, ledger)) return;
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * Probes at most three candidate routes, remembered host first, within one shared 20-second
     * budget, and returns the first host whose health reply matches. Returns an empty string when
     * there are no candidates, the budget runs out or every probe fails.
     */
    static String invitationRoute(Context context, String profile, String group) throws Exception {
        List<String> candidates = routes(context, profile, group);
        String preferred = context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                .getString("lastHost." + profile, "");
        // The remembered host moves to the front only when it is among the current candidates.
        if (candidates.remove(preferred)) candidates.add(0, preferred);
        if (candidates.isEmpty()) return "";
        long deadline = System.currentTimeMillis() + 20_000L;
        for (String host : candidates.subList(0, Math.min(3, candidates.size()))) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) return "";
            HttpsURLConnection connection = null;
            // Any failure in this block, including an incompatible reply, is swallowed so the loop
            // tries the next host; the connection is closed in every case.
            try {
                connection = (HttpsURLConnection) new URL(
                        RescueBridge.endpoint(host) + "?action=health").openConnection();
                connection.setRequestMethod("GET");
                // With redirects off, a redirect reply is not followed and fails the 200 check, so
                // only this host can answer.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // Each timeout is the smaller of 5 s and the budget left; with 3 s left both
                // become 3000 ms. remaining is positive here because of the check above.
                connection.setConnectTimeout((int) Math.min(5000L, remaining));
                connection.setReadTimeout((int) Math.min(5000L, remaining));
                if (connection.getResponseCode() != 200) throw new IOException("Peer route unavailable");
                JSONObject health;
                try (InputStream input = connection.getInputStream()) {
                    health = new JSONObject(PeerEnrollment.read(input, 4096));
                }
                // All three tests must pass, and ready and recipientEventExchange must be JSON
                // booleans, because Boolean.TRUE.equals rejects a string "true".
                if (!"charity-sealed-storage".equals(health.optString("kind"))
                        || !Boolean.TRUE.equals(health.opt("ready"))
                        || !Boolean.TRUE.equals(health.opt("recipientEventExchange"))) {
                    throw new IOException("Peer route incompatible");
                }
                // Saving the host per profile makes it the first candidate on the next call.
                context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE).edit()
                        .putString("lastHost." + profile, host).apply();
                return host;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return "";
    }

    /**
     * Returns at once for preview contexts, a profile that is not a UUID, or an unregistered
     * client; otherwise it runs the exchange on a new daemon thread.
     */
    static void start(Context context, Ledger ledger) {
        if (context instanceof Ledger.LegacyPreviewContext
                || ledger.context instanceof Ledger.LegacyPreviewContext) return;
        Context app = context.getApplicationContext();
        String profile = EnrollmentClient.state(app).getString("profile", "");
        if (!EnrollmentLink.uuid(profile)
                || !EnrollmentClient.state(app).getBoolean("registered", false)) return;
        // If another run holds the flag, this one retries later instead of running alongside it.
        if (!busy.compareAndSet(false, true)) {
            later(app, ledger, 1_000L);
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                // Without internet the run simply ends; the flag is cleared in finally, but no
                // rerun is scheduled.
                if (!SyncEngine.hasInternet(app)) return;
                SharedPreferences state = app.getSharedPreferences("peer-sync", Context.MODE_PRIVATE);
                long attempt = System.currentTimeMillis();
                long previous = state.getLong("attempt", 0L);
                // Spaces attempts 20 s apart: if the last one was 5 s ago, a rerun is set for 15 s
                // from now. If the clock moved backwards, so that attempt is below previous, the
                // check is skipped and the run goes ahead.
                if (attempt >= previous && attempt - previous < 20_000L) {
                    later(app, ledger, 20_000L - (attempt - previous));
                    return;
                }
                // commit writes synchronously, so the attempt time is stored before any network
                // work starts, and the run is dropped if that write fails.
                if (!state.edit().putLong("attempt", attempt).commit()) return;
                // Comparing export hashes before and after lets a change notice go out even when
                // exchange throws partway through.
                String before = Ledger.hash(ledger.export());
                try {
                    exchange(app, ledger, profile);
                } finally {
                    if (!before.equals(Ledger.hash(ledger.export()))) changed(app, ledger);
                }
                // Summary sync runs only after exchange returned without throwing.
                PeerSummarySync.start(app, ledger);
            } catch (Exception ignored) {
                // The failure time is cleared again by exchange after a later successful route.
                app.getSharedPreferences("peer-sync", Context.MODE_PRIVATE).edit()
                        .putLong("lastFailure", System.currentTimeMillis()).apply();
            } finally {
                busy.set(false);
            }
        }, "union-peer-group-sync");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Joins hosts found in both preference stores with remembered hosts and recovery candidates,
     * sorts them by the SHA-256 of each host, and rotates the list to start at the first host
     * whose hash is not below the hash of profile and group. With host hashes 1a.., 5f.., c3.. and
     * a group hash of 80.., the order becomes c3, 1a, 5f; if every host hash is lower, start
     * equals size and the modulo keeps the sorted order.
     */
    static List<String> routes(Context context, String profile, String group) throws Exception {
        Set<String> discovered = new HashSet<>(context.getSharedPreferences(
                "peer-sync", Context.MODE_PRIVATE).getStringSet(
                        "hosts." + profile, Collections.emptySet()));
        discovered.addAll(context.getSharedPreferences(
                "rescue-backup", Context.MODE_PRIVATE).getStringSet(
                        "hosts." + profile, Collections.emptySet()));
        List<String> remembered = new ArrayList<>();
        remembered.add(context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE)
                .getString("lastHost", ""));
        remembered.add(context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                .getString("lastHost." + profile, ""));
        List<String> consensus = new ArrayList<>(RelayRouteCache.merge(remembered, discovered));
        // Recovery candidates are appended only when they are not already listed.
        for (String host : RecoveryRoutes.candidates(context, System.currentTimeMillis()))
            if (!consensus.contains(host)) consensus.add(host);
        // Sorting by hash makes the order depend only on which hosts are present, not on the order
        // they were gathered.
        consensus.sort(Comparator.comparing(PeerSync::hex));
        if (consensus.isEmpty()) return consensus;
        String group256 = hex(Ledger.hash(profile + "\n" + group));
        int start = 0;
        while (start < consensus.size() && hex(consensus.get(start)).compareTo(group256) < 0) start++;
        List<String> rotated = new ArrayList<>();
        for (int index = 0; index < consensus.size(); index++)
            rotated.add(consensus.get((start + index) % consensus.size()));
        return rotated;
    }
    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes, wrapping any digest
     * failure in an unchecked exception.
     */
    static String hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            // Masking with 0xFF stops negative bytes from being sign-extended into longer hex.
            for (byte item : digest) text.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
            return text.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Unions the persisted relatedGroups set with every group in which the owner is a member or
     * holds an invite.
     */
    static Set<String> related(Context context, Ledger ledger) {
        Set<String> groups = new HashSet<>(context.getSharedPreferences(
                "peer-sync", Context.MODE_PRIVATE).getStringSet(
                        "relatedGroups", Collections.emptySet()));
        for (Ledger.Group group : ledger.groups().values())
            if (group.members.containsKey(ledger.me) || group.invites.containsValue(ledger.me))
                groups.add(group.id);
        return groups;
    }

    /**
     * Opens or creates the file on each call, and the caller must close it; exchange does this
     * with try-with-resources. The parent directory is created first when it is missing.
     */
    static SQLiteDatabase database(Context context) {
        File parent = context.getDatabasePath("peer-sync.sqlite").getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("Peer private storage unavailable");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("peer-sync.sqlite"), null);
        // FULL synchronous mode makes SQLite sync to storage at each commit, so cursors and sent
        // marks survive a crash.
        database.execSQL("PRAGMA synchronous=FULL");
        // One read position per route, tied to the relay store it came from.
        database.execSQL("CREATE TABLE IF NOT EXISTS cursors("
                + "route TEXT PRIMARY KEY,store TEXT NOT NULL,offset INTEGER NOT NULL)");
        // Event ids the relay acknowledged, per route, store and recipient key hash; the primary
        // key lets repeated inserts be ignored.
        database.execSQL("CREATE TABLE IF NOT EXISTS sent("
                + "route TEXT NOT NULL,store TEXT NOT NULL,recipient TEXT NOT NULL,"
                + "event TEXT NOT NULL,PRIMARY KEY(route,store,recipient,event))");
        // At most one sealed but unacknowledged envelope per route and recipient, along with the
        // ids it carries.
        database.execSQL("CREATE TABLE IF NOT EXISTS pending("
                + "route TEXT NOT NULL,recipient TEXT NOT NULL,store TEXT NOT NULL,"
                + "wire TEXT NOT NULL,ids TEXT NOT NULL,PRIMARY KEY(route,recipient))");
        return database;
    }

    /**
     * An unseen route gives storeId "" and offset 0; send treats the empty store as "not yet
     * read".
     */
    static JSONObject cursor(SQLiteDatabase database, String route) throws Exception {
        try (Cursor rows = database.rawQuery(
                "SELECT store,offset FROM cursors WHERE route=?", new String[] {route})) {
            return rows.moveToFirst()
                    ? Ledger.obj("storeId", rows.getString(0), "offset", rows.getLong(1))
                    : Ledger.obj("storeId", "", "offset", 0);
        }
    }

    /**
     * Validates and stores a new cursor. Within the same store the offset must not go back: with
     * (s1, 40) stored, (s1, 35) throws, while (s2, 0) is accepted and clears the route's sent and
     * pending rows, since those were bound to the old store.
     */
    static void cursor(SQLiteDatabase database, String route, JSONObject value) throws Exception {
        String store = value.getString("storeId");
        long offset = Ledger.exactLong(value, "offset");
        // The store id must be 1 to 64 characters and the offset must not be negative.
        if (store.isEmpty() || store.length() > 64 || offset < 0)
            throw new IOException("Peer cursor invalid");
        JSONObject current = cursor(database, route);
        if (store.equals(current.getString("storeId"))
                && offset < Ledger.exactLong(current, "offset"))
            throw new IOException("Peer cursor rollback");
        // The deletions and the cursor write commit together or not at all.
        database.beginTransaction();
        try {
            if (!store.equals(current.getString("storeId"))) {
                database.delete("sent", "route=?", new String[] {route});
                database.delete("pending", "route=?", new String[] {route});
            }
            database.execSQL("INSERT OR REPLACE INTO cursors(route,store,offset) VALUES(?,?,?)",
                    new Object[] {route, store, offset});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Fetches at most two pages per call, using the stored cursor for this route and advancing it
     * after each page.
     */
    static void receive(Context context, Ledger ledger, String profile, String route,
            SQLiteDatabase database) throws Exception {
        for (int page = 0; page < 2; page++) {
            JSONObject cursor = cursor(database, route);
            // A fresh random 32-byte nonce is signed into each request.
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            JSONObject response = RescueBridge.request(route, "fetch-events", SyncEngine.signed(
                    ledger, Ledger.obj("v", 1, "kind", "fetch-recipient-events", "network", profile,
                            "owner", ledger.me, "time", System.currentTimeMillis(),
                            "nonce", Ledger.b64(nonce), "cursor", cursor)));
            EnrollmentLink.fields(response, "v", "storeId", "cursor", "envelopes", "more");
            // more must be a real JSON boolean, since getBoolean below would otherwise accept
            // other forms.
            if (Ledger.exactLong(response, "v") != 1
                    || !(response.opt("more") instanceof Boolean))
                throw new IOException("Peer response version");
            JSONObject next = response.getJSONObject("cursor");
            // The store named in the reply must match the store in its next cursor.
            if (!response.getString("storeId").equals(next.getString("storeId")))
                throw new IOException("Peer store binding");
            JSONArray envelopes = response.getJSONArray("envelopes");
            // A page may hold at most 8 envelopes and 786,432 bytes of serialized JSON.
            if (envelopes.length() > 8
                    || response.toString().getBytes(StandardCharsets.UTF_8).length > 768 * 1024)
                throw new IOException("Peer page bound");
            for (int index = 0; index < envelopes.length(); index++) {
                JSONObject envelope = envelopes.getJSONObject(index);
                JSONArray events;
                try {
                    // Envelopes that fail to open are skipped, and the cursor still moves past
                    // them.
                    events = EventCapsule.open(envelope, profile, ledger.publicKey, ledger.secret);
                } catch (GeneralSecurityException | IOException | JSONException ignored) { continue; }
                try {
                    // Merges with the hash of the envelope key and the current related groups,
                    // broadcasting after each envelope whose merge returns more than zero.
                    if (ledger.mergePeer(events, Ledger.hash(envelope.getString("key")),
                            related(context, ledger)) > 0) changed(context, ledger);
                } catch (GeneralSecurityException ignored) {}
            }
            // A page claiming more with no envelopes would never progress, so the route fails
            // without storing the cursor.
            if (response.getBoolean("more") && envelopes.length() == 0)
                throw new IOException("Nonadvancing peer page");
            // The cursor is saved only after the page is processed, so a failure before this point
            // makes the same page load again next time.
            cursor(database, route, next);
            if (!response.getBoolean("more")) break;
        }
    }

    /**
     * Builds, per recipient public key, the signed events that recipient should get. The TreeMap
     * orders keys, so send meets recipients in a stable order under its envelope cap.
     */
    static Map<String, JSONArray> outgoing(Context context, Ledger ledger) throws Exception {
        Map<String, JSONArray> result = new TreeMap<>();
        Set<String> groups = related(context, ledger);
        Map<String, Ledger.Group> snapshot = ledger.groups();
        Map<String, String> keyByPerson = new HashMap<>();
        List<JSONObject> signed = new ArrayList<>();
        Map<String, JSONObject> bodiesByHash = new HashMap<>();
        // Events are deep-copied through their JSON text while the ledger is locked, so later work
        // never touches live ledger objects.
        synchronized (ledger) {
            for (JSONObject event : ledger.events.values()) {
                JSONObject copy = new JSONObject(event.toString());
                JSONObject body = new JSONObject(copy.getString("body"));
                // When one author has several events, the key from the last one visited wins.
                keyByPerson.put(body.getString("who"), copy.getString("key"));
                signed.add(copy);
                bodiesByHash.put(Ledger.hash(copy.getString("body")), body);
            }
        }
        for (String groupId : new TreeSet<>(groups)) {
            Ledger.Group group = snapshot.get(groupId);
            if (group == null) continue;
            Set<String> recipients = new HashSet<>(group.members.keySet());
            Set<String> arrivingAuthors = new HashSet<>();
            // Collects the authors of arrival events in this group, so their create events can
            // travel with the group.
            for (JSONObject body : bodiesByHash.values())
                if (groupId.equals(body.optString("group"))
                        && "arrival".equals(body.optString("type")))
                    arrivingAuthors.add(body.getString("who"));
            recipients.addAll(group.invites.values());
            Set<String> eventIds = new HashSet<>();
            JSONArray batch = new JSONArray();
            for (JSONObject event : signed) {
                JSONObject body = bodiesByHash.get(Ledger.hash(event.getString("body")));
                // Because && binds tighter than ||, an event qualifies if it belongs to the group,
                // or if it is a create event by an arriving author.
                if (groupId.equals(body.optString("group"))
                        || "create".equals(body.getString("type"))
                            && arrivingAuthors.contains(body.getString("who"))) {
                    batch.put(event);
                    eventIds.add(Ledger.hash(event.getString("body")));
                }
            }
            String signerKey = EnrollmentLink.trustedKey(context);
            String enrolledProfile = EnrollmentClient.state(context).getString("profile", "");
            // Adds events outside the batch whose verified authorization lists a batch event as
            // its first eventHashes entry; events that fail verification are skipped.
            for (JSONObject event : signed) {
                String bodyId = Ledger.hash(event.getString("body"));
                if (eventIds.contains(bodyId)) continue;
                try {
                    JSONObject signedTicket = EnrollmentClient.verifyAuthorization(
                            event, signerKey, enrolledProfile);
                    if (eventIds.contains(signedTicket.getJSONObject("data")
                            .getJSONArray("eventHashes").getString(0))) batch.put(event);
                } catch (Exception ignored) {}
            }
            // Recipients with no known key, and the owner, are skipped. Each key's queue drops
            // repeats by body hash, so an event shared by several groups is queued once.
            for (String recipient : recipients) {
                String key = keyByPerson.get(recipient);
                if (key == null || recipient.equals(ledger.me)) continue;
                JSONArray queue = result.get(key);
                if (queue == null) result.put(key, queue = new JSONArray());
                Set<String> queued = new HashSet<>();
                for (int index = 0; index < queue.length(); index++)
                    queued.add(Ledger.hash(queue.getJSONObject(index).getString("body")));
                for (int index = 0; index < batch.length(); index++) {
                    JSONObject event = batch.getJSONObject(index);
                    if (queued.add(Ledger.hash(event.getString("body")))) queue.put(event);
                }
            }
        }
        return result;
    }

    static Set<String> sent(SQLiteDatabase database, String route, String store, String recipient) {
        Set<String> result = new HashSet<>();
        try (Cursor rows = database.rawQuery(
                "SELECT event FROM sent WHERE route=? AND store=? AND recipient=?",
                new String[] {route, store, recipient})) {
            while (rows.moveToNext()) result.add(rows.getString(0));
        }
        return result;
    }

    /**
     * Returns how many envelopes the relay acknowledged, stopping once maxEnvelopes is reached.
     */
    static int send(Context context, Ledger ledger, String profile, String route,
            SQLiteDatabase database, int maxEnvelopes) throws Exception {
        String store = cursor(database, route).getString("storeId");
        if (store.isEmpty()) throw new IOException("Peer store must be read before sending");
        int sent = 0;
        for (Map.Entry<String, JSONArray> entry : outgoing(context, ledger).entrySet()) {
            if (sent >= maxEnvelopes) break;
            // Rows store the hash of the recipient key, not the key itself.
            String recipient = Ledger.hash(entry.getKey());
            JSONObject envelope = null;
            JSONArray ids = null;
            try (Cursor pending = database.rawQuery(
                    "SELECT store,wire,ids FROM pending WHERE route=? AND recipient=?",
                    new String[] {route, recipient})) {
                // A pending envelope is resent unchanged only if it was sealed for the current
                // store; otherwise a new one is built.
                if (pending.moveToFirst() && store.equals(pending.getString(0))) {
                    envelope = new JSONObject(pending.getString(1));
                    ids = new JSONArray(pending.getString(2));
                }
            }
            if (envelope == null) {
                Set<String> alreadySent = sent(database, route, store, recipient);
                JSONArray events = new JSONArray();
                ids = new JSONArray();
                // Starts from 256 bytes of overhead and adds each event's size plus 1, with at
                // most 32 events. Events of 40,000, 40,000 and 20,000 bytes reach 40,257, then
                // 80,258, then 100,258, which passes 98,304, so the third waits. An oversized
                // first event throws and ends this route.
                int bytes = 256;
                for (int index = 0; index < entry.getValue().length() && events.length() < 32; index++) {
                    JSONObject event = entry.getValue().getJSONObject(index);
                    String eventId = Ledger.hash(event.getString("body"));
                    if (alreadySent.contains(eventId)) continue;
                    int size = event.toString().getBytes(StandardCharsets.UTF_8).length;
                    if (bytes + size > 96 * 1024) {
                        if (events.length() == 0) throw new IOException("Peer event exceeds batch bound");
                        break;
                    }
                    events.put(event); ids.put(eventId); bytes += size + 1;
                }
                // With nothing new for this recipient, no envelope is built and nothing is
                // counted.
                if (events.length() == 0) continue;
                envelope = EventCapsule.seal(events, profile, entry.getKey(),
                        ledger.publicKey, ledger.secret);
                // Storing the envelope before the request lets a failed post resend the same wire
                // next time.
                database.execSQL("INSERT OR REPLACE INTO pending(route,recipient,store,wire,ids) "
                                + "VALUES(?,?,?,?,?)",
                        new Object[] {route, recipient, store, envelope.toString(), ids.toString()});
            }
            JSONObject ack = RescueBridge.request(context, route, "send-events", envelope);
            EnrollmentLink.fields(ack, "v", "stored", "hash", "revision");
            // The acknowledgement must report version 1, stored true, revision 1, and the hash of
            // this envelope's body.
            if (Ledger.exactLong(ack, "v") != 1 || !Boolean.TRUE.equals(ack.opt("stored"))
                    || !Ledger.hash(envelope.getString("body")).equals(ack.getString("hash"))
                    || Ledger.exactLong(ack, "revision") != 1)
                throw new IOException("Peer acknowledgement invalid");
            // Marking ids as sent and dropping the pending row commit together.
            database.beginTransaction();
            try {
                for (int index = 0; index < ids.length(); index++)
                    database.execSQL("INSERT OR IGNORE INTO sent(route,store,recipient,event) VALUES(?,?,?,?)",
                            new Object[] {route, store, recipient, ids.getString(index)});
                database.delete("pending", "route=? AND recipient=?", new String[] {route, recipient});
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            sent++;
        }
        return sent;
    }

    /**
     * Uses the owner id as the group argument to routes. Visits up to two routes from a rotating
     * cursor, with a shared budget of four sent envelopes.
     */
    static void exchange(Context context, Ledger ledger, String profile) throws Exception {
        List<String> routes = routes(context, profile, ledger.me);
        if (routes.isEmpty()) return;
        SharedPreferences state = context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE);
        // floorMod keeps the stored cursor in range when the route count shrinks or the stored
        // value is negative.
        int first = Math.floorMod(state.getInt("routeCursor", 0), routes.size());
        boolean any = false;
        try (SQLiteDatabase database = database(context)) {
            int sent = 0;
            for (int offset = 0; offset < Math.min(2, routes.size()); offset++) {
                String origin = routes.get((first + offset) % routes.size());
        // The cursor moves before the route is tried, so a route that fails is not first next
        // time. With 5 routes and a cursor of 3, routes 3 and 4 are tried and the cursor ends at
        // 0.
        state.edit().putInt("routeCursor", (first + offset + 1) % routes.size()).apply();
                try {
                    receive(context, ledger, profile, origin, database);
                    // The second route gets what is left of the budget: if the first sent 3, the
                    // second may send 1.
                    sent += send(context, ledger, profile, origin, database, Math.max(0, 4 - sent));
                    state.edit().putString("lastHost." + profile, origin).apply();
                    any = true;
                } catch (Exception ignored) {
                    // A failed route records its own failure time, and the other route is still
                    // tried.
                    state.edit().putLong("failure." + Ledger.hash(origin),
                            System.currentTimeMillis()).apply();
                }
            }
        }
        // One successful route is enough to record success and run invitation and announcement
        // processing.
        if (any) {
            state.edit().putLong("lastSuccess", System.currentTimeMillis()).remove("lastFailure").apply();
            InvitationAssignments.process(context, ledger);
            CharityAnnouncements.process(context, ledger);
            return;
        }
        // If every route fails, the exception reaches start, which records lastFailure.
        throw new IOException("No known group relay completed its exchange; local events retained");
    }
}
