/*
 * Builds the Bluetooth dashboard's views in code. Small factories (dp, plate, label, button,
 * column) produce styled right-to-left widgets, and add and metric place them into vertical
 * columns or equally weighted horizontal rows. dashboard assembles the full screen into
 * BluetoothDashboard's content layout from views that the dashboard object already holds. shell
 * wraps content in a rounded dark frame, and dialog restyles an AlertDialog's window and buttons.
 * Every size passes through dp, so callers give density-independent values.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BluetoothUi {
    /**
     * Shared color ints, applied as ARGB values below; INK is both the dashboard background and
     * the text color of filled buttons.
     */
    static final int INK = -16051164;
    static final int PAPER = -919558;
    static final int MUTED = -11377287;
    static final int MINT = -3738146;
    static final int BLUE = -14195062;

    /**
     * Converts density-independent pixels to physical pixels using the display density, rounded to
     * nearest; e.g. 12 at density 2.75 gives 33.
     */
    static int dp(MainActivity owner, int dp) {
        return Math.round(dp * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded-rectangle background with a radius in dp; a stroke color of 0 means no border, any
     * other value draws a 1 dp border in that color.
     */
    static GradientDrawable plate(MainActivity owner, int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(owner, radius));
        if (stroke != 0) {
            drawable.setStroke(dp(owner, 1), stroke);
        }
        return drawable;
    }

    /**
     * Centered right-to-left text that wraps without a line limit and never ellipsizes; size is in
     * sp, the default unit of setTextSize. preserveColors is called last, after the text color is
     * set.
     */
    static TextView label(MainActivity owner, String text, int size, int color, boolean bold) {
        TextView view = new TextView(owner);
        ArabicText.setText(view, text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setTypeface(AppTypography.font(owner, bold));
        view.setIncludeFontPadding(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        // Adds 2 dp on top of a 1.12 line multiplier so wrapped multi-line labels keep some space
        // between lines.
        view.setLineSpacing(dp(owner, 2), 1.12f);
        view.setPadding(
                dp(owner, 6), dp(owner, 4), dp(owner, 6), dp(owner, 4)
        );
        CommunityTheme.preserveColors(view);
        return view;
    }

    /**
     * Filled buttons get an accent background, INK text and no border; outlined ones get accent
     * text on a dark plate with a 1 dp border. A click runs action directly in the click listener.
     */
    static Button button(
            MainActivity owner, String text, boolean filled,
            Runnable action
    ) {
        Button button = new Button(owner);
        ArabicText.setText(button, text);
        button.setAllCaps(false);
        button.setTextSize(14f);
        button.setTypeface(AppTypography.font(owner, true));
        button.setTextColor(filled ? INK : MINT);
        button.setBackgroundTintList(null);
        button.setBackground(plate(
                owner, filled ? MINT : -15259074,
                filled ? 0 : -12426121, 18
        ));
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        // Both setters are used: setMinHeight limits the TextView's own measurement and
        // setMinimumHeight the View's, so together they hold the 48 dp minimum.
        button.setMinHeight(dp(owner, 48));
        button.setMinimumHeight(dp(owner, 48));
        button.setPadding(
                dp(owner, 12), dp(owner, 11), dp(owner, 12), dp(owner, 11)
        );
        // The theme hooks and the press effect are attached only after background, colors and
        // padding are final.
        CommunityTheme.preserveDesign(button);
        CommunityTheme.preserveColors(button);
        JourneyMotion203.press(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Appends row to app at full width. height is in dp unless negative, when it is passed through
     * as a LayoutParams constant (callers use -2, WRAP_CONTENT); top is a dp top margin.
     */
    static void add(
            MainActivity owner, LinearLayout app, View row, int height,
            int top
    ) {
        // A button given a positive height takes it as a minimum of at least 48 dp and then wraps
        // its content, so long text grows the button instead of clipping; e.g. 30 becomes a 48 dp
        // minimum with WRAP_CONTENT.
        if (row instanceof Button && height > 0) {
            row.setMinimumHeight(dp(owner, Math.max(48, height)));
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height < 0 ? height : dp(owner, height)
        );
        params.topMargin = dp(owner, top);
        app.addView(row, params);
    }

    /**
     * Vertical right-to-left layout, used as the base for the metric cells and the light card.
     */
    static LinearLayout column(MainActivity owner) {
        LinearLayout layout = new LinearLayout(owner);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    /**
     * Adds one cell to row: the caller's value view, restyled as a large number, above a small
     * muted caption. Width 0 with weight 1 splits row evenly among its cells, so two calls give
     * two halves.
     */
    static void metric(
            MainActivity owner, LinearLayout row, TextView value,
            String name
    ) {
        LinearLayout card = column(owner);
        card.setGravity(Gravity.CENTER);
        card.setPadding(
                dp(owner, 5), dp(owner, 11), dp(owner, 5), dp(owner, 11)
        );
        value.setTextSize(25f);
        value.setTypeface(AppTypography.font(owner, true));
        value.setTextColor(INK);
        value.setGravity(Gravity.CENTER);
        // Left-to-right direction keeps numbers in their normal order inside the right-to-left
        // layout.
        value.setTextDirection(View.TEXT_DIRECTION_LTR);
        value.setIncludeFontPadding(false);
        value.setEllipsize(null);
        value.setPadding(0, 0, 0, 0);
        value.setMinimumHeight(dp(owner, 34));
        card.addView(value, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        card.addView(label(owner, name, 11, MUTED, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        params.setMargins(dp(owner, 3), 0, dp(owner, 3), 0);
        row.addView(card, params);
    }

    /**
     * Fills dashboard.content from scratch: existing children are removed, then header, status
     * lines, radar, activate button, a light metrics card, guide, two command buttons, two notes
     * and a close button are appended in that order.
     */
    static void dashboard(BluetoothDashboard dashboard) {
        MainActivity owner = dashboard.owner;
        LinearLayout app = dashboard.content;
        app.removeAllViews();
        // A string tag lets the layout be found later with findViewWithTag.
        app.setTag("bluetooth-dashboard-content");
        app.setPadding(dp(owner, 12), dp(owner, 10), dp(owner, 12), dp(owner, 12));
        // preserveDesign runs between clearing the background and setting INK, so it sees a
        // transparent background; the final color is INK.
        app.setBackgroundColor(Color.TRANSPARENT);
        CommunityTheme.preserveDesign(app);
        app.setBackgroundColor(INK);
        add(owner, app, label(owner, "ارتباط زنده\u0654 بلوتوث", 22, PAPER, true), -2, 0);
        add(
                owner, app,
                label(
                        owner, "وضعیت همین گوشی و تبادل با همراهان نزدیک", 12,
                        -5257515, false
                ), -2, 1
        );
        dashboard.sync.setTextSize(14f);
        add(owner, app, dashboard.sync, -2, 11);
        dashboard.radio.setTextSize(12f);
        add(owner, app, dashboard.radio, -2, 1);
        dashboard.radar.setBackground(plate(owner, INK, 0, 20));
        dashboard.radar.setClipToOutline(true);
        // The radar gets a fixed 172 dp height, which add uses as is because it is not a Button;
        // the rounded plate with clipToOutline keeps its drawing inside the corners.
        add(owner, app, dashboard.radar, 172, 4);
        Button activate = button(
                owner, "فعال\u200cسازی بلوتوث و کشف خودکار", true,
                () -> owner.perform(owner::startBluetooth)
        );
        activate.setTag("bluetooth-dashboard-activate");
        // Since this is a Button, add treats 48 as a minimum and wraps content.
        add(owner, app, activate, 48, 8);
        LinearLayout visual = column(owner);
        visual.setPadding(
                dp(owner, 9), dp(owner, 8), dp(owner, 9), dp(owner, 11)
        );
        visual.setBackground(plate(owner, PAPER, 0, 22));
        CommunityTheme.preserveDesign(visual);
        // top and bottom are horizontal rows of two half-width metric cells each, giving a
        // two-by-two grid split by the divider.
        LinearLayout top = new LinearLayout(owner);
        metric(owner, top, dashboard.connections, "اتصال فعال همین لحظه");
        metric(owner, top, dashboard.records, "تبادل کامل و موفق");
        add(owner, visual, top, -2, 0);
        View divider = new View(owner);
        divider.setBackgroundColor(-2760216);
        // Height 1 is in dp, so the divider is one dp tall across the card.
        add(owner, visual, divider, 1, 1);
        LinearLayout bottom = new LinearLayout(owner);
        metric(owner, bottom, dashboard.packets, "بسته\u0654 ارسال\u200cشده");
        metric(owner, bottom, dashboard.receivedPackets, "بسته\u0654 دریافت\u200cشده");
        add(owner, visual, bottom, -2, 1);
        dashboard.bytes.setTextSize(12f);
        dashboard.bytes.setTextColor(MUTED);
        add(owner, visual, dashboard.bytes, -2, 5);
        dashboard.last.setTextSize(12f);
        dashboard.last.setTextColor(MUTED);
        add(owner, visual, dashboard.last, -2, 0);
        dashboard.hints.setTextSize(12f);
        dashboard.hints.setTextColor(INK);
        add(owner, visual, dashboard.hints, -2, 5);
        add(owner, app, visual, -2, 14);
        dashboard.guide.setTextSize(13f);
        dashboard.guide.setPadding(
                dp(owner, 7), dp(owner, 9), dp(owner, 7), dp(owner, 9)
        );
        add(owner, app, dashboard.guide, -2, 8);

        // The two outlined commands share the row equally through weight 1 and 3 dp side margins.
        LinearLayout personal = new LinearLayout(owner);
        personal.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button[] commands = {
                button(
                        owner, "معرفی میزبان", false,
                        () -> RescueBridge.prompt(owner, owner.inboxLedger())
                ),
                button(
                        owner, "کارت احیا", false,
                        () -> owner.perform(dashboard::chooseCard)
                )
        };
        for (Button command : commands) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
            );
            params.setMargins(
                    dp(owner, 3), 0, dp(owner, 3), 0
            );
            personal.addView(command, params);
        }
        add(owner, app, personal, -2, 7);
        add(
                owner, app,
                label(
                        owner, "با فعال\u200cبودن بلوتوث و ارتباط برنامه، گوشی\u200cهای نزدیک خودکار "
                                + "همدیگر را پیدا می\u200cکنند و زنجیره\u0654 اتصال شکل می\u200cگیرد.",
                        13, PAPER, false
                ), -2, 12
        );
        add(
                owner, app,
                label(
                        owner, "مجوزها و شناسایی اندروید باید فعال باشند. گوشی با بلوتوث خاموش بسته دریافت نمی\u200cکند. تعداد کل شبکه از این گوشی قابل تأیید نیست.",
                        11, -5257515, false
                ), -2, 3
        );
        // Close dismisses only when a dialog is stored on the dashboard; otherwise the button does
        // nothing.
        add(owner, app, button(owner, "بستن", false, () -> {
            if (dashboard.dialog != null) {
                dashboard.dialog.dismiss();
            }
        }), -2, 12);
    }

    /**
     * Appends a row of three equal-width step tiles; the newline in each text puts the number
     * above its caption.
     */
    static void steps(MainActivity owner, LinearLayout app) {
        LinearLayout row = new LinearLayout(owner);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        String[] labels = {"۱\nبلوتوث روشن", "۲\nکشف خودکار", "۳\nزنجیره\u0654 اتصال"};
        for (String item : labels) {
            TextView step = label(owner, item, 12, BLUE, true);
            step.setMinimumHeight(dp(owner, 58));
            step.setBackground(plate(owner, -219023624, -4732465, 12));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
            );
            params.setMargins(
                    dp(owner, 3), 0, dp(owner, 3), 0
            );
            row.addView(step, params);
        }
        add(owner, app, row, -2, 12);
    }

    /**
     * Content takes the frame's full width and its own height; clipToOutline keeps children inside
     * the rounded, bordered corners.
     */
    static FrameLayout shell(MainActivity owner, View content) {
        FrameLayout shell = new FrameLayout(owner);
        shell.setBackground(plate(owner, INK, -13416866, 26));
        shell.setClipToOutline(true);
        CommunityTheme.preserveDesign(shell);
        shell.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        return shell;
    }

    /**
     * Styles the window background and the three standard buttons. getButton returns null until
     * the dialog has been shown, so calling this before show() changes only the background;
     * without a window nothing changes.
     */
    static void dialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // The cast requires the dialog's context to resolve to a MainActivity.
        MainActivity owner = (MainActivity) UiTextWindows.activity(dialog.getContext());
        window.setBackgroundDrawable(plate(
                owner, INK, -13416866, 26
        ));
        for (int type : new int[]{AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(type);
            if (button != null) {
                button.setTextColor(MINT);
                button.setMinimumHeight(dp(owner, 48));
                CommunityTheme.preserveColors(button);
            }
        }
    }
}
