/*
 * Drives the CampaignStats summary view through static formatting checks and then through real
 * measure and layout passes on the main thread, throwing an Exception with a message at the first
 * failed condition. run moves the work to the UI thread. layouts runs formatting and
 * dynamicFormatting first, then loops over font scales, widths, link states and amount rows, and
 * verify measures, lays out and inspects both metric children for each case. Each metric is
 * treated as a ViewGroup whose children 0, 1 and 2 are the label, amount and unit TextViews. The
 * click counter is a one-element array so the listener lambda can increment it and verify can read
 * it back.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Device checks for exact, responsive, non-overlapping public campaign statistics. */
final class CampaignStatsTests {
    /**
     * Runs the checks on the main thread, posting them there and waiting up to
     * 30 seconds when called from another thread.
     */
    static void run(Context base) throws Exception {
        // Views must be built and measured on the main looper, so a caller already on it runs the
        // checks inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            layouts(base);
        } else {
            // The FutureTask carries either a null result or the thrown check failure back to the
            // background caller.
            FutureTask<Void> task = new FutureTask<>(() -> {
                layouts(base);
                return null;
            });
            // post returns false when the main looper cannot accept messages, for example while
            // quitting, so this fails at once instead of waiting out the timeout for a task that
            // will never run.
            if (!new Handler(Looper.getMainLooper()).post(task)) {
                throw new Exception("Campaign statistics checks could not reach the UI thread");
            }
            // get rethrows a check failure wrapped in ExecutionException and throws
            // TimeoutException if the UI thread takes longer than 30 seconds.
            task.get(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs every check that needs a Context, in order; the first failure throws, so later cases
     * are skipped.
     */
    private static void layouts(Context base) throws Exception {
        formatting();
        // Worked number: 2 × 9223372036854775807 = 18446744073709551614 cents, which is past the
        // long range, so the sum must be computed in wider arithmetic to read
        // $184467440737095516.14.
        check(CampaignStats.contributionValue(Long.MAX_VALUE, Long.MAX_VALUE).exact
                .equals("$184467440737095516.14"),
                "Unified total must not overflow integer cents");
        // 1234 + 5678 = 6912 cents, shown as $69.12.
        check(CampaignStats.contributionValue(1234L, 5678L).exact.equals("$69.12"),
                "Unified total combines both categories exactly");
        dynamicFormatting(base);
        // Each row feeds the constructor's four amounts in order; verify expects metric 0 to show
        // row[0] + row[1] as cents and metric 1 to show row[2]. Rows run from tiny values past
        // thousand, million and billion sizes up to Long.MAX_VALUE.
        long[][] amounts = {
            {0L, 1L, 10L, 1L},
            {1234L, 99999L, 1_000_000_000L, 1_000_000L},
            {100_000L, 100_000_000L, 1_000_000L, 1_000L},
            {100_000_000L, 12_345_678_901_234L, 123_456_789L, 999_999L},
            {120_000_000_000L, 99_999_999_999_999L, 999_999_999_999L, 1_000_000_000L},
            {Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE}
        };
        // 3 font scales × 3 widths × 2 link states × 6 rows give 108 cases, each with a freshly
        // built view.
        for (float scale : new float[] {1f, 1.3f, 1.5f}) {
            for (int width : new int[] {270, 320, 360}) {
                for (boolean linked : new boolean[] {true, false}) {
                    for (long[] value : amounts) {
                        // Copying the current configuration and changing only fontScale keeps
                        // density and locale, so sp text sizes grow while dp sizes stay fixed.
                        Configuration config = new Configuration(base.getResources().getConfiguration());
                        config.fontScale = scale;
                        Context context = base.createConfigurationContext(config);
                        int[] clicks = {0};
                        CampaignStats stats = new CampaignStats(context, value[0], value[1],
                                value[2], value[3], linked, () -> clicks[0]++);
                        // Widths are given in dp and converted to pixels; for example 320dp at
                        // density 2.0 is 640px.
                        int px = Math.round(width
                                * context.getResources().getDisplayMetrics().density);
                        verify(stats, value, px, View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), clicks);
                        // Only at font scale 1 is the height pinned to exactly 88dp; larger scales
                        // may grow under an unspecified height but must still fit the bounded pass
                        // below.
                        if (scale == 1f) {
                            check(stats.getMeasuredHeight() == Math.round(88
                                    * context.getResources().getDisplayMetrics().density),
                                    "Readable campaign statistics must preserve their 88dp baseline height in every stage");
                        }
                        // A second pass capped at 88dp checks that the same content still fits a
                        // bounded height without clipping.
                        verify(stats, value, px, View.MeasureSpec.makeMeasureSpec(Math.round(
                                88 * context.getResources().getDisplayMetrics().density),
                                View.MeasureSpec.AT_MOST), clicks);
                        // The first metric's view and its amount CharSequence are captured so
                        // reference equality can show whether update rebuilt or re-set them.
                        View metric = stats.getChildAt(0);
                        TextView amount = (TextView) ((ViewGroup) metric).getChildAt(1);
                        CharSequence amountText = amount.getText();
                        stats.update(value[0], value[1], value[2], value[3]);
                        // == compares identity, not text, so an update with the same four values
                        // must leave both the child view and the text object untouched.
                        check(stats.getChildAt(0) == metric
                                && ((TextView) ((ViewGroup) metric).getChildAt(1))
                                        .getText() == amountText,
                                "Unchanged statistics must preserve their native fields and text");
                        // Switching to small values then rechecks the same view after an in-place
                        // update, with an unspecified height.
                        stats.update(1234L, 0L, 42L, 5L);
                        verify(stats, new long[] {1234L, 0L, 42L, 5L}, px,
                                View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), clicks);
                    }
                }
            }
        }
    }

    /**
     * Checks the static formatters: value is the displayed text, unit the separate unit word,
     * exact the ungrouped lossless text and full the grouped form.
     */
    private static void formatting() throws Exception {
        // 1, 99 and 100 cents cover the step where the dollar part goes from zero to one while the
        // cents keep two digits.
        check(CampaignStats.exactMoney(1).equals("$0.01")
                && CampaignStats.exactMoney(99).equals("$0.99")
                && CampaignStats.exactMoney(100).equals("$1.00"),
                "Exact money must preserve every cent");
        // Long.MAX_VALUE cents is 92233720368547758.07 dollars, more digits than a double holds
        // exactly, so formatting must stay in integer arithmetic.
        check(CampaignStats.exactMoney(Long.MAX_VALUE).equals("$92233720368547758.07"),
                "Maximum money must not pass through floating-point rounding");
        // Long.MIN_VALUE has no positive long counterpart, so negating it would overflow; the
        // expected text puts the sign after the dollar sign.
        check(CampaignStats.exactMoney(Long.MIN_VALUE).equals("$-92233720368547758.08"),
                "Minimum signed money must not overflow while taking an absolute value");
        // 123456789 cents is $1,234,567.89 with commas only in the whole-dollar part, while the
        // count groups all nine digits.
        check(CampaignStats.groupedMoney(123_456_789L).equals("$1,234,567.89")
                && CampaignStats.groupedCount(123_456_789L).equals("123,456,789"),
                "Complete money and counts must group every three digits");
        check(CampaignStats.groupedMoney(Long.MAX_VALUE).equals("$92,233,720,368,547,758.07")
                && CampaignStats.groupedCount(Long.MIN_VALUE)
                        .equals("-9,223,372,036,854,775,808"),
                "Grouped maximum/minimum totals must retain all digits and cents");
        // 100000 cents is $1000.00, which shortens to ≈$1 with the thousand unit word while exact
        // keeps the ungrouped amount.
        CampaignStats.Formatted short_money = CampaignStats.moneyValue(100_000L);
        check(short_money.approximate && short_money.value.equals("≈$1")
                && short_money.unit.equals("هزار")
                && short_money.exact.equals("$1000.00"),
                "Short dollar totals must explicitly mark approximation and retain exact value");
        // 1000000000 shortens to ≈1 with the billion unit word, and exact stays the plain digits.
        CampaignStats.Formatted short_count = CampaignStats.countValue(1_000_000_000L);
        check(short_count.approximate && short_count.value.equals("≈1")
                && short_count.unit.equals("میلیارد")
                && short_count.exact.equals("1000000000"),
                "Billion-member count must have the correct unit and exact count");
        // 1234 cents is not shortened: no approximation mark and an empty unit.
        CampaignStats.Formatted exact = CampaignStats.moneyValue(1234L);
        check(!exact.approximate && exact.value.equals("$12.34") && exact.unit.isEmpty(),
                "Small dollars must remain complete and exact");
        // 120000000000 cents is $1,200,000,000.00, that is 1.2 billion dollars, so the .2 must
        // survive the shortening.
        CampaignStats.Formatted billion_fraction =
                CampaignStats.moneyValue(120_000_000_000L);
        check(billion_fraction.value.equals("≈$1.2")
                && billion_fraction.unit.equals("میلیارد")
                && billion_fraction.exact.equals("$1200000000.00"),
                "A fractional billion must retain its decimal part");
        // 123999999999 cents is $1,239,999,999.99; rounding to two decimals would give 1.24
        // billion, flooring gives ≈$1.23.
        CampaignStats.Formatted just_below_million_dollars =
                CampaignStats.moneyValue(123_999_999_999L);
        check(just_below_million_dollars.value.equals("≈$1.23")
                && just_below_million_dollars.unit.equals("میلیارد"),
                "Short money must floor to two decimals rather than round into another amount");
        // 999999999999 is 999.999999999 billion; flooring to two decimals gives 999.99 under the
        // billion unit instead of rounding up into the next unit.
        CampaignStats.Formatted near_trillion = CampaignStats.countValue(999_999_999_999L);
        check(near_trillion.value.equals("≈999.99")
                && near_trillion.unit.equals("میلیارد")
                && near_trillion.exact.equals("999999999999"),
                "A near-thousand billion must not turn into one trillion");
        // full is the grouped form with commas and a period, here $1,000.00, unlike the ungrouped
        // exact field.
        check(CampaignStats.moneyValue(100_000L).full.equals("$1,000.00"),
                "Grouped full money must use English thousands and decimal separators");
    }

    /**
     * Measures one view at 1.5x font at wide, narrow and wide widths to show that shortening
     * follows the available width and is undone when space returns.
     */
    private static void dynamicFormatting(Context base) throws Exception {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.5f;
        Context context = base.createConfigurationContext(config);
        float density = context.getResources().getDisplayMetrics().density;
        // The contribution is 100000 + 100000000 = 100100000 cents, $1,001,000.00; the count is
        // the third value, 1,000,000,000.
        long[] amounts = {100_000L, 100_000_000L, 1_000_000_000L, 1_000_000_000L};
        CampaignStats stats = new CampaignStats(context, amounts[0], amounts[1],
                amounts[2], amounts[3], true, () -> { });
        // 800dp leaves room for both grouped numbers, while 270dp matches the narrowest width used
        // in layouts.
        int wide = Math.round(800 * density);
        int narrow = Math.round(270 * density);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        stats.measure(View.MeasureSpec.makeMeasureSpec(wide, View.MeasureSpec.EXACTLY),
                unspecified);
        stats.layout(0, 0, wide, stats.getMeasuredHeight());
        String[] expected = {"$1,001,000.00", "1,000,000,000", "1,000,000,000"};
        // The count metric is kept so the last pass can prove the same view instance is reused
        // after resizing.
        View webStats = stats.getChildAt(1);
        // Only the first two expected strings are compared, one per metric.
        for (int index = 0; index < 2; index++) {
            ViewGroup metric = (ViewGroup) stats.getChildAt(index);
            check(((TextView) metric.getChildAt(1)).getText().toString().equals(expected[index])
                    && metric.getChildAt(2).getVisibility() == View.GONE,
                    "A complete grouped amount/count must stay exact when it fits");
        }

        stats.measure(View.MeasureSpec.makeMeasureSpec(narrow, View.MeasureSpec.EXACTLY),
                unspecified);
        stats.layout(0, 0, narrow, stats.getMeasuredHeight());
        // At 270dp and 1.5x scale the count metric must switch to its visible unit.
        check(((ViewGroup) stats.getChildAt(1)).getChildAt(2).getVisibility() == View.VISIBLE,
                "A narrow viewport must use a readable unit instead of forcing tiny full-money text");

        stats.measure(View.MeasureSpec.makeMeasureSpec(wide, View.MeasureSpec.EXACTLY),
                unspecified);
        stats.layout(0, 0, wide, stats.getMeasuredHeight());
        check(stats.getChildAt(1) == webStats
                && ((TextView) ((ViewGroup) webStats).getChildAt(1))
                        .getText().toString().equals(expected[1])
                && ((ViewGroup) webStats).getChildAt(2).getVisibility() == View.GONE,
                "A resized metric must return to its exact grouped value without stale unit or replaced view");
    }

    /**
     * Measures stats at an exact pixel width and the given height spec, lays it out at the origin,
     * then checks structure, text, fit, clicks and overlap for both metrics.
     */
    private static void verify(CampaignStats stats, long[] value, int widthPx,
            int heightSpec, int[] clicks) throws Exception {
        stats.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                heightSpec);
        int height = stats.getMeasuredHeight();
        stats.layout(0, 0, widthPx, height);
        check(stats.getChildCount() == 2,
                "One contribution total and one member count share the summary frame");
        // Only an AT_MOST spec gives a cap to compare against; under UNSPECIFIED the height is
        // free.
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.AT_MOST) {
            check(stats.getHeight() <= View.MeasureSpec.getSize(heightSpec),
                    "Statistics exceeded their fixed viewport");
        }
        for (int index = 0; index < 2; index++) {
            ViewGroup metric = (ViewGroup) stats.getChildAt(index);
            // Metric 0 adds the two contribution amounts as BigIntegers and scales by two digits,
            // so 1234 + 99999 = 101233 cents gives $1012.33; metric 1 expects the third value as
            // plain digits.
            String expected = index == 0
                    ? "$" + new BigDecimal(BigInteger.valueOf(value[0]).add(
                            BigInteger.valueOf(value[1])), 2).toPlainString()
                    : Long.toString(value[index + 1]);
            check(metric.getLeft() >= 0 && metric.getTop() >= 0
                            && metric.getRight() <= widthPx
                            && metric.getBottom() <= stats.getHeight(),
                    "A campaign metric is clipped");
            // The content description must carry the label and the ungrouped expected value even
            // when the visible text is shortened.
            check(metric.getContentDescription().toString().contains(CampaignStats.LABELS[index])
                            && metric.getContentDescription().toString().contains(expected),
                    "Each metric must expose the complete label and lossless amount/count");
            TextView label = (TextView) metric.getChildAt(0);
            TextView amount = (TextView) metric.getChildAt(1);
            TextView unit = (TextView) metric.getChildAt(2);
            check(metric.getBackground() != null && stats.getBackground() != null,
                    "Each statistic must have its own rounded indicator on a transparent container");
            // Line breaks in the label count as spaces, so wrapping is allowed but any other
            // change of wording fails.
            check(label.getText().toString().replace('\n', ' ').equals(CampaignStats.LABELS[index]),
                    "A campaign statistics label was shortened or changed");
            check(amount.getTextDirection() == View.TEXT_DIRECTION_LTR
                            && amount.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR,
                    "Dollar and count digits must keep a stable left-to-right order");
            if (unit.getVisibility() == View.VISIBLE) {
                check(amount.getText().toString().startsWith("≈")
                                && metric.getContentDescription().toString().contains("تقریبی"),
                        "A shortened metric must explicitly identify its approximation");
                CampaignStats.Formatted full = index == 0
                        ? CampaignStats.contributionValue(value[0], value[1])
                        : CampaignStats.countValue(value[index + 1]);
                // Copying the amount paint keeps its typeface; 20 times scaledDensity gives 20sp
                // in pixels at the current font scale.
                Paint fullPaint = new Paint(amount.getPaint());
                fullPaint.setTextSize(20 * stats.getResources()
                        .getDisplayMetrics().scaledDensity);
                // Shortening is accepted only when the full grouped text at 20sp plus 2dp of slack
                // is wider than the label column, so a number that fits at that size must be shown
                // in full.
                check(fullPaint.measureText(full.full)
                                + Math.round(2 * stats.getResources()
                                        .getDisplayMetrics().density)
                                > label.getWidth(),
                        "Statistics must not abbreviate a full grouped number that fits at a readable size");
            } else {
                // latinNumber drops the grouping commas so the shown text can equal the ungrouped
                // expected string, e.g. $1,012.33 becomes $1012.33.
                check(!amount.getText().toString().startsWith("≈")
                        && latinNumber(amount.getText().toString()).equals(expected),
                        "A complete metric must preserve every original digit, cent and prefix");
            }
            if (unit.getVisibility() == View.VISIBLE) {
                // Equal top and bottom place the unit on the amount's row, and its right edge must
                // lie left of the amount.
                check(unit.getTop() == amount.getTop()
                                && unit.getBottom() == amount.getBottom()
                                && unit.getRight() < amount.getLeft(),
                        "Statistics units must appear alongside their large number, not below it");
            }
            // Children 0 to 2 are label, amount and unit; hidden ones are skipped.
            for (int textIndex = 0; textIndex < 3; textIndex++) {
                TextView text = (TextView) metric.getChildAt(textIndex);
                if (text.getVisibility() != View.VISIBLE) {
                    continue;
                }
                Layout layout = text.getLayout();
                String diagnostics = " (width=" + widthPx + ", font="
                        + stats.getResources().getConfiguration().fontScale
                        + ", metric=" + index + ", text=" + text.getText()
                        + ", field=" + text.getWidth() + "x" + text.getHeight()
                        + ", textSize=" + text.getTextSize() + ")";
                check(text.getLeft() >= 0 && text.getTop() >= 0
                                && text.getRight() <= metric.getWidth()
                                && text.getBottom() <= metric.getHeight(),
                        "A statistics text field extends outside its metric" + diagnostics);
                // The last line must end at the text length so nothing is cut off; labels may use
                // two lines, amounts and units one.
                check(layout != null && layout.getLineEnd(layout.getLineCount() - 1)
                                == text.getText().length()
                                && layout.getLineCount() <= (textIndex == 0 ? 2 : 1),
                        "A full statistics label or number is hidden or wrapped" + diagnostics);
                // One pixel of tolerance covers rounding between the layout height and the view
                // height.
                check(layout.getHeight() <= text.getHeight() + 1,
                        "A full statistics text is vertically clipped" + diagnostics);
                for (int line = 0; line < layout.getLineCount(); line++) {
                    // A nonzero ellipsis count means characters were replaced; the 0.5px slack
                    // covers fractional line widths.
                    check(layout.getEllipsisCount(line) == 0
                                    && layout.getLineWidth(line) <= text.getWidth() + 0.5f,
                            "A full statistics text is truncated or horizontally clipped" + diagnostics);
                }
            }
            // performClick returns true only when a click listener ran, and the counter must rise
            // by exactly one.
            int before = clicks[0];
            check(metric.performClick() && clicks[0] == before + 1,
                    "Every campaign metric must open the complete statistics");
            Rect rect = new Rect(metric.getLeft(), metric.getTop(),
                    metric.getRight(), metric.getBottom());
            // Comparing each metric only with earlier ones checks every pair once; with two
            // metrics that is one comparison.
            for (int previous = 0; previous < index; previous++) {
                View other = stats.getChildAt(previous);
                check(!Rect.intersects(rect, new Rect(other.getLeft(), other.getTop(),
                                other.getRight(), other.getBottom())),
                        "Campaign metrics overlap");
            }
        }
        // Metric 0 must sit to the right of metric 1 with a gap and the same top, so the
        // contribution total leads in a right-to-left row.
        check(stats.getChildAt(0).getLeft() > stats.getChildAt(1).getLeft()
                        && stats.getChildAt(0).getTop() == stats.getChildAt(1).getTop()
                        && stats.getChildAt(1).getRight() < stats.getChildAt(0).getLeft(),
                "Summary columns must be separated and aligned with labels above numbers");
    }

    /**
     * Copies the text without its commas and keeps every other character, including the dollar
     * sign, minus sign and period.
     */
    private static String latinNumber(String value) {
        StringBuilder out = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == ',') {
                continue;
            }
            if (ch >= '0' && ch <= '9') {
                ch = (char) ch;
            } else if (ch == '.') {
                ch = '.';
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Throws a plain Exception carrying the message; when run was called off the main thread the
     * caller receives it wrapped in ExecutionException.
     */
    private static void check(boolean condition, String message) throws Exception {
        if (!condition) {
            throw new Exception(message);
        }
    }

    /**
     * The private constructor keeps this holder of static checks from being instantiated.
     */
    private CampaignStatsTests() {
    }
}
