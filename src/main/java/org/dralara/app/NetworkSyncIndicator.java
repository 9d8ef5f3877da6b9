/*
 * Styles the sync status label from a SyncFreshness state. Only FRESH shows green text with a
 * looping fade between 55% and full opacity; every other state shows steady red text.
 */
package org.dralara.app;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

final class NetworkSyncIndicator {
    static void apply(TextView indicator, SyncFreshness.State state) {
        boolean pulsing = state == SyncFreshness.State.FRESH;
        ArabicText.setText(indicator, SyncFreshness.shortLabel(state));
        indicator.setTextColor(pulsing ? 0xFF087E68 : 0xFFB32632);
        CommunityTheme.preserveColors(indicator);
        indicator.setContentDescription(ArabicText.text(SyncFreshness.label(state)));
        indicator.setTooltipText("وضعیت آخرین آمار تأییدشدهٔ شبکه؛ روشن‌بودن بلوتوث به معنی همگام‌شدن نیست.");
        if (pulsing) {
            // Started only when no animation is running, so repeated calls don't restart the
            // cycle.
            if (indicator.getAnimation() == null) {
                AlphaAnimation pulse = new AlphaAnimation(0.55f, 1f);
                pulse.setDuration(900);
                pulse.setRepeatMode(Animation.REVERSE);
                pulse.setRepeatCount(Animation.INFINITE);
                indicator.startAnimation(pulse);
            }
        } else {
            // Alpha is reset so that a stopped pulse can't leave the label dimmed.
            indicator.clearAnimation();
            indicator.setAlpha(1f);
        }
    }
}
