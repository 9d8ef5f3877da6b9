/*
 * Shows the time left until a voting deadline as hh:mm:ss and runs the elapsed callback once when
 * the count reaches zero. It refreshes once a second, but only while attached and in a visible
 * window. A deadline of zero or less shows a waiting message instead of a clock.
 */
package org.dralara.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

final class VotingCountdown extends TextView {
    private final long deadline;
    private final Runnable elapsed;
    private boolean notified;
    /**
     * Reposts itself only while the view is attached, its window is visible and the deadline is
     * still ahead.
     */
    private final Runnable tick = new Runnable() { public void run() {
        update();
        if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && deadline > System.currentTimeMillis())
            postDelayed(this, 1000);
    }};
    VotingCountdown(Context c, long deadline, Runnable elapsed) {
        super(c); this.deadline = deadline; this.elapsed = elapsed;
        setTypeface(AppTypography.font(c, true)); setTextSize(14); setTextColor(0xFFC25733);
        setGravity(Gravity.CENTER); setSingleLine(true); setPadding(0, 4, 0, 4);
        update();
    }
    private void update() {
        if (deadline <= 0) { setText("در حال آماده\u200cسازی رأی\u200cگیری…"); return; }
        // Rounds up to whole seconds: 1500 ms left shows 2 and 1 ms shows 1, so zero appears only
        // once the deadline is reached. Hours are not capped, so 100 hours shows 100:00:00.
        long sec = Math.max(0, (deadline - System.currentTimeMillis() + 999) / 1000);
        String clock = String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
        StringBuilder sb = new StringBuilder(); for (char ch : clock.toCharArray()) sb.append(ch);
        setText("زمان باقی\u200cمانده: " + sb); setContentDescription("زمان باقی\u200cمانده برای رأی\u200cگیری: " + sb);
        // notified keeps later updates of this view from posting elapsed again.
        if (sec == 0 && !notified) { notified = true; post(elapsed); }
    }
    /**
     * Removing the tick before posting it stops reattachment or visibility changes from starting a
     * second tick loop.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(tick); post(tick); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility); removeCallbacks(tick);
        if (visibility == VISIBLE && isAttachedToWindow()) post(tick);
    }
}
