/*
 * Computes a warped image mesh of 41 × 65 = 2665 vertices for one animation phase. Positions go
 * into out as interleaved x, y pairs, row by row, and greyscale ARGB shades go into colors. Masks
 * from smooth select a slanted band, a thin vertical strip and an upper region, and each moves
 * with its own sine wave.
 */
package org.dralara.app;

final class PhotoFlagGeometry {
  static final int COLS = 40, ROWS = 64, COUNT = (COLS + 1) * (ROWS + 1);
  /**
   * Smoothstep: clamps t to [0,1] and returns 3t²−2t³, so smooth(0,1,.5) = .5. edge0 and edge1
   * must differ.
   */
  private static float smooth(float edge0, float edge1, float value) {
    float t = Math.max(0f, Math.min(1f, (value - edge0) / (edge1 - edge0)));
    return t * t * (3f - 2f * t);
  }

  static void fill(float w, float h, float bitmapAspect, float phase, float[] out, int[] colors) {
    // Scales the image to cover the view, centred. For w=1080, h=1920 and aspect .75: 1080/.75 =
    // 1440 < 1920, so the height is 1920, the width is 1440 and left = −180, cropping the sides.
    float containAspect = Math.max(h, w / bitmapAspect), contentW = containAspect * bitmapAspect;
    float left = (w - contentW) * .5f, top = (h - containAspect) * .5f, a = phase * TWO_PI;
    int point = 0;
    for (int y = 0; y <= ROWS; y++) {
      for (int x = 0; x <= COLS; x++, point++) {
        float u = x / (float) COLS, v = y / (float) ROWS;
        float starsHorizontal = smooth(.18f, .25f, u) * (1f - smooth(.84f, .88f, u));
        float starsVertical = starsHorizontal * smooth(.23f * u + .025f, .23f * u + .045f, v);
        float stars = starsVertical * (1f - smooth(.17f * u + .265f, .17f * u + .285f, v));
        float mirror = 1f - smooth(.009f, .03f, Math.abs(u - .174f));
        float flag = (1f - smooth(.35f, .44f, v)) * (1f - stars) * (1f - mirror);
        // This mask falls to zero at the image edges, so the border vertices are never displaced.
        float mask = smooth(0f, .035f, u) * (1f - smooth(.965f, 1f, u)) *
            smooth(0f, .025f, v) * (1f - smooth(.975f, 1f, v));
        float wave = (float) Math.sin(u * 15f - v * 3f - a * 5f);
        float dx = wave * stars * .012f + (float) Math.sin(a) * flag * .009f;
        float dy = mask * containAspect * ((float) Math.sin(u * 18f - a * 5f) * stars * .006f +
            flag * (float) Math.sin(u * 2f + a) * .0015f);
        out[point * 2] = left + u * contentW + mask * contentW * dx;
        out[point * 2 + 1] = top + v * containAspect + dy;
        // The shade is .95 plus a ripple in the band, then clamped. Outside the band it is
        // round(242.25) = 242.
        int luminance = Math.max(0, Math.min(255, Math.round(255f *
            (.95f + stars * .09f * (float) Math.sin(u * 15f - a * 5f + .8f)))));
        colors[point] = 0xff000000 | (luminance << 16) | (luminance << 8) | luminance;
      }
    }
  }

  private static final float TWO_PI = 6.2831855f;
}
