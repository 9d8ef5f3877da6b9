/*
 * Resolves per-text font sizes in sp, where 0 means no override: an update patch under the text's
 * font control key wins, otherwise the catalog default applies. effective supplies a size for
 * canvas drawing, and apply pushes it onto a TextView, restoring the binding's base size and
 * auto-size settings once an override is removed.
 */
package org.dralara.app;

import android.content.Context;
import android.widget.TextView;

import java.io.IOException;

final class UiFontUpdates {
    static final String PREFIX = "@ui-ar-v1:font:";
    static final int MIN = 8;
    static final int MAX = 40;

    static String source(String text) {
        return ArControl.fontSource(text);
    }

    static boolean control(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    static int parse(String value) throws IOException {
        // The pattern admits only 0 or one or two digits without a leading zero, so "08" and "100"
        // fail here; nonzero values must then lie in 8 to 40, so "7" fails on range.
        if (value == null || !value.matches("0|[1-9][0-9]?")) {
            throw new IOException("\u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0641\u0648\u0646\u062a \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        }
        int size = Integer.parseInt(value);
        if (size != 0 && (size < MIN || size > MAX)) {
            throw new IOException("\u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0641\u0648\u0646\u062a \u0628\u0627\u06cc\u062f \u0628\u06cc\u0646 \u06f8 \u0648 \u06f4\u06f0 \u0628\u0627\u0634\u062f.");
        }
        return size;
    }

    static int size(Context context, String text) {
        UiTextUpdates.Patch patch =
                UiTextUpdates.current(context).get(UiTextUpdates.key(source(text)));
        // No patch, or a patch of 0, falls back to the catalog; a patch that fails to parse yields
        // 0, meaning no override at all.
        if (patch == null) return originalSize(context, text);
        try {
            int size = parse(patch.value);
            return size == 0 ? originalSize(context, text) : size;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static int originalSize(Context context, String text) {
        ArabicCatalog.initialize(context);
        String defaultKey = "@ui-font-v1:" + UiTextUpdates.key(text);
        String value = ArabicCatalog.originalDefault(defaultKey);
        // The catalog returns the key itself when it has no entry, which is treated as no default.
        if (value.equals(defaultKey)) return 0;
        try { return parse(value); } catch (Exception ignored) { return 0; }
    }

    static long revision(Context context, String text) {
        return UiTextUpdates.revision(context, source(text));
    }

    static float effective(Context context, String text, float fallbackSp) {
        int size = size(context, text);
        return size == 0 ? fallbackSp : size;
    }

    static void apply(TextView view, UiTextWindows.Binding binding) {
        int size = size(view.getContext(), binding.source);
        if (ReadyCountFit243.apply(view, binding.source, size)) {
            binding.fontApplied = size != 0;
            return;
        }
        // Without an override the view is reset only if an earlier call applied a font, so views
        // never touched keep their own size.
        if (size == 0) {
            if (binding.fontApplied) {
                view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, binding.baseSp);
                if (binding.autoType == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    view.setAutoSizeTextTypeUniformWithConfiguration(
                            binding.autoMin, binding.autoMax, binding.autoStep,
                            android.util.TypedValue.COMPLEX_UNIT_PX);
                binding.fontApplied = false;
            }
            return;
        }
        if (view.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE)
            view.setAutoSizeTextTypeWithDefaults(
                    TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        float targetPx = size * view.getResources().getDisplayMetrics().scaledDensity;
        // Compares pixels with a 0.1 px tolerance, e.g. 20 sp at density 2 is 40 px, so an
        // unchanged size skips setTextSize.
        if (Math.abs(view.getTextSize() - targetPx) > 0.1f)
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size);
        binding.fontApplied = true;
    }
}
