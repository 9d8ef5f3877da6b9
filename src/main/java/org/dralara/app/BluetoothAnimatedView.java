/*
 * Base view that redraws itself about every 33 ms while it is attached, its window is visible and
 * it is shown. Every lifecycle callback either restarts or cancels the single frame runnable, and
 * onDraw counts the frames drawn. glyph() is a helper that strokes a white symbol onto a canvas
 * with a caller-supplied paint.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

abstract class BluetoothAnimatedView extends View {
    long renderedFrames;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself once the view is hidden, and stops rescheduling when the
            // system has disabled animators. A later lifecycle callback restarts it.
            if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) {
                invalidate();
                if (ValueAnimator.areAnimatorsEnabled()) postDelayed(this, 33L);
            }
        }
    };

    BluetoothAnimatedView(Context context) {
        super(context);
    }

    private void restartFrames() {
        // Removing the callback first leaves at most one frame pending, so repeated restarts never
        // stack loops.
        removeCallbacks(frame);
        if (isAttachedToWindow()) post(frame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartFrames();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The callback is cancelled before super detaches, so no frame fires on a detached view.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) restartFrames();
        else removeCallbacks(frame);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // may run from the View constructor, before frame is assigned
        if (frame != null) {
            if (visibility == VISIBLE) restartFrames();
            else removeCallbacks(frame);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining focus restarts a loop that may have stopped, for example while animators were
        // disabled.
        if (hasWindowFocus) restartFrames();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderedFrames++;
    }

    /**
     * Overwrites the paint's style, stroke and color. r is half of size and d is 0.32 of size. For
     * size 100 centred at (50,50), the vertical stroke runs from y=0 to y=100 and the zigzag
     * reaches x=82 and x=18.
     */
    static void glyph(Canvas canvas, Paint paint, float cx, float cy, float size) {
        float r = size * .5f;
        float d = size * .32f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * .075f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        Path symbol = new Path();
        symbol.moveTo(cx, cy - r); symbol.lineTo(cx + d, cy - r * .48f);
        symbol.lineTo(cx - d, cy + r * .52f); symbol.moveTo(cx, cy + r);
        symbol.lineTo(cx + d, cy + r * .48f); symbol.lineTo(cx - d, cy - r * .52f);
        symbol.moveTo(cx, cy - r); symbol.lineTo(cx, cy + r);
        canvas.drawPath(symbol, paint);
    }
}
