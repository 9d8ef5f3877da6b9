package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import java.util.function.IntConsumer;

/**
 * The group's stage map: five numbered stage nodes on an upper semicircle (stage 1 at the right
 * end), a progress hub at the circle's centre, and under every node its title and a status line
 * (done, current, or the reason it is still locked). The drawing keeps one canonical 254dp
 * geometry: a taller view centres it, a shorter one keeps it at the top, and it is never rescaled.
 * Only the hub's contents change between the standalone map and the embedded personal journey.
 */
final class StageMap extends View {
    static final int[] STEPS = {1, 2, 3, 4, 5};
    private static final int[] ACCENTS = {
        0xFF2FBF8F, 0xFF3BA7D9, 0xFFE0A93B, 0xFF9C7BEA, 0xFF4FC7B5, 0xFF7BD389
    };
    private static final float REFERENCE_DP = 254, CENTRE_DP = 148, TOUCH_DP = 24;

    final int stage;
    final String[] reasons;
    boolean embeddedJourney;
    float hubX, hubY, hubRadius;
    final float[] nodeX = new float[STEPS.length], nodeY = new float[STEPS.length];

    private final IntConsumer onStage;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Typeface regular, bold;
    private float radius, ratio, shownRatio, sweepFrom;
    private long sweepStart = -1;
    private String hubValue, hubLabel;
    private boolean animations = true;
    private int pressed = -1;

    StageMap(Context context, int stage, String[] reasons, IntConsumer onStage) {
        super(context);
        this.stage = stage;
        this.reasons = reasons == null ? new String[0] : reasons;
        this.onStage = onStage;
        density = getResources().getDisplayMetrics().density;
        regular = AppTypography.font(context, false);
        bold = AppTypography.font(context, true);
        text.setTextAlign(Paint.Align.CENTER);
        // Without a personal progress the hub shows the group's own stage.
        ratio = shownRatio = Math.max(0, Math.min(STEPS.length, stage - 1)) / (float) STEPS.length;
        hubValue = StageLabels.number(stage);
        hubLabel = StageLabels.title(stage);
        setContentDescription("مسیر مرحله‌های گروه؛ مرحلهٔ فعلی " + StageLabels.number(stage)
            + "، " + StageLabels.title(stage));
    }

    /** Opaque accent of a stage; outside 1..6 the nearest end. */
    static int accentForStage(int stage) {
        return ACCENTS[Math.max(1, Math.min(ACCENTS.length, stage)) - 1];
    }

    void setEmbeddedJourney(boolean embedded) {
        embeddedJourney = embedded;
        invalidate();
    }

    /** Without animations every frame is the settled one: full sweep, still halo. */
    void setAnimationsEnabled(boolean enabled) {
        animations = enabled;
        if (!enabled) {
            shownRatio = ratio;
            sweepStart = -1;
        }
        invalidate();
    }

    /** Fills the hub with a personal progress; the ratio is clamped to 0..1. */
    void setProgress(float ratio, String value, String label) {
        hubValue = value == null ? "" : persian(value);
        hubLabel = label == null ? "" : label;
        prepareAnimation(animations, ratio);
    }

    /** Starts the hub sweep from its current value, or settles at once when animate is false. */
    void prepareAnimation(boolean animate, float ratio) {
        this.ratio = Float.isNaN(ratio) ? 0f : Math.max(0f, Math.min(1f, ratio));
        if (animate && animations) {
            sweepFrom = shownRatio;
            sweepStart = 0;
        } else {
            shownRatio = this.ratio;
            sweepStart = -1;
        }
        invalidate();
    }

    /** ASCII digits to Extended Arabic-Indic ones; "2 / 3" becomes "۲ / ۳". */
    private static String persian(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            out.append(ch >= '0' && ch <= '9' ? (char) (ch - '0' + '\u06f0') : ch);
        }
        return out.toString();
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
            ? Math.round(dp(320)) : MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(width, resolveSize(Math.round(dp(REFERENCE_DP)), heightSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        geometry(width, height);
    }

    /**
     * The semicircle's centre sits 148dp below the top of the 254dp reference, which is centred in
     * a taller view and pinned to the top of a shorter one. Nodes are 45° apart from the right end.
     */
    private void geometry(int width, int height) {
        float top = Math.max(0f, (height - dp(REFERENCE_DP)) * .5f);
        float cx = width * .5f, cy = top + dp(CENTRE_DP);
        radius = Math.max(dp(40), Math.min(dp(118), cx - dp(40)));
        for (int index = 0; index < STEPS.length; index++) {
            double angle = Math.PI * index / (STEPS.length - 1);
            nodeX[index] = cx + radius * (float) Math.cos(angle);
            nodeY[index] = cy - radius * (float) Math.sin(angle);
        }
        hubX = cx;
        hubY = cy;
        hubRadius = Math.min(dp(40), radius * .34f);
    }

    private int nodeAt(float x, float y) {
        int found = -1;
        float best = dp(TOUCH_DP);
        for (int index = 0; index < STEPS.length; index++) {
            float distance = (float) Math.hypot(x - nodeX[index], y - nodeY[index]);
            if (distance <= best) {
                best = distance;
                found = index;
            }
        }
        return found;
    }

    /** A tap on a node reports its stage, locked or not; the host explains what is missing. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = nodeAt(event.getX(), event.getY());
                return pressed >= 0;
            case MotionEvent.ACTION_UP:
                int node = nodeAt(event.getX(), event.getY());
                if (pressed >= 0 && node == pressed) {
                    pressed = -1;
                    playSoundEffect(SoundEffectConstants.CLICK);
                    if (onStage != null) onStage.accept(STEPS[node]);
                    return true;
                }
                pressed = -1;
                return false;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                return false;
            default:
                return pressed >= 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) return;
        if (radius == 0) geometry(getWidth(), getHeight());
        boolean live = animations && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled();
        long now = SystemClock.uptimeMillis();
        if (live && sweepStart == 0) sweepStart = now;
        if (!live || sweepStart < 0 || now - sweepStart >= 900) {
            shownRatio = ratio;
            sweepStart = -1;
        } else {
            float t = (now - sweepStart) / 900f;
            t = 1 - (1 - t) * (1 - t) * (1 - t);
            shownRatio = sweepFrom + (ratio - sweepFrom) * t;
        }
        int accent = accentForStage(stage);
        int reached = Math.max(0, Math.min(STEPS.length - 1, stage - 1));

        // The curve, then its completed part up to the current node.
        oval.set(hubX - radius, hubY - radius, hubX + radius, hubY + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(3));
        paint.setColor(0x40FFFFFF);
        canvas.drawArc(oval, 180, 180, false, paint);
        if (reached > 0) {
            paint.setColor(accent);
            float sweep = 180f * reached / (STEPS.length - 1);
            canvas.drawArc(oval, -sweep, sweep, false, paint);
        }

        float pulse = live ? .5f + .5f * (float) Math.sin(now % 1800L / 1800.0 * 2 * Math.PI) : .5f;
        for (int index = 0; index < STEPS.length; index++) {
            int step = STEPS[index];
            boolean current = step == stage, done = step < stage;
            float x = nodeX[index], y = nodeY[index];
            paint.setStyle(Paint.Style.FILL);
            if (current) {
                paint.setColor(accent);
                paint.setAlpha(Math.round(40 + 50 * pulse));
                canvas.drawCircle(x, y, dp(21 + 3 * pulse), paint);
            }
            float node = dp(current ? 17 : 15);
            paint.setColor(done ? accent : current ? 0xFFFFFFFF : 0xFF1B302A);
            canvas.drawCircle(x, y, node, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(current ? 3 : 1.5f));
            paint.setColor(done || current ? accent : 0x80FFFFFF);
            canvas.drawCircle(x, y, node, paint);

            text.setTypeface(bold);
            text.setTextSize(dp(current ? 14 : 12.5f));
            text.setColor(done ? 0xFF0A1A15 : current ? accent : 0xB3FFFFFF);
            Paint.FontMetrics metrics = text.getFontMetrics();
            canvas.drawText(StageLabels.number(step), x,
                y - (metrics.ascent + metrics.descent) / 2, text);

            float limit = Math.min(dp(96), getWidth() - dp(8));
            label(canvas, StageLabels.title(step), x, y + dp(current ? 39 : 33), limit, bold, 10,
                current ? 0xFFFFFFFF : done ? 0xFFDCEFE6 : 0x99FFFFFF);
            String status = done ? "انجام شد" : current ? "مرحلهٔ فعلی"
                : index < reasons.length && reasons[index] != null && !reasons[index].isEmpty()
                    ? reasons[index] : "هنوز باز نشده";
            label(canvas, status, x, y + dp(current ? 53 : 46), limit, regular, 8.5f,
                current ? accent : done ? 0xFF9FD8C0 : 0xFFFFC9B0);
        }
        drawHub(canvas, accent);
        if (live && (sweepStart >= 0 || stage <= STEPS.length)) postInvalidateOnAnimation();
    }

    /**
     * One line centred under a node, kept inside the view; a long reason shrinks down to 6.5dp and
     * is then shortened with an ellipsis (the full text belongs to the host's explanation).
     */
    private void label(Canvas canvas, String value, float x, float baseline, float limit,
            Typeface face, float sizeDp, int color) {
        text.setTypeface(face);
        text.setColor(color);
        float size = dp(sizeDp);
        text.setTextSize(size);
        float width = text.measureText(value);
        if (width > limit) {
            size = Math.max(dp(6.5f), size * limit / width);
            text.setTextSize(size);
        }
        String shown = TextUtils.ellipsize(value, text, limit, TextUtils.TruncateAt.END).toString();
        float half = Math.min(limit, text.measureText(shown)) / 2;
        float centre = Math.max(half + dp(4), Math.min(getWidth() - half - dp(4), x));
        canvas.drawText(shown, centre, baseline, text);
    }

    /** The hub: a dark disc, a progress ring, the value and a short label, all inside the disc. */
    private void drawHub(Canvas canvas, int accent) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE60B1F19);
        canvas.drawCircle(hubX, hubY, hubRadius, paint);
        float ring = hubRadius - dp(4);
        oval.set(hubX - ring, hubY - ring, hubX + ring, hubY + ring);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        paint.setColor(0x2EFFFFFF);
        canvas.drawCircle(hubX, hubY, ring, paint);
        if (shownRatio > 0) {
            paint.setColor(accent);
            canvas.drawArc(oval, -90, 360 * shownRatio, false, paint);
        }
        float inner = ring * 1.5f;
        text.setTypeface(bold);
        text.setColor(0xFFFFFFFF);
        text.setTextSize(dp(15));
        float width = text.measureText(hubValue);
        if (width > inner) text.setTextSize(dp(15) * inner / width);
        canvas.drawText(hubValue, hubX, hubY + dp(2), text);
        text.setTypeface(regular);
        text.setColor(0xCCFFFFFF);
        text.setTextSize(dp(7.5f));
        width = text.measureText(hubLabel);
        if (width > inner) text.setTextSize(dp(7.5f) * inner / width);
        canvas.drawText(hubLabel, hubX, hubY + dp(14), text);
    }
}
