/*
 * Keeps a stored set of verified Arabic UI text patches in the "official-ar-ui-text-v1"
 * preferences and turns it into a per-key map for lookups. The map is rebuilt only when the stored
 * JSON or the pin changes. The static cache fields are shared by every caller and are read and
 * written only under the class lock. process() snapshots the ledger's events and verifies each new
 * patch. It merges them with the current map through UiTextUpdates.choose, commits the normalized
 * envelope array, refreshes the cache and then notifies CharityAnnouncements.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArabicUiTextState {
    static final String PREFS = "official-ar-ui-text-v1";
    /**
     * Memo of the last parsed state: a cache hit needs both the raw JSON and the pin to match
     * exactly. These fields change only inside currentLocked or process, both of which hold the
     * class lock.
     */
    private static String cachedRaw = "";
    private static String cachedPin = "";
    private static Map<String, UiTextUpdates.Patch> cached = Collections.emptyMap();

    /**
     * A patch is accepted only if both the UiTextUpdates check and the ArControl check pass. Any
     * exception from either one rejects it.
     */
    static UiTextUpdates.Patch verify(JSONObject event, String pin) throws Exception {
        UiTextUpdates.Patch patch = UiTextUpdates.verify(event, pin);
        ArControl.validate(patch.source, patch.value);
        return patch;
    }

    static Map<String, UiTextUpdates.Patch> current(Context context) {
        String pin = UiTextUpdates.pin(context);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (ArabicUiTextState.class) {
            return currentLocked(prefs, pin);
        }
    }

    /**
     * Callers must already hold the ArabicUiTextState.class lock.
     */
    private static Map<String, UiTextUpdates.Patch> currentLocked(
            SharedPreferences prefs, String pin) {
        String raw = prefs.getString("events", "[]");
        if (pin.equals(cachedPin) && raw.equals(cachedRaw)) return cached;
        TreeMap<String, UiTextUpdates.Patch> patches = new TreeMap<>();
        // The caps are 6291456 UTF-8 bytes and 6000 entries. Input over either cap yields an empty
        // map, and that empty map is still cached for the same raw and pin, so oversized data is
        // not re-parsed on every call.
        if (raw.getBytes(StandardCharsets.UTF_8).length <= 6291456) try {
            JSONArray retained = new JSONArray(raw);
            if (retained.length() <= 6000) for (int i = 0; i < retained.length(); i++) try {
                UiTextUpdates.choose(patches, verify(
                        retained.getJSONObject(i), pin));
            } catch (Exception invalid) {
                // an invalid retained patch is skipped
            }
        } catch (Exception invalid) {
            // an unreadable retained set yields no patches
        }
        cachedRaw = raw;
        cachedPin = pin;
        return cached = Collections.unmodifiableMap(patches);
    }

    /**
     * UiTextOriginal244.replacement gets the first say and is handed the patch value, or null when
     * there is no patch. If it returns null, the patch value is used, or the catalog default when
     * no patch exists.
     */
    static String resolve(Context context, String source) {
        ArabicCatalog.initialize(context);
        UiTextUpdates.Patch patch = current(context).get(
                UiTextUpdates.key(ArControl.source(source)));
        String value = UiTextOriginal244.replacement(
                context, true, source, patch == null ? null : patch.value);
        if (value == null) value = patch == null ? ArabicCatalog.originalDefault(source) : patch.value;
        return value;
    }

    static long revision(Context context, String source) {
        UiTextUpdates.Patch patch = current(context).get(
                UiTextUpdates.key(ArControl.source(source)));
        // A source with no retained patch reports revision 0.
        return patch == null ? 0 : patch.revision;
    }

    /**
     * Returns true only when a changed patch set was committed. Missing arguments, an empty pin,
     * no change, an over-cap result or a failed commit all return false and leave the stored set
     * alone.
     */
    static boolean process(Context context, Ledger ledger) {
        if (context == null || ledger == null) return false;
        String pin = UiTextUpdates.pin(context);
        if (pin.isEmpty()) return false;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<JSONObject> events;
        // The events are copied under the ledger's own lock so that parsing and verification run
        // without holding it.
        synchronized (ledger) {
            events = new ArrayList<>(ledger.events.values());
        }
        synchronized (ArabicUiTextState.class) {
            TreeMap<String, UiTextUpdates.Patch> patches =
                    new TreeMap<>(currentLocked(prefs, pin));
            for (JSONObject event : events) try {
                JSONObject data = new JSONObject(event.optString("body")).optJSONObject("data");
                JSONObject patch = data == null ? null : data.optJSONObject("uiText");
                // Only events whose body holds data.uiText with a source inside the ArControl
                // namespace are treated as patches.
                if (patch == null || !ArControl.namespace(patch.optString("source"))) continue;
                UiTextUpdates.choose(patches, verify(event, pin));
            } catch (Exception invalid) {
                // an invalid new patch is skipped
            }
            JSONArray normalized = new JSONArray();
            for (UiTextUpdates.Patch patch : patches.values()) normalized.put(patch.envelope);
            String next = normalized.toString();
            // An unchanged normalized array skips the write and the notification.
            if (next.equals(prefs.getString("events", "[]"))) return false;
            // The same caps as on load apply, so a set that would be discarded when read back is
            // never written.
            if (patches.size() > 6000 ||
                    next.getBytes(StandardCharsets.UTF_8).length > 6291456) return false;
            // If the commit fails, the cache stays as it was, so memory keeps matching what is on
            // disk.
            if (!prefs.edit().putString("events", next).commit()) return false;
            cachedRaw = next;
            cachedPin = pin;
            cached = Collections.unmodifiableMap(patches);
        }
        // The notification runs after the lock is released.
        CharityAnnouncements.changed(context);
        return true;
    }
}
