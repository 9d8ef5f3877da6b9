/*
 * Collects the retraction targets named in a batch of messages, delegating each check to
 * LocalizedNewsWire and skipping any message that fails.
 */
package org.dralara.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class AnnouncementRetractions {
    static String verify(JSONObject message, String expectedSource)
            throws Exception {
        return LocalizedNewsWire.verifyRetraction(message, expectedSource);
    }

    static Set<String> targets(List<JSONObject> messages, String expectedSource) {
        Set<String> targets = new HashSet<>();
        // Only a message whose body parses as JSON with a data object holding retract is verified.
        // A parse or verification exception drops that message, and duplicate targets collapse in
        // the set.
        for (JSONObject outer : messages) {
            try {
                JSONObject notification = new JSONObject(
                        outer.optString("body"));
                JSONObject data = notification.optJSONObject("data");
                if (data != null && data.has("retract")) {
                    targets.add(verify(outer, expectedSource));
                }
            } catch (Exception ignored) {
            }
        }
        return targets;
    }
}
