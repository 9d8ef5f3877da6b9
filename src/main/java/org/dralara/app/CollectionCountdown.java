/*
 * Shows a once-per-second countdown to a fixed wall-clock deadline as HH:MM:SS written in Persian
 * digits. A deadline of zero or less gets a fixed "unknown" message, and a deadline that has
 * passed gets an "expired" message. The tick runnable reposts itself only while the view is
 * attached, its window is visible and the deadline is still ahead. The attach, detach and
 * visibility hooks remove it before posting, so at most one tick is pending.
 */
package org.dralara.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

final class CollectionCountdown extends TextView {
    /**
     * Epoch milliseconds; zero or a negative value means the start of the deadline is unknown.
     */
    private final long deadline;
    private final Runnable tick = new Runnable() { @Override public void run() {
        update();
        // After the deadline passes, the last update has already shown the expired text, so the
        // tick stops for good.
        if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && deadline > System.currentTimeMillis()) {
            postDelayed(this, 1000);
        }
    } };
    CollectionCountdown(Context c, long deadlineMillis) {
        super(c); deadline = deadlineMillis; setTypeface(AppTypography.font(c, true));
        setTextSize(13.0f); setTextColor(0xFFC25733); setGravity(Gravity.CENTER);
        setTextDirection(View.TEXT_DIRECTION_RTL); setSingleLine(true); setPadding(0, 4, 0, 4);
        update();
    }
    private void update() {
        if (deadline <= 0L) {
            setText("زمان شروع مهلت تحویل مشخص نیست");
            setContentDescription(getText());
            return;
        }
        long remaining = deadline - System.currentTimeMillis();
        if (remaining <= 0) {
            setText("مهلت ۴۸ ساعتهٔ تحویل پایان یافته است");
            setContentDescription(getText());
            return;
        }
        /* Round a partial second up so the last second never shows as 00:00:00. */
        long seconds = (remaining / 1000L) + (remaining % 1000L == 0L ? 0L : 1L);
        // Example: 3,661,500 ms remaining rounds up to 3662 s, giving h=1, m=1, s=2, shown as
        // 01:01:02. Hours are not wrapped, so 48 hours shows as 48.
        long h = seconds / 3600L, m = seconds / 60L % 60L, s = seconds % 60L;
        String clock = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        StringBuilder display = new StringBuilder();
        // Each ASCII digit is shifted onto the digit range that starts at '۰'. The colons are
        // copied unchanged.
        for (char c : clock.toCharArray()) display.append(c >= '0' && c <= '9' ? (char)(c - '0' + '۰') : c);
        setText("مهلت تحویل: " + display);
        setContentDescription("زمان باقی‌مانده از مهلت دو روزهٔ تحویل مبلغ به امین: " + display);
    }
    /**
     * Removing before posting keeps a reattach from running two ticks at once.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(tick); post(tick); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
    /* Joining a parent that is hidden must not start an invisible timer;
     * becoming visible later must restart the once-per-second heartbeat. */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(tick);
        if (visibility == VISIBLE && isAttachedToWindow()) post(tick);
    }
}
