/*
 * Builds a horizontal row of four equal-width stage items, each made of a drawn Marker above a
 * text label, from the parallel STEPS and NAMES arrays. Two values drive every visual state:
 * actual is the stage reached so far and selected is the stage being viewed. A stage below actual
 * counts as done, above it as locked, and equal to it as the present one, while selected only
 * changes colours and the highlighted background. Tapping an item hands its STEPS value to the
 * supplied callback; the row is built once, so a new actual or selected value needs a new
 * instance.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class JourneyTimeline203 extends LinearLayout {
    /**
     * Stage values are not consecutive, so each item's displayed number comes from its position (i
     * + 1) rather than its stage; the item for stage 5 shows the number 4.
     */
    static final int[] STEPS = {1, 2, 3, 5};
    /**
     * Indexed in step with STEPS; both arrays must keep the same length.
     */
    static final String[] NAMES = {"\u0648\u0631\u0648\u062f \u0628\u0647 \u0647\u0645\u0631\u0627\u0647\u06cc",
            "\u0686\u0627\u067e \u0641\u0631\u0627\u062e\u0648\u0627\u0646",
            "\u062b\u0628\u062a \u0646\u06cc\u062a",
            "\u0622\u0645\u0627\u062f\u0647\u0654 \u062d\u0631\u06a9\u062a"};
    /**
     * Compared against each stage to decide done, present or locked, both here and in
     * Marker.onDraw.
     */
    final int actual;
    final int selected;

    JourneyTimeline203(Context context, int actual, int selected,
                       IntConsumer choose) {
        super(context);
        this.actual = actual;
        this.selected = selected;
        setTag("journey203-timeline");
        setOrientation(HORIZONTAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);
        setPadding(d(1), d(3), d(1), d(3));
        setMinimumHeight(d(64));
        setBackground(plate(0xF50B1424, 0, 28));
        CommunityTheme.preserveDesign(this);
        for (int i = 0; i < STEPS.length; i++) {
            int step = STEPS[i];
            // Only the selected item gets the highlighted background, dark label colour and the
            // typeface chosen by AppTypography.font for true.
            boolean current = step == selected;
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(d(3), d(5), d(3),
                    d(5));
            item.setMinimumHeight(d(56));
            item.setTag("journey203-stage-" + step);
            if (current) item.setBackground(plate(0xFFC6F5DE, 0, 24));
            // Marker receives the stage value for state checks and the 1-based position for the
            // number it draws.
            Marker marker = new Marker(context, step, i + 1, i);
            item.addView(marker, new LayoutParams(-1, d(20)));

            TextView label = new TextView(context);
            label.setTag("journey203-stage-title-" + step);
            ArabicText.setText(label, NAMES[i]);
            label.setTextSize(11f);
            label.setTypeface(AppTypography.font(context, current));
            label.setTextColor(current ? 0xFF0B1424 : 0xFFF2F6F7);
            label.setGravity(Gravity.CENTER);
            label.setTextDirection(TEXT_DIRECTION_RTL);
            label.setIncludeFontPadding(false);
            label.setLineSpacing(0f, 1.04f);
            label.setEllipsize(null);
            label.setMaxLines(Integer.MAX_VALUE);
            item.addView(label, new LayoutParams(-1, -2));
            // The accessibility text combines the position in Persian digits, the stage name, one
            // of three state phrases picked by comparing step with actual, and an extra phrase
            // only for the selected item.
            item.setContentDescription(ArabicText.text("\u0642\u062f\u0645 " + persian(i + 1)
                    + "\u060c " + NAMES[i] + "\u060c " + (step > actual
                    ? "\u0642\u0641\u0644\u061b \u0644\u0645\u0633 \u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647"
                    : step < actual
                    ? "\u0627\u0646\u062c\u0627\u0645 \u0634\u062f\u0647" : "\u0642\u062f\u0645 \u0641\u0639\u0644\u06cc")
                    + (current ? "\u060c \u0635\u0641\u062d\u0647\u0654 \u0628\u0627\u0632" : "")));
            item.setClickable(true);
            item.setFocusable(true);
            // step is a fresh local on each iteration, so every listener reports its own stage.
            item.setOnClickListener(unused -> choose.accept(step));
            // Zero width with weight 1 shares the row equally among the four items.
            LayoutParams weight = new LayoutParams(0, -2, 1f);
            // In right-to-left order each later item sits to the left of the one before it, so a
            // right margin puts a 2dp gap between neighbours and none at the outer edge.
            if (i > 0) weight.rightMargin = d(2);
            addView(item, weight);
        }
        UiTextWindows.apply(this);
    }

    int d(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a rounded background with a radius given in dp; a stroke colour of 0 means no border,
     * and any border is at least 1px wide.
     */
    GradientDrawable plate(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(d(radius));
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, d(1)), stroke);
        }
        return drawable;
    }

    /**
     * Draws a stage's circular badge; it is hidden from accessibility because the enclosing item
     * already describes the stage.
     */
    final class Marker extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final int number;
        final int index;
        final int stage;

        Marker(Context context, int stage, int number, int index) {
            super(context);
            this.stage = stage;
            this.number = number;
            this.index = index;
            setTag("journey203-stage-marker-" + stage);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * The same Paint and Path are reused on every draw, so each branch sets all the style it
         * needs before drawing.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            TextLabDrawing.clear(this);
            float centerX = getWidth() * .5f;
            float centerY = getHeight() * .5f;
            // done and locked are mutually exclusive; when neither holds the stage equals actual
            // and its number is drawn instead of an icon.
            boolean done = stage < actual;
            boolean locked = stage > actual;
            boolean current = stage == selected;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(current ? 0xFF0B1424 : done ? 0xFFC6F5DE
                    : 0xFF24344B);
            // An 8dp-radius filled circle forms the badge behind every icon or number.
            canvas.drawCircle(centerX, centerY, d(8), paint);
            if (done) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(current ? 0xFFC6F5DE : 0xFF0B1424);
                paint.setStrokeWidth(d(1.8f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                path.reset();
                // Three points form a tick mark centred on the badge.
                path.moveTo(centerX - d(3), centerY);
                path.lineTo(centerX - d(1),
                        centerY + d(2.5f));
                path.lineTo(centerX + d(3.5f),
                        centerY - d(3));
                canvas.drawPath(path, paint);
            } else if (locked) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(current ? 0xFFC6F5DE : 0xFFD4DFEE);
                paint.setStrokeWidth(Math.max(1, d(1.2f)));
                canvas.drawArc(centerX - d(2.7f),
                        centerY - d(4),
                        centerX + d(2.7f),
                        centerY + d(2),
                        180f, 180f, false, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(centerX - d(3.7f),
                        centerY - d(.5f),
                        centerX + d(3.7f),
                        centerY + d(4),
                        d(1), d(1), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(current ? 0xFFC6F5DE : 0xFFF2F6F7);
                paint.setTypeface(AppTypography.font(getContext(), true));
                paint.setTextSize(d(10));
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Ascent is negative, so this centres the text's ink vertically; with ascent -9
                // and descent 3 the baseline lands 3px below the centre.
                float baseline = centerY - (metrics.ascent + metrics.descent)
                        * .5f;
                TextLabDrawing.template(this, canvas,
                        "{\u0634\u0645\u0627\u0631\u0647 \u0645\u0631\u062d\u0644\u0647}", centerX, baseline, paint,
                        "\u0634\u0645\u0627\u0631\u0647 \u0645\u0631\u062d\u0644\u0647", persian(number));
            }
            // Style and cap are restored so the next draw starts from the fill style the circle
            // expects.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    /**
     * Replaces each ASCII digit with the matching extended Arabic-Indic digit from U+06F0, leaving
     * any other character such as a minus sign; 12 becomes U+06F1 U+06F2.
     */
    static String persian(int number) {
        StringBuilder builder = new StringBuilder();
        for (char ch : Integer.toString(number).toCharArray()) {
            builder.append(ch >= '0' && ch <= '9'
                    ? (char) (ch - '0' + '\u06f0') : ch);
        }
        return builder.toString();
    }
}
