/*
 * Builds a rounded, bordered, slightly elevated card that holds one CommunityHeroImage, forced
 * square and centered, and passes scroll offsets through to it. The card asks to be as tall as it
 * is wide, and the image gets the smaller side minus 4dp.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class JourneyHero203 extends FrameLayout {
    final CommunityHeroImage image;

    JourneyHero203(Context context, CommunityHeroImage image) {
        super(context); this.image = image;
        setTag("journey203-hero"); setClipChildren(false); setClipToPadding(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xfffaf7ef); drawable.setCornerRadius(dp(21));
        drawable.setStroke(Math.max(1, dp(1)), 0xff64746c); setBackground(drawable);
        setElevation(dp(2));
        // A view can have only one parent, so removing it first keeps addView from throwing.
        if (image.getParent() instanceof ViewGroup)
            ((ViewGroup) image.getParent()).removeView(image);
        addView(image, new LayoutParams(-1, -1, Gravity.CENTER));
        CommunityTheme.preserveDesign(this);
    }

    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void setScrollOffset(int offset) { image.setScrollOffset(offset); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With an unspecified width the card asks for 320dp; otherwise resolveSize keeps the
        // spec's size.
        int width = resolveSize(MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? dp(320) : MeasureSpec.getSize(widthSpec), widthSpec);
        // Requests a height equal to the width, so the card is square unless the height spec
        // limits it.
        int height = resolveSize(width, heightSpec);
        setMeasuredDimension(width, height);
        // For example, a 640 by 640 px card at density 2 gives 640 - 8 = 632, leaving 2dp between
        // the image and each edge. Using the smaller side keeps the image square.
        int inner = Math.max(0, Math.min(width, height) - dp(4));
        image.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = image.getMeasuredWidth(), height = image.getMeasuredHeight();
        // Centers the image using integer division, so an odd leftover pixel falls on the right or
        // bottom.
        int innerLeft = ((right - left) - width) / 2;
        int innerTop = ((bottom - top) - height) / 2;
        image.layout(innerLeft, innerTop, innerLeft + width, innerTop + height);
    }
}
