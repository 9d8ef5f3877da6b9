/*
 * Holds the fourteen values needed to save one member and, when run, hands them to the activity's
 * saveMember in a fixed order without reading or checking them.
 */
package org.dralara.app;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed current/next gateway envelope: exact schema, rotation rules, encrypted store, no rollback. */
final class NetworkConfigTests {
    /** Unsigned legacy schema-2 body with adjacent epochs 0 and 1, expiring at the end of burst 1. */
    static JSONObject legacy(long anchor, long version) throws Exception {
        // Epoch 1 begins one period after the first sync, so firstSync plus period plus
        // burstDuration is the end of the second and last burst, the earliest expiry the parser
        // accepts.
        SyncPolicy.Configuration policy = new SyncPolicy(anchor).configuration();
        return Ledger.obj("v", 2, "anchorMillis", anchor, "version", version,
                "expiresAt", policy.firstSyncMillis + policy.periodMillis + policy.burstDurationMillis,
                "endpoints", new JSONArray()
                        .put(Ledger.obj("epoch", 0, "url", "https://first.example/sync",
                                "expectedIps", new JSONArray().put("203.0.113.10")))
                        .put(Ledger.obj("epoch", 1, "url", "https://second.example/sync",
                                "expectedIps", new JSONArray().put("203.0.113.11"))));
    }

    /**
     * Round-trips through text so each mutation acts on an independent tree and never alters base.
     */
    static JSONObject copy(JSONObject body) throws Exception { return new JSONObject(body.toString()); }

    static JSONObject endpoint(JSONObject body, int index) throws Exception {
        return body.getJSONArray("endpoints").getJSONObject(index);
    }

    static void run(Context c) throws Exception {
        KeyPair keys = EnrollmentLinkTests.keys();
        KeyPair other = EnrollmentLinkTests.keys();
        String pin = Ledger.b64(keys.getPublic().getEncoded());
        long anchor = System.currentTimeMillis();
        JSONObject base = legacy(anchor, 1);

        // The signed legacy fixture must come back as schema 2 with two endpoints, an empty
        // profile, a key equal to the pin and disjoint IP rotation.
        NetworkConfig.Config fixture = NetworkConfig.verifyAndParse(EnrollmentLinkTests.config(keys, anchor).toString(), pin);
        EnrollmentLinkTests.check(fixture.schemaVersion == 2 && fixture.endpoints.size() == 2 && fixture.profile.isEmpty()
                        && fixture.key.equals(pin) && NetworkConfig.EXTERNAL_DISJOINT.equals(fixture.ipRotationMode),
                "Legacy signed configuration rejected");
        // A padded URL with a trailing slash and a repeated IP should normalize to the bare URL
        // and one IP, with route revision 0 and no fallbacks for legacy endpoints.
        JSONObject loose = copy(base);
        endpoint(loose, 0).put("url", " https://first.example/sync/ ")
                .put("expectedIps", new JSONArray().put("203.0.113.10").put("203.0.113.10"));
        NetworkConfig.Endpoint trimmed = NetworkConfigV3Tests.parse(loose, keys).endpoints.get(0);
        EnrollmentLinkTests.check(trimmed.url.equals("https://first.example/sync") && trimmed.expectedIps.size() == 1
                        && trimmed.routeRevision == 0 && trimmed.fallbacks.isEmpty(),
                "Legacy URL or IP list not normalized");

        // The schema is exact: any added or missing key fails, and version must be a positive
        // integer, not a fraction or text.
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(copy(base).put("extra", 1), keys), "Extra field accepted");
        JSONObject missing = copy(base);
        missing.remove("expiresAt");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(missing, keys), "Missing field accepted");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(copy(base).put("version", 1.5), keys), "Fractional version accepted");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(copy(base).put("version", "1"), keys), "Text version accepted");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(copy(base).put("version", 0), keys), "Zero version accepted");
        // One millisecond short of the last burst's end is enough to fail.
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(copy(base).put("expiresAt", base.getLong("expiresAt") - 1), keys),
                "Expiry before the last burst accepted");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(copy(base).put("ipRotationMode", "any"), keys),
                "Unknown rotation mode accepted");
        SyncPolicy.Configuration policy = new SyncPolicy(anchor).configuration();
        // Expiry is moved one period later so that the epoch jump from 0 to 2 is the only defect.
        JSONObject gap = copy(base).put("expiresAt", policy.firstSyncMillis + 2 * policy.periodMillis + policy.burstDurationMillis);
        endpoint(gap, 1).put("epoch", 2);
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(gap, keys), "Non-adjacent epochs accepted");
        JSONObject sameHost = copy(base);
        // Uppercase letters and a trailing dot still count as the same host, so comparison must
        // ignore both.
        endpoint(sameHost, 1).put("url", "https://FIRST.example./other");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(sameHost, keys), "Adjacent bursts share a hostname");
        JSONObject sharedIp = copy(base);
        endpoint(sharedIp, 1).put("expectedIps", new JSONArray().put("203.0.113.10"));
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(sharedIp, keys), "Disjoint mode shared an IP");
        // The identical shared IP passes once the signed body selects the shared-edge mode, so IP
        // overlap is refused only in disjoint mode.
        EnrollmentLinkTests.check(NetworkConfigV3Tests.parse(copy(sharedIp).put("ipRotationMode", NetworkConfig.CLOUDFLARE_SHARED), keys)
                .ipRotationMode.equals(NetworkConfig.CLOUDFLARE_SHARED), "Signed shared-edge mode rejected");
        // A leading-zero octet, a shortened address, an out-of-range octet and surrounding space
        // all fail, so only canonical dotted quads are accepted.
        for (String ip : new String[] {"203.0.113.010", "127.1", "203.0.113.256", " 203.0.113.10"}) {
            JSONObject ambiguous = copy(base);
            endpoint(ambiguous, 0).put("expectedIps", new JSONArray().put(ip));
            EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(ambiguous, keys), "Ambiguous IP accepted: " + ip);
        }
        JSONObject plain = copy(base);
        endpoint(plain, 0).put("url", "http://first.example/sync");
        EnrollmentLinkTests.reject(() -> NetworkConfigV3Tests.parse(plain, keys), "Plain HTTP endpoint accepted");

        // The signed window schedule decides which endpoint is live, and never past expiresAt.
        NetworkConfig.Config parsed = NetworkConfigV3Tests.parse(base, keys);
        // Epoch 0 is absent at the anchor, live at the first sync and gone when its window ends.
        // Epoch 1 is absent during epoch 0's slot, live one period later and absent at expiresAt
        // itself.
        EnrollmentLinkTests.check(parsed.endpoint(0, anchor) == null
                        && parsed.endpoint(0, policy.firstSyncMillis).url.equals("https://first.example/sync")
                        && parsed.endpoint(0, policy.firstSyncMillis + policy.windowDurationMillis) == null
                        && parsed.endpoint(1, policy.firstSyncMillis) == null
                        && parsed.endpoint(1, policy.firstSyncMillis + policy.periodMillis).url.equals("https://second.example/sync")
                        && parsed.endpoint(1, parsed.expiresAt) == null,
                "Endpoint served outside its window");

        // The context name is random, so each run should begin with no stored configuration.
        Context context = PilotTests.isolated(c, UUID.randomUUID().toString(), "network-config");
        EnrollmentLinkTests.check(NetworkConfig.load(context) == null, "Fresh phone has routing");
        String first = EnrollmentLinkTests.sign(base, keys).toString();
        String second = EnrollmentLinkTests.sign(legacy(anchor, 2), keys).toString();
        NetworkConfig.install(context, first, pin);
        EnrollmentLinkTests.check(NetworkConfig.load(context).body.equals(base.toString())
                        && pin.equals(context.getSharedPreferences("network", Context.MODE_PRIVATE).getString("trustKey", "")),
                "Configuration or pin not stored");
        // The raw file must start with the header and byte checked here and contain neither a
        // hostname nor a JSON key in readable form.
        byte[] stored = Files.readAllBytes(new File(context.getFilesDir(), "network-config.bin").toPath());
        String raw = new String(stored, StandardCharsets.ISO_8859_1);
        EnrollmentLinkTests.check(raw.startsWith("CCN2") && stored[4] == 12 && !raw.contains("first.example")
                        && !raw.contains("anchorMillis"), "Stored configuration is not encrypted");
        // Version 2 replaces version 1, after which reinstalling version 1 must fail.
        NetworkConfig.install(context, second, pin);
        EnrollmentLinkTests.check(NetworkConfig.load(context).version == 2, "Newer configuration not installed");
        EnrollmentLinkTests.reject(() -> NetworkConfig.install(context, first, pin), "Rollback installed");
        // An equal version is accepted only with an identical body; changing expiresAt by one
        // millisecond is refused.
        EnrollmentLinkTests.reject(() -> NetworkConfig.install(context, EnrollmentLinkTests.sign(copy(legacy(anchor, 2))
                .put("expiresAt", base.getLong("expiresAt") + 1), keys).toString(), pin), "Same version changed body");
        // Once a trust key is stored, a body that is valid under a different pin is still refused.
        EnrollmentLinkTests.reject(() -> NetworkConfig.install(context, EnrollmentLinkTests.sign(legacy(anchor, 3), other).toString(),
                Ledger.b64(other.getPublic().getEncoded())), "Trust pin replaced");
        // The stored pin is checked against a foreign signature, so the signer fails even with the
        // original pin.
        EnrollmentLinkTests.reject(() -> NetworkConfig.install(context, EnrollmentLinkTests.sign(legacy(anchor, 3), other).toString(), pin),
                "Foreign signer installed");
        // Version 3 is newer but changes the URL of an existing legacy epoch, and that must be
        // refused.
        JSONObject moved = legacy(anchor, 3);
        endpoint(moved, 0).put("url", "https://moved.example/sync");
        EnrollmentLinkTests.reject(() -> NetworkConfig.install(context, EnrollmentLinkTests.sign(moved, keys).toString(), pin),
                "Legacy burst endpoint replaced");
        // None of the refused installs may have overwritten the stored version 2.
        EnrollmentLinkTests.check(NetworkConfig.load(context).version == 2, "Rejected update changed stored configuration");
    }
}
