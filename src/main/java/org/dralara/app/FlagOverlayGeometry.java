/*
 * Fills a flag mesh of 49 × 65 = 3185 vertices in row-major order, as x,y pairs in vertices and
 * opaque greys in colors. The flag keeps artAspect and fits inside 91% of the screen width and 78%
 * of its height. Motion and shading are scaled by a weight from smooth. Where that weight is 0,
 * vertices lie on the flat grid and the colour is pure white.
 */
package org.dralara.app;

final class FlagOverlayGeometry {
						static final int COLS=48, ROWS=64, COUNT=(COLS+1)*(ROWS+1);

						/**
						 * Clamps the position of value between the two edges to 0..1, then applies
						 * the cubic 3t² − 2t³, which eases in and out with zero slope at both
						 * ends.
						 */
						private static float smooth(float edge0, float edge1, float value) {
							final float t=Math.max(0f,Math.min(1f,(value-edge0)/(edge1-edge0)));
							return t*t*(3f-2f*t);
						}

						static void fill(float screenW, float screenH, float artAspect,
														float time, float[] vertices, int[] colors) {
							final float maxW=screenW*0.91f,maxH=screenH*0.78f;
							// The height-limited and width-limited sizes are compared. For a 1000
							// × 2000 screen with aspect 1.5, flagH is min(1560, 606.67) = 606.67,
							// so flagW is 910.
							final float flagH=Math.min(maxH,maxW/artAspect),flagW=flagH*artAspect;
							final float left=screenW*0.10f-flagW*0.09f,top=screenH*0.02f;
							final float phase=6.2831855f*time;
							int index=0;
							for (int row=0;row<=ROWS;row++) {
								final float v=row/(float)ROWS;
								for (int col=0;col<=COLS;col++) {
									final float u=col/(float)COLS;
									// The weight is 0 for u below 0.12 and reaches full strength
									// by 0.23. It is multiplied by a fade in v whose band sits
									// lower as u grows.
									final float fixedGrommet=smooth(0.12f,0.23f,u)*
											(1f-smooth(0.35f+0.22f*u,0.39f+0.22f*u,v));
									final float ripple=(float)Math.sin(15f*u-3f*v-5f*phase)*0.012f+
											(float)Math.sin(26f*u+2f*v-8f*phase)*0.002f;
									vertices[index*2]=left+flagW*u+flagW*fixedGrommet*ripple;
									vertices[index*2+1]=top+flagH*v+flagH*fixedGrommet*
											(float)Math.sin(18f*u-5f*phase)*0.006f;
									final float crease=0.15f*(float)Math.pow(
											Math.max(0,Math.cos(14f*u-2f*v-5f*phase)),8);
									final float fabric=0.80f+0.16f*(float)Math.cos(15f*u-5f*phase)+crease;
									// The shade blends from white at weight 0 to the fabric shade
									// at weight 1, clamped to 0..255.
									final int shade=Math.max(0,Math.min(255,Math.round(
											(1f-fixedGrommet+fixedGrommet*fabric)*255f)));
									colors[index]=0xff000000|(shade<<16)|(shade<<8)|shade;
									index++;
								}
							}
						}
}
