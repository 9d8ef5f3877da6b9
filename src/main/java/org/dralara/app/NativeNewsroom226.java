/*
 * Turns an existing article column into a framed newsroom card. The card holds a rounded gradient
 * shell, a withdrawal control when allowed, a hero image area, and the article restyled to hold a
 * title and the news feed. wrap builds the shell and places each part. styleArticle saves the feed
 * before clearing the article so the feed can be re-added under the new title. HeroArtwork draws
 * the photograph center-cropped under a dark shade inside rounded corners.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeNewsroom226 {
    private NativeNewsroom226() { }

    /**
     * The returned shell now holds original, so callers show the shell instead. original must have
     * no parent here, or addView would throw.
     */
    static LinearLayout wrap(IndividualJourneyScreen screen, LinearLayout original) {
        LinearLayout shell = screen.column();
        shell.setTag("individual-newsroom226");
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xF51A3547, 0xF5102232, 0xF50B1928});
        background.setCornerRadius(screen.d(27));
        background.setStroke(screen.d(1), 0x806C94A3);
        shell.setBackground(background);
        // Padding equal to the 1dp stroke keeps children from drawing over the border.
        shell.setPadding(screen.d(1), screen.d(1), screen.d(1), screen.d(1));

        // The withdrawal control appears when JourneyHub221 reports the state ready or the owner's
        // textLab is set; a click runs withdrawReadiness.
        if (JourneyHub221.ready(screen.state)
                || screen.owner.textLab != null) {
            TextView withdraw = withdrawalControl242(screen.owner, screen.actions::withdrawReadiness);
            LinearLayout.LayoutParams withdrawMargins = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            withdrawMargins.setMargins(screen.d(12), screen.d(12), screen.d(12), screen.d(10));
            shell.addView(withdraw, withdrawMargins);
            JourneyMotion203.press(withdraw);
        }
        // The hero frame has no children, so its height comes from the 184dp minimum, and
        // HeroArtwork fills it.
        FrameLayout hero = new FrameLayout(screen.c);
        hero.setTag("individual-newsroom-hero226");
        hero.setMinimumHeight(screen.d(184));
        hero.setBackground(new HeroArtwork(screen.c));
        shell.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        styleArticle(screen, original);
        shell.addView(original, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These are applied to the finished shell, after every child is in place.
        CommunityTheme.preserveDesign(shell);
        UiTextWindows.apply(shell);
        return shell;
    }

    /**
     * Builds a focusable text button at least 48dp tall with a fixed label that runs action on
     * each click. The preserve and text-window calls are applied here as well, so the control is
     * styled even when used outside wrap.
     */
    static TextView withdrawalControl242(MainActivity owner, Runnable action) {
        TextView block = new TextView(owner);
        block.setText("انصراف از پیوستن");
        block.setTextSize(13f);
        block.setTextColor(0xFFFFCBD2);
        block.setTypeface(AppTypography.font(owner, true));
        block.setGravity(Gravity.CENTER);
        block.setTag("newsroom242-withdraw");
        block.setMinimumHeight(owner.dp(48));
        block.setPadding(owner.dp(14), owner.dp(11), owner.dp(14), owner.dp(11));
        block.setBackground(CommunityWorkflowChrome.plate(
                owner, 0xD5452A3A, 0x807E5266, 18));
        block.setClickable(true);
        block.setFocusable(true);
        block.setOnClickListener(ignored -> action.run());
        CommunityTheme.preserveDesign(block);
        CommunityTheme.preserveColors(block);
        UiTextWindows.apply(block);
        return block;
    }

    private static void styleArticle(IndividualJourneyScreen screen, LinearLayout article) {
        View feed = article.findViewWithTag("news-feed240");
        // The feed may sit below a direct child, so it is detached before the article is cleared,
        // leaving it free to be added again. Everything else in the article, and its background,
        // is discarded.
        IndividualJourneyScreen.detach(feed);
        article.removeAllViews();
        article.setBackground(null);
        article.setPadding(screen.d(16), screen.d(18), screen.d(16), screen.d(20));
        TextView title = screen.reading(
                "\u0627\u062e\u0628\u0627\u0631 \u0622\u0645\u0627\u062f\u0647\u0654 \u062d\u0631\u06a9\u062a",
                22, 0xFFFFE5B6, true);
        title.setTag("individual-newsroom-title226");
        title.setLineSpacing(0f, 1.15f);
        article.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The feed goes under the title with a 14dp gap only if a view with that tag was found.
        if (feed != null) {
            LinearLayout.LayoutParams feedMargins = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            feedMargins.topMargin = screen.d(14);
            article.addView(feed, feedMargins);
        }
    }

    /**
     * Draws an opaque base colour, then the optional photograph, then a translucent gradient
     * shade, all clipped to a rounded rect of radius 26dp.
     */
    private static final class HeroArtwork extends Drawable {
        private final float radius;
        private final Drawable photograph;
        private final GradientDrawable shade = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x1A071624, 0x44081725, 0x88071420});
        private final Path clip = new Path();
        private int opacity = 255;

        /**
         * Looks up the photograph by resource name at runtime; if none exists, photograph stays
         * null and only the base and shade draw. mutate() keeps the alpha and colour-filter
         * changes made here from reaching other users of that drawable.
         */
        HeroArtwork(Context context) {
            radius = 26f * context.getResources().getDisplayMetrics().density;
            Drawable loaded = null;
            try {
                int id = context.getResources().getIdentifier("ready_movement224",
                        "drawable", context.getPackageName());
                if (id != 0) loaded = context.getResources().getDrawable(id, context.getTheme()).mutate();
            } catch (Resources.NotFoundException ignored) { }
            photograph = loaded;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // Restoring to this save count at the end keeps the rounded clip from affecting later
            // drawing on the canvas.
            int save = canvas.save();
            clip.reset();
            clip.addRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawColor(0xFF071624);
            if (photograph != null) {
                int width = photograph.getIntrinsicWidth();
                int height = photograph.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Center-crop the photograph into the bounds.
                    float scale = Math.max(bounds.width() / (float) width,
                            bounds.height() / (float) height);
                    // Example: a 400x200 image in 300x184 bounds gets scale max(0.75, 0.92) = 0.92
                    // and draws 368x184 at left offset (300-368)/2 = -34, so both sides are
                    // cropped equally.
                    int drawWidth = Math.round(width * scale);
                    int drawHeight = Math.round(height * scale);
                    int left = bounds.left + (bounds.width() - drawWidth) / 2;
                    int top = bounds.top + (bounds.height() - drawHeight) / 2;
                    photograph.setBounds(left, top, left + drawWidth, top + drawHeight);
                } else photograph.setBounds(bounds);
                // Alpha reaches the photograph and shade only; the base colour is always drawn
                // opaque.
                photograph.setAlpha(opacity);
                photograph.draw(canvas);
            }
            shade.setBounds(bounds);
            shade.setAlpha(opacity);
            shade.draw(canvas);
            canvas.restoreToCount(save);
        }

        /**
         * Clamped to 0..255 and applied at the next draw.
         */
        @Override public void setAlpha(int alpha) {
            opacity = Math.max(0, Math.min(255, alpha));
            invalidateSelf();
        }

        /**
         * A colour filter reaches only the photograph, not the base colour or shade.
         */
        @Override public void setColorFilter(ColorFilter colorFilter) {
            if (photograph != null) photograph.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Translucent because the area outside the rounded clip is left undrawn.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
