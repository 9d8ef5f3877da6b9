/*
 * Adds an administrator card with Persian and Arabic entry buttons to a layout. Each button opens
 * a secured dialog that loads the verified announcements and current pin for that language on a
 * background thread, lists them twenty at a time, and sends a pin or unpin command to the server.
 * The fields hold one dialog's state at a time. A generation counter is bumped on each open, load,
 * current-dialog dismiss and close, so background results that come back after the state changed
 * are dropped. A once-per-second check closes everything when the session, availability supplier
 * or activity stops being usable. The busy and loading flags gate every button through controls().
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Administrator dialog for pinning one Persian and one Arabic announcement. */
final class NewsPinAdmin240 {
    /**
     * Number of announcement rows added per call to more(); with 45 messages, three calls show 20,
     * then 40, then all 45, and the third call hides the more button.
     */
    private static final int PAGE = 20;
    private final Activity owner;
    private final Ledger ledger;
    private final AdminClient.Session session;
    private final Runnable refresh;
    private final BooleanSupplier available;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Entry buttons created by attach: index 0 opens the Persian list and index 1 the Arabic one;
     * controls() and close() toggle both.
     */
    private final Button[] entries = new Button[2];
    private LinearLayout rows;
    private Button more, clear, retry;
    private TextView status;
    private AlertDialog dialog;
    private List<CharityAnnouncements.Message> messages = Collections.emptyList();
    /**
     * Pin state of the open language; an empty target means nothing is pinned, and its revision is
     * copied into each new command.
     */
    private NewsPin240.State selected = new NewsPin240.State("", 0L);
    /**
     * Command awaiting server confirmation. It survives a failed publish, so retry resends the
     * same command with the same random id. It is cleared only on success or when a dialog is
     * opened.
     */
    private NewsPin240.Command pending;
    private boolean arabic, loading, busy, closed;
    private int shown;
    /**
     * Request token: a background result is applied only if the value it captured still matches,
     * so any bump discards in-flight results.
     */
    private long generation;
    /**
     * Polls alive() every second on the main looper and calls close() the first time it is false,
     * which also removes this callback.
     */
    private final Runnable expiry = new Runnable() {
        @Override public void run() {
            if (!alive()) {
                close();
                return;
            }
            handler.postDelayed(this, 1_000L);
        }
    };

    private NewsPinAdmin240(Activity owner, Ledger ledger, AdminClient.Session session, Runnable refresh, BooleanSupplier available) {
        this.owner = owner;
        this.ledger = ledger;
        this.session = session;
        this.refresh = refresh;
        this.available = available;
    }

    /** Adds the entry card as the second child of the given content layout. */
    static NewsPinAdmin240 attach(Activity owner, LinearLayout content, Ledger ledger, AdminClient.Session session, Runnable refresh, BooleanSupplier available) {
        NewsPinAdmin240 controller = new NewsPinAdmin240(owner, ledger, session, refresh, available);
        LinearLayout card = AdminNewsChrome.card(owner, "admin-news-pin240", false);
        card.setTag(UiTextWindows.SKIP);
        AdminNewsChrome.heading(card,
                "خبر پین‌شده در بالای صفحه",
                "یک خبر دریافت‌شده را برای بالای صفحهٔ اخبار انتخاب کنید. انتخاب فارسی و عربی مستقل است و آژیر تازه‌ای نمی‌فرستد.",
                false);
        for (int index = 0; index < 2; index++) {
            final boolean arabic = index == 1;
            Button button = new Button(owner);
            OwnerUi237.setText(button, arabic ? "پین خبر برای نسخهٔ عربی" : "پین خبر برای نسخهٔ فارسی");
            button.setTag(arabic ? "admin-pin-ar240" : "admin-pin-fa240");
            AdminNewsChrome.button(button, false);
            button.setOnClickListener(view -> {
                if (controller.alive() && !controller.busy) controller.open(arabic);
            });
            controller.entries[index] = button;
            AdminNewsChrome.add(card, button, 8);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = AdminNewsChrome.dp(owner, 12);
        // Inserts at index 1 so the card becomes the second child, or at 0 when the layout is
        // empty, where index 1 would be out of range.
        content.addView(card, Math.min(1, content.getChildCount()), params);
        controller.handler.post(controller.expiry);
        return controller;
    }

    private boolean alive() {
        // Usable only while not closed, the session exists and is valid, the supplied availability
        // check holds, and the activity is neither finishing nor destroyed.
        return !closed && session != null && session.valid() && available.getAsBoolean() && !owner.isFinishing() && !owner.isDestroyed();
    }

    private void protect(AlertDialog target) {
        if (target.getWindow() != null) {
            // FLAG_SECURE keeps the dialog's content out of screenshots and the recent-apps
            // preview; the decor view gets the same SKIP tag that attach puts on the card.
            target.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            target.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        }
        AdminNewsChrome.dialog(target);
    }

    private void open(boolean selectedArabic) {
        if (!alive() || busy) return;
        // Keeps one dialog at a time; the resets below also drop any unsent pending command and
        // stale list from the previous dialog.
        if (dialog != null) dialog.dismiss();
        generation++;
        loading = false;
        arabic = selectedArabic;
        shown = 0;
        pending = null;
        messages = Collections.emptyList();
        selected = new NewsPin240.State("", 0L);
        LinearLayout list = AdminNewsChrome.column(owner, "admin-pin-list240", 12);
        list.setTag(UiTextWindows.SKIP);
        status = AdminNewsChrome.text(owner, "در حال بررسی خبرهای معتبرِ دریافت‌شده…", 12, -11376778, false);
        AdminNewsChrome.add(list, status, 0);
        clear = button("برداشتن خبر پین‌شده", () -> select(""));
        clear.setTag("admin-pin-clear240");
        clear.setEnabled(false);
        AdminNewsChrome.add(list, clear, 8);
        rows = AdminNewsChrome.column(owner, "admin-pin-rows240", 0);
        AdminNewsChrome.add(list, rows, 8);
        more = button("مشاهدهٔ بیشتر", this::more);
        more.setTag("admin-pin-more240");
        more.setVisibility(View.GONE);
        AdminNewsChrome.add(list, more, 8);
        retry = button("تلاش دوباره با همان درخواست", this::sendPending);
        retry.setTag("admin-pin-retry240");
        retry.setVisibility(View.GONE);
        AdminNewsChrome.add(list, retry, 8);
        dialog = new OwnerUi237.Builder(owner)
                .setTitle(arabic ? "پین خبر عربی" : "پین خبر فارسی")
                .setView(AdminNewsChrome.scroll(owner, list, "admin-pin-scroll240"))
                .setNegativeButton("بستن", null)
                .create();
        AlertDialog current = dialog;
        // Acts only when the dismissed dialog is still the current one, so a late callback from a
        // replaced dialog cannot null out its successor; the bump drops any load still running.
        current.setOnDismissListener(shown -> {
            if (dialog == current) {
                generation++;
                dialog = null;
                loading = false;
            }
        });
        dialog.show();
        protect(dialog);
        load();
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(owner);
        OwnerUi237.setText(button, label);
        AdminNewsChrome.button(button, false);
        button.setOnClickListener(view -> {
            // Clicks are ignored while the controller is unusable, a publish is running or a list
            // is loading, even if a button's enabled state has not caught up.
            if (alive() && !busy && !loading) action.run();
        });
        return button;
    }

    private void load() {
        if (!alive() || busy || loading || dialog == null) return;
        loading = true;
        controls();
        // Pre-increment gives this load its own token, so an older load finishing later fails the
        // generation check and is dropped.
        final long requestId = ++generation;
        // Captured so the thread queries the language of this request even if arabic changes
        // before it finishes.
        final boolean language = arabic;
        new Thread(() -> {
            List<CharityAnnouncements.Message> fetched = NewsPin240.verified(owner.getApplicationContext(), ledger, language);
            NewsPin240.State state = NewsPin240.state(owner.getApplicationContext(), ledger, language);
            owner.runOnUiThread(() -> {
                // The result is discarded if the controller became unusable, a newer load, dismiss
                // or close changed generation, or the dialog is gone.
                if (!alive() || requestId != generation || dialog == null) return;
                // loading must be cleared before more() runs, because more() returns at once while
                // loading is true.
                loading = false;
                messages = fetched;
                selected = state;
                rows.removeAllViews();
                shown = 0;
                more();
                OwnerUi237.setText(status, messages.isEmpty()
                        ? "هنوز خبر معتبری در این زبان روی گوشی دریافت نشده است. ابتدا همگام‌سازی را کامل کنید."
                        : "خبر دلخواه را انتخاب کنید؛ فقط پس از تأیید سرور برای همه پین می‌شود.");
                controls();
            });
        }, "news-pin240-list").start();
    }

    private void more() {
        if (!alive() || busy || loading || dialog == null) return;
        // Continues from where the last call stopped and adds at most PAGE items; for example,
        // with 45 messages and shown at 40, end is 45.
        int end = Math.min(messages.size(), shown + PAGE);
        for (; shown < end; shown++) {
            CharityAnnouncements.Message item = messages.get(shown);
            // The row whose id equals the stored target is highlighted and badged, and its button
            // is disabled here and kept disabled by enableTree through its label.
            boolean current = item.id.equals(selected.target);
            LinearLayout row = AdminNewsChrome.card(owner, "admin-pin-item240", current);
            String badge = current ? "خبر پین‌شده" : "";
            if (!badge.isEmpty())
                AdminNewsChrome.add(row, AdminNewsChrome.text(owner, badge, 12, -3738146, true), 0);
            TextView title = AdminNewsChrome.text(owner, "", 15, current ? -3738146 : -16051164, true);
            ArabicText.raw(title, item.title);
            AdminNewsChrome.add(row, title, 4);
            TextView body = AdminNewsChrome.text(owner, "", 12, current ? -2561552 : -11376778, false);
            ArabicText.raw(body, item.text);
            body.setMaxLines(4);
            body.setEllipsize(TextUtils.TruncateAt.END);
            AdminNewsChrome.add(row, body, 5);
            // item.time is read as epoch milliseconds and formatted in the default locale's
            // date-time style.
            AdminNewsChrome.add(row, AdminNewsChrome.text(owner, DateFormat.getDateTimeInstance().format(new Date(item.time)), 11,
                    current ? -2561552 : -11376778, false), 5);
            Button action = button(current ? "این خبر پین شده است" : "پین این خبر", () -> select(item.id));
            action.setEnabled(!current);
            AdminNewsChrome.add(row, action, 8);
            AdminNewsChrome.add(rows, row, 10);
        }
        more.setVisibility(shown < messages.size() ? View.VISIBLE : View.GONE);
        controls();
    }

    private void select(String target) {
        if (!alive() || busy || loading || dialog == null) return;
        // An empty target means unpin; a non-empty one must pass NewsPin240.eligible against the
        // loaded list, otherwise the click does nothing.
        if (!target.isEmpty() && !NewsPin240.eligible(target, messages)) return;
        try {
            // A new command, with a fresh random id and the loaded revision, is built only when
            // none is pending or the language or target differs, so choosing the same target again
            // after a failure reuses the pending one.
            if (pending == null || pending.arabic != arabic || !pending.target.equals(target)) {
                pending = new NewsPin240.Command(arabic, target, selected.revision, UUID.randomUUID().toString());
            }
        } catch (Exception e) {
            OwnerUi237.setText(status, e.getMessage());
            return;
        }
        sendPending();
    }

    private void sendPending() {
        if (!alive() || busy || loading || dialog == null || pending == null) return;
        final NewsPin240.Command command = pending;
        // Captured without incrementing, so dismissing or closing the dialog during the publish
        // makes its reply stale.
        final long requestId = generation;
        busy = true;
        OwnerUi237.setText(status, "در حال دریافت تأیید پین خبر از سرور…");
        controls();
        new Thread(() -> {
            Exception failure = null;
            try {
                NewsPin240.publish(owner.getApplicationContext(), ledger, session, command);
            } catch (Exception e) {
                failure = e;
            }
            Exception finalFailure = failure;
            owner.runOnUiThread(() -> {
                // busy is cleared before the staleness check so a dropped reply never leaves the
                // controller locked.
                busy = false;
                if (!alive() || requestId != generation || dialog == null) return;
                if (finalFailure != null) {
                    OwnerUi237.setText(status, "ثبت تأیید نشد؛ با دکمهٔ تلاش دوباره همان درخواست ادامه پیدا می‌کند. اگر خبر هم‌زمان تغییر کرده، این پنجره را ببندید و فهرست را دوباره باز کنید.\n" + finalFailure.getMessage());
                    retry.setVisibility(View.VISIBLE);
                    controls();
                    return;
                }
                // On success the command is dropped and the list reloaded, so the badge and clear
                // button reflect the confirmed state.
                pending = null;
                retry.setVisibility(View.GONE);
                OwnerUi237.toast(owner, command.target.isEmpty()
                        ? "برداشتن پین تأیید شد؛ پس از همگام‌سازی اعمال می‌شود."
                        : "پین خبر تأیید شد؛ پس از همگام‌سازی بالای صفحه دیده می‌شود.",
                        Toast.LENGTH_LONG).show();
                if (refresh != null) refresh.run();
                load();
            });
        }, "news-pin240-publish").start();
    }

    private void controls() {
        boolean ready = alive() && !busy && !loading;
        // Entry buttons depend only on alive() and busy, not on loading, so a running publish
        // blocks opening either language but a loading list does not.
        for (Button button : entries) if (button != null) button.setEnabled(alive() && !busy);
        if (more != null) more.setEnabled(ready);
        if (clear != null) clear.setEnabled(ready && !selected.target.isEmpty());
        if (retry != null) retry.setEnabled(ready && pending != null);
        if (rows != null) enableTree(rows, ready);
        if (dialog != null) {
            // While a publish runs, the dialog cannot be cancelled and its close button is
            // disabled, so the reply normally still finds the dialog open.
            dialog.setCancelable(!busy);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negative != null) negative.setEnabled(!busy);
        }
    }

    private void enableTree(View view, boolean enabled) {
        // The already-pinned row's button is recognised by its label and stays disabled whatever
        // enabled is.
        if (view instanceof Button) view.setEnabled(enabled && !"این خبر پین شده است".contentEquals(((Button) view).getText()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) enableTree(group.getChildAt(index), enabled);
        }
    }

    void close() {
        // Idempotent. The generation bump makes replies from still-running threads drop out, and
        // once closed is set alive() is false for good.
        if (closed) return;
        closed = true;
        generation++;
        handler.removeCallbacks(expiry);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        for (Button button : entries) if (button != null) button.setEnabled(false);
    }
}
