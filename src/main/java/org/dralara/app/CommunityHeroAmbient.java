/*
 * Draws an animated field of small drifting lights over square artwork, layered between the
 * portrait and flag motion effects. Each of the 25 lights moves right to left across a wind band
 * that reaches past both edges. It wraps once or twice per phase cycle depending on its depth,
 * wobbles on summed sine waves, and fades near the edges and near a face rectangle. The static
 * helpers give positions, opacities and depths in unit coordinates. drawLocal maps these into a
 * destination rectangle using paints, paths, a matrix and a point buffer that are reused on every
 * draw.
 */
package org.dralara.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class CommunityHeroAmbient {
    /**
     * Length of one full phase cycle; the hero view passes it to its motion driver, and every
     * light returns to its start as phase goes from 0 to 1.
     */
    static final long CYCLE_MILLIS = 12000L;
    static final int SOURCE_SIDE = 1254;

    /**
     * The band starts 8% outside each side so lights enter and leave off-image; span is 1.16.
     */
    private static final float WIND_LEFT = -.08f;
    private static final float WIND_RIGHT = 1.08f;
    private static final float WIND_SPAN = WIND_RIGHT - WIND_LEFT;
    /**
     * Face rectangle in unit coordinates: lights are clipped out of it and fade within .045 of it.
     */
    private static final float FACE_LEFT = .215f;
    private static final float FACE_TOP = .3f;
    private static final float FACE_RIGHT = .555f;
    private static final float FACE_BOTTOM = .665f;
    private static final float TAU = (float) (Math.PI * 2d);

    /**
     * Each row is base x and resting y in unit coordinates; base x is where the light sits at
     * phase 0.
     */
    private static final float[][] LIGHTS = {
            {.08f, .060f},
            {.19f, .055f},
            {.36f, .030f},
            {.51f, .050f},
            {.64f, .060f},
            {.88f, .080f},
            {.96f, .190f},
            {.045f, .220f},
            {.100f, .290f},
            {.560f, .240f},
            {.720f, .220f},
            {.930f, .320f},
            {.030f, .410f},
            {.570f, .450f},
            {.690f, .460f},
            {.870f, .490f},
            {.970f, .570f},
            {.060f, .660f},
            {.720f, .650f},
            {.910f, .710f},
            {.090f, .780f},
            {.610f, .860f},
            {.780f, .900f},
            {.920f, .940f},
            {.820f, .975f}
    };

    private final float density;
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unit-radius gradient centred at the origin, fading to fully transparent at radius 1;
     * drawLights scales the canvas per light instead of rebuilding the shader.
     */
    private final RadialGradient glow = new RadialGradient(
            0f, 0f, 1f,
            new int[]{0xddfff8de, 0x7affd78d, 0x0061cdb1},
            new float[]{0f, .24f, 1f},
            Shader.TileMode.CLAMP);
    private final Path lightSource = new Path();
    private final Path lightClip = new Path();
    private final Matrix transform = new Matrix();
    /**
     * Scratch x, y, opacity buffer that sample fills during drawLights.
     */
    private final float[] point = new float[3];

    final CommunityFlagMotion211 flag;
    final CommunityPortraitMotion211 portrait;

    /**
     * Density caps the light radii in drawLights and is handed to both motion layers.
     */
    CommunityHeroAmbient(float density) {
        this.density = density;
        flag = new CommunityFlagMotion211(density);
        portrait = new CommunityPortraitMotion211(density);
        // Lights may go anywhere in the unit square except over the face.
        lightSource.addRect(0f, 0f, 1f, 1f, Path.Direction.CW);
        Path portraitRegion = new Path();
        portraitRegion.addRect(FACE_LEFT, FACE_TOP, FACE_RIGHT, FACE_BOTTOM, Path.Direction.CW);
        lightSource.op(portraitRegion, Path.Op.DIFFERENCE);
    }

    static int lightCount() {
        return LIGHTS.length;
    }

    static RectF faceExclusion() {
        return new RectF(FACE_LEFT, FACE_TOP, FACE_RIGHT, FACE_BOTTOM);
    }

    static float[] lightPosition(int index, float phase) {
        float[] out = new float[2];
        position(index, phase, out);
        return out;
    }

    /**
     * Returns x, y and opacity from sample, then depth in slot 3.
     */
    static float[] lightSample(int index, float phase) {
        float[] out = new float[4];
        sample(index, phase, out);
        out[3] = lightDepth(index);
        return out;
    }

    /**
     * Since 7 and 11 share no factor, (index*7)%11 walks 0..10, giving depths from .42 to 1.0;
     * index 3 gives 21%11=10, so depth 1.0.
     */
    static float lightDepth(int index) {
        return .42f + (((index * 7) % 11) * .58f / 10f);
    }

    /**
     * Depth reaches .78 only for steps 7..10 (.826 and up; step 6 gives .768), so those lights
     * cross the band twice per cycle; index 1 has step 7 and makes two passes.
     */
    static int lightPasses(int index) {
        return lightDepth(index) >= .78f ? 2 : 1;
    }

    static float lightOpacity(int index, float phase) {
        float[] out = new float[3];
        sample(index, phase, out);
        return out[2];
    }

    /**
     * Travel starts at the base x's fraction along the band and adds phase times passes; x = 1.08
     * - local*1.16 then reproduces base x at phase 0. For index 0, travel is 1/1.16≈.862, and x =
     * 1.08 - 1.0 = .08. Because passes is whole, phase 1 lands on the same point as phase 0.
     * Vertical wobble grows with depth.
     */
    private static void position(int index, float phase, float[] out) {
        float[] light = LIGHTS[index];
        double travel = (WIND_RIGHT - light[0]) / (double) WIND_SPAN
                + (double) phase * lightPasses(index);
        // Floor rather than a cast keeps local in [0,1) for the negative phases that trail
        // sampling can produce.
        float local = (float) (travel - Math.floor(travel));
        float wind = local;
        float seed = index * 2.137f + .4f;
        float depth = lightDepth(index);
        out[0] = WIND_RIGHT - wind * WIND_SPAN
                + (float) Math.sin(TAU * wind * 2f + seed) * .013f
                + (float) Math.sin(TAU * wind * 5f + seed * .71f) * .0045f;
        out[1] = light[1]
                + (float) Math.sin(TAU * wind * 2f + seed * .83f)
                * (.024f + depth * .027f)
                + (float) Math.sin(TAU * wind * 5f + seed * 1.31f)
                * (.008f + ((index * 3) % 5) * .007f / 4f)
                + (float) Math.sin(TAU * wind * 7f + seed * .43f) * .004f;
    }

    /**
     * Smoothstep: clamps to 0..1 across [min,max] and eases with 3k²-2k³.
     */
    private static float smooth(float min, float max, float value) {
        float k = Math.max(0f, Math.min(1f,
                (value - min) / (max - min)));
        return k * k * (3f - 2f * k);
    }

    /**
     * Opacity multiplies four factors. Edge fade is zero at the borders and full .075 inside
     * horizontally and .060 vertically. Face protection is zero inside the face rectangle and full
     * .045 away from it. A depth weight runs from .67 at depth .42 to 1.0 at depth 1. Twinkle
     * swings between .78 and 1 at 2 to 4 beats per cycle.
     */
    private static void sample(int index, float phase, float[] out) {
        position(index, phase, out);
        float x = out[0];
        float y = out[1];
        float depth = lightDepth(index);
        float fade = smooth(0f, .075f, x)
                * smooth(0f, .075f, 1f - x)
                * smooth(0f, .060f, y)
                * smooth(0f, .060f, 1f - y);
        float dx = Math.max(Math.max(FACE_LEFT - x, x - FACE_RIGHT), 0f);
        float dy = Math.max(Math.max(FACE_TOP - y, y - FACE_BOTTOM), 0f);
        float protect = smooth(0f, .045f,
                (float) Math.sqrt(dx * dx + dy * dy));
        float twinkle = .78f + .22f * (.5f + .5f * (float) Math.sin(TAU * phase
                * (2 + index % 3) + index * 1.73f));
        out[2] = fade * protect * (.43f + .57f * depth) * twinkle;
    }

    /**
     * Nothing is drawn for a null source or an empty destination. Lights go after the portrait
     * foreground and before the flag foreground, so the flag covers them.
     */
    void drawLocal(Canvas canvas, Bitmap source, RectF destination,
                   float phase, Paint imagePaint) {
        if (source == null || destination.isEmpty()) {
            return;
        }
        portrait.drawBackground(canvas, source, destination);
        flag.drawBackground(canvas, source, destination);
        portrait.drawForeground(canvas, source, destination, phase);
        drawLights(canvas, destination, phase);
        flag.drawForeground(canvas, source, destination, phase);
    }

    private void drawLights(Canvas canvas, RectF destination, float phase) {
        // Scale first, then translate, so the unit-square clip path lands exactly on destination.
        transform.setScale(destination.width(), destination.height());
        transform.postTranslate(destination.left, destination.top);
        lightClip.set(lightSource);
        lightClip.transform(transform);
        int save = canvas.save();
        canvas.clipRect(destination);
        canvas.clipPath(lightClip);

        // Each radius is the smaller of a density cap and a width share; with density 3 and width
        // 300, glow is min(18, 5.4) = 5.4.
        float glowRadius = Math.min(density * 6f, destination.width() * .018f);
        float dotRadius = Math.min(density * 1.3f, destination.width() * .0043f);
        for (int i = 0; i < LIGHTS.length; i++) {
            float depth = lightDepth(i);
            float scale = .52f + .53f * depth;
            // Six trail dots, oldest first, sampled .0035 phase apart. Trail 1 has trailFade 6/7,
            // so alpha ≈ 81×opacity and radius factor .60; trail 6 gets 1/7.
            for (int trail = 6; trail >= 1; trail--) {
                sample(i, phase - trail * .0035f, point);
                float trailFade = (7 - trail) / 7f;
                // Lights 1, 5, 9… get the mint tint; the rest are warm.
                dotPaint.setColor(i % 4 == 1 ? 0xffaef5da : 0xffffdea0);
                dotPaint.setAlpha(Math.round(110f * trailFade
                        * trailFade * point[2]));
                canvas.drawCircle(
                        destination.left + point[0] * destination.width(),
                        destination.top + point[1] * destination.height(),
                        dotRadius * scale * (.30f + trailFade * .35f),
                        dotPaint);
            }
            sample(i, phase, point);
            float x = destination.left + point[0] * destination.width();
            float y = destination.top + point[1] * destination.height();
            float opacity = point[2];

            int glowSave = canvas.save();
            // Translate and scale make the unit gradient circle become a glow of radius
            // glowRadius×scale at the light.
            canvas.translate(x, y);
            canvas.scale(glowRadius * scale, glowRadius * scale);
            glowPaint.setShader(glow);
            glowPaint.setAlpha(Math.round(215f * opacity));
            canvas.drawCircle(0f, 0f, 1f, glowPaint);
            canvas.restoreToCount(glowSave);

            dotPaint.setColor(i % 4 == 1 ? 0xffc8ffe5 : 0xffffedbd);
            dotPaint.setAlpha(Math.round(245f * opacity));
            canvas.drawCircle(x, y, dotRadius * scale, dotPaint);
            // Bright core at half the dot radius on top of the tinted dot.
            dotPaint.setColor(0xfffffdf3);
            dotPaint.setAlpha(Math.round(200f * opacity));
            canvas.drawCircle(x, y, dotRadius * scale * .52f, dotPaint);
        }
        canvas.restoreToCount(save);
    }
}
