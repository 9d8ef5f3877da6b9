/*
 * Draws the update dialog's picture on a canvas: a dark vertical gradient, the emblem, the title,
 * the status line and, once a size is known, a progress bar. setStatus and setProgress only store
 * values and call invalidate, so every change is painted by the next onDraw. onDraw stacks its
 * elements from the top down, and each call to text() returns the y where the next element starts.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * The picture of the update dialog: the emblem on a dark gradient, a title, the current status
 * line and a progress bar that appears once a download reports its size.
 */
final class AccessLoadingView extends android.view.View {
    /**
     * Shared by the background and the bar: onDraw gives it the gradient shader first, then clears
     * the shader and switches to solid colours.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint ink = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final Drawable emblem;
    private String title;
    private String status;
    /** -1 hides the bar; otherwise 0..1. */
    private float progress = -1f;

    AccessLoadingView(Context context, String title, String status) {
        super(context);
        this.title = title;
        this.status = status;
        Drawable loaded = null;
        // A drawable that fails to load leaves the emblem null, and onDraw then skips it instead
        // of failing.
        try { loaded = context.getDrawable(R.drawable.mirza_logo_v171); } catch (RuntimeException ignored) { }
        emblem = loaded;
        setTag("access-loading");
        // Title and status are joined into one description so that accessibility services read the
        // whole state; setStatus rebuilds it on every change.
        setContentDescription(ArabicText.text(title + "؛ " + status));
    }

    void setStatus(String title, String status) {
        this.title = title;
        this.status = status;
        setContentDescription(ArabicText.text(title + "؛ " + status));
        invalidate();
    }

    /** A non-positive size hides the bar. */
    void setProgress(long done, long size) {
        // Example: done 50 of size 200 gives 0.25, and done 250 of 200 is clamped to 1. A size of
        // 0 or less, such as an unknown length, stores -1 and hides the bar.
        progress = size > 0 ? Math.max(0f, Math.min(1f, done / (float) size)) : -1f;
        invalidate();
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = resolveSize(dp(360), widthSpec);
        // The height is at least 420dp or 1.2 times the width; a 360dp width gives 432dp.
        setMeasuredDimension(width, resolveSize(Math.max(dp(420), Math.round(width * 1.2f)), heightSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF0B2430, 0xFF020609, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Cleared so that the solid setColor fills below are not painted with the gradient.
        paint.setShader(null);
        int side = Math.min(w, h) * 2 / 5;
        // Places the emblem about one side-length above the centre, but never closer than 24dp to
        // the top edge.
        int top = Math.max(dp(24), h / 2 - side - dp(20));
        if (emblem != null) {
            emblem.setBounds((w - side) / 2, top, (w + side) / 2, top + side);
            emblem.draw(canvas);
        }
        float y = top + side + dp(24);
        y = text(canvas, ArabicText.text(title), 20, 0xFFE8F6F2, true, y) + dp(10);
        y = text(canvas, ArabicText.text(status), 14, 0xFFA6C8C6, false, y) + dp(16);
        if (progress >= 0f) {
            float margin = dp(32), height = dp(6);
            bar.set(margin, y, w - margin, y + height);
            paint.setColor(0xFF1C3A44);
            canvas.drawRoundRect(bar, height / 2, height / 2, paint);
            // The bar fills from the right, following the RTL reading direction.
            bar.left = bar.right - (bar.right - bar.left) * progress;
            paint.setColor(0xFF7FE7B5);
            canvas.drawRoundRect(bar, height / 2, height / 2, paint);
        }
    }

    private float text(Canvas canvas, String value, int sp, int color, boolean bold, float y) {
        ink.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        ink.setColor(color);
        ink.setTypeface(AppTypography.font(getContext(), bold));
        // Leaves 24dp on each side to match the translate below, and stays at least 1 so
        // StaticLayout never gets a zero or negative width on a view not yet laid out.
        int width = Math.max(1, getWidth() - dp(48));
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), ink, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save();
        canvas.translate(dp(24), y);
        layout.draw(canvas);
        canvas.restore();
        // Returns the bottom of the drawn block, so onDraw can place the next line beneath it.
        return y + layout.getHeight();
    }
}
