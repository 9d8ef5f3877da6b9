/*
 * Loads two bundled JSON assets once into read-only lookup tables and answers Arabic text lookups
 * from them. initialize reads each asset under a size cap and checks its shape with parse and
 * read. It then merges any originalOverrides from the original asset, hashes that asset's raw
 * bytes into a fingerprint, and indexes multi-character source keys that contain Arabic characters
 * by their first character. The shared volatile maps are replaced only after every step succeeds,
 * so until then text and fragments return non-null input unchanged. fragments falls back to
 * longest-first piece-by-piece replacement when a string has no exact row.
 */
package org.dralara.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArabicCatalog {
    static final String ASSET = "arabic-catalog235.json";
    static final String ORIGINAL_ASSET = "arabic-original235.json";

    /**
     * Loading limits: at most 6000 rows per array, 30000 characters per source or arabic string,
     * and 8 MiB (8,388,608 bytes) per asset file.
     */
    private static final int MAX_ROWS = 6000;
    private static final int MAX_TEXT = 30000;
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Read and written only under the class lock in initialize, and set only at the end of a fully
     * successful load, so a failed load is retried on the next call.
     */
    private static boolean loaded;
    private static volatile Map<String, String> translations = Collections.emptyMap();
    /**
     * Built from the original asset with its overrides applied; only originalDefault reads it.
     */
    private static volatile Map<String, String> originals = Collections.emptyMap();
    /**
     * Maps a first character to the indexed source keys that start with it, longest first; only
     * fragments(String) reads it.
     */
    private static volatile Map<Character, List<String>> fragments = Collections.emptyMap();
    /**
     * Lowercase hex SHA-256 of the original asset's raw bytes, 64 characters once loaded.
     */
    private static volatile String fingerprint = "";

    private ArabicCatalog() {
    }

    static synchronized void initialize(Context context) {
        if (loaded) return;
        try {
            JSONObject root = parse(bytes(context, ASSET));
            byte[] originalBytes = bytes(context, ORIGINAL_ASSET);
            JSONObject original = parse(originalBytes);
            Map<String, String> rows = read(root.getJSONArray("translations"));
            Map<String, String> originalRows = read(original.getJSONArray("translations"));
            // Override rows replace same-key rows from the original asset's translations array;
            // overrides in the main asset are checked by parse but never merged.
            if (original.has("originalOverrides")) {
                originalRows.putAll(read(original.getJSONArray("originalOverrides")));
            }
            StringBuilder proof = new StringBuilder();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(originalBytes);
            // Masking with 255 turns a signed byte such as -1 into 255, formatted as ff, so each
            // byte yields exactly two digits.
            for (byte value : hash) proof.append(String.format(Locale.US, "%02x", value & 255));
            Map<Character, List<String>> index = new HashMap<>();
            for (String key : rows.keySet()) {
                // Single-character keys and keys without a U+0600–U+06FF character are left out of
                // the index and are reachable only by exact lookup.
                if (key.length() > 1 && hasArabic(key)) {
                    index.computeIfAbsent(key.charAt(0), value -> new ArrayList<>()).add(key);
                }
            }
            Map<Character, List<String>> ordered = new HashMap<>();
            for (Map.Entry<Character, List<String>> entry : index.entrySet()) {
                // Longest first, so fragments takes the longest match at a position; equal lengths
                // fall back to string order, so the result does not depend on map iteration order.
                entry.getValue().sort((left, right) -> {
                    int length = Integer.compare(right.length(), left.length());
                    return length == 0 ? left.compareTo(right) : length;
                });
                ordered.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
            }
            // A failure in any earlier step skips these assignments and leaves the empty maps in
            // place.
            translations = Collections.unmodifiableMap(rows);
            originals = Collections.unmodifiableMap(originalRows);
            fragments = Collections.unmodifiableMap(ordered);
            fingerprint = proof.toString();
            loaded = true;
        } catch (Exception exception) {
            throw new IllegalStateException("تعذّر تحميل النصوص العربية المعتمدة", exception);
        }
    }

    private static byte[] bytes(Context context, String file) throws IOException {
        try (InputStream input = context.getAssets().open(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Exactly 8 MiB is accepted: after 8,380,416 bytes a full 8192-byte chunk still
                // fits, but any byte beyond 8,388,608 fails.
                if (read > MAX_BYTES - output.size()) throw new IOException("Arabic catalog bound");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static JSONObject parse(byte[] data) throws Exception {
        JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // The root must carry v equal to 1 plus one or two more fields; with the name check below,
        // only translations, originalOverrides or both may accompany v.
        if (object.getInt("v") != 1 || object.length() < 2 || object.length() > 3) throw new IOException("Arabic catalog version");
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            if (!Arrays.asList("v", "translations", "originalOverrides").contains(names.next())) {
                throw new IOException("Arabic catalog fields");
            }
        }
        // Validates override rows during parsing, even in the main asset, where they are otherwise
        // unused.
        if (object.has("originalOverrides")) read(object.getJSONArray("originalOverrides"));
        return object;
    }

    private static Map<String, String> read(JSONArray array) throws Exception {
        if (array.length() > MAX_ROWS) throw new IOException("Arabic catalog row bound");
        Map<String, String> rows = new LinkedHashMap<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.getJSONObject(index);
            // Each row must hold exactly the two fields source and arabic, and instanceof rejects
            // values that are not JSON strings.
            if (row.length() != 2 || !(row.opt("source") instanceof String)
                    || !(row.opt("arabic") instanceof String)) {
                throw new IOException("Arabic catalog row");
            }
            String source = row.getString("source");
            String arabic = row.getString("arabic");
            // An empty source is refused, but an empty arabic value is allowed and maps that
            // source to empty text.
            if (source.isEmpty() || source.length() > MAX_TEXT || arabic.length() > MAX_TEXT) {
                throw new IOException("Arabic catalog text bound");
            }
            // A repeated source passes only if it maps to the same Arabic text; the entry keeps
            // its first position in the map.
            String previous = rows.put(source, arabic);
            if (previous != null && !previous.equals(arabic)) throw new IOException("Conflicting Arabic catalog key");
        }
        return rows;
    }

    static boolean hasArabic(String value) {
        for (int index = 0; index < value.length(); index++) {
            // Only the U+0600 to U+06FF block counts; characters outside it, such as Arabic
            // presentation forms, do not.
            if (value.charAt(index) >= '\u0600' && value.charAt(index) <= '\u06ff') return true;
        }
        return false;
    }

    /**
     * Exact lookup only: a missing key, or any key before loading, returns the source itself, and
     * null returns empty text.
     */
    static String text(String source) {
        if (source == null) return "";
        String translated = translations.get(source);
        return translated != null ? translated : source;
    }

    /**
     * Prefers the original asset's text, including its overrides, then the main catalog, then the
     * source itself.
     */
    static String originalDefault(String source) {
        String translated = originals.get(source);
        return translated == null ? text(source) : translated;
    }

    static boolean contains(String source) {
        return source != null && translations.containsKey(source);
    }

    static int size() {
        return translations.size();
    }

    static Set<String> sources() {
        // Returns a copy in catalog order that the caller cannot modify.
        return Collections.unmodifiableSet(new LinkedHashSet<>(translations.keySet()));
    }

    static String originalId() {
        return fingerprint;
    }

    static String fragments(String source) {
        // Null becomes empty text and an empty string is returned as is.
        if (source == null || source.isEmpty()) return source == null ? "" : source;
        String exact = translations.get(source);
        if (exact != null) return exact;
        // Strings longer than 30000 characters that have no exact row are returned untouched
        // rather than scanned.
        if (source.length() > MAX_TEXT) return source;
        StringBuilder output = new StringBuilder(source.length());
        int index = 0;
        while (index < source.length()) {
            // Closed {placeholders} are copied through untranslated.
            if (source.charAt(index) == '{') {
                int close = source.indexOf('}', index + 1);
                // An unclosed brace falls through and is matched like ordinary text.
                if (close >= 0) {
                    output.append(source, index, close + 1);
                    index = close + 1;
                    continue;
                }
            }
            List<String> candidates = fragments.get(source.charAt(index));
            String match = null;
            if (candidates != null) {
                for (String candidate : candidates) {
                    if (!source.startsWith(candidate, index)) continue;
                    // Skips a candidate of under four characters that starts and ends with a
                    // letter when a letter touches it on either side; for example, a three-letter
                    // candidate found in the middle of a five-letter word is not replaced, and the
                    // next longest candidate is tried.
                    boolean englishWord = (candidate.length() < 4
                        && Character.isLetter(candidate.charAt(0))
                        && Character.isLetter(candidate.charAt(candidate.length() - 1)))
                        && ((index > 0 && Character.isLetter(source.charAt(index - 1)))
                        || (index + candidate.length() < source.length()
                        && Character.isLetter(source.charAt(index + candidate.length()))));
                    if (!englishWord) {
                        match = candidate;
                        break;
                    }
                }
            }
            if (match != null) {
                // match comes from the index, which holds only keys of translations, so this
                // lookup always finds a value.
                output.append(translations.get(match));
                index += match.length();
            } else {
                // An unmatched character is copied alone, so each pass advances at least one
                // position.
                output.append(source.charAt(index++));
            }
        }
        return output.toString();
    }
}
