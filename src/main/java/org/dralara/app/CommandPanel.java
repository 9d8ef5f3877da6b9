/*
 * Panel background: GradientDrawable supplies the fill and border, clipped to a rectangle with
 * 12dp cut corners at top-left and bottom-right, then three strokes along the same outline add a
 * glowing edge.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

final class CommandPanel extends GradientDrawable {
    private final float density;
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cut = new Path();

    CommandPanel(Context context, int fill) {
        density = context.getResources().getDisplayMetrics().density;
        setColor(fill);
        setCornerRadius(0f);
        // Border width is the density rounded but never below 1px, so a density of 2.625 gives a
        // 3px border.
        setStroke(Math.max(1, Math.round(density)), 0xFF284D42);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cutSize = 12f * density;
        // The outline is inset half a dp from each bound and rebuilt on every draw, so it follows
        // changes to the bounds.
        float left = bounds.left + density * .5f;
        float top = bounds.top + density * .5f;
        float right = bounds.right - density * .5f;
        float bottom = bounds.bottom - density * .5f;
        cut.reset();
        cut.moveTo(left + cutSize, top);
        cut.lineTo(right, top);
        cut.lineTo(right, bottom - cutSize);
        cut.lineTo(right - cutSize, bottom);
        cut.lineTo(left, bottom);
        cut.lineTo(left, top + cutSize);
        cut.close();

        // The clip trims the rectangular fill and border to the cut shape; restoring it first lets
        // the glow strokes reach outside that shape.
        int save = canvas.save();
        canvas.clipPath(cut);
        super.draw(canvas);
        canvas.restoreToCount(save);

        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(density);
        // Widest, faintest stroke first, so each narrower, more opaque stroke lies on top of it.
        edge.setColor(0x3046FFAC);
        edge.setStrokeWidth(5f * density);
        canvas.drawPath(cut, edge);
        edge.setColor(0x7060DBA2);
        edge.setStrokeWidth(2f * density);
        canvas.drawPath(cut, edge);
        edge.setColor(0xFF69B893);
        edge.setStrokeWidth(.8f * density);
        canvas.drawPath(cut, edge);
    }
}
