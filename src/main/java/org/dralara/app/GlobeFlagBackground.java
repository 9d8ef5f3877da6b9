/*
 * Draws an animated card background as a Drawable. In the normal mode a flag texture is wrapped on
 * a rotating globe mesh, a second mesh adds a moving highlight, and an optional photo layer is
 * drawn on top. In halo mode, entered through useJourneyHalo220, soft radial washes, a faint globe
 * and drifting dots replace all of that. The spin value drives the rotation, the pulses and the
 * dot drift. Halo shaders are cached by cacheHalo and must be rebuilt when the accent, alert flag
 * or stage changes, which setPalette and useJourneyHalo220 do.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class GlobeFlagBackground extends GlobalHumanBackground{
 private final ShrinePhotoLayer shrine;
 private boolean photoVisible = true;
 /**
  * Shared by every instance and built once in the constructor; the texture is twice as wide as
  * tall, so longitude 0 to 2π spans two flag copies.
  */
 private static Bitmap flag;
 /**
  * A single white pixel: drawBitmapMesh multiplies bitmap colors by the per-vertex colors, so the
  * glow mesh shows exactly the glowColors values.
  */
 private static Bitmap light;
 private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
 private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
 private final float[] vertices = new float[2 * GlobeFlagGeometry.COUNT];
 private final int[] colors = new int[GlobeFlagGeometry.COUNT];
 private final int[] glowColors = new int[GlobeFlagGeometry.COUNT];
 private final float haloDensity;

 private int haloAccent = 0xFFC6F5DE;
 private boolean haloAlert;
 private Shader haloGlow;
 private Shader haloCool;
 private int haloStage;

 GlobeFlagBackground(Context context, int[] palette, int accent) {
  this(context, palette, accent, true);
 }

 GlobeFlagBackground(Context context, int[] palette, int accent, boolean shrinePhoto) {
  super(context.getResources().getDisplayMetrics().density, palette, accent);
  shrine = shrinePhoto ? new ShrinePhotoLayer(context) : null;
  haloAccent = accent;
  // Clamped so the halo dot radius (.8 × this value) is never below .4 px.
  haloDensity = Math.max(.5f, context.getResources().getDisplayMetrics().density);
  // Two copies of the flag are tiled side by side to wrap around the globe.
  if (flag == null) {flag = Bitmap.createBitmap(1536, 768, Bitmap.Config.ARGB_8888); Drawable drawable = context.getDrawable(R.drawable.iran_flag); Canvas canvas = new Canvas(flag); for (int i = 0; i < 2; i++) { drawable.setBounds(i * 768, 0, (i + 1) * 768, 768); drawable.draw(canvas); }}
  if (light == null) {light = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); light.eraseColor(0xFFFFFFFF);}
 }

 @Override protected void drawSurface(Canvas canvas, float cx, float cy, float radius, float spin) {
  if (haloStage != 0) { drawJourneyHalo(canvas, spin); return; }
  paint.setAlpha(getAlpha());
  // With a photo, the globe sits at a fixed height near the bottom of the card.
  float gy = shrine == null ? cy : getBounds().height() * .82f;
  GlobeFlagGeometry.fill(cx, gy, radius, spin, vertices, colors);
  canvas.drawBitmapMesh(flag, GlobeFlagGeometry.COLS, GlobeFlagGeometry.ROWS, vertices, 0, colors, 0, paint);
  GlobeFlagGeometry.glow(spin, glowColors);
  // Reuses the globe vertices, so the highlight band stays fixed to the globe surface.
  canvas.drawBitmapMesh(light, GlobeFlagGeometry.COLS, GlobeFlagGeometry.ROWS, vertices, 0, glowColors, 0, paint);
  // The photo is drawn over the globe.
  if (shrine != null && photoVisible) shrine.draw(canvas, getBounds().width(), getBounds().height(), getAlpha());
 }

 void useJourneyHalo220(int stage) {
  // Other stage values are ignored and leave the current mode untouched. The photo is hidden here,
  // and clearJourneyHalo220 does not restore it, so callers must use setPhotoVisible(true) to show
  // it again.
  if (stage != 2 && stage != 3 && stage != 5) return;
  haloStage = stage;
  photoVisible = false;
  cacheHalo();
  invalidateSelf();
 }

 void clearJourneyHalo220() {
  if (haloStage == 0) return;
  haloStage = 0;
  haloGlow = null;
  haloCool = null;
  invalidateSelf();
 }

 @Override void setPalette(int[] palette, int accent) {
  super.setPalette(palette, accent);
  haloAccent = accent;
  // Alert tint applies when palette[0] leans red over green and palette[1] leans red over blue,
  // each by more than 12; for 0xFFC04030, red 192 > 64 + 12. Needs at least two palette entries.
  haloAlert = Color.red(palette[0]) > Color.green(palette[0]) + 12 && Color.red(palette[1]) > Color.blue(palette[1]) + 12;
  // The shaders bake in the colors, so an active halo must rebuild them.
  if (haloStage != 0) cacheHalo();
 }

 private static int tint(int color, int alpha) {
  return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
 }

 private void cacheHalo() {
  int primary = haloAlert ? 0xFFFFB9AE : StageAppearance.blend(haloAccent, haloStage == 3 ? 0xFFA8D9E5 :
   0xFFB2DCCF, .65f);
  int cool = haloAlert ? 0xFFDCA786 : 0xFF87B8D4;
  // Gradients are defined on the unit circle at the origin; haloWash maps them onto each ellipse.
  haloGlow = new RadialGradient(0, 0, 1, new int[]{tint(primary, 45),
   tint(primary, 14), tint(primary, 0)}, new float[]{0, .45f, 1}, Shader.TileMode.CLAMP);
  haloCool = new RadialGradient(0, 0, 1, new int[]{tint(cool, 27), tint(cool, 0)}, null,
   Shader.TileMode.CLAMP);
 }

 private void haloWash(Canvas canvas, Shader shader, float x, float y, float rx, float ry,
  int alpha) {
  canvas.save();
  canvas.translate(x, y);
  // Scaling the unit circle by rx and ry turns it into an ellipse; the floor of 1 keeps the scale
  // from collapsing to zero or flipping.
  canvas.scale(Math.max(1, rx), Math.max(1, ry));
  haloPaint.setStyle(Paint.Style.FILL);
  haloPaint.setColor(Color.WHITE);
  haloPaint.setShader(shader);
  // The paint alpha modulates the shader and is further scaled by the drawable's own alpha: 200 at
  // drawable alpha 128 gives 100.
  haloPaint.setAlpha(alpha * getAlpha() / 255);
  canvas.drawCircle(0, 0, 1, haloPaint);
  haloPaint.setShader(null);
  canvas.restore();
 }

 private void drawJourneyHalo(Canvas canvas, float spin) {
  float width = getBounds().width();
  float height = getBounds().height();
  float phase = spin * (float) Math.PI * 2;
  float intensity = haloStage == 5 ? .68f : 1;
  // Pulses between 82% and 100% of intensity: about 142 to 173 for stage 5, and 209 to 255 for the
  // other stages.
  int alpha = Math.round(255 * intensity * (.91f + (float) Math.sin(phase) * .09f));
  haloWash(canvas, haloGlow, width * (.30f + (float) Math.sin(phase) * .025f), height * .18f,
   width * 1.08f, height * .68f, alpha);
  haloWash(canvas, haloCool, width * .88f, height *
   (.62f + (float) Math.cos(phase) * .018f), width * .95f, height * .58f, alpha);
  haloWash(canvas, haloGlow, width * .12f, height * .98f, width * .94f, height * .42f,
   Math.round(alpha * .55f));
  GlobeFlagGeometry.fill(width * .78f, height * .90f, Math.min(width * .48f, height * .20f),
   spin, vertices, colors);
  // Here the globe is only a faint watermark, at 3.5% or 5.5% of the drawable alpha.
  paint.setAlpha(Math.round(getAlpha() * (haloStage == 5 ? .035f : .055f)));
  canvas.drawBitmapMesh(flag, GlobeFlagGeometry.COLS, GlobeFlagGeometry.ROWS, vertices, 0,
   colors, 0, paint);

  float radius = .8f * haloDensity;
  int accent = haloAlert ? 0xFFFFC7B8 : 0xFFBDD8DA;
  haloPaint.setStyle(Paint.Style.FILL);
  haloPaint.setShader(null);
  haloPaint.setColor(accent);
  for (int i = 0; i < 12; i++) {
   // Each dot is offset by a fixed fraction of the cycle and moves right to left as spin grows; at
   // spin 0, dot 1 has p = .381966, so x = .618 × width.
   float p = (spin + i * .381966f) % 1;
   float x = (1 - p) * width;
   float y = ((.13f + i * .618034f) % 1) * height + (float) Math.sin(phase * 2 + i * .9f) *
    height * .008f;
   // Zero at both ends of the path, so dots fade in at the right edge and fade out at the left.
   float opacity = (float) Math.sin(p * Math.PI);
   haloPaint.setAlpha(Math.round(getAlpha() * .10f * intensity * opacity));
   canvas.drawCircle(x, y, radius, haloPaint);
  }
 }

 void setPhotoVisible(boolean visible) { photoVisible = visible; invalidateSelf(); }

 @Override protected boolean drawNetworkGeometry() { return haloStage == 0 && shrine == null; }
 @Override public void setColorFilter(ColorFilter filter){super.setColorFilter(filter);paint.setColorFilter(filter);haloPaint.setColorFilter(filter);}
}
