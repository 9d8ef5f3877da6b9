/*
 * Exercises DiscoveryConfig end to end with generated P-256 key pairs. Bodies are built unsigned
 * by body(), signed through EnrollmentLinkTests.sign and parsed against the base64 pin of the
 * signer's public key. run() first checks parsed fields and window gating, then rejects forgeries,
 * then covers the update rules, the rules against a full configuration, and adminRoute conversion.
 * Each check or reject call fails when its expectation does not hold, and the message names the
 * broken rule.
 */
package org.dralara.app;

import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONObject;

/** The one-route signed discovery: pinned signer, exact body, live window and no rollback. */
final class DiscoveryConfigTests {
    /** Unsigned schema-1 body whose expiry is the end of the epoch's burst. */
    static JSONObject body(String profile, long anchorMillis, long version, long epoch, long routeRevision,
                           String host, String ip) throws Exception {
        // The expiry is set to exactly the burst end for the standard policy, which is the
        // smallest value parse accepts. It is computed with plain arithmetic, so only small epochs
        // are meant here.
        SyncPolicy.Configuration policy = new SyncPolicy(anchorMillis).configuration();
        return Ledger.obj("v", 1, "profile", profile, "anchorMillis", anchorMillis, "version", version,
                "expiresAt", policy.firstSyncMillis + epoch * policy.periodMillis + policy.burstDurationMillis,
                "epoch", epoch, "routeRevision", routeRevision, "route", NetworkConfigV3Tests.route(host, ip));
    }

    static DiscoveryConfig.Discovery parse(JSONObject body, KeyPair keys) throws Exception {
        // Signs with the given pair and pins that same pair's public key, so any rejection comes
        // from the body, not the signature.
        return DiscoveryConfig.parse(EnrollmentLinkTests.sign(body, keys).toString(), Ledger.b64(keys.getPublic().getEncoded()));
    }

    static void run() throws Exception {
        KeyPair keys = EnrollmentLinkTests.keys();
        // A second key pair whose signatures must fail against pin.
        KeyPair foreign = EnrollmentLinkTests.keys();
        String pin = Ledger.b64(keys.getPublic().getEncoded());
        String profile = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // Three days and one second ago, so window 0 of epoch 0 is open now.
        long anchor = now - 259_201_000L;
        // Version 3, epoch 0 and revision 3 form the baseline that the update cases compare with.
        JSONObject current = body(profile, anchor, 3, 0, 3, "next-repair.example", "203.0.113.9");
        DiscoveryConfig.Discovery d = parse(current, keys);
        SyncPolicy.Configuration policy = d.policy.configuration();
        // The stored body must equal the serialized unsigned body, and the single route must have
        // no fallbacks.
        EnrollmentLinkTests.check(d.version == 3 && d.epoch == 0 && d.routeRevision == 3 && d.schemaVersion == 1
                        && d.key.equals(pin) && d.profile.equals(profile) && d.body.equals(current.toString())
                        && d.route.url.equals("https://next-repair.example/sync") && d.route.fallbacks.isEmpty(),
                "Signed discovery fields lost");
        // now lies in window 0 of epoch 0. One window duration later no window is active. A full
        // period later, any active window belongs to another epoch. At expiresAt the route is
        // never served.
        EnrollmentLinkTests.check(d.endpoint(now) == d.route && d.endpoint(now + policy.windowDurationMillis) == null
                        && d.endpoint(now + policy.periodMillis) == null && d.endpoint(d.expiresAt) == null,
                "Discovery route served outside its window or epoch");

        EnrollmentLinkTests.reject(() -> DiscoveryConfig.parse(EnrollmentLinkTests.sign(current, foreign).toString(), pin),
                "Foreign signer accepted");
        // Signed correctly, then altered inside the body text, so the signature no longer covers
        // the bytes.
        JSONObject tampered = EnrollmentLinkTests.sign(current, keys);
        tampered.put("body", tampered.getString("body").replace("203.0.113.9", "203.0.113.7"));
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.parse(tampered.toString(), pin), "Tampered discovery accepted");
        // A sixth top-level name in the body is refused, even though it is signed.
        EnrollmentLinkTests.reject(() -> parse(new JSONObject(current.toString()).put("fallbacks", 1), keys), "Extra field accepted");
        JSONObject missing = new JSONObject(current.toString());
        missing.remove("routeRevision");
        EnrollmentLinkTests.reject(() -> parse(missing, keys), "Missing field accepted");
        EnrollmentLinkTests.reject(() -> parse(new JSONObject(current.toString()).put("version", 3.5), keys), "Fractional version accepted");
        // Only schemas 1 and 2 are accepted.
        EnrollmentLinkTests.reject(() -> parse(new JSONObject(current.toString()).put("v", 3), keys), "Unknown schema accepted");
        EnrollmentLinkTests.reject(() -> parse(new JSONObject(current.toString()).put("expiresAt", d.expiresAt - 1), keys),
                "Expiry before burst end accepted");
        EnrollmentLinkTests.reject(() -> parse(new JSONObject(current.toString()).put("route",
                NetworkConfigV3Tests.route("next-repair.example", "203.0.113.9").put("url", "https://next-repair.example/other")), keys),
                "Route outside /sync accepted");
        EnrollmentLinkTests.reject(() -> parse(new JSONObject(current.toString()).put("route",
                NetworkConfigV3Tests.route("next-repair.example", "203.0.113.09")), keys), "Ambiguous IP accepted");
        // Under the continuous policy epoch 0 starts at the anchor itself.
        DiscoveryConfig.Discovery continuous = parse(body(profile, now - 1_000L, 3, 0, 3, "next-repair.example",
                "203.0.113.9").put("v", 2).put("connectionMode", "continuous-72h"), keys);
        EnrollmentLinkTests.check(continuous.schemaVersion == 2 && continuous.endpoint(now) != null
                        && NetworkConfig.Config.adminRoute(continuous).schemaVersion == 4,
                "Continuous discovery policy lost");

        // Updates: never older, same version only with the same body, a route change needs a
        // higher revision and version.
        DiscoveryConfig.validateUpdate(d, d);
        // A new route in the same epoch passes when both version and revision go up from 3 to 4.
        DiscoveryConfig.validateUpdate(d, parse(body(profile, anchor, 4, 0, 4, "later.example", "203.0.113.20"), keys));
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateUpdate(d,
                parse(body(profile, anchor, 2, 0, 2, "repaired.example", "203.0.113.5"), keys)), "Older discovery accepted");
        // Same version 3 but revision 4 changes the body, so it is refused even though the route
        // is unchanged.
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateUpdate(d,
                parse(body(profile, anchor, 3, 0, 4, "next-repair.example", "203.0.113.9"), keys)), "Same version changed body");
        // Version rises but revision stays at 3 while the route changes, which is refused.
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateUpdate(d,
                parse(body(profile, anchor, 4, 0, 3, "later.example", "203.0.113.20"), keys)), "Route changed at same revision");
        // A higher version cannot move the discovery from epoch 1 back to epoch 0.
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateUpdate(parse(body(profile, anchor, 4, 1, 1, "later.example",
                "203.0.113.20"), keys), parse(body(profile, anchor, 5, 0, 5, "later.example", "203.0.113.20"), keys)),
                "Epoch rollback accepted");
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateUpdate(d, parse(body(UUID.randomUUID().toString(), anchor,
                4, 0, 4, "next-repair.example", "203.0.113.9"), keys)), "Campaign profile changed");

        // Against the full configuration: the discovery must not be older, and at the same route
        // revision it must name the full primary.
        NetworkConfig.Config older = NetworkConfigV3Tests.parse(NetworkConfigV3Tests.body(profile, anchor, 2, 2), keys);
        // Built to be rejected by validateAgainstFull as superseding d.
        NetworkConfig.Config newer = NetworkConfigV3Tests.parse(NetworkConfigV3Tests.body(profile, anchor, 4, 3), keys);
        DiscoveryConfig.validateAgainstFull(d, older);
        // A null full configuration is always accepted.
        DiscoveryConfig.validateAgainstFull(d, null);
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateAgainstFull(d, newer), "Superseded discovery preferred");
        // Built to be rejected by validateAgainstFull as a same-revision contradiction of the full
        // primary.
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateAgainstFull(d, NetworkConfigV3Tests.parse(
                NetworkConfigV3Tests.body(profile, anchor, 3, 3), keys)), "Same-revision discovery contradicts primary");
        // The older full configuration falls below d's floor, so validateFullResponse refuses it.
        EnrollmentLinkTests.reject(() -> DiscoveryConfig.validateFullResponse(d, older), "Full response rolled back discovery");
        DiscoveryConfig.validateFullResponse(null, older);
        // A version 1 discovery sets a floor that the older full configuration still meets.
        DiscoveryConfig.validateFullResponse(parse(body(profile, anchor, 1, 0, 1, "first.example", "203.0.113.1"), keys), older);

        // adminRoute turns a schema-1 discovery into a one-endpoint schema-3 Config with the same
        // version and pin, whose epoch-0 endpoint is the discovery's route.
        NetworkConfig.Config admin = NetworkConfig.Config.adminRoute(d);
        EnrollmentLinkTests.check(admin.schemaVersion == 3 && admin.version == 3 && admin.key.equals(pin)
                        && admin.endpoint(0, now).url.equals(d.route.url) && admin.endpoints.size() == 1,
                "Discovery did not become a one-route configuration");
    }
}
