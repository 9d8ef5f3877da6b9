/*
 * Shows the host-kit download as a title, a status line and a horizontal bar, all read from
 * HostKitStore's static fields. refresh() redraws from those fields and reposts itself every
 * second until the phase reads "ready". The attach and detach hooks start and stop that loop, so
 * it runs only while the view is in a window.
 */
package org.dralara.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Host-kit progress row: a title, HostKitStore.status() and a bar that follows the download. It
 * refreshes itself once a second while attached and the kit is not ready.
 */
final class OfflinePackageStatus extends LinearLayout {
    final TextView installer;
    final TextView label;
    final ProgressBar progress;
    /**
     * A single Runnable instance, so removeCallbacks can find and drop a pending refresh before a
     * new one is posted.
     */
    private final Runnable tick = this::refresh;

    OfflinePackageStatus(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTag("offline-package-status");
        int pad = MissionGuideChrome.dp(context, 12);
        setPadding(pad, pad, pad, pad);
        installer = OrganizationChrome.label(context, "بستهٔ میزبانی آفلاین", 14, 0xFFFFFFFF, true);
        installer.setGravity(Gravity.RIGHT);
        addView(installer, new LayoutParams(-1, -2));
        label = OrganizationChrome.label(context, HostKitStore.status(), 12, 0xFFFFFFFF, false);
        label.setGravity(Gravity.RIGHT);
        label.setTag("offline-package-label");
        LayoutParams labelParams = new LayoutParams(-1, -2);
        labelParams.topMargin = MissionGuideChrome.dp(context, 6);
        addView(label, labelParams);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // The bar is left out of accessibility, and the row's content description carries the
        // status text instead.
        progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams barParams = new LayoutParams(-1, MissionGuideChrome.dp(context, 8));
        barParams.topMargin = MissionGuideChrome.dp(context, 8);
        addView(progress, barParams);
        MissionGuideChrome.offline(this);
        refresh();
    }

    void refresh() {
        // Dropping any queued tick first keeps at most one refresh pending, even when refresh() is
        // also called from outside.
        removeCallbacks(tick);
        boolean ready = "ready".equals(HostKitStore.phase);
        long total = HostKitStore.total;
        ArabicText.setText(label, HostKitStore.status());
        // Progress is a percentage capped at 100. For example, 3 MB received of 12 MB gives 25. A
        // total of 0 shows 0 instead of dividing by zero.
        progress.setProgress(ready ? 100 : total > 0 ? (int) Math.min(100L, HostKitStore.received * 100L / total) : 0);
        setContentDescription(ArabicText.text(HostKitStore.status()));
        // Polling stops once the phase is "ready" or the view is detached. onAttachedToWindow
        // starts it again.
        if (!ready && isAttachedToWindow()) postDelayed(tick, 1000);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
