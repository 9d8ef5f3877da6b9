/*
 * Fills a waving-cloth mesh of (48+1) × (24+1) = 1225 vertices in row-major order. Each vertex
 * gets an x,y pair in points, so points needs 2 × COUNT floats, and an opaque grey tone in tones,
 * so tones needs COUNT ints. phase shifts the waves along the cloth.
 */
package org.dralara.app;

final class FlagClothGeometry {
    static final int COLUMNS = 48;
    static final int ROWS = 24;
    static final int COUNT = (COLUMNS + 1) * (ROWS + 1);

    static void fill(float width, float height, float phase,
                     float[] points, int[] tones) {
        // 31.415926 is 10π, so a phase step of 0.2 moves the wave through one full cycle.
        final float angle = phase * 31.415926f;
        final float flagHeight = height * 0.88f;
        // The cloth is wider than the area, and left centres the overhang. With width 1000 and
        // height 600, flagHeight is 528, flagWidth is max(1350, 924) = 1350 and left is -175.
        final float flagWidth = Math.max(width * 1.35f, flagHeight * 1.75f);
        final float left = (width - flagWidth) * 0.5f;
        final float top = -height * 0.07f;

        int n = 0;
        for (int y = 0; y <= ROWS; y++) {
            final float v = y / (float) ROWS;
            for (int x = 0; x <= COLUMNS; x++) {
                final float u = x / (float) COLUMNS;
                final float along = 12.4f * u - angle;
                final float wave = (float) Math.sin(along + 0.35f * v);
                final float fold = (float) Math.sin(24.8f * u - angle * 1.6f + 1.7f * v);

                // Sideways sway grows down the cloth, weighted 0.3 at the top row and 1.0 at the
                // bottom.
                points[n * 2] = left + u * flagWidth
                        + wave * width * 0.019f * (0.3f + 0.7f * v);
                points[n * 2 + 1] = top + v * flagHeight
                        + wave * height * 0.018f * (0.45f + 0.55f * u)
                        + fold * height * 0.0035f;

                final float fabric = 0.74f + 0.17f * (float) Math.cos(along + 0.35f * v);
                final float highlight = 0.12f * (float) Math.pow(
                        Math.max(0.0, Math.cos(along - 0.4f)), 8f);
                // fabric plus highlight can reach 0.74 + 0.17 + 0.12 = 1.03, which is 263 before
                // the clamp to 255. The grey is written to the red, green and blue channels
                // equally.
                final int shade = Math.max(0, Math.min(255,
                        Math.round((fabric + highlight) * 255f)));
                tones[n] = 0xff000000 | (shade << 16)
                        | (shade << 8) | shade;
                n++;
            }
        }
    }
}
