/*
 * Builds a right-to-left card that asks for notification access: a drawn bell, a heading, a
 * scrollable explanation and a full-width button that runs the callback passed to the constructor.
 * The constructor builds the children and their spacing. onMeasure then fits the card into the
 * height its parent offers. It first measures at natural height, then shrinks only the explanation
 * viewport. When space is very tight, it also hides the bell and tightens padding. headingFrame
 * and bodyFrame are kept as fields so every measure pass can rewrite their margins and height in
 * place.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Notification-permission gate card with a heading, explanation and action. */
final class NotificationGateView extends LinearLayout {
    static final String TITLE = "\u0627\u0639\u0644\u0627\u0646 \u0648 \u0647\u0634\u062f\u0627\u0631 \u0631\u0627 \u0622\u0645\u0627\u062f\u0647 \u06a9\u0646\u06cc\u062f";
    static final String ACTION = "\u0641\u0639\u0627\u0644 \u06a9\u0631\u062f\u0646 \u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645";

    final TextView heading;
    final TextView explanation;
    final Button activate;
    /**
     * Wraps the explanation so that only it scrolls when the card gets less height than it needs.
     */
    final ScrollView explanationViewport;
    private final BellMark icon;
    /**
     * Shared with onMeasure, which resets and edits these params on each pass instead of creating
     * new ones.
     */
    private final LayoutParams headingFrame;
    private final LayoutParams bodyFrame;

    NotificationGateView(Context context, Runnable activation) {
        super(context);
        // Rejecting null here means the click listener below always has a callback to run.
        if (activation == null) {
            throw new IllegalArgumentException("Notification activation callback is required");
        }
        setOrientation(VERTICAL);
        // Lay out the card and its children right-to-left.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(dp(22), dp(22), dp(22), dp(22));

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xffffffff, 0xffe7f8f3, 0xffe8f0ff});
        background.setCornerRadius(dp(28));
        background.setStroke(dp(1), 0xffcbe5e8);
        setBackground(background);
        // The GradientDrawable supplies a rounded outline with 28dp corners, so clipping keeps
        // children inside the curved edges.
        setClipToOutline(true);

        icon = new BellMark(context);
        LayoutParams iconFrame = new LayoutParams(dp(76), dp(76));
        iconFrame.setMargins(0, 0, 0, dp(12));
        addView(icon, iconFrame);

        heading = label(context, TITLE, 23, 0xff24335b, true);
        heading.setGravity(Gravity.CENTER);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        headingFrame = new LayoutParams(-1, -2);
        headingFrame.setMargins(0, 0, 0, dp(10));
        addView(heading, headingFrame);

        explanation = label(context, "\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u0654 \u0645\u0631\u0627\u062d\u0644\u060c \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0641\u0648\u0631\u06cc \u0648 \u0622\u0698\u06cc\u0631 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f. \u0628\u062f\u0648\u0646 \u0627\u06cc\u0646 \u062f\u0633\u062a\u0631\u0633\u06cc\u200c\u0647\u0627 \u0627\u062f\u0627\u0645\u0647\u0654 \u06a9\u0627\u0631 \u0628\u0633\u062a\u0647 \u0627\u0633\u062a. "
                + "\u0635\u062f\u0627\u06cc \u0627\u0639\u0644\u0627\u0646 \u0631\u0627 \u0631\u0648\u0634\u0646 \u0648 \u062d\u0627\u0644\u062a \u0628\u06cc\u200c\u0635\u062f\u0627 \u0648 \u0645\u0632\u0627\u062d\u0645 \u0646\u0634\u0648\u06cc\u062f \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646\u06cc\u062f.",
                17, 0xff425873, false);
        explanation.setGravity(Gravity.RIGHT);
        explanation.setLineSpacing(dp(4), 1f);
        explanationViewport = new ScrollView(context);
        explanationViewport.setFillViewport(false);
        // The scroll bar starts hidden; onMeasure turns it on only when the viewport is cut below
        // the explanation's full height.
        explanationViewport.setVerticalScrollBarEnabled(false);
        explanationViewport.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        explanationViewport.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        explanationViewport.addView(explanation,
                new FrameLayout.LayoutParams(-1, -2));
        bodyFrame = new LayoutParams(-1, -2);
        bodyFrame.setMargins(0, 0, 0, dp(22));
        addView(explanationViewport, bodyFrame);

        activate = new Button(context);
        ArabicText.setText(activate, ACTION);
        activate.setTypeface(AppTypography.font(context, true));
        activate.setTextSize(18f);
        activate.setTextColor(Color.WHITE);
        activate.setAllCaps(false);
        // Allow up to two lines so a narrow display does not truncate the
        // required action.
        activate.setSingleLine(false);
        activate.setMaxLines(2);
        activate.setHorizontallyScrolling(false);
        activate.setEllipsize(null);
        activate.setGravity(Gravity.CENTER);
        // Both minimum-width setters are zeroed so the MATCH_PARENT params alone decide the width.
        // Both minimum-height setters get the same 56dp, so neither floor overrides the other.
        activate.setMinWidth(0);
        activate.setMinimumWidth(0);
        activate.setMinHeight(dp(56));
        activate.setMinimumHeight(dp(56));
        activate.setPadding(dp(12), dp(11), dp(12), dp(11));
        activate.setElevation(dp(3));
        GradientDrawable button = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xff009c92, 0xff347ce5});
        button.setCornerRadius(dp(28));
        // With no mask layer, the 25%-alpha white ripple is masked by the gradient layer, so it
        // stays inside the rounded button.
        activate.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x3fffffff), button, null));
        activate.setContentDescription(ArabicText.text("\u0641\u0639\u0627\u0644 \u06a9\u0631\u062f\u0646 \u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645\u061b \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0627\u062c\u0627\u0632\u0647 \u06cc\u0627 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0633\u06cc\u0633\u062a\u0645"));
        addView(activate, new LayoutParams(-1, -2));
        // Each click only runs the callback; the view does no permission work itself.
        activate.setOnClickListener(view -> activation.run());
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the card's natural height first. If it exceeds a bounded
        // height, limit only the explanation viewport so the heading and the
        // action stay visible; then take the final measurement.
        setPadding(dp(22), dp(22), dp(22), dp(22));
        headingFrame.bottomMargin = dp(10);
        bodyFrame.bottomMargin = dp(22);
        bodyFrame.height = LayoutParams.WRAP_CONTENT;
        explanationViewport.setVerticalScrollBarEnabled(false);
        // An UNSPECIFIED height spec lets every child, including the full explanation, report its
        // natural height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                0, MeasureSpec.UNSPECIFIED));
        // If an earlier pass hid the icon, its 76dp plus 12dp bottom margin (88dp) is added back,
        // so naturalHeight is judged as if the icon were shown.
        int iconHeight = dp(88);
        int naturalHeight = getMeasuredHeight()
                + (icon.getVisibility() == GONE ? iconHeight : 0);
        // With an unbounded parent height there is no limit, so the icon is shown and the card
        // takes its natural size.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(heightMeasureSpec);
            if (naturalHeight > available) {
                // chrome is everything except the explanation. For example, natural 640dp with a
                // 300dp explanation gives 340dp of chrome; at 500dp available, 160dp remains,
                // above the 96dp floor, so the icon stays.
                int chrome = naturalHeight - explanationViewport.getMeasuredHeight();
                // Compact mode starts when fewer than 96dp would remain for the explanation. For
                // example, 400dp available minus 340dp of chrome leaves 60dp.
                if (available - chrome < dp(96)) {
                    // Drop the decorative icon and tighten spacing so the
                    // heading and action stay inside the available height.
                    icon.setVisibility(GONE);
                    setPadding(dp(22), dp(12), dp(22), dp(12));
                    headingFrame.bottomMargin = dp(8);
                    bodyFrame.bottomMargin = dp(12);
                    // Remeasuring after the compact changes yields the smaller chrome, so the
                    // explanation gains the space the icon, its margin and the padding freed.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            0, MeasureSpec.UNSPECIFIED));
                    chrome = getMeasuredHeight()
                            - explanationViewport.getMeasuredHeight();
                } else {
                    icon.setVisibility(VISIBLE);
                }
                // Give the remaining height to the scrollable explanation.
                bodyFrame.height = Math.max(0, available - chrome);
                explanationViewport.setVerticalScrollBarEnabled(true);
            } else {
                icon.setVisibility(VISIBLE);
            }
        } else {
            icon.setVisibility(VISIBLE);
        }
        // The final pass uses the parent's real spec with the adjusted bodyFrame, so the viewport
        // is laid out at the bounded height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every text view is built the same way: right-to-left, font from AppTypography, no font
     * padding and no ellipsis. Simple line breaking and no hyphenation keep whole words on each
     * line. setTextSize treats sp as scaled pixels.
     */
    private TextView label(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        ArabicText.setText(view, text);
        view.setTypeface(AppTypography.font(context, bold));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        view.setIncludeFontPadding(false);
        view.setEllipsize(null);
        view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
        view.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        return view;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(22) = round(60.5) = 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Programmatically drawn bell icon. */
    private static final class BellMark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path bell = new Path();

        BellMark(Context context) {
            super(context);
            // The bell is decorative, so accessibility services skip it; the button's content
            // description carries the meaning.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The art lives in a 76-unit square. The scale is the shorter side over 76, and the
            // translate centres the square. For example, a 152 × 100 view scales by 100/76 and
            // shifts right by 26px.
            float density = Math.min(getWidth(), getHeight()) / 76f;
            canvas.save();
            canvas.translate((getWidth() - 76f * density) / 2f,
                    (getHeight() - 76f * density) / 2f);
            canvas.scale(density, density);
            // Two filled circles of radius 33 and 27 around (38, 38) form a two-tone halo behind
            // the stroke.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd7f2ed);
            canvas.drawCircle(38f, 38f, 33f, paint);
            paint.setColor(0xffe9f5ff);
            canvas.drawCircle(38f, 38f, 27f, paint);

            paint.setColor(0xff148e92);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The Path is reused on every draw, so reset clears the previous frame; without it the
            // outline would be appended again each time.
            bell.reset();
            bell.moveTo(24f, 48f);
            bell.cubicTo(29f, 43f, 27f, 38f, 29f, 32f);
            bell.cubicTo(31f, 22f, 45f, 22f, 47f, 32f);
            bell.cubicTo(49f, 38f, 47f, 43f, 52f, 48f);
            bell.close();
            canvas.drawPath(bell, paint);
            // A short arc below the rim and a short stroke above the dome complete the outline in
            // the same paint.
            canvas.drawArc(34f, 47f, 42f, 57f, 5f, 170f, false, paint);
            canvas.drawLine(38f, 21f, 38f, 24f, paint);

            // Three small filled dots sit around the halo.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff4383e9);
            canvas.drawCircle(63f, 22f, 4f, paint);
            paint.setColor(0xff67cfc1);
            canvas.drawCircle(15f, 52f, 3f, paint);
            paint.setColor(0xffb2d6ff);
            canvas.drawCircle(22f, 13f, 2f, paint);
            // restore undoes the translate and scale, so later drawing on this canvas is
            // unaffected.
            canvas.restore();
        }
    }
}
