/*
 * Loads the whole verse catalogue once and keeps it in a static cache. get() calls read(), which
 * detects gzip, buffers at most 16 MiB and passes the parsed JSON to the constructor. The
 * constructor rejects any file whose header, chapter order or verse totals do not match fixed
 * counts. The resulting lists are indexed from zero while chapter and verse numbers start at one,
 * and find, label and displayArabic convert between the two. The static helpers map a selection
 * stage to a source string and back.
 */
package org.dralara.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quran catalogue read from a bundled raw resource. */
final class QuranCatalog {
    final List<Surah> surahs;
    final String translation;
    private static QuranCatalog cached;

    private QuranCatalog(JSONObject root) throws Exception {
        // Both this header count and the verse total summed after the loop must equal 6236, so a
        // file with a correct header but missing rows still fails.
        if (root.getInt("v") != 1 || root.getInt("count") != 6236) throw new IOException("Quran catalog version");
        translation = root.getString("translation");
        JSONArray s = root.getJSONArray("surahs");
        if (s.length() != 114) throw new IOException("Quran chapter count");
        List<Surah> parsed = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < 114; i++) {
            JSONObject chapter = s.getJSONObject(i);
            // Chapters must be stored in order, because find, label and displayArabic index the
            // list by chapter number minus one.
            if (chapter.getInt("number") != i + 1) throw new IOException("Quran chapter order");
            JSONArray a = chapter.getJSONArray("ayahs");
            if (a.length() < 3 || a.length() > 286) throw new IOException("Quran verse count");
            List<Verse> verses = new ArrayList<>();
            for (int j = 0; j < a.length(); j++) { verses.add(new Verse(i + 1, j + 1, a.getJSONArray(j))); total++; }
            parsed.add(new Surah(i + 1, chapter.getString("name"), verses));
        }
        if (total != 6236) throw new IOException("Incomplete Quran catalog");
        surahs = Collections.unmodifiableList(parsed);
    }

    static synchronized QuranCatalog get(Context c) throws Exception {
        // The class lock makes the first caller parse the resource while others wait; a failed
        // parse throws before assignment, leaving cached null so the next call retries.
        if (cached == null) cached = read(c.getResources().openRawResource(R.raw.quran_ar_catalog));
        return cached;
    }

    static QuranCatalog read(InputStream source) throws Exception {
        try (InputStream raw = new BufferedInputStream(source)) {
            // mark(2) and reset() let the two leading bytes be peeked and then read again by the
            // chosen stream, so neither the gzip header nor the first JSON character is lost.
            raw.mark(2);
            int first = raw.read(), second = raw.read();
            raw.reset();
            // Accept either gzip-compressed or plain JSON
            try (InputStream stream = first == 0x1f && second == 0x8b ? new GZIPInputStream(raw) : raw) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    // The limit counts decompressed bytes, so a small gzip file that expands past
                    // 16 MiB is still rejected.
                    if (bytes.size() + n > 16 * 1024 * 1024) throw new IOException("Quran catalog size");
                    bytes.write(buffer, 0, n);
                }
                return new QuranCatalog(new JSONObject(new String(
                        bytes.toByteArray(), StandardCharsets.UTF_8)));
            }
        }
    }

    Verse find(String ref) {
        // Each side takes one to three digits with no leading zero; "2:255" gives list indexes 1
        // and 254, while "115:1" passes the pattern but fails the range check and returns null.
        if (ref == null || !ref.matches("[1-9][0-9]{0,2}:[1-9][0-9]{0,2}")) return null;
        String[] p = ref.split(":");
        int s = Integer.parseInt(p[0]), a = Integer.parseInt(p[1]);
        if (s < 1 || s > 114) return null;
        List<Verse> verses = surahs.get(s - 1).verses;
        return a >= 1 && a <= verses.size() ? verses.get(a - 1) : null;
    }

    String label(Verse verse) { return surahs.get(verse.surah - 1).name + " \u00b7 \u0627\u0644\u0622\u064a\u0629 " + verse.number; }

    String displayArabic(Verse verse) {
        String text = verse.arabic.replace("\uFEFF", "");
        // The basmala is taken from the first verse of the first surah, and the prefix test runs
        // before annotation marks are stripped, so both strings are compared with their marks
        // intact.
        String basmala = surahs.get(0).verses.get(0).arabic.replace("\uFEFF", "");
        // Drop the leading basmala from the first verse of every surah but the first
        if (verse.surah != 1 && verse.number == 1 && text.startsWith(basmala + " ")) {
            text = text.substring(basmala.length() + 1);
        }
        // Strip Quranic annotation marks (U+06D6 to U+06ED).
        text = text.replaceAll("[\\u06D6-\\u06ED]", "");
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Stage 5 is labelled as page 4, so the visible number can differ from the stage value.
     */
    static String selectionSource(int stage) { return "انتخاب آیه قرآن \u2014 صفحه\u0654 " + (stage == 5 ? 4 : stage); }
    static int selectionStage(String source) {
        // Stage 4 is never tried, so the page-4 string maps back to 5; any unrecognised string
        // gives 0.
        int[] stages = {1, 2, 3, 5};
        for (int s : stages) if (selectionSource(s).equals(source)) return s;
        return 0;
    }

    static final class Surah {
        final int number; final String name; final List<Verse> verses;
        Surah(int n, String name, List<Verse> v) { number = n; this.name = name; verses = Collections.unmodifiableList(v); }
    }

    static final class Verse {
        final int surah, number; final String arabic, uthmani, meaning;
        Verse(int surah, int number, JSONArray row) throws Exception {
            this.surah = surah; this.number = number;
            if (row.length() != 3) throw new IOException("Quran row");
            arabic = row.getString(0); uthmani = row.getString(1); meaning = row.getString(2);
            if (arabic.isEmpty() || uthmani.isEmpty() || meaning.isEmpty()) throw new IOException("Incomplete Quran row");
        }
        /**
         * Produces the "surah:verse" form that find accepts, for example "2:255".
         */
        String key() { return surah + ":" + number; }
    }
}
