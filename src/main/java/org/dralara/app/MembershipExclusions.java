/*
 * Loads the bundled exclusion asset, checks its signature and its header fields against the
 * current campaign profile, and keeps the excluded identities in an unmodifiable set cached for
 * each application context. requireActive checks an identity against that set and, when individual
 * participation is enabled, also against the projection's retired set. A denied identity, or a
 * projection that fails to load, ends in an IOException.
 */
package org.dralara.app;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed list of retired membership identities bundled as an asset, cached per application context. */
final class MembershipExclusions {
    /**
     * Weak keys let an entry go once its context is collected. Every access goes through the
     * synchronized members method.
     */
    private static final Map<Context, Set<String>> cache =
            new WeakHashMap<>();
    static synchronized Set<String> members(Context context) {
        // Keyed by the application context, so activity and service contexts share one entry.
        Context app = context.getApplicationContext(); Set<String> cached = cache.get(app);
        // Only a successful load is cached. A missing asset or a failure runs the load again on
        // the next call.
        if (cached != null) return cached;
        try (InputStream in = context.getAssets().open("membership-exclusions.json")) {
            // The asset is read with a 131072 limit passed to PeerEnrollment.read, and it must
            // verify against the trusted key before any field is inspected.
            JSONObject object = EnrollmentLink.verify(new JSONObject(
                    PeerEnrollment.read(in, 131072)), EnrollmentLink.trustedKey(context));
            EnrollmentLink.fields(object, "v", "kind", "profile", "version", "issuedAt", "members");
            // Version 1, the exclusion kind, the profile named by CampaignRestart.policy, a
            // version of at least 1 and a non-negative issue time are all required.
            if (Ledger.exactLong(object, "v") != 1 ||
                    !"membership-exclusions".equals(object.getString("kind")) ||
                    !CampaignRestart.policy(context).getString("profile").equals(object.getString("profile")) ||
                    Ledger.exactLong(object, "version") < 1 || Ledger.exactLong(object, "issuedAt") < 0)
                throw new IOException("Invalid membership retirement policy");
            JSONArray list = object.getJSONArray("members"); Set<String> result = new HashSet<>();
            // At most 1000 entries, so a list of 1001 fails.
            if (list.length() > 1_000) throw new IOException("Membership retirement bound");
            for (int i = 0; i < list.length(); i++) {
                // add returns false for a repeat, so a duplicate identity rejects the whole list.
                String id = list.getString(i); if (!Ledger.identityShape(id) || !result.add(id))
                    throw new IOException("Invalid retirement identity");
            }
            Set<String> immutable = Collections.unmodifiableSet(result); cache.put(app, immutable); return immutable;
        } catch (FileNotFoundException ignored) {
            return Collections.emptySet();
        } catch (Exception inner) {
            throw new IllegalStateException("\u0645\u062c\u0648\u0632 \u0627\u0635\u0644\u0627\u062d \u0639\u0636\u0648\u06cc\u062a \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f\u061b \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0642\u0628\u0644\u06cc \u062d\u0641\u0638 \u0634\u062f\u0647 \u0627\u0633\u062a.", inner);
        }
    }
    static void requireActive(Context context, String identity) throws IOException {
        // The bundled list is consulted first. The projection is loaded only when the identity
        // isn't already denied and participation is enabled.
        boolean denied = members(context).contains(identity);
        if (!denied && IndividualParticipation.enabled(context)) {
            try { denied = IndividualParticipation.projection(context).retired.contains(identity); }
            catch (Exception inner) {
                throw new IOException("\u0648\u0636\u0639\u06cc\u062a \u0639\u0636\u0648\u06cc\u062a \u0642\u0627\u0628\u0644 \u0628\u0631\u0631\u0633\u06cc \u0646\u06cc\u0633\u062a\u061b \u0633\u0648\u0627\u0628\u0642 \u0642\u0628\u0644\u06cc \u062d\u0641\u0638 \u0634\u062f\u0647\u200c\u0627\u0646\u062f.", inner);
            }
        }
        if (denied)
            throw new IOException("\u0627\u06cc\u0646 \u0634\u0646\u0627\u0633\u0647\u0654 \u0639\u0636\u0648\u06cc\u062a \u0628\u0627 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0645\u062f\u06cc\u0631 \u06a9\u0646\u0627\u0631 \u06af\u0630\u0627\u0634\u062a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u0628\u0631\u0627\u06cc \u0628\u0631\u0631\u0633\u06cc \u0628\u0627 \u0645\u062f\u06cc\u0631 \u0647\u0645\u0627\u0647\u0646\u06af \u06a9\u0646\u06cc\u062f.");
    }
}
