/*
 * Builds a tappable hint row, a drawn chevron beside a label, whose click runs the given action
 * when it is not null. The row holds the accessibility description, and both children are hidden
 * from accessibility so the description is read once. A CommunityMotion with a 2400 ms period bobs
 * the chevron vertically, and tags let other code find the row and its parts.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CommunityScrollHint extends LinearLayout {
    final View arrow;
    final TextView label;
    final CommunityMotion motion;

    CommunityScrollHint(Context context, Runnable action) {
        super(context);
        setTag("community-scroll-hint");
        setOrientation(HORIZONTAL);
        // In a right-to-left row the first child, the arrow, sits on the right, and its end margin
        // becomes the gap to the label's left.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(18));
        setPadding(dp(6), 0, dp(6), 0);
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        setFocusable(true);
        setContentDescription(
                "\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u0627\u062f\u0627\u0645\u0647\u0654 \u0635\u0641\u062d\u0647 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u0628\u0647 \u0628\u0627\u0644\u0627 \u0628\u06a9\u0634\u06cc\u062f.");
        setOnClickListener(ignored -> {
            if (action != null) action.run();
        });

        arrow = new Chevron(context);
        arrow.setTag("community-scroll-hint-arrow");
        arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams arrowParams =
                new LinearLayout.LayoutParams(dp(12), dp(9));
        arrowParams.setMarginEnd(dp(4));
        addView(arrow, arrowParams);

        label = new TextView(context);
        label.setTag("community-scroll-hint-text");
        ArabicText.setText(label,
                "\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u060c \u0628\u0647 \u0628\u0627\u0644\u0627 \u0628\u06a9\u0634\u06cc\u062f");
        label.setTextSize(10);
        label.setTextColor(0xFF476D61);
        label.setTypeface(AppTypography.font(context, false));
        label.setTextDirection(TEXT_DIRECTION_RTL);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(1), 1.05f);
        label.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // For value v the offset is -dp(2) × (1 - cos 2πv) / 2: v = 0 leaves the arrow in place
        // and v = 0.5 raises it a full 2 dp.
        motion = new CommunityMotion(arrow, 2400L, value ->
                arrow.setTranslationY(-dp(2) * (float)
                        (.5 - Math.cos(value * Math.PI * 2) * .5)));
    }

    /**
     * Rounds to whole pixels; at density 2.5, dp(1.5) is round(3.75) = 4.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    final class Chevron extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chevron(Context context) {
            super(context);
            paint.setColor(0xFF739789);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Two strokes form an upward caret 8 dp wide, with its apex 2 dp above a point set at 45%
         * of the height, slightly above centre.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() * .5f;
            float cy = getHeight() * .45f;
            float w = dp(4);
            canvas.drawLine(cx - w, cy + dp(2), cx, cy - dp(2), paint);
            canvas.drawLine(cx, cy - dp(2), cx + w, cy + dp(2), paint);
        }
    }
}
