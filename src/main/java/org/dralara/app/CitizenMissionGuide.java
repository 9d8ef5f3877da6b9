/*
 * Builds a right-to-left panel with two mission cards: one for sharing the app and one for getting
 * a printable flyer PDF. Each card's button is limited by a per-key cooldown in
 * CitizenMissionCooldown. A tap starts the cooldown and, only when that start succeeds, shows a
 * toast and runs the injected action. The three convenience constructors fill in default actions
 * that need an Activity context. refresh() turns the remaining cooldown into each button's label,
 * its enabled state and a countdown line. A self-reposting ticker calls refresh() every second
 * while the view is attached, shown and focused.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class CitizenMissionGuide extends LinearLayout {
    static final int PURPLE = 0xFFCABDFB;
    /**
     * The cards, actions and statuses arrays are parallel: index 0 is always the share card and
     * index 1 the print card.
     */
    private final MissionCard[] cards = new MissionCard[2];
    private final GroupMissionButton[] actions = new GroupMissionButton[2];
    private final TextView[] statuses = new TextView[2];
    private final CitizenMissionCooldown cooldown;
    /**
     * These strings serve both as cooldown keys and as tag prefixes, so their order fixes which
     * index is share and which is print.
     */
    private final String[] keys = {"share", "print"};
    CitizenMissionGuide(Context context) { this(context, new CitizenMissionCooldown(context)); }
    CitizenMissionGuide(Context context, CitizenMissionCooldown cooldown) {
        // The default actions do nothing unless the context is an Activity, so a plain Context
        // still builds the view.
        this(context, cooldown, () -> {
            if (context instanceof Activity) PublicInstaller.share((Activity) context);
        }, () -> {
            if (context instanceof Activity) PublicRescueFiles.choose((Activity) context, true);
        });
    }
    CitizenMissionGuide(Context context, CitizenMissionCooldown cooldown, Runnable shareAction, Runnable saveSelectedAction) {
        this(context, cooldown, shareAction, saveSelectedAction, () -> {
            if (context instanceof Activity) SavedExportActions.history((Activity) context);
        });
    }
    CitizenMissionGuide(Context context, CitizenMissionCooldown cooldown, Runnable shareAction, Runnable saveSelectedAction, Runnable historyAction) {
        super(context);
        this.cooldown = cooldown;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTag("citizen-mission-guide");
        CommunityTheme.preserveDesign(this);
        LinearLayout publication = new LinearLayout(context);
        publication.setOrientation(VERTICAL);
        publication.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        publication.setTag("citizen-publication-pair");
        addView(publication, new LayoutParams(-1, -2));
        // Each pass builds one card and fills the same slot in every array; refresh() reads those
        // slots later.
        for (int i = 0; i < 2; i++) {
            final int index = i;
            int accent = i == 0 ? 0xFFCABDFB : 0xFF98CDFF;
            MissionCard panel = MissionGuideChrome.panel(publication, i == 0
                    ? "برنامه را برای دیگران بفرستید" : "برگهٔ فراخوان را چاپ کنید", accent);
            cards[i] = panel;
            panel.setTag(keys[i] + "-mission-card");
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    i == 0 ? new int[]{0xF23A3156, 0xF221263F}
                            : new int[]{0xF221455E, 0xF211263C});
            background.setCornerRadius(dp(25));
            background.setStroke(dp(1), i == 0 ? 0x808A78BB : 0x807AABCB);
            panel.setBackground(background);
            ((android.widget.TextView) panel.getChildAt(0)).setTextColor(0xFFF1F7FA);
            if (i == 0) {
                CommunityOverviewPanel.ActionMark branch = new CommunityOverviewPanel.ActionMark(context, true, accent);
                LayoutParams branchParams = new LayoutParams(dp(35), dp(35));
                branchParams.bottomMargin = dp(9);
                // Inserting at position 0 places the mark above the title that the panel already
                // holds.
                panel.addView(branch, 0, branchParams);
                MissionGuideChrome.text(panel, "فایل برنامه را برای دوستانتان بفرستید و از آن‌ها بخواهید پس از نصب، در این همراهی شرکت کنند.", 14, false, 0xFFDCE5F1).setTag("citizen-share-guide");
            } else {
                panel.addView(new FlyerPreview220(context, true), new LayoutParams(-1, -2));
            }
            GroupMissionButton action = MissionGuideChrome.action(panel, i == 0 ? "اشتراک برنامه" : "دریافت فایل PDF", accent, () -> {
                // While the print cooldown runs, its button stays enabled and opens the history
                // instead of starting a new cooldown. The share button is disabled during its
                // cooldown, so its taps never reach this point.
                if (index == 1 && cooldown.remaining(keys[index]) > 0L) {
                    historyAction.run();
                    return;
                }
                // start() reports whether this tap began a new cooldown. refresh() runs either way
                // so the labels update, but the toast and the action run only when it returns
                // true.
                boolean firstUsableTap = cooldown.start(keys[index]);
                refresh();
                if (!firstUsableTap) return;
                Toast.makeText(context, ArabicText.text("این کار تا 2 ساعت دیگر دوباره در دسترس قرار می‌گیرد."), Toast.LENGTH_LONG).show();
                if (index == 0) shareAction.run(); else saveSelectedAction.run();
            });
            actions[i] = action;
            action.setTag(i == 0 ? "citizen-share-action" : "citizen-print-action");
            action.setContentDescription(ArabicText.text(i == 0
                    ? "اشتراک فایل ZIP اپلیکیشن برای دیگران"
                    : "دریافت PDF برگهٔ فراخوان برای چاپ"));
            action.setTextColor(0xFF0B1424);
            action.setBackground(MissionGuideChrome.plate(context, accent, 19));
            // The status line starts empty; refresh() fills it in or hides it.
            statuses[i] = MissionGuideChrome.text(panel, "", 12, true, accent);
            statuses[i].setTag(i == 0 ? "citizen-share-status" : "citizen-print-status");
            statuses[i].setGravity(Gravity.CENTER);
            statuses[i].setPadding(0, dp(7), 0, 0);
        }
        // The first refresh shows any cooldown already stored before the view appears.
        refresh();
        UiTextWindows.apply(this);
    }
    void refresh() {
        for (int i = 0; i < 2; i++) {
            long remaining = cooldown.remaining(keys[i]);
            boolean completed = remaining == 0L;
            // Example: with the share cooldown running, the share button is disabled and drawn at
            // 0.55 alpha. The print button stays enabled and its label switches to the history
            // text.
            boolean enabled = completed || i == 1;
            ArabicText.setText(actions[i], completed ? (i == 0 ? "اشتراک برنامه" : "دریافت فایل PDF") : (i == 1 ? "سابقهٔ دانلود PDF" : "مأموریت انجام شد"));
            actions[i].setContentDescription(ArabicText.text(i == 1 && !completed ? "مأموریت انجام شد؛ سابقهٔ دانلود، مشاهده، اشتراک و چاپ برگه‌های قبلی" : actions[i].getText()));
            actions[i].setEnabled(enabled);
            // Motion is on only when no cooldown is running. The cards' own motion is always
            // switched off.
            actions[i].setMotionEnabled(completed);
            actions[i].setAlpha(enabled ? 1f : .55f);
            cards[i].setMotionEnabled(false);
            // With no cooldown the status is cleared and removed from layout. Otherwise the {زمان}
            // placeholder is filled with CitizenMissionCooldown.time(remaining).
            if (completed) { UiTextWindows.plain(statuses[i], ""); statuses[i].setVisibility(GONE); }
            else {
                statuses[i].setVisibility(VISIBLE);
                UiTextWindows.template(statuses[i], i == 1 ? "مأموریت انجام شد.\nزمان دریافت دوباره: {زمان}\nمشاهده، اشتراک و چاپ فایل قبلی همیشه باز است." : "مأموریت انجام شد.\nزمان دریافت دوباره: {زمان}", "زمان", CitizenMissionCooldown.time(remaining));
            }
        }
    }
    /**
     * Each tick re-reads the cooldown, so the labels flip back as soon as remaining reaches zero.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() { refresh(); schedule(); } };
    /**
     * Pending ticks are removed first, so repeated calls from attach, focus and visibility events
     * never stack. A new tick is posted only while attached, shown and focused.
     */
    private void schedule() { removeCallbacks(ticker); if (isAttachedToWindow() && isShown() && hasWindowFocus()) postDelayed(ticker, 1000L); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); refresh(); schedule(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); refresh(); schedule(); }
    /**
     * When the window becomes hidden, schedule() only removes the pending tick, which stops the
     * countdown.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); schedule(); }
    private int dp(int value) { return MissionGuideChrome.dp(getContext(), value); }
}
