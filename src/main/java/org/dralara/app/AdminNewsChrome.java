/*
 * Builds and restyles Android views for the admin news screens in one right-to-left palette. The
 * factories `column`, `card`, `text` and `scroll` create views. `add` and `heading` attach
 * children with dp margins. `input`, `button`, `alarm`, `volume`, `hostStatus` and `dialog`
 * restyle views that already exist. Every size goes through `dp`, and most helpers finish by
 * passing the view to `CommunityTheme.preserveDesign` and/or `CommunityTheme.preserveColors`.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Shared styling helpers for admin news views. */
final class AdminNewsChrome {
    /**
     * Opaque ARGB colours shared by all the helpers below.
     */
    static final int PAPER = 0xFFFCFDF9;
    static final int INK = 0xFF0B1424;
    static final int MUTED = 0xFF526776;
    static final int MINT = 0xFFC6F5DE;
    static final int NAVY = 0xFF172A3E;
    static final int LINE = 0xFFD5E1E6;

    private AdminNewsChrome() {
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at a density of 2.75, 14dp gives 38.5
     * and rounds to 39 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The same dp padding is applied on all four sides, and the tag is set so the layout can be
     * found later with `findViewWithTag`.
     */
    static LinearLayout column(Context context, String tag, int paddingDp) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setTag(tag);
        layout.setPadding(dp(context, paddingDp), dp(context, paddingDp),
                dp(context, paddingDp), dp(context, paddingDp));
        CommunityTheme.preserveDesign(layout);
        return layout;
    }

    /**
     * An emphasized card gets a `NAVY` plate and passes 0 as the third `plate` argument where a
     * plain card passes `LINE`; a plain card is white.
     */
    static LinearLayout card(Context context, String tag, boolean emphasized) {
        LinearLayout card = column(context, tag, 14);
        card.setBackground(CommunityWorkflowChrome.plate(context,
                emphasized ? NAVY : 0xFFFFFFFF,
                emphasized ? 0 : LINE,
                22));
        return card;
    }

    /**
     * Text is right-aligned, right-to-left and never truncated, since the line limit is unbounded
     * and ellipsizing is off. Line spacing adds 2dp plus a 1.08 multiplier.
     */
    static TextView text(Context context,
                         String value,
                         int size,
                         int color,
                         boolean bold) {
        TextView view = new TextView(context);
        OwnerUi237.setText(view, value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(context, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 2), 1.08F);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        CommunityTheme.preserveColors(view);
        return view;
    }

    /**
     * A `SeekBar` is given a fixed 48dp height rather than wrap-content. Every child fills the
     * parent's width.
     */
    static void add(LinearLayout parent, View child, int topMarginDp) {
        int height = child instanceof SeekBar
                ? dp(parent.getContext(), 48)
                : LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        height);
        layoutParams.topMargin = dp(parent.getContext(), topMarginDp);
        parent.addView(child, layoutParams);
    }

    static void heading(LinearLayout parent,
                        String title,
                        String body,
                        boolean emphasized) {
        add(parent, text(parent.getContext(), title, 17,
                emphasized ? MINT : INK, true), 0);
        // The body line is added only when it is non-null and non-empty, so a title-only heading
        // gets no empty gap below it.
        if (body != null && !body.isEmpty()) {
            add(parent, text(parent.getContext(), body, 12,
                    emphasized ? 0xFFD8E9F0 : MUTED, false), 6);
        }
    }

    static void input(EditText input, String hint, boolean password) {
        Context context = input.getContext();
        OwnerUi237.setHint(input, hint);
        input.setTextColor(INK);
        input.setHintTextColor(0xFF697C88);
        input.setTextSize(password ? 16 : 15);
        // The `password` flag also chooses the bold font and 16sp size, so password fields render
        // heavier than plain ones.
        input.setTypeface(AppTypography.font(context, password));
        input.setTextDirection(View.TEXT_DIRECTION_RTL);
        input.setGravity(Gravity.TOP | Gravity.RIGHT);
        input.setPadding(dp(context, 12), dp(context, 12),
                dp(context, 12), dp(context, 12));
        // The theme's background tint is cleared first so it cannot recolour the plate set on the
        // next line.
        input.setBackgroundTintList(null);
        input.setBackground(CommunityWorkflowChrome.plate(context,
                0xFFF5F8FA, LINE, 14));
        input.setShadowLayer(0, 0, 0, 0);
        input.setMinimumHeight(dp(context, 52));
        CommunityTheme.preserveDesign(input);
        CommunityTheme.preserveColors(input);
    }

    /**
     * Passes null as the fourth constructor argument, then replaces the view's background with a
     * `NAVY` plate.
     */
    static OptionalDraftTranslation237 translation(Activity activity,
                                                  EditText source,
                                                  BooleanSupplier supplier,
                                                  int maxLength) {
        OptionalDraftTranslation237 translation =
                new OptionalDraftTranslation237(activity, source, supplier, null,
                        maxLength);
        translation.setBackground(CommunityWorkflowChrome.plate(activity,
                NAVY, 0, 18));
        return translation;
    }

    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(primary ? 15 : 13);
        button.setTypeface(AppTypography.font(context, true));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 50));
        // Both the `TextView` minimum and the `View` minimum are set so that the 50dp floor holds
        // during measuring; the matching width calls set both floors to 0.
        button.setMinimumHeight(dp(context, 50));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setPadding(dp(context, 12), dp(context, 10),
                dp(context, 12), dp(context, 10));
        button.setBackgroundTintList(null);
        // The disabled entry must come before the empty state set, because `StateListDrawable`
        // uses the first entry that matches and an empty set matches every state. The text-colour
        // table below relies on the same order.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                CommunityWorkflowChrome.plate(context, 0xFFE4EBED, LINE, 16));
        drawable.addState(new int[]{}, CommunityWorkflowChrome.plate(context,
                primary ? MINT : 0xFFF2F6F9,
                primary ? 0 : LINE,
                16));
        button.setBackground(drawable);
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}};
        button.setTextColor(new ColorStateList(states,
                new int[]{0xFF61717A, INK}));
        // Zero elevation and no state-list animator remove the raised shadow and the press lift
        // that a themed button would otherwise get.
        button.setElevation(0);
        button.setStateListAnimator(null);
        CommunityTheme.preserveDesign(button);
        CommunityTheme.preserveColors(button);
    }

    static void alarm(CheckBox alarm) {
        Context context = alarm.getContext();
        alarm.setTextColor(INK);
        alarm.setTextSize(14);
        alarm.setTypeface(AppTypography.font(context, true));
        // The box is green when checked and `MUTED` otherwise, following the same rule that the
        // first matching state wins.
        alarm.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xFF18725D, MUTED}));
        alarm.setMinHeight(dp(context, 48));
        alarm.setMinimumHeight(dp(context, 48));
        alarm.setPadding(dp(context, 3), dp(context, 4),
                dp(context, 3), dp(context, 4));
        CommunityTheme.preserveDesign(alarm);
        CommunityTheme.preserveColors(alarm);
    }

    static void volume(SeekBar seekBar) {
        Context context = seekBar.getContext();
        seekBar.setProgressTintList(ColorStateList.valueOf(0xFF18725D));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        seekBar.setThumbTintList(ColorStateList.valueOf(0xFF18725D));
        seekBar.setMinimumHeight(dp(context, 48));
        CommunityTheme.preserveDesign(seekBar);
    }

    static ScrollView scroll(Context context, View child, String tag) {
        ScrollView scroll = new ScrollView(context);
        scroll.setTag(tag);
        // With `fillViewport` off, the child keeps its wrap-content height and is not stretched to
        // fill a short screen.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(true);
        scroll.setScrollBarSize(dp(context, 2));
        scroll.setBackgroundColor(PAPER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        scroll.addView(child, params);
        CommunityTheme.preserveDesign(scroll);
        return scroll;
    }

    /**
     * Restyles children by their position. Only index 0 gets the 18sp `MINT` headline, so if index
     * 0 is a `Button`, no text line is styled as a headline. Later lines get 11sp and a 7dp top
     * margin.
     */
    static void hostStatus(LinearLayout status) {
        for (int index = 0; index < status.getChildCount(); index++) {
            View child = status.getChildAt(index);
            // `Button` extends `TextView`, so it has to be tested first or buttons would be
            // restyled as text lines.
            if (child instanceof Button) {
                button((Button) child, true);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = dp(status.getContext(), 10);
                // This replaces the child's existing layout params outright, dropping any weight
                // or margins it had before.
                child.setLayoutParams(params);
            } else if (child instanceof TextView) {
                TextView line = (TextView) child;
                line.setTextColor(index == 0 ? MINT : 0xFFD8E9F0);
                line.setTextSize(index == 0 ? 18 : 11);
                line.setTextDirection(View.TEXT_DIRECTION_RTL);
                line.setGravity(Gravity.RIGHT);
                line.setMaxLines(Integer.MAX_VALUE);
                line.setEllipsize(null);
                line.setLineSpacing(dp(status.getContext(), 2), 1.08F);
                CommunityTheme.preserveColors(line);
                if (index > 0) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = dp(status.getContext(), 7);
                    line.setLayoutParams(params);
                }
            }
        }
    }

    static void dialog(AlertDialog dialog) {
        // The decor view is marked whenever a window exists; the styling below needs the same
        // window and stops when there is none.
        if (dialog.getWindow() != null) {
            OwnerUi237.mark(dialog.getWindow().getDecorView());
        }
        Window window = dialog.getWindow();
        if (window == null) return;
        Context context = dialog.getContext();
        window.setBackgroundDrawable(CommunityWorkflowChrome.plate(
                context, PAPER, LINE, 26));
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        AppTypography.apply(window.getDecorView());

        int[] ids = {AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_POSITIVE};
        // `getButton` returns null until the dialog has been created, which happens when it is
        // shown, so buttons are styled only once this runs after `show`. The positive button gets
        // the primary style.
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null) {
                button(button, id
                        == AlertDialog.BUTTON_POSITIVE);
            }
        }
        // The title view is looked up by resource name in the "android" package. A result of 0
        // means no such id exists, and the title is left unstyled.
        int titleId = context.getResources().getIdentifier(
                "alertTitle", "id", "android");
        View title = titleId == 0
                ? null : window.getDecorView().findViewById(titleId);
        if (title instanceof TextView) {
            TextView view = (TextView) title;
            view.setTextColor(INK);
            view.setTextSize(19);
            view.setMaxLines(Integer.MAX_VALUE);
            view.setEllipsize(null);
            view.setTypeface(AppTypography.font(context, true));
        }
        // `android.R.id.message` is public, so no name lookup is needed; it is still type-checked
        // because `findViewById` may return null.
        View message = window.getDecorView().findViewById(
                android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setTextColor(INK);
            ((TextView) message).setTextSize(14);
        }
    }
}
