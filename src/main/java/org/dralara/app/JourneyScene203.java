/*
 * Lays out three child views, a square image, a statistics view and a news view, in one of two
 * arrangements picked from the scene width and the window height. In the wide arrangement the
 * image sits at the right edge and statistics and news stack in a column to its left; in the
 * narrow one the image spans the full width, statistics overlaps its lower part and news follows
 * below both. onMeasure computes every child's position and size into fields that onLayout then
 * only reads, so layout depends on a measure pass having run first.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

final class JourneyScene203 extends ViewGroup {
    final CommunityHeroImage image;
    final View statistics;
    final View news;
    /**
     * Recomputed on every measure pass; it reflects the arrangement chosen by the most recent
     * onMeasure.
     */
    boolean wide;
    /**
     * Pixel geometry written by onMeasure and read by onLayout; positions are absolute left
     * offsets, so the RTL layout direction set below does not mirror them.
     */
    private int imageSize;
    private int imageX;
    private int statsX;
    private int statsY;
    private int statsWidth;
    private int newsX;
    private int newsY;
    private int newsWidth;

    JourneyScene203(Context context, CommunityHeroImage image,
                    View statistics, View news) {
        super(context);
        this.image = image;
        this.statistics = statistics;
        this.news = news;
        setTag("journey203-scene");
        setClipChildren(false);
        setClipToPadding(false);
        setBackgroundColor(0x000B1424);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // Children draw in the order they are added, so statistics and news paint over the image
        // where the narrow arrangement makes them overlap.
        attach(image);
        attach(statistics);
        attach(news);
        CommunityTheme.preserveDesign(this);
    }

    /**
     * A view may have only one parent, so it is first removed from any ViewGroup that holds it
     * before being added here.
     */
    private void attach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new LayoutParams(-1, -2));
    }

    /**
     * Converts dp to whole pixels with the display density; at density 2, d(18) gives 36.
     */
    int d(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    void setScrollOffset(int offset) { image.setScrollOffset(offset); }

    /**
     * Prefers the configuration's screen height in dp, then the height of the hosting Activity's
     * decor view once it has been laid out, and finally the display's full pixel height.
     */
    private int windowHeight() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.screenHeightDp > 0) {
            return d(configuration.screenHeightDp);
        }
        Context current = getContext();
        // Unwraps context wrappers until an Activity turns up; a decor view with no height yet
        // stops the search and falls through to the display metrics.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                View root = ((Activity) current).getWindow().getDecorView();
                if (root.getHeight() > 0) return root.getHeight();
                break;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            // Stops if a wrapper returns itself as its base, which would otherwise loop forever.
            if (next == current) break;
            current = next;
        }
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Fixes the width exactly and leaves the height unspecified, so the measured height is the
     * view's own natural height for that width.
     */
    private static void natural(View view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With no width constraint the scene assumes 360dp.
        int sceneWidth = MeasureSpec.getMode(widthSpec)
                == MeasureSpec.UNSPECIFIED
                ? d(360) : MeasureSpec.getSize(widthSpec);
        int availableHeight = windowHeight();
        float widthDp = sceneWidth / getResources().getDisplayMetrics().density;
        float heightDp = availableHeight / getResources().getDisplayMetrics().density;
        // Wide when at least 600dp across, or when the window is shorter than 560dp and the scene
        // is at least 400dp across; 450dp by 500dp counts as wide, 450dp by 700dp does not.
        wide = widthDp >= 600f || heightDp < 560f && widthDp >= 400f;
        int contentHeight;
        if (wide) {
            // At density 2, a 1400px scene in a 1600px window gets an image of min(616, 992) =
            // 616px at x 784, leaving a 748px column after the 36px gap.
            imageSize = Math.max(0, Math.round(Math.min(
                    sceneWidth * 0.44f, availableHeight * 0.62f)));
            int gap = d(18);
            imageX = sceneWidth - imageSize;
            statsX = 0; statsY = 0;
            statsWidth = newsWidth = Math.max(0, imageX - gap);
            natural(statistics, statsWidth);
            newsX = 0;
            // News starts 10dp below the statistics' measured height, so statistics must be
            // measured before this line.
            newsY = statistics.getMeasuredHeight() + d(10);
            natural(news, newsWidth);
            // The scene is as tall as whichever is longer, the image or the stacked column.
            contentHeight = Math.max(imageSize,
                    newsY + news.getMeasuredHeight());
        } else {
            // For a 720px scene the image is 720px square and statistics start at y 590,
            // overlapping the image's bottom 130px, inset 8dp on each side.
            imageSize = sceneWidth; imageX = 0;
            statsX = d(8);
            statsY = Math.round(imageSize * 0.82f);
            statsWidth = Math.max(0, sceneWidth - d(16));
            natural(statistics, statsWidth);
            newsX = 0; newsWidth = sceneWidth;
            // News clears both the image bottom and the statistics bottom, whichever is lower,
            // plus 10dp.
            newsY = Math.max(imageSize,
                    statsY + statistics.getMeasuredHeight()) + d(10);
            natural(news, newsWidth);
            contentHeight = newsY + news.getMeasuredHeight();
        }
        // The image is always forced to an exact square of imageSize.
        image.measure(
                MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(sceneWidth, widthSpec),
                resolveSize(Math.max(0, contentHeight), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top,
                                      int right, int bottom) {
        // Children are placed with the coordinates stored by onMeasure; the image always starts at
        // the top.
        image.layout(imageX, 0, imageX + imageSize, imageSize);
        statistics.layout(statsX, statsY, statsX + statsWidth,
                statsY + statistics.getMeasuredHeight());
        news.layout(newsX, newsY, newsX + newsWidth,
                newsY + news.getMeasuredHeight());
    }
}
