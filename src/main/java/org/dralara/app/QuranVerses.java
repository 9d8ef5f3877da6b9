/*
 * Maps each page number to its source keys, label, default Arabic text and meaning, and turns
 * multiline Arabic and meaning texts into alternating slides. parse splits on any line ending,
 * trims each line and drops blanks, and bilingual pairs Arabic line i with meaning line i.
 * readingDuration sets a slide's dwell time from measured pixel widths. duration, indexAt and
 * nextAt instead place an elapsed time inside a repeating cycle of per-line durations.
 */
package org.dralara.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Line-based Qur'an source format and deterministic cyclic selection. Blank lines and surrounding
 * whitespace are stripped.
 */
final class QuranVerses {
    static final String SOURCE = "آیات قرآن — فهرست مشترک";

    static String sourceForStage(int stage) {
        // Stage 5 maps to the page 4 key, so both stages read the same texts; stage 5 yields the
        // key ending in 4.
        return "آیات قرآن — صفحهٔ " + (stage == 5 ? 4 : stage);
    }

    static String meaningSourceForStage(int stage) {
        return "معنی فارسی آیات — صفحهٔ " + (stage == 5 ? 4 : stage);
    }

    static boolean isMeaningSource(String source) {
        return source.startsWith("معنی فارسی آیات — صفحهٔ ");
    }

    static boolean isSource(String source) {
        // The shared list key, every per-page Arabic key and every per-page meaning key all count
        // as Qur'an sources.
        return SOURCE.equals(source) || source.startsWith("آیات قرآن — صفحهٔ ")
                || isMeaningSource(source);
    }

    static String label(int stage) {
        switch (stage) {
            case 1: return "آل عمران · الآية 103";
            case 2: return "البقرة · الآية 190";
            case 3: return "محمد · الآية 7";
            case 5: return "الحج · الآية 39";
            default: return "";
        }
    }

    static String initial(int stage) {
        switch (stage) {
            case 1: return "وَاعْتَصِمُوا بِحَبْلِ اللَّهِ جَمِيعًا وَلَا تَفَرَّقُوا وَاذْكُرُوا نِعْمَتَ اللَّهِ عَلَيْكُمْ إِذْ كُنْتُمْ أَعْدَاءً فَأَلَّفَ بَيْنَ قُلُوبِكُمْ فَأَصْبَحْتُمْ بِنِعْمَتِهِ إِخْوَانًا وَكُنْتُمْ عَلَىٰ شَفَا حُفْرَةٍ مِنَ النَّارِ فَأَنْقَذَكُمْ مِنْهَا كَذَٰلِكَ يُبَيِّنُ اللَّهُ لَكُمْ آيَاتِهِ لَعَلَّكُمْ تَهْتَدُونَ";
            case 2: return "وَقَاتِلُوا فِي سَبِيلِ اللَّهِ الَّذِينَ يُقَاتِلُونَكُمْ وَلَا تَعْتَدُوا إِنَّ اللَّهَ لَا يُحِبُّ الْمُعْتَدِينَ";
            case 3: return "يَا أَيُّهَا الَّذِينَ آمَنُوا إِنْ تَنْصُرُوا اللَّهَ يَنْصُرْكُمْ وَيُثَبِّتْ أَقْدَامَكُمْ";
            case 5: return "أُذِنَ لِلَّذِينَ يُقَاتَلُونَ بِأَنَّهُمْ ظُلِمُوا وَإِنَّ اللَّهَ عَلَىٰ نَصْرِهِمْ لَقَدِيرٌ";
            default: return "";
        }
    }

    static String meaning(int stage) { return ArabicQuranDefaults.meaning(stage); }

    static String defaultForSource(String source) {
        // Stage 4 is not listed, but its keys equal stage 5's, so they resolve to stage 5's
        // defaults.
        for (int stage : new int[] {1, 2, 3, 5}) {
            if (sourceForStage(stage).equals(source)) return initial(stage);
            if (meaningSourceForStage(stage).equals(source)) return meaning(stage);
        }
        return "";
    }

    static final class Slide {
        final String text;
        final boolean persian;

        Slide(String text, boolean persian) {
            this.text = text;
            this.persian = persian;
        }
    }

    /**
     * Arabic lines with no matching meaning line get no meaning slide, and extra meaning lines are
     * dropped; 2 Arabic lines and 1 meaning line give [A1, M1, A2].
     */
    static List<Slide> bilingual(String arabic, String meaning) {
        List<String> source = parse(arabic);
        List<String> translated = parse(meaning);
        List<Slide> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            result.add(new Slide(source.get(i), false));
            if (i < translated.size()) {
                result.add(new Slide(translated.get(i), true));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** Time to scroll the text past at 30 dp per second plus a reading pause, at least 15 seconds. */
    static long readingDuration(float textWidth, float travelDistance, float density) {
        // A non-positive density falls back to 1 so the division below never uses zero.
        float dpi = density <= 0 ? 1f : density;
        // Only a third of the travel distance is added; textWidth 900, travel 600 at density 2
        // gives 1100, then ceil(1100000 / 60) = 18334 ms, plus 2400 = 20734 ms, above the 15 s
        // floor.
        float horizontalDp = Math.max(0f, textWidth) + Math.max(0f, travelDistance) / 3f;
        long scroll = (long) Math.ceil(horizontalDp * 1000f / (30f * dpi));
        return Math.max(15_000L, scroll + 2_400L);
    }

    static List<String> parse(String multilineText) {
        List<String> lines = new ArrayList<>();
        if (multilineText == null) {
            return Collections.emptyList();
        }
        for (String line : multilineText.split(
                "\\r\\n|\\r|\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return Collections.unmodifiableList(lines);
    }

    /**
     * At 90 ms per code point, lines of 166 code points or fewer all get the 15 s floor.
     */
    static long duration(String line) { return Math.max(15_000L, line.codePointCount(0, line.length()) * 90L); }

    static int indexAt(List<String> lines, long elapsedMillis) {
        if (lines.isEmpty()) return -1;
        long total = 0;
        for (String line : lines) total += duration(line);
        long offset = Math.floorMod(elapsedMillis, total);
        for (int i = 0; i < lines.size(); i++) {
            long stanza = duration(lines.get(i));
            if (offset < stanza) return i;
            offset -= stanza;
        }
        return 0;
    }

    static long nextAt(List<String> lines, long elapsedMillis) {
        // Zero or one line never switches, so the largest long value stands for no next change.
        if (lines.size() < 2) return Long.MAX_VALUE;
        long total = 0;
        for (String line : lines) total += duration(line);
        long offset = Math.floorMod(elapsedMillis, total);
        for (String line : lines) {
            long stanza = duration(line);
            // Returns the time left in the current line; offset 30000 in the example above leaves
            // 5000 ms.
            if (offset < stanza) return stanza - offset;
            offset -= stanza;
        }
        return 15_000L;
    }
}
