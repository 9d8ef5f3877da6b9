/*
 * Keeps a persisted flag saying the service could not be reached on any route. Peers inside the
 * app are told through a package-scoped broadcast whenever a write of the flag commits. Only a
 * delivery receipt that passes DeliveryReceipt.unpack can clear the flag. preferInternet combines
 * this flag with the network's validation state.
 */
package org.dralara.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class ServiceAvailability {
    static final String CHANGED = "org.dralara.app.SERVICE_AVAILABILITY_CHANGED";
    private ServiceAvailability() {}

    static boolean unavailable(Context context) {
        return context.getSharedPreferences("service-availability", 0)
                .getBoolean("unavailable", false);
    }

    static void failedAllRoutes(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("service-availability", 0);
        // The broadcast is sent only when commit reports the write stored, so listeners never
        // react to a value that was not saved.
        if (preferences.edit().putBoolean("unavailable", true).commit()) {
            changed(context);
        }
    }

    static void signedSuccess(
            Context context, JSONObject receipt, String kind, String base64Public,
            String profileId, String deviceKey, String requestNonce,
            long expectedEpoch) throws Exception {
        // If the receipt fails verification, unpack throws before the flag is touched, so the
        // outage stays recorded.
        DeliveryReceipt.unpack(receipt, kind, base64Public, profileId,
                deviceKey, requestNonce, expectedEpoch, true);
        SharedPreferences preferences =
                context.getSharedPreferences("service-availability", 0);
        if (preferences.edit().putBoolean("unavailable", false).commit()) {
            changed(context);
        }
    }

    private static void changed(Context context) {
        // Preview contexts skip the broadcast, while the flag itself is still written.
        if (context instanceof Ledger.LegacyPreviewContext) return;
        context.sendBroadcast(new Intent(CHANGED)
                .setPackage(context.getPackageName()));
    }

    /**
     * Internet is preferred only when the network is validated and no outage is recorded.
     */
    static boolean preferInternet(boolean validated, boolean unavailable) {
        return validated && !unavailable;
    }
}
