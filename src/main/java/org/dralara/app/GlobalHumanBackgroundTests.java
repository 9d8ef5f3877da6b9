/*
 * Renders the background into bitmaps of several widths on the UI thread and checks the result: no
 * transparent pixels, limited brightness, visible motion, an exact loop at phase 1, and a finished
 * palette fade that matches a direct palette switch. Any failed check throws an Exception with its
 * message.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** On-device rendering checks for GlobalHumanBackground, run on the UI thread. */
final class GlobalHumanBackgroundTests {
    private GlobalHumanBackgroundTests() {}

    /**
     * When already on the main looper it renders directly, because posting there and then blocking
     * on the result would deadlock.
     */
    static void run(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            render(context);
            return;
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            render(context);
            return null;
        });
        if (!new Handler(Looper.getMainLooper()).post(task)) {
            throw new Exception("Background checks could not reach the UI thread");
        }
        // Waits at most 30 seconds. A failure inside render comes back wrapped in an
        // ExecutionException, and a slow render raises a TimeoutException.
        task.get(30, TimeUnit.SECONDS);
    }

    private static void render(Context context) throws Exception {
        float density = context.getResources().getDisplayMetrics().density;
        // Each width is drawn at a height of 560 dp using the device density.
        int[] widthsDp = {270, 320, 360};
        for (int widthDp : widthsDp) {
            int width = Math.round(widthDp * density);
            int height = Math.round(560 * density);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                GlobalHumanBackground background = new GlobalHumanBackground(
                        density,
                        StageAppearance.colors(1),
                        StageMap.accentForStage(1));
                background.setBounds(0, 0, width, height);
                background.setPhase(0f);
                background.draw(new Canvas(bitmap));
                int[] initial = sample(bitmap);
                long luminance = 0;
                for (int pixel : initial) {
                    // Every sample must be opaque, because the opaque origin wash is the first
                    // thing drawn.
                    check(Color.alpha(pixel) == 255, "Animated background left a transparent hole");
                    luminance += (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                }
                luminance /= initial.length;
                // Integer mean of the per-pixel channel averages, checked against an exclusive
                // range.
                check(luminance > 8 && luminance < 110,
                        "Dark network background must retain its restrained luminance");

                // Clearing between draws stops an earlier frame from showing through if a new
                // frame leaves gaps.
                bitmap.eraseColor(Color.TRANSPARENT);
                background.setPhase(0.18f);
                background.draw(new Canvas(bitmap));
                int moved = differences(initial, sample(bitmap));
                // For 720 by 1120 px there are 90 × 140 = 12600 samples, so more than max(12, 42)
                // = 42 must change.
                check(moved > Math.max(12, initial.length / 300),
                        "Human constellation did not create visible native pixel motion");

                bitmap.eraseColor(Color.TRANSPARENT);
                // setPhase wraps 1 to 0, so this frame must match the first one exactly.
                background.setPhase(1f);
                background.draw(new Canvas(bitmap));
                check(differences(initial, sample(bitmap)) == 0,
                        "Global movement did not loop back to its initial drawing");

                background.beginPalette(
                        StageAppearance.colors(1),
                        StageAppearance.colors(3),
                        StageMap.accentForStage(1),
                        StageMap.accentForStage(3));
                // At progress 1 the destination gradient is drawn at full alpha, so this should
                // match setPalette with stage 3 below.
                background.setPaletteProgress(1f);
                bitmap.eraseColor(Color.TRANSPARENT);
                background.draw(new Canvas(bitmap));
                int[] settled = sample(bitmap);
                background.setPalette(StageAppearance.colors(3), StageMap.accentForStage(3));
                bitmap.eraseColor(Color.TRANSPARENT);
                background.draw(new Canvas(bitmap));
                check(differences(settled, sample(bitmap)) == 0,
                        "Completed stage transition did not match its new palette");
                // More than half of the samples must differ from the stage 1 frame.
                check(differences(initial, sample(bitmap)) > initial.length / 2,
                        "Stage-specific background colors did not change");
            } finally {
                bitmap.recycle();
            }
        }
    }

    private static int[] sample(Bitmap bitmap) {
        // Samples every eighth pixel in both directions; the array size ceil(w / 8) × ceil(h / 8)
        // equals the number of loop passes.
        int stride = 8;
        int[] pixels = new int[((bitmap.getWidth() + stride - 1) / stride)
                * ((bitmap.getHeight() + stride - 1) / stride)];
        int index = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stride) {
            for (int x = 0; x < bitmap.getWidth(); x += stride) {
                pixels[index++] = bitmap.getPixel(x, y);
            }
        }
        return pixels;
    }

    private static int differences(int[] first, int[] second) {
        int count = 0;
        // Assumes both arrays have the same length, which holds when both are sampled from the
        // same bitmap.
        for (int index = 0; index < first.length; index++) {
            if (first[index] != second[index]) {
                count++;
            }
        }
        return count;
    }

    private static void check(boolean condition, String message) throws Exception {
        if (!condition) {
            throw new Exception(message);
        }
    }
}
