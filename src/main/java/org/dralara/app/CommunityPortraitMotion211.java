/*
 * Animates a portrait bitmap by separating the subject from its background with a fixed silhouette
 * path drawn in a SOURCE_SIDE-square coordinate space. Both draw methods call prepare, which
 * rebuilds cached bitmaps only when a different bitmap arrives or the cut-out was recycled. It
 * cuts the subject into a cropped foreground bitmap and builds an edge-repair layer that fills the
 * band just inside the outline with nearby background pixels. drawBackground paints the full image
 * plus that layer, and drawForeground warps the cut-out through a bitmap mesh whose vertices
 * mapPoint moves according to poseAt for the given phase. Static helpers expose the silhouette,
 * eye rectangles and per-point displacement as fractions of the image.
 */
package org.dralara.app;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

final class CommunityPortraitMotion211 {
    /**
     * Mesh column count; with ROWS the mesh has (COLS + 1) by (ROWS + 1) vertices, that is 49 by
     * 65 points.
     */
    static final int COLS = 48;
    static final long CYCLE_MILLIS = 12000L;
    /**
     * Ceiling on on-screen motion in dp; drawForeground lowers pose strength so that
     * MAX_POSE_SOURCE_PX source units of motion never exceed this after scaling to the screen.
     */
    static final float MAX_POSE_DP = 2.2f;
    static final float MAX_POSE_SOURCE_PX = 3.8f;
    /**
     * Search radius for edge repair in source units; prepare scales it by the bitmap's width
     * ratio.
     */
    static final float REPAIR_SOURCE_PX = 4f;
    static final int ROWS = 64;
    /**
     * Side of the square space in which every path, pivot and eye constant is written; normalized
     * helpers divide by it.
     */
    static final int SOURCE_SIDE = 1254;

    /**
     * Pivot around which mapPoint scales the whole figure; HEAD_X and HEAD_Y are the pivot for
     * head rotation.
     */
    private static final float BODY_X = 445f;
    private static final float BODY_Y = 995f;
    private static final float HEAD_X = 465f;
    private static final float HEAD_Y = 724f;
    private static final RectF[] EYES = new RectF[]{
            new RectF(385f, 447f, 451f, 476f), new RectF(503f, 445f, 563f, 475f)};
    private static final float TAU = (float) (Math.PI * 2);
    /**
     * Rasterized once at class load so foregroundPoint can do cheap integer hit tests.
     */
    private static final Region FOREGROUND_REGION = sourceRegion();

    private final Path sourceMask;
    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch output for mapPoint, reused for every mesh vertex so drawing allocates nothing per
     * point.
     */
    private final float[] mapped = new float[2];
    /**
     * Interleaved x,y screen positions, row by row, sized for all 65 x 49 vertices (6370 floats).
     */
    private final float[] vertices = new float[(ROWS + 1) * (COLS + 1) * 2];

    /**
     * Pixel rectangle in the current bitmap covering the silhouette bounds plus a one-pixel
     * margin, clamped to the bitmap; set by prepare.
     */
    private final RectF crop = new RectF();
    /**
     * Bitmap last prepared, compared by identity to decide whether the caches are still valid.
     */
    private Bitmap original;
    private Bitmap foreground;
    private Bitmap edgeRepair;
    private final RectF destination = new RectF();

    CommunityPortraitMotion211(float density) {
        // Clamped so a zero or negative density cannot drive the strength limit in drawForeground
        // to zero or below.
        this.density = Math.max(.1f, density);
        sourceMask = sourceSilhouette();
    }

    /**
     * Computes silhouette bounds in source units, then divides each edge so the result is a
     * fraction of the image, from 0 to 1.
     */
    static RectF foregroundBounds() {
        RectF result = new RectF();
        sourceSilhouette().computeBounds(result, true);
        result.left /= SOURCE_SIDE;
        result.top /= SOURCE_SIDE;
        result.right /= SOURCE_SIDE;
        result.bottom /= SOURCE_SIDE;
        return result;
    }

    static RectF headBounds() {
        return new RectF(.1092504f, .078947365f, .5645933f, .62918663f);
    }

    /**
     * Returns new normalized copies, so callers may modify them; for example the first eye's left
     * edge becomes 385 / 1254, about 0.307.
     */
    static RectF[] eyeBounds() {
        RectF[] result = new RectF[EYES.length];
        for (int index = 0; index < EYES.length; index++) {
            RectF eye = EYES[index];
            result[index] = new RectF(eye.left / SOURCE_SIDE, eye.top / SOURCE_SIDE, eye.right / SOURCE_SIDE, eye.bottom / SOURCE_SIDE);
        }
        return result;
    }

    /**
     * Builds a fresh silhouette each call and scales it into the unit square, matching the
     * fractions used by the other static helpers.
     */
    static Path foregroundMask() {
        Path result = sourceSilhouette();
        Matrix scale = new Matrix();
        scale.setScale(1f / SOURCE_SIDE, 1f / SOURCE_SIDE);
        result.transform(scale);
        return result;
    }

    /**
     * Maps any phase into [0, 1) and turns NaN or infinity into 0; for example 1.25 gives 0.25 and
     * -0.25 gives -0.25 + 1 = 0.75.
     */
    static float wrap(float phase) {
        if (Float.isNaN(phase) || Float.isInfinite(phase)) return 0f;
        phase %= 1f;
        return phase < 0f ? phase + 1f : phase;
    }

    /**
     * Smoothstep: clamps to [0, 1], then eases with 3v² - 2v³; 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    /**
     * Six values read by index in mapPoint: [0] and [1] shift the body, [2] is head rotation in
     * degrees, [3] and [4] shift the head, and [5] scales the body. Sway follows one sine per
     * cycle and breathing two. [1] ranges from 0 to -1.3, so the body only rises. At phase 0.25,
     * angle is π/2, giving [0] = 0.72, [1] = -1.3, [2] = 0.135 and [5] = 0.
     */
    static float[] poseAt(float phase) {
        float angle = wrap(phase) * TAU;
        float lateral = (float) Math.sin(angle);
        float breathe = (float) Math.sin(angle * 2f);
        return new float[]{
                .72f * lateral, -.65f *
                (1f - (float) Math.cos(angle * 2f)), .135f * lateral,
                .48f * breathe, .28f * lateral,
                .00065f * breathe
        };
    }

    static float blinkAt(float phase) { return 0f; }

    /**
     * Scales normalized coordinates to source units and rounds them to a pixel; anything outside
     * the square or the silhouette is background.
     */
    static boolean foregroundPoint(float x, float y) {
        return FOREGROUND_REGION.contains(Math.round(x * SOURCE_SIDE), Math.round(y * SOURCE_SIDE));
    }

    /**
     * Normalized offset at full strength 1; background points do not move, so they return zeros
     * without computing a pose.
     */
    static float[] displacement(float x, float y, float phase) {
        if (!foregroundPoint(x, y)) return new float[]{0f, 0f};
        float[] pose = poseAt(phase);
        float[] mapped = new float[2];
        float sourceX = x * SOURCE_SIDE;
        float sourceY = y * SOURCE_SIDE;
        mapPoint(sourceX, sourceY, pose, 1f, mapped);
        return new float[]{(mapped[0] - sourceX) / SOURCE_SIDE, (mapped[1] - sourceY) / SOURCE_SIDE};
    }

    /**
     * Rotates the point about the head pivot and shifts it, both only as far as bodyWeight allows.
     * It then scales about the body pivot, 60% as much vertically, and adds the body shift.
     * strength multiplies every pose term, so 0 leaves the point in place.
     */
    private static void mapPoint(float x, float y, float[] pose, float strength,
                                 float[] result) {
        // Head motion fades out below the neck and toward the left edge: full above y = 740, none
        // below y = 905, none at x ≤ 110 and full from x = 155. For example y = 822.5 and x = 200
        // give 0.5.
        float bodyWeight = (1f - smooth((y - 740f) / 165f)) * smooth((x - 110f) / 45f);
        float head = (float) Math.toRadians(pose[2] * strength * bodyWeight);
        float cosHead = (float) Math.cos(head);
        float sinHead = (float) Math.sin(head);
        float hx = x - HEAD_X;
        float hy = y - HEAD_Y;
        float afterHeadX = HEAD_X + hx * cosHead - hy * sinHead + pose[3] * strength * bodyWeight;
        float afterHeadY = HEAD_Y + hx * sinHead + hy * cosHead + pose[4] * strength * bodyWeight;
        float scale = pose[5] * strength;
        result[0] = BODY_X + (afterHeadX - BODY_X) * (1f + scale)
                + pose[0] * strength;
        result[1] = BODY_Y + (afterHeadY - BODY_Y) * (1f + scale * .6f)
                + pose[1] * strength;
    }

    void drawBackground(Canvas canvas, Bitmap source, RectF bounds) {
        // An empty or missing bounds draws nothing and leaves the caches untouched.
        if (source == null || bounds == null || bounds.isEmpty()) return;
        prepare(source);
        bitmapPaint.setAlpha(255);
        canvas.drawBitmap(source, null, bounds, bitmapPaint);
        if (edgeRepair != null) {
            // Places the repair layer over the crop on screen, so it covers the subject's outline
            // in the background image.
            mapCrop(bounds);
            canvas.drawBitmap(edgeRepair, null, destination, bitmapPaint);
        }
    }

    void drawForeground(Canvas canvas, Bitmap source, RectF bounds, float phase) {
        if (source == null || bounds == null || bounds.isEmpty()) return;
        prepare(source);
        if (foreground == null) return;
        // Converts bitmap pixels into source units, so the mesh can be mapped by mapPoint whatever
        // the bitmap's resolution.
        float inverseSourceScale = (float) SOURCE_SIDE / source.getWidth();
        float inverseSourceScaleY = (float) SOURCE_SIDE / source.getHeight();
        // Screen size of MAX_POSE_SOURCE_PX source units. With bounds 2508 px wide this is 7.6 px;
        // at density 2 the limit is 4.4, so strength is 4.4 / 7.6, about 0.58. With a width of
        // 1254 it would be 1.
        float screenPixel = bounds.width() * MAX_POSE_SOURCE_PX / SOURCE_SIDE;
        float screenLimit = MAX_POSE_DP * density;
        float strength = Math.min(1f, screenLimit / screenPixel);
        float[] pose = poseAt(phase);
        int index = 0;
        // Grid points are spaced evenly across the crop and filled in the row order drawBitmapMesh
        // expects, each mapped and then scaled from source units onto bounds.
        for (int row = 0; row <= ROWS; row++) {
            float sourceY = (crop.top + crop.height() * row / ROWS) * inverseSourceScaleY;
            for (int column = 0; column <= COLS; column++) {
                float sourceX = (crop.left + crop.width() * column / COLS) * inverseSourceScale;
                mapPoint(sourceX, sourceY, pose, strength, mapped);
                vertices[index++] = bounds.left + mapped[0] / SOURCE_SIDE * bounds.width();
                vertices[index++] = bounds.top + mapped[1] / SOURCE_SIDE * bounds.height();
            }
        }
        // Clipping keeps mesh vertices displaced past the image edge from painting outside bounds.
        int layer = canvas.save();
        canvas.clipRect(bounds);
        bitmapPaint.setAlpha(255);
        canvas.drawBitmapMesh(foreground, COLS, ROWS, vertices, 0, null, 0, bitmapPaint);
        canvas.restoreToCount(layer);
    }

    /**
     * Converts crop from bitmap pixels to screen coordinates; needs original, so it runs only
     * after prepare.
     */
    private void mapCrop(RectF bounds) {
        destination.set(
                bounds.left + crop.left / original.getWidth() * bounds.width(),
                bounds.top + crop.top / original.getHeight() * bounds.height(),
                bounds.left + crop.right / original.getWidth() * bounds.width(),
                bounds.top + crop.bottom / original.getHeight() * bounds.height());
    }

    private void prepare(Bitmap source) {
        // Skipping the rebuild for the same bitmap matters because the work below reads every
        // pixel of the source.
        if (original == source && foreground != null && !foreground.isRecycled()) return;
        if (foreground != null) foreground.recycle();
        if (edgeRepair != null) edgeRepair.recycle();
        original = source;
        RectF subject = new RectF();
        sourceMask.computeBounds(subject, true);
        float scaleX = source.getWidth() / (float) SOURCE_SIDE;
        float scaleY = source.getHeight() / (float) SOURCE_SIDE;
        // Silhouette bounds in bitmap pixels, widened by one pixel and clamped to the bitmap. With
        // a 627-pixel bitmap, scale is 0.5 and a left edge of 0 stays 0.
        int left = Math.max(0, (int) Math.floor(subject.left * scaleX) - 1);
        int top = Math.max(0, (int) Math.floor(subject.top * scaleY) - 1);
        int right = Math.min(source.getWidth(), (int) Math.ceil(subject.right * scaleX) + 1);
        int bottom = Math.min(source.getHeight(), (int) Math.ceil(subject.bottom * scaleY) + 1);
        crop.set(left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        foreground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(foreground);
        // The translate and scale map source units onto crop pixels, and the shader's inverse
        // scale lines bitmap pixels up with the path, so only pixels inside the silhouette become
        // opaque.
        canvas.translate(-left, -top);
        canvas.scale(scaleX, scaleY);
        Paint fill = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(1f / scaleX, 1f / scaleY);
        shader.setLocalMatrix(matrix);
        fill.setShader(shader);
        canvas.drawPath(sourceMask, fill);

        // Near the silhouette edge, copy the closest pixel from outside the mask so the
        // background behind the moving foreground shows no outline of the subject.
        int image = width * height;
        int[] pixels = new int[image];
        int[] repaired = new int[image];
        // The full source is copied so repaired pixels can be taken from outside the crop's
        // transparent areas, which still hold background.
        int[] sourcePixels = new int[source.getWidth() * source.getHeight()];
        foreground.getPixels(pixels, 0, width, 0, 0, width, height);
        source.getPixels(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(),
                source.getHeight());
        // At least one pixel; a 627-pixel-wide bitmap gives round(4 × 0.5) = 2, so neighbor = 3.
        int radius = Math.max(1, Math.round(REPAIR_SOURCE_PX * scaleX));
        int neighbor = radius + 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (pixels[index] >>> 24 == 0) continue;
                // An opaque pixel is on the edge band if it lies within neighbor of the crop
                // border or any of eight probes at that distance is transparent. The border tests
                // come first and short-circuit, so the probe indexes stay in range.
                boolean boundary = x < neighbor || x >= width - neighbor
                        || y < neighbor || y >= height - neighbor
                        || pixels[index - neighbor] >>> 24 == 0
                        || pixels[index + neighbor] >>> 24 == 0
                        || pixels[index - neighbor * width] >>> 24 == 0
                        || pixels[index + neighbor * width] >>> 24 == 0
                        || pixels[index - neighbor * width - neighbor] >>> 24 == 0
                        || pixels[index - neighbor * width + neighbor] >>> 24 == 0
                        || pixels[index + neighbor * width - neighbor] >>> 24 == 0
                        || pixels[index + neighbor * width + neighbor] >>> 24 == 0;
                if (!boundary) continue;
                // Starting just above radius² limits the search to a disc. A strict comparison
                // keeps the first sample found at a tied distance, in top-to-bottom, left-to-right
                // order.
                int best = radius * radius + 1;
                int bestX = -1;
                int bestY = -1;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int distance = dx * dx + dy * dy;
                        if (distance >= best) continue;
                        int sampleX = x + dx;
                        int sampleY = y + dy;
                        if (sampleX < 0 || sampleY < 0 || sampleX >= width || sampleY >= height
                                || pixels[sampleY * width + sampleX] >>> 24 != 0) continue;
                        best = distance;
                        bestX = sampleX;
                        bestY = sampleY;
                    }
                }
                // A transparent crop pixel lies outside the mask, so its source pixel is
                // background. An edge pixel with none in range stays transparent in the repair
                // layer.
                if (bestX >= 0) {
                    repaired[index] = sourcePixels[(top + bestY) * source.getWidth()
                            + left + bestX];
                }
            }
        }
        edgeRepair = Bitmap.createBitmap(repaired, width, height, Bitmap.Config.ARGB_8888);
    }

    private static Region sourceRegion() {
        Region result = new Region();
        // Clipping to the square keeps the region inside source space, so hit tests outside it
        // fail.
        result.setPath(sourceSilhouette(), new Region(0, 0, SOURCE_SIDE, SOURCE_SIDE));
        return result;
    }

    /**
     * Outline in source units, closed down the image's bottom and left edges, with a polygon for
     * rear hair unioned in. Each call returns a new Path that callers may transform.
     */
    private static Path sourceSilhouette() {
        Path function = new Path();
        function.moveTo(0f, 799f);
        function.cubicTo(70f, 771f, 142f, 751f, 207f, 731f);
        function.cubicTo(223f, 723f, 246f, 716f, 265f, 704f);
        function.cubicTo(228f, 681f, 194f, 648f, 173f, 607f);
        function.cubicTo(152f, 579f, 138f, 547f, 143f, 509f);
        function.cubicTo(139f, 478f, 149f, 448f, 174f, 425f);
        function.cubicTo(187f, 409f, 205f, 407f, 224f, 419f);
        function.cubicTo(217f, 369f, 207f, 294f, 214f, 230f);
        function.cubicTo(214f, 176f, 236f, 145f, 278f, 132f);
        function.cubicTo(367f, 109f, 474f, 98f, 544f, 102f);
        function.cubicTo(567f, 101f, 580f, 111f, 585f, 141f);
        function.cubicTo(595f, 216f, 602f, 299f, 612f, 373f);
        function.cubicTo(633f, 378f, 653f, 393f, 665f, 413f);
        function.cubicTo(692f, 425f, 705f, 454f, 701f, 479f);
        function.cubicTo(708f, 505f, 694f, 537f, 673f, 556f);
        function.cubicTo(676f, 580f, 654f, 600f, 641f, 616f);
        function.cubicTo(636f, 654f, 625f, 693f, 604f, 735f);
        function.cubicTo(603f, 764f, 617f, 785f, 640f, 803f);
        function.cubicTo(690f, 822f, 723f, 876f, 744f, 930f);
        function.cubicTo(781f, 1023f, 809f, 1125f, 842f, 1185f);
        function.cubicTo(860f, 1217f, 889f, 1239f, 916f, 1254f);
        function.lineTo(0f, 1254f);
        function.close();
        Path rearHair = new Path();
        rearHair.moveTo(32f, 404f);
        rearHair.cubicTo(35f, 388f, 44f, 385f, 54f, 391f);
        rearHair.lineTo(60f, 387f);
        rearHair.lineTo(68f, 400f);
        rearHair.lineTo(65f, 430f);
        rearHair.lineTo(87f, 510f);
        rearHair.lineTo(98f, 517f);
        rearHair.lineTo(115f, 577f);
        rearHair.lineTo(130f, 586f);
        rearHair.lineTo(174f, 717f);
        rearHair.lineTo(181f, 738f);
        rearHair.lineTo(111f, 766f);
        rearHair.lineTo(87f, 649f);
        rearHair.lineTo(79f, 595f);
        rearHair.lineTo(63f, 532f);
        rearHair.lineTo(48f, 450f);
        rearHair.lineTo(31f, 437f);
        rearHair.lineTo(28f, 420f);
        rearHair.close();
        function.op(rearHair, Path.Op.UNION);
        return function;
    }
}
