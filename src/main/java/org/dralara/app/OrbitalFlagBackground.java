/*
 * Paints an animated background in which a flag bitmap is wrapped as a thin ring turning in a
 * tilted orbit, with a rotating glowing outline of that orbit. Each draw asks
 * OrbitalFlagGeometry.fill for a fresh mesh from the bounds, the phase and an anchor height, then
 * passes that mesh to drawBitmapMesh. The anchor comes from the owning activity's page, placing
 * the orbit in the gap between the verse panel and the next mission card.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

final class OrbitalFlagBackground extends GlobalHumanBackground {

	/**
	 * Rendered once at 1008×576 from the drawable resource by the first instance, then shared by
	 * every later instance.
	 */
	private static Bitmap flag;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Holds (COLS+1)×(ROWS+1) x,y pairs, 97×4×2 = 776 floats, all rewritten on every draw.
	 */
	private final float[] vertices = new float[(OrbitalFlagGeometry.COLS + 1) * (OrbitalFlagGeometry.ROWS + 1) * 2];
	private final int[] colors = new int[(OrbitalFlagGeometry.COLS + 1) * (OrbitalFlagGeometry.ROWS + 1)];
	private final Path glow = new Path();
	private final MainActivity owner;
	private final float density;

	OrbitalFlagBackground(Context context, int[] colors, int style) {
		super(context.getResources().getDisplayMetrics().density, colors, style);
		density = context.getResources().getDisplayMetrics().density;
		owner = context instanceof MainActivity ? (MainActivity) context : null;
		if (flag == null) {
			flag = Bitmap.createBitmap(1008, 576, Bitmap.Config.ARGB_8888);
			Drawable source = context.getDrawable(R.drawable.iran_flag);
			source.setBounds(0, 0, 1008, 576);
			source.draw(new Canvas(flag));
		}
	}

	/**
	 * Depth-first, pre-order search that returns the first QuranVersePanel in child order, or null
	 * when the tree has none.
	 */
	private QuranVersePanel scripture(View view) {
		if (view instanceof QuranVersePanel) return (QuranVersePanel) view;
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			QuranVersePanel found = scripture(group.getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Adds each view's top offset while walking up the parents until page is reached. If page is
	 * not an ancestor, the sum runs to the root, and it is 0 when there is no owner.
	 */
	private float topInPage(View view) {
		float y = 0f;
		while (view != null && owner != null && view != owner.page) {
			y += view.getTop();
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return y;
	}

	/**
	 * Falls back to 68% of height without an owner, a page or a laid-out verse panel. Example: a
	 * verse bottom at 400 px and the nearest mission card below it at 480 px give 440. With no
	 * such card and density 2, it gives 412. Only direct page children are checked, and a card
	 * whose top is at or past height is ignored.
	 */
	private float anchor(float height) {
		if (owner == null || owner.page == null) return height * 0.68f;
		QuranVersePanel verse = scripture(owner.page);
		if (verse == null || verse.getHeight() == 0) return height * 0.68f;
		float bottom = topInPage(verse) + verse.getHeight();
		float nextMission = height;
		for (int i = 0; i < owner.page.getChildCount(); i++) {
			View child = owner.page.getChildAt(i);
			if (child instanceof MissionCard && child.getTop() >= bottom) nextMission = Math.min(nextMission, child.getTop());
		}
		return nextMission < height ? (bottom + nextMission) * 0.5f : bottom + 6f * density;
	}

	@Override public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect drawableBounds = getBounds();
		if (drawableBounds.width() <= 0 || drawableBounds.height() <= 0) return;
		float anchorY = anchor(drawableBounds.height());
		OrbitalFlagGeometry.fill(drawableBounds.width(), drawableBounds.height(), anchorY, density, phase(), vertices, colors);

		canvas.save();
		canvas.translate(drawableBounds.left, drawableBounds.top);
		canvas.clipRect(0, 0, drawableBounds.width(), drawableBounds.height());
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		// Mesh vertex colors are multiplied with the bitmap, so white with the drawable's alpha
		// lets the gray and alpha from fill do the shading.
		paint.setAlpha(getAlpha());
		canvas.drawBitmapMesh(flag, OrbitalFlagGeometry.COLS, OrbitalFlagGeometry.ROWS, vertices, 0, colors, 0, paint);

		glow.reset();
		// Uses the same radius, center and ±3.2 dp height as OrbitalFlagGeometry.fill, so the oval
		// traces the path the flag strip follows.
		float width = Math.min(drawableBounds.width() * 0.72f, drawableBounds.height() * 0.32f) * 0.96f;
		float centerX = drawableBounds.width() * 0.76f;
		glow.addOval(centerX - width, anchorY - 3.2f * density, centerX + width, anchorY + 3.2f * density, Path.Direction.CW);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.2f * density);
		Shader ring = new SweepGradient(centerX, anchorY, new int[]{0x0036E9A2, 0x7054F7AF, 0x90F4FFF8, 0x60F26A71, 0x0036E9A2}, null);
		Matrix matrix = new Matrix();
		// Turns the gradient a full circle per unit of phase, matching the base angle used for the
		// mesh.
		matrix.setRotate(phase() * 360f, centerX, anchorY);
		ring.setLocalMatrix(matrix);
		paint.setShader(ring);
		canvas.drawPath(glow, paint);
		// The paint is reused by the next frame's mesh draw, so the shader and fill style are
		// reset before the canvas is restored.
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		canvas.restore();
	}

	@Override public void setColorFilter(ColorFilter filter) {
		super.setColorFilter(filter);
		// Forwarded to the shared paint so the filter reaches both the mesh and the ring.
		paint.setColorFilter(filter);
	}
}
