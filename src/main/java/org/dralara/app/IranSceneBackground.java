/*
 * Draws an animated background in which a photo, decoded once and shared by all instances, is
 * warped through a 41 by 65 point mesh that PhotoFlagGeometry refills on each frame from the
 * current phase. A vertical darkening gradient and a glow whose opacity pulses are then painted
 * over the photo. Both overlay shaders are rebuilt from the bounds on each bounds change with a
 * positive size, and draw uses whichever shaders were built last.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

final class IranSceneBackground extends GlobalHumanBackground {
    private static Bitmap photo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds x,y pairs for 41 by 65 points, which is (40+1) by (64+1) for the 40 by 64 cells passed
     * to drawBitmapMesh, so 5330 floats.
     */
    private final float[] vertices = new float[2 * 41 * 65];
    /**
     * Holds one color per mesh point, which is 2665 entries.
     */
    private final int[] shades = new int[vertices.length / 2];
    private Shader veil;
    private Shader glow;

    IranSceneBackground(Context context, int[] stops, int cycleMs) {
        super(context.getResources().getDisplayMetrics().density, stops, cycleMs);
        if (photo == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the bitmap at its stored pixel size instead of scaling it for screen density.
            options.inScaled = false;
            photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.iran_azadi_flags_v4, options);
            if (photo == null) throw new IllegalStateException("Background asset");
        }
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // With an empty size the previous shaders are kept.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        veil = new LinearGradient(0, 0, 0, bounds.height(), new int[]{0x42030910, 0x55040a0d, 0x8502070b},
                new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
        // The glow is centered 15% across and 38% down, and its radius is the larger of the width
        // and 70% of the height. For example, 1080 by 1920 gives max(1080, 1344) = 1344.
        glow = new RadialGradient(bounds.width() * .15f, bounds.height() * .38f,
                Math.max(bounds.width(), bounds.height() * .7f), new int[]{0x20ffd68f, 0x00ffcf80},
                null, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width(), height = bounds.height();
        if (width <= 0 || height <= 0 || photo == null) return;
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.clipRect(0, 0, width, height);
        // Writes vertex positions and per-vertex colors from the size, the photo's aspect ratio
        // and the phase.
        PhotoFlagGeometry.fill(width, height, photo.getWidth() / (float) photo.getHeight(),
                phase(), vertices, shades);
        paint.setShader(null);
        paint.setColor(0xffffffff);
        // The drawable's alpha applies only to the photo mesh, and the overlays set their own
        // alpha.
        paint.setAlpha(getAlpha());
        canvas.drawBitmapMesh(photo, 40, 64,
                vertices, 0, shades, 0, paint);
        paint.setAlpha(255);
        paint.setShader(veil); canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(glow);
        // Alpha swings between 90 and 230, completing two sine periods per unit of phase.
        paint.setAlpha((int)Math.round(160 + 70 * Math.sin(phase() * Math.PI * 4)));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        canvas.restore();
    }

    /**
     * Forwards the filter to the shared paint so the mesh and both overlays are filtered.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter); paint.setColorFilter(colorFilter);
    }
}
