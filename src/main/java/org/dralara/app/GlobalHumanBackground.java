/*
 * Renders the animated globe backdrop as a Drawable. Callers set bounds, animate motion through
 * setPhase, and change colors through setPalette, or through beginPalette followed by
 * setPaletteProgress and finishPalette. Bounds and palette changes rebuild the cached background
 * gradients. The draw method recomputes every moving shape from phase on each frame, and setPhase
 * wraps phase 1 back to 0, so both values give the same picture. Shapes are painted back to front:
 * gradient washes, glows, the subclass surface hook, globe frame and grid, projected nodes and
 * links, edge paths, a rotating sweep, then specks.
 */
package org.dralara.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

/**
 * Animated background of a rotating globe carrying a network of human nodes, drawn on a single
 * canvas over a two-stop palette gradient that can cross-fade between stages.
 */
class GlobalHumanBackground extends Drawable {
    private static final int NODE_COUNT = 30;
    private static final int LINK_COUNT = 26;
    /**
     * Tilt in radians (about 14 degrees) about the horizontal axis; with positive pitch the north
     * pole leans toward the viewer.
     */
    private static final float PITCH = 0.24f;
    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * One paint is shared by every shape, so fill, stroke and wash each reset the style, color,
     * alpha and shader they rely on before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path curve = new Path();
    private final RectF globe = new RectF();
    private final float density;
    /**
     * Base latitude and longitude in radians, fixed at construction; rotation is added only at
     * draw time.
     */
    private final float[] lat = new float[NODE_COUNT];
    private final float[] longitude = new float[NODE_COUNT];
    /**
     * Per-frame scratch written by the projection loop in draw and read afterwards by the link and
     * node loops, so that loop must run first.
     */
    private final float[] x = new float[NODE_COUNT];
    private final float[] y = new float[NODE_COUNT];
    private final float[] depth = new float[NODE_COUNT];
    /**
     * Index pairs into the node arrays; linkA[i] and linkB[i] are the two ends of link i.
     */
    private final int[] linkA = new int[LINK_COUNT];
    private final int[] linkB = new int[LINK_COUNT];

    /**
     * Palette endpoints; the from and to values are equal whenever no transition is running.
     */
    private int fromTop;
    private int fromBottom;
    private int toTop;
    private int toBottom;
    private int fromAccent;
    private int toAccent;
    private int alpha = 255;
    /**
     * 0 shows only the origin gradient, 1 only the destination; always kept within [0, 1].
     */
    private float paletteProgress = 1f;
    /**
     * Fraction of one full rotation, kept in [0, 1) by setPhase.
     */
    private float phase;
    /**
     * Set in onBoundsChange, in pixels measured from the bounds' top-left corner.
     */
    private float width;
    private float height;
    private float cx;
    private float cy;
    private float radius;
    /**
     * These stay null until bounds with positive width and height arrive, and draw skips painting
     * until then.
     */
    private Shader originGradient;
    private Shader destinationGradient;
    private Shader upperGlow;
    private Shader lowerGlow;
    private Shader globeGlow;

    /**
     * Density is floored at 0.5 so dp sizes never collapse. Only the first two entries of
     * initialColors are read. Shaders are built later, in onBoundsChange.
     */
    GlobalHumanBackground(float density, int[] initialColors, int initialAccent) {
        this.density = Math.max(0.5f, density);
        fromTop = toTop = initialColors[0];
        fromBottom = toBottom = initialColors[1];
        fromAccent = toAccent = initialAccent;

        // Nodes sit on five latitude rings of six, each ring twisted a little further in longitude;
        // links then step through the nodes by sevens.
        for (int i = 0; i < NODE_COUNT; i++) {
            int latitudeIndex = i / 6;
            int longitudeIndex = i % 6;
            // The ring index k gives latitudes -0.83, -0.415, 0, 0.415 and 0.83 radians and adds a
            // longitude twist of 0.43k radians.
            lat[i] = -0.83f + latitudeIndex * 0.415f;
            longitude[i] = longitudeIndex * TAU / 6f + latitudeIndex * 0.43f;
        }
        for (int i = 0; i < LINK_COUNT; i++) {
            // For example, i = 0 links node 2 to node 8 (offset 6), i = 1 links 9 to 10 (offset
            // 1), and i = 2 links 16 to 23 (offset 7).
            int a = (i * 7 + 2) % NODE_COUNT;
            int offset = i % 3 == 0 ? 6 : i % 3 == 1 ? 1 : 7;
            int b = (a + offset) % NODE_COUNT;
            linkA[i] = a;
            linkB[i] = b;
        }
    }

    void setPhase(float value) {
        // Keeps only the fractional part: 1.25 becomes 0.25, -0.25 becomes 0.75, and 1.0 becomes
        // 0. NaN and infinite values reset the phase to 0.
        phase = Float.isFinite(value) ? value - (float) Math.floor(value) : 0f;
        invalidateSelf();
    }

    float phase() {
        return phase;
    }

    /**
     * Jumps straight to a palette with no fade: both endpoints are set equal and progress is set
     * to 1.
     */
    void setPalette(int[] colors, int accent) {
        fromTop = toTop = colors[0];
        fromBottom = toBottom = colors[1];
        fromAccent = toAccent = accent;
        paletteProgress = 1f;
        cacheShaders();
        invalidateSelf();
    }

    /**
     * Starts a fade at progress 0, which shows only the origin gradient. The upper and globe glows
     * are built from toAccent straight away rather than faded.
     */
    void beginPalette(
            int[] fromColors,
            int[] toColors,
            int fromAccent,
            int toAccent) {
        fromTop = fromColors[0];
        fromBottom = fromColors[1];
        toTop = toColors[0];
        toBottom = toColors[1];
        this.fromAccent = fromAccent;
        this.toAccent = toAccent;
        paletteProgress = 0f;
        cacheShaders();
        invalidateSelf();
    }

    void setPaletteProgress(float value) {
        // Clamps the value, so callers can pass eased values that overshoot.
        paletteProgress = Math.max(0f, Math.min(1f, value));
        invalidateSelf();
    }

    void finishPalette() {
        // Returns early so an already finished palette triggers no redraw.
        if (paletteProgress == 1f) {
            return;
        }
        paletteProgress = 1f;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        width = Math.max(0, bounds.width());
        height = Math.max(0, bounds.height());
        cx = width * 0.76f;
        cy = height * 0.51f;
        radius = Math.min(width * 0.72f, height * 0.32f);
        globe.set(cx - radius, cy - radius, cx + radius, cy + radius);
        cacheShaders();
    }

    private void cacheShaders() {
        // With empty bounds no gradient can be sized; the palette fields are still kept and are
        // used once bounds arrive.
        if (width <= 0f || height <= 0f) {
            return;
        }
        originGradient = new LinearGradient(
                0f, 0f, width, height, fromTop, fromBottom, Shader.TileMode.CLAMP);
        destinationGradient = new LinearGradient(
                0f, 0f, width, height, toTop, toBottom, Shader.TileMode.CLAMP);
        upperGlow = new RadialGradient(
                width * 0.86f, height * 0.21f, Math.max(width * 0.82f, height * 0.30f),
                new int[] {tint(toAccent, 34), tint(toAccent, 0)}, null, Shader.TileMode.CLAMP);
        // A fixed color that ignores the palette, fading from alpha 0x24 to 0 at the lower left.
        lowerGlow = new RadialGradient(
                width * 0.12f, height * 0.87f, Math.max(width * 0.92f, height * 0.32f),
                new int[] {0x243f8b93, 0x003f8b93}, null, Shader.TileMode.CLAMP);
        // The radius is floored at 1 because a RadialGradient needs a positive radius.
        globeGlow = new RadialGradient(
                cx, cy, Math.max(1f, radius * 1.30f),
                new int[] {0x04ffffff, tint(toAccent, 18), tint(toAccent, 0)},
                new float[] {0f, 0.57f, 1f}, Shader.TileMode.CLAMP);
    }

    /**
     * Keeps the color's RGB and replaces its alpha with the clamped value; the source alpha is
     * discarded.
     */
    private static int tint(int color, int alpha) {
        return Color.argb(
                Math.max(0, Math.min(255, alpha)),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Scales the color's own alpha by the drawable alpha. For example, alpha 160 at a drawable
     * alpha of 128 becomes 160 * 128 / 255 = 80.
     */
    private void fill(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
    }

    /**
     * Width is given in dp and converted with density. Stroke builds on fill, so the shader is
     * also cleared and the alpha scaled.
     */
    private void stroke(int color, float strokeDp) {
        fill(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeDp * density);
    }

    /**
     * The paint color is opaque white so the shader's colors pass through unchanged; the shader is
     * cleared afterwards so later fills do not inherit it.
     */
    private void wash(Canvas canvas, Shader shader, int washAlpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setShader(shader);
        paint.setAlpha(washAlpha * alpha / 255);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
    }

    @Override
    public void draw(Canvas canvas) {
        if (width <= 0f || height <= 0f || originGradient == null) {
            return;
        }
        canvas.save();
        // Moves to the bounds' corner so every coordinate below can be measured from 0, 0.
        canvas.translate(getBounds().left, getBounds().top);
        canvas.clipRect(0f, 0f, width, height);
        wash(canvas, originGradient, 0xff);
        // The destination gradient is laid over the opaque origin at progress * 255. Progress 0.5,
        // for example, gives alpha 128, and at progress 1 the destination is drawn at full alpha.
        if (paletteProgress > 0f) {
            int endAlpha = Math.round(paletteProgress * 0xff);
            wash(canvas, destinationGradient, endAlpha);
        }
        wash(canvas, upperGlow, 0xff);
        wash(canvas, lowerGlow, 0xff);
        // Called a second time below. When a subclass returns false, the globe glow is skipped and
        // the method ends right after drawSurface.
        if (drawNetworkGeometry()) {
            wash(canvas, globeGlow, 0xff);
        }

        drawSurface(canvas, cx, cy, radius, phase);
        if (!drawNetworkGeometry()) {
            canvas.restore();
            return;
        }
        // StageAppearance.blend is given both accents and the progress, so the strokes below
        // follow the fade, unlike the cached glows.
        int accent = StageAppearance.blend(fromAccent, toAccent, paletteProgress);
        // One phase cycle turns the globe a full revolution.
        float angle = phase * TAU;

        // Muted perspective lines fanning out below the globe.
        stroke(tint(accent, 15), 0.55f);
        float perspectiveTop = height * 0.36f;
        // Nine lines run from the 36% height mark to the bottom. At the top they are spaced 0.07
        // width apart and at the bottom 0.32 width apart, so the outer ones leave the canvas and
        // are clipped.
        for (int i = -4; i <= 4; i++) {
            float top = width * 0.5f + i * width * 0.07f;
            float bottom = width * 0.5f + i * width * 0.32f;
            canvas.drawLine(top, perspectiveTop, bottom, height, paint);
        }

        // Orbital frames around the globe outline.
        stroke(tint(accent, 36), 1.0f);
        canvas.drawOval(cx - radius * 1.09f, cy - radius * 0.40f,
                cx + radius * 1.09f, cy + radius * 0.40f, paint);
        stroke(tint(accent, 90), 1.1f);
        canvas.drawOval(globe, paint);
        stroke(tint(accent, 44), 0.7f);
        canvas.drawOval(cx - radius * 1.06f, cy - radius * 0.99f,
                cx + radius * 1.06f, cy + radius * 0.99f, paint);
        stroke(tint(accent, 160), 1.5f);
        // Both arc start angles advance 360 degrees per phase cycle, so these accent marks circle
        // the outline.
        canvas.drawArc(globe, 148f + phase * 360f, 24f, false, paint);
        canvas.drawArc(globe, 328f + phase * 360f, 16f, false, paint);

        // Five fixed latitude circles at -1.02, -0.51, 0, 0.51 and 1.02 radians. Each one's centre
        // is raised by sin(lat) cos(pitch) r, its half-width is cos(lat) r, and pitch flattens its
        // half-height to sin(pitch) times that half-width. These circles do not rotate.
        for (int i = 0; i < 5; i++) {
            float oceanLat = -1.02f + i * 0.51f;
            float ellipseY = -(float) Math.sin(oceanLat) * (float) Math.cos(PITCH) * radius;
            float ellipseX = (float) Math.cos(oceanLat) * radius;
            float ellipseHeight = (float) Math.sin(PITCH) * ellipseX;
            stroke(tint(accent, 46), 0.8f);
            canvas.drawOval(cx - ellipseX, cy + ellipseY - ellipseHeight,
                    cx + ellipseX, cy + ellipseY + ellipseHeight, paint);
        }
        float sinPitch = (float) Math.sin(PITCH);
        float cosPitch = (float) Math.cos(PITCH);
        // Seven meridians, 2π/7 apart, each turned by angle and sampled at 25 latitudes from -π/2
        // (index 0) to +π/2 (index 24). They use the same pitch projection as the nodes, but have
        // no depth test, so back halves are drawn too.
        for (int i = 0; i < 7; i++) {
            float lon = angle + i * TAU / 7f;
            float sinLon = (float) Math.sin(lon);
            float cosLon = (float) Math.cos(lon);
            curve.reset();
            for (int latIndex = 0; latIndex <= 24; latIndex++) {
                float sample = latIndex * TAU / 48f + -TAU / 4f;
                float sinLat = (float) Math.sin(sample);
                float cosLat = (float) Math.cos(sample);
                float sx = cx + radius * cosLat * sinLon;
                float cameraY = sinLat * cosPitch - cosLat * cosLon * sinPitch;
                float sy = cy - radius * cameraY;
                if (latIndex == 0) {
                    curve.moveTo(sx, sy);
                } else {
                    curve.lineTo(sx, sy);
                }
            }
            float frontness = Math.abs(cosLon);
            // |cosLon| is 1 for a meridian facing straight toward or away from the viewer, giving
            // alpha 54, and 0 for one seen edge-on, giving alpha 34.
            int meridianAlpha = 34 + (int) (20f * frontness);
            stroke(tint(accent, meridianAlpha), 0.65f);
            canvas.drawPath(curve, paint);
        }

        // Project each node with the current rotation; depth fades nodes on the far side.
        for (int i = 0; i < NODE_COUNT; i++) {
            float currentLon = longitude[i] + angle;
            float sinLat = (float) Math.sin(lat[i]);
            float cosLat = (float) Math.cos(lat[i]);
            float sinLon = (float) Math.sin(currentLon);
            float cosLon = (float) Math.cos(currentLon);
            float cameraX = cosLat * sinLon;
            float cameraY = sinLat * cosPitch - cosLat * cosLon * sinPitch;
            float cameraZ = sinLat * sinPitch + cosLat * cosLon * cosPitch;
            x[i] = cx + radius * cameraX;
            y[i] = cy - radius * cameraY;
            // The depth value cameraZ is shifted and scaled, then clamped: z = 1 gives 1, z = 0
            // gives 0.132, and z at or below -0.08 gives 0. Full strength is reached from z of
            // about 0.53.
            depth[i] = Math.max(0f, Math.min(1f, (cameraZ + 0.08f) * 1.65f));
        }

        for (int i = 0; i < LINK_COUNT; i++) {
            int a = linkA[i];
            int b = linkB[i];
            float front = Math.min(depth[a], depth[b]);
            // A link shows only while both of its ends are in front; the dimmer end sets its
            // alpha.
            if (front <= 0.04f) {
                continue;
            }
            float dx = x[b] - x[a];
            float dy = y[b] - y[a];
            // Skips links longer than about 1.45 radius on screen, since 2.1 r squared is their
            // squared length.
            if (dx * dx + dy * dy > radius * radius * 2.1f) {
                continue;
            }
            // The midpoint is pushed sideways along (dy, -dx) by 12% of the link's length, so each
            // link bows to one side.
            float controlX = (x[a] + x[b]) * 0.5f + dy * 0.12f;
            float controlY = (y[a] + y[b]) * 0.5f - dx * 0.12f;
            curve.reset();
            curve.moveTo(x[a], y[a]);
            curve.quadTo(controlX, controlY, x[b], y[b]);
            stroke(tint(accent, (int) (105f * front)), 0.8f);
            canvas.drawPath(curve, paint);

            // Each link offsets its packet so the packets don't move in step.
            float packet = (phase * 5f + i * 0.193f) % 1f;
            float inverse = 1f - packet;
            // This is the quadratic Bézier formula (1-t)²·start + 2(1-t)t·control + t²·end, so the
            // packet sits on the drawn curve. The factor 5 sends each packet along its link five
            // times per phase cycle.
            float packetX = inverse * inverse * x[a]
                    + 2f * inverse * packet * controlX
                    + packet * packet * x[b];
            float packetY = inverse * inverse * y[a]
                    + 2f * inverse * packet * controlY
                    + packet * packet * y[b];
            fill(tint(accent, (int) (22f * front)));
            canvas.drawCircle(packetX, packetY, 3.3f * density, paint);
            fill(tint(accent, (int) (230f * front)));
            canvas.drawCircle(packetX, packetY, 1.15f * density, paint);
        }

        for (int i = 0; i < NODE_COUNT; i++) {
            if (depth[i] <= 0.025f) {
                continue;
            }
            // Beat swings between 0 and 1 twice per rotation, each node offset by 0.91 radians,
            // while nodeScale grows from 0.7 on the horizon to 1.0 at the front.
            float beat = (float) Math.sin(angle * 2f + i * 0.91f) * 0.5f + 0.5f;
            float nodeScale = 0.7f + depth[i] * 0.3f;
            fill(tint(accent, (int) ((15f + 12f * beat) * depth[i])));
            canvas.drawCircle(x[i], y[i], nodeScale * (6f + 3f * beat) * density, paint);
            fill(tint(accent, (int) (210f * depth[i])));
            // A head dot raised above the node, then the upper arc, 194 to 346 degrees, of a small
            // oval just below it.
            canvas.drawCircle(x[i], y[i] - 1.8f * density * nodeScale, 1.55f * density * nodeScale, paint);
            stroke(tint(accent, (int) (110f * depth[i])), 1.05f);
            canvas.drawArc(x[i] - 3.2f * density * nodeScale, y[i] - 0.3f * density * nodeScale,
                    x[i] + 3.2f * density * nodeScale, y[i] + 5.2f * density * nodeScale,
                    194f, 152f, false, paint);
            fill(tint(0xffffffff, (int) (depth[i] * 164f)));
            canvas.drawCircle(x[i] - 0.3f * density * nodeScale, y[i] - 2.1f * density * nodeScale,
                    0.48f * density, paint);
        }

        // Two swaying paths along the left and right edges, each with a marker travelling down it.
        for (int side = 0; side < 2; side++) {
            float pathX = width * (side == 0 ? 0.045f : 0.955f);
            float pathTop = height * 0.08f;
            float pathBottom = height * 0.94f;
            // The π offset gives the two sides opposite sway, up to 11 dp, over each rotation.
            float bend = (float) Math.sin(angle + (float) Math.PI * side) * 11f * density;
            float pathMid = height * 0.5f;
            curve.reset();
            curve.moveTo(pathX, pathTop);
            curve.quadTo(pathX + bend, pathMid, pathX, pathBottom);
            stroke(tint(accent, 27), 1.35f);
            canvas.drawPath(curve, paint);

            // Two trips down the path per phase cycle, with the right marker half a trip behind
            // the left. It uses the same Bézier formula as the path it follows.
            float marker = (phase * 2f + side * 0.5f) % 1f;
            float inverse = 1f - marker;
            float markerX = inverse * inverse * pathX
                    + 2f * inverse * marker * (pathX + bend)
                    + marker * marker * pathX;
            float markerY = inverse * inverse * pathTop
                    + 2f * inverse * marker * pathMid
                    + marker * marker * pathBottom;
            fill(tint(accent, 20));
            canvas.drawCircle(markerX, markerY, 9f * density, paint);
            fill(tint(accent, 94));
            canvas.drawCircle(markerX, markerY, 2.25f * density, paint);
            fill(tint(0xffffffff, 178));
            canvas.drawCircle(markerX, markerY, 0.80f * density, paint);
        }

        // A rotating sweep gradient lays a light sweep over the globe.
        canvas.save();
        // Rotating the canvas rather than the gradient turns the sweep one full turn per phase
        // cycle.
        canvas.rotate(phase * 360f, cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setAlpha(alpha);
        // The gradient is transparent except for a soft peak of alpha 28 near 0.93 of the turn.
        // The paint alpha is set straight to the drawable alpha because the paint color is opaque
        // white.
        paint.setShader(new SweepGradient(cx, cy, new int[] {
                tint(accent, 0), tint(accent, 0), tint(accent, 28), tint(accent, 0)},
                new float[] {0f, 0.76f, 0.93f, 1f}));
        canvas.drawCircle(cx, cy, radius * 1.03f, paint);
        paint.setShader(null);
        canvas.restore();

        // A few drifting specks scattered over the field.
        for (int i = 0; i < 15; i++) {
            // Fractional parts of multiples spread the bases over the field: speck 1 sits at 0.618
            // width and 0.542 height, speck 2 at 0.236 width and 0.924 height.
            float xBase = width * ((0.618034f * i) % 1f);
            float yBase = height * ((0.381966f * i + 0.16f) % 1f);
            float px = xBase + (float) Math.sin(angle + i * 1.41f) * 7f * density;
            float py = yBase + (float) Math.cos(angle + i * 0.87f) * 10f * density;
            // Alpha pulses between 25 and 39; every third speck is drawn larger.
            fill(tint(accent, (int) (25f + 14f * (0.5 + 0.5 * Math.sin(angle * 2f + i)))));
            canvas.drawCircle(px, py, (i % 3 == 0 ? 1.7f : 1.05f) * density, paint);
        }

        canvas.restore();
    }

    /** Hook for subclasses to paint on the globe before the network is drawn. */
    protected void drawSurface(Canvas canvas, float globeX, float globeY, float globeRadius, float currentPhase) {}

    /** Subclasses return false to skip the globe glow and everything drawn after the surface. */
    protected boolean drawNetworkGeometry() {
        return true;
    }

    @Override
    public void setAlpha(int value) {
        // Clamped so that fill and wash scaling stays within 0 to 255.
        alpha = Math.max(0, Math.min(255, value));
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        // Reports opaque only at full alpha.
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
