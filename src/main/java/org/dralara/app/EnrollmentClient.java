/*
 * Manages this device's entry into a group: a join or create request is signed, parked in private
 * preferences, and later delivered to the enrollment endpoint during an active sync window. queue
 * is the only writer of the pending request and process is the only place here that clears it, so
 * a request survives restarts and failed uploads until the server's signed acknowledgement,
 * authorization certificates and network configuration have all been checked and stored. The
 * validate and verify helpers hold process's response checks. inviteLink and invitationUrl produce
 * shareable invitation URLs, either through peer enrollment or by minting and caching a grant
 * signed by the trusted key.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; every pending-request value lives in the "enrollment" preferences,
 * not in fields.
 */
public final class EnrollmentClient {

    private EnrollmentClient() {
    }

    /**
     * The "enrollment" file holds the pending "event", "capacity" and "arrival" entries, the
     * acknowledged "groups", the "registered" flag and cached "invite.<hash>" grants.
     */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
    }

    /**
     * A request counts as pending exactly while an "event" entry exists; process removes it only
     * after a fully verified acknowledgement.
     */
    public static boolean pending(Context context) {
        return state(context).contains("event");
    }

    /**
     * Returns 0 both when nothing is pending and for a legacy join, which is always stored with
     * capacity 0.
     */
    public static int selectedCapacity(Context context) {
        return state(context).getInt("capacity", 0);
    }

    /**
     * Builds an event body with the local identity, current time and a random UUID nonce, then
     * signs it through SyncEngine.signed.
     */
    static JSONObject event(Ledger local, String kind, String group, int round, JSONObject data)
            throws Exception {
        return SyncEngine.signed(local, Ledger.obj("type", kind, "group", group, "round", round,
                "who", local.me, "name", local.name, "time", System.currentTimeMillis(),
                "nonce", java.util.UUID.randomUUID().toString(), "data", data));
    }

    /**
     * Synchronized with process on the class, so a request cannot be replaced while it is being
     * uploaded; returns the group id the device is entering.
     */
    public static synchronized String queue(Context context, Ledger local, int capacity)
            throws Exception {
        SharedPreferences prefs = state(context);
        EnrollmentLink.Entry entry = EnrollmentLink.load(context);
        if (entry == null) throw new IOException("دعوت رسمی برای ثبت ورود یافت نشد.");
        // Re-queueing is idempotent: the same capacity returns the stored group, and a different
        // one is refused rather than overwriting the signed request.
        if (prefs.contains("event")) {
            if (capacity != prefs.getInt("capacity", 0)) {
                throw new IOException("ظرفیت انتخاب‌شده تغییرپذیر نیست؛ درخواست شما در انتظار تأیید است.");
            }
            // The stored event is the signed wrapper, so the group is read from its serialized
            // "body" text.
            return new JSONObject(new JSONObject(prefs.getString("event", ""))
                    .getString("body")).getString("group");
        }
        String kind = entry.kind();
        // A "join" invitation enters an existing group and allows no capacity choice (0); every
        // other kind creates a new group and only capacity 10 passes.
        boolean legacy = kind.equals("join");
        if (legacy) {
            if (capacity != 0) throw new IOException("دعوت این گروه انتخاب ظرفیت تازه ندارد.");
        } else if (capacity != 10) throw new IOException("از این پس فقط گروه ده‌نفره ساخته می‌شود.");
        // Only creation requests have a positive capacity here, so this stops one account from
        // creating a second group.
        if (capacity > 0 && local.hasCreatedGroup()) {
            throw new IOException("این حساب قبلاً یک گروه ساخته است؛ انتخاب مجدد مجاز نیست.");
        }
        String group, ownLedgerGroup = null;
        JSONObject created;
        if (legacy) {
            group = entry.body.getString("group");
            created = event(local, "join", group, 0, Ledger.obj("source", "groupQR"));
        } else {
            // The random UUID plus the local identity keeps the new group id distinct across
            // devices and repeated attempts.
            group = "g2-" + java.util.UUID.randomUUID().toString() + "-" + local.me;
            created = event(local, "create", group, 0, Ledger.obj("capacity", capacity,
                    "charity", entry.body.getString("charity"), "votingVersion", 2,
                    "pledgeOnly", true, "directCharity", true));
            // An "arrival" invitation also records arrival in the inviter's group, at the round
            // and with the owner and token carried by the invitation.
            if (kind.equals("arrival")) {
                ownLedgerGroup = entry.body.getString("group");
            }
        }
        JSONObject arrival = ownLedgerGroup == null ? null : event(local, "arrival",
                ownLedgerGroup, (int) Ledger.exactLong(entry.body, "round"),
                Ledger.obj("owner", entry.body.getString("owner"),
                        "token", entry.body.getString("token")));
        // commit is synchronous; if the write fails nothing is queued and the caller gets an error
        // instead of a job for a request that does not exist. An absent arrival is stored as an
        // empty string, which process reads back as null.
        if (!prefs.edit().putString("event", created.toString())
                .putInt("capacity", capacity)
                .putString("arrival", arrival == null ? "" : arrival.toString()).commit()) {
            throw new IOException("درخواست ورود ذخیره نشد؛ دوباره تلاش کنید.");
        }
        // Preview contexts never schedule the background sync job.
        if (!(context instanceof Ledger.LegacyPreviewContext)) {
            SyncJobService.schedule(context);
        }
        return group;
    }

    /**
     * Returns false without network traffic when nothing is pending, no policy is known or the
     * given window is not usable now; returns true only after the acknowledgement is committed and
     * the pending request cleared.
     */
    static synchronized boolean process(Context context, Ledger local, NetworkConfig.Config current,
                                         SyncPolicy.Window window,
                                         NetworkConfig.Endpoint endpoint,
                                         BoundedHttps.CancelToken cancelled) throws Exception {
        SharedPreferences prefs = state(context);
        if (!prefs.contains("event")) return false;
        // Without a current config the policy and key come from the stored discovery data; if that
        // is also absent, policy is null and the method stops at the next check.
        DiscoveryConfig.Discovery discovery = current == null
                ? DiscoveryConfig.load(context) : null;
        SyncPolicy policy = current == null ? (discovery == null ? null : discovery.policy)
                : current.policy;
        if (policy == null) return false;
        String key = current == null ? discovery.key : current.key;
        long now = System.currentTimeMillis();
        SyncPolicy.Window activeWindow = policy.activeWindow(now);
        // The caller's window must still be the one the policy reports as active for this instant,
        // e.g. same epoch and window index and now before endMillis, and the device must be
        // online.
        if (activeWindow == null || activeWindow.epochIndex != window.epochIndex
                || activeWindow.windowIndex != window.windowIndex
                || now >= window.endMillis
                || !SyncEngine.hasInternet(context)) {
            return false;
        }
        EnrollmentLink.Entry entry = EnrollmentLink.load(context);
        if (entry == null) throw new IOException("دعوت ثبت ورود موجود نیست.");
        JSONObject event = new JSONObject(prefs.getString("event", ""));
        String arrivalText = prefs.getString("arrival", "");
        JSONObject arrival = arrivalText.isEmpty() ? null : new JSONObject(arrivalText);
        // The upload carries the invitation grant, the stored creation or join event and the
        // optional arrival event, wrapped with a fresh nonce that the delivery receipt must echo.
        JSONObject payload = Ledger.obj("v", 1, "who", local.me,
                "time", now, "nonce", java.util.UUID.randomUUID().toString(),
                "grant", entry.grant, "event", event,
                "arrival", arrival == null ? JSONObject.NULL : arrival);
        byte[] requestBody = SyncEngine.signed(local, payload).toString().getBytes(StandardCharsets.UTF_8);
        // The request deadline is whichever comes first, the window end or 30 seconds: with 10
        // seconds left in the window the deadline is now + 10000 ms.
        JSONObject response = BoundedHttps.postPath(endpoint, "/enroll", requestBody,
                Math.min(window.endMillis, now + 30_000L), cancelled);
        // The receipt is bound to the trusted key, profile, device, request nonce and epoch, so a
        // response for another request or epoch is rejected here.
        JSONObject delivery = DeliveryReceipt.unpack(response, "enroll-delivery", key,
                entry.body.getString("profile"), local.me,
                payload.getString("nonce"), window.epochIndex,
                local.requiresAuthorization());
        JSONArray acknowledgements = validateAcknowledgement(delivery, local.me, event, arrival);
        JSONArray authorizations = delivery.getJSONArray("authorization");
        // Every check runs before anything is installed or merged, so a bad response leaves the
        // pending request untouched for a later retry.
        validateAuthorizations(authorizations, key, entry.body.getString("profile"), local.me,
                entry.body.getString("id"), event, arrival);
        // The new config must verify under the same key and be an acceptable update over both the
        // current config and the discovery data before it is installed.
        NetworkConfig.Config received = NetworkConfig.verifyAndParse(
                delivery.getJSONObject("config").toString(), key);
        NetworkConfig.validateUpdate(current, received);
        DiscoveryConfig.validateFullResponse(discovery, received);
        NetworkConfig.install(context, delivery.getJSONObject("config").toString(), key);
        // The ledger receives both the acknowledged signed events and the authorization
        // certificates in one batch, and the same batch is marked as synced.
        JSONArray certificates = new JSONArray(acknowledgements.toString());
        for (int i = 0; i < authorizations.length(); i++) {
            certificates.put(authorizations.getJSONObject(i));
        }
        local.merge(certificates.toString());
        local.markSynced(certificates.toString());
        SharedPreferences syncState = context.getSharedPreferences("sync-state",
                Context.MODE_PRIVATE);
        String savedStore = syncState.getString("store", "");
        // A different storeId means the server store changed, so the saved read offset is reset to
        // 0 and earlier acknowledgement hashes are dropped.
        boolean sameStore = delivery.getString("storeId").equals(savedStore);
        // The preference set is copied before adding to it, because Android requires that the set
        // returned by getStringSet is not modified.
        java.util.Set<String> acknowledged = sameStore
                ? new java.util.HashSet<>(syncState.getStringSet("acked",
                java.util.Collections.<String>emptySet()))
                : new java.util.HashSet<String>();
        for (int i = 0; i < acknowledgements.length(); i++) {
            acknowledged.add(Ledger.hash(acknowledgements.getJSONObject(i).getString("body")));
        }
        // The sync state is committed before the pending request is removed; if this write fails
        // the request stays queued and the whole exchange can be repeated.
        if (!syncState.edit().putString("store", delivery.getString("storeId"))
                .putLong("offset", sameStore ? syncState.getLong("offset", 0L) : 0L)
                .putStringSet("acked", acknowledged).commit()) {
            throw new IOException("تأیید ورود ذخیره نشد؛ درخواست قابل تکرار است.");
        }
        java.util.Set<String> groups = new java.util.HashSet<>();
        JSONArray acknowledgedGroups = delivery.getJSONArray("groups");
        for (int i = 0; i < acknowledgedGroups.length(); i++) {
            groups.add(acknowledgedGroups.getString(i));
        }
        // Clearing the request and recording the acknowledged groups and the registered flag
        // happen in one commit, so pending and registered never both come from a half-applied
        // update.
        if (!prefs.edit().remove("event").remove("arrival")
                .remove("grant").remove("capacity")
                .putStringSet("groups", groups).putBoolean("registered", true).commit()) {
            throw new IOException("تأیید ورود ذخیره نشد؛ درخواست قابل تکرار است.");
        }
        // Service availability is only reported when the response includes a receipt, and only
        // after the local state is committed.
        if (response.has("receipt")) {
            ServiceAvailability.signedSuccess(
                    context, response, "enroll-delivery", key, entry.body.getString("profile"),
                    local.me, payload.getString("nonce"), window.epochIndex);
        }
        return true;
    }

    /**
     * Returns the signed events the server acknowledged, for merging into the ledger.
     */
    static JSONArray validateAcknowledgement(JSONObject delivery, String device,
                                              JSONObject event, JSONObject arrival)
            throws Exception {
        EnrollmentLink.fields(delivery, "v", "deviceId", "groups", "ack", "config", "storeId",
                "authorization");
        // The delivery must be version 1, name this device, and carry a storeId of 1 to 128
        // letters, digits, underscores or hyphens.
        if (Ledger.exactLong(delivery, "v") != 1
                || !device.equals(delivery.getString("deviceId"))
                || !delivery.getString("storeId").matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IOException("تأیید ثبت ورود معتبر نیست.");
        }
        String group = new JSONObject(Ledger.verifiedBody(event)).getString("group");
        JSONArray groups = delivery.getJSONArray("groups"), acknowledgements = delivery.getJSONArray("ack");
        java.util.Set<String> seenGroups = new java.util.HashSet<>();
        // Each group id must be well formed and appear once; the list must include the requested
        // group and hold at most two entries, allowing room for an arrival group.
        for (int i = 0; i < groups.length(); i++) {
            String value = groups.getString(i);
            if (!Ledger.groupIdShape(value) || !seenGroups.add(value)) {
                throw new IOException("پاسخ گروه‌ها معتبر نیست.");
            }
        }
        if (!seenGroups.contains(group) || groups.length() > 2) {
            throw new IOException("عضویت گروه تأیید نشده است.");
        }
        // The required set is the hashes of our own event bodies: one for a plain request, two
        // when an arrival was queued.
        java.util.Set<String> required = new java.util.HashSet<>();
        JSONArray requiredEvents = new JSONArray();
        required.add(Ledger.hash(event.getString("body")));
        requiredEvents.put(event);
        if (arrival != null) {
            Ledger.verifiedBody(arrival);
            required.add(Ledger.hash(arrival.getString("body")));
            requiredEvents.put(arrival);
        }
        // Acknowledgements must be unique and match the required set exactly, so a missing, extra
        // or duplicate hash rejects the whole delivery.
        java.util.Set<String> acknowledged = new java.util.HashSet<>();
        for (int i = 0; i < acknowledgements.length(); i++) {
            if (!acknowledged.add(acknowledgements.getString(i))) {
                throw new IOException("تأیید تکراری ورود");
            }
        }
        if (!acknowledged.equals(required)) {
            throw new IOException("ثبت نصب و ورود هنوز کامل تأیید نشده است.");
        }
        return requiredEvents;
    }

    /**
     * Returns the verified event body of one authorization certificate; binding to a particular
     * local event is left to validateAuthorizations.
     */
    static JSONObject verifyAuthorization(JSONObject certificate, String trustedKey,
                                           String profile) throws Exception {
        if (!trustedKey.equals(certificate.optString("key"))) {
            throw new IOException("Untrusted official enrollment signer");
        }
        JSONObject event = new JSONObject(Ledger.verifiedBody(certificate));
        EnrollmentLink.fields(event, "type", "group", "round", "who", "name", "time",
                "nonce", "data");
        // The signer must be the trusted key, whose hash must appear as the author, under the
        // fixed charity name, with a UUID nonce and a time at most five minutes ahead of the
        // device clock.
        if (!trustedKey.equals(certificate.getString("key"))
                || !"enrollment".equals(event.getString("type"))
                || !Ledger.hash(trustedKey).equals(event.getString("who"))
                || !"خیریه".equals(event.getString("name"))
                || !Ledger.groupIdShape(event.getString("group"))
                || !EnrollmentLink.uuid(event.getString("nonce"))
                || Ledger.exactLong(event, "time") > System.currentTimeMillis() + 300_000L) {
            throw new IOException("Invalid official enrollment authorization");
        }
        JSONObject data = event.getJSONObject("data");
        EnrollmentLink.fields(data, "v", "profile", "device", "role", "eventHashes", "grantId");
        // The scope must be version 1 for the expected UUID profile, with a well-formed device, a
        // UUID grant and one of the roles creator, member or arrival.
        if (Ledger.exactLong(data, "v") != 1 || !profile.equals(data.getString("profile"))
                || !EnrollmentLink.uuid(profile)
                || !Ledger.identityShape(data.getString("device"))
                || !EnrollmentLink.uuid(data.getString("grantId"))
                || (!data.getString("role").equals("creator")
                && !data.getString("role").equals("member")
                && !data.getString("role").equals("arrival"))) {
            throw new IOException("Invalid official enrollment scope");
        }
        // Each certificate authorizes exactly one event hash.
        JSONArray hashes = data.getJSONArray("eventHashes");
        if (hashes.length() != 1 || !Ledger.identityShape(hashes.getString(0))) {
            throw new IOException("Invalid official enrollment event hash");
        }
        return event;
    }

    /**
     * Requires one certificate per queued event, each naming a different event hash, with matching
     * device, grant, group and round.
     */
    static void validateAuthorizations(JSONArray certificates, String trustedKey,
                                        String profile, String device, String grantId,
                                        JSONObject creationEvent, JSONObject arrivalEvent)
            throws Exception {
        // Events are keyed by the hash of their body text, the same value the certificates list in
        // eventHashes.
        java.util.Map<String, JSONObject> events = new java.util.HashMap<>();
        events.put(Ledger.hash(creationEvent.getString("body")), new JSONObject(creationEvent.getString("body")));
        if (arrivalEvent != null) events.put(Ledger.hash(arrivalEvent.getString("body")), new JSONObject(arrivalEvent.getString("body")));
        if (certificates.length() != events.size()) {
            throw new IOException("Official enrollment authorization missing");
        }
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < certificates.length(); i++) {
            JSONObject certificate = verifyAuthorization(
                    certificates.getJSONObject(i), trustedKey, profile);
            JSONObject data = certificate.getJSONObject("data");
            String hash = data.getJSONArray("eventHashes").getString(0);
            JSONObject event = events.get(hash);
            if (event == null || !seen.add(hash)
                    || !device.equals(data.getString("device"))
                    || !grantId.equals(data.getString("grantId"))
                    || !certificate.getString("group").equals(event.getString("group"))
                    || Ledger.exactLong(certificate, "round")
                    != Ledger.exactLong(event, "round")) {
                throw new IOException("Official receipt differs from enrollment event");
            }
            String type = event.getString("type");
            // Role follows event type: create maps to creator, join to member, and any other type,
            // here arrival, to arrival.
            String expectedRole = type.equals("create") ? "creator"
                    : (type.equals("join") ? "member" : "arrival");
            if (!expectedRole.equals(data.getString("role"))) {
                throw new IOException("Official enrollment role mismatch");
            }
        }
    }

    /**
     * Reads the bundled download origin, which must be a bare https origin: a host, path exactly
     * "/", and no user info, explicit port, query or fragment.
     */
    static String landingOrigin(Context context) throws Exception {
        try (java.io.InputStream input = context.getAssets().open("charity-download-origin.txt")) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            // Reading stops with an error once more than 2048 bytes have been collected in
            // 256-byte chunks.
            for (int read; (read = input.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, read);
                if (bytes.size() > 2048) throw new IOException("Origin exceeds limit");
            }
            String value = new String(bytes.toByteArray(), StandardCharsets.US_ASCII).trim();
            java.net.URI uri = new java.net.URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || uri.getPort() != -1
                    || !"/".equals(uri.getRawPath())) {
                throw new IOException("Invalid public download origin");
            }
            return value;
        }
    }

    /**
     * True only when both the download origin and the trusted key load without an exception.
     */
    public static boolean releaseConfigured(Context context) {
        try { landingOrigin(context); EnrollmentLink.trustedKey(context); return true; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Validates a signed grant against the expected profile, role, group, round and owner before
     * encoding it into the URL fragment.
     */
    static String invitationUrl(String rawBase, JSONObject grant, String trustedKey,
                                String expectedProfile, String expectedRole,
                                String expectedGroup, int expectedRound, String expectedOwner,
                                long now) throws Exception {
        String base = PublicDownloadRoute.origin(rawBase);
        JSONObject checked = EnrollmentLink.validateGrant(grant, trustedKey, now);
        // Only arrival grants carry a round; other roles must have round 0, so a member grant for
        // a group at round 3 still needs round 0. A null expected owner is compared as JSON null
        // against the grant's owner.
        if (!expectedProfile.equals(checked.getString("profile"))
                || !expectedRole.equals(checked.getString("kind"))
                || !expectedGroup.equals(checked.getString("group"))
                || Ledger.exactLong(checked, "round")
                        != (expectedRole.equals("arrival") ? expectedRound : 0)
                || !String.valueOf(expectedOwner == null ? JSONObject.NULL : expectedOwner)
                        .equals(String.valueOf(checked.opt("owner")))) {
            throw new IOException("دعوت به این مأموریت یا شبکه مربوط نیست.");
        }
        // The grant is base64-encoded after the "#grant=" fragment marker.
        return base + "#grant=" + Ledger.b64(grant.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses peer enrollment and a short invitation when available; otherwise reuses or mints a
     * grant through the enrollment endpoint.
     */
    public static String inviteLink(Context context, Ledger ledger, Ledger.Group group,
                                     String role, String arrivalForDevice) throws Exception {
        if (PeerEnrollment.available(context)) {
            return ShortInvitation.publish(context, ledger,
                    PeerEnrollment.invite(context, ledger, group, role, arrivalForDevice));
        }
        PublicDownloadRoute.Route route = PublicDownloadRoute.resolveFresh(context);
        String key = EnrollmentLink.trustedKey(context);
        DiscoveryConfig.Discovery discovery = DiscoveryConfig.parse(route.discovery, key);
        long now = System.currentTimeMillis();
        // Both an endpoint and an active window must exist now, or the invitation request is
        // refused before any network call.
        NetworkConfig.Endpoint endpoint = discovery.endpoint(now);
        SyncPolicy.Window window = discovery.policy.activeWindow(now);
        if (endpoint == null || window == null) {
            throw new IOException("مسیر معتبر دعوت تغییر کرده است؛ دوباره تلاش کنید.");
        }
        // One cache entry per group, round, role and owner; a null owner is concatenated as
        // "null", e.g. "g:3:member:null", and the string is then hashed.
        String cacheKey = Ledger.hash(group.id + ":" + group.round + ":" + role + ":"
                + arrivalForDevice);
        String cached = state(context).getString("invite." + cacheKey, "");
        // Reuse a cached grant while it still validates; otherwise request a new one.
        try {
            // Any validation failure, such as an expired or mismatched cached grant, is swallowed
            // so a fresh grant is requested below.
            if (!cached.isEmpty()) {
                return invitationUrl(route.origin, new JSONObject(cached), key,
                        discovery.profile, role, group.id, group.round, arrivalForDevice,
                        now);
            }
        } catch (Exception ignored) {
        }
        JSONObject payload = Ledger.obj("v", 1, "who", ledger.me, "time", now,
                "nonce", java.util.UUID.randomUUID().toString(), "kind", role,
                "group", group.id,
                "owner", arrivalForDevice == null ? JSONObject.NULL : arrivalForDevice);
        // Uses the same 30-second or window-end deadline as enrollment, with a fresh cancel token.
        JSONObject response = BoundedHttps.postPath(endpoint, "/invite",
                SyncEngine.signed(ledger, payload).toString().getBytes(StandardCharsets.UTF_8),
                Math.min(window.endMillis, now + 30_000L), new BoundedHttps.CancelToken());
        EnrollmentLink.fields(response, "v", "grant");
        if (Ledger.exactLong(response, "v") != 1) {
            throw new IOException("Invalid invitation response");
        }
        JSONObject mintedGrant = response.getJSONObject("grant");
        // The minted grant is checked with the current time before it is cached, so an invalid
        // grant is neither stored nor returned.
        String signedUrl = invitationUrl(route.origin, mintedGrant, key,
                discovery.profile, role, group.id, group.round, arrivalForDevice,
                System.currentTimeMillis());
        // A failed commit raises an error instead of returning a link whose grant was not saved.
        if (!state(context).edit()
                .putString("invite." + cacheKey, mintedGrant.toString()).commit()) {
            throw new IOException("دعوت روی گوشی ذخیره نشد.");
        }
        return signedUrl;
    }
}
