/*
 * Localizes UI text for the Arabic locale. Source strings are turned into Arabic through remote
 * patches from ArabicUiTextState or through ArabicCatalog fragments, and Persian digits become
 * Arabic-Indic digits. Reverse mappings (a row per view plus a global alias map) let text that is
 * already on screen be traced back to its source, so repeated apply() passes re-localize the
 * source instead of already translated text. Text carrying the TRUSTED span passes through
 * untouched. Per-source font sizes from patches or bundled defaults are also applied, with each
 * view's original size and auto-size settings saved so they can be restored.
 */
package org.dralara.app;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class ArabicText {
    private static final WeakHashMap<TextView, String> liveSources = new WeakHashMap<>();

    static void liveFont(TextView view, String source) {
        liveSources.put(view, source);
    }
    /**
     * Last source and rendered text for each view's text and hint, so original() can map what is
     * displayed back to its source.
     */
    private static final WeakHashMap<TextView, Row> labels = new WeakHashMap<>();
    private static final WeakHashMap<TextView, Row> hints = new WeakHashMap<>();
    /**
     * Access-ordered LRU of source to localized text, capped at 512 entries. It is cleared
     * whenever state() sees a new patch map.
     */
    private static final Map<String, String> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(128, .75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 512; }
            });
    /**
     * Reverse LRU of shown text to source, with the same 512 cap; an empty value marks shown text
     * that more than one source produced.
     */
    private static final Map<String, String> aliases = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(128, .75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 512; }
            });
    private static Map<String, UiTextUpdates.Patch> observed = Collections.emptyMap();

    private ArabicText() { }

    /**
     * Compares by reference, so any new map object from ArabicUiTextState clears the cache. Cached
     * translations therefore never outlive the patch set they were built under.
     */
    private static synchronized Map<String, UiTextUpdates.Patch> state() {
        Context context = ArabicLocale.context();
        Map<String, UiTextUpdates.Patch> current = context == null
                ? Collections.emptyMap()
                : ArabicUiTextState.current(context);
        if (current != observed) {
            observed = current;
            cache.clear();
        }
        return current;
    }

    private static String resolvedCopy(String source) {
        UiTextUpdates.Patch patch = state().get(UiTextUpdates.key(ArControl.source(source)));
        return patch == null ? null : patch.value;
    }

    /**
     * Precedence: a replacement from UiTextOriginal244 wins and uses the catalog form, then a
     * remote patch, then the cache, then a fresh catalog lookup. Patched results are not cached,
     * so they always follow the current state.
     */
    static String text(String source) {
        if (source == null) {
            return "";
        }
        if (!ArabicLocale.enabled()) {
            return source;
        }
        String remote = resolvedCopy(source);
        if (UiTextOriginal244.replacement(ArabicLocale.context(), true, source, remote) != null) {
            return remember(source, digits(ArabicCatalog.fragments(source)));
        }
        if (remote != null) {
            return remember(source, digits(remote));
        }
        Map<String, String> cached = cache;
        String value = cached.get(source);
        if (value != null) {
            return remember(source, value);
        }
        value = digits(ArabicCatalog.fragments(source));
        cached.put(source, value);
        return remember(source, value);
    }

    /**
     * If a different source already produced the same shown text, the alias becomes "" and stays
     * that way. For example, "A" and "B" both rendering "X" make original() return "X" itself.
     */
    private static String remember(String source, String shown) {
        synchronized (aliases) {
            String previous = aliases.get(shown);
            aliases.put(shown, previous == null || previous.equals(source) ? source : "");
            return shown;
        }
    }

    /**
     * Marker span; it is matched by object identity, so only spans set through trustedText()
     * count.
     */
    private static final Object TRUSTED = new Object();

    /**
     * getSpanStart returns -1 when the marker is not attached.
     */
    static boolean isTrusted(CharSequence value) {
        return value instanceof Spanned
                && ((Spanned) value).getSpanStart(TRUSTED) >= 0;
    }

    static CharSequence trustedText(CharSequence input) {
        if (isTrusted(input)) {
            return input;
        }
        // Null becomes empty. The inclusive span also covers text inserted at either end.
        SpannableString trusted = new SpannableString(input == null ? "" : input);
        trusted.setSpan(TRUSTED, 0, trusted.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return trusted;
    }

    static CharSequence text(CharSequence source) {
        return isTrusted(source) ? source : (source == null ? "" : text(source.toString()));
    }

    // Turns Persian digits into Arabic-Indic digits.
    static String digits(String value) {
        // The string is copied lazily, only when the first Persian digit is found; a value with no
        // such digits is returned as the same object. Each digit keeps its offset within its
        // block, so U+06F3 becomes U+0663.
        StringBuilder out = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '\u06f0' && c <= '\u06f9') {
                if (out == null) {
                    out = new StringBuilder(value);
                }
                out.setCharAt(i, (char) (c - '\u06f0' + '\u0660'));
            }
        }
        return out == null ? value : out.toString();
    }

    static String original(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    static String original(TextView view, boolean hint, CharSequence value) {
        // Checks the view's own row first, used only if the displayed text still equals what was
        // last rendered. Otherwise it uses the global alias, and falls back to the shown text when
        // the alias is missing or ambiguous.
        String shown = original(value);
        Row row = (hint ? hints : labels).get(view);
        if (row != null && row.rendered.equals(shown)) {
            return row.source;
        }
        String resolved = aliases.get(shown);
        return resolved == null || resolved.isEmpty() ? shown : resolved;
    }

    static void setText(TextView view, CharSequence text) { set(view, false, text); }
    static void setText(TextView view, int resource) {
        view.setText(resource);
        if (ArabicLocale.enabled()) {
            set(view, false, view.getText());
        }
    }
    static void raw(TextView view, CharSequence text) {
        // Drops the label row so a stale source is not reused, and marks the text trusted so
        // apply() leaves it alone.
        labels.remove(view);
        view.setText(trustedText(text));
    }
    static String[] items(String[] values) {
        if (values == null) {
            return null;
        }
        String[] localized = values.clone();
        for (int i = 0; i < localized.length; i++) {
            localized[i] = text(localized[i]);
        }
        return localized;
    }
    static CharSequence[] items(CharSequence[] values) {
        if (values == null) { return null; }
        CharSequence[] localized = values.clone();
        for (int i = 0; i < localized.length; i++) { localized[i] = text(localized[i]); }
        return localized;
    }
    static int items(int resource) {
        return resource;
    }
    static int text(int resource) {
        return resource;
    }
    static void setHint(TextView view, CharSequence text) { set(view, true, text); }
    static void setHint(TextView view, int resource) {
        view.setHint(resource);
        if (ArabicLocale.enabled()) {
            set(view, true, view.getHint());
        }
    }

    private static void set(TextView view, boolean hint, CharSequence text) {
        // Passes through unchanged when the locale is off, for EditText text (the user's input),
        // and for trusted text.
        if (!ArabicLocale.enabled() || (!hint && view instanceof EditText)
                || isTrusted(text)) {
            if (hint) {
                view.setHint(text);
            } else {
                view.setText(text);
            }
            return;
        }
        String source = original(view, hint, text);
        String remote = resolvedCopy(source);
        // If the given text is itself the source, it is localized normally; otherwise it is
        // already displayed text, and only a remote patch can replace it.
        CharSequence localized = source.equals(original(text)) ? text(text) : (remote == null ? text : digits(remote));
        resolved(view, source, localized, hint);
    }

    static String display(String canonical, String shown) {
        // When a patch exists for the canonical source, `shown` is taken as already patched, so
        // only its digits are converted.
        return resolvedCopy(canonical) != null ? digits(shown) : text(shown);
    }

    static void resolved(TextView view, String source, CharSequence input, boolean hint) {
        // The row is recorded before the view is updated, so later original() calls can map this
        // rendering back to `source`.
        CharSequence text = shown(source, input);
        (hint ? hints : labels).put(view, new Row(source, text.toString()));
        if (hint) {
            view.setHint(text);
        } else {
            view.setText(text);
        }
    }

    /** What resolved shows for the input of this source. */
    static CharSequence shown(String source, CharSequence input) {
        // Trusted input is returned as is; otherwise a replacement from UiTextOriginal244 takes
        // priority over display().
        String replacement = isTrusted(input)
                ? null
                : UiTextOriginal244.replacement(ArabicLocale.context(), true, source, resolvedCopy(source));
        return isTrusted(input)
                ? input
                : (replacement != null
                ? digits(replacement)
                : display(source, input == null ? "" : input.toString()));
    }

    /**
     * Walks the view tree recursively. For an EditText only the hint is localized, and only when
     * localizing changes it. Other text views are skipped when they are font-only or trusted, and
     * are rewritten only if they have no window values and the localized text differs, which
     * avoids redundant setText calls. Content descriptions are localized as well.
     */
    static void apply(View root) {
        if (!ArabicLocale.enabled()) {
            return;
        }
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            if (view instanceof EditText) {
                CharSequence hint = view.getHint();
                if (hint != null && !text(hint).toString().contentEquals(hint)) {
                    set(view, true, hint);
                }
            } else if (
                    !UiTextWindows.fontOnly(view) && !isTrusted(view.getText())) {
                CharSequence view_text = view.getText();
                String source = original(view, false, view_text);
                String localized = text(source);
                String replacement = UiTextOriginal244.replacement(ArabicLocale.context(), true, source, resolvedCopy(source));
                if (replacement != null) {
                    localized = digits(replacement);
                }
                if (UiTextWindows.values(view).isEmpty() && (
                        view_text == null || !localized.contentEquals(view_text))) {
                    resolved(view, source, localized, false);
                }
            }
            CharSequence description = view.getContentDescription();
            if (description != null) {
                String accessible = text(description).toString();
                if (!accessible.contentEquals(description)) {
                    view.setContentDescription(accessible);
                }
            }
        }
        // Font pass: an EditText uses its hint as the stable text. Trusted text is sized only when
        // liveFont() registered a source for the view.
        if (root instanceof TextView) {
            TextView font_view = (TextView) root;
            boolean hint = font_view instanceof EditText;
            CharSequence stable = hint ? font_view.getHint() : font_view.getText();
            String original = liveSources.get(font_view);
            if (stable != null && (!isTrusted(stable) || original != null)
                    && UiTextWindows.ignored(font_view)) {
                applyFont(font_view, original == null
                        ? original(font_view, hint, stable) : original);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i));
            }
        }
    }

    static float originalSize(String source, float fallback) {
        // originalDefault returning the key unchanged means no bundled size exists. A stored value
        // that parses to 0 or fails to parse also yields the fallback.
        String bundled = "@ui-font-v1:" + UiTextUpdates.key(source);
        String stored = ArabicCatalog.originalDefault(bundled);
        if (stored.equals(bundled)) {
            return fallback;
        }
        try {
            int value = UiFontUpdates.parse(stored);
            return value == 0 ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A patched size is used first, then the bundled default. When neither exists, a view this
     * code resized earlier gets its saved size and auto-size settings back. A patch that fails to
     * parse leaves the view untouched.
     */
    private static void applyFont(TextView view, String source) {
        if (source.isEmpty()) {
            return;
        }
        UiTextUpdates.Patch patch = state().get(UiTextUpdates.key(
                ArControl.fontSource(source)));
        // Captured on the first visit, before any change, so it holds the view's own settings.
        FontRow row = fonts.get(view);
        if (row == null) {
            row = new FontRow(view);
            fonts.put(view, row);
        }
        int value = 0;
        if (patch != null) {
            try {
                value = UiFontUpdates.parse(patch.value);
            } catch (Exception ignored) {
                return;
            }
        }
        if (value == 0) {
            value = Math.round(originalSize(source, 0f));
        }
        if (value == 0) {
            if (row.applied) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, row.size);
                if (row.type == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
                    view.setAutoSizeTextTypeUniformWithConfiguration(
                            row.min, row.max, row.step, TypedValue.COMPLEX_UNIT_PX);
                }
                row.applied = false;
            }
            return;
        }
        // Auto-sizing would override a fixed size, so it is switched off first.
        if (view.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
            view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        }
        // Sizes are compared in pixels; a size of 18 at scaledDensity 2 is 36px, and setTextSize
        // runs only if the current size differs by more than 0.1px.
        float pixels = value * view.getResources()
                .getDisplayMetrics().scaledDensity;
        if (Math.abs(view.getTextSize() - pixels) > .1f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
        }
        row.applied = true;
    }

    private static final WeakHashMap<TextView, FontRow> fonts =
            new WeakHashMap<>();

    /**
     * Size is stored in sp (pixels divided by scaledDensity), while the auto-size bounds stay in
     * pixels to match the COMPLEX_UNIT_PX restore call.
     */
    private static final class FontRow {
        final float size;
        final int type;
        final int min;
        final int max;
        final int step;
        boolean applied;

        FontRow(TextView view) {
            size = view.getTextSize()
                    / view.getResources().getDisplayMetrics().scaledDensity;
            type = view.getAutoSizeTextType();
            min = view.getAutoSizeMinTextSize();
            max = view.getAutoSizeMaxTextSize();
            step = view.getAutoSizeStepGranularity();
        }
    }

    private static final class Row {
        final String source;
        final String rendered;
        Row(String source, String rendered) {
            this.source = source;
            this.rendered = rendered;
        }
    }
}
