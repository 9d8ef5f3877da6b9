/*
 * Stacks three views: a hero image at the top, a news view overlapping the hero's lower part, and
 * a 32 dp strip below both. The constructor moves each view out of any previous parent and adds it
 * here. onMeasure computes the offsets and inset that onLayout then reads, so layout depends on
 * measure having run first.
 */
package org.dralara.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class CommunityHeroNewsPanel extends ViewGroup {
    final CommunityHeroImage hero;
    final View news;
    final View quran;
    private int newsTop;
    private int quranTop;
    private int newsInset;

    /**
     * Each view is removed from any current parent first, since addView rejects a child that
     * already has one; children are also allowed to draw outside this group's bounds and padding.
     */
    CommunityHeroNewsPanel(Context context, CommunityHeroImage hero,
                           View news, View quran) {
        super(context);
        this.hero = hero;
        this.news = news;
        this.quran = quran;
        setTag("community-hero-news");
        setClipChildren(false);
        setClipToPadding(false);
        detach(hero);
        detach(news);
        detach(quran);
        addView(hero, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(news, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(quran, new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(32)));
    }

    private static void detach(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources()
                .getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass only learns the hero's natural width; the second forces the hero to a
        // width×width square.
        hero.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = resolveSize(hero.getMeasuredWidth(), widthMeasureSpec);
        hero.measure(
                MeasureSpec.makeMeasureSpec(
                        width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        width, MeasureSpec.EXACTLY));
        // Capping the inset at half the width keeps the doubled inset from exceeding the width;
        // the strip reuses the same inset so both line up.
        int panelSurfaceInset = Math.min(dp(10), width / 2);
        newsInset = panelSurfaceInset;
        news.measure(
                MeasureSpec.makeMeasureSpec(Math.max(
                        0, width - panelSurfaceInset * 2),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
        quran.measure(
                MeasureSpec.makeMeasureSpec(
                        Math.max(0, width - newsInset * 2),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        dp(32), MeasureSpec.EXACTLY));
        // The news card overlaps the lower part of the hero image.
        newsTop = Math.max(0,
                Math.round(hero.getMeasuredHeight() * .72f));
        // The strip sits 2 dp below whichever ends lower, the hero or the news view. At width 1080
        // and density 3 with a 500 px news view: newsTop 778, quranTop 1284, height
        // 1284+96+12=1392.
        quranTop = Math.max(hero.getMeasuredHeight(),
                newsTop + news.getMeasuredHeight()) + dp(2);
        int height = quranTop + quran.getMeasuredHeight() + dp(4);
        int state = combineMeasuredStates(hero.getMeasuredState(),
                news.getMeasuredState());
        state = combineMeasuredStates(state, quran.getMeasuredState());
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, state),
                resolveSizeAndState(height, heightMeasureSpec, state << 16));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        // Positions come from the last onMeasure and are relative to this group; its padding is
        // not applied.
        hero.layout(0, 0, hero.getMeasuredWidth(), hero.getMeasuredHeight());
        news.layout(newsInset, newsTop,
                newsInset + news.getMeasuredWidth(),
                newsTop + news.getMeasuredHeight());
        quran.layout(newsInset, quranTop,
                newsInset + quran.getMeasuredWidth(),
                quranTop + quran.getMeasuredHeight());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
