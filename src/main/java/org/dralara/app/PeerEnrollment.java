/*
 * Builds, shares and accepts peer enrollment links for group membership, on top of a Ledger and
 * Android shared preferences. A signed policy bundled as an asset fixes the network profile:
 * initialize stores that profile and seeds relay hosts, and create, invite and accept each rely on
 * it. invite packs a signed invitation, supporting ledger events and relay hosts into a gzip,
 * base64 link, optionally carried in an https fragment. accept runs normalize and decode, verifies
 * the invitation, evidence and campaign cutoff, and saves hosts and profile. It then either joins
 * the group or keeps a non-join invitation that a later create consumes; create and accept are
 * synchronized on the class.
 */
package org.dralara.app;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class PeerEnrollment {
    private PeerEnrollment() {}
    /**
     * Loads the bundled policy, checks its signature against the key from
     * EnrollmentLink.trustedKey, runs PeerAdmission.policy on it, and returns the raw policy
     * object, not the verified payload.
     */
    static JSONObject bundledPolicy(Context c) throws Exception {
        String text;
        // The asset is capped at 64 KiB by read, so an oversized file fails with an IOException
        // instead of loading fully.
        try (InputStream in = c.getAssets().open("peer-enrollment-policy.json")) {
            text = read(in, 65536);
        }
        JSONObject p = new JSONObject(text);
        JSONObject o = EnrollmentLink.verify(p, EnrollmentLink.trustedKey(c));
        PeerAdmission.policy(p, EnrollmentLink.trustedKey(c), o.getString("profile"));
        // An empty stored profile means none has been chosen yet, so any signed policy passes;
        // once a profile is saved, a policy for a different profile is refused.
        String held = EnrollmentClient.state(c).getString("profile", "");
        if (!held.isEmpty() && !held.equals(o.getString("profile"))) {
            throw new IOException("Peer policy campaign mismatch");
        }
        return p;
    }
    /**
     * Reads the whole stream into memory and decodes it as strict UTF-8, throwing if more than max
     * bytes arrive.
     */
    static String read(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            // Comparing against the remaining room rather than adding n to the current size cannot
            // overflow; with max 65536, 65000 bytes held and a 4096-byte chunk, 4096 > 536 throws.
            if (n > max - out.size()) throw new IOException("Peer packet bound");
            out.write(buffer, 0, n);
        }
        // REPORT makes malformed bytes raise an exception instead of being silently replaced with
        // substitute characters.
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(out.toByteArray())).toString();
    }
    /**
     * Any failure to load or verify the bundled policy counts as unavailable; the exception itself
     * is discarded.
     */
    static boolean available(Context c) {
        try { bundledPolicy(c); return true; }
        catch (Exception e) { return false; }
    }
    /**
     * Persists the bundled profile with requireOfficial set, then merges the bundled relay seed
     * into the stored host set for that profile.
     */
    static void initialize(Context c) throws Exception {
        String profile = EnrollmentLink.verify(bundledPolicy(c), EnrollmentLink.trustedKey(c))
            .getString("profile");
        // commit is synchronous, so a failed write is reported here before any hosts are stored
        // under the new profile.
        if (!EnrollmentClient.state(c).edit()
                .putString("profile", profile).putBoolean("requireOfficial", true).commit()) {
            throw new IOException("Policy state not saved");
        }
        try (InputStream in = c.getAssets().open("peer-relay-seed.json")) {
            JSONArray a = new JSONArray(read(in, 65536));
            // Hosts are stored per profile under the key "hosts." plus the profile, so switching
            // profiles does not mix route lists.
            Set<String> set = new HashSet<>(c.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                .getStringSet("hosts." + profile, Collections.emptySet()));
            // The seed itself may hold at most 32 entries, and the union with already stored hosts
            // must also stay within 32.
            if (a.length() > 32) throw new IOException("Peer seed bound");
            // Each seed entry is normalized through RescueBridge.endpoint, so duplicates that
            // normalize to the same form collapse in the set.
            for (int i = 0; i < a.length(); i++) set.add(RescueBridge.endpoint(a.getString(i)));
            if (set.size() > 32) throw new IOException("Peer routes bound");
            if (!c.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                    .edit().putStringSet("hosts." + profile, set).commit()) {
                throw new IOException("Peer routes not saved");
            }
        } catch (FileNotFoundException ignored) {}
    }
    /**
     * Creates this device's own ten-member group as a ledger event and registers the device as its
     * member. If accept earlier parked an arrival invitation, an arrival event is added in the
     * same merge.
     */
    static synchronized String create(Context c, Ledger l, int cap) throws Exception {
        MembershipExclusions.requireActive(c, l.me);
        InvitationEntryChoice.ensureNoPendingMembership(c);
        // Only capacity 10 is accepted; any other value throws before anything is written.
        if (cap != 10) throw new IOException("از این پس فقط گروه ده‌نفره ساخته می‌شود.");
        if (l.hasCreatedGroup()) throw new IOException("گروه شما قبلاً ساخته شده است.");
        // initialize runs first so the profile read two lines below is the one just saved from the
        // bundled policy.
        initialize(c);
        String charity = EnrollmentLink.trustedKey(c);
        String profile = EnrollmentClient.state(c).getString("profile", "");
        // The id combines a random UUID with this device's id under the "g2-" prefix, so two
        // creates never reuse an id.
        String id = "g2-" + UUID.randomUUID() + "-" + l.me;
        JSONArray create = new JSONArray().put(EnrollmentClient.event(l, "create", id, 0,
            Ledger.obj("capacity", cap, "charity", Ledger.hash(charity),
                "votingVersion", 2, "pledgeOnly", true, "directCharity", true,
                "profile", profile, "peerPolicy", bundledPolicy(c))));
        // A non-empty value here is an invitation saved by accept for a kind other than join; it
        // is re-checked against the current time, so it may have expired since.
        String held = EnrollmentClient.state(c).getString("peerInvitation", "");
        if (!held.isEmpty()) {
            JSONObject raw = new JSONObject(held);
            JSONObject checked = PeerAdmission
                .invitation(raw, charity, profile, System.currentTimeMillis());
            String kind = checked.getJSONObject("data").getString("kind");
            if (!"arrival".equals(kind)) {
                throw new IOException("این دعوت برای ساخت گروه تازه نیست.");
            }
            // The arrival event reuses the group and round from the checked invitation, not the
            // new group's id, linking the new group to the inviter's mission.
            create.put(EnrollmentClient.event(l, "arrival", checked.getString("group"),
                (int) Ledger.exactLong(checked, "round"),
                Ledger.obj("owner", checked.getJSONObject("data").getString("owner"),
                    "token", checked.getJSONObject("data").getString("token"),
                    "peerInvitation", raw)));
        }
        // After the merge the ledger decides validity; if the create event was not accepted the
        // group is missing and registration is skipped.
        l.merge(create.toString());
        if (!l.groups().containsKey(id)) throw new IOException("ساخت گروه تأیید نشد؛ اطلاعات گوشی حفظ شد.");
        registered(c, l, id);
        return id;
    }
    /**
     * Marks the device as registered and records every group whose member list includes this
     * device, plus id. It clears any pending invitation and bootstrap capacity, then starts peer
     * sync.
     */
    static void registered(Context c, Ledger l, String id) throws Exception {
        Set<String> ids = new HashSet<>(EnrollmentClient.state(c)
            .getStringSet("groups", Collections.emptySet()));
        for (Ledger.Group g : l.groups().values()) {
            if (g.members.containsKey(l.me)) ids.add(g.id);
        }
        ids.add(id);
        // If this commit fails the method throws before PeerSync.start, so sync never begins on
        // unsaved membership state.
        if (!EnrollmentClient.state(c).edit()
                .putBoolean("registered", true).putBoolean("peerRegistered", true)
                .putStringSet("groups", ids)
                .remove("peerInvitation").remove("bootstrapCapacity").commit()) {
            throw new IOException("Membership state not saved");
        }
        PeerSync.start(c, l);
    }
    static String encode(JSONObject o) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(out)) {
            g.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (out.size() > 65536) throw new IOException("دعوت برای انتقال بیش از حد بزرگ است.");
        return "dralara://peer?data=" + Ledger.b64(out.toByteArray());
    }
    static String normalize(String value) throws Exception {
        URI uri = new URI(value);
        if (!"https".equals(uri.getScheme())) return value;
        // The payload must sit in the fragment with no query string, matching the form that invite
        // produces.
        if (uri.getRawFragment() == null || !uri.getRawFragment().startsWith("peer=")
                || uri.getRawQuery() != null) {
            throw new IOException("Peer invitation link invalid");
        }
        // Validates the web host part of the link before rewriting it to the app scheme.
        RescueBridge.endpoint(new URI(uri.getScheme(), uri.getRawAuthority(),
            uri.getRawPath(), null, null).toASCIIString());
        return "dralara://peer?data=" + uri.getRawFragment().substring(5);
    }
    static JSONObject decode(String value) throws Exception {
        URI uri = new URI(value);
        if (!"dralara".equals(uri.getScheme()) || !"peer".equals(uri.getHost()) ||
                uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null ||
                !"".equals(uri.getRawPath()) || uri.getRawQuery() == null ||
                !uri.getRawQuery().startsWith("data=") || uri.getRawQuery().contains("&")) {
            throw new IOException("Peer link invalid");
        }
        try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(
                Ledger.canonical64(uri.getRawQuery().substring(5), 87384)))) {
            return new JSONObject(read(g, 131072));
        }
    }
    /**
     * Produces a shareable link carrying a signed invitation for group g, the events that prove
     * the issuer's membership, and known relay hosts. kind is "join" or an owner-bound kind such
     * as "arrival", and who is the owner.
     */
    static String invite(
            Context c, Ledger l, Ledger.Group g, String kind, String who) throws Exception {
        initialize(c);
        if (!g.members.containsKey(l.me)) throw new IOException("شما عضو این گروه نیستید.");
        if (kind.equals("arrival") && !l.me.equals(who)) {
            throw new IOException("دعوت باید از طرف صاحب مأموریت صادر شود.");
        }
        String profile = EnrollmentClient.state(c).getString("profile", "");
        String authority = EnrollmentLink.trustedKey(c);
        long now = System.currentTimeMillis();
        org.json.JSONObject policy = bundledPolicy(c);
        // Join invitations carry no owner or token; other kinds embed who and the group's token
        // for who at the current round.
        Object token = kind.equals("join") ? JSONObject.NULL : g.token(who);
        JSONObject owner = EnrollmentClient.event(l, "peerInvite", g.id,
            kind.equals("join") ? 0 : g.round, Ledger.obj("v", 1, "profile", profile,
            "kind", kind, "owner", kind.equals("join") ? JSONObject.NULL : who,
            "token", token, "expiresAt", now + 7L * 24 * 60 * 60 * 1000, "policy", policy));
        // Only the creator may issue join invitations; other members re-share the creator's one.
        if (kind.equals("join") && !l.me.equals(g.creator)) {
            owner = null;
            synchronized (l) {
                // Looks for this device's own join events in the group that carry a peer
                // invitation issued by the creator for kind join; if several match, the last one
                // seen wins.
                for (JSONObject e : l.events.values()) {
                    JSONObject b = new JSONObject(e.getString("body"));
                    if (g.id.equals(b.optString("group")) && "join".equals(b.optString("type"))
                            && l.me.equals(b.optString("who"))) {
                        JSONObject stored = b.getJSONObject("data").optJSONObject("peerInvitation");
                        if (stored != null) {
                            JSONObject checked = PeerAdmission.invitation(
                                stored, authority, profile, now);
                            if (g.creator.equals(checked.getString("who"))
                                    && "join".equals(checked.getJSONObject("data")
                                    .getString("kind"))) {
                                owner = stored;
                            }
                        }
                    }
                }
            }
            if (owner == null) {
                throw new IOException(
                    "برای تازه‌کردن دعوت تکمیل گروه، کد معتبر سرگروه را دریافت کنید.");
            }
        }
        // Evidence is the group's create event plus this device's join events, followed by any
        // authorization event whose first event hash names one of those events.
        JSONArray evidence = new JSONArray();
        Set<String> included = new HashSet<>();
        synchronized (l) {
            for (Map.Entry<String, JSONObject> entry : l.events.entrySet()) {
                JSONObject b = new JSONObject(entry.getValue().getString("body"));
                if (g.id.equals(b.optString("group")) && ("create".equals(b.optString("type")) ||
                        ("join".equals(b.optString("type")) && l.me.equals(b.optString("who"))))) {
                    evidence.put(entry.getValue());
                    // The events map keys are later compared with eventHashes entries, so
                    // membership is tracked by key, not by body.
                    included.add(entry.getKey());
                }
            }
            for (JSONObject ev : l.events.values()) {
                try {
                    JSONObject auth = EnrollmentClient.verifyAuthorization(ev, authority, profile);
                    JSONArray hashes = auth.getJSONObject("data").getJSONArray("eventHashes");
                    // Events that fail authorization checks or have no first hash are skipped
                    // silently, so evidence holds only events that verify.
                    try { if (included.contains(hashes.getString(0))) evidence.put(ev); }
                    catch (Exception skip) {}
                } catch (Exception ignored) {}
            }
        }
        // Hosts are sorted via TreeSet so the same route set always yields the same packet and
        // link.
        JSONObject packet = Ledger.obj("v", 1, "profile", profile, "invitation", owner,
            "evidence", evidence, "hosts", new JSONArray(new TreeSet<>(
                PeerSync.routes(c, profile, l.me))));
        String local = encode(packet);
        String host = "";
        // With internet, a freshly resolved route is preferred; if that fails or there is no
        // internet, an invitation route is used only when hosts exist, otherwise the bare dralara
        // link is returned.
        if (SyncEngine.hasInternet(c)) try {
            host = RescueBridge.endpoint(FlyerDownloadRoute.resolveFresh(c));
        } catch (Exception ignored) {}
        if (host.isEmpty() && packet.getJSONArray("hosts").length() > 0) {
            host = PeerSync.invitationRoute(c, profile, l.me);
        }
        // The https form puts the payload after "#peer=", which is exactly what normalize strips
        // back out.
        return host.isEmpty() ? local
            : host + "#peer=" + local.substring("dralara://peer?data=".length());
    }
    /**
     * Verifies a scanned or pasted link and either joins the group (returning its id) or stores an
     * owner-bound invitation for a later create (returning an empty string).
     */
    static synchronized String accept(Context c, Ledger l, String value) throws Exception {
        MembershipExclusions.requireActive(c, l.me);
        JSONObject packet = decode(normalize(value));
        EnrollmentLink.fields(packet, "v", "profile", "invitation", "evidence", "hosts");
        if (Ledger.exactLong(packet, "v") != 1) throw new IOException("Peer packet version");
        String authority = EnrollmentLink.trustedKey(c);
        String profile = packet.getString("profile");
        String held = EnrollmentClient.state(c).getString("profile", "");
        if (!held.isEmpty() && !held.equals(profile)) {
            throw new IOException("دعوت برای شبکهٔ دیگری است.");
        }
        JSONObject stored = packet.getJSONObject("invitation");
        JSONObject invite = PeerAdmission.invitation(
            stored, authority, profile, System.currentTimeMillis());
        JSONObject invitePolicy = EnrollmentLink.verify(
            invite.getJSONObject("data").getJSONObject("policy"), authority);
        // When a campaign restart cutoff is set, an invitation whose policy predates the cutoff or
        // has a lower version than the restart policy is refused.
        if (CampaignRestart.cutoff(c) > 0
                && (invitePolicy.getLong("issuedAt") < CampaignRestart.cutoff(c)
                || invitePolicy.getLong("version")
                < CampaignRestart.policy(c).getLong("version"))) {
            throw new IOException("این دعوت مربوط به دورهٔ قبلی است؛ دعوت تازهٔ عضویت را از سرگروه "
                + "بگیرید. گروه جدا نسازید.");
        }
        JSONArray evidence = packet.getJSONArray("evidence");
        // At most six evidence events are processed, a bound fixed before any signature work.
        if (evidence.length() > 6) throw new IOException("Invitation evidence bound");
        if (available(c) && !profile.equals(
                EnrollmentLink.verify(bundledPolicy(c), authority).getString("profile"))) {
            throw new IOException("دعوت برای شبکهٔ این نسخه نیست.");
        }
        // Keying by the hash of each verified body collapses duplicate events; LinkedHashMap keeps
        // packet order.
        Map<String, JSONObject> byHash = new LinkedHashMap<>();
        Set<String> included = new HashSet<>();
        for (int i = 0; i < evidence.length(); i++) {
            JSONObject ev = evidence.getJSONObject(i);
            byHash.put(Ledger.hash(Ledger.verifiedBody(ev)), ev);
        }
        // An authorization counts only if its first event hash names an evidence event whose type
        // maps to its role (create to creator, join to member) and whose group, device and round
        // match; any mismatch or exception drops that one entry.
        for (JSONObject ev : byHash.values()) {
            try {
                JSONObject auth = EnrollmentClient.verifyAuthorization(ev, authority, profile);
                JSONObject data = auth.getJSONObject("data");
                String hash = data.getJSONArray("eventHashes").getString(0);
                JSONObject b = new JSONObject(byHash.get(hash).getString("body"));
                String role = b.getString("type").equals("create") ? "creator"
                    : b.getString("type").equals("join") ? "member" : "";
                if (role.isEmpty() || !role.equals(data.getString("role")) ||
                        !auth.getString("group").equals(b.getString("group")) ||
                        !data.getString("device").equals(b.getString("who")) ||
                        Ledger.exactLong(auth, "round") != Ledger.exactLong(b, "round")) {
                    continue;
                }
                included.add(hash);
            } catch (Exception skip) { /* Reject this contribution only. */ }
        }
        boolean matched = false;
        for (String hash : PeerAdmission.admitted(byHash, included, authority, profile)) {
            JSONObject b = new JSONObject(byHash.get(hash).getString("body"));
            boolean membership = invite.getString("group").equals(b.getString("group")) &&
                invite.getString("who").equals(b.getString("who")) &&
                (b.getString("type").equals("create") || b.getString("type").equals("join"));
            // A join invitation needs the issuer's create event, so only the creator can grant
            // joins; other kinds also accept the issuer's join event.
            if (membership && (!invite.getJSONObject("data").getString("kind").equals("join")
                    || b.getString("type").equals("create"))) matched = true;
        }
        if (!matched) throw new IOException("عضویت صادرکنندهٔ دعوت تأیید نشد.");
        JSONArray hosts = packet.getJSONArray("hosts");
        if (hosts.length() > 32) throw new IOException("Peer hosts bound");
        Set<String> mergedHosts = new HashSet<>(c.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
            .getStringSet("hosts." + profile, Collections.emptySet()));
        for (int i = 0; i < hosts.length(); i++) mergedHosts.add(RescueBridge.endpoint(hosts.getString(i)));
        // Incoming hosts and the merged set are each capped at 32, as in initialize.
        if (mergedHosts.size() > 32) throw new IOException("Peer hosts bound");
        Set<String> related = new HashSet<>(c.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
            .getStringSet("relatedGroups", Collections.emptySet()));
        related.add(invite.getString("group"));
        // Because of the short-circuit, the host and related-group write is skipped when the
        // profile commit fails; either failure throws before the ledger is touched.
        if (!EnrollmentClient.state(c).edit()
                .putString("profile", profile).putBoolean("requireOfficial", true).commit()
                || !c.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                    .edit().putStringSet("hosts." + profile, mergedHosts)
                    .putStringSet("relatedGroups", related).commit()) {
            throw new IOException("Invitation state not saved");
        }
        l.merge(evidence.toString());
        l.setCharity(Ledger.hash(authority));
        String id = invite.getString("group");
        if (invite.getJSONObject("data").getString("kind").equals("join")) {
            Ledger.Group joined = l.groups().get(id);
            // A group already at capacity is refused; for example 10 members with capacity 10
            // throws.
            if (joined == null || joined.members.size() >= joined.capacity) {
                throw new IOException("گروه پیدا نشد یا ظرفیت آن تکمیل است.");
            }
            l.merge(new JSONArray().put(EnrollmentClient.event(l, "join", id, 0,
                Ledger.obj("source", "peerQR", "peerInvitation", stored))).toString());
            registered(c, l, id);
            return id;
        }
        // A device that already created a group cannot use an owner-bound invitation; otherwise
        // the invitation is saved for create to consume.
        if (l.hasCreatedGroup()) {
            throw new IOException("این دعوت برای ساخت گروه توسط همراه تازه است.");
        }
        if (!EnrollmentClient.state(c).edit()
                .putString("peerInvitation", stored.toString()).commit()) {
            throw new IOException("Invitation not saved");
        }
        return "";
    }
}
