/*
 * Controls a mode that replaces displayable UI strings with one fixed phrase per locale. The mode
 * is switched on by a marker entry whose value is ON, read either from a reset snapshot of records
 * or from the current patch state for the locale. displayText decides which sources may be
 * replaced at all. target computes the value any source should take in this mode. fallbackSnapshot
 * and replacement apply that value to snapshot values and rendered text. resetSources lists the
 * marker, flyer-field and verse sources that a reset covers.
 */
package org.dralara.app;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UiTextOriginal244 {
    static final String FA = "\u0628\u0647\u200C\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06CC";
    static final String AR = "\u062C\u0627\u0631\u064D \u0627\u0644\u062A\u062D\u062F\u064A\u062B";
    static final String MARKER = "\u062D\u0627\u0644\u062A \u0645\u062A\u0646 "
            + "\u0627\u0648\u0631\u062C\u06CC\u0646\u0627\u0644 244";
    /**
     * Only the exact value "1" turns the mode on; any other marker value, including OFF, leaves it
     * off.
     */
    static final String ON = "1";
    static final String OFF = "";
    private UiTextOriginal244() {
    }

    static String phrase(boolean arabic) {
        return arabic ? AR : FA;
    }

    /**
     * Arabic state stores the marker under its ArControl.source form, while Persian uses the plain
     * marker text.
     */
    static String markerSource(boolean arabic) {
        return arabic ? ArControl.source(MARKER) : MARKER;
    }

    /**
     * Canonicalizing first lets both the plain and the Arabic marker forms match.
     */
    static boolean isMarker(String source) {
        return MARKER.equals(ArControl.canonical(source));
    }

    static boolean enabledRecords(Map<String, UiTextResetPlan233.Record> records, boolean arabic) {
        UiTextResetPlan233.Record marker = records.get(markerSource(arabic));
        return marker != null && ON.equals(marker.value);
    }

    static boolean enabled(Context context, boolean arabic) {
        if (context == null) {
            return false;
        }
        // The state map is chosen by locale and is keyed through UiTextUpdates.key of the marker
        // source.
        Map<String, UiTextUpdates.Patch> state = arabic ? ArabicUiTextState.current(context) : UiTextUpdates.current(context);
        UiTextUpdates.Patch marker = state.get(UiTextUpdates.key(markerSource(arabic)));
        return marker != null && ON.equals(marker.value);
    }

    private static boolean number(PdfFlyerCopy.Field field) {
        // Matches only ids such as "front.step3.number": front or back, steps 1 to 4.
        return field != null && field.id.matches("(?:front|back)\\.step[1-4]\\.number");
    }

    static boolean displayText(String source) {
        String value = ArControl.canonical(source);
        // Null, empty or over-6000-character text, the marker, font controls and Quran selection
        // stages are never replaced.
        if (value == null || value.isEmpty() || value.length() > 6000
                || isMarker(source) || UiFontUpdates.control(source) || ArControl.font(source)
                || QuranCatalog.selectionStage(value) > 0) {
            return false;
        }
        // The urgent-news sources for stages 0 to 4 are also excluded.
        for (int stage = 0; stage <= 4; ++stage) {
            if (PageUrgentNews.source(stage).equals(value)) {
                return false;
            }
        }
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(value);
        // Flyer step numbers stay as they are, and text starting with "@" counts only when it is a
        // known flyer field.
        return !number(field) && (!value.startsWith("@") || field != null);
    }

    /**
     * Rules apply in this order: the marker gives ON, font controls give "0", selection stages
     * give "", and flyer numbers or non-display text keep the fallback. Anything else becomes the
     * phrase followed by its placeholders.
     */
    static String target(String source, String fallback, boolean arabic) {
        String value = ArControl.canonical(source);
        if (isMarker(source)) {
            return ON;
        }
        if (UiFontUpdates.control(source) || ArControl.font(source)) {
            return "0";
        }
        if (QuranCatalog.selectionStage(value) > 0) {
            return "";
        }
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(value);
        if (number(field)) {
            return fallback;
        }
        if (!displayText(source)) {
            return fallback;
        }
        LinkedHashSet<String> placeholders = new LinkedHashSet<>();
        // Brace placeholders of known templates are kept once each, in first-seen order; "{a} x
        // {a} {b}" gives the phrase plus " {a} {b}".
        if (UiTextTemplates.known(value)) {
            Matcher matcher = Pattern.compile("\\{[^{}]+\\}").matcher(value);
            while (matcher.find()) {
                placeholders.add(matcher.group());
            }
        }
        // The header date field always gets this extra placeholder, even when its text is not a
        // known template.
        if (field != null && "header.date".equals(field.id)) {
            placeholders.add("{\u062A\u0627\u0631\u06CC\u062E}");
        }
        StringBuilder result = new StringBuilder(phrase(arabic));
        for (String placeholder : placeholders) {
            result.append(' ').append(placeholder);
        }
        return result.toString();
    }

    static String fallbackSnapshot(Map<String, UiTextResetPlan233.Record> snapshot, String source,
                                   String current, boolean arabic) {
        if (isMarker(source)) {
            return "";
        }
        return enabledRecords(snapshot, arabic) && displayText(source) ? target(source, current, arabic) : current;
    }

    /**
     * Returns null when nothing should be replaced. Rendered text that differs from the computed
     * target also yields null, so text that was already edited is left alone.
     */
    static String replacement(Context context, boolean arabic, String raw, String rendered) {
        if (!displayText(raw) || !enabled(context, arabic)) {
            return null;
        }
        String original = target(raw, raw, arabic);
        if (rendered != null && !rendered.equals(original)) {
            return null;
        }
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(ArControl.canonical(raw));
        // The date field keeps its placeholder, while every other source gets the bare phrase.
        return field != null && "header.date".equals(field.id) ? original : phrase(arabic);
    }

    static Set<String> resetSources(boolean arabic) {
        Set<String> set = new TreeSet<>();
        set.add(markerSource(arabic));
        for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
            String source = PdfFlyerCopy.source(field.id);
            set.add(arabic ? ArControl.source(source) : source);
        }
        // Stages 1, 2, 3 and 5 are the same page numbers that UiTextPageGroup accepts.
        for (int stage : new int[]{1, 2, 3, 5}) {
            for (String source : new String[]{QuranVerses.sourceForStage(stage), QuranVerses.meaningSourceForStage(stage),
                    QuranCatalog.selectionSource(stage)}) {
                set.add(arabic ? ArControl.source(source) : source);
            }
        }
        return Collections.unmodifiableSet(set);
    }
}
