/*
 * Runs at most one sync pass at a time. tryAsync claims the shared busy flag and starts a worker
 * thread that calls run. If the request never left the device, the thread refreshes the route and
 * retries once, then reports a status through Result. run picks an endpoint from the installed
 * config or discovery data and allows one attempt per 20 seconds. It then posts up to eight signed
 * batches of unacknowledged ledger events and applies verified replies. validateDelivery checks
 * each reply against the batch, and Delivery.save stores the cursor and hash sets that exclusions
 * reads for later batches.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts at most one bounded background window for the current store. */
public final class SyncEngine {
    /**
     * Called once on the worker thread when a pass ends. The status is null when there is nothing
     * to report, including any cancelled pass.
     */
    public interface Result {
        void done(String status);
    }

    /**
     * Upper bound on the UTF-8 size of the whole signed request, checked just before posting.
     */
    static final int MAX_REQUEST = 262_144;
    /**
     * Caps events per outgoing batch and per reply, and also caps the combined count of acks and
     * rejections in a reply.
     */
    static final int MAX_EVENTS = 32;
    /**
     * Byte budget for an events array as serialized JSON, applied both to batches built by
     * outgoing and to events received.
     */
    static final int MAX_PACKET = 65_536;
    /**
     * Process-wide guard set by compareAndSet in tryAsync and cleared in the worker's finally
     * block, so a second pass cannot overlap a running one.
     */
    static final AtomicBoolean busy = new AtomicBoolean();

    public static boolean hasInternet(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities =
                network == null ? null : manager.getNetworkCapabilities(network);
        return mayAttempt(capabilities);
    }

    /**
     * Null capabilities (no active network) mean false; only the INTERNET capability is checked,
     * so the network may still fail to reach a server.
     */
    static boolean mayAttempt(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean tryAsync(Context context, Ledger ledger, Result result) {
        return tryAsync(context, ledger, result, new BoundedHttps.CancelToken());
    }

    public static boolean tryAsync(
            Context context, Ledger ledger, Result result, BoundedHttps.CancelToken cancel) {
        // A caller that loses the race gets false, no thread is started, and its Result is never
        // called.
        if (!busy.compareAndSet(false, true)) return false;
        Context app = context.getApplicationContext();
        if (!cancel.cancelled) PeerSync.start(app, ledger);
        new Thread(() -> {
            // Route failures that BoundedHttps reports during this pass are written to
            // RouteFailureJournal; the listener is removed in the finally block.
            BoundedHttps.failureListener.set(
                    (endpoint, phase) -> RouteFailureJournal.record(app, endpoint, phase));
            String status = null;
            try {
                Exception failure = null;
                boolean retry = false;
                boolean retryFailed = false;
                try {
                    try {
                        status = run(app, ledger, cancel);
                    } catch (BoundedHttps.BeforePostException beforePost) {
                        // The request did not leave the device; refresh the route and try once more.
                        retry = true;
                    } catch (BoundedHttps.HttpStatusException rejected) {
                        // A 403 or 503 triggers a best-effort route refresh whose own errors are
                        // swallowed; the rejection is still rethrown, so it counts as a failure
                        // and is not retried.
                        if (rejected.status == 403 || rejected.status == 503) {
                            NetworkConfig.Config config = NetworkConfig.load(app);
                            try { BootstrapRepair.refresh(app, config, cancel); }
                            catch (Exception ignoredRefresh) { }
                        }
                        throw rejected;
                    }
                } catch (Exception primary) {
                    failure = primary;
                }
                // Only the before-post case reaches here, and the retry happens at most once.
                if (retry) {
                    try {
                        BootstrapRepair.refresh(app, NetworkConfig.load(app), cancel);
                        // The first run stored its attempt time, so without removing it the
                        // 20-second throttle in run would return null at once and the retry would
                        // do nothing.
                        app.getSharedPreferences("sync-state", Context.MODE_PRIVATE)
                                .edit().remove("attempt").commit();
                        status = run(app, ledger, cancel);
                    } catch (Exception alternate) {
                        retryFailed = true;
                        failure = alternate;
                    }
                }
                if (failure != null) {
                    // All routes are reported as failed only when the one retry also failed, and
                    // never for a cancelled pass.
                    if (retryFailed && !cancel.cancelled) ServiceAvailability.failedAllRoutes(app);
                    // A capacity error surfaces its own message; any other failure gets a fixed
                    // user-facing message. Cancelled passes keep a null status.
                    if (!cancel.cancelled) status = failure instanceof Ledger.CapacityException
                            ? failure.getMessage()
                            : "اطلاعات ارسال‌نشده روی گوشی حفظ شد";
                }
            } finally {
                BoundedHttps.failureListener.remove();
                // The flag is cleared before the follow-up work and the callback, so a Result that
                // calls tryAsync again can start a new pass.
                busy.set(false);
                try {
                    if (!cancel.cancelled) {
                        AutomaticRescue.start(app, ledger);
                        PeerSync.start(app, ledger);
                        DrillTest.tick(app, ledger);
                    }
                } catch (Exception ignored) { }
                if (result != null) result.done(status);
            }
        }, "charity-sync").start();
        return true;
    }

    static String run(Context app, Ledger ledger, BoundedHttps.CancelToken cancel)
            throws Exception {
        // Invitations and announcements are processed before any network work, so local events
        // already in the ledger are handled even when offline.
        InvitationAssignments.process(app, ledger);
        CharityAnnouncements.process(app, ledger);
        // Devices registered as peers skip the server exchange entirely and only run the summary
        // sync and peer sync.
        if (EnrollmentClient.state(app).getBoolean("peerRegistered", false)) {
            if (!cancel.cancelled && hasInternet(app)) PeerSummarySync.blocking(app, ledger);
            PeerSync.start(app, ledger);
            return null;
        }
        if (!hasInternet(app)) return null;
        NetworkConfig.Config config = NetworkConfig.load(app);
        DiscoveryConfig.Discovery discovery = DiscoveryConfig.load(app);
        if (config == null && discovery == null) return null;
        // The full network config's policy wins; discovery is used only when no full config is
        // installed.
        SyncPolicy policy = config == null ? discovery.policy : config.policy;
        long now = System.currentTimeMillis();
        SyncPolicy.Window window = policy.activeWindow(now);
        if (window == null) return null;
        NetworkConfig.Endpoint endpoint =
                config == null ? null : config.endpoint(window.epochIndex, now);
        // Discovery is used when the config has no endpoint for this epoch or preferDiscovery says
        // so. If discovery has no current endpoint, a bootstrap refresh fetches a new one.
        if (endpoint == null || preferDiscovery(config, discovery,
                EnrollmentClient.state(app).getBoolean("preferDiscovery", false), now)) {
            if (discovery != null && discovery.endpoint(now) != null) {
                DiscoveryConfig.validateAgainstFull(discovery, config);
                endpoint = discovery.endpoint(now);
            } else {
                discovery = BootstrapRepair.refresh(app, config, cancel);
                endpoint = discovery.endpoint(System.currentTimeMillis());
            }
            if (endpoint == null) return null;
        }
        String configKey = config == null ? discovery.key : config.key;
        SharedPreferences state =
                app.getSharedPreferences("sync-state", Context.MODE_PRIVATE);
        long last = state.getLong("attempt", 0);
        // This skips the pass when the last attempt was under 20 seconds ago: last=100000 and
        // now=115000 returns null. A stored time in the future, such as now=90000, does not block.
        if (now >= last && now - last < 20_000) return null;
        state.edit().putLong("attempt", now).apply();

        boolean enrolled =
                EnrollmentClient.process(app, ledger, config, window, endpoint, cancel);
        // A successful enrollment installs a new config, so config and endpoint are reloaded, and
        // the discovery preference is dropped.
        if (enrolled) {
            config = NetworkConfig.load(app);
            endpoint = config.endpoint(window.epochIndex, System.currentTimeMillis());
            EnrollmentClient.state(app).edit().remove("preferDiscovery")
                    .commit();
        }
        // When a release is configured, unregistered devices do not exchange events.
        if (EnrollmentClient.releaseConfigured(app)
                && !EnrollmentClient.state(app).getBoolean("registered", false)) return null;

        boolean synced = false;
        // Each round sends one batch and reads one reply; rounds stop early on cancel, at the
        // window end or when the network drops.
        for (int round = 0; round < 8; round++) {
            now = System.currentTimeMillis();
            if (cancel.cancelled || now >= window.endMillis || !hasInternet(app)) break;
            JSONArray outbound = outgoing(
                    ledger, exclusions(state, window.epochIndex), authorizedGroups(app));
            JSONObject request = Ledger.obj(
                    "v", 2,
                    "who", ledger.me,
                    "time", now,
                    "nonce", java.util.UUID.randomUUID().toString(),
                    "events", outbound,
                    "cursor", Ledger.obj("storeId", state.getString("store", ""),
                            "offset", state.getLong("offset", 0)),
                    "epoch", window.epochIndex);
            JSONArray routeFailures = RouteFailureJournal.offer(app, config, window, now);
            if (routeFailures.length() > 0) request.put("routeFailures", routeFailures);
            byte[] bytes = signed(ledger, request).toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_REQUEST) throw new IOException("بسته از حد مجاز بزرگ‌تر است");
            // The deadline is the sooner of the window end and 30 seconds; with 10 seconds left in
            // the window the post gets 10 seconds.
            long deadline = Math.min(window.endMillis, now + 30_000);
            JSONObject reply = BoundedHttps.post(endpoint, bytes, deadline, cancel);
            String profile = EnrollmentClient.state(app)
                    .getString("profile", config == null ? discovery.profile : config.profile);
            // The receipt is bound to the key, profile, sender, this request's nonce and the
            // epoch, so a reply to another request is refused.
            JSONObject response = DeliveryReceipt.unpack(reply, "sync-delivery",
                    configKey, profile, ledger.me, request.getString("nonce"),
                    window.epochIndex, ledger.requiresAuthorization());
            if (response.getInt("v") != 2
                    || response.getLong("epoch") != window.epochIndex) {
                throw new IOException("پاسخ دوره نامعتبر است");
            }
            String store = response.getString("storeId");
            if (store.isEmpty()) throw new IOException("شناسه مخزن نامعتبر است");
            JSONObject cursor = response.getJSONObject("cursor");
            long offset = cursor.getLong("offset");
            if (offset < 0 || !store.equals(cursor.getString("storeId"))) {
                throw new IOException("نشان دریافت نامعتبر است");
            }
            JSONArray events = response.getJSONArray("events");
            if (events.length() > MAX_EVENTS
                    || events.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PACKET) {
                throw new IOException("پاسخ بیش از حد مجاز است");
            }
            // Every check that can reject the reply runs before merging and saving, so a bad reply
            // throws before the ledger or sync state change; the config update below is installed
            // before the merge.
            Delivery delivery =
                    validateDelivery(state, outbound, response, window.epochIndex);
            if (routeFailures.length() > 0) {
                RouteFailureJournal.validateAck(
                        routeFailures, response.getJSONArray("routeFailuresAck"));
            }
            if (response.has("summary")) {
                GlobalCampaignSummary.verify(response.getJSONObject("summary"), configKey,
                        EnrollmentClient.state(app).getString("profile", ""),
                        System.currentTimeMillis());
            }
            if (response.has("config")) {
                String signed = response.getJSONObject("config").toString();
                NetworkConfig.Config next = NetworkConfig.verifyAndParse(signed, configKey);
                // A new config must pass the update rules against the current one and, when
                // discovery data exists, against it too, before it replaces the stored config.
                NetworkConfig.validateUpdate(config, next);
                if (discovery != null) DiscoveryConfig.validateFullResponse(discovery, next);
                config = NetworkConfig.install(app, signed, configKey);
                EnrollmentClient.state(app).edit().remove("preferDiscovery")
                        .commit();
            }
            String eventList = events.toString();
            // Received events are merged and then marked as synced, using the same serialized list
            // for both calls.
            ledger.merge(eventList);
            ledger.markSynced(eventList);
            InvitationAssignments.process(app, ledger);
            CharityAnnouncements.process(app, ledger);
            // The cursor and the acked/deferred sets are committed after the merge; a failed
            // commit throws, so the pass ends as a failure.
            delivery.save(state);
            if (routeFailures.length() > 0) {
                RouteFailureJournal.acknowledge(app, routeFailures, reply, configKey,
                        profile, ledger.me, request.getString("nonce"), window.epochIndex);
            }
            if (response.has("summary")) {
                GlobalCampaignSummary.install(
                        app, response.getJSONObject("summary"), configKey);
            }
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putLong("lastSync", System.currentTimeMillis()).apply();
            if (reply.has("receipt")) {
                ServiceAvailability.signedSuccess(app, reply, "sync-delivery",
                        configKey, profile, ledger.me, request.getString("nonce"), window.epochIndex);
            }
            synced = true;
            // The loop continues only while the server reports more events or this device still
            // has unexcluded events to send.
            if (!response.optBoolean("more", false)
                    && outgoing(ledger, exclusions(state, window.epochIndex),
                            authorizedGroups(app)).length()
                            == 0) {
                break;
            }
        }
        // The enrollment message takes priority over the plain sync message.
        if (enrolled) return "نصب و ورود شما با موفقیت تأیید شد";
        return synced ? "اطلاعات با اینترنت به‌روز شد" : null;
    }

    static boolean preferDiscovery(NetworkConfig.Config config,
                                   DiscoveryConfig.Discovery discovery,
                                   boolean preferred,
                                   long now) {
        // Discovery is never preferred without a current endpoint, and any validation error also
        // means false.
        if (discovery == null || discovery.endpoint(now) == null) return false;
        try {
            DiscoveryConfig.validateAgainstFull(discovery, config);
            // When validation passes, the stored flag, a missing full config, or a newer discovery
            // version each make discovery preferred.
            return preferred || config == null || discovery.version > config.version;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Acked hashes are always excluded. Deferred hashes are excluded only within the epoch they
     * were deferred in, so they are offered again once the epoch changes.
     */
    static Set<String> exclusions(SharedPreferences state, long epoch) {
        Set<String> excluded =
                new HashSet<>(state.getStringSet("acked", Collections.emptySet()));
        if (state.getLong("deferredEpoch", -1) == epoch) {
            excluded.addAll(state.getStringSet("deferred", Collections.emptySet()));
        }
        return excluded;
    }

    /**
     * Validates and persists in one step, with no other work in between.
     */
    static void recordDelivery(SharedPreferences state, JSONArray outbound,
                               JSONObject response, long epoch) throws Exception {
        validateDelivery(state, outbound, response, epoch).save(state);
    }

    static Delivery validateDelivery(SharedPreferences state, JSONArray outbound,
                                     JSONObject response, long epoch) throws Exception {
        String store = response.getString("storeId");
        JSONObject cursor = response.getJSONObject("cursor");
        long offset = cursor.getLong("offset");
        boolean sameStore = store.equals(state.getString("store", ""));
        // The store id must be 1–128 characters of letters, digits, underscore or hyphen, and must
        // match the cursor's id. The offset must be non-negative and, for the same store, not
        // behind the saved offset.
        if (store.isEmpty() || store.length() > 128 || !store.matches("[A-Za-z0-9_-]+")
                || !store.equals(cursor.getString("storeId")) || offset < 0
                || (sameStore && offset < state.getLong("offset", 0))) {
            throw new IOException("نشان دریافت نامعتبر است");
        }
        // Outgoing events are matched by the hash of their body text, the same key that exclusions
        // uses.
        Set<String> hashes = new HashSet<>();
        for (int i = 0; i < outbound.length(); i++) {
            hashes.add(Ledger.hash(outbound.getJSONObject(i).getString("body")));
        }
        // A different store starts with empty acked and deferred sets, so the previous store's
        // records are offered again.
        Set<String> acked =
                sameStore ? new HashSet<>(state.getStringSet("acked", Collections.emptySet()))
                        : new HashSet<>();
        Set<String> deferred = sameStore && state.getLong("deferredEpoch", -1) == epoch
                ? new HashSet<>(state.getStringSet("deferred", Collections.emptySet()))
                : new HashSet<>();
        Set<String> covered = new HashSet<>();
        JSONArray acks = response.getJSONArray("ack");
        JSONArray rejected = response.optJSONArray("rejected");
        if (acks.length() + (rejected == null ? 0 : rejected.length()) > MAX_EVENTS) {
            throw new IOException("تأیید بسته نامعتبر است");
        }
        for (int i = 0; i < acks.length(); i++) {
            String ack = acks.getString(i);
            // Each ack must name a sent event, and each event may be answered once across acks and
            // rejections; a duplicate throws.
            if (!hashes.contains(ack) || !covered.add(ack)) {
                throw new IOException("تأیید ثبت ارسال‌نشده");
            }
            acked.add(ack);
            deferred.remove(ack);
        }
        for (int i = 0; rejected != null && i < rejected.length(); i++) {
            JSONObject item = rejected.getJSONObject(i);
            String hash = item.getString("hash");
            String reason = item.getString("reason");
            // Only these four reasons defer an event; a rejection for any other reason fails the
            // whole reply.
            boolean deferral = "unregistered-author".equals(reason)
                    || "unauthorized-announcement".equals(reason)
                    || "unauthorized-group".equals(reason)
                    || "unauthorized-event".equals(reason);
            if (!deferral || !hashes.contains(hash) || !covered.add(hash)) {
                throw new IOException("رد ثبت نامعتبر است");
            }
            deferred.add(hash);
        }
        // Every sent event must be answered: if 3 were sent and only 2 were acked, covered is 2,
        // not 3, and the reply is refused.
        if (covered.size() != hashes.size()) {
            throw new IOException("تأیید بسته ناقص است؛ سوابق روی گوشی حفظ شده‌اند");
        }
        return new Delivery(store, offset, epoch, acked, deferred);
    }

    /**
     * Same as the three-argument form with no group filter.
     */
    static JSONArray outgoing(Ledger ledger, Set<String> excluded) throws Exception {
        return outgoing(ledger, excluded, null);
    }

    /**
     * A registered device sends only events from its stored groups. An unregistered device with a
     * release configured gets an empty set, which sends nothing. Otherwise null means no filter.
     */
    static Set<String> authorizedGroups(Context app) {
        SharedPreferences state = EnrollmentClient.state(app);
        return state.getBoolean("registered", false)
                ? new HashSet<>(state.getStringSet("groups", Collections.emptySet()))
                : EnrollmentClient.releaseConfigured(app) ? Collections.emptySet() : null;
    }

    /**
     * Fills a batch in ledger order until MAX_EVENTS or the byte budget is reached; the budget
     * counts 2 bytes for the brackets plus one comma per event after the first.
     */
    static JSONArray outgoing(Ledger ledger, Set<String> excluded, Set<String> groups)
            throws Exception {
        JSONArray all = new JSONArray(ledger.export());
        JSONArray selected = new JSONArray();
        int envelopeBytes = 2;
        for (int i = 0; i < all.length() && selected.length() < MAX_EVENTS; i++) {
            JSONObject event = all.getJSONObject(i);
            if (excluded.contains(Ledger.hash(event.getString("body")))) continue;
            // An event without a group gives an empty string, which is sent only if the allowed
            // set contains it.
            if (groups != null && !groups.contains(
                    new JSONObject(event.getString("body")).optString("group"))) {
                continue;
            }
            int bytes = event.toString().getBytes(StandardCharsets.UTF_8).length;
            // An event larger than the budget minus the brackets could never fit in any batch, so
            // it fails the pass.
            if (bytes > MAX_PACKET - 2) {
                throw new IOException("یک ثبت برای تبادل بیش از حد بزرگ است");
            }
            int separatorBytes = selected.length() == 0 ? 0 : 1;
            // With sizes 40000 then 30000, the second gives 40002+30000+1=70003, which exceeds
            // 65536. This ends the batch, and later events wait for the next round.
            if (envelopeBytes + bytes + separatorBytes > MAX_PACKET) break;
            selected.put(event);
            envelopeBytes += bytes + separatorBytes;
        }
        return selected;
    }

    /**
     * Signs the exact UTF-8 bytes of the body text with ECDSA over SHA-256 and sends that text as
     * a string, so the verifier sees the same bytes that were signed.
     */
    static JSONObject signed(Ledger ledger, JSONObject body) throws Exception {
        String text = body.toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(ledger.secret);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Ledger.obj("body", text,
                "key", ledger.publicKey,
                "signature", Ledger.b64(signer.sign()));
    }

    /**
     * Holds the cursor and hash sets accepted from one reply until save persists them.
     */
    static final class Delivery {
        final String store;
        final long offset;
        final long epoch;
        final Set<String> acked;
        final Set<String> deferred;

        Delivery(String store, long offset, long epoch, Set<String> acked,
                 Set<String> deferred) {
            this.store = store;
            this.offset = offset;
            this.epoch = epoch;
            this.acked = acked;
            this.deferred = deferred;
        }

        /**
         * All five keys are written in a single commit, and a failed commit is reported as an
         * IOException.
         */
        void save(SharedPreferences state) throws IOException {
            if (!state.edit()
                    .putString("store", store)
                    .putLong("offset", offset)
                    .putStringSet("acked", acked)
                    .putStringSet("deferred", deferred)
                    .putLong("deferredEpoch", epoch)
                    .commit()) {
                throw new IOException("نشان دریافت ذخیره نشد؛ سوابق روی گوشی حفظ شده‌اند");
            }
        }
    }
}
