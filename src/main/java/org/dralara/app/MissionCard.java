/*
 * Builds a vertical card whose background is the custom Frame drawable when CommunityTheme.enabled
 * is false, and a plain plate otherwise. The Frame paints a dark shadow plate, a black chamfered
 * body with a raised tab holding a crosshair, and a recessed well behind the card's first visible
 * Button. The card pads its content to clear the tab and reports the tab's position through the
 * gap methods. On green cards a looping animator drives the Frame's phase, which colours the
 * crosshair. Every window, visibility and draw callback calls updateBlink, so the animation runs
 * only while the card can be seen.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

class MissionCard extends LinearLayout {
    /**
     * Height in dp of the band above the body where the tab sits; both Frame.draw and setPadding
     * derive offsets from it.
     */
    static final int BODY_TOP_DP = 38;

    private ValueAnimator blink;
    private boolean motionEnabled = true;
    private Frame frame;
    /**
     * True when CommunityTheme was disabled at construction; only then does setPadding add room
     * for the tab and the bottom edge.
     */
    private boolean decorated;

    MissionCard(Context context, boolean green) {
        super(context);
        frame = new Frame(getResources().getDisplayMetrics().density, green);
        setBackground(CommunityTheme.enabled(context)
                ? CommunityTheme.plate(context, 0xf5ffffff) : frame);
        setWillNotDraw(false);
        // Set before the setPadding call below so that call already includes the tab offsets.
        decorated = !CommunityTheme.enabled(context);
        setPadding(0, 0, 0, 0);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The gap ends 3dp above the body top: at density 2 this is 76 - 6 = 70 px.
     */
    int bluetoothGapBottom() {
        return dp(BODY_TOP_DP) - dp(3);
    }

    /**
     * Repeats Frame.draw's tab math: the frame spans width - 7dp, the tab's right edge is at width
     * - 18dp, and the tab is min(65dp, 27% of the frame) wide, so the result lies 8dp left of the
     * tab. At density 2 and width 1000: 1000 - 36 - min(130, 266) - 16 = 818. It reads getWidth(),
     * so it means nothing before layout.
     */
    int bluetoothGapRight() {
        return getWidth() - dp(18) - Math.min(dp(65),
                Math.round((getWidth() - dp(7)) * .27f)) - dp(8);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Callers pass the content padding they want, and a decorated card adds 43dp on top and
        // 9dp at the bottom. Each call starts from the values given, so repeated calls do not
        // stack: at density 2, setPadding(0, 8, 0, 0) stores a top of 8 + 86 = 94.
        super.setPadding(left, top + (decorated ? dp(BODY_TOP_DP + 5) : 0), right,
                bottom + (decorated ? dp(9) : 0));
    }

    /**
     * A non-transparent accent replaces the crosshair's three-colour cycle with a pulse of this
     * colour; see targetColor.
     */
    void setMissionAccent(int accent) {
        frame.accent = accent;
        frame.invalidateSelf();
    }

    void setMotionEnabled(boolean motionEnabled) {
        this.motionEnabled = motionEnabled;
        updateBlink();
    }

    /**
     * Every condition must hold: a green frame, motion allowed, the view attached, focused and
     * shown, its window visible, system animators enabled, and part of it on screen.
     * getGlobalVisibleRect writes into the reused visible rect.
     */
    private boolean canBlink() {
        return frame != null && frame.green
                && motionEnabled
                && isAttachedToWindow()
                && hasWindowFocus()
                && isShown()
                && getWindowVisibility() == VISIBLE
                && ValueAnimator.areAnimatorsEnabled()
                && getGlobalVisibleRect(visible)
                && !visible.isEmpty();
    }

    /**
     * Returns early while an animator already runs, so onDraw and each callback can call it
     * freely. Otherwise it starts a 1200 ms linear sweep from 0 to 1 that repeats forever.
     */
    private void updateBlink() {
        if (frame == null) return;
        if (!canBlink()) {
            stopBlink();
            return;
        }
        if (blink != null) return;
        blink = ValueAnimator.ofFloat(0f, 1f);
        blink.setDuration(1200L);
        blink.setRepeatCount(ValueAnimator.INFINITE);
        blink.setRepeatMode(ValueAnimator.RESTART);
        blink.setInterpolator(new LinearInterpolator());
        // Rechecks on each frame, so the animator cancels itself when any condition fails even
        // without a callback, for example when the card scrolls out of view.
        blink.addUpdateListener(a -> {
            if (!canBlink()) {
                stopBlink();
                return;
            }
            frame.setPhase((Float) a.getAnimatedValue());
        });
        blink.start();
    }

    private void stopBlink() {
        if (blink != null) {
            blink.cancel();
            blink = null;
        }
        // Parks the phase at a fixed resting value. setPhase ignores an unchanged value, so
        // calling this from every onDraw redraws at most once instead of looping.
        if (frame != null) frame.setPhase(2f / 3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateBlink();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateBlink();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before super so no animator keeps updating a detached card.
        stopBlink();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateBlink();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        updateBlink();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateBlink();
    }

    private final Rect visible = new Rect();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Passes the first visible Button child's bounds, in this view's coordinates, to the
        // Frame; null when no Button is visible, which removes the well.
        super.onLayout(changed, left, top, right, bottom);
        Rect action = null;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof Button && child.getVisibility() == VISIBLE) {
                action = new Rect(child.getLeft(), child.getTop(),
                        child.getRight(), child.getBottom());
                break;
            }
        }
        frame.setActionBounds(action);
    }

    /**
     * Its draw never calls super, so only the shapes painted here appear. The card sets phase,
     * accent and action bounds, and each setter invalidates only on change.
     */
    static final class Frame extends GradientDrawable {
        private final float density;
        private final boolean green;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path front = new Path();
        private final Path tab = new Path();
        private float phase;
        /**
         * 0, which is Color.TRANSPARENT, means no accent.
         */
        private int accent;
        private Rect action;

        Frame(float density, boolean green) {
            this.density = density;
            this.green = green;
            setColor(Color.BLACK);
        }

        void setPhase(float phase) {
            if (this.phase == phase) return;
            this.phase = phase;
            invalidateSelf();
        }

        /**
         * With an accent, alpha follows a cosine between 145 and 255: phase 0 gives 255 and phase
         * 0.5 gives 145. Without an accent, a non-green frame is fixed grey. A green frame gives
         * each of three colours a third of the phase, and within each third alpha rises by a sine
         * from 190 to 255 and falls back. Phase 0.5 gives segment 1.5, which is the second colour
         * at alpha 255.
         */
        int targetColor() {
            if (accent != Color.TRANSPARENT) {
                int alpha = Math.round(((float) Math.cos(phase * Math.PI * 2) * .5f + .5f) * 110 + 145);
                return (alpha << 24) | (accent & 0xffffff);
            }
            if (!green) return 0xff7c878f;
            // phase % 1 maps 1.0 back to 0, keeping index within 0 to 2.
            float segment = (phase % 1f) * 3f;
            int index = (int) segment;
            float local = segment - index;
            int[] colors = {0xffff6b6b, 0xff7dff9c, 0xffffffff};
            int color = colors[index];
            int alpha = Math.round((float) Math.sin(local * Math.PI) * 65 + 190);
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        void setActionBounds(Rect value) {
            // Skipping equal bounds avoids a redraw on every layout pass; the copy keeps later
            // changes to the caller's Rect out of drawing.
            if (value == null ? action == null : value.equals(action)) return;
            action = value == null ? null : new Rect(value);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The body is inset 2dp left, 5dp right and 8dp at the bottom, and starts BODY_TOP_DP
            // below the top. Nothing is drawn when it would be under 70dp wide or 15dp tall.
            if (bounds.isEmpty()) return;
            float notch = 2 * density;
            float left = bounds.left + notch;
            float right = bounds.right - 5 * density;
            float top = bounds.top + MissionCard.BODY_TOP_DP * density;
            float bottom = bounds.bottom - 8 * density;
            if (right - left < 70 * density || bottom - top < 15 * density) return;

            int restore = canvas.save();
            canvas.clipRect(bounds);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff202830);
            // Shadow plate: a rounded rect shifted 5dp down and right of the body, filled and then
            // outlined.
            canvas.drawRoundRect(left + 5 * density, top + 5 * density,
                    bounds.right - density, bounds.bottom - density,
                    5 * density, 5 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(green ? 0xff66747f : 0xff38414a);
            canvas.drawRoundRect(left + 5 * density, top + 5 * density,
                    bounds.right - density, bounds.bottom - density,
                    5 * density, 5 * density, paint);

            float width = right - left;
            float cut = 7 * density;
            float tabRight = right - 13 * density;
            // The tab ends 13dp in from the body's right edge, is the lesser of 65dp or 27% of the
            // body width, and rises to 4dp below the top of the bounds.
            float tabLeft = tabRight - Math.min(65 * density, width * .27f);
            float tabBottom = bounds.top + 4 * density;

            front.reset();
            // Traces the body and tab as one outline. It runs along the top to a 5dp bevel up into
            // the tab, across the tab and back down, then round 7dp chamfered right corners and up
            // the left side to a bevelled top-left corner.
            front.moveTo(left + 8 * density, top);
            front.lineTo(tabLeft - 5 * density, top);
            front.lineTo(tabLeft, tabBottom + 5 * density);
            front.lineTo(tabLeft + 5 * density, tabBottom);
            front.lineTo(tabRight - cut, tabBottom);
            front.lineTo(tabRight, top);
            front.lineTo(right - cut, top);
            front.lineTo(right, top + cut);
            front.lineTo(right, bottom - cut);
            front.lineTo(right - cut, bottom);
            front.lineTo(left, bottom);
            front.lineTo(left, top + 8 * density);
            front.close();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5 * density);
            paint.setColor(0xe6000000);
            // The wide dark stroke is drawn first and then covered by the black fill, so only its
            // outer half remains as an edge around the shape.
            canvas.drawPath(front, paint);
            fill(canvas, 0xff000000);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth((green ? 1.5f : 1f) * density);
            paint.setColor(green ? 0xffb3c0c9 : 0xff59636b);
            canvas.drawPath(front, paint);

            // The crosshair is centred in the tab, 21dp below the top: a 4dp circle and four 5dp
            // ticks in the animated colour, still drawn in stroke style.
            float cx = (tabLeft + tabRight) * .5f;
            float cy = bounds.top + 21 * density;
            paint.setColor(targetColor());
            paint.setStrokeWidth((green ? 1.6f : 1.1f) * density);
            canvas.drawCircle(cx, cy, 4 * density, paint);
            canvas.drawLine(cx - 7 * density, cy, cx - 2 * density, cy, paint);
            canvas.drawLine(cx + 2 * density, cy, cx + 7 * density, cy, paint);
            canvas.drawLine(cx, cy - 7 * density, cx, cy - 2 * density, paint);
            canvas.drawLine(cx, cy + 2 * density, cx, cy + 7 * density, paint);

            // The well is clipped to the body outline so it cannot spill past the frame. The
            // button rect is shifted by the bounds origin and grown 3dp on each side.
            if (action != null && !action.isEmpty()) {
                canvas.save();
                canvas.clipPath(front);
                RectF within = new RectF(action);
                within.offset(bounds.left, bounds.top);
                within.inset(-3 * density, -3 * density);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff030507);
                canvas.drawRoundRect(within, 4 * density, 4 * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff37414a);
                paint.setStrokeWidth(density);
                canvas.drawRoundRect(within, 4 * density, 4 * density, paint);
                paint.setColor(0xff68747d);
                paint.setStrokeWidth(.8f * density);
                canvas.drawLine(within.left + 5 * density, within.bottom,
                        within.right - 5 * density, within.bottom, paint);
                // restore + 1 is the save count after the outer save, so this pops only the
                // clipPath; the next call also removes the clipRect.
                canvas.restoreToCount(restore + 1);
            }
            canvas.restoreToCount(restore);
        }

        private void fill(Canvas canvas, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawPath(front, paint);
        }
    }
}
