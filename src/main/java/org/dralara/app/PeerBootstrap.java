/*
 * Finds relay endpoints and fetches signed routing configuration from them. candidates merges
 * recovery routes, known hosts and a bundled seed list, keeps up to 32, and rotates the start
 * using a cursor saved in SharedPreferences so successive calls try a different relay first. full
 * and ensure try relays in that order under an overall deadline. They return the first
 * configuration that covers the current time, after installing it and scheduling sync. When no
 * relay succeeds they throw with the last failure attached.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

final class PeerBootstrap {
    static List<String> candidates(Context context) throws Exception {
        // The LinkedHashSet keeps first-seen order and drops duplicates: recovery routes come
        // first, then known hosts, then seed entries.
        Set<String> ordered = new LinkedHashSet<String>(
                RecoveryRoutes.candidates(context, System.currentTimeMillis()));
        ordered.addAll(OnlineHostStatus.known(context));
        try (InputStream seed = context.getAssets().open("peer-relay-seed.json")) {
            JSONArray seedEndpoints = new JSONArray(PeerEnrollment.read(seed, 65536));
            // No more than 32 seed entries are read.
            for (int i = 0; i < Math.min(32, seedEndpoints.length()); i++) {
                ordered.add(RescueBridge.endpoint(seedEndpoints.getString(i)));
            }
        }
        List<String> hosts = new ArrayList<String>(ordered);
        // The copy detaches the list from the subList view before it is rotated.
        if (hosts.size() > 32) hosts = new ArrayList<String>(hosts.subList(0, 32));
        // Rotate the preferred relay across successive runs.
        SharedPreferences prefs = context.getSharedPreferences("peer-summary", Context.MODE_PRIVATE);
        if (!hosts.isEmpty()) {
            // floorMod keeps the cursor within range even if the list shrank or the stored value
            // is negative. Example: stored 7 with 5 hosts gives 2, the third host moves to the
            // front, and 3 is saved.
            int relayCursor = Math.floorMod(prefs.getInt("bootstrapCursor", 0), hosts.size());
            Collections.rotate(hosts, -relayCursor);
            prefs.edit().putInt("bootstrapCursor",
                    (relayCursor + 1) % hosts.size()).apply();
        }
        return hosts;
    }

    /**
     * Reuses the installed config unless refresh is set or its current endpoint has one route or
     * none.
     */
    static NetworkConfig.Config full(Context context, boolean refresh) throws Exception {
        NetworkConfig.Config existing = NetworkConfig.load(context);
        long now = System.currentTimeMillis();
        // Keep the existing config only if its current endpoint offers more than one route.
        SyncPolicy.Window currentWindow = existing == null
                ? null : existing.policy.activeWindow(now);
        NetworkConfig.Endpoint currentRoute = currentWindow == null
                ? null : existing.endpoint(currentWindow.epochIndex, now);
        if (!refresh && currentRoute != null
                && currentRoute.routes().size() > 1) return existing;
        // Allows 12 seconds overall; each request gets at most 3 seconds and never runs past the
        // deadline.
        long deadline = now + 12000;
        Exception last = null;
        for (String relayEndpoint : candidates(context)) {
            try {
                // The deadline is checked before each attempt, so a slow failure stops the loop.
                if (deadline - System.currentTimeMillis() <= 0) break;
                String raw = new IndividualInvitations.Live()
                        .request(RescueBridge.endpoint(relayEndpoint) + "?action=bootstrap",
                                "GET", null, Math.min(deadline,
                                        System.currentTimeMillis() + 3000),
                                new BoundedHttps.CancelToken(), "full").toString();
                // The config is verified as a preview first, so one that lacks an endpoint for the
                // current window is rejected before install.
                NetworkConfig.Config preview = NetworkConfig.verifyAndParse(
                        raw, EnrollmentLink.trustedKey(context));
                SyncPolicy.Window window = preview.policy.activeWindow(
                        System.currentTimeMillis());
                if (window == null || preview.endpoint(
                        window.epochIndex, System.currentTimeMillis()) == null)
                    throw new IOException("Routing does not cover current time");
                NetworkConfig.Config installed = NetworkConfig.install(
                        context, raw, EnrollmentLink.trustedKey(context));
                SyncJobService.schedule(context);
                return installed;
            } catch (Exception e) { last = e; }
        }
        // The last failure is attached as the cause.
        throw new IOException("\u0686\u0646\u062f \u0645\u0633\u06cc\u0631 \u0645\u0639\u062a\u0628\u0631 \u0622\u0645\u0627\u0631 \u0647\u0646\u0648\u0632 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u0647\u061b \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u062d\u0641\u0648\u0638 \u0627\u0633\u062a", last);
    }

    static DiscoveryConfig.Discovery ensure(Context context) throws Exception {
        DiscoveryConfig.Discovery installed = DiscoveryConfig.load(context);
        long now = System.currentTimeMillis();
        // An installed discovery with an endpoint for now is returned without any network use.
        if (installed != null && installed.endpoint(now) != null) return installed;
        List<String> relayEndpoints = candidates(context);
        // Allows 15 seconds overall, with at most 7 seconds per request.
        long deadline = System.currentTimeMillis() + 15000;
        Exception last = null;
        for (String relayEndpoint : relayEndpoints) {
            try {
                String raw = new IndividualInvitations.Live()
                        .request(RescueBridge.endpoint(relayEndpoint) + "?action=bootstrap",
                                "GET", null, Math.min(deadline,
                                        System.currentTimeMillis() + 7000),
                                new BoundedHttps.CancelToken(), null).toString();
                DiscoveryConfig.Discovery parsed = DiscoveryConfig.install(
                        context, raw, false);
                if (parsed.endpoint(System.currentTimeMillis()) == null)
                    throw new IOException("No current signed route");
                // Successful discovery also schedules periodic synchronization.
                SyncJobService.schedule(context);
                return parsed;
            } catch (Exception e) {
                last = e;
                // The deadline is checked only after a failure; the loop also ends when the
                // candidates run out.
                if (System.currentTimeMillis() >= deadline) break;
            }
        }
        // The last failure is attached as the cause.
        throw new IOException("\u0645\u0633\u06cc\u0631 \u0627\u0645\u0636\u0627\u0634\u062f\u0647\u0654 \u0622\u0645\u0627\u0631 \u0647\u0646\u0648\u0632 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u0639\u0636\u0648\u06cc\u062a \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u062d\u0641\u0638 \u0634\u062f\u0647 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f.", last);
    }
}
