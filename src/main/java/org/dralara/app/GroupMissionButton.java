/*
 * A button that shows either an active mission action or a closed, disabled state, fixed at
 * construction by the pending flag. Its look comes from a MissionBeaconDrawable under a ripple, or
 * from a CommunityTheme plate when that theme is on. Two loops run only while the button is
 * attached, shown, focused and in a visible window. One is a once-a-second poll that sets enabled
 * from an availability supplier; the other is an endless pulse animation for pending, enabled
 * buttons. Every lifecycle callback and every setEnabled call re-evaluates these conditions, so
 * both loops stop and restart on their own.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import java.util.function.BooleanSupplier;

final class GroupMissionButton extends Button {
    static final String ACTION_TEXT = "مأموریت را انجام دهید";
    private final boolean pending;
    private MissionBeaconDrawable beacon;
    private ValueAnimator pulse;
    private boolean motionEnabled = true;
    private BooleanSupplier availability;
    /**
     * Polls the supplier once a second, and a supplier that throws disables the button instead of
     * crashing it. The tick stops rescheduling itself once the button is no longer visible, and
     * the lifecycle callbacks post it again.
     */
    private final Runnable availabilityTick = new Runnable() {
        @Override public void run() {
            if (!availabilityVisible()) return;
            try { setEnabled(availability.getAsBoolean()); }
            catch (RuntimeException recalculationFailure) { setEnabled(false); }
            postDelayed(this, 1000L);
        }
    };

    GroupMissionButton(Context context, boolean pending) {
        super(context);
        this.pending = pending;
        // The pending flag picks the wording here and also the starting enabled state further
        // down.
        setText(pending ? ACTION_TEXT : "مأموریت انجام شد");
        setContentDescription(pending
                ? "مأموریت تکمیل گروه؛ برای نمایش و ارسال کد دعوت بزنید"
                : "انجام شد؛ ظرفیت گروه تکمیل شده و مأموریت بسته است");
        setTypeface(AppTypography.font(context, true));
        setTextSize(16);
        setTextColor(Color.WHITE);
        setAllCaps(false);
        setMaxLines(2);
        // Auto-size lets the two-line label shrink from 16 sp to 12 sp in 1 sp steps before it
        // would clip.
        setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, 2);
        setMinHeight(dp(48));
        setMinimumHeight(dp(48));
        setPadding(dp(14), dp(6), dp(14), dp(6));

        beacon = new MissionBeaconDrawable(context, pending);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), beacon, null);
        setBackground(ripple);
        setEnabled(pending);
        // Under CommunityTheme the ripple background is replaced outright, so the beacon is not
        // drawn, though it still receives accent, motion and phase updates.
        if (CommunityTheme.enabled(context)) {
            setBackground(CommunityTheme.plate(context, 0xFFE4F1EA));
            setTextColor(0xFF087E68);
        }
    }

    private int dp(float dp) {
        // Converts dp to rounded pixels; at density 2.75, 48 dp becomes 132 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    void setMissionAccent(int color) {
        beacon.setAccent(color);
        if (CommunityTheme.enabled(getContext())) {
            setBackground(CommunityTheme.plate(getContext(), 0xFFE4F1EA));
            setTextColor(CommunityTheme.ink(color));
        }
    }

    void setMotionEnabled(boolean enabled) {
        motionEnabled = enabled;
        updatePulse();
    }

    /**
     * A null supplier stops polling, because availabilityVisible then returns false; a non-null
     * supplier starts polling at once if the button is visible.
     */
    void setAvailability(BooleanSupplier availability) {
        this.availability = availability;
        updateAvailability();
    }

    private boolean availabilityVisible() {
        return availability != null && isAttachedToWindow() && isShown() && hasWindowFocus()
                && getWindowVisibility() == VISIBLE;
    }

    private void updateAvailability() {
        // Fields are assigned only after the Button constructor returns, so a lifecycle callback
        // reached from inside it would find the runnable still null.
        if (availabilityTick == null) return;
        // Removing before posting keeps at most one tick queued, however many callbacks fire
        // together.
        removeCallbacks(availabilityTick);
        if (availabilityVisible()) post(availabilityTick);
    }

    private void updatePulse() {
        // Motion also respects the system-wide animator setting, so with animations turned off the
        // button stays static.
        boolean shouldAnimate = pending && isEnabled() && motionEnabled && isAttachedToWindow()
                && isShown() && hasWindowFocus()
                && getWindowVisibility() == VISIBLE
                && ValueAnimator.areAnimatorsEnabled();
        if (beacon != null) beacon.setMoving(shouldAnimate);
        if (!shouldAnimate) {
            if (pulse != null) {
                pulse.cancel();
                pulse = null;
            }
            // A static button is fully opaque when enabled and dimmed to 0.42 alpha when disabled,
            // with scale and elevation reset.
            setAlpha(isEnabled() ? 1f : 0.42f);
            setScaleX(1f);
            setScaleY(1f);
            setElevation(0f);
            return;
        }
        // An animator that is already running is kept, so repeated callbacks don't restart the
        // pulse from zero.
        if (pulse != null) return;
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(CommunityTheme.enabled(getContext()) ? 800L : 1_800L);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        // t runs from 0 to 1 and back. Elevation swings from 2 dp to 4 dp, under CommunityTheme
        // alpha swings from 0.62 to 1.0, and the beacon gets the same phase.
        pulse.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            setAlpha(CommunityTheme.enabled(getContext()) ? 0.62f + (0.38f * t) : 1f);
            setScaleX(1f);
            setScaleY(1f);
            setElevation(dp(2f + (t * 2f)));
            if (beacon != null) beacon.setPhase(t);
        });
        pulse.start();
    }

    /**
     * Overridden so that every change to enabled, including those made by the availability tick,
     * starts or stops the pulse.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updatePulse();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePulse();
        updateAvailability();
    }

    @Override protected void onDetachedFromWindow() {
        // Drops the queued tick and cancels the animator so neither keeps running against a
        // detached view; attaching again restarts both.
        removeCallbacks(availabilityTick);
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updatePulse();
        updateAvailability();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePulse();
        updateAvailability();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePulse();
        updateAvailability();
    }

}
