/*
 * Loads one drawable once per process into a static bitmap whose edges fade to transparent in an
 * ellipse. Each instance places that bitmap, keeping its aspect ratio, near the bottom of a given
 * area. It draws the bitmap at 78% of the caller's alpha. If decoding fails, destination returns
 * an empty rectangle and draw does nothing.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class ShrinePhotoLayer {
    /**
     * Shared by all instances; later constructors reuse it without decoding again.
     */
    private static Bitmap faded;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();

    ShrinePhotoLayer(Context context) {
        if (faded != null) return;
        Bitmap source = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mirza_shrine_launcher_v173);
        if (source == null) {
            return;
        }
        faded = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas layer = new Canvas(faded);
        layer.drawBitmap(source, 0, 0, null);
        Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A unit-radius gradient, scaled to half the image size and moved to its center, forms an
        // ellipse inscribed in the image. The ellipse is opaque to 80% of the radius and fades to
        // transparent at the edge.
        RadialGradient alpha = new RadialGradient(0, 0, 1,
                new int[] {Color.WHITE, Color.WHITE, Color.TRANSPARENT},
                new float[] {0, 0.80F, 1}, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(source.getWidth() * 0.50F,
                source.getHeight() * 0.50F);
        matrix.postTranslate(source.getWidth() * 0.50F,
                source.getHeight() * 0.50F);
        alpha.setLocalMatrix(matrix);
        mask.setShader(alpha);
        // DST_IN keeps the drawn image and multiplies its alpha by the mask, cutting the fade into
        // it.
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        layer.drawRect(0, 0, source.getWidth(), source.getHeight(), mask);
        source.recycle();
    }

    RectF destination(float width, float height) {
        if (faded == null) {
            return new RectF();
        }
        // The width is the smaller of 98% of the area's width and the width implied by 80% of its
        // height. Example: for a 1000×1000 area and a 500×1000 image, min(980, 400) = 400 wide and
        // 800 high.
        float graphicWidth = Math.min(width * 0.98F,
                height * 0.80F
                        * faded.getWidth()
                        / faded.getHeight());
        float graphicHeight = graphicWidth * faded.getHeight()
                / faded.getWidth();

        float center = width * 0.5F;
        // The center sits 8.5% of the height above the bottom, less half the graphic: 1000 − 85 −
        // 400 = 515.
        float middle = height - height * 0.085F - graphicHeight * 0.5F;
        return new RectF(center - graphicWidth * 0.5F,
                middle - graphicHeight * 0.5F,
                center + graphicWidth * 0.5F,
                middle + graphicHeight * 0.5F);
    }

    void draw(Canvas canvas, float width, float height, int mainAlpha) {
        if (faded == null) {
            return;
        }
        target.set(destination(width, height));
        // Full alpha 255 becomes round(198.9) = 199.
        paint.setAlpha(Math.round(mainAlpha * 0.78F));
        canvas.drawBitmap(faded, null, target, paint);
    }
}
