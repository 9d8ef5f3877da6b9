/*
 * Animates the cloth region of a flag bitmap as a wave while the pole side stays fixed. Both draw
 * methods first call ready, which on a new or recycled bitmap rebuilds two cached bitmaps and a
 * grid of normalized sample points. cloth holds the flag pixels inside the cloth polygon; sky is a
 * patch painted from colours just above and below the cloth, filling gaps the moving cloth
 * uncovers. drawForeground displaces each grid point with offset and warps cloth through
 * drawBitmapMesh, so drawing it after drawBackground puts the cloth over the patch. Geometry is in
 * fractions of the flag's width and height.
 */
package org.dralara.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Waving motion model for the cloth of the community flag image.
 */
final class CommunityFlagMotion211 {
    /**
     * Cloth outline as alternating x, y pairs in fractions of the flag size; inside, distance and
     * column close the polygon by pairing the last point with the first.
     */
    private static final float[] CLOTH = new float[]{
            0.8030303f, 0.1076555f, 0.8038278f, 0.1754386f, 0.7838915f, 0.1738437f,
            0.7814992f, 0.1770335f, 0.7799043f, 0.1770335f, 0.7799043f, 0.1754386f,
            0.7791069f, 0.1770335f, 0.7719298f, 0.1770335f, 0.7695375f, 0.1754386f,
            0.7599681f, 0.176236f, 0.7352472f, 0.169059f, 0.7097289f, 0.1682616f,
            0.6945774f, 0.1602871f, 0.6889952f, 0.1610845f, 0.6889952f, 0.1555024f,
            0.6874003f, 0.1499203f, 0.6810207f, 0.1443381f, 0.6810207f, 0.1403509f,
            0.685008f, 0.1331738f, 0.6826156f, 0.1259968f, 0.6874003f, 0.1220096f,
            0.7065391f, 0.1172249f, 0.7272727f, 0.108453f, 0.7759171f, 0.0972887f,
            0.800638f, 0.0877193f, 0.8030303f, 0.0877193f, 0.8014354f, 0.0917065f
    };
    /**
     * Box around the CLOTH points; it sizes the cached pixel region and sets where the wave
     * amplitude reaches full strength in offset.
     */
    private static final RectF CLOTH_BOUNDS = new RectF(.6810207f, .0877193f, .8038278f, .1770335f);
    /**
     * Region, in the same fractions, where offset damps the wave.
     */
    private static final RectF WORDMARK = new RectF(.6965f, .1055f, .7995f, .1605f);

    static final long CYCLE_MILLIS = 12_000L;
    static final int COLS = 36;
    static final int ROWS = 28;
    static final int SOURCE_SIDE = 1254;
    static final float POLE_X = .802f;
    static final float MAX_DP = 5.5f;
    static final float WORDMARK_MAX_DP = 2f;
    static final float MAX_SOURCE_PX = 26f;
    /**
     * Peak amplitude as a fraction of the flag side: 26 / 1254 ≈ 0.0207337, the same as
     * MAX_SOURCE_PX / SOURCE_SIDE.
     */
    static final float MAX_NORMALIZED = 0.020733653f;
    static final float REPAIR_FEATHER_SOURCE_PX = 2f;
    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * 37 by 29 grid points, x then y, row by row, for 2146 floats; samples holds normalized
     * positions from cache, vertices their displaced screen positions for the current frame.
     */
    private final float[] samples = new float[(COLS + 1) * (ROWS + 1) * 2];
    private final float[] vertices = new float[samples.length];
    /**
     * Reused output pair for offset, so a frame allocates no arrays.
     */
    private final float[] delta = new float[2];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

    private final Rect pixels = new Rect();
    private final RectF placement = new RectF();
    private final float density;
    private Bitmap original;
    private Bitmap cloth;
    private Bitmap sky;

    CommunityFlagMotion211(float density) {
        this.density = Math.max(.1f, density);
    }

    static RectF bounds() {
        return new RectF(.657f, .064f, .802f, .201f);
    }

    /**
     * The cloth box with its right edge pulled in from .8038278 to the pole line at .802.
     */
    static RectF clothBounds() {
        RectF bounds = new RectF(CLOTH_BOUNDS);
        bounds.right = POLE_X;
        return bounds;
    }

    static RectF wordmarkBounds() {
        return new RectF(WORDMARK);
    }

    /**
     * The polygon is intersected with the rectangle x < POLE_X, so any part of the outline past
     * the pole is dropped.
     */
    static Path clothMaskPath() {
        Path path = new Path();
        path.moveTo(CLOTH[0], CLOTH[1]);
        for (int i = 2; i < CLOTH.length; i += 2) path.lineTo(CLOTH[i], CLOTH[i + 1]);
        path.close();
        Path pole = new Path();
        pole.addRect(0, 0, POLE_X, 1, Path.Direction.CW);
        path.op(pole, Path.Op.INTERSECT);
        return path;
    }

    static boolean containsCloth(float x, float y) {
        return x < POLE_X && inside(x, y);
    }

    /**
     * Returns a new pair, zero outside the cloth or past the pole; unlike drawForeground it
     * applies no on-screen scale cap.
     */
    static float[] displacement(float x, float y, float progress) {
        float[] value = new float[2];
        if (containsCloth(x, y)) offset(x, y, progress, value);
        return value;
    }

    /**
     * 1 inside the polygon, 0 at or past the pole; outside, it falls off by smoothstep over 2
     * source pixels, so a point 1 source pixel out gets 1 - smooth(0.5) = 0.5.
     */
    static float repairCoverage(float x, float y) {
        if (x >= POLE_X) return 0;
        float distance = distance(x, y);
        return inside(x, y) ? 1f : 1f - smooth(distance / (REPAIR_FEATHER_SOURCE_PX / SOURCE_SIDE));
    }

    void drawBackground(Canvas canvas, Bitmap flag, RectF destination) {
        if (!ready(flag, destination)) return;
        place(flag, destination);
        int mark = canvas.save();
        clipPole(canvas, destination);
        canvas.drawBitmap(sky, null, placement, paint);
        canvas.restoreToCount(mark);
    }

    void drawForeground(Canvas canvas, Bitmap flag, RectF destination, float progress) {
        if (!ready(flag, destination)) return;
        // Caps the on-screen peak at MAX_DP dp: at density 2 with a 1000px destination the raw
        // peak is about 20.7px, so scale = 11 / 20.7 ≈ 0.53, while small destinations keep scale
        // 1.
        float scale = Math.min(1f, MAX_DP * density / (MAX_NORMALIZED * Math.max(destination.width(), destination.height())));
        for (int i = 0; i < samples.length; i += 2) {
            float x = samples[i];
            float y = samples[i + 1];
            offset(x, y, progress, delta);
            vertices[i] = destination.left + (x + delta[0] * scale) * destination.width();
            vertices[i + 1] = destination.top + (y + delta[1] * scale) * destination.height();
        }
        int mark = canvas.save();
        clipPole(canvas, destination);
        canvas.drawBitmapMesh(cloth, COLS, ROWS, vertices, 0, null, 0, paint);
        canvas.restoreToCount(mark);
    }

    private void clipPole(Canvas canvas, RectF destination) {
        canvas.clipRect(destination.left, destination.top,
                destination.left + destination.width() * POLE_X, destination.bottom);
    }

    /**
     * Maps the cached pixel rectangle from flag pixels into destination coordinates, so the sky
     * patch lines up with the undisplaced cloth mesh.
     */
    private void place(Bitmap flag, RectF destination) {
        placement.set(
                destination.left + pixels.left / (float) flag.getWidth() * destination.width(),
                destination.top + pixels.top / (float) flag.getHeight() * destination.height(),
                destination.left + pixels.right / (float) flag.getWidth() * destination.width(),
                destination.top + pixels.bottom / (float) flag.getHeight() * destination.height());
    }

    private boolean ready(Bitmap flag, RectF destination) {
        if (flag == null || flag.isRecycled() || destination == null || destination.isEmpty()) return false;
        // Rebuilds when the bitmap object differs from the cached one or a cached bitmap was
        // recycled; a new Bitmap with identical contents still triggers a rebuild.
        if (original != flag || cloth == null || cloth.isRecycled() || sky == null || sky.isRecycled()) cache(flag);
        return true;
    }

    private void cache(Bitmap flag) {
        if (cloth != null && !cloth.isRecycled()) cloth.recycle();
        if (sky != null && !sky.isRecycled()) sky.recycle();

        int width = flag.getWidth();
        int height = flag.getHeight();
        // Cloth box in flag pixels, grown by 4 pixels on each side and clamped to the bitmap.
        pixels.set(
                Math.max(0, (int) Math.floor(CLOTH_BOUNDS.left * width) - 4),
                Math.max(0, (int) Math.floor(CLOTH_BOUNDS.top * height) - 4),
                Math.min(width, (int) Math.ceil(CLOTH_BOUNDS.right * width) + 4),
                Math.min(height, (int) Math.ceil(CLOTH_BOUNDS.bottom * height) + 4));
        cloth = Bitmap.createBitmap(pixels.width(), pixels.height(), Bitmap.Config.ARGB_8888);
        Canvas copy = new Canvas(cloth);
        Path mask = clothMaskPath();
        Matrix toPixels = new Matrix();
        toPixels.setScale(width, height);
        toPixels.postTranslate(-pixels.left, -pixels.top);
        mask.transform(toPixels);
        Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mark.setColor(0xFFFFFFFF);
        copy.drawPath(mask, mark);
        // The white mask is drawn first, and SRC_IN then keeps flag pixels only where the mask has
        // alpha, leaving the rest transparent.
        mark.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        copy.drawBitmap(flag, -pixels.left, -pixels.top, mark);
        mark.setXfermode(null);

        int[] fill = new int[pixels.width() * pixels.height()];
        float[] range = new float[2];
        for (int column = 0; column < pixels.width(); column++) {
            int x = pixels.left + column;
            float normalizedX = (x + .5f) / width;
            // Columns at or past the pole stay fully transparent in the sky patch.
            if (normalizedX >= POLE_X) continue;
            column(normalizedX, range);
            // Colours are taken 5 pixels above the cloth's top edge and 5 below its bottom edge in
            // this column.
            int top = sample(flag, x, (int) Math.floor(range[0] * height) - 5);
            int bottom = sample(flag, x, (int) Math.ceil(range[1] * height) + 5);
            for (int row = 0; row < pixels.height(); row++) {
                float normalizedY = (pixels.top + row + .5f) / height;
                float repair = repairCoverage(normalizedX, normalizedY);
                if (repair <= 0) continue;
                // 0 at the top edge and 1 at the bottom edge, clamped; the .001 floor avoids
                // dividing by zero where the edges meet.
                float fullyCutBelowHem = clamp((normalizedY - range[0]) / Math.max(.001f, range[1] - range[0]));
                // Alpha comes from repairCoverage and colour from a vertical blend of the two
                // samples, so 0.5 coverage gives alpha 128.
                fill[row * pixels.width() + column] =
                        (Math.round(repair * 255) << 24) | blend(top, bottom, fullyCutBelowHem);
            }
        }
        sky = Bitmap.createBitmap(pixels.width(), pixels.height(), Bitmap.Config.ARGB_8888);
        sky.setPixels(fill, 0, pixels.width(), 0, 0, pixels.width(), pixels.height());

        // The grid spans the cached rectangle evenly, so each mesh vertex carries the matching
        // spot of the cloth bitmap.
        for (int row = 0; row <= ROWS; row++) {
            for (int column = 0; column <= COLS; column++) {
                int index = (row * (COLS + 1) + column) * 2;
                samples[index] = (pixels.left + pixels.width() * column / (float) COLS) / width;
                samples[index + 1] = (pixels.top + pixels.height() * row / (float) ROWS) / height;
            }
        }
        original = flag;
    }

    private static void offset(float x, float y, float progress, float[] out) {
        if (x >= POLE_X) {
            out[0] = out[1] = 0;
            return;
        }
        // Eased from 0 at the pole to 1 at the cloth's left edge, so points near the pole hardly
        // move.
        float away = smooth((POLE_X - x) / (POLE_X - CLOTH_BOUNDS.left));
        RectF word = WORDMARK;
        // Each smoothstep ramps over a margin around WORDMARK (0.014 left, 0.003 right, 0.015 top
        // and bottom), and their product is 1 well inside it. There the amplitude drops to 1 -
        // 0.6363636 ≈ 0.364 of full; times MAX_DP 5.5 that is 2, the value of WORDMARK_MAX_DP.
        float buffer = away * MAX_NORMALIZED * (1f - smooth((x - (word.left - .014f)) / .014f)
                * smooth((word.right + .003f - x) / .003f)
                * smooth((y - (word.top - .015f)) / .015f)
                * smooth((word.bottom + .015f - y) / .015f)
                * .6363636f);
        float phase = TAU * progress;
        // Five crests pass per progress cycle, and the phase also shifts with distance from the
        // pole and with height, so the wave travels across the cloth.
        float wave = 5f * phase - away * 1.15f + (y - .13f) * 6f;
        // Swells the amplitude between 0.76 and 1.0 once per cycle.
        float cycleEase = .88f + .12f * (float) Math.sin(phase);
        // Horizontal motion is 0.15 of the vertical and 0.4 radians out of phase with it.
        out[0] = buffer * .15f * (float) Math.cos(wave + .4f) * cycleEase;
        out[1] = buffer * (float) Math.sin(wave) * cycleEase;
    }

    /**
     * Even-odd ray test: each edge crossing the horizontal line through y to the right of x
     * toggles the result.
     */
    private static boolean inside(float x, float y) {
        boolean value = false;
        for (int i = 0, j = CLOTH.length - 2; i < CLOTH.length; j = i, i += 2) {
            float startX = CLOTH[j], startY = CLOTH[j + 1];
            float endX = CLOTH[i], endY = CLOTH[i + 1];
            if ((endY > y) != (startY > y)
                    && x < (endX - startX) * (y - startY) / (endY - startY) + startX) value = !value;
        }
        return value;
    }

    /**
     * Shortest distance to any polygon edge, projecting onto each segment with the projection
     * clamped to its ends; zero-length edges use their start point.
     */
    private static float distance(float x, float y) {
        float best = Float.MAX_VALUE;
        for (int i = 0, j = CLOTH.length - 2; i < CLOTH.length; j = i, i += 2) {
            float startX = CLOTH[j], startY = CLOTH[j + 1];
            float deltaX = CLOTH[i] - startX, deltaY = CLOTH[i + 1] - startY;
            float length = deltaX * deltaX + deltaY * deltaY;
            float along = length == 0 ? 0 : clamp(((x - startX) * deltaX + (y - startY) * deltaY) / length);
            float gapX = x - startX - along * deltaX, gapY = y - startY - along * deltaY;
            best = Math.min(best, (float) Math.sqrt(gapX * gapX + gapY * gapY));
        }
        return best;
    }

    /**
     * Gives the smallest and largest y where polygon edges cross the vertical line at x.
     */
    private static void column(float x, float[] range) {
        // x is held just inside the cloth's left side and the pole; if no edge crosses, the full
        // box height is used.
        x = Math.max(CLOTH_BOUNDS.left + .0002f, Math.min(.8018f, x));
        float top = 1f;
        float bottom = 0f;
        for (int i = 0, j = CLOTH.length - 2; i < CLOTH.length; j = i, i += 2) {
            float startX = CLOTH[j], startY = CLOTH[j + 1];
            float endX = CLOTH[i], endY = CLOTH[i + 1];
            if ((startX > x) != (endX > x)) {
                float y = startY + (endY - startY) * (x - startX) / (endX - startX);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (bottom < top) {
            top = CLOTH_BOUNDS.top;
            bottom = CLOTH_BOUNDS.bottom;
        }
        range[0] = top;
        range[1] = bottom;
    }

    /**
     * Averages three horizontal neighbours with coordinates clamped to the bitmap, and drops
     * alpha.
     */
    private static int sample(Bitmap flag, int x, int y) {
        int red = 0, green = 0, blue = 0;
        for (int dx = -1; dx <= 1; dx++) {
            int color = flag.getPixel(Math.max(0, Math.min(flag.getWidth() - 1, x + dx)),
                    Math.max(0, Math.min(flag.getHeight() - 1, y)));
            red += color >> 16 & 0xFF;
            green += color >> 8 & 0xFF;
            blue += color & 0xFF;
        }
        return (red / 3 << 16) | (green / 3 << 8) | (blue / 3);
    }

    /**
     * Linear mix per channel: position 0 gives top and 1 gives bottom.
     */
    private static int blend(int top, int bottom, float position) {
        float inverse = 1f - position;
        int red = Math.round((top >> 16 & 0xFF) * inverse + (bottom >> 16 & 0xFF) * position);
        int green = Math.round((top >> 8 & 0xFF) * inverse + (bottom >> 8 & 0xFF) * position);
        int blue = Math.round((top & 0xFF) * inverse + (bottom & 0xFF) * position);
        return (red << 16) | (green << 8) | blue;
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * Smoothstep of the clamped value: 0.5 maps to 0.5 and 0.25 to 0.15625.
     */
    private static float smooth(float value) {
        value = clamp(value);
        return value * value * (3f - 2f * value);
    }
}
