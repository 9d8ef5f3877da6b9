/*
 * Draws a Bluetooth link button whose start-edge icon is an animated custom drawable, with three
 * alternative layouts (compact, small, icon-only) that resize the text and icon. Animation runs on
 * one looping ValueAnimator that feeds a 0..1 phase into Emblem.setPhase, which redraws the icon.
 * Every lifecycle, visibility, focus and enable callback, plus onDraw, funnels into updateMotion,
 * which starts the animator only while canMove holds and otherwise cancels it and rests the icon
 * at phase 0.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

final class BluetoothLinkButton extends Button {
    /**
     * Reused by canMove on every animation frame instead of allocating a new Rect.
     */
    private final Rect visible = new Rect();
    private Emblem emblem;
    /**
     * Non-null only while an animation is running; updateMotion treats null as "stopped".
     */
    private ValueAnimator motion;
    private boolean motionEnabled = true;

    BluetoothLinkButton(Context context, boolean active) {
        super(context);
        setAllCaps(false);
        setText(active ? "ارتباط بلوتوث فعال است" : "فعال کردن ارتباط با بلوتوث");
        setContentDescription(getText());
        setTypeface(AppTypography.font(context, true));
        setTextSize(14f);
        setTextColor(0xFFF0F8FF);
        // Long labels shrink down to an 11sp floor and wrap to two lines
        // instead of being truncated.
        setMaxLines(2);
        // Steps down in 1sp increments from 14sp to 11sp before wrapping.
        setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        setGravity(Gravity.CENTER);
        setMinHeight(dp(48));
        setMinimumHeight(dp(48));
        setPadding(dp(12), dp(5), dp(12), dp(5));
        setElevation(0f);
        GradientDrawable shell = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF173F59, 0xFF0B2234});
        shell.setCornerRadius(dp(25));
        shell.setStroke(dp(1), 0xFF416C86);
        // With no mask layer, the ripple is clipped to the rounded shell's shape.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x408FCFFF), shell, null));
        // Density lets the emblem size its strokes and glyph in dp; active picks the accent
        // colour.
        emblem = new Emblem(getResources().getDisplayMetrics().density, active);
        emblem.community = CommunityTheme.enabled(context);
        // setCompoundDrawablesRelative keeps the drawable's existing bounds, so they must be set
        // first; every mode method repeats this order.
        emblem.setBounds(0, 0, dp(36), dp(36));
        setCompoundDrawablePadding(dp(9));
        setCompoundDrawablesRelative(emblem, null, null, null);
    }

    /**
     * Rounds rather than truncates, e.g. 48dp at density 2.75 gives 132px.
     */
    private int dp(float value) {
        return (int) Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the two-line limit from the constructor; the non-active label uses an explicit line
     * break, and the fuller wording moves into contentDescription.
     */
    void setCompactMode(boolean active) {
        setText(active ? "بلوتوث فعال" : "فعال\u200cکردن\nبلوتوث");
        setTextSize(12f);
        setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        setPadding(dp(6), dp(4), dp(6), dp(4));
        setCompoundDrawablePadding(dp(5));
        emblem.setBounds(0, 0, dp(25), dp(25));
        // Re-setting the same drawable makes the TextView pick up the new bounds and recompute its
        // padding.
        setCompoundDrawablesRelative(emblem, null, null, null);
        setContentDescription(active ? "ارتباط بلوتوث فعال است؛ تنظیم ارتباط"
                : "فعال\u200cکردن ارتباط بلوتوث؛ برای ارتباط در زمان قطع اینترنت");
    }

    /** Compact one-line status button; the descriptive text moves fully into
     *  contentDescription. */
    void setSmallMode(boolean active) {
        setText(active ? "بلوتوث فعال" : "فعال\u200cکردن بلوتوث");
        setSingleLine(true);
        // Zeroing both minimums lets this mode shrink below the 48dp set in the constructor.
        setMinHeight(0);
        setMinimumHeight(0);
        setTextSize(12f);
        setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        setPadding(dp(6), dp(2), dp(6), dp(2));
        setCompoundDrawablePadding(dp(5));
        emblem.setBounds(0, 0, dp(20), dp(20));
        setCompoundDrawablesRelative(emblem, null, null, null);
        setContentDescription(active ? "ارتباط بلوتوث فعال است؛ تنظیم ارتباط"
                : "فعال\u200cکردن ارتباط بلوتوث؛ برای ارتباط در زمان قطع اینترنت");
    }

    /** Icon-only mode: no text, padding or background; the emblem is drawn
     *  as a slider with a moving arrow. */
    void setIconOnlyMode() {
        setText("");
        setMinHeight(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        setCompoundDrawablePadding(0);
        // Replaces the ripple shell with a transparent colour, so there is no pressed feedback in
        // this mode.
        setBackgroundColor(0);
        emblem.slider = true;
        // Wider than tall: the circle sits near the right edge and the arrow is drawn to its left.
        emblem.setBounds(0, 0, dp(42), dp(24));
        setCompoundDrawablesRelative(emblem, null, null, null);
    }

    void setMotionEnabled(boolean enabled) {
        motionEnabled = enabled;
        updateMotion();
    }

    /**
     * Motion needs the window focused and the view on screen; areAnimatorsEnabled is false when
     * the system animator duration scale is zero.
     */
    private boolean canMove() {
        // getGlobalVisibleRect intersects every clipping ancestor, so a view
        // scrolled out of its parent counts as not visible.
        return motionEnabled && isEnabled() && isAttachedToWindow() && hasWindowFocus()
                && isShown() && getWindowVisibility() == VISIBLE
                && ValueAnimator.areAnimatorsEnabled()
                && getGlobalVisibleRect(visible) && !visible.isEmpty();
    }

    /**
     * Idempotent: stops when motion is not allowed, does nothing if already running, otherwise
     * starts an endless linear 3.8s loop from 0 to 1.
     */
    private void updateMotion() {
        if (emblem == null) return;
        if (!canMove()) {
            stopMotion();
            return;
        }
        if (motion != null) return;
        motion = ValueAnimator.ofFloat(0f, 1f);
        motion.setDuration(3_800L);
        motion.setInterpolator(new LinearInterpolator());
        motion.setRepeatCount(ValueAnimator.INFINITE);
        // Rechecked on each frame because scrolling out of view raises none of the overridden
        // callbacks.
        motion.addUpdateListener(animation -> {
            if (!canMove()) {
                stopMotion();
                return;
            }
            emblem.setPhase((Float) animation.getAnimatedValue());
        });
        motion.start();
    }

    private void stopMotion() {
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
        // Resetting the phase draws the emblem in its rest pose once motion stops.
        if (emblem != null) emblem.setPhase(0f);
    }

    @Override protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // Calling from onDraw restarts motion when a view that scrolled back into view is redrawn.
        updateMotion();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateMotion();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelled before super so the animator does not keep driving a detached view.
        stopMotion();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateMotion();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateMotion();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateMotion();
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateMotion();
    }

    /**
     * Uses GradientDrawable only for bounds and invalidation; draw is fully replaced, so gradient
     * settings have no effect.
     */
    static final class Emblem extends GradientDrawable {
        private final float density;
        private final boolean running;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path rune = new Path();
        private float phase;
        boolean slider;
        boolean community;

        Emblem(float density, boolean running) {
            this.density = density;
            this.running = running;
        }

        /**
         * Invalidates only on change; the resulting redraw of the button also runs updateMotion.
         */
        void setPhase(float value) {
            if (phase != value) {
                phase = value;
                invalidateSelf();
            }
        }

        @Override public void draw(android.graphics.Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // Clipping to bounds keeps swirl and arrow strokes inside the icon area;
            // restoreToCount undoes both.
            int save = canvas.save();
            canvas.clipRect(bounds);
            float cx = slider ? bounds.right - 13f * density : bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float d = density;
            // 40% of the smaller side, e.g. 14.4dp in 36dp bounds or 9.6dp in the 42×24dp slider.
            float radius = Math.min(bounds.width(), bounds.height()) * 0.40f;
            int blue = community ? 0xFF287FB8 : (running ? 0xFF8DEBD9 : 0xFF94D4FF);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(community ? 0xFFE0F0FC : 0xFF071D2D);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(d);
            paint.setColor(0x705E9FC5);
            canvas.drawCircle(cx, cy, radius, paint);

            float swirl = radius + 1.6f * d;
            // One revolution per loop: phase 0 starts the 48° arc at the top (-90°), phase 0.5 at
            // the bottom, and a 24° arc trails opposite it.
            float start = phase * 360f - 90f;
            paint.setColor(blue);
            paint.setStrokeWidth(1.4f * d);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(cx - swirl, cy - swirl, cx + swirl, cy + swirl, start, 48f, false, paint);
            canvas.drawArc(cx - swirl, cy - swirl, cx + swirl, cy + swirl, start + 180f, 24f, false, paint);

            // The glyph is fixed at 18dp tall regardless of bounds, so in 20dp small-mode bounds
            // it nearly fills the icon.
            rune.reset();
            rune.moveTo(cx, cy - 9f * d);
            rune.lineTo(cx + 6f * d, cy - 4f * d);
            rune.lineTo(cx - 6f * d, cy + 5f * d);
            rune.moveTo(cx - 6f * d, cy - 5f * d);
            rune.lineTo(cx + 6f * d, cy + 4f * d);
            rune.lineTo(cx, cy + 9f * d);
            rune.lineTo(cx, cy - 9f * d);
            paint.setColor(community ? 0xFF256AA2 : 0xFFF3FAFF);
            paint.setStrokeWidth(1.8f * d);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(rune, paint);

            if (slider && community) {
                // Sinusoid in 0..1: phase 0 gives 0.5, phase 0.25 gives 1; alpha spans 60..170 and
                // the ring 0.85..1.03 of radius.
                float ripple = (float) (Math.sin(phase * Math.PI * 2.0) * 0.5 + 0.5);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f * d);
                paint.setColor(Color.argb(60 + (int) (110 * ripple), 0x28, 0x7F, 0xB8));
                canvas.drawCircle(cx, cy, radius * (0.85f + ripple * 0.18f), paint);
            }

            if (slider) {
                // Eases 0 to 1 and back per loop: phase 0 gives 0, phase 0.5 gives 1, so the tip
                // slides up to 6dp left and alpha rises from 100 to 230.
                float progress = 0.5f - (float) Math.cos(phase * Math.PI * 2.0) * 0.5f;
                float move = progress * 6f * d;
                float startX = bounds.right - 33f * d - move;
                paint.setColor(blue);
                paint.setAlpha(100 + Math.round(progress * 130f));
                paint.setStrokeWidth(1.2f * d);
                float aheadX = bounds.right - 27f * d;
                // Shaft runs from 27dp left of the right edge to the arrowhead; at full travel the
                // tip sits 39dp in, still within the 42dp slider width.
                canvas.drawLine(aheadX, cy, startX + 3f * d, cy, paint);
                canvas.drawLine(startX + 3f * d, cy - 3f * d, startX, cy, paint);
                canvas.drawLine(startX, cy, startX + 3f * d, cy + 3f * d, paint);
                paint.setAlpha(255);
            }
            canvas.restoreToCount(save);
        }
    }
}
