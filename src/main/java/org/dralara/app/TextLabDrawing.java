/*
 * Draws canvas text with any configured font size and records each drawn string's padded bounding
 * box per view, so a later touch point can be mapped back to its source text. clear resets a
 * view's list before redrawing, draw and template append one Label per call in drawing order, and
 * hit searches that list; the WeakHashMap lets a list go once its view is no longer referenced.
 */
package org.dralara.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class TextLabDrawing {
    private static final WeakHashMap<View, List<Label>> labels = new WeakHashMap<>();

    static final class Label {
        final String original;
        final String path;
        final RectF bounds;
        final float fontSp;
        Map<String, String> values = Collections.emptyMap();

        Label(String original, String path, RectF bounds, float fontSp) {
            this.original = original;
            this.path = path;
            this.bounds = bounds;
            this.fontSp = fontSp;
        }
    }

    static void clear(View owner) {
        labels.put(owner, new ArrayList<>());
    }

    static String text(View owner, String original) {
        return UiTextUpdates.resolve(owner.getContext(), original);
    }

    static void draw(
            View owner, Canvas canvas, String original, String path,
            float x, float y, Paint paint) {
        String display = ArabicText.display(original, path);
        // Paint size is in pixels, so dividing by scaledDensity gives the sp fallback that
        // UiFontUpdates.effective expects, and the result is scaled back: 32 px at density 2 is a
        // 16 sp fallback, and a 20 sp override becomes 40 px.
        float saved = paint.getTextSize();
        float scaledDensity = owner.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(UiFontUpdates.effective(owner.getContext(), original, saved / scaledDensity)
                * scaledDensity);
        List<Label> current = labels.get(owner);
        if (current == null) {
            current = new ArrayList<>();
            labels.put(owner, current);
        }
        float width = paint.measureText(display);
        float left = x;
        // Shifts x to the text's left edge for centered or right alignment; the box is padded by 5
        // px and at least 12 px wide so short strings remain hittable.
        if (paint.getTextAlign() == Paint.Align.CENTER) left -= width / 2f;
        else if (paint.getTextAlign() == Paint.Align.RIGHT) left -= width;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        current.add(new Label(
                original, "canvas/" + current.size(),
                new RectF(
                        left - 5f, y + metrics.ascent - 5f,
                        left + Math.max(width, 12f) + 5f, y + metrics.descent + 5f),
                saved / scaledDensity));
        canvas.drawText(display, x, y, paint);
        // Restores the caller's pixel size so the same Paint can be reused for later draws.
        paint.setTextSize(saved);
    }

    static void template(
            View owner, Canvas canvas, String source, float x, float y,
            Paint paint, String... values) {
        Map<String, String> data = UiTextTemplates.values(values);
        draw(
                owner, canvas, source,
                UiTextTemplates.format(text(owner, source), data), x, y, paint);
        List<Label> current = labels.get(owner);
        // draw has just appended a label, so the last entry is the one these template values
        // belong to.
        current.get(current.size() - 1).values = data;
    }

    static Label hit(View owner, float x, float y) {
        List<Label> current = labels.get(owner);
        if (current == null) return null;
        // Scans newest first so the label drawn last, on top, wins where boxes overlap.
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).bounds.contains(x, y)) return current.get(i);
        }
        return null;
    }
}
