/*
 * Pushes the user's group events from the local ledger to a summary endpoint and takes back a
 * signed campaign summary, acknowledgements, announcement news and, under protocol 5, a new
 * network config. start runs this on a throttled background thread and blocking waits for its
 * turn; both share the busy flag and end in run. Each round of run picks one group round-robin,
 * and batch chooses that group's unacknowledged events. The reply's acknowledgements must match
 * the request exactly and are saved per group, while receiveNews merges verified announcements and
 * moves a news cursor forward. The "peer-summary" preferences hold the throttle time, group
 * cursor, store id, per-group acked hashes, news cursor and protocol fallback deadline.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class PeerSummarySync {
    /**
     * Single-run guard shared by start and blocking: only the caller that flips it from false to
     * true runs, and that caller clears it again in a finally block.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Returns at once for preview contexts, when EnrollmentLink.uuid rejects the stored profile,
     * or when another run holds busy. Because busy is taken before the thread starts, two quick
     * calls never start two threads; the thread releases it.
     */
    static void start(Context context, Ledger ledger) {
        if (context instanceof Ledger.LegacyPreviewContext
                || ledger.context instanceof Ledger.LegacyPreviewContext
                || !EnrollmentLink.uuid(EnrollmentClient.state(context).getString("profile", ""))
                || !busy.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Example: with last=100,000 and now=115,000 the gap is 15,000 ms, so nothing
                // runs; at now=120,000 it runs, and a clock set back below last also runs.
                long now = System.currentTimeMillis();
                long last = app.getSharedPreferences(
                        "peer-summary", Context.MODE_PRIVATE).getLong("attempt", 0);
                // Throttle attempts to one per 20 seconds, tolerating clock changes.
                if ((now < last || now - last >= 20_000L)
                        && SyncEngine.hasInternet(app)) {
                    // The attempt time is committed before run, so a failed run still counts
                    // against the throttle.
                    app.getSharedPreferences("peer-summary", Context.MODE_PRIVATE)
                            .edit().putLong("attempt", now).commit();
                    run(app, ledger);
                }
            } catch (Exception ignored) {
                // Any failure, including a network one, is only recorded here; a successful run
                // removes lastFailure again.
                app.getSharedPreferences("peer-summary", Context.MODE_PRIVATE).edit()
                        .putLong("lastFailure", System.currentTimeMillis()).apply();
            } finally {
                busy.set(false);
            }
        }, "union-signed-national-summary").start();
    }

    /**
     * Lists the ids of groups that appear in a "create" event and whose current membership
     * includes ledger.me. The TreeSet drops duplicates and keeps a sorted order, so the saved
     * group cursor in run points at the same group between calls while the set is unchanged.
     */
    static List<String> groups(Ledger ledger) throws Exception {
        Set<String> listed = new TreeSet<>();
        Map<String, Ledger.Group> groups = ledger.groups();
        synchronized (ledger) {
            for (JSONObject event : ledger.events.values()) {
                JSONObject body = new JSONObject(event.getString("body"));
                if ("create".equals(body.optString("type"))
                        && groups.containsKey(body.getString("group"))
                        && groups.get(body.getString("group")).members
                        .containsKey(ledger.me)) {
                    listed.add(body.getString("group"));
                }
            }
        }
        return new ArrayList<>(listed);
    }

    /**
     * Builds the events to send for one group, leaving out hashes already acknowledged. It returns
     * an empty array when every candidate is already acknowledged, even though the required
     * create, join and enrollment events are always part of a non-empty result.
     */
    static JSONArray batch(Context context, Ledger ledger, String group, Set<String> hashes)
            throws Exception {
        List<JSONObject> scope = new ArrayList<>();
        Set<String> arrivals = new HashSet<>();
        // The first pass collects everyone who has an "arrival" in this group. The second pass
        // uses that set to pull in those people's "create" events from any group.
        synchronized (ledger) {
            for (JSONObject event : ledger.events.values()) {
                JSONObject body = new JSONObject(event.getString("body"));
                if (group.equals(body.optString("group"))
                        && "arrival".equals(body.optString("type")))
                    arrivals.add(body.getString("who"));
            }
            // The && binds tighter than ||, so an event qualifies if it belongs to the group, or
            // if it is a create by an arrived member. Copies are taken so the later work runs
            // outside the ledger lock.
            for (JSONObject event : ledger.events.values()) {
                JSONObject body = new JSONObject(event.getString("body"));
                if (group.equals(body.optString("group"))
                        || "create".equals(body.optString("type"))
                        && arrivals.contains(body.getString("who")))
                    scope.add(new JSONObject(event.toString()));
            }
        }
        Map<String, JSONObject> fresh = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (JSONObject event : scope) {
            JSONObject body = new JSONObject(event.getString("body"));
            // Drops events timed more than five minutes ahead of now. An event with no time
            // defaults to Long.MAX_VALUE and is always dropped. Keying by body hash collapses
            // duplicates.
            if (body.optLong("time", Long.MAX_VALUE) <= now + 300_000L)
                fresh.put(Ledger.hash(event.getString("body")), event);
        }
        Set<String> official = PeerAdmission.official(fresh,
                EnrollmentLink.trustedKey(context),
                EnrollmentClient.state(context).getString("profile", ""));
        Set<String> admitted = PeerAdmission.admitted(fresh, official,
                EnrollmentLink.trustedKey(context),
                EnrollmentClient.state(context).getString("profile", ""));
        // joined holds the authors of admitted create or join events in this group. It gates which
        // delegation and pledge events are sent.
        Set<String> joined = new HashSet<>();
        for (String hash : admitted) {
            JSONObject body = new JSONObject(fresh.get(hash).getString("body"));
            if (group.equals(body.getString("group"))
                    && Arrays.asList("create", "join").contains(body.getString("type")))
                joined.add(body.getString("who"));
        }
        List<JSONObject> candidates = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : fresh.entrySet()) {
            JSONObject body = new JSONObject(entry.getValue().getString("body"));
            String type = body.getString("type");
            // The ternary has the lowest precedence. Create, join and arrival need admission.
            // Everything else goes to the else branch: an enrollment needs the trusted signer key
            // and its first eventHashes entry official, and the delegation types need a joined
            // author.
            if (Arrays.asList("create", "join", "arrival").contains(type)
                    ? admitted.contains(entry.getKey())
                    : "enrollment".equals(type)
                            && EnrollmentLink.trustedKey(context).equals(
                            entry.getValue().optString("key"))
                            && official.contains(body.getJSONObject("data")
                            .getJSONArray("eventHashes").getString(0))
                    || Arrays.asList("delegate", "autoDelegate", "pledge",
                    "pledgeMode", "directMode").contains(type)
                    && joined.contains(body.getString("who")))
                candidates.add(entry.getValue());
        }
        // Events that are always sent: this group's create and the user's own join. Enrollments
        // that reference them are added next.
        LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
        for (JSONObject event : candidates) {
            JSONObject body = new JSONObject(event.getString("body"));
            if (group.equals(body.getString("group"))
                    && ("create".equals(body.getString("type"))
                    || "join".equals(body.getString("type"))
                    && ledger.me.equals(body.getString("who"))))
                selected.put(Ledger.hash(event.getString("body")), event);
        }
        Set<String> required = new HashSet<>(selected.keySet());
        for (JSONObject event : candidates) {
            JSONObject body = new JSONObject(event.getString("body"));
            if ("enrollment".equals(body.getString("type"))
                    && required.contains(body.getJSONObject("data").getJSONArray("eventHashes").getString(0)))
                selected.put(Ledger.hash(event.getString("body")), event);
        }
        JSONArray selection = new JSONArray(selected.values());
        // The size budget starts at the serialized size of the required events, so they count
        // against the 60,000-byte limit.
        int bytes = selection.toString().getBytes(StandardCharsets.UTF_8).length;
        // Send "create" events ahead of everything else.
        candidates.sort(Comparator.comparingInt(event -> {
            try {
                return "create".equals(new JSONObject(event.getString("body")).getString("type")) ? 0 : 1;
            } catch (Exception ignored) {
                return 1;
            }
        }));
        // more turns true as soon as any unacknowledged candidate is seen, whether it was newly
        // added or already required.
        boolean more = false;
        for (JSONObject event : candidates) {
            String hash = Ledger.hash(event.getString("body"));
            if (hashes.contains(hash)) continue;
            if (!selected.containsKey(hash)) {
                // One byte is added for the separating comma. Example: bytes=59,900 and an event
                // of 150 bytes makes 60,051, so adding stops. Reaching 32 entries, required ones
                // included, also stops.
                int size = event.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                if (selection.length() >= 32 || bytes + size > 60_000) {
                    more = true;
                    break;
                }
                bytes += size;
                selection.put(event);
                selected.put(hash, event);
            }
            more = true;
        }
        return more ? selection : new JSONArray();
    }

    /**
     * Checks the whole news page before anything is merged, so one bad event rejects the page and
     * leaves the ledger and the cursor unchanged. It returns the server's "more" flag.
     */
    static boolean receiveNews(Context context, Ledger ledger, SharedPreferences current,
                                       JSONObject news, String official) throws Exception {
        EnrollmentLink.fields(news, "events", "cursor", "more");
        JSONArray events = news.getJSONArray("events");
        JSONObject cursor = news.getJSONObject("cursor");
        EnrollmentLink.fields(cursor, "storeId", "offset");
        String store = cursor.getString("storeId");
        long offset = Ledger.exactLong(cursor, "offset");
        long last = current.getLong("newsOffset", 0);
        // The offset may not go back within the same store. Example: saved store "a" at offset 10
        // rejects "a" at 8, but accepts store "b" at 0. A page with more=true must also carry
        // events.
        if (store.isEmpty() || store.length() > 128 || offset < 0
                || !(news.opt("more") instanceof Boolean) || events.length() > 32
                || events.toString().getBytes(StandardCharsets.UTF_8).length > 65_536
                || store.equals(current.getString("newsStore", "")) && offset < last
                || news.getBoolean("more") && events.length() == 0)
            throw new IOException("Invalid signed news page");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Each event must be signed with the given official key, pass Ledger.verifiedBody, and
            // be an announcement in "charity-announcements".
            if (!official.equals(event.optString("key")))
                throw new IOException("Untrusted news signer");
            JSONObject body = new JSONObject(Ledger.verifiedBody(event));
            if (!"announcement".equals(body.optString("type"))
                    || !"charity-announcements".equals(body.optString("group")))
                throw new IOException("Invalid news event");
        }
        String merged = events.toString();
        ledger.merge(merged);
        ledger.markSynced(merged);
        // The cursor is saved only after the merge. If the commit fails the call throws, so the
        // caller does not move on.
        if (!current.edit().putString("newsStore", store)
                .putLong("newsOffset", offset).commit())
            throw new IOException("News cursor not saved");
        CharityAnnouncements.process(context, ledger);
        if (events.length() > 0) PeerSync.changed(context, ledger);
        return news.getBoolean("more");
    }

    /**
     * Polls every 100 ms for up to 30 seconds, about 300 tries. On timeout it returns without
     * syncing or throwing.
     */
    static void blocking(Context context, Ledger ledger) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!busy.compareAndSet(false, true)) {
            if (System.currentTimeMillis() >= deadline) return;
            Thread.sleep(100L);
        }
        try {
            run(context, ledger);
        } finally {
            busy.set(false);
        }
    }

    static void run(Context context, Ledger ledger) throws Exception {
        NetworkConfig.Config config = NetworkConfig.load(context);
        // A fresh full bootstrap replaces the stored config when it succeeds. If it fails, the
        // stored config is kept.
        try {
            NetworkConfig.Config update = PeerBootstrap.full(context, false);
            config = update;
        } catch (Exception ignored) {}
        long now = System.currentTimeMillis();
        SyncPolicy.Window window = config == null ? null : config.policy.activeWindow(now);
        // A config with no active window, or no endpoint for the window's epoch, is dropped, and
        // discovery through PeerBootstrap.ensure is used instead.
        if (config != null && (window == null
                || config.endpoint(window.epochIndex, now) == null)) config = null;
        DiscoveryConfig.Discovery discovery = config == null
                ? PeerBootstrap.ensure(context) : null;
        SyncPolicy policy = config == null
                ? (discovery == null ? null : discovery.policy) : config.policy;
        if (policy == null) return;
        // The window is computed again from whichever policy was chosen, since the discovery
        // policy can differ.
        window = policy.activeWindow(System.currentTimeMillis());
        if (window == null) return;
        NetworkConfig.Endpoint endpoint = config == null
                ? discovery.endpoint(System.currentTimeMillis())
                : config.endpoint(window.epochIndex, System.currentTimeMillis());
        if (endpoint == null) return;
        String key = EnrollmentLink.trustedKey(context);
        String profile = EnrollmentClient.state(context).getString("profile", "");
        SharedPreferences state = context.getSharedPreferences("peer-summary", Context.MODE_PRIVATE);
        List<String> groups = groups(ledger);
        // floorMod keeps a saved cursor in range after the group list shrinks. Example: cursor 7
        // with 3 groups starts at 1.
        int firstGroup = groups.isEmpty()
                ? 0 : Math.floorMod(state.getInt("groupCursor", 0), groups.size());
        // At most four rounds. A round repeats only if it sent events, the news has more pages, or
        // the store changed.
        for (int attempt = 0; attempt < 4; attempt++) {
            JSONArray batch = new JSONArray();
            String group = "";
            int selected = 0;
            // Round-robin over groups, starting at the saved cursor, until one has events to send.
            for (; selected < groups.size(); selected++) {
                int index = firstGroup + selected;
                String candidate = groups.get(index % groups.size());
                batch = batch(context, ledger, candidate,
                        state.getStringSet("acked." + candidate, Collections.emptySet()));
                if (batch.length() > 0) {
                    group = candidate;
                    firstGroup = (index + 1) % groups.size();
                    break;
                }
            }
            state.edit().putInt("groupCursor", firstGroup).apply();
            // After a 400 on protocol 5, fall back to protocol 4 for a while.
            int version = state.getLong("legacyProtocolUntil", 0)
                    > System.currentTimeMillis() ? 4 : 5;
            JSONObject request = Ledger.obj("v", version, "kind", "peer-summary", "profile",
                    profile, "who", ledger.me, "time", System.currentTimeMillis(),
                    "nonce", UUID.randomUUID().toString(), "epoch", window.epochIndex,
                    "group", group, "events", batch, "newsCursor", Ledger.obj(
                            "storeId", state.getString("newsStore", ""),
                            "offset", state.getLong("newsOffset", 0)));
            JSONObject response;
            try {
                // The request deadline is the earlier of the window's end and 30 seconds from now.
                response = BoundedHttps.post(endpoint, SyncEngine.signed(
                        ledger, request).toString().getBytes(StandardCharsets.UTF_8),
                        Math.min(window.endMillis, System.currentTimeMillis() + 30_000L),
                        new BoundedHttps.CancelToken());
            } catch (BoundedHttps.HttpStatusException error) {
                // A 400 on protocol 5 switches to protocol 4 for 60 seconds. The error is rethrown
                // in every case, so this run ends.
                if (version == 5 && error.status == 400)
                    state.edit().putLong("legacyProtocolUntil",
                            System.currentTimeMillis() + 60_000L).apply();
                throw error;
            }
            // The nonce, epoch and identities passed in tie the receipt to this exact request.
            JSONObject reply = DeliveryReceipt.unpack(response, "sync-delivery", key,
                    profile, ledger.me, request.getString("nonce"), window.epochIndex, true);
            if (version == 5) EnrollmentLink.fields(reply, "v", "storeId", "ack", "summary", "news", "config");
            else EnrollmentLink.fields(reply, "v", "storeId", "ack", "summary", "news");
            if (Ledger.exactLong(reply, "v") != version) throw new IOException("Summary response version");
            String store = reply.getString("storeId");
            if (store.isEmpty() || store.length() > 100) throw new IOException("Summary store");
            // The acknowledgements must equal the set of sent hashes: no foreign hash, no
            // duplicate, none missing. Example: sending {h1,h2} and getting [h1,h1] throws.
            Set<String> requested = new HashSet<>();
            for (int i = 0; i < batch.length(); i++)
                requested.add(Ledger.hash(batch.getJSONObject(i).getString("body")));
            JSONArray acks = reply.getJSONArray("ack");
            Set<String> acknowledged = new HashSet<>();
            for (int i = 0; i < acks.length(); i++) {
                String hash = acks.getString(i);
                if (!requested.contains(hash) || !acknowledged.add(hash))
                    throw new IOException("Unmatched summary acknowledgement");
            }
            if (!acknowledged.equals(requested)) throw new IOException("Incomplete summary acknowledgement");
            // The summary is verified before any config, news, store or ack state is written, so a
            // bad summary changes nothing.
            GlobalCampaignSummary.verify(reply.getJSONObject("summary"), key, profile,
                    System.currentTimeMillis());
            NetworkConfig.Endpoint nextEndpoint = endpoint;
            if (version == 5) {
                // The new config must pass signature parsing, the update check against the
                // installed config and, if discovery was used, the discovery check before it is
                // installed. Later rounds use its endpoint when it has one for the current epoch.
                NetworkConfig.Config parsed = NetworkConfig.verifyAndParse(
                        reply.getJSONObject("config").toString(), key);
                NetworkConfig.validateUpdate(NetworkConfig.load(context), parsed);
                if (discovery != null) DiscoveryConfig.validateFullResponse(discovery, parsed);
                NetworkConfig.Config installed = NetworkConfig.install(
                        context, reply.getJSONObject("config").toString(), key);
                nextEndpoint = installed.endpoint(window.epochIndex, System.currentTimeMillis());
                if (nextEndpoint == null) nextEndpoint = endpoint;
            }
            // News is merged before the store and ack updates, so a failing news page leaves the
            // acknowledgements unsaved.
            boolean more = receiveNews(context, ledger, state, reply.getJSONObject("news"), key);
            boolean sameStore = store.equals(state.getString("store", ""));
            if (!sameStore) {
                // A different store has none of our acknowledged events.
                SharedPreferences.Editor clear = state.edit();
                // Only the acked sets of the current groups are removed.
                for (String watched : groups) clear.remove("acked." + watched);
                clear.putString("store", store).commit();
            }
            if (!group.isEmpty()) {
                Set<String> acked = new HashSet<>(state.getStringSet(
                        "acked." + group, Collections.emptySet()));
                acked.addAll(acknowledged);
                // Acks are committed synchronously; if that fails the call throws, and the next
                // run sends the events again.
                if (!state.edit().putStringSet("acked." + group, acked).commit())
                    throw new IOException("Summary acknowledgement not saved");
            }
            GlobalCampaignSummary remote = GlobalCampaignSummary.verify(
                    reply.getJSONObject("summary"), key, profile, System.currentTimeMillis());
            // Counts the distinct members across all listed groups. Example: 12 known locally
            // against a summary count of 10 marks it behind and skips installing it.
            Set<String> members = new HashSet<>();
            Map<String, Ledger.Group> allGroups = ledger.groups();
            for (String id : groups) {
                Ledger.Group local = allGroups.get(id);
                if (local != null) members.addAll(local.members.keySet());
            }
            // A summary counting fewer members than we know locally is not installed.
            boolean behind = remote.memberCount < members.size();
            if (!behind) GlobalCampaignSummary.install(
                    context, reply.getJSONObject("summary"), key);
            state.edit().putBoolean("summaryBehind", behind)
                    .putLong("lastSuccess", System.currentTimeMillis())
                    .remove("lastFailure").apply();
            PeerSync.changed(context, ledger);
            // A changed store means the acks were cleared, so another round sends the events
            // again. After the fourth round the loop ends without a further request.
            if (!group.isEmpty() || more || !sameStore) {
                endpoint = nextEndpoint;
                continue;
            }
            return;
        }
    }
}
