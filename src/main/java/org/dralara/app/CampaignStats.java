/*
 * Shows two campaign figures side by side in right-to-left order: the contribution total, from two
 * cent amounts summed in BigInteger, and the member count. update() converts the raw values
 * through format() into a Formatted with an exact, a grouped and a floored short form, and hands
 * each result to a Metric. Each Metric's onMeasure decides between the grouped and the short form,
 * based on whether the grouped text fits at 20sp, and then shrinks the font sizes step by step
 * until label and amount fit the box. The exact value always stays in the content description.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Public campaign totals strip: the contribution total (actual + pending cents) and the member
 * count, side by side in right-to-left order. Amounts stay exact and grouped while they fit at a
 * readable 20sp; otherwise a floored short form with a Persian unit is shown and the exact value
 * stays in the accessibility text.
 */
final class CampaignStats extends ViewGroup {
    static final String[] LABELS = {"مبلغ همراهی", "کل همراهان"};
    private static final String[] UNITS = {
        "هزار", "میلیون", "میلیارد", "هزار میلیارد", "میلیون میلیارد", "میلیارد میلیارد"
    };
    private static final BigInteger THOUSAND = BigInteger.valueOf(1000);

    /** Lossless forms of one figure: the short form (value + unit), exact plain and grouped full. */
    static final class Formatted {
        final boolean approximate;
        final String value, unit, exact, full;

        Formatted(boolean approximate, String value, String unit, String exact, String full) {
            this.approximate = approximate;
            this.value = value;
            this.unit = unit;
            this.exact = exact;
            this.full = full;
        }
    }

    private final Metric[] metrics = new Metric[2];
    private final boolean linked;
    /**
     * The last values shown; filled stays false until the first update, so the constructor's call
     * always fills the metrics.
     */
    private long centsA, centsB, members, groups;
    private boolean filled;

    CampaignStats(Context context, long centsA, long centsB, long memberCount, long groupCount,
            boolean linked, Runnable openAll) {
        super(context);
        this.linked = linked;
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // A transparent container; each metric carries its own rounded indicator.
        setBackground(new ColorDrawable(0));
        for (int index = 0; index < metrics.length; index++) {
            metrics[index] = new Metric(context, index, openAll);
            addView(metrics[index]);
        }
        update(centsA, centsB, memberCount, groupCount);
    }

    /** Unchanged values keep the fields and their text instances untouched. */
    void update(long centsA, long centsB, long memberCount, long groupCount) {
        if (filled && centsA == this.centsA && centsB == this.centsB && memberCount == members
                && groupCount == groups) return;
        filled = true;
        this.centsA = centsA;
        this.centsB = centsB;
        members = memberCount;
        groups = groupCount;
        metrics[0].set(contributionValue(centsA, centsB));
        metrics[1].set(countValue(memberCount));
        requestLayout();
    }

    static String exactMoney(long cents) {
        // Example: 12345 cents gives "$123.45" and 5 gives "$0.05".
        return "$" + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static String groupedMoney(long cents) {
        return "$" + group(BigDecimal.valueOf(cents, 2).toPlainString());
    }

    static String groupedCount(long count) {
        return group(Long.toString(count));
    }

    static Formatted moneyValue(long cents) {
        return format(BigInteger.valueOf(cents), true);
    }

    static Formatted countValue(long count) {
        return format(BigInteger.valueOf(count), false);
    }

    /** Sums in BigInteger, so two maximal longs do not wrap around. */
    static Formatted contributionValue(long centsA, long centsB) {
        return format(BigInteger.valueOf(centsA).add(BigInteger.valueOf(centsB)), true);
    }

    /**
     * Money is given in cents. From 1,000 (dollars or members) the short form uses the largest unit
     * not above the value and truncates to two decimals, so it never rounds up into a larger amount
     * or the next unit: 1,239,999,999.99 gives 1.23 میلیارد and 999,999,999,999 gives 999.99.
     */
    private static Formatted format(BigInteger amount, boolean money) {
        BigDecimal value = new BigDecimal(amount, money ? 2 : 0);
        String prefix = money ? "$" : "";
        String exact = prefix + value.toPlainString();
        String full = prefix + group(value.toPlainString());
        // Unit selection uses the whole part of the absolute value, so negative figures get the
        // same unit as positive ones.
        BigInteger whole = value.abs().toBigInteger();
        int unit = -1;
        // Example: whole 1,239,999,999 passes 10^3, 10^6 and 10^9, so unit reaches 2 (میلیارد).
        // The loop stops at the last unit, so larger values stay in that unit.
        for (BigInteger step = THOUSAND; unit + 1 < UNITS.length && whole.compareTo(step) >= 0;
                step = step.multiply(THOUSAND)) unit++;
        // Below 1,000 the grouped full form is shown as is, not marked approximate and without a
        // unit.
        if (unit < 0) return new Formatted(false, full, "", exact, full);
        // Example: 1,239,999,999.99 moved nine places left is 1.23999…, cut down to 1.23.
        // stripTrailingZeros turns 2.00 into 2, and toPlainString keeps the result out of exponent
        // notation.
        BigDecimal scaled = value.movePointLeft(3 * (unit + 1)).setScale(2, RoundingMode.DOWN)
                .stripTrailingZeros();
        return new Formatted(true, "≈" + prefix + scaled.toPlainString(), UNITS[unit], exact, full);
    }

    /** Inserts a comma every three integer digits of a plain decimal string. */
    private static String group(String plain) {
        int start = plain.startsWith("-") ? 1 : 0;
        int point = plain.indexOf('.');
        int end = point < 0 ? plain.length() : point;
        StringBuilder out = new StringBuilder(plain.substring(0, start));
        for (int index = start; index < end; index++) {
            // Adds a comma wherever the number of digits still to come is a multiple of three:
            // "-1234567.89" becomes "-1,234,567.89". Only the part before the point is grouped.
            if (index > start && (end - index) % 3 == 0) out.append(',');
            out.append(plain.charAt(index));
        }
        return out.append(plain.substring(end)).toString();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no width limit the strip assumes 320dp.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
            ? dp(320) : MeasureSpec.getSize(widthSpec);
        // The strip keeps its 88dp design height; a smaller bound shrinks the text instead.
        int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
            ? MeasureSpec.getSize(heightSpec)
            : MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST
                ? Math.min(dp(88), MeasureSpec.getSize(heightSpec)) : dp(88);
        // Each metric gets half the width minus an 8dp gap between them.
        int side = Math.max(0, (width - dp(8)) / 2);
        for (Metric metric : metrics) {
            metric.measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // Metric 0 (the contribution total) takes the right side and metric 1 the left.
        Metric first = metrics[0], second = metrics[1];
        first.layout(width - first.getMeasuredWidth(), 0, width, first.getMeasuredHeight());
        second.layout(0, 0, second.getMeasuredWidth(), second.getMeasuredHeight());
    }

    /** One statistic: label above, the LTR amount with its unit on the amount's left. */
    private final class Metric extends ViewGroup {
        final int index;
        final TextView label, amount, unit;
        Formatted formatted;
        boolean shortened;

        Metric(Context context, int index, Runnable openAll) {
            super(context);
            this.index = index;
            setLayoutDirection(LAYOUT_DIRECTION_RTL);
            GradientDrawable plate = new GradientDrawable();
            plate.setColor(0x2A0F2A22);
            plate.setCornerRadius(dp(12));
            // The border is brighter when the strip is linked.
            plate.setStroke(Math.max(1, dp(1)), linked ? 0x6657C79B : 0x3DB9D9C6);
            setBackground(plate);
            label = text(context, false, 0xFFB9D9C6);
            ArabicText.setText(label, LABELS[index]);
            label.setGravity(Gravity.RIGHT | Gravity.TOP);
            label.setTextDirection(TEXT_DIRECTION_RTL);
            amount = text(context, true, 0xFFFFFFFF);
            amount.setSingleLine(true);
            amount.setHorizontallyScrolling(false);
            amount.setTextDirection(TEXT_DIRECTION_LTR);
            amount.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            unit = text(context, false, 0xFFB9D9C6);
            unit.setSingleLine(true);
            unit.setHorizontallyScrolling(false);
            unit.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            unit.setVisibility(GONE);
            addView(label);
            addView(amount);
            addView(unit);
            setClickable(true);
            setFocusable(true);
            setOnClickListener(view -> {
                if (openAll != null) openAll.run();
            });
        }

        private TextView text(Context context, boolean bold, int color) {
            TextView view = new TextView(context);
            view.setTypeface(AppTypography.font(context, bold));
            view.setTextColor(color);
            view.setIncludeFontPadding(false);
            view.setPadding(0, 0, 0, 0);
            view.setEllipsize(null);
            view.setHorizontallyScrolling(false);
            // The text views are hidden from accessibility; the Metric's own content description
            // carries the label and the exact value.
            view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            return view;
        }

        void set(Formatted value) {
            formatted = value;
            // Keeps the short form only if it was already in use and the new value has one.
            // onMeasure then decides again from the actual width.
            show(shortened && value.approximate);
        }

        /** Changes text, visibility and description only when they actually differ. */
        private void show(boolean shortForm) {
            shortened = shortForm;
            String shown = shortForm ? formatted.value : formatted.full;
            if (!shown.contentEquals(amount.getText())) ArabicText.raw(amount, shown);
            if (shortForm && !formatted.unit.contentEquals(unit.getText())) {
                ArabicText.setText(unit, formatted.unit);
            }
            int visibility = shortForm ? VISIBLE : GONE;
            if (unit.getVisibility() != visibility) unit.setVisibility(visibility);
            String description = ArabicText.text(LABELS[index]) + ": " + formatted.exact
                + (shortForm ? "؛ نمایش تقریبی " + amount.getText() + " " + unit.getText() : "");
            if (!description.contentEquals(getContentDescription() == null ? ""
                    : getContentDescription())) setContentDescription(description);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            int inner = Math.max(1, width - 2 * dp(10));
            int innerHeight = Math.max(1, height - 2 * dp(7));
            float scaled = getResources().getDisplayMetrics().scaledDensity;
            // The full grouped figure stays whenever it fits the field at 20sp with 2dp to spare;
            // only a larger figure switches to its unit form.
            Paint probe = new Paint(amount.getPaint());
            probe.setTextSize(20 * scaled);
            // The short form is used only when a short form exists and the grouped text at 20sp,
            // plus 2dp, is wider than the box's inner width.
            show(formatted.approximate && probe.measureText(formatted.full) + dp(2) > inner);
            // A size published from the text laboratory stays on the label; only the built-in 11sp
            // is fitted.
            int published = UiFontUpdates.size(getContext(), LABELS[index]);
            float labelSize = (published == 0 ? 11 : published) * scaled, amountSize = 20 * scaled, unitSize = 11 * scaled;
            // Shrinks at most 40 times, by 8% or 6% each time, and stops early once the amount
            // would be under 6dp. Example: 20sp shrunk by 0.92 four times is about 14.3sp.
            for (int attempt = 0; attempt < 40; attempt++) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, amountSize);
                unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                label.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY), unspecified);
                amount.measure(unspecified, unspecified);
                unit.measure(unspecified, unspecified);
                int row = amount.getMeasuredWidth()
                    + (shortened ? dp(4) + unit.getMeasuredWidth() : 0);
                // A published label size is never shrunk, so its line count does not count against
                // the fit; the built-in size must stay within two lines.
                boolean labelFits = published != 0 || label.getLayout() == null || label.getLayout().getLineCount() <= 2;
                boolean fits = row <= inner && labelFits && label.getMeasuredHeight() + dp(2)
                    + Math.max(amount.getMeasuredHeight(), unit.getMeasuredHeight()) <= innerHeight;
                if (fits || amountSize < dp(6)) break;
                // A row too wide shrinks the amount, a third label line shrinks the label, and a
                // short height shrinks both.
                if (row > inner) amountSize *= .92f;
                else if (!labelFits) labelSize *= .92f;
                else {
                    amountSize *= .94f;
                    if (published == 0) labelSize = Math.max(dp(6), labelSize * .94f);
                }
                // The unit stays at 11sp or 55% of the amount, whichever is smaller.
                unitSize = Math.min(11 * scaled, amountSize * .55f);
            }
            // The unit shares the amount's row and height.
            unit.measure(MeasureSpec.makeMeasureSpec(unit.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(amount.getMeasuredHeight(), MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, height = bottom - top, pad = dp(10);
            int block = label.getMeasuredHeight() + dp(2) + amount.getMeasuredHeight();
            // Centres the label-and-amount block vertically, and pins it to the top if it is
            // taller than the box.
            int y = Math.max(0, (height - block) / 2);
            label.layout(pad, y, width - pad, y + label.getMeasuredHeight());
            y += label.getMeasuredHeight() + dp(2);
            // The amount sits against the right padding, whatever its width.
            int amountRight = width - pad;
            amount.layout(amountRight - amount.getMeasuredWidth(), y, amountRight,
                y + amount.getMeasuredHeight());
            if (unit.getVisibility() != GONE) {
                // The unit sits 4dp to the left of the amount's measured left edge.
                int unitRight = amount.getLeft() - dp(4);
                unit.layout(unitRight - unit.getMeasuredWidth(), y, unitRight,
                    y + amount.getMeasuredHeight());
            }
        }
    }
}
