/*
 * Exercises version-3 network configuration handling end to end: it builds signed configuration
 * bodies, parses them through signature verification, checks which updates are accepted against an
 * earlier configuration, and drives route fallback in BoundedHttps. run builds one baseline
 * configuration and derives each variant from it or from a fresh body. Each rejection case
 * therefore differs from an accepted case in one field. Failures surface through
 * EnrollmentLinkTests.check and reject.
 */
package org.dralara.app;

import java.io.IOException;
import java.security.KeyPair;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkConfigV3Tests {
    static JSONObject route(String host, String ip) throws Exception {
        // Each route carries a single expected IP, so the repeated-IP case below can put one
        // address on two routes of the same endpoint.
        return Ledger.obj("url", "https://" + host + "/sync", "expectedIps", new JSONArray().put(ip));
    }

    /**
     * Epoch 0 gets three routes and the caller's routeRevision, while epoch 1 always has two
     * routes at revision 1, so only epoch 0 varies between cases. Since the baseline parses, a
     * host repeated across the two epochs is accepted.
     */
    static JSONObject body(String profile, long anchor, long version, long firstRevision) throws Exception {
        SyncPolicy.Configuration configuration = new SyncPolicy(anchor).configuration();
        // expiresAt is the sum of firstSyncMillis, periodMillis and burstDurationMillis from the
        // SyncPolicy built for this anchor.
        long expires = configuration.firstSyncMillis + configuration.periodMillis
                + configuration.burstDurationMillis;
        JSONArray endpoints = new JSONArray()
                .put(Ledger.obj("epoch", 0, "routeRevision", firstRevision,
                        "routes", new JSONArray()
                                .put(route("first.example", "203.0.113.1"))
                                .put(route("backup.example", "203.0.113.2"))
                                .put(route("third.example", "203.0.113.3"))))
                .put(Ledger.obj("epoch", 1, "routeRevision", 1,
                        "routes", new JSONArray()
                                .put(route("next.example", "203.0.113.4"))
                                .put(route("backup.example", "203.0.113.2"))));
        return Ledger.obj("v", 3, "profile", profile,
                "anchorMillis", anchor, "version", version, "expiresAt", expires,
                "endpoints", endpoints);
    }

    static NetworkConfig.Config parse(JSONObject configuration, KeyPair key) throws Exception {
        // The public key goes in as Base64 of its encoded form, and the body is signed with the
        // matching private key, so every parse here passes the signature check.
        String publicKey = Ledger.b64(key.getPublic().getEncoded());
        return NetworkConfig.verifyAndParse(
                EnrollmentLinkTests.sign(configuration, key).toString(),
                publicKey);
    }

    public static void run() throws Exception {
        KeyPair key = EnrollmentLinkTests.keys();
        String profile = UUID.randomUUID().toString();
        long anchor = System.currentTimeMillis();
        JSONObject initial = body(profile, anchor, 1, 1);
        NetworkConfig.Config first = parse(initial, key);
        // Three signed routes must survive parsing, with two of them exposed as fallbacks.
        NetworkConfig.Endpoint endpoint = first.endpoints.get(0);
        EnrollmentLinkTests.check(endpoint.routes().size() == 3 && endpoint.fallbacks.size() == 2
                && first.profile.equals(profile), "Signed fallback routes lost");

        // Version 2 at routeRevision 2 with a replaced first route is the accepted update. The
        // next two cases break it by reverting the revision or by swapping old and new.
        JSONObject emergency = body(profile, anchor, 2, 2);
        emergency.getJSONArray("endpoints").getJSONObject(0)
                .getJSONArray("routes").put(0, route("emergency.example", "203.0.113.5"));
        NetworkConfig.validateUpdate(first, parse(emergency, key));
        // Copied through a string so that editing the revision leaves emergency intact for the
        // rollback case below.
        JSONObject unchangedRevision = new JSONObject(emergency.toString());
        unchangedRevision.getJSONArray("endpoints").getJSONObject(0).put("routeRevision", 1);
        EnrollmentLinkTests.reject(() -> NetworkConfig.validateUpdate(
                first, parse(unchangedRevision, key)), "Route changed without revision increment");
        EnrollmentLinkTests.reject(() -> NetworkConfig.validateUpdate(
                parse(emergency, key), first), "Emergency update rolled back");
        // Even with a higher version and revision, a new profile id must be refused.
        JSONObject differentProfile = body(UUID.randomUUID().toString(), anchor, 3, 3);
        EnrollmentLinkTests.reject(() -> NetworkConfig.validateUpdate(
                first, parse(differentProfile, key)), "Configuration profile changed");

        // The first two routes of epoch 0 now expect the same address, which parse must refuse.
        JSONObject repeatedIp = new JSONObject(initial.toString());
        repeatedIp.getJSONArray("endpoints").getJSONObject(0).getJSONArray("routes")
                .put(1, route("another.example", "203.0.113.1"));
        EnrollmentLinkTests.reject(() -> parse(repeatedIp, key), "Same-burst IP repeated");
        // A fourth route in one endpoint exceeds the allowed route count.
        JSONObject tooMany = new JSONObject(initial.toString());
        tooMany.getJSONArray("endpoints").getJSONObject(0).getJSONArray("routes")
                .put(route("fourth.example", "203.0.113.8"));
        EnrollmentLinkTests.reject(() -> parse(tooMany, key), "Full pool passed routing limit");

        // A one-element array lets the lambdas count attempts. Failures wrapped in
        // BeforePostException move on to the next route, so the third route answers on the third
        // attempt.
        int[] calls = {0};
        EnrollmentLinkTests.check(BoundedHttps.withRoutes(endpoint, route -> {
            calls[0]++;
            if (calls[0] < 3) throw new BoundedHttps.BeforePostException(new IOException("fixture before send"));
            return Ledger.obj("ok", true);
        }).getBoolean("ok") && calls[0] == 3, "Pinned before-send fallback did not reach third route");
        calls[0] = 0;
        // A plain IOException must end the attempt at once, because the request may already have
        // been sent, so exactly one call is expected.
        EnrollmentLinkTests.reject(() -> BoundedHttps.withRoutes(endpoint, route -> {
            calls[0]++;
            throw new IOException("fixture failure after POST");
        }), "Post-send failure unexpectedly succeeded");
        EnrollmentLinkTests.check(calls[0] == 1, "POST was replayed on fallback");
    }
}
