/*
 * Exercises relaying of signed routing control between two isolated peers. It first checks which
 * service a peer prefers from an advertised UUID list. It then gives a source peer a newer signed
 * network config and a target peer an older one plus a ledger entry. Foreign-signed, mismatched,
 * conflicting, duplicate, stale and unknown messages go through unchanged, which requires
 * rejection with no state change. Later steps check a framed offline exchange, discovery relay,
 * downgrade races, and a peer with no installed config.
 */
package org.dralara.app;

import android.content.Context;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingRelayTests {
    /**
     * Builds an isolated context for one named peer of a run, storing the trust key in the network
     * preferences and the profile in enrollment state; commit() writes synchronously, so later
     * loads in the same test see both values.
     */
    static Context context(Context base, String run, String name, String trust, String profile) throws Exception {
        Context result = PilotTests.isolated(base, run, name);
        result.getSharedPreferences("network", 0).edit().putString("trustKey", trust).commit();
        EnrollmentClient.state(result).edit().putString("profile", profile).commit();
        return result;
    }

    static String signed(JSONObject body, KeyPair keys) throws Exception {
        return EnrollmentLinkTests.sign(body, keys).toString();
    }

    /**
     * Each map is wrapped in a TreeMap so keys are sorted, which lets two snapshots compare equal
     * exactly when their contents match, whatever order getAll returns.
     */
    static String preferences(Context context) {
        return new TreeMap<>(context.getSharedPreferences("network", 0).getAll()).toString()
                + new TreeMap<>(EnrollmentClient.state(context).getAll()).toString();
    }

    /**
     * All three snapshots are taken before accept runs, so even a partial write by a rejected
     * message makes the string comparison fail.
     */
    static void unchanged(Context context, Ledger ledger, JSONObject message, long now) throws Exception {
        String preferences = preferences(context);
        String ledgerState = ledger.export();
        String config = NetworkConfig.load(context).body;
        EnrollmentLinkTests.check(!RoutingRelay.accept(context, message, now), "Invalid routing control accepted");
        EnrollmentLinkTests.check(preferences.equals(preferences(context))
                && ledgerState.equals(ledger.export())
                && config.equals(NetworkConfig.load(context).body),
                "Rejected metadata changed routing, membership, money or preferences");
    }

    static void run(Context base) throws Exception {
        // A peer advertising only the base service, or no UUID list at all, must stay on the base
        // service; only a list that also names the routing service selects it.
        EnrollmentLinkTests.check(Transport.preferredService(new ParcelUuid[]{new ParcelUuid(Transport.SERVICE)})
                        .equals(Transport.SERVICE), "Old peer forced onto routing-control channel");
        EnrollmentLinkTests.check(Transport.preferredService(null).equals(Transport.SERVICE),
                "Unknown SDP forced onto routing-control channel");
        EnrollmentLinkTests.check(Transport.preferredService(new ParcelUuid[]{new ParcelUuid(Transport.SERVICE),
                        new ParcelUuid(Transport.ROUTING_SERVICE)}).equals(Transport.ROUTING_SERVICE),
                "New peer did not select advertised routing-control channel");

        String run = UUID.randomUUID().toString();
        String profile = UUID.randomUUID().toString();
        KeyPair trusted = EnrollmentLinkTests.keys();
        KeyPair foreign = EnrollmentLinkTests.keys();
        String trust = Ledger.b64(trusted.getPublic().getEncoded());
        long now = System.currentTimeMillis();
        // expired is 1,000 ms earlier than config3; both are fixed offsets back from the same
        // clock reading.
        long config3 = now - 259_200_000L;
        long expired = now - 259_201_000L;

        JSONObject baseline = NetworkConfigV3Tests.body(profile, expired, 1L, 1L);
        // repaired is built with 2L, 2L instead of 1L, 1L, and the later check that the target
        // reports version 2 shows these values set the config version.
        JSONObject repaired = NetworkConfigV3Tests.body(profile, expired, 2L, 2L);
        repaired.getJSONArray("endpoints").getJSONObject(0).getJSONArray("routes")
                .put(0, NetworkConfigV3Tests.route("repaired.example", "203.0.113.5"));
        Context source = context(base, run, "relay-source", trust, profile);
        Context target = context(base, run, "relay-sink", trust, profile);
        NetworkConfig.install(source, signed(repaired, trusted), trust);
        NetworkConfig.install(target, signed(baseline, trusted), trust);
        Ledger sourceLedger = new Ledger(source);
        Ledger targetLedger = new Ledger(target);
        // The pledge gives the target non-empty ledger state, so any ledger write caused by
        // routing control shows up in the export comparison.
        targetLedger.add("pledge", targetLedger.create(10), 0, Ledger.obj("cents", 12345));
        // This is the target's ledger taken after the pledge, and it is the reference for every
        // later no-change check.
        String sourceLedgerState = targetLedger.export();
        String sourcePreferences = preferences(target);

        // The first two rejections are the newer config signed by an untrusted key, and a trusted
        // config for a different random profile.
        unchanged(target, targetLedger, RoutingRelay.control("network", signed(repaired, foreign)), now);
        unchanged(target, targetLedger, RoutingRelay.control("network",
                signed(NetworkConfigV3Tests.body(UUID.randomUUID().toString(), expired, 2L, 2L), trusted)), now);
        JSONObject conflict = new JSONObject(repaired.toString());
        // Sets epoch 1 on the first endpoint and epoch 2 on the second (i + 1), which requires at
        // least two endpoints in repaired.
        for (int i = 0; i < 2; i++) {
            conflict.getJSONArray("endpoints").getJSONObject(i).put("epoch", i + 1);
        }
        SyncPolicy.Configuration policy = new SyncPolicy(expired).configuration();
        // expiresAt becomes firstSyncMillis plus two periods plus one burst duration, each read
        // from a policy seeded with expired.
        conflict.put("expiresAt", policy.firstSyncMillis + new SyncPolicy(expired).configuration().periodMillis * 2L
                + new SyncPolicy(expired).configuration().burstDurationMillis);
        unchanged(target, targetLedger, RoutingRelay.control("network", signed(conflict, trusted)), now);
        // A config dated 1,000 ms before expired must be rejected.
        unchanged(target, targetLedger, RoutingRelay.control("network",
                signed(NetworkConfigV3Tests.body(profile, expired - 1_000L, 2L, 2L), trusted)), now);
        JSONObject duplicate = new JSONObject(repaired.toString());
        // Appends the second endpoint again, so the endpoint list holds the same entry twice.
        duplicate.getJSONArray("endpoints").put(duplicate.getJSONArray("endpoints").getJSONObject(1));
        unchanged(target, targetLedger, RoutingRelay.control("network", signed(duplicate, trusted)), now);
        // A correctly signed envelope wrapped under an unrecognised kind must still be rejected.
        unchanged(target, targetLedger, Ledger.obj("v", 1, "kind", "unknown",
                "envelope", new JSONObject(signed(repaired, trusted))), now);
        // expiredVerification is config3 minus two periods of a policy seeded with 0, so this
        // version 3 config is dated that much earlier than config3.
        long expiredVerification = config3 - new SyncPolicy(0L).configuration().periodMillis * 2L;
        unchanged(target, targetLedger, RoutingRelay.control("network",
                signed(NetworkConfigV3Tests.body(profile, expiredVerification, 3L, 3L), trusted)),
                now);

        Transport sourceLink = TransportTests.offline(source, sourceLedger);
        Transport targetLink = TransportTests.offline(target, targetLedger);
        try {
            ByteArrayOutputStream synchronized_ = new ByteArrayOutputStream();
            // The acknowledgement for one page is supplied as the peer's reply, so sendRouting can
            // complete against an in-memory stream.
            sourceLink.sendRouting(new DataOutputStream(synchronized_),
                    TransportTests.input(TransportTests.acknowledgement(1)), sourceLink.session);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // receiveRouting must report one page, leave the target at version 2 with the repaired
            // route first, and write back exactly the one-page acknowledgement.
            EnrollmentLinkTests.check(targetLink.receiveRouting(TransportTests.input(synchronized_.toByteArray()),
                            new DataOutputStream(output), targetLink.session) == 1
                            && NetworkConfig.load(target).version == 2
                            && NetworkConfig.load(target).endpoints.get(0).url.contains("repaired.example"),
                    "Offline peer did not restore current trusted routing");
            EnrollmentLinkTests.check(sourceLedgerState.equals(targetLedger.export())
                            && sourcePreferences.equals(preferences(target))
                            && Arrays.equals(output.toByteArray(), TransportTests.acknowledgement(1)),
                    "Routing control entered ledger or altered member/financial data");

            // Stale or replayed older configuration after a fresh repair is harmless.
            unchanged(target, targetLedger, RoutingRelay.control("network", signed(baseline, trusted)), now);
            // Replaying the config just installed is rejected too, so accept refuses equal
            // versions as well as older ones.
            unchanged(target, targetLedger, RoutingRelay.control("network", signed(repaired, trusted)), now);
            ByteArrayOutputStream twoMeshes = new ByteArrayOutputStream();
            // Three identical frames, each holding a one-element metadata array, then a zero int;
            // receiveRouting is required to fail on this page count.
            for (int page = 0; page < 3; page++) {
                JSONArray metadata = new JSONArray().put(RoutingRelay.control("network", signed(repaired, trusted)));
                twoMeshes.write(TransportTests.frame(metadata.toString().getBytes(StandardCharsets.UTF_8)));
            }
            new DataOutputStream(twoMeshes).writeInt(0);
            TransportTests.rejects(() -> targetLink.receiveRouting(TransportTests.input(twoMeshes.toByteArray()),
                    new DataOutputStream(new ByteArrayOutputStream()), targetLink.session),
                    "Control stream exceeded bounded pages");
        } finally {
            // Both links are closed even when a check throws.
            sourceLink.close();
            targetLink.close();
        }

        // A current version 3 discovery config must be accepted and kept in the discovery store,
        // apart from the network config.
        EnrollmentLinkTests.check(RoutingRelay.accept(target, RoutingRelay.control("discovery", signed(
                        DiscoveryConfigTests.body(profile, expired, 3L, 0L, 3L, "next-repair.example", "203.0.113.9"),
                        trusted)), now) && DiscoveryConfig.load(target).version == 3L,
                "Current signed discovery not relayed");
        String storedDiscovery = DiscoveryConfig.load(target).body;
        JSONObject olderDiscovery = DiscoveryConfigTests.body(profile, expired, 2L, 0L, 2L, "repaired.example",
                "203.0.113.5");
        // Version 2 discovery is rejected, and the stored discovery body must stay identical.
        unchanged(target, targetLedger, RoutingRelay.control("discovery", signed(olderDiscovery, trusted)), now);
        EnrollmentLinkTests.check(storedDiscovery.equals(DiscoveryConfig.load(target).body),
                "Stale discovery redirected separate cache");

        // An older full configuration must not be installed over already accepted discovery.
        EnrollmentLinkTests.reject(() -> NetworkConfig.install(target, signed(repaired, trusted), trust),
                "Concurrent old full config downgraded already accepted discovery");
        // After the refused install, the network config must still be version 2 and the ledger
        // unchanged.
        EnrollmentLinkTests.check(NetworkConfig.load(target).version == 2L
                        && sourceLedgerState.equals(targetLedger.export()),
                "Race rejection changed money or replaced trusted cache");
        // With the preference flag false, preferDiscovery must still pick the stored version 3
        // discovery over the version 2 network config.
        EnrollmentLinkTests.check(SyncEngine.preferDiscovery(NetworkConfig.load(target), DiscoveryConfig.load(target),
                false, now), "Lost preference flag suppressed newer discovery after concurrent relay");
        // primaryV5 is built with 4L, 3L and the same route as the discovery config; even with the
        // flag true, preferDiscovery must not choose discovery over it.
        JSONObject primaryV5 = NetworkConfigV3Tests.body(profile, expired, 4L, 3L);
        primaryV5.getJSONArray("endpoints").getJSONObject(0).getJSONArray("routes")
                .put(0, NetworkConfigV3Tests.route("next-repair.example", "203.0.113.9"));
        EnrollmentLinkTests.check(!SyncEngine.preferDiscovery(NetworkConfigV3Tests.parse(primaryV5, trusted),
                        DiscoveryConfig.load(target), true, now),
                "Stale preference redirected newer authenticated configuration to old discovery");

        // This peer has the trust key but no installed network config, so a correctly signed relay
        // must be rejected and load must still return null.
        Context unassigned = context(base, run, "no-trusted-anchor", trust, profile);
        EnrollmentLinkTests.check(!RoutingRelay.accept(unassigned, RoutingRelay.control("network",
                        signed(repaired, trusted)), now) && NetworkConfig.load(unassigned) == null,
                "Uninitialized peer learned arbitrary campaign anchor");
    }
}
