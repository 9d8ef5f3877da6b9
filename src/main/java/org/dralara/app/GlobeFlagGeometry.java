/*
 * Computes the globe mesh. fill turns a latitude band of ±0.62 rad, tilted by 0.24 rad and rotated
 * by spin, into screen vertices and gray vertex colors, and glow produces highlight colors for the
 * same grid. Both walk the vertices row by row and column by column, so their outputs line up
 * index for index.
 */
package org.dralara.app;

/** Pure mesh geometry for the globe. */
final class GlobeFlagGeometry {
 static final int COLS = 96;
 static final int ROWS = 24;
 static final int COUNT = (COLS + 1) * (ROWS + 1);

 static void fill(float cx, float cy, float radius, float spin, float[] vertices, int[] colors) {
  float phase = spin * (float) Math.PI * 2;
  float st = (float) Math.sin(.24), ct = (float) Math.cos(.24);
  // Overall opacity breathes between .68 and 1.0 over one spin cycle.
  float level = (float) (Math.sin(phase) * .5 + .5) * .32f + .68f;
  for (int i = 0, j = 0; j <= ROWS; j++) for (int column = 0; column <= COLS; column++, i++) {
   float v = j / (float) ROWS;
   double latitude = .62f - 1.24f * v;
   float sinLatitude = (float) Math.sin(latitude);
   float cosLatitude = (float) Math.cos(latitude);
   double longitude = column / (float) COLS * 6.2831855f + phase;
   float z = (float) Math.cos(longitude) * cosLatitude;
   // Depth toward the viewer after tilting; through smooth, vertices with ground at or below zero
   // get alpha 0.
   float ground = sinLatitude * st + z * ct;
   int k = i * 2;
   vertices[k] = cx + cosLatitude * radius * (float) Math.sin(longitude);
   vertices[k + 1] = cy - radius * (sinLatitude * ct - z * st);
   // Fade toward the top and bottom rows and toward the far side of the globe.
   float edge = smooth(Math.min(v, 1 - v) / .19f);
   float front = smooth(ground / .43f);
   float light = Math.max(0, ground) * .25f + .65f;
   int alpha = Math.round(126 * level * front * edge), rgb = Math.round(255 * light);
   colors[i] = alpha << 24 | rgb << 16 | rgb << 8 | rgb;
  }
 }

 /** Moving highlight band for the light copy of the mesh. */
 static void glow(float spin, int[] colors) {
  float phase = spin * (float) Math.PI * 2;
  for (int i = 0, j = 0; j <= ROWS; j++) for (int k = 0; k <= COLS; k++, i++) {
   float v = j / (float) ROWS;
   double lat = .62f - 1.24f * v, lon = k / (float) COLS * 6.2831855f + phase;
   float ground = (float) (Math.sin(lat) * Math.sin(.24) + Math.cos(lat) * Math.cos(lon) * Math.cos(.24));
   float edge = smooth(Math.min(v, 1 - v) / .19f), front = smooth(ground / .43f);
   // The 8th power narrows the clamped cosine into a thin band, which slants with v.
   float band = (float) Math.pow(Math.max(0, Math.cos(lon - 2.0 * phase - v * 1.1)), 8);
   double amount = edge * 25 * front * band * ((Math.sin(phase) * .5 + .5) * .45 + .55);
   int alpha = (int) Math.round(amount);
   colors[i] = alpha << 24 | 0x67ffc8;
  }
 }

 static float smooth(float value) {
  float t = Math.max(0, Math.min(1, value));
  // Clamped smoothstep: smooth(.25) = .0625 × 2.5 = .15625, and smooth(.5) = .5.
  return t * t * (3 - 2 * t);
 }
}
