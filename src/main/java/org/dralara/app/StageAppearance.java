package org.dralara.app;

/** Per-stage page palettes (dark two-stop gradients) and the colour blend used for cross-fades. */
final class StageAppearance {
    /**
     * Index 0 is the top of the gradient and index 1 the bottom; every colour is opaque and dark so
     * light text and the network art stay readable. Stage 3 (financial responses) is warm, the
     * others stay in the green/teal family of the flag art.
     */
    private static final int[][] PALETTES = {
        {0xFF0E3027, 0xFF06140F},
        {0xFF0C2C3A, 0xFF061319},
        {0xFF33280E, 0xFF140E05},
        {0xFF1F1C3C, 0xFF0A0A19},
        {0xFF0F3230, 0xFF051615},
        {0xFF163A22, 0xFF08170D}
    };

    private StageAppearance() {}

    /** Stages outside 1..6 take the nearest end. A fresh copy is returned each time. */
    static int[] colors(int stage) {
        return PALETTES[Math.max(1, Math.min(PALETTES.length, stage)) - 1].clone();
    }

    /**
     * Per-channel ARGB interpolation. t is clamped to 0..1; t = 1 returns exactly {@code to} and
     * equal ends return that colour for any t.
     */
    static int blend(int from, int to, float t) {
        if (from == to || !(t > 0f)) return from;
        if (t >= 1f) return to;
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }
}
