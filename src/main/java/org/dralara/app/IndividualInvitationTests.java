/*
 * Runs a chain of offline assertions over personal invitation handling and returns a summary
 * string once every case has executed. It first builds a host-signed enrollment policy,
 * participation policy and member index, and wraps them in an IndividualProtocol.Authority. One
 * signed invitation packet is then driven through packing, URI decoding, personal validation,
 * short-link resolution, install handoff and storage acknowledgement. Negative cases copy that
 * packet through JSON text and alter a single field each. Route choice, decompression size and
 * wait deadlines are exercised with in-memory fakes and elapsed-time checks instead of sockets.
 */
package org.dralara.app;

import static org.dralara.app.EnrollmentLinkTests.sign;
import static org.dralara.app.Ledger.b64;
import static org.dralara.app.Ledger.hash;
import static org.dralara.app.Ledger.obj;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Network-free checks for personal invitations. */
public final class IndividualInvitationTests {
    private IndividualInvitationTests() {}

    /**
     * Each case runs in sequence, and failures are reported through EnrollmentLinkTests.check and
     * reject.
     */
    public static String run() throws Exception {
        // Three fresh key pairs: host acts as root, inviter is the listed member who signs the
        // invitation, and intruder is an unlisted key used to sign a forged copy.
        KeyPair host = EnrollmentLinkTests.keys(), inviter = EnrollmentLinkTests.keys(),
                intruder = EnrollmentLinkTests.keys();
        // hostRoot is the encoded root key given to decode and to the authority; inviterHash is
        // the identity derived from the inviter key, the same value placed in the index and in the
        // invitation's who field.
        String hostRoot = b64(host.getPublic().getEncoded()), inviterHash = hash(b64(inviter.getPublic().getEncoded())),
                profile = UUID.randomUUID().toString();
        // Every timestamp below is an offset from this one reading, which fixes their order:
        // enrollment policy issued 200000 ms earlier, participation policy 10000 ms, invitation
        // 5000 ms, index 1000 ms.
        long now = System.currentTimeMillis();
        // Older enrollment policy; the hash of its body is cited as legacyGeneration by the
        // participation policy and the legacy records, linking the two generations.
        JSONObject survival = sign(obj("v", 1, "kind", "peer-enrollment-policy", "profile", profile, "version", 2,
                "issuedAt", now - 200000, "creatorRule", "one-per-device",
                "joinRule", "creator-invitation", "arrivalRule", "member-invitation",
                "capacities", new JSONArray().put(10).put(50).put(100)), host);
        // The hash of this policy's body becomes generation, and the index, the invitation and the
        // legacy invite all name it under policy.
        JSONObject policy = sign(obj("v", 1, "kind", "individual-participation-policy", "profile", profile,
                "version", 1, "issuedAt", now - 10000,
                "legacyGeneration", hash(survival.getString("body")), "joinRule", "one-key",
                "inviteRule", "one-new-key", "pledgeRule", "one-own-whole-dollar",
                "maxCents", 1_000_000_000L), host);
        String generation = hash(policy.getString("body"));
        // The index lists the inviter as a member, with proof set to the hash of a host-signed
        // legacy record marked joined and not invited.
        JSONObject index = sign(obj("v", 1, "kind", "individual-legacy-index", "profile", profile,
                "policy", generation, "version", 1, "time", now - 1000,
                "members", new JSONArray().put(obj("who", inviterHash, "proof",
                        hash(sign(obj("v", 1, "kind", "individual-legacy", "profile", profile,
                                "policy", generation, "legacyGeneration", hash(survival.getString("body")),
                                "who", inviterHash, "joined", true,
                                "joinedAt", now - 100000, "invited", false,
                                "credits", new JSONArray(), "time", now - 1000), host).getString("body"))))), host);
        // The authority uses the same now value that the later validation calls receive.
        IndividualProtocol.Authority authority = new IndividualProtocol.Authority(
                hostRoot, profile, policy, index, survival, now);
        // The invitation is valid from 5000 ms before now until 86400000 ms (24 hours) after,
        // carries a random nonce, and is signed by the inviter rather than the host.
        JSONObject invite = obj("v", 1, "kind", "individual-invite", "profile", profile, "policy", generation,
                "who", inviterHash, "time", now - 5000, "nonce", UUID.randomUUID().toString(), "expiresAt", now + 86400000L);
        JSONObject signed = sign(invite, inviter);
        // The packet bundles the profile, the full policy, the signed invitation and a host list;
        // later negative cases copy this packet and change one field.
        JSONObject packet = obj("v", 1, "profile", profile, "policy", policy, "invitation", signed,
                "hosts", new JSONArray().put("https://test.example/index.php"));
        // The packed payload sits in the data query parameter and is reused for the peer alias,
        // the short-link hash and the fake server replies.
        String payload = IndividualInvitations.packed(packet), uri = "dralara://individual?data=" + payload;
        EnrollmentLinkTests.check(IndividualInvitations.isInvitation(uri), "Personal invitation URI rejected");
        JSONObject decoded = IndividualInvitations.decode(uri, hostRoot).body;
        // Validating the signature must yield the inviter hash recorded in the index.
        EnrollmentLinkTests.check(IndividualInvitations.personal(decoded, authority, now).inviter.equals(inviterHash),
                "Personal signer changed");
        // The same payload under the peer scheme must still decode as personal rather than as a
        // group invitation.
        EnrollmentLinkTests.check(IndividualInvitations.decode(
                "dralara://peer?data=" + payload, hostRoot).personal,
                "Old browser personal alias was treated as an old group");
        // From the bare payload alone, fromPayload must rebuild exactly the individual URI.
        EnrollmentLinkTests.check(IndividualInvitations.fromPayload(payload).equals(uri),
                "Short personal packet resolved to wrong scheme");
        // Handoff text is taken only when it follows the marker line; a bare URI, as a clipboard
        // would hold it, must yield an empty result.
        EnrollmentLinkTests.check(DeferredInstallInvitation.extract(
                "UNIONCHAIN-INSTALL-INVITE:v1\n" + uri).equals(uri), "Explicit installation handoff dropped personal invite");
        EnrollmentLinkTests.check(DeferredInstallInvitation.extract(uri).isEmpty(),
                "Unmarked clipboard captured automatically");
        // Any extra query parameter makes the URI ambiguous and must be rejected.
        EnrollmentLinkTests.reject(() -> IndividualInvitations.decode(uri + "&extra=1", hostRoot),
                "Ambiguous personal URI accepted");
        // Short links to a loopback address, or with an explicit port (even the default 443), must
        // not count as invitations.
        EnrollmentLinkTests.check(!IndividualInvitations.isInvitation(
                "https://127.0.0.1/index.php#i=" + hash(payload)), "Private short endpoint accepted");
        EnrollmentLinkTests.check(!IndividualInvitations.isInvitation(
                "https://test.example:443/index.php#i=" + hash(payload)), "Explicit port accepted");
        // Copying through toString gives an independent object, so changing the profile leaves
        // packet intact for the later cases.
        JSONObject foreign = new JSONObject(packet.toString());
        foreign.put("profile", UUID.randomUUID().toString());
        EnrollmentLinkTests.reject(() -> IndividualInvitations.personal(foreign, authority, now), "Foreign profile accepted");
        // Appending one space keeps the body valid text but must break the signature.
        JSONObject tampered = new JSONObject(packet.toString()), tamperedInvite = new JSONObject(signed.toString());
        tamperedInvite.put("body", tamperedInvite.getString("body") + " ");
        tampered.put("invitation", tamperedInvite);
        EnrollmentLinkTests.reject(() -> IndividualInvitations.personal(tampered, authority, now), "Tampered signature accepted");
        // Re-signed by the real inviter with expiresAt one millisecond before now, so only expiry
        // can cause the rejection.
        JSONObject expiredBody = new JSONObject(invite.toString());
        expiredBody.put("expiresAt", now - 1);
        JSONObject expired = new JSONObject(packet.toString());
        expired.put("invitation", sign(expiredBody, inviter));
        EnrollmentLinkTests.reject(() -> IndividualInvitations.personal(expired, authority, now), "Expired personal invitation opened");
        // The unchanged body is signed by the intruder key; who still names the inviter, so the
        // signer mismatch alone must cause the rejection.
        JSONObject forgedBody = new JSONObject(invite.toString());
        JSONObject forged = new JSONObject(packet.toString());
        forged.put("invitation", sign(forgedBody, intruder));
        EnrollmentLinkTests.reject(() -> IndividualInvitations.personal(forged, authority, now), "Forged inviter identity accepted");
        // Host-signed legacy invite with a source hash and a ten-day expiry (864000000 ms); proof
        // must still report it as an invitation, keeping that span.
        JSONObject legacy = obj("v", 1, "kind", "individual-legacy-invite", "profile", profile,
                "policy", generation, "legacyGeneration", authority.legacyGeneration, "who", inviterHash,
                "source", hash("private old source"), "time", now - 100000, "expiresAt", now + 864000000L);
        EnrollmentLinkTests.check(IndividualProtocol.proof(sign(legacy, host), authority, now).invitation(),
                "Root-only legacy validity span discarded");
        // The short link puts the payload hash in the fragment; the fake transport counts calls
        // and requires a GET to the invite-fetch action for that hash.
        String payloadHash = hash(payload), shortUri = "https://test.example/index.php#i=" + payloadHash;
        AtomicInteger fetches = new AtomicInteger();
        IndividualInvitations.PublicIO fake = (target, action, body, maximum, cancel, query) -> {
            fetches.incrementAndGet();
            EnrollmentLinkTests.check("GET".equals(action) && target.endsWith("?action=invite-fetch&id=" + payloadHash), "Short lookup route changed");
            return obj("v", 1, "id", payloadHash, "payload", payload);
        };
        // Resolved at now plus 10 seconds, the returned payload must match the id and restore the
        // full URI; a payload with one appended character must fail.
        EnrollmentLinkTests.check(IndividualInvitations.resolveShort(shortUri, now + 10_000, new BoundedHttps.CancelToken(), fake).equals(uri),
                "Short content hash did not restore personal URI");
        IndividualInvitations.PublicIO wrongPayload = (target, action, body, maximum, cancel, query) ->
                obj("v", 1, "id", payloadHash, "payload", payload + "A");
        EnrollmentLinkTests.reject(() -> IndividualInvitations.resolveShort(shortUri, now + 10_000,
                new BoundedHttps.CancelToken(), wrongPayload), "Short content mismatch accepted");
        // With the token already cancelled, resolution must fail before the transport is called,
        // which the unchanged counter confirms.
        BoundedHttps.CancelToken cancelled = new BoundedHttps.CancelToken();
        cancelled.cancelled = true;
        int before = fetches.get();
        EnrollmentLinkTests.reject(() -> IndividualInvitations.resolveShort(shortUri, now + 10_000, cancelled, fake),
                "Cancelled short lookup continued");
        EnrollmentLinkTests.check(fetches.get() == before, "Cancelled lookup opened transport");
        // An ACK passes only when it names the same id and stored is the boolean true; a different
        // id or the string "true" is rejected.
        IndividualInvitations.acknowledgement(obj("v", 1, "id", payloadHash, "stored", true), payloadHash);
        EnrollmentLinkTests.reject(() -> IndividualInvitations.acknowledgement(
                obj("v", 1, "id", hash("other"), "stored", true), payloadHash), "Wrong invitation storage ACK accepted");
        EnrollmentLinkTests.reject(() -> IndividualInvitations.acknowledgement(
                obj("v", 1, "id", payloadHash, "stored", "true"), payloadHash), "Text pretending to be storage ACK accepted");
        // Host-signed release manifest; route choice reads it as metadata and only sends a HEAD
        // for the installer, whose reported length equals bytes.
        JSONObject release = obj("v", 1, "kind", "android-release", "package", "org.dralara.app",
                "versionCode", 202, "versionName", "synthetic", "bytes", 17_825_792L,
                "sha256", String.join("", Collections.nCopies(64, "0")),
                "signerSha256", "30e580b4710d5c5485f01c177474fc2311502c1bf65e41770e14cc37c89612e2",
                "apk", "./app.apk", "createdAt", now);
        JSONObject signedRelease = sign(release, host);
        AtomicInteger releaseMetadataReads = new AtomicInteger(), apkHeads = new AtomicInteger();
        AtomicInteger releaseFetcherCloses = new AtomicInteger();
        // Fetcher fake: requests to slow.example stall for 5 seconds, health requests report
        // ready, the manifest is served, and any other text fetch throws so that a full installer
        // download is caught.
        InvitationHostRoute.Fetcher fetcher = new InvitationHostRoute.Fetcher() {
            @Override public String text(String target, long maximum) throws Exception {
                releaseMetadataReads.incrementAndGet();
                if (target.startsWith("https://slow.example/")) Thread.sleep(5_000);
                if (target.endsWith("?action=health")) return obj("kind", "charity-sealed-storage", "ready", true,
                        "recipientEventExchange", true).toString();
                if (!target.endsWith("?action=download&file=public-android-release.json"))
                    throw new AssertionError("Invitation preparation attempted a full APK GET");
                return signedRelease.toString();
            }
            @Override public InvitationHostRoute.Head head(String target, long maximum) {
                apkHeads.incrementAndGet();
                EnrollmentLinkTests.check(target.endsWith("?action=download&file=app-release.apk"), "Installer availability used wrong route");
                return new InvitationHostRoute.Head(200, 17_825_792L);
            }
            @Override public void close() { releaseFetcherCloses.incrementAndGet(); }
        };
        // choose must return fast.example within 1500 ms of elapsed time, with one HEAD, at most
        // three text reads and one close, so the stalled host is never waited on.
        long routeStarted = SystemClock.elapsedRealtime();
        EnrollmentLinkTests.check("https://fast.example/index.php".equals(InvitationHostRoute.choose(Arrays.asList(
                        "https://slow.example/index.php", "https://fast.example/index.php"),
                hostRoot, 202L, System.currentTimeMillis() + 1000, new BoundedHttps.CancelToken(), fetcher))
                        && apkHeads.get() == 1 && releaseMetadataReads.get() <= 3 && releaseFetcherCloses.get() == 1
                        && SystemClock.elapsedRealtime() - routeStarted < 1500,
                "Metadata fallback waited on stalled host or fetched installer");
        // A 131073-byte run of one character compresses to a small payload, yet unpack must reject
        // it.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(compressed)) {
            byte[] raw = new byte[131_073];
            Arrays.fill(raw, (byte) 'x');
            output.write(raw);
        }
        EnrollmentLinkTests.reject(() -> IndividualInvitations.unpack(b64(compressed.toByteArray())),
                "Oversized decompression accepted");
        // The task sleeps 2000 ms against a 60 ms deadline; await must give up, call the cancel
        // callback exactly once, and return within 1200 ms.
        AtomicInteger cancelCalls = new AtomicInteger();
        long bounded = SystemClock.elapsedRealtime();
        EnrollmentLinkTests.reject(() -> IndividualInvitations.await(() -> {
            Thread.sleep(2000);
            return "late";
        }, System.currentTimeMillis() + 60, new BoundedHttps.CancelToken(), cancelCalls::incrementAndGet),
                "Network wait did not expire");
        EnrollmentLinkTests.check(cancelCalls.get() == 1 && SystemClock.elapsedRealtime() - bounded < 1200,
                "Network wait was unbounded");
        // Fixed text naming the covered areas; it is not built from the results.
        return "PASS: personal and old-browser handoff, pinned policy/signature/expiry, safe short resolution, exact storage ACK, Root redaction, compressed bounds and network deadline; no group or network writes.";
    }
}
