/*
 * Loads the signed enrollment policy from assets, verifies it and caches it per application. The
 * policy's version and issue time give a cutoff that decides which ledger entries survive. apply
 * resets the campaign once for each distinct policy: it rewrites the ledger with the kept
 * announcements, clears per-campaign preferences, the sync database, outgoing rescue files and
 * notifications. It then records the policy digest so the same policy is not applied twice.
 */
package org.dralara.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampaignRestart {
    /**
     * Guarded by the class lock, since it is only touched inside the synchronized policy method;
     * weak keys let entries go once a context is collected.
     */
    private static final Map<Context, JSONObject> policies = new WeakHashMap<>();

    static synchronized JSONObject policy(Context context) throws Exception {
        // Keyed by the application context so every activity shares one cache entry.
        Context application = context.getApplicationContext();
        JSONObject cached = policies.get(application);
        if (cached != null) return cached;
        JSONObject signed;
        try (InputStream input = context.getAssets().open("peer-enrollment-policy.json")) {
            signed = new JSONObject(PeerEnrollment.read(input, 65536));
        }
        JSONObject verified = EnrollmentLink.verify(signed, EnrollmentLink.trustedKey(context));
        // The result is discarded; if this extra check throws, the policy is never cached.
        PeerAdmission.policy(signed, EnrollmentLink.trustedKey(context), verified.getString("profile"));
        policies.put(application, verified);
        return verified;
    }

    static long cutoff(Context context) {
        try {
            JSONObject policy = policy(context);
            // For example, version 2 with issuedAt 1000 gives cutoff 1000, while version 1 gives
            // 0, which means keep everything.
            return policy.getLong("version") >= 2 ? policy.getLong("issuedAt") : 0;
        } catch (Exception ignored) {
            // Production fails closed when the signed policy cannot be loaded.
            return BuildMode.production(context) ? Long.MAX_VALUE : 0;
        }
    }

    /**
     * Cutoff 0 keeps every entry. Any missing field or failed verification throws and drops the
     * entry.
     */
    static boolean keep(Context context, JSONObject envelope, JSONObject body) {
        long cutoff = cutoff(context);
        if (cutoff == 0) return true;
        try {
            String type = body.getString("type");
            JSONObject data = body.getJSONObject("data");
            // Announcements with UI text signed by the trusted key are kept regardless of age,
            // unless their source starts with the fixed prefix.
            if ("announcement".equals(type) && data.has("uiText") && EnrollmentLink.trustedKey(context)
                    .equals(envelope.getString("key")) && !data.getJSONObject("uiText").getString("source")
                    .startsWith("متن اخبار فوری")) return true;
            // With cutoff 1000, an entry with time 999 is dropped.
            if (body.getLong("time") < cutoff) return false;
            // A create entry must carry its own trusted policy that is at least as new as the
            // current one, both by version and by issue time.
            if ("create".equals(type)) {
                JSONObject origin = EnrollmentLink.verify(data.getJSONObject("peerPolicy"),
                        EnrollmentLink.trustedKey(context));
                return origin.getLong("version") >= policy(context).getLong("version")
                        && origin.getLong("issuedAt") >= cutoff;
            }
            if ("join".equals(type) || "arrival".equals(type)) {
                // For join and arrival, the policy sits in the verified invitation body under
                // data.policy.
                JSONObject token = new JSONObject(Ledger.verifiedBody(data.getJSONObject("peerInvitation")))
                        .getJSONObject("data").getJSONObject("policy");
                JSONObject origin = EnrollmentLink.verify(token, EnrollmentLink.trustedKey(context));
                return origin.getLong("version") >= policy(context).getLong("version")
                        && origin.getLong("issuedAt") >= cutoff;
            }
            // Other types at or after the cutoff are kept.
            return true;
        } catch (Exception rejected) {
            return false;
        }
    }

    /**
     * Returns false without changes when the asset is missing, the version is below 2, or this
     * policy digest was already applied; other failures propagate.
     */
    static synchronized boolean apply(Context context) throws Exception {
        JSONObject policy;
        try {
            policy = policy(context);
        } catch (FileNotFoundException expected) {
            return false;
        }
        if (policy.getLong("version") < 2) return false;
        String digest = Ledger.hash(policy.toString());
        SharedPreferences marker = context.getSharedPreferences("campaign-generation", Context.MODE_PRIVATE);
        if (digest.equals(marker.getString("applied", ""))) return false;

        File ledger = new File(context.getFilesDir(), "ledger.json");
        JSONArray retained = new JSONArray();
        AtomicFile file = new AtomicFile(ledger);
        // AtomicFile.openRead can fall back to the backup file, so both files are checked.
        if (ledger.exists() || new File(ledger + ".bak").exists()) try (InputStream input = file.openRead()) {
            JSONArray entries = new JSONArray(PeerEnrollment.read(input, 8 * 1024 * 1024));
            for (int index = 0; index < entries.length(); index++) {
                JSONObject envelope = entries.getJSONObject(index);
                // An entry that fails verification throws out of apply before anything is written,
                // leaving the ledger untouched.
                JSONObject body = new JSONObject(Ledger.verifiedBody(envelope));
                if ("announcement".equals(body.optString("type")) && keep(context, envelope, body))
                    retained.put(envelope);
            }
        }
        FileOutputStream output = null;
        try {
            // The write replaces the ledger atomically; if it throws, failWrite discards the
            // partial file. Ledger.reload then makes the in-memory ledger match the new file.
            output = file.startWrite();
            output.write(retained.toString().getBytes("UTF-8"));
            file.finishWrite(output);
            Ledger.reload();
        } catch (Exception failure) {
            if (output != null) file.failWrite(output);
            throw failure;
        }

        // Clear the per-campaign preferences so that nothing from the previous
        // campaign survives the ledger reset.
        for (String name : new String[] {"enrollment", "entry-choice", "pending-install-invitation",
                "short-invitation-entry", "short-invitations", "peer-sync", "peer-summary", "sync-state",
                "campaign-summary", "rescue-backup", "charity-announcement-state",
                "invitation-assignment-notices", "MainActivity", "org.dralara.app.MainActivity",
                "studio-main-preview"}) {
            // commit is synchronous; a failure aborts before the marker is saved, so the next call
            // runs the whole reset again.
            if (!context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit())
                throw new IOException("شروع دوباره کامل نشد؛ دوباره برنامه را باز کنید.");
        }
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .remove("syncedGroups").remove("lastSync").commit();
        context.deleteDatabase("peer-sync.sqlite");
        File[] files = context.getFilesDir().listFiles();
        if (files != null) for (File item : files) {
            if (item.getName().startsWith("rescue-outgoing-") && item.getName().endsWith(".json"))
                new AtomicFile(item).delete();
        }
        // Keep only the official texts embedded in the retained ledger entries.
        JSONArray official = new JSONArray();
        for (int index = 0; index < retained.length(); index++) {
            JSONObject entry = retained.getJSONObject(index);
            if (new JSONObject(entry.getString("body")).getJSONObject("data").has("uiText"))
                official.put(entry);
        }
        // Replaces the stored events with only the retained entries that carry UI text.
        context.getSharedPreferences(ArabicUiTextState.PREFS, Context.MODE_PRIVATE).edit()
                .putString("events", official.toString()).commit();
        // Cancel every notification from the previous campaign.
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
        // Written last, so the digest is recorded only after every earlier step succeeded; the
        // cutoff is stored with it.
        if (!marker.edit().putString("applied", digest).putLong("cutoff", policy.getLong("issuedAt")).commit())
            throw new IOException("شروع دوباره ذخیره نشد.");
        return true;
    }
}
