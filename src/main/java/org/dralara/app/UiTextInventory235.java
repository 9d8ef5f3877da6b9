/*
 * Downloads the full signed inventory of UI text patches for the "fa" or "ar" locale from the
 * admin announce endpoint, one page at a time, and returns it as an unmodifiable map sorted by
 * key. The first page supplies a signed snapshot. Every later request sends that snapshot back
 * with an "after" cursor, and each response must carry the same snapshot body. Every page is
 * checked against the pinned key and profile, the session, a deadline and size limits. Items must
 * arrive in strictly ascending key order. On the final page the collected keys and ids are hashed
 * and compared with the snapshot's map digest, and any failed check throws the IOException from
 * incomplete().
 */
package org.dralara.app;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiTextInventory235 {
    /**
     * Wall-clock budget for the whole fetch, measured with elapsedRealtime: 90 seconds.
     */
    private static final long BUDGET = 90000L;
    /**
     * Key-count and byte limits per locale; Arabic gets 6000 keys and 6 MiB instead of 4000 keys
     * and 4 MiB.
     */
    private static final int MAX_KEYS = 4000;
    private static final int AR_MAX_KEYS = 6000;
    private static final int MAX_BYTES = 4194304;
    private static final int AR_MAX_BYTES = 6291456;

    private UiTextInventory235() {
    }

    /**
     * Every failure path throws this same freshly built exception, so a caller cannot tell which
     * check failed.
     */
    private static IOException incomplete() {
        return new IOException(
                "\u062f\u0631\u06cc\u0627\u0641\u062a \u0641\u0647\u0631\u0633\u062a \u06a9\u0627\u0645\u0644 "
                        + "\u0648 \u0645\u0639\u062a\u0628\u0631 \u0645\u062a\u0646\u200c\u0647\u0627 "
                        + "\u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u0646\u0634\u0633\u062a "
                        + "\u0648 \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc "
                        + "\u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 "
                        + "\u06a9\u0646\u06cc\u062f.");
    }

    static Map<String, UiTextUpdates.Patch> fetch(Context context, Ledger ledger, AdminClient.Session session,
            String locale) throws Exception {
        // Only "fa" and "ar" are accepted, and preview contexts and scenario ledgers are rejected
        // before any network call.
        if (context == null || ledger == null || session == null || !("fa".equals(locale) || "ar".equals(locale))
                || context instanceof Ledger.LegacyPreviewContext
                || ledger.context instanceof Ledger.LegacyPreviewContext || ledger instanceof ScenarioLedger) {
            throw incomplete();
        }
        int maxKeys = "ar".equals(locale) ? AR_MAX_KEYS : MAX_KEYS;
        int maxBytes = "ar".equals(locale) ? AR_MAX_BYTES : MAX_BYTES;
        Context app = context.getApplicationContext();
        // The deadline uses elapsedRealtime, so changes to the device clock cannot stretch or cut
        // the budget.
        long deadline = SystemClock.elapsedRealtime() + BUDGET;
        AdminClient.Route route = AdminClient.historyRoute(app, session);
        // The pin key and profile are read once here, and every page's route must still match
        // them, so a configuration change during the fetch aborts it.
        String key = UiTextUpdates.pin(app);
        String profile = EnrollmentClient.state(app).getString("profile", route.config.profile);
        if (key.isEmpty() || !EnrollmentLink.uuid(profile)) {
            throw incomplete();
        }
        Map<String, UiTextUpdates.Patch> seen = new TreeMap<String, UiTextUpdates.Patch>();
        JSONObject activeSnapshot = null;
        JSONObject activeInfo = null;
        String after = "";
        String activeBodyDigest = "";
        String previousKey = "";
        // Running size total: it starts at 2 and each item adds its UTF-8 length plus 1, so three
        // 100-byte items bring it to 305, which is then compared with maxBytes.
        int bytes = 2;
        // At most 512 pages of up to 32 items allows 16384 items, more than either key limit, so
        // leaving the loop without a complete page throws.
        for (int page = 0; page < 512; ++page) {
            if (!session.valid() || Thread.currentThread().isInterrupted()
                    || SystemClock.elapsedRealtime() >= deadline) {
                throw incomplete();
            }
            // The route is fetched again for each page, so a key or profile that changes between
            // pages is caught.
            AdminClient.Route routeNow = AdminClient.historyRoute(app, session);
            if (!key.equals(routeNow.config.key) || !profile.equals(routeNow.config.profile)) {
                throw incomplete();
            }
            // On the first page the snapshot is JSONObject.NULL; later pages send back the raw
            // signed snapshot from page one.
            JSONObject request = Ledger.obj(
                    "token", session.borrow(),
                    "uiInventory", Ledger.obj(
                            "locale", locale,
                            "after", after,
                            "limit", 32,
                            "snapshot", activeSnapshot == null ? JSONObject.NULL : activeSnapshot));
            JSONObject raw = AdminEncryption.post(app, ledger, routeNow, "/admin/announce", request);
            // Session, interrupt and deadline are checked again after the network call, and any
            // response larger than 58 KiB (59392 bytes) is rejected.
            if (!session.valid() || Thread.currentThread().isInterrupted()
                    || SystemClock.elapsedRealtime() >= deadline
                    || raw.toString().getBytes(StandardCharsets.UTF_8).length > 58L * 1024L) {
                throw incomplete();
            }
            CharityAnnouncements.fields(raw, "v", "snapshot", "items", "next", "complete");
            // The response version must be exactly 1, "next" must be a string and "complete" a
            // boolean.
            if (Ledger.exactLong(raw, "v") != 1L || !(raw.opt("next") instanceof String)
                    || !(raw.opt("complete") instanceof Boolean)) {
                throw incomplete();
            }
            JSONObject rawInfo = raw.getJSONObject("snapshot");
            // The snapshot is verified with the pinned key, and the returned info supplies the
            // fields checked below.
            JSONObject info = EnrollmentLink.verify(rawInfo, key);
            CharityAnnouncements.fields(info, "v", "kind", "profile", "device", "locale", "maxPosition",
                    "mapDigest", "count", "issuedAt", "expiresAt", "storeId");
            long now = System.currentTimeMillis();
            long issued = Ledger.exactLong(info, "issuedAt");
            long ledgerExpires = Ledger.exactLong(info, "expiresAt");
            long count = Ledger.exactLong(info, "count");
            long maxPosition = Ledger.exactLong(info, "maxPosition");
            // issuedAt may be at most 5 s in the future, and expiresAt must lie in the future,
            // within 300 s of issuedAt and at most 5 s past the session's expiry; for example,
            // issuedAt 1000000 allows expiresAt up to 1300000.
            if (Ledger.exactLong(info, "v") != 1L || !"ui-inventory-snapshot".equals(info.getString("kind"))
                    || !profile.equals(info.getString("profile")) || !ledger.me.equals(info.getString("device"))
                    || !locale.equals(info.getString("locale"))
                    || !EnrollmentLink.uuid(info.getString("storeId"))
                    || !Ledger.identityShape(info.getString("mapDigest"))
                    || maxPosition < 0L || maxPosition > 9007199254740991L
                    || count < 0L || count > maxKeys || issued < 0L || issued > now + 5000L
                    || ledgerExpires <= now || ledgerExpires > issued + 300000L
                    || ledgerExpires > session.expiresAt + 5000L) {
                throw incomplete();
            }
            String bodyDigest = Ledger.hash(rawInfo.getString("body"));
            // The first page pins the snapshot. Later pages must carry the same body digest, and
            // they keep the first page's info, so count and mapDigest always come from the pinned
            // snapshot.
            if (activeSnapshot == null) {
                activeSnapshot = rawInfo;
            } else {
                if (!activeBodyDigest.equals(bodyDigest)) {
                    throw incomplete();
                }
                info = activeInfo;
                bodyDigest = activeBodyDigest;
            }
            JSONArray items = raw.getJSONArray("items");
            // A page may hold at most 32 items, and never more than the keys still allowed under
            // maxKeys.
            if (items.length() > 32
                    || items.length() > maxKeys - seen.size()) {
                throw incomplete();
            }
            for (int index = 0; index < items.length(); ++index) {
                JSONObject item = items.getJSONObject(index);
                UiTextUpdates.Patch patch = UiTextUpdates.verify(item, key);
                // The patch namespace must match the locale. Each key must be strictly greater
                // than the previous one across all pages, and because previousKey starts as "", an
                // empty key is rejected.
                if (ArControl.namespace(patch.source) != "ar".equals(locale) || patch.key.compareTo(previousKey) <= 0
                        || seen.containsKey(patch.key)) {
                    throw incomplete();
                }
                if ("ar".equals(locale)) {
                    ArControl.validate(patch.source, patch.value);
                }
                previousKey = patch.key;
                // The size limit is checked after each item, so the fetch aborts on the item that
                // crosses it.
                bytes += item.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                if (bytes > maxBytes) {
                    throw incomplete();
                }
                seen.put(patch.key, patch);
            }
            boolean complete = raw.getBoolean("complete");
            String next = raw.getString("next");
            if (complete) {
                // The final page must have an empty "next", and the number of collected patches
                // must equal the snapshot's count.
                if (!next.isEmpty() || seen.size() != info.getInt("count")) {
                    throw incomplete();
                }
                // The digest input is a header line followed by key=id lines in TreeMap order,
                // joined with no trailing newline; keys a (id 1) and b (id 2) give
                // "ui-inventory-v1\na=1\nb=2".
                StringBuilder builder = new StringBuilder("ui-inventory-v1\n");
                boolean first = true;
                for (UiTextUpdates.Patch patch : seen.values()) {
                    if (!first) {
                        builder.append('\n');
                    }
                    first = false;
                    builder.append(patch.key).append('=').append(patch.id);
                }
                if (!Ledger.hash(builder.toString()).equals(info.getString("mapDigest"))) {
                    throw incomplete();
                }
                return Collections.unmodifiableMap(seen);
            }
            // A non-final page must contain items. Its "next" must equal the last key received and
            // be strictly greater than the current cursor, so the cursor always moves forward.
            if (items.length() == 0 || !Ledger.identityShape(next) || !next.equals(previousKey)
                    || next.compareTo(after) <= 0) {
                throw incomplete();
            }
            // Cursor, info and digest are saved only after a non-final page passes every check.
            after = next;
            activeInfo = info;
            activeBodyDigest = bodyDigest;
        }
        throw incomplete();
    }
}
