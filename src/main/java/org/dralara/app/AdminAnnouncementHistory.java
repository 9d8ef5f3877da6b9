/*
 * Presents a paged list of previously published announcements to an admin and lets the admin
 * retract one for all devices. open starts a background fetch of the newest page, and the result
 * comes back on the UI thread as a list dialog whose last row can request an older page. Picking
 * an item opens a detail dialog whose confirm button runs the retraction on a second thread, then
 * runs refresh and reloads the newest page. One busy flag covers both fetches and retractions, so
 * neither can start while the other is in flight, and close makes late results be dropped.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminAnnouncementHistory {
    private final Activity owner;
    private final Ledger ledger;
    private final AdminClient.Session session;
    private final Runnable refresh;
    /**
     * The dialogs currently on screen, kept so that a new page or close can dismiss them.
     */
    private AlertDialog list, detail;
    /**
     * busy is set before a worker thread starts and cleared on the UI thread when it reports back;
     * closed is set only by close and is never reset.
     */
    private boolean busy, closed;

    AdminAnnouncementHistory(Activity owner, Ledger ledger, AdminClient.Session session,
                             Runnable refresh) {
        this.owner = owner;
        this.ledger = ledger;
        this.session = session;
        this.refresh = refresh;
    }

    void open() {
        load(0L);
    }

    /**
     * Dialogs and toasts appear only while this is true, so results that arrive after close, or
     * after the activity finishes, are discarded.
     */
    private boolean alive() {
        return !closed && !owner.isFinishing() && !owner.isDestroyed();
    }

    /**
     * FLAG_SECURE keeps the dialog out of screenshots and non-secure displays; the dialog is then
     * passed to AdminNewsChrome.dialog.
     */
    private void protect(AlertDialog dialog) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(dialog);
    }

    /**
     * before is a paging cursor: 0 asks for the newest page, and any other value is a next value
     * taken from an earlier page. A call made while a request is in flight is ignored, not queued.
     */
    private void load(long before) {
        if (!alive() || busy) return;
        busy = true;
        OwnerUi237.toast(owner,
                OwnerUi237.text("دریافت فهرست اطلاعیه‌ها…"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            JSONObject result = null; String error = null;
            try {
                // Runs off the UI thread; any exception becomes its message, which is shown as a
                // long toast in place of the list.
                result = AdminClient.arabicNewsHistory(owner, ledger, session, before);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final JSONObject page = result; final String failure = error;
            owner.runOnUiThread(() -> {
                // Cleared before the alive check, so the flag is reset even when the result is
                // thrown away.
                busy = false;
                if (!alive()) return;
                if (failure != null) {
                    OwnerUi237.toast(owner, OwnerUi237.text(failure), Toast.LENGTH_LONG).show();
                    return;
                }
                show(page, before);
            });
        }, "charity-admin-history").start();
    }

    /**
     * Reads title and time from each item, with time passed to DateFormat.format as epoch
     * milliseconds. A missing or mistyped field lands in the catch below, which shows an
     * invalid-list toast and no dialog.
     */
    private void show(JSONObject page, long before) {
        try {
            final JSONArray items = page.getJSONArray("items");
            final long next = page.getLong("next");
            ArrayList<CharSequence> labels = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels.add(ArabicText.trustedText(item.getString("title") + "\n"
                        + DateFormat.format("yyyy/MM/dd HH:mm", item.getLong("time"))));
            }
            // The extra row sits at index items.length(), which the click handler uses to tell it
            // apart from an item; a next of 0 or less means there is no older page, so the row is
            // left out.
            if (next > 0L) labels.add("اطلاعیه‌های قدیمی‌تر ←");
            // Replaces the previous page's dialog instead of stacking a new one on top.
            if (list != null) list.dismiss();
            AlertDialog.Builder builder = new OwnerUi237.Builder(owner)
                    .setTitle(OwnerUi237.text("اطلاعیه‌های قبلی — حذف برای همه"))
                    .setNegativeButton(OwnerUi237.text("بازگشت"), null);
            if (items.length() == 0)
                builder.setMessage(OwnerUi237.text("\u0627\u0637\u0644\u0627\u0639\u06cc\u0647\u0654 \u0642\u0627\u0628\u0644\u200c\u062d\u0630\u0641\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f."));
            else builder.setItems(OwnerUi237.items(labels.toArray(new CharSequence[0])),
                    (dialog, which) -> {
                        // Example: with 20 items and a positive next, tapping row 20 loads the
                        // page before next, and rows 0 to 19 open their item. An error while
                        // reading an item is swallowed.
                        if (which >= items.length()) load(next);
                        else try { review(items.getJSONObject(which)); }
                        catch (Exception ignored) {}
                    });
            // Shown only on an older page, as a way back to the newest one.
            if (before > 0L) builder.setNeutralButton(OwnerUi237.text("جدیدترین‌ها"),
                    (dialog, which) -> load(0L));
            list = builder.show();
            protect(list);
        } catch (Exception e) {
            OwnerUi237.toast(owner, OwnerUi237.text("فهرست معتبر نیست؛ دوباره تلاش کنید."),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void review(JSONObject item) throws Exception {
        final String id = item.getString("id");
        // One random token per opened detail dialog, reused for every retry of its confirm button.
        final String token = UUID.randomUUID().toString();
        detail = new OwnerUi237.Builder(owner)
                .setTitle(ArabicText.trustedText(item.getString("title")))
                .setMessage(ArabicText.trustedText(item.getString("text")
                        + "\n\nبا حذف برای همه، این خبر و اعلان آن پس از همگام‌سازی حذف می‌شود. این کار بازگردانی ندارد."))
                .setNegativeButton(OwnerUi237.text("بازگشت"), (d, w) -> load(0L))
                .setPositiveButton(OwnerUi237.text("حذف برای همه"), null)
                .show();
        protect(detail);
        // The listener is attached after show, so a tap does not auto-dismiss the dialog. It stays
        // open while the request runs and after a failure, when the button is enabled again for a
        // retry.
        detail.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (busy) return;
            busy = true;
            detail.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            new Thread(() -> {
                String error = null;
                try { AdminClient.retractArabicNews(owner, ledger, session, id, token); }
                catch (Exception e) { error = e.getMessage(); }
                final String failure = error;
                owner.runOnUiThread(() -> {
                    busy = false;
                    if (!alive()) return;
                    if (failure != null) {
                        detail.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        OwnerUi237.toast(owner, OwnerUi237.text(failure), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On success the detail closes, refresh lets the caller update its own view,
                    // and the list reloads from the newest page.
                    detail.dismiss();
                    if (refresh != null) refresh.run();
                    OwnerUi237.toast(owner, OwnerUi237.text("حذف سراسری ثبت شد؛ گوشی‌ها پس از همگام‌سازی اعمال می‌کنند."),
                            Toast.LENGTH_LONG).show();
                    load(0L);
                });
            }, "charity-admin-retract").start();
        });
    }

    /**
     * Sets closed first so that any worker still running discards its result; after this, open and
     * load do nothing.
     */
    void close() {
        closed = true;
        if (list != null) list.dismiss();
        if (detail != null) detail.dismiss();
    }
}
