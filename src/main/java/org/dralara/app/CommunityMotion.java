/*
 * Runs a repeating linear 0-to-1 ValueAnimator for one view and hands each value to a frame
 * callback, but only while the view is attached, enabled, shown, in a visible focused window,
 * partly on screen and system animations are on. Attaching registers focus, scroll and pre-draw
 * observers that re-check these conditions through update(); detaching removes them and stops.
 * stop() cancels the animator and reports zero so the view returns to its resting look. pulse()
 * builds one for a view's alpha.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import java.util.function.Consumer;

final class CommunityMotion implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener,
        ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnPreDrawListener {
    final View view;
    final long duration;
    final Consumer<Float> frame;
    final Rect visible = new Rect();
    ValueAnimator animator;
    float phase;

    CommunityMotion(View view, long duration, Consumer<Float> frame) {
        this.view = view;
        this.duration = duration;
        this.frame = frame;
        view.addOnAttachStateChangeListener(this);
        // The attach listener does not fire for an attach that has already happened, so a view
        // that is already attached is handled at once.
        if (view.isAttachedToWindow()) onViewAttachedToWindow(view);
    }

    /**
     * getGlobalVisibleRect returns false when no part of the view is on screen, for example after
     * scrolling it away; the Rect field is reused by every check.
     */
    boolean allowed() {
        return view.isAttachedToWindow()
                && view.isEnabled()
                && view.isShown()
                && view.getWindowVisibility() == View.VISIBLE
                && view.hasWindowFocus()
                && ValueAnimator.areAnimatorsEnabled()
                && view.getGlobalVisibleRect(visible);
    }

    void update() {
        if (!allowed()) {
            stop();
            return;
        }
        // A running animator is kept, so repeated scroll or focus events do not restart the cycle.
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        // With infinite repeats the value climbs to 1 and jumps back to 0, so a frame callback
        // should draw the same picture at both ends.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(value -> {
            // Checked again on every frame, so hiding or disabling the view stops it at once.
            if (!allowed()) {
                stop();
                return;
            }
            phase = (float) value.getAnimatedValue();
            frame.accept(phase);
        });
        animator.start();
    }

    void stop() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        // Zero is sent even when nothing was running, so every update() that fails the check
        // reports the resting frame again.
        phase = 0f;
        frame.accept(0f);
    }

    @Override
    public void onViewAttachedToWindow(View attached) {
        view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
        view.getViewTreeObserver().addOnScrollChangedListener(this);
        view.getViewTreeObserver().addOnPreDrawListener(this);
        view.post(this::update);
    }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        // Removing listeners from an observer that is no longer alive throws, so only the removal
        // is guarded and stop() still runs.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            view.getViewTreeObserver().removeOnScrollChangedListener(this);
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        stop();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        update();
    }

    @Override
    public void onScrollChanged() {
        update();
    }

    @Override
    public boolean onPreDraw() {
        // Showing or enabling the view again schedules a draw, so a stopped animator can resume
        // here. Stopping is left to the animator's own frame check: calling stop here would send
        // frame(0) on every draw, and a frame that invalidates would then redraw without end.
        if (animator == null && allowed()) update();
        return true;
    }

    static CommunityMotion pulse(View target) {
        return new CommunityMotion(target, 1600L, value -> {
            boolean reduced = !ValueAnimator.areAnimatorsEnabled() || !target.hasWindowFocus() || !target.isEnabled();
            // wave is 0 at values 0 and 1 and peaks at 1 when value is 0.5; value 0.25 gives wave
            // 0.5 and alpha 0.81. When reduced, alpha stays 1, so the frame(0) sent after focus
            // loss or disabling leaves the icon fully opaque instead of at 0.62.
            float wave = (float) (.5 - Math.cos(value * Math.PI * 2) * .5);
            target.setAlpha(reduced ? 1f : .62f + .38f * wave);
        });
    }
}
