/*
 * Shows urgent messages in an AlertDialog over the owner Activity, one at a time; the dialog field
 * is non-null while a dialog is open. show picks the first unread deliverable message not yet in
 * the shown-id set kept in SharedPreferences, and records its id. open displays a given message
 * without that bookkeeping. display builds the content according to ReadinessAccess241, and close
 * stops the pulse and the pending background restore and then dismisses. Dismissing the dialog by
 * any route also runs close.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pops up an urgent message in a dialog while the app is in the foreground. */
final class ForegroundUrgentNotice {
    private final Activity owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private ValueAnimator pulse;
    private Runnable restore;

    ForegroundUrgentNotice(Activity owner) { this.owner = owner; }

    static boolean alarmVisible(CharityAnnouncements.Message message, long remainingMillis) {
        // The alert background is kept only for an alert message while siren time remains.
        return message.alert && remainingMillis > 0;
    }

    /** Returns the first unread message that has not been shown as a popup yet. */
    static CharityAnnouncements.Message next(
            List<CharityAnnouncements.Message> messages, Set<String> shown) {
        for (CharityAnnouncements.Message message : messages) {
            // The first match in list order wins; the result is null when every message is read or
            // already shown.
            if (!message.read && !shown.contains(message.id)) return message;
        }
        return null;
    }

    /** Shows one deliverable unread message not popped up before and remembers it as shown. */
    void show(Ledger ledger) {
        // Requires an activity that is alive and focused, with no dialog already open.
        if (!canShow()) return;
        SharedPreferences shownStore =
                owner.getSharedPreferences("urgent-foreground-popup", Context.MODE_PRIVATE);
        Set<String> shown =
                new HashSet<>(shownStore.getStringSet("shown", Collections.emptySet()));
        CharityAnnouncements.Message message = next(
                CharityAnnouncements.deliverableMessages(owner, ledger), shown);
        if (message == null) return;
        display(ledger, message);
        // The id is recorded once the dialog is shown, so the message will not pop up again even
        // if the user picks the later button; its read state is kept separately.
        shown.add(message.id);
        shownStore.edit().putStringSet("shown", shown).apply();
    }

    /** Shows the given message if no popup is open. */
    void open(Ledger ledger, CharityAnnouncements.Message message) {
        // Nothing is recorded here, so show can still pop this message up later.
        if (!canShow() || message == null) return;
        display(ledger, message);
    }

    private boolean canShow() {
        return !owner.isFinishing() && !owner.isDestroyed()
                && owner.hasWindowFocus() && dialog == null;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(owner);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setTypeface(AppTypography.font(owner, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.CENTER);
        // There is no line limit or ellipsis; the scroll view holds long texts.
        view.setMaxLines(Integer.MAX_VALUE); view.setEllipsize(null);
        CommunityTheme.preserveColors(view);
        return view;
    }

    private void display(Ledger ledger, CharityAnnouncements.Message message) {
        boolean readinessAccess = ReadinessAccess241.allowed(owner, ledger);
        LinearLayout box = new LinearLayout(owner);
        box.setTag("urgent-foreground-popup");
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(14), dp(18), dp(14));
        // The red background marks an alert at first; it is replaced below, either at once or when
        // the siren time ends.
        box.setBackground(OrganizationChrome.plate(owner, message.alert
                ? 0xFF45151C : 0xFF071922, 3));
        CommunityTheme.preserveDesign(box);
        ImageView light = new ImageView(owner);
        light.setImageResource(R.drawable.urgent_red_bright);
        box.addView(light, new LinearLayout.LayoutParams(-1, dp(48)));
        // With access, the title and body start empty and get the message's own text; without it,
        // they show fixed text.
        TextView title = text(readinessAccess ? "" : "خبر جدیدی وجود دارد", 19, 0xFFFFB8C1, true);
        if (readinessAccess) { ArabicText.raw(title, message.title); UiTextWindows.liveFont(title, "عنوان خبر در اعلان فوری"); }
        title.setTag("readiness241-alert-title");
        box.addView(title);

        TextView body = text(readinessAccess
                ? "" : "شما به افراد آمادهٔ حرکت نپیوسته‌اید و هنوز نمی‌توانید اخبار این بخش را ببینید. برای مشاهدهٔ خبر، پس از انجام دو مأموریت، «می‌پیوندم» را بزنید.",
                16, 0xFFEAF5F8, false);
        if (readinessAccess) { ArabicText.raw(body, message.text); UiTextWindows.liveFont(body, "متن خبر در اعلان فوری"); }
        body.setTag("readiness241-alert-body"); body.setPadding(0, dp(12), 0, dp(12));
        ScrollView scroll = new ScrollView(owner); scroll.addView(body);
        // The body height is the smaller of 280 dp and a third of the screen height: on a 2400 px
        // screen at density 3 that is min(840, 800) = 800 px.
        box.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.min(dp(280), owner.getResources().getDisplayMetrics().heightPixels / 3)));
        if (!readinessAccess && owner instanceof MainActivity) {
            TextView join = text("می‌پیوندم", 19, 0xFF102F29, true);
            join.setTag("readiness241-alert-join");
            join.setMinimumHeight(dp(54)); join.setPadding(dp(12), dp(14), dp(12), dp(14));
            join.setBackground(CommunityWorkflowChrome.plate(owner,
                    0xFFC6F5DE, 0xFF8BC9B0, 18));
            join.setClickable(true); join.setFocusable(true);
            // The click stores the message id on the activity and closes the popup before asking
            // for the readiness choice.
            join.setOnClickListener(ignored -> {
                MainActivity activity = (MainActivity) owner;
                activity.readinessNewsTarget241 = message.id;
                close();
                activity.requestReadinessChoice241();
            });
            box.addView(join, new LinearLayout.LayoutParams(-1, -2));
            new CommunityMotion(join, 1500L, fraction ->
                    join.setAlpha(0.72f + JourneyHub221.pulseStrength(fraction) * 0.28f));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setTitle("اطلاعات فوری").setView(box)
                .setNegativeButton("بعداً", null);
        if (readinessAccess) builder.setPositiveButton("خواندم", (popup, which) -> {
            // Access is checked again at click time, because it may have changed while the dialog
            // was open.
            if (ReadinessAccess241.allowed(owner, ledger))
                CharityAnnouncements.markRead(owner, message.id);
        });
        else builder.setPositiveButton("بستن", null);
        dialog = builder.create();
        // Any dismissal runs close, which clears dialog so canShow allows the next popup.
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        UiTextWindows.attach(owner, dialog.getWindow());

        // The light pulses only when animators are enabled; otherwise it keeps its alpha.
        if (ValueAnimator.areAnimatorsEnabled()) {
            pulse = ValueAnimator.ofFloat(.6f, 1f); pulse.setDuration(800);
            pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(animation -> light.setAlpha((float) animation.getAnimatedValue()));
            pulse.start();
        }
        // An alert background stays for the siren's remaining time and is then restored; otherwise
        // it is restored immediately.
        long remaining = SirenVisualPulse.remaining();
        if (alarmVisible(message, remaining)) {
            restore = () -> box.setBackground(
                    OrganizationChrome.plate(owner, 0xFF071922, 3));
            handler.postDelayed(restore, remaining);
        } else {
            box.setBackground(OrganizationChrome.plate(owner, 0xFF071922, 3));
        }
    }

    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    void close() {
        // The pending restore is removed so it does not run after the popup has closed.
        if (restore != null) { handler.removeCallbacks(restore); restore = null; }
        if (pulse != null) { pulse.cancel(); pulse = null; }
        AlertDialog active = dialog; dialog = null;
        // The listener is removed before dismiss so that dismissing does not call close a second
        // time.
        if (active != null) { active.setOnDismissListener(null); active.dismiss(); }
    }

    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }
}
