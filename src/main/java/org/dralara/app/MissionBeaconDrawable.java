/*
 * Draws a rounded gradient background with a stroke whose colours depend on pending, and lets
 * setAccent recolour it from one colour. setMoving and setPhase change state and invalidate. When
 * a pending drawable is moving, draw adds a glowing segment along an inset outline and a sweep
 * clipped to that outline, both placed by phase.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;

/** Rounded mission background; when pending and moving, a light runs along its outline. */
final class MissionBeaconDrawable extends GradientDrawable {
    /**
     * The paint, paths and measure are reused across draw calls and reset each time.
     */
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG |
            Paint.FILTER_BITMAP_FLAG);
    private final Path outline = new Path(), segment = new Path();
    private final PathMeasure measure = new PathMeasure();
    /**
     * Screen density used to turn dp sizes into pixels.
     */
    private final float density;
    private final boolean pending;
    private float phase;
    private boolean moving;
    /**
     * Default colours used until setAccent is called.
     */
    private int accent = 0xFF5DFFB5, shine = 0xFFD2FFE9;
    MissionBeaconDrawable(Context context, boolean pending) {
        density = context.getResources().getDisplayMetrics().density;
        this.pending = pending;
        setColors(pending ? new int[] {0xFF13543D, 0xFF093025}
                : new int[] {0xFF19342E, 0xFF19342E});
        setCornerRadius(7 * density);
        setStroke(Math.max(1, (int) density),
                pending ? 0xFF76DDA9 : 0xFF45685A);
    }

    void setAccent(int color) {
        accent = color;
        // Each channel of shine lies halfway between the accent and white: red 93 gives (93 + 255)
        // / 2 = 174.
        shine = Color.rgb((Color.red(color) + 255) / 2,
                (Color.green(color) + 255) / 2,
                (Color.blue(color) + 255) / 2);
        // The background runs from 30% to 14% of the accent's channels, so a channel of 200 gives
        // 60 then 28. Color.rgb makes the result opaque.
        setColors(new int[] {shade(color, .30F), shade(color, .14F)});
        setStroke(Math.max(1, (int) density), color);
        invalidateSelf();
    }

    private static int shade(int color, float factor) {
        return Color.rgb(Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }

    void setMoving(boolean value) { moving = value; invalidateSelf(); }
    void setPhase(float value) {
        // Clamped to 0..1, so 1.5 becomes 1.
        phase = Math.max(0f, Math.min(1f, value)); invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        // Only a pending, moving drawable gets the light; otherwise just the base gradient is
        // drawn.
        if (!pending || !moving) return;
        Rect bounds = getBounds();
        float inset = 2 * density, radius = 6 * density;
        outline.reset();
        outline.addRoundRect(bounds.left + inset, bounds.top + inset,
                bounds.right - inset, bounds.bottom - inset, radius, radius,
                Path.Direction.CW);
        measure.setPath(outline, true);
        // The segment covers 24% of the perimeter, starting at phase times the length. With length
        // 100 and phase 0.9, it covers 90 to 100, then wraps to 0 to 14.
        float length = measure.getLength(), start = phase * length,
                span = length * .24f, end = start + span;
        segment.reset();
        measure.getSegment(start, Math.min(length, end), segment, true);
        if (end > length) measure.getSegment(0f, end - length, segment, true);
        light.setShader(null);
        light.setStyle(Paint.Style.STROKE);
        light.setStrokeCap(Paint.Cap.ROUND);
        light.setStrokeWidth(7 * density);
        // A wide halo at alpha 0x40 is drawn first, then a thin line in the shine colour on top of
        // it.
        light.setColor((accent & 0xFFFFFF) | 0x40000000);
        canvas.drawPath(segment, light);
        light.setStrokeWidth(2 * density);
        light.setColor(shine);
        canvas.drawPath(segment, light);
        int saved = canvas.save();
        canvas.clipPath(outline);
        // As phase goes from 0 to 1, the sweep centre moves from 40dp left of the bounds to 40dp
        // past the right edge. The gradient is 70dp wide, clear at its ends and alpha 0x18 in the
        // middle.
        float center = bounds.left + phase * (bounds.width() + 80 * density)
                - 40 * density;
        light.setStyle(Paint.Style.FILL);
        light.setShader(new LinearGradient(
                center - 35 * density, 0, center + 35 * density, 0,
                new int[] {accent & 0xFFFFFF, (accent & 0xFFFFFF) | 0x18000000,
                        accent & 0xFFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, light);
        light.setShader(null);
        // Restores the canvas so the clip doesn't affect later drawing.
        canvas.restoreToCount(saved);
    }
}
