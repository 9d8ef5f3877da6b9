/*
 * A small, faint circular view that counts rapid taps in a TapSequence and runs the supplied
 * opener when the count reaches eleven. The click listener feeds SystemClock.uptimeMillis into the
 * sequence, which keeps the timing rule testable without a view. The view clears the sequence on
 * attach, detach, loss of window focus and leaving visibility, so taps never carry over between
 * those states.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/** Unlabeled touch target that opens the admin flow after a tap sequence. */
final class HiddenAdminEntry extends View {
    static final int REQUIRED_TAPS = 11;
    static final long MAX_TAP_GAP_MS = 1_500L;

    static final class TapSequence {
        private int count;
        private long previous = -1L;

        /**
         * Returns true only on the eleventh tap in a row. A negative time clears everything. A
         * time earlier than the last tap, or more than 1500 ms after it, restarts the count at
         * this tap, while a gap of exactly 1500 ms still counts. A success clears the count, so
         * the next tap begins a new gesture.
         */
        boolean tap(long nowMs) {
            if (nowMs < 0L) {
                reset();
                return false;
            }
            if (count > 0 && (nowMs < previous || nowMs - previous > MAX_TAP_GAP_MS)) count = 0;
            previous = nowMs;
            count++;
            if (count == REQUIRED_TAPS) {
                reset();
                return true;
            }
            return false;
        }

        void reset() {
            count = 0;
            previous = -1L;
        }

        int pendingTaps() {
            return count;
        }
    }

    private final TapSequence sequence = new TapSequence();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    HiddenAdminEntry(Context context, Runnable opener) {
        super(context);
        setMinimumWidth(dp(44));
        setMinimumHeight(dp(44));
        setClickable(true);
        setSaveEnabled(false);
        // Hidden from accessibility services and left out of saved instance state.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOnClickListener(v -> {
            // Uptime is monotonic within a boot, so changes to the wall clock don't affect the
            // gaps; with a null opener, a completed gesture is still used up.
            if (sequence.tap(SystemClock.uptimeMillis()) && opener != null) opener.run();
        });
    }

    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws a 9 dp circle centred in the view: a translucent fill, then a thin translucent
        // outline over it.
        float radius = dp(9);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x1A2B6577);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.7f));
        paint.setColor(0x2934697A);
        canvas.drawCircle(x, y, radius, paint);
    }

    /** Drops any partially entered tap sequence. */
    void resetSequence() {
        sequence.reset();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resetSequence();
    }

    @Override protected void onDetachedFromWindow() {
        resetSequence();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) resetSequence();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The null check covers a call made during the View constructor, before the sequence field
        // is assigned.
        if (visibility != VISIBLE && sequence != null) resetSequence();
    }
}
