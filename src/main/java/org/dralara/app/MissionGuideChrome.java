/*
 * Builds the mission guide widgets: rounded colour plates, right-to-left text views, panels built
 * on MissionCard, styled buttons, an offline status restyle and a three-step flow row. The
 * builders that take a parent create their views from its context and add them full width, so the
 * order of calls sets the order on screen. Fonts come from AppTypography and text is set through
 * ArabicText throughout.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MissionGuideChrome {
    static final int PAPER = 0xfff1f7fa;
    static final int INK = 0xff0b1424;
    static final int MINT = 0xffc6f5de;
    static final int MUTED = 0xffa9bbd2;

    /**
     * Rounds to the nearest pixel: 14dp at density 2.625 is 36.75, giving 37.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable plate(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static TextView text(LinearLayout parent, String value, int size,
                         boolean bold, int color) {
        Context context = parent.getContext();
        TextView view = new TextView(context);
        ArabicText.setText(view, value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(context, bold));
        view.setGravity(Gravity.RIGHT);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        // No line limit, ellipsis or auto-size, so long text makes the view taller rather than
        // being cut off.
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 2), 1.15f);
        view.setPadding(0, dp(context, 4), 0, dp(context, 5));
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    static MissionCard panel(LinearLayout parent, String label, int marginBottom) {
        Context context = parent.getContext();
        MissionCard card = new MissionCard(context, false);
        card.setMotionEnabled(false);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Replaces the Frame background set by the constructor with a paper plate.
        card.setBackground(plate(context, PAPER, 24));
        CommunityTheme.preserveDesign(card);
        // top is 1 exactly when the card is decorated, and subtracting 43dp and 9dp cancels what
        // MissionCard.setPadding adds. At density 2 that gives a top of -60 + 86 = 26 px and a
        // bottom of 12 + 18 = 30 px, the same 13dp and 15dp an undecorated card gets. Rounding
        // each value separately can leave a one-pixel difference at fractional densities.
        int top = CommunityTheme.enabled(context) ? 0 : 1;
        card.setPadding(dp(context, 16), dp(context, 13 - top * 43),
                dp(context, 16), dp(context, 15 - top * 9));
        LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(-1, -2);
        frame.bottomMargin = dp(context, 12);
        parent.addView(card, frame);
        // The label is the card's first child, so content added later appears below it.
        text(card, label, 17, true, INK);
        return card;
    }

    static void style(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(primary ? 14f : 14f);
        button.setTypeface(AppTypography.font(context, true));
        button.setTextColor(primary ? INK : PAPER);
        button.setTextDirection(View.TEXT_DIRECTION_RTL);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        // Minimum height is set through both the TextView and the View methods so neither floor
        // stays lower than 50dp.
        button.setMinHeight(dp(context, 50));
        button.setMinimumHeight(dp(context, 50));
        button.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        // Clearing the tint lets the plate colour show as given: primary buttons get dark text on
        // mint, others light text on dark blue.
        button.setBackgroundTintList(null);
        button.setBackground(plate(context, primary ? MINT : 0xff203b55, 25));
        CommunityTheme.preserveDesign(button);
        CommunityTheme.preserveColors(button);
        JourneyMotion203.press(button);
    }

    static GroupMissionButton action(LinearLayout parent, String label, int accent,
                                     Runnable onClick) {
        Context context = parent.getContext();
        // A full-width primary button with 8dp above it whose click only runs onClick.
        GroupMissionButton button = new GroupMissionButton(context, true);
        ArabicText.setText(button, label);
        button.setMissionAccent(accent);
        style(button, true);
        button.setOnClickListener(view -> onClick.run());
        LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(-1, -2);
        frame.topMargin = dp(context, 8);
        parent.addView(button, frame);
        return button;
    }

    static void offline(OfflinePackageStatus status) {
        // Restyles the fields of an existing status view in place and adds nothing.
        status.setBackground(plate(status.getContext(), 0xff18314b, 18));
        status.installer.setTextColor(MINT);
        status.label.setTextColor(0xffe0eaf4);
        status.progress.setProgressTintList(
                ColorStateList.valueOf(MINT));
        CommunityTheme.preserveDesign(status);
    }

    static void flow(LinearLayout parent, int bottomMargin, String first,
                     String second, String third) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Even indices are step cards that share the width equally through zero width and weight
        // 1; odd indices are fixed 21dp arrows. Only the first card is mint, and the row gets 7dp
        // above and below.
        String[] values = {first, "←", second, "←", third};
        for (int index = 0; index < values.length; index++) {
            TextView step = new TextView(context);
            ArabicText.setText(step, values[index]);
            boolean card = index % 2 == 0;
            step.setTextSize(card ? 12f : 18f);
            step.setTextColor(INK);
            step.setTypeface(AppTypography.font(context, true));
            step.setGravity(Gravity.CENTER);
            step.setTextDirection(View.TEXT_DIRECTION_RTL);
            step.setIncludeFontPadding(false);
            step.setMaxLines(Integer.MAX_VALUE);
            step.setEllipsize(null);
            step.setMinHeight(dp(context, 48));
            if (card) {
                step.setBackground(plate(context,
                        index == 0 ? MINT : 0xffe0eaf6, 14));
                step.setPadding(dp(context, 5), dp(context, 8),
                        dp(context, 5), dp(context, 8));
            }
            row.addView(step, card
                    ? new LinearLayout.LayoutParams(0, -2, 1)
                    : new LinearLayout.LayoutParams(dp(context, 21), -2));
        }
        LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(-1, -2);
        frame.setMargins(0, dp(context, 7), 0, dp(context, 7));
        parent.addView(row, frame);
    }
}
