/*
 * Provides a font-size stepper for one text key: minus and plus buttons around a readout, plus a
 * reset button. Every button changes selected, sets changed and calls refresh. refresh applies the
 * size to the caller's preview TextView and updates the readout and button states. selected is 0
 * for the default size, or an explicit sp size; value returns it as a string. The starting
 * selection and revision come from UiFontUpdates for the original key.
 */
package org.dralara.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Font size stepper with a live preview; a selection of zero means the default size. */
final class FontSizeControl extends LinearLayout {
    final String original;
    final TextView preview;
    final TextView minus;
    final TextView plus;
    final TextView reset;
    final TextView readout;
    final float defaultSp;
    final long revision;
    final int minSize;
    final int maxSize;
    int selected;
    boolean changed;

    FontSizeControl(Context context, String original, TextView preview, float defaultSp) {
        // Uses the widest allowed range, 8 to 40 sp.
        this(context, original, preview, defaultSp, 8, 40);
    }

    FontSizeControl(Context context, String original, TextView preview, float defaultSp,
                    int minimumSize, int maximumSize) {
        super(context);
        this.original = original;
        this.preview = preview;
        // Caller bounds can only narrow 8..40: for example, 10..60 becomes 10..40, while 30..20
        // throws.
        minSize = Math.max(8, minimumSize);
        maxSize = Math.min(40, maximumSize);
        if (minSize > maxSize) throw new IllegalArgumentException("font bounds");
        // The default is clamped into the bounds; for example, 6 with bounds 8..40 becomes 8.
        this.defaultSp = Math.max(minSize, Math.min(maxSize, defaultSp));
        revision = UiFontUpdates.revision(context, original);
        // The stored size is taken as is; step clamps it on the first press.
        selected = UiFontUpdates.size(context, original);
        setOrientation(VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));
        setTag("font-size-control");

        LinearLayout adjusters = new LinearLayout(context);
        // The row is left-to-right inside the right-to-left control, so minus stays on the left
        // and plus on the right.
        adjusters.setGravity(Gravity.CENTER); adjusters.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        minus = action("\u2212", "font-size-minus", () -> step(-1));
        plus = action("+", "font-size-plus", () -> step(1));
        readout = label("", 13); readout.setTag("font-size-readout");
        readout.setTextDirection(TEXT_DIRECTION_RTL);
        readout.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        adjusters.addView(minus, new LayoutParams(dpToPx(48), dpToPx(48)));
        adjusters.addView(readout, new LayoutParams(0, dpToPx(48), 1f));
        adjusters.addView(plus, new LayoutParams(dpToPx(48), dpToPx(48)));
        addView(adjusters, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        reset = action("\u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0627\u0648\u0644\u06cc\u0647", "font-size-reset", () -> {
            selected = 0; changed = true; refresh();
        });
        addView(reset, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(44)));
        refresh();
    }

    /**
     * Rounds dp times density; for example, 48 dp at density 2.75 gives 132 px.
     */
    int dpToPx(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView label(String text, int spSize) {
        TextView view = new TextView(getContext()); OwnerUi237.setText(view, text);
        view.setTextSize(spSize); view.setTypeface(AppTypography.font(getContext(), true));
        view.setTextColor(0xFF256AA2); view.setGravity(Gravity.CENTER);
        view.setMaxLines(2); return view;
    }

    TextView action(String text, String tag, Runnable onClick) {
        TextView view = label(text, 17); view.setTag(tag);
        view.setBackground(CommunityTheme.plate(getContext(), 0xFFE4F1EA));
        view.setOnClickListener(ignored -> onClick.run()); view.setFocusable(true);
        return view;
    }

    void step(int direction) {
        // From the default, stepping starts at the rounded default: with defaultSp 14.6, plus
        // gives 15 + 1 = 16. After any step, selected is never 0 again unless reset is pressed.
        int base = selected == 0 ? Math.round(defaultSp) : selected;
        // The result is clamped, so plus at 40 keeps 40.
        selected = Math.max(minSize, Math.min(maxSize, base + direction));
        changed = true; refresh();
    }

    void refresh() {
        // While the default is selected, the preview uses the unrounded defaultSp.
        float previewSize = selected == 0 ? defaultSp : selected;
        // Auto-size is switched off first because an auto-sizing TextView ignores setTextSize.
        preview.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        preview.setTextSize(previewSize);
        OwnerUi237.setText(readout, "\u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0641\u0648\u0646\u062a: " + (selected == 0
                ? "\u0627\u0648\u0644\u06cc\u0647 (" + Math.round(previewSize) + ")" : Integer.toString(selected)));
        // Enabling follows the shown size: a default of 8 with a minimum of 8 disables minus even
        // while selected is 0.
        minus.setEnabled(previewSize > minSize); plus.setEnabled(previewSize < maxSize);
        minus.setAlpha(minus.isEnabled() ? 1f : .4f); plus.setAlpha(plus.isEnabled() ? 1f : .4f);
    }

    String value() { return Integer.toString(selected); }

}
