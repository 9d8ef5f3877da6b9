/*
 * Takes five section views from the screen, restyles each in place and stacks them in one
 * right-to-left column: numbers first, then a titled guide card holding brand and explanation,
 * then support and bulletin. Every style method returns early when its section is null or not the
 * expected layout type, so a missing section just leaves nothing. Styling runs before the sections
 * are added, and applyCompact must come after, because it only changes layout params that put()
 * has assigned. The support actions are rebuilt with a drawn ActionMark icon that pulses through
 * CommunityMotion.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CommunityOverviewPanel extends LinearLayout {
    final int navy = 0xFF18303F;
    final int blue = 0xFF246892;
    final int purple = 0xFF74438B;
    final CommunityJourneyScreen screen;
    final View brand;
    final View numbers;
    final View explanation;
    final View support;
    final View bulletin;
    final boolean large;
    final LinearLayout guideCard;
    boolean compact;

    CommunityOverviewPanel(
            CommunityJourneyScreen screen,
            View brand,
            View numbers,
            View explanation,
            View support,
            View bulletin) {
        super(screen.c);
        this.screen = screen;
        this.brand = brand;
        this.numbers = numbers;
        this.explanation = explanation;
        this.support = support;
        this.bulletin = bulletin;
        // A font scale of 1.2 or more makes the metric value rows 44 dp tall instead of 40.
        large = getResources().getConfiguration().fontScale >= 1.20f;
        setTag("community-overview");
        setOrientation(VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setPadding(0, 0, 0, 0);
        setBackground(null);
        setClipToPadding(false);
        CommunityTheme.preserveDesign(this);
        styleBrand();
        styleNumbers();
        styleGuide();
        styleActions();
        styleBulletin();
        guideCard = screen.column();
        guideCard.setTag("community-guide-page");
        guideCard.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        guideCard.setBackground(screen.shape(0xF2F1F6F8, 0xFFB7C9CF, 14));
        TextView title = screen.label("راهنمای این مرحله", 11, blue, true);
        full(title);
        title.setGravity(Gravity.RIGHT);
        title.setPadding(0, 0, 0, dpToPx(6));
        guideCard.addView(title, new LayoutParams(-1, -2));
        put(guideCard, brand);
        put(guideCard, explanation);
        add(numbers);
        add(guideCard);
        add(support);
        add(bulletin);
        // natural() skips views whose params are not LinearLayout params, so the spacing pass has
        // to follow the add calls above.
        applyCompact(false);
    }

    int dpToPx(float dp) {
        return screen.d(dp);
    }

    void add(View section) {
        put(this, section);
    }

    /**
     * Null sections are skipped. Each section is detached from its old parent first, since addView
     * rejects a child that still has one; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    void put(LinearLayout target, View section) {
        if (section == null) return;
        CommunityJourneyScreen.detach(section);
        target.addView(section, new LayoutParams(-1, -2));
    }

    /**
     * Edits the existing params object in place, setting wrap-content height and a top margin;
     * sections without LinearLayout params are left unchanged.
     */
    void natural(View section, int topDp) {
        if (section == null || !(section.getLayoutParams() instanceof LayoutParams)) return;
        LayoutParams params = (LayoutParams) section.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        params.topMargin = dpToPx(topDp);
    }

    /**
     * Turns off single-line mode, ellipsis and auto-sizing so the text wraps fully at its set
     * size.
     */
    void full(TextView view) {
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
    }

    /**
     * Strips background, tint and elevation so the section shows only the frame this panel draws,
     * or none.
     */
    void clearSurface(View section) {
        if (section == null) return;
        section.setBackground(null);
        section.setElevation(0f);
        section.setBackgroundTintList(null);
    }

    void styleBrand() {
        if (brand == null) return;
        clearSurface(brand);
        brand.setPadding(0, 0, 0, dpToPx(4));
        if (brand instanceof LinearLayout) ((LinearLayout) brand).setGravity(Gravity.CENTER);
        if (!(brand instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) brand;
        // Only direct TextView children of the brand are restyled, to full-width centred 14 sp
        // text; nested text is untouched.
        for (int index = 0; index < group.getChildCount(); index++) {
            if (group.getChildAt(index) instanceof TextView) {
                TextView child = (TextView) group.getChildAt(index);
                full(child);
                child.setTextSize(14);
                child.setGravity(Gravity.CENTER);
                child.setTextColor(navy);
                child.setLayoutParams(new LayoutParams(-1, -2));
            }
        }
    }

    void styleNumbers() {
        if (!(numbers instanceof LinearLayout)) return;
        LinearLayout panel = (LinearLayout) numbers;
        clearSurface(panel);
        panel.setBackground(screen.shape(0xF0FBF8F0, 0xFFBCC9CB, 14));
        panel.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(3));
        panel.setGravity(Gravity.CENTER_VERTICAL);
        for (int row = 0; row < panel.getChildCount(); row++) {
            View child = panel.getChildAt(row);
            // Tagged dividers become thin 1 dp by 38 dp lines; other LinearLayout children become
            // metric columns of equal weight.
            if ("community-statistics-divider".equals(child.getTag())) {
                child.setBackgroundColor(0x90B2C1C6);
                child.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1), dpToPx(38)));
                continue;
            }
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout metric = (LinearLayout) child;
            clearSurface(metric);
            metric.setPadding(dpToPx(5), 0, dpToPx(5), 0);
            metric.setGravity(Gravity.CENTER);
            metric.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            for (int item = 0; item < metric.getChildCount(); item++) if (metric.getChildAt(item) instanceof TextView) {
                TextView text = (TextView) metric.getChildAt(item);
                text.setGravity(Gravity.CENTER);
                text.setIncludeFontPadding(false);
                // item counts every child of the metric, so only a TextView that is the first
                // child gets the caption style and only one that is the second child gets the
                // value style.
                if (item == 0) {
                    full(text);
                    text.setTextSize(11);
                    text.setTextColor(navy);
                    text.setLayoutParams(new LayoutParams(-1, -2));
                } else if (item == 1) {
                    text.setTypeface(AppTypography.font(getContext(), true));
                    text.setLayoutParams(new LayoutParams(-1, dpToPx(large ? 44 : 40)));
                    text.setEllipsize(null);
                    // The value row has a fixed height and auto-sizes between 14 and 24 sp in 1 sp
                    // steps, so a long number shrinks instead of wrapping.
                    text.setAutoSizeTextTypeUniformWithConfiguration(14, 24, 1, TypedValue.COMPLEX_UNIT_SP);
                    // Only values already in this green are recoloured. row counts every child of
                    // the numbers panel, dividers included, so with children metric, divider,
                    // metric the second metric is row 2.
                    if (text.getCurrentTextColor() == 0xFF087E68) {
                        text.setTextColor(row == 2 ? 0xFF9C6B32 : 0xFF087E68);
                    }
                }
            }
        }
    }

    void styleGuide() {
        if (explanation == null) return;
        clearSurface(explanation);
        explanation.setPadding(0, 0, 0, 0);
        if (explanation instanceof LinearLayout) ((LinearLayout) explanation).setOrientation(VERTICAL);
        TextView text = explanation.findViewWithTag("community-top-explanation-text");
        if (text != null) {
            full(text);
            text.setTextSize(13);
            text.setTextColor(navy);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new LayoutParams(-1, -2));
            text.setLineSpacing(dpToPx(2), 1.05f);
            text.setPadding(0, 0, 0, 0);
        }
        // The tagged more link is hidden, so the guide card shows only the explanation text;
        // findViewWithTag searches the section and its descendants.
        View more = explanation.findViewWithTag("community-explanation-more");
        if (more != null) more.setVisibility(GONE);
    }

    /**
     * Each LinearLayout child of the support panel keeps only its first TextView and is rebuilt as
     * a headline row of icon and label above a short note. The community-publication tag picks the
     * share look in purple; any other tag gets the blue developers look. Children with no TextView
     * are skipped unchanged.
     */
    void styleActions() {
        if (!(support instanceof LinearLayout)) return;
        LinearLayout panel = (LinearLayout) support;
        clearSurface(panel);
        CommunityTheme.preserveDesign(panel);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(0, 0, 0, 0);
        for (int row = 0; row < panel.getChildCount(); row++) {
            View child = panel.getChildAt(row);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout action = (LinearLayout) child;
            boolean share = "community-publication".equals(action.getTag());
            int color = share ? purple : blue;
            TextView label = null;
            for (int item = 0; item < action.getChildCount(); item++) {
                if (action.getChildAt(item) instanceof TextView) {
                    label = (TextView) action.getChildAt(item);
                    break;
                }
            }
            if (label == null) continue;
            CommunityJourneyScreen.detach(label);
            action.removeAllViews();
            clearSurface(action);
            // Clears any running view animation and alpha left on the action, so the only motion
            // left is the icon pulse added below.
            action.clearAnimation();
            action.setAlpha(1f);
            action.setOrientation(VERTICAL);
            action.setGravity(Gravity.CENTER_VERTICAL);
            action.setPadding(dpToPx(7), dpToPx(6), dpToPx(7), dpToPx(6));
            action.setMinimumHeight(dpToPx(52));
            action.setBackground(screen.shape(
                    share ? 0xE7F3EEF8 : 0xE7EDF5FB,
                    share ? 0xFF9A73AD : 0xFF709AB4,
                    12));

            LinearLayout headline = new LinearLayout(getContext());
            headline.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            headline.setGravity(Gravity.CENTER_VERTICAL);
            ActionMark mark = new ActionMark(getContext(), share, color);
            mark.setTag(share
                    ? "community-publication-icon"
                    : "community-developers-icon");
            LayoutParams iconParams = new LayoutParams(dpToPx(23), dpToPx(23));
            // In the right-to-left headline the icon is added first and sits on the right, so its
            // left margin is the gap before the label.
            iconParams.leftMargin = dpToPx(3);
            headline.addView(mark, iconParams);
            full(label);
            label.setTextSize(12);
            label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            label.setTextColor(color);
            label.setLineSpacing(dpToPx(1), 1.05f);
            headline.addView(label, new LayoutParams(0, -2, 1));
            action.addView(headline, new LayoutParams(-1, -2));

            TextView purpose = screen.label(
                    share ? "ارسال برنامه یا چاپ برگه" : "کمک به روشن\u200cماندن شبکه",
                    10,
                    navy,
                    false);
            full(purpose);
            purpose.setTag(share
                    ? "community-publication-note"
                    : "community-developers-note");
            purpose.setGravity(Gravity.CENTER);
            purpose.setPadding(0, dpToPx(3), 0, 0);
            action.addView(purpose, new LayoutParams(-1, -2));
            LayoutParams actionParams = new LayoutParams(0, -2, 1);
            // Every action after the first gets an 8 dp right margin, which spaces it from the
            // action before it.
            if (row > 0) actionParams.rightMargin = dpToPx(8);
            action.setLayoutParams(actionParams);
            // The returned motion needs no field, because the mark holds it as an attach listener.
            CommunityMotion.pulse(mark);
        }
    }

    void styleBulletin() {
        if (!(bulletin instanceof LinearLayout)) return;
        LinearLayout section = (LinearLayout) bulletin;
        clearSurface(section);
        CommunityTheme.preserveDesign(section);
        section.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        section.setBackground(screen.shape(0xF0EDF5FB, 0xFF79A1B8, 14));
        // Only a first child that is a LinearLayout is treated as the header; its beacon dot is
        // stopped and hidden.
        if (section.getChildCount() > 0 && section.getChildAt(0) instanceof LinearLayout) {
            LinearLayout header = (LinearLayout) section.getChildAt(0);
            clearSurface(header);
            header.setPadding(0, 0, 0, 0);
            header.setGravity(Gravity.CENTER_VERTICAL);
            View dot = header.findViewWithTag("community-news-beacon");
            if (dot != null) {
                dot.clearAnimation();
                dot.setVisibility(GONE);
            }
            for (int index = 0; index < header.getChildCount(); index++) if (header.getChildAt(index) instanceof TextView) {
                TextView text = (TextView) header.getChildAt(index);
                full(text);
                text.setTextColor(blue);
                text.setIncludeFontPadding(false);
                // A TextView that had a weight becomes the stretching bold title; the others keep
                // wrap-content width, capped at 120 dp so they wrap instead of crowding the title.
                if (text.getLayoutParams() instanceof LayoutParams
                        && ((LayoutParams) text.getLayoutParams()).weight > 0f) {
                    text.setLayoutParams(new LayoutParams(0, -2, 1));
                    text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    text.setTypeface(AppTypography.font(getContext(), true));
                } else {
                    text.setMaxWidth(dpToPx(120));
                    text.setLayoutParams(new LayoutParams(-2, -2));
                }
            }
            header.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
        TextView text = section.findViewWithTag("community-news-text");
        if (text != null) {
            full(text);
            text.setLayoutParams(new LayoutParams(-1, -2));
            text.setTextColor(navy);
            text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text.setLineSpacing(dpToPx(2), 1.1f);
            text.setPadding(0, dpToPx(4), 0, 0);
        }
    }

    /**
     * Numbers always gets a zero top margin; the three later sections get 6 dp when compact and 9
     * dp otherwise.
     */
    void applyCompact(boolean value) {
        compact = value;
        natural(numbers, 0);
        natural(guideCard, value ? 6 : 9);
        natural(support, value ? 6 : 9);
        natural(bulletin, value ? 6 : 9);
    }

    static final class ActionMark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean share;
        final int color;

        ActionMark(Context context, boolean share, int color) {
            super(context);
            this.share = share;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Drawing happens on a 24-unit grid scaled to the shorter side and centred; a 60 by 48
            // px view gives a scale of 2 and a 6 px horizontal shift, and stroke widths scale with
            // it.
            float size = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24 * size) / 2f, (getHeight() - 24 * size) / 2f);
            canvas.scale(size, size);
            paint.setStyle(Paint.Style.FILL);
            // The background disc uses the icon colour at alpha 24 of 255.
            paint.setColor(Color.argb(24, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(12f, 12f, 11f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Share draws three small rings linked by two strokes; otherwise it draws two opposing
            // angle brackets with a slanted stroke between them.
            if (share) {
                canvas.drawLine(8f, 11f, 15f, 7f, paint);
                canvas.drawLine(8f, 13f, 15f, 17f, paint);
                canvas.drawCircle(6f, 12f, 2f, paint);
                canvas.drawCircle(17f, 6f, 2f, paint);
                canvas.drawCircle(17f, 18f, 2f, paint);
            } else {
                Path left = new Path();
                left.moveTo(9f, 8f); left.lineTo(5f, 12f); left.lineTo(9f, 16f);
                canvas.drawPath(left, paint);
                Path right = new Path();
                right.moveTo(15f, 8f); right.lineTo(19f, 12f); right.lineTo(15f, 16f);
                canvas.drawPath(right, paint);
                canvas.drawLine(13f, 7f, 11f, 17f, paint);
            }
            canvas.restore();
        }
    }
}
