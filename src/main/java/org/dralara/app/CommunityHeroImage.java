/*
 * A view that fits shared artwork into its bounds and draws it inside an offscreen layer. The
 * ambient animation is drawn on top, and the edges are faded to transparency. The bitmap is
 * decoded once per process into a static cache under a class lock. A motion driver feeds phases to
 * ambientFrame, which throttles redraws and resets the phase to 0 when motion is not allowed.
 * setScrollOffset adds a small downward parallax. updateDestination recomputes the fitted
 * rectangle on every draw, and the fade masks are rebuilt only when that rectangle changes.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class CommunityHeroImage extends View {
    /**
     * With DST_IN only the alpha matters: the image is fully erased at the very edge and left
     * untouched at the inner end of each band.
     */
    private static final int[] FADE_COLORS = {
            0x00000000, 0x10000000, 0x6e000000, 0xd2000000, 0xff000000
    };
    private static final float[] FADE_STOPS = {0f, .18f, .52f, .80f, 1f};
    /**
     * Shared by all instances and read or written only inside the class lock in the constructor.
     */
    private static Bitmap cached;

    private final Bitmap artwork;
    final CommunityHeroAmbient ambient;
    final CommunityMotion ambientMotion;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF target = new RectF();
    private final RectF maskBounds = new RectF();
    private float parallax;
    float ambientPhase;
    private long ambientFrameAt;
    private float fadeX;
    private float fadeY;
    private LinearGradient leftFade;
    private LinearGradient rightFade;
    private LinearGradient topFade;
    private LinearGradient bottomFade;

    /**
     * The bitmap is decoded at its native pixel size (inScaled false). If decoding yields null,
     * ambient and ambientMotion stay null, nothing is drawn, and the next instance tries decoding
     * again.
     */
    CommunityHeroImage(Context context) {
        super(context);
        setTag("community-hero-image");
        setContentDescription("\u062a\u0635\u0648\u06cc\u0631 \u0645\u06cc\u0631\u0632\u0627 \u06a9\u0648\u0686\u06a9\u200c\u062e\u0627\u0646 \u0648 \u062d\u0631\u0645 \u062d\u0636\u0631\u062a \u0632\u06cc\u0646\u0628");
        synchronized (CommunityHeroImage.class) {
            if (cached == null) {
                BitmapFactory.Options options =
                        new BitmapFactory.Options();
                options.inScaled = false;
                cached = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.mirza_shrine_launcher_v173,
                        options);
            }
            artwork = cached;
        }
        ambient = artwork == null ? null
                : new CommunityHeroAmbient(
                getResources().getDisplayMetrics().density);
        ambientMotion = ambient == null ? null
                : new CommunityMotion(this,
                CommunityHeroAmbient.CYCLE_MILLIS, this::ambientFrame);
        // DST_IN keeps what is already in the layer, scaled by the mask's alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * When motion is off, the phase is zeroed and one redraw shows the still frame. Clearing
     * ambientFrameAt means the next allowed frame is taken at once. Otherwise, frames under 32 ms
     * apart are dropped, capping redraws near 31 per second.
     */
    private void ambientFrame(float phase) {
        if (ambientMotion == null || !ambientMotion.allowed()) {
            ambientPhase = 0f;
            ambientFrameAt = 0L;
            invalidate();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - ambientFrameAt < 32L) {
            return;
        }
        ambientFrameAt = now;
        ambientPhase = phase;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Parallax is 6% of a non-negative offset, capped at 6 dp, and 0 when animators are disabled.
     * At density 2, offset 100 gives 6 px and offset 300 gives 12 px. Changes under .01 px skip
     * the redraw.
     */
    void setScrollOffset(int offset) {
        float next = ValueAnimator.areAnimatorsEnabled()
                ? Math.min(dp(6f), Math.max(0, offset) * .06f)
                : 0f;
        if (Math.abs(next - parallax) < .01f) {
            return;
        }
        parallax = next;
        invalidate();
    }

    /**
     * Returns a copy so callers cannot alter the rectangle used for drawing.
     */
    RectF destination() {
        updateDestination();
        return new RectF(target);
    }

    /**
     * An inset of up to 6 dp surrounds the image, and a strip of up to 6 dp is reserved below it
     * for parallax. The art is scaled to fit, centred horizontally and centred vertically in the
     * remaining area. For 600×600 at density 2 with square art, inset and strip are 12 px each,
     * the fit is 564 px, left is 18 and top is 12 plus parallax. Parallax is capped by the strip
     * so the image never moves past it.
     */
    private void updateDestination() {
        target.setEmpty();
        if (artwork == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float inset = Math.min(dp(6f),
                Math.min(getWidth(), getHeight()) * .10f);
        float bottomDockExtent = Math.min(dp(6f),
                Math.max(0f, getHeight() - inset * 2f));
        float availableWidth = Math.max(0f, getWidth() - inset * 2f);
        float availableHeight = Math.max(0f,
                getHeight() - inset * 2f - bottomDockExtent);
        if (availableWidth <= 0f || availableHeight <= 0f) {
            return;
        }
        float scale = Math.min(
                availableWidth / artwork.getWidth(),
                availableHeight / artwork.getHeight());
        float fittedWidth = artwork.getWidth() * scale;
        float fittedHeight = artwork.getHeight() * scale;
        float activeParallax = ValueAnimator.areAnimatorsEnabled()
                ? Math.min(bottomDockExtent, parallax) : 0f;
        float left = (getWidth() - fittedWidth) * .5f;
        float top = inset + (availableHeight - fittedHeight) * .5f
                + activeParallax;
        target.set(left, top, left + fittedWidth, top + fittedHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Natural size is 320 dp only when width is unspecified; both dimensions resolve against
        // that one size, so the view comes out square unless the height spec forces otherwise.
        int naturalDp = 320;
        int naturalSize = MeasureSpec.getMode(widthMeasureSpec)
                == MeasureSpec.UNSPECIFIED
                ? Math.round(dp(naturalDp)) : MeasureSpec.getSize(widthMeasureSpec);
        int width = resolveSize(naturalSize, widthMeasureSpec);
        int height = resolveSize(naturalSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        updateDestination();
        if (artwork == null || target.isEmpty()) {
            return;
        }
        // The layer confines the DST_IN fade to the artwork and ambient drawing, not to whatever
        // lies behind the view.
        int save = canvas.saveLayer(target, null);
        paint.setAlpha(255);
        canvas.drawBitmap(artwork, null, target, paint);
        if (ambient != null && ambientMotion != null && ambientMotion.allowed()) {
            ambient.drawLocal(canvas, artwork, target, ambientPhase, paint);
        }
        fadeEdges(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Gradients are rebuilt only when target moves or resizes, for example through parallax. Each
     * band is 6% of the image size, and the corners receive two masks multiplied together.
     */
    private void fadeEdges(Canvas canvas) {
        if (leftFade == null || !maskBounds.equals(target)) {
            maskBounds.set(target);
            fadeX = target.width() * .06f;
            fadeY = target.height() * .06f;
            leftFade = new LinearGradient(target.left, target.top,
                    target.left + fadeX, target.top, FADE_COLORS, FADE_STOPS,
                    Shader.TileMode.CLAMP);
            rightFade = new LinearGradient(target.right, target.top,
                    target.right - fadeX, target.top, FADE_COLORS, FADE_STOPS,
                    Shader.TileMode.CLAMP);
            topFade = new LinearGradient(target.left, target.top,
                    target.left, target.top + fadeY, FADE_COLORS, FADE_STOPS,
                    Shader.TileMode.CLAMP);
            bottomFade = new LinearGradient(target.left, target.bottom,
                    target.left, target.bottom - fadeY, FADE_COLORS, FADE_STOPS,
                    Shader.TileMode.CLAMP);
        }
        maskPaint.setShader(leftFade);
        canvas.drawRect(target.left, target.top, target.left + fadeX,
                target.bottom, maskPaint);
        maskPaint.setShader(rightFade);
        canvas.drawRect(target.right - fadeX, target.top, target.right,
                target.bottom, maskPaint);
        maskPaint.setShader(topFade);
        canvas.drawRect(target.left, target.top, target.right,
                target.top + fadeY, maskPaint);
        maskPaint.setShader(bottomFade);
        canvas.drawRect(target.left, target.bottom - fadeY,
                target.right, target.bottom, maskPaint);
        // Clearing the shader releases the last gradient from the shared mask paint.
        maskPaint.setShader(null);
    }
}
