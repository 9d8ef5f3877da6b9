/*
 * Paints a transparent flag bitmap, warped by a 48 by 64 bitmap mesh, over the animated background
 * drawn by GlobalHumanBackground. On each frame FlagOverlayGeometry refills the mesh vertices and
 * colours from the bounds, the bitmap's aspect ratio and the inherited phase.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

final class NetworkFlagBackground extends GlobalHumanBackground {
    /**
     * Decoded once and shared by all instances; inScaled false keeps the source pixel size
     * whatever the screen density.
     */
    private static Bitmap photo;
    /**
     * Sized as drawBitmapMesh requires: (48+1)*(64+1) points of two floats each, with one colour
     * per point.
     */
    private final float[] vertices = new float[(48 + 1) * (64 + 1) * 2];
    private final int[] colors = new int[(48 + 1) * (64 + 1)];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    NetworkFlagBackground(Context context, int[] palette, int intensityPercent) {
        super(context.getResources().getDisplayMetrics().density, palette, intensityPercent);
        if (photo == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.iran_flag_pole_alpha_v53, options);
            if (photo == null || !photo.hasAlpha()) throw new IllegalStateException("Transparent flag asset");
        }
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0 || photo == null) return;
        FlagOverlayGeometry.fill(bounds.width(), bounds.height(),
                photo.getWidth() / (float) photo.getHeight(), phase(), vertices, colors);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.clipRect(0, 0, bounds.width(), bounds.height());
        // The overlay runs at 74% of the drawable's alpha, so 255 becomes 189.
        paint.setAlpha(Math.round(getAlpha() * 0.74f));
        canvas.drawBitmapMesh(photo, 48, 64, vertices, 0, colors, 0, paint);
        canvas.restore();
    }

    /**
     * Forwarded so that the mesh honours the filter as well as the base layer.
     */
    @Override public void setColorFilter(ColorFilter filter) {
        super.setColorFilter(filter);
        paint.setColorFilter(filter);
    }
}
