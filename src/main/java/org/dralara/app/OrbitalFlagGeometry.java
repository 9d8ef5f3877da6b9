/*
 * Computes a bitmap mesh that wraps the flag around a tilted orbit, writing row-major vertex
 * positions and per-vertex colors for drawBitmapMesh into arrays sized for COUNT points.
 */
package org.dralara.app;

final class OrbitalFlagGeometry {

	static final int ROWS = 3;
	static final int COLS = 96;
	static final int COUNT = (ROWS + 1) * (COLS + 1);

	static void fill(float width, float height, float anchorY, float density, float phase, float[] vertices, int[] colors) {
		float radius = Math.min(width * 0.72f, height * 0.32f) * 0.96f;
		float centerX = width * 0.76f;
		float baseAngle = phase * 6.2831855f;
		float hang = 3.2f * density;
		float tile = 4.8f * density;
		int point = 0;
		for (int row = 0; row <= ROWS; row++) {
			for (int col = 0; col <= COLS; col++) {
				// Columns sweep one full turn, so the first and last columns coincide and close
				// the ring. A phase of 1 turns the base angle once.
				float angle = baseAngle + (col / (float) COLS) * 6.2831855f;
				float cosine = (float) Math.cos(angle);
				float shade = (float) (Math.pow(Math.max(0.0, Math.cos(angle - 2f * baseAngle)), 6.0) * 0.28f + 0.72f);
				// Scales the strip height from 0.7 at the back (cosine −1) to 1.0 at the front
				// (cosine 1).
				float orbitToView = 0.3f * (1f + cosine) * 0.5f + 0.7f;
				int offset = point * 2;
				vertices[offset] = centerX + radius * (float) Math.sin(angle);
				vertices[offset + 1] = anchorY + hang * cosine + (row / (float) ROWS - 0.5f) * tile * orbitToView;
				// Alpha runs from 100 at the back to 240 at the front. Shade stays within
				// 0.72..1.0, so the gray intensity runs from 184 to 255.
				int alpha = Math.round(100f + 140f * (0.5f * (1f + cosine)));
				int intensity = Math.min(255, Math.round(255f * shade));
				colors[point] = (alpha << 24) | (intensity << 16) | (intensity << 8) | intensity;
				point++;
			}
		}
	}
}
