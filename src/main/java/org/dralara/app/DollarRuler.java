/*
 * A horizontally scrolling dollar ruler view lets the user pick a whole-dollar amount from 0 to
 * MAX by dragging, flinging, tapping, D-pad keys or accessibility scroll actions. Every input path
 * funnels into setPosition, which clamps a fractional scroll position, rounds it into the integer
 * value, refreshes the content description and notifies the listener. After a drag or tap, snap
 * animates the position onto a whole dollar with a ValueAnimator, and stop cancels that animation
 * before any new input takes over. Drawing uses one of two looks chosen by readingStyle, both
 * built from the same position, tick spacing and shared Paint.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

final class DollarRuler extends View {
    /**
     * Receives the new rounded value each time it changes through setPosition with notify set;
     * setValue does not call it.
     */
    interface Listener { void changed(int value); }

    static final int MAX = 10_000_000;
    /**
     * Shared by every drawing step, so each step resets the style, shader, color and alpha it
     * depends on.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path marker = new Path();
    private Listener listener;
    private ValueAnimator settle;
    private VelocityTracker velocity;
    /**
     * Always equals Math.round(position), for example 12 for a position of 12.4 and 13 for 12.5.
     */
    private int value;
    /**
     * Fractional scroll offset measured in ticks, where one tick is one dollar, clamped to the
     * range 0 to MAX.
     */
    private double position;
    /**
     * Position captured at ACTION_DOWN, so that each move event is measured from the touch start
     * rather than added up.
     */
    private double startPosition;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean readingStyle;

    DollarRuler(Context context) {
        super(context);
        setTag("pledge-dollar-ruler");
        // Fixing the direction to left-to-right keeps the drag sign and the tick layout the same
        // under right-to-left locales.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setFocusable(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        describe();
    }

    /**
     * Converts density-independent units into pixels, for example 36 dp becomes 72 px at density
     * 2.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    private float spacing() { return dp(36); }

    int getValue() { return value; }

    /**
     * The measured height depends on this flag, so a layout pass is requested as well as a redraw.
     */
    void setReadingStyle(boolean enabled) {
        if (readingStyle == enabled) return;
        readingStyle = enabled;
        requestLayout();
        invalidate();
    }

    void setOnValueChangedListener(Listener l) { listener = l; }

    /**
     * Clamps the value and jumps to it without animation or a listener call. An unchanged value
     * returns early, which leaves any running settle animation and any fractional position
     * untouched.
     */
    void setValue(int newValue) {
        int clamped = Math.max(0, Math.min(MAX, newValue));
        if (clamped == value) return;
        // The running animation is cancelled first, because otherwise its next frame would
        // overwrite the position set here.
        stop();
        value = clamped;
        position = clamped;
        describe();
        invalidate();
    }

    private void describe() {
        // Locale.US keeps the digits ASCII and the grouping commas fixed, whatever the device
        // language is.
        setContentDescription(String.format(Locale.US, "%,d دلار؛ برای تنظیم به چپ یا راست بکشید", value));
    }

    void shiftByTicks(double ticks) { setPosition(position + ticks, true); }

    /**
     * The clamped double keeps the sub-dollar offset for smooth drawing. The listener and the
     * description only react when the rounded integer changes.
     */
    private void setPosition(double next, boolean notify) {
        position = Math.max(0, Math.min(MAX, next));
        int rounded = (int) Math.round(position);
        if (rounded != value) {
            value = rounded;
            describe();
            if (notify && listener != null) listener.changed(value);
        }
        invalidate();
    }

    private void stop() {
        if (settle != null) {
            settle.cancel();
            settle = null;
        }
    }

    // Projects the fling a little ahead and settles on the nearest whole dollar.
    private void snap(float flingVelocity) {
        // Velocity in px/s is turned into ticks and projected 0.12 s ahead, then rounded. At
        // density 2 (72 px per tick), a fling of -1440 px/s from 10.0 gives 10 + 2.4, which rounds
        // to a target of 12.
        double target = Math.round(Math.max(0, Math.min(MAX, position - (flingVelocity / spacing()) * 0.12)));
        // When the view is detached or animations are turned off system-wide, the view jumps
        // straight to the target and notifies the listener.
        if (!isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            setPosition(target, true);
            return;
        }
        double start = position;
        settle = ValueAnimator.ofFloat(0f, 1f);
        // The duration is 5 ms per dollar plus 180 ms, capped at 500 ms. A 2-dollar move takes 190
        // ms, and any move of 64 dollars or more hits the cap.
        settle.setDuration(Math.min(500L, (long) Math.abs(target - start) * 5L + 180L));
        settle.setInterpolator(new DecelerateInterpolator());
        // Each frame interpolates between the captured start and target, so the listener hears
        // every whole dollar crossed on the way.
        settle.addUpdateListener(animation -> setPosition(start + (target - start) *
                (float) animation.getAnimatedValue(), true));
        settle.start();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stop();
                downX = event.getX();
                downY = event.getY();
                startPosition = position;
                dragging = false;
                // A fresh tracker is obtained on each press. It is recycled on up, on cancel or on
                // detach.
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (velocity != null) velocity.addMovement(event);
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // A drag only starts once the horizontal travel passes the touch slop and is
                // larger than the vertical travel, so vertical scrolls can still reach the parent.
                if (!dragging && Math.abs(deltaX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(deltaX) > Math.abs(deltaY)) {
                    dragging = true;
                    // Once dragging, the parent is blocked from stealing the gesture. The block is
                    // lifted on up or cancel.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Moving the finger left raises the value. At 72 px per tick, a 144 px leftward
                // drag adds 2 dollars to startPosition.
                if (dragging) setPosition(startPosition - deltaX / spacing(), true);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float finalVelocity = 0f;
                if (velocity != null) {
                    velocity.addMovement(event);
                    // Units of 1000 give the velocity in pixels per second, which is the unit snap
                    // expects.
                    velocity.computeCurrentVelocity(1000);
                    finalVelocity = velocity.getXVelocity();
                    velocity.recycle();
                    velocity = null;
                }
                if (!dragging) {
                    // A tap with no drag moves by its distance from the center in ticks. At 72 px
                    // per tick, a tap 144 px right of center adds 2 before snap rounds the result.
                    setPosition(position + (event.getX() - getWidth() / 2f) / spacing(), true);
                    performClick();
                }
                // Taps snap with no velocity, so they settle on the nearest dollar without any
                // projection.
                snap(dragging ? finalVelocity : 0f);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (velocity != null) {
                    velocity.recycle();
                    velocity = null;
                }
                // A cancelled gesture still snaps, so the ruler never stays between two dollars.
                snap(0f);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
            return super.onKeyDown(keyCode, event);
        stop();
        // Steps from the rounded value instead of the position, so any fractional offset is
        // dropped.
        setPosition(value + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1), true);
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting a SeekBar class together with integer range info lets accessibility services
        // present the ruler as an adjustable slider.
        info.setClassName("android.widget.SeekBar");
        info.setScrollable(true);
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, MAX, value));
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            return super.performAccessibilityAction(action, args);
        stop();
        // Each scroll action moves exactly one dollar and notifies the listener through
        // setPosition.
        setPosition(value + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1), true);
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // Cancels any settle animation and releases the velocity tracker, so that neither outlives
        // the window attachment.
        stop();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) dp(280);
        // Both sizes are only preferences, and resolveSize lets an exact or smaller measure spec
        // override them.
        int desiredHeight = (int) dp(readingStyle ? 48 : 132);
        setMeasuredDimension(
                resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextLabDrawing.clear(this);
        if (readingStyle) {
            drawReading(canvas);
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float center = width / 2f;
        float y = dp(50);
        RectF panel = new RectF(dp(1), dp(1), width - dp(1), height - dp(1));
        ink.setStyle(Paint.Style.FILL);
        // The gradient must be cleared afterwards, because a shader on the Paint takes precedence
        // over its plain color.
        ink.setShader(new LinearGradient(0, 0, 0, height,
                new int[] {0xFF102832, 0xFF07131E, 0xFF112332}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(panel, dp(14), dp(14), ink);
        ink.setShader(null);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(dp(1));
        ink.setColor(0xFF3C6679);
        canvas.drawRoundRect(panel, dp(14), dp(14), ink);

        int saved = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(panel, dp(14), dp(14), Path.Direction.CW);
        // Clipping to the rounded panel keeps tick lines, labels and the highlight band inside the
        // corners. restoreToCount undoes the clip at the end.
        canvas.clipPath(clip);
        float step = spacing();
        int centerTick = (int) Math.floor(position);
        // This covers half the width in ticks plus a margin of 2. At 560 px wide with 72 px steps,
        // that is ceil(3.89)+2 = 6 ticks on each side, clamped to 0..MAX.
        int visibleTicks = (int) Math.ceil(width / step / 2) + 2;
        for (int tick = Math.max(0, centerTick - visibleTicks);
             tick <= Math.min(MAX, centerTick + visibleTicks); tick++) {
            float x = center + (float) (tick - position) * step;
            float distance = Math.abs(x - center) / center;
            // Ticks fade toward the edges. At the panel edge the distance is 1, which gives 0.15,
            // and the floor of 0.12 applies only beyond that.
            float alpha = Math.max(0.12f, 1f - distance * 0.85f);
            boolean gold = tick % 5 == 0;
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(dp(gold ? 1.7f : 1f));
            ink.setColor(0xFF78B9D2);
            // setColor also resets the alpha to that of the color, so the fade alpha has to be
            // applied after it.
            ink.setAlpha(Math.round(210 * alpha));
            canvas.drawLine(x, y - dp(gold ? 19 : 11), x, y + dp(gold ? 6 : 1), ink);
            // Below 100 every tick is labeled. From 100 up, only multiples of 5 are labeled, which
            // avoids crowding the wider numbers.
            if (value >= 100 && !gold) continue;
            ink.setStyle(Paint.Style.FILL);
            ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setTextSize(dp(value < 100 ? 14 : 12));
            ink.setColor(0xFFC1DEEA);
            ink.setAlpha(Math.round(255 * alpha));
            TextLabDrawing.template(this, canvas, "{درجه دلار}", x, y + dp(31), ink,
                    "درجه دلار", String.format(Locale.US, "%,d", tick));
        }
        ink.setAlpha(255);

        ink.setStyle(Paint.Style.FILL);
        ink.setShader(new LinearGradient(center - dp(34), 0, center + dp(34), 0,
                new int[] {0x0079C8FF, 0x3079C8FF, 0x0079C8FF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(center - dp(34), dp(8), center + dp(34), height - dp(8), ink);
        ink.setShader(null);
        ink.setColor(0xFF91DCFF);
        ink.setStrokeWidth(dp(2));
        canvas.drawLine(center, dp(15), center, y + dp(9), ink);
        marker.reset();
        marker.moveTo(center - dp(5), dp(10));
        marker.lineTo(center + dp(5), dp(10));
        marker.lineTo(center, dp(17));
        marker.close();
        canvas.drawPath(marker, ink);

        // This local RectF shadows the value field, which is why the label below reads this.value.
        RectF value = new RectF(center - dp(57), height - dp(35), center + dp(57), height - dp(8));
        ink.setColor(0xFF163D50);
        canvas.drawRoundRect(value, dp(9), dp(9), ink);
        ink.setColor(0xFFABEAFF);
        ink.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        ink.setTextSize(dp(16));
        ink.setTextAlign(Paint.Align.CENTER);
        TextLabDrawing.template(this, canvas, "$\u202f{مبلغ انتخابی}", center, height - dp(16), ink,
                "مبلغ انتخابی", String.format(Locale.US, "%,d", this.value));
        canvas.restoreToCount(saved);
    }

    private void drawReading(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float center = width * 0.5f;
        float tickLine = height * 0.40f;
        RectF panel = new RectF(dp(1), dp(1), width - dp(1), height - dp(1));
        // The reading look may follow a draw that left a shader or partial alpha on the shared
        // Paint, so both are reset before drawing.
        ink.setAlpha(255);
        ink.setShader(null);
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(0x68EDF6F0);
        canvas.drawRoundRect(panel, dp(10), dp(10), ink);

        int saved = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(panel, dp(10), dp(10), Path.Direction.CW);
        canvas.clipPath(clip);
        float step = spacing();
        int centerTick = (int) Math.floor(position);
        int visibleTicks = (int) Math.ceil(width / step / 2f) + 2;
        for (int tick = Math.max(0, centerTick - visibleTicks);
             tick <= Math.min(MAX, centerTick + visibleTicks); tick++) {
            float x = center + (float) (tick - position) * step;
            // The fade is measured against 52% of the full width instead of the half-width, so it
            // is gentler here and bottoms out at 0.16.
            float alpha = Math.max(0.16f, 1f - Math.abs(x - center) / (width * 0.52f));
            boolean major = tick % 5 == 0;
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(dp(major ? 1.6f : 1));
            ink.setColor(0xFF497E65);
            ink.setAlpha((int) (190 * alpha));
            canvas.drawLine(x, tickLine - dp(major ? 10 : 6), x, tickLine + dp(2), ink);
            // The same labeling rule applies as in the full look: every tick below 100, and only
            // multiples of 5 from 100 up.
            if (value >= 100 && !major) continue;
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xFF1E503B);
            ink.setAlpha((int) (255 * alpha));
            ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setTextSize(dp(value < 100 ? 11 : 10));
            TextLabDrawing.template(this, canvas, "{درجه دلار}", x, height - dp(7), ink,
                    "درجه دلار", String.format(Locale.US, "%,d", tick));
        }
        ink.setAlpha(255);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(dp(2));
        ink.setColor(0xFF087E68);
        canvas.drawLine(center, dp(4), center, tickLine + dp(4), ink);
        ink.setStyle(Paint.Style.FILL);
        // The shared marker path is reset before it is rebuilt, so no shape from the previous draw
        // carries over.
        marker.reset();
        marker.moveTo(center - dp(3), dp(3));
        marker.lineTo(center + dp(3), dp(3));
        marker.lineTo(center, dp(8));
        marker.close();
        canvas.drawPath(marker, ink);
        canvas.restoreToCount(saved);
    }
}
