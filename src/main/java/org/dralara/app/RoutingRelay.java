package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches the Bluetooth routing-control pages. A control is {"v":1,"kind":K,"envelope":E}:
 * "network" (signed NetworkConfig envelope), "discovery" (signed discovery envelope),
 * "recovery-routes", "individual-proofs", "readiness-proofs", "readiness-choice-proofs-v2" and
 * "drill-test" (their own offer pages). Signed routing only ever upgrades a phone that already has
 * routing of the same campaign, and never touches its preferences, membership or money.
 */
final class RoutingRelay {
    /** The receiver fails the link on a third page (Transport.receiveRouting), so at most two. */
    static final int MAX_CONTROLS = 2;
    private static final String[] ROTATING = {"recovery-routes", "individual-proofs", "readiness-proofs",
            "readiness-choice-proofs-v2", "drill-test"};

    private RoutingRelay() {}

    static JSONObject control(String kind, String signedEnvelope) throws Exception {
        return Ledger.obj("v", 1, "kind", kind, "envelope", new JSONObject(signedEnvelope));
    }

    /** Never throws: any failure rejects the control. */
    static boolean accept(Context context, JSONObject message, long now) {
        try {
            EnrollmentLink.fields(message, "v", "kind", "envelope");
            if (Ledger.exactLong(message, "v") != 1) return false;
            JSONObject envelope = message.getJSONObject("envelope");
            switch (message.getString("kind")) {
                case "network": return network(context, envelope.toString(), now);
                case "discovery": return discovery(context, envelope.toString(), now);
                case "recovery-routes": return RecoveryRoutes.acceptControl(context, envelope, now);
                case "individual-proofs": return IndividualRelay.accept(context, envelope);
                case "readiness-proofs": return ReadinessRelay241.accept(context, envelope);
                case "readiness-choice-proofs-v2": return ReadinessRelay242.accept(context, envelope);
                case "drill-test": return DrillTest.accept(context, envelope);
                default: return false;
            }
        } catch (Exception rejected) {
            return false;
        }
    }

    private static boolean network(Context context, String envelope, long now) throws Exception {
        NetworkConfig.Config current = NetworkConfig.load(context);
        DiscoveryConfig.Discovery known = DiscoveryConfig.load(context);
        // Only a phone that already has routing for this campaign gains newer routing.
        if (current == null && known == null) return false;
        String trust = DiscoveryConfig.trust(context);
        NetworkConfig.Config candidate = NetworkConfig.verifyAndParse(envelope, trust);
        if (current != null && candidate.version <= current.version) return false;
        SyncPolicy.Window window = candidate.policy.activeWindow(now);
        if (window == null || candidate.endpoint(window.epochIndex, now) == null) return false;
        // install checks the update rules, the campaign profile and the known discovery floor.
        NetworkConfig.install(context, envelope, trust);
        return true;
    }

    private static boolean discovery(Context context, String envelope, long now) throws Exception {
        NetworkConfig.Config current = NetworkConfig.load(context);
        DiscoveryConfig.Discovery known = DiscoveryConfig.load(context);
        if (current == null && known == null) return false;
        DiscoveryConfig.Discovery candidate = DiscoveryConfig.parse(envelope, DiscoveryConfig.trust(context));
        if (known != null && candidate.version <= known.version
                || current != null && candidate.version <= current.version
                || candidate.endpoint(now) == null) return false;
        DiscoveryConfig.install(context, envelope, false);
        return true;
    }

    /**
     * The current signed routing first (the discovery where it supersedes the full config, as
     * SyncEngine prefers it, else the full config), then the other page kinds in rotation in the
     * slot that remains.
     */
    static JSONArray offer(Context context, long now) {
        JSONArray controls = new JSONArray();
        NetworkConfig.Config config = null;
        try { config = NetworkConfig.load(context); } catch (Exception ignored) { }
        try {
            DiscoveryConfig.Discovery discovery = DiscoveryConfig.load(context);
            if (SyncEngine.preferDiscovery(config, discovery, false, now) && now < discovery.expiresAt)
                add(controls, control("discovery", discovery.envelope));
            else if (config != null && now < config.expiresAt) add(controls, control("network", config.relayEnvelope()));
        } catch (Exception ignored) { }
        SharedPreferences state = context.getSharedPreferences("routing-relay", Context.MODE_PRIVATE);
        int start = Math.floorMod(state.getInt("cursor", 0), ROTATING.length), next = start;
        for (int i = 0; i < ROTATING.length && controls.length() < MAX_CONTROLS; i++) {
            int index = (start + i) % ROTATING.length;
            next = (index + 1) % ROTATING.length;
            try { add(controls, page(context, ROTATING[index], now)); } catch (Exception ignored) { }
        }
        if (next != start) state.edit().putInt("cursor", next).apply();
        return controls;
    }

    private static JSONObject page(Context context, String kind, long now) throws Exception {
        switch (kind) {
            case "recovery-routes": return RecoveryRoutes.offer(context, now);
            case "individual-proofs": return IndividualRelay.offer(context);
            case "readiness-proofs": return ReadinessRelay241.offer(context);
            case "readiness-choice-proofs-v2": return ReadinessRelay242.offer(context);
            default: return DrillTest.offer(context);
        }
    }

    /** A control whose one-record page would not fit a Bluetooth frame is left out. */
    private static void add(JSONArray controls, JSONObject control) {
        if (control != null && controls.length() < MAX_CONTROLS && new JSONArray().put(control).toString()
                .getBytes(StandardCharsets.UTF_8).length <= Transport.MAX_FRAME) controls.put(control);
    }
}
