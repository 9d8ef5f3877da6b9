/*
 * Paints an animated scene over the drawable's bounds, layered from back to front. The layers are
 * a dark base, a far crowd, the flag bitmap warped across a 48 x 24 mesh from FlagClothGeometry, a
 * radial light, two swaying light beams, a vertical darkening veil and a near crowd. Motion comes
 * from the superclass's phase(). The veil and light shaders are rebuilt whenever the bounds
 * change.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class IranFlagBackground extends GlobalHumanBackground {
    /**
     * The flag is rasterized once, on first construction, and then shared by every later instance
     * whatever Context it receives.
     */
    private static Bitmap flag;
    private final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final Path shape=new Path();
    // Mesh of 48 x 24 cells, i.e. 49 x 25 points.
    private final float[]vertices=new float[2450];
    /**
     * One vertex colour per mesh point, 49 × 25 = 1225, which drawBitmapMesh uses to shade the
     * cloth.
     */
    private final int[]shades=new int[1225];
    private final float density;private Shader veil,light;
    IranFlagBackground(Context context,int[]colors,int variant){super(context.getResources().getDisplayMetrics().density,colors,variant);density=context.getResources().getDisplayMetrics().density;if(flag==null){Bitmap bitmap=Bitmap.createBitmap(1008,576,Bitmap.Config.ARGB_8888);Drawable drawable=context.getDrawable(R.drawable.iran_flag);drawable.setBounds(0,0,bitmap.getWidth(),bitmap.getHeight());drawable.draw(new Canvas(bitmap));flag=bitmap;}}
    /**
     * The shaders are built only for non-empty bounds. The light is centred at 76% of the width
     * and 12% of the height, with a radius of max(w, 0.7h).
     */
    @Override protected void onBoundsChange(Rect bounds){super.onBoundsChange(bounds);if(bounds.width()>0&&bounds.height()>0){veil=new LinearGradient(0,0,0,bounds.height(),new int[]{0x66020B12,0x6A041013,0x9C02080D},new float[]{0,.55f,1},Shader.TileMode.CLAMP);light=new RadialGradient(bounds.width()*.76f,bounds.height()*.12f,Math.max(bounds.width(),bounds.height()*.7f),new int[]{0x54FFF1CD,0x13C4F3E8,0x00A0D7FF},new float[]{0,.35f,1},Shader.TileMode.CLAMP);}}
    /**
     * The shader must be cleared before each solid fill, otherwise the veil or light gradient
     * would tint it.
     */
    private void color(int argb){ink.setShader(null);ink.setStyle(Paint.Style.FILL);ink.setColor(argb);}
    /**
     * Coordinates are local after the translate. t is phase × 10π. At drawable alpha 255 the flag
     * draws at 240. The beams start from 12% and 86% of the width and drift by ±10% of the width.
     */
    @Override public void draw(Canvas canvas){Rect bounds=getBounds();float w=bounds.width(),h=bounds.height();if(w<=0||h<=0||flag==null)return;canvas.save();canvas.translate(bounds.left,bounds.top);canvas.clipRect(0,0,w,h);canvas.drawColor(0xFF030C12);float t=phase()*31.415926f;drawCrowd(canvas,w,h,t,true);FlagClothGeometry.fill(w,h,phase(),vertices,shades);color(Color.WHITE);ink.setAlpha(Math.round(getAlpha()*.94f));canvas.drawBitmapMesh(flag,48,24,vertices,0,shades,0,ink);color(Color.WHITE);ink.setShader(light);canvas.drawRect(0,0,w,h,ink);ink.setShader(null);for(int i=0;i<2;i++){float x=w*(i==0?.12f:.86f)+(float)Math.sin(t*.2f+i)*w*.10f;shape.reset();shape.moveTo(x,-h*.08f);shape.lineTo(x-w*.45f,h);shape.lineTo(x+w*.12f,h);shape.close();color(i==0?0x12C7E8FF:0x18FFF0CB);canvas.drawPath(shape,ink);}color(Color.WHITE);ink.setShader(veil);canvas.drawRect(0,0,w,h,ink);ink.setShader(null);drawCrowd(canvas,w,h,t,false);canvas.restore();}
    /**
     * The far row has 34 figures and a 0.86h baseline, and the near row has 23 figures and a 0.99h
     * baseline. The x values run from w×0.35/(n−1) to slightly past the right edge. The size
     * factor 0.78 + (i·7 mod 9)·0.045 ranges from 0.78 to 1.14. Every third figure raises its left
     * arm and every fourth its right, and bodies extend to h + 2s so they run off the bottom.
     */
    private void drawCrowd(Canvas canvas,float w,float h,float t,boolean far){int n=far?34:23;float y0=h*(far?.86f:.99f);for(int i=0;i<n;i++){float x=w*(.35f+i)/(n-1),s=density*(far?5.8f:8.5f)*(.78f+(i*7%9)*.045f),sway=(float)Math.sin(t*.2f+i*.9f)*density*1.4f,top=y0-s*(4.1f+(i*11%7)*.34f);color(far?0xFF132C32:0xF202090D);canvas.drawCircle(x+sway,top,s*.43f,ink);shape.reset();shape.moveTo(x-s*.65f,top+s*.6f);shape.quadTo(x,top+s*.05f,x+s*.65f,top+s*.6f);shape.lineTo(x+s*.95f,h+s*2);shape.lineTo(x-s*.95f,h+s*2);shape.close();canvas.drawPath(shape,ink);ink.setStyle(Paint.Style.STROKE);ink.setStrokeCap(Paint.Cap.ROUND);ink.setStrokeWidth(s*.30f);canvas.drawLine(x-s*.45f,top+s,x-s*(i%3==0?1.2f:.85f),top+s*(i%3==0?-1f:2.3f),ink);canvas.drawLine(x+s*.45f,top+s,x+s*(i%4==0?1.1f:.85f),top+s*(i%4==0?-.8f:2.2f),ink);ink.setStyle(Paint.Style.FILL);}}
    /**
     * The filter is also set on ink, because all of this drawable's painting goes through that
     * paint.
     */
    @Override public void setColorFilter(ColorFilter filter){super.setColorFilter(filter);ink.setColorFilter(filter);}
}
