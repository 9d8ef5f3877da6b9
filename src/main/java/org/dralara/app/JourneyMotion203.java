/*
 * Gives views press feedback through a StateListAnimator. Pressed and enabled shrinks a view to
 * 97.5% with 1dp elevation, and any other state returns to scale 1 with 4dp, the return springing
 * with a damped overshoot. A weak map makes press a no-op on repeat without keeping views alive.
 * The animator is rebuilt on every attach and removed on detach with scale and elevation reset.
 * When animators are disabled, durations become 0 and the pressed scale stays 1.
 */
package org.dralara.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.util.WeakHashMap;

final class JourneyMotion203 {
    /**
     * This cubic curve moves quickly at first and then eases into the pressed state.
     */
    private static final TimeInterpolator PRESS =
            new PathInterpolator(.2f, 0f, 0f, 1f);
    /**
     * Computes 1 - e^(-7t)(cos 10t + 0.7 sin 10t), which is 0 at t=0 and overshoots to about 1.109
     * near t=0.3 before settling. The input clamps make the endpoints exactly 0 and 1.
     */
    private static final TimeInterpolator RETURN = input -> {
        if (input <= 0f) return 0f;
        if (input >= 1f) return 1f;
        double overshoot = 1d - Math.exp(-7d * input)
                * (Math.cos(10d * input) + .7d * Math.sin(10d * input));
        return (float) overshoot;
    };
    private static final WeakHashMap<View, Boolean> installed = new WeakHashMap<>();

    static void press(View view) {
        // Skips null and repeat calls, so a view never gets a second attach listener.
        if (view == null || installed.containsKey(view)) return;
        installed.put(view, Boolean.TRUE);
        // Installs now because the view may already be attached; the listener reinstalls on later
        // attaches.
        install(view);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                install(attached);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                // Finishes any running state animation before removal, then resets explicitly so a
                // view detached mid-press is not left shrunk.
                StateListAnimator animator = detached.getStateListAnimator();
                if (animator != null) animator.jumpToCurrentState();
                detached.setStateListAnimator(null);
                detached.setScaleX(1f);
                detached.setScaleY(1f);
                detached.setElevation(dp(detached, 4));
            }
        });
    }

    private static float dp(View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds scale and elevation animators toward the given targets; elevation is animated through
     * the property named "elevation".
     */
    private static Animator state(View view, float scale, float elevation, long duration,
            TimeInterpolator interpolator) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, scale),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, scale),
                ObjectAnimator.ofFloat(view, "elevation", dp(view, elevation)));
        set.setDuration(duration);
        // A null interpolator leaves the AnimatorSet's default in place.
        if (interpolator != null) set.setInterpolator(interpolator);
        return set;
    }

    private static void install(View view) {
        StateListAnimator previous = view.getStateListAnimator();
        if (previous != null) previous.jumpToCurrentState();
        // Read at each install, so a reinstall on attach picks up a changed setting.
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        StateListAnimator animator = new StateListAnimator();
        // The first state spec that matches wins, so the empty spec must stay last as the
        // fallback. A disabled view cannot match the pressed spec because it requires enabled.
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                state(view, animated ? .975f : 1f, 1f, animated ? 100L : 0L, PRESS));
        animator.addState(new int[]{-android.R.attr.state_enabled},
                state(view, 1f, 4f, 0L, null));
        animator.addState(new int[]{},
                state(view, 1f, 4f, animated ? 350L : 0L, RETURN));
        view.setStateListAnimator(animator);
        // Snaps to the state matching the view's current state without animating, then sets the
        // resting scale and elevation directly.
        animator.jumpToCurrentState();
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setElevation(dp(view, 4));
    }

    private JourneyMotion203() {
    }
}
