/*
 * Builds a dialog for writing Arabic-edition news, previews it in a confirmation dialog, publishes
 * it through AdminClient on a worker thread, and pages through or retracts earlier items in a
 * separate history dialog. show() opens the panel only after lab.beginTextReset() succeeds, and
 * close() is the single exit that releases it with endTextReset(). Every network call runs on its
 * own short-lived thread and reports back through runOnUiThread, where one busy flag keeps
 * operations from overlapping and controls() works out again which widgets are enabled. A check
 * once per second closes everything as soon as the lab, the activity or the panel stops being
 * usable.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog for writing, publishing, listing and retracting news for the Arabic edition.
 */
final class ArabicNewsPanel {
    private final TextLaboratory lab;
    private final Activity owner;
    private final Ledger ledger;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * History item ids already rendered in the current history dialog, so a page that repeats an
     * id does not add a second row; openHistory() resets it.
     */
    private final Set<String> ids = new HashSet<>();
    /**
     * Retract command id per news id, kept across failed attempts so a retry of the same deletion
     * reuses its id; an entry is dropped only after the server confirms.
     */
    private final Map<String, String> deleteCommands = new HashMap<>();

    private AlertDialog dialog;
    private AlertDialog review;
    private AlertDialog history;
    private EditText title;
    private EditText body;
    private CheckBox alarm;
    private SeekBar level;
    private OptionalDraftTranslation237 titleTranslation;
    private OptionalDraftTranslation237 bodyTranslation;
    private LinearLayout historyRows;
    private Button submit;
    private Button more;
    private TextView status;
    /**
     * Command id and serialized payload of the last publish attempt that has not been confirmed;
     * together they let an unchanged retry reuse the same id.
     */
    private String pendingCommand;
    private String pendingPayload;
    /**
     * History paging cursor sent with the next request; 0 means the first page is wanted, and a 0
     * returned by the server means no older items remain.
     */
    private long before;
    /**
     * Single flag shared by publish, history loading and retraction, set and cleared only on the
     * UI thread, so at most one of those requests is in flight.
     */
    private boolean busy;
    private boolean closed;

    private ArabicNewsPanel(TextLaboratory lab) {
        this.lab = lab;
        this.owner = lab.owner;
        this.ledger = lab.owner.inboxLedger();
    }

    /**
     * Refuses to open unless the lab is active, is still the owner's current lab and grants
     * beginTextReset(); if building the UI throws, close() still runs so the reset is ended before
     * the exception propagates.
     */
    static void show(TextLaboratory lab) {
        if (lab == null || !lab.active() || lab.owner.textLab != lab || !lab.beginTextReset()) return;
        ArabicNewsPanel panel = new ArabicNewsPanel(lab);
        try {
            panel.open();
        } catch (RuntimeException e) {
            panel.close();
            throw e;
        }
    }

    /**
     * The panel counts as usable only while it is not closed, the lab stays active and current,
     * and the activity is neither finishing nor destroyed; callbacks check this before touching
     * views.
     */
    private boolean available() {
        return !closed && lab.active() && lab.owner.textLab == lab &&
                !owner.isFinishing() && !owner.isDestroyed();
    }

    private void open() {
        LinearLayout column = AdminNewsChrome.column(owner, "arabic-news-panel", 14);
        column.setTag(UiTextWindows.SKIP);
        column.setBackgroundColor(0xFFFCFDF9);
        AdminNewsChrome.heading(column, "اخبار عربی",
                "این بخش فقط برای برنامهٔ عربی است؛ خبرهای نسخهٔ فارسی تغییر نمی‌کنند. متن عربی را خودتان بنویسید.",
                false);

        title = new EditText(owner);
        OwnerUi237.setText(title, "أخبار الاستعداد للتحرّك");
        title.setSingleLine(true);
        title.setSaveEnabled(false);
        title.setTag("arabic-news-title");
        AdminNewsChrome.input(title, "عنوان عربی", true);
        AdminNewsChrome.add(column, title, 14);
        AdminNewsChrome.add(column,
                AdminNewsChrome.text(owner, "ترجمهٔ اختیاری عنوان", 12, 0xFF526776, false), 6);
        titleTranslation = AdminNewsChrome.translation(owner, title, this::available, 120);
        AdminNewsChrome.add(column, titleTranslation, 4);

        body = new EditText(owner);
        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setMinLines(5);
        body.setSaveEnabled(false);
        body.setTag("arabic-news-body");
        AdminNewsChrome.input(body, "متن خبر را به عربی اینجا بنویسید…", false);
        AdminNewsChrome.add(column, body, 10);
        AdminNewsChrome.add(column,
                AdminNewsChrome.text(owner, "ترجمهٔ اختیاری متن", 12, 0xFF526776, false), 6);
        bodyTranslation = AdminNewsChrome.translation(owner, body, this::available, 12000);
        AdminNewsChrome.add(column, bodyTranslation, 4);

        alarm = new CheckBox(owner);
        OwnerUi237.setText(alarm, "ارسال همراه با آژیر");
        alarm.setTag("arabic-news-alarm");
        AdminNewsChrome.alarm(alarm);
        AdminNewsChrome.add(column, alarm, 10);
        TextView volume = AdminNewsChrome.text(owner, "شدت آژیر: ۶۰٪", 13, 0xFF526776, false);
        AdminNewsChrome.add(column, volume, 3);
        // Progress 0..4 maps to loudness 1..5 and to a label of (progress + 1) * 20 percent, so
        // the default progress 2 gives loudness 3 and the 60% shown in the initial label.
        level = new SeekBar(owner);
        level.setMax(4);
        level.setProgress(2);
        // The slider starts disabled because the alarm box starts unchecked; the checkbox listener
        // below enables it only while the alarm is on and nothing is busy.
        level.setEnabled(false);
        AdminNewsChrome.volume(level);
        AdminNewsChrome.add(column, level, 0);
        level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                OwnerUi237.setText(volume, "شدت آژیر: " + (progress + 1) * 20 + "٪");
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        alarm.setOnCheckedChangeListener((button, checked) ->
                level.setEnabled(checked && !busy));

        Button historyButton = new Button(owner);
        OwnerUi237.setText(historyButton, "سابقه و حذف اخبار عربی");
        historyButton.setTag("arabic-news-history");
        AdminNewsChrome.button(historyButton, false);
        // Ignored while a request is running, so the history dialog cannot be rebuilt under an
        // in-flight load or deletion.
        historyButton.setOnClickListener(v -> { if (!busy) openHistory(); });
        AdminNewsChrome.add(column, historyButton, 12);

        status = AdminNewsChrome.text(owner,
                "ثبت فقط با تأیید امضاشدهٔ سرور موفق اعلام می‌شود. اگر نشست پایان یافت، متن را نگه دارید و دوباره وارد آزمایشگاه شوید.",
                12, 0xFF526776, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AdminNewsChrome.add(column, status, 12);

        dialog = new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text("مدیریت اخبار عربی"))
                .setView(AdminNewsChrome.scroll(owner, column, "arabic-news-scroll"))
                .setNegativeButton(OwnerUi237.text("بستن"), (d, w) -> close())
                .setPositiveButton(OwnerUi237.text("بررسی و ارسال"), null)
                .create();
        dialog.setOnCancelListener(d -> close());
        dialog.show();
        // FLAG_SECURE is set on the window after show(), which keeps the draft out of screenshots
        // and the recent-apps preview.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(dialog);
        submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.setOnClickListener(v -> review());
        // Starts the expiry loop, which then reposts itself every second until close() removes it.
        handler.post(expiry);
    }

    /**
     * Recomputes every enabled state from busy and available(); the null checks let it run before
     * the history dialog, and therefore the more button, has been built.
     */
    private void controls() {
        if (titleTranslation != null) titleTranslation.setEditorEnabled(!busy && available());
        if (bodyTranslation != null) bodyTranslation.setEditorEnabled(!busy && available());
        if (submit != null) submit.setEnabled(!busy && available());
        if (title != null) title.setEnabled(!busy);
        if (body != null) body.setEnabled(!busy);
        if (alarm != null) alarm.setEnabled(!busy);
        if (level != null) level.setEnabled(!busy && alarm.isChecked());
        if (more != null) more.setEnabled(!busy && available());
    }

    /**
     * Reads and trims both fields at review time and passes that snapshot to publish(), so edits
     * made while the confirmation is open do not change what is sent.
     */
    private void review() {
        if (!available() || busy || !translationReady()) return;
        String spoken = title.getText().toString().trim();
        String text = body.getText().toString().trim();
        try {
            CharityAnnouncements.validateText(spoken, text);
        } catch (Exception e) {
            // A validation failure only shows the exception message in the status line; no
            // confirmation dialog is opened.
            OwnerUi237.setText(status, e.getMessage());
            return;
        }
        boolean withAlarm = alarm.isChecked();
        // SeekBar progress is zero-based while loudness starts at 1, matching the percentage
        // label.
        int loudness = level.getProgress() + 1;
        // Dismisses a confirmation left over from an earlier review so only one can confirm at a
        // time.
        if (review != null) review.dismiss();
        review = new OwnerUi237.Builder(owner)
                .setTitle(ArabicText.trustedText(spoken))
                .setMessage(ArabicText.trustedText(text +
                        (withAlarm ? "\n\nاین خبر برای نسخهٔ عربی همراه با آژیر ارسال می‌شود." :
                                "\n\nاین خبر فقط برای نسخهٔ عربی است.")))
                .setNegativeButton(OwnerUi237.text("بازگشت"), null)
                .setPositiveButton(OwnerUi237.text("تأیید و ارسال"),
                        (d, w) -> publish(spoken, text, withAlarm, loudness))
                .show();
        review.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(review);
    }

    private boolean translationReady() {
        return (titleTranslation == null || titleTranslation.readyToPublish()) &&
                (bodyTranslation == null || bodyTranslation.readyToPublish());
    }

    private void publish(String spoken, String text, boolean withAlarm, int loudness) {
        // Checked again because the confirmation can be accepted after the panel expired, another
        // request started, or a translation stopped being ready.
        if (!available() || busy || !translationReady()) return;
        String payload;
        try {
            payload = Ledger.obj(
                    "title", spoken,
                    "text", text,
                    "alert", withAlarm,
                    "level", loudness).toString();
        } catch (Exception e) {
            // If the payload cannot be built, nothing is sent and the panel stays idle without a
            // status message.
            return;
        }
        // A new command id only when the content changed, so retries of the same news stay idempotent.
        if (!payload.equals(pendingPayload)) {
            pendingPayload = payload;
            pendingCommand = UUID.randomUUID().toString();
        }
        // Copied into a local so the worker thread sends a fixed id even if pendingCommand changes
        // before it runs.
        String command = pendingCommand;
        busy = true;
        OwnerUi237.setText(status, "در حال دریافت تأیید ثبت خبر عربی…");
        controls();
        new Thread(() -> {
            Exception failure = null;
            try {
                AdminClient.publishArabicNews(owner.getApplicationContext(), ledger, lab.session,
                        spoken, text, withAlarm, loudness, command);
            } catch (Exception e) { failure = e; }
            Exception result = failure;
            owner.runOnUiThread(() -> {
                // busy is cleared before the availability check, so the flag does not stay set
                // when the result arrives after the panel has closed.
                busy = false;
                if (!available()) return;
                controls();
                if (result != null) {
                    OwnerUi237.setText(status,
                            "ثبت تأیید نشد؛ متن شما حفظ شده است. " + result.getMessage());
                    OwnerUi237.setText(submit, "بررسی نتیجه و تلاش دوباره");
                } else {
                    // Only a confirmed publish forgets the pending id and clears the body; the
                    // title stays for the next item, and after a failure everything is kept so the
                    // retry carries the same command id.
                    pendingCommand = null;
                    pendingPayload = null;
                    OwnerUi237.setText(body, "");
                    OwnerUi237.setText(status,
                            "ثبت خبر عربی تأیید شد. گوشی‌های نسخهٔ عربی پس از دریافت آن را نمایش می‌دهند.");
                    OwnerUi237.setText(submit, "بررسی و ارسال");
                }
            });
        }, "arabic-news-publish").start();
    }

    private void openHistory() {
        if (!available() || busy) return;
        // Each opening starts over: the old dialog is dismissed and the id set and cursor are
        // reset, so the list is fetched again from the newest page.
        if (history != null) history.dismiss();
        ids.clear();
        before = 0L;
        LinearLayout column = AdminNewsChrome.column(owner, "arabic-news-history-list", 12);
        historyRows = AdminNewsChrome.column(owner, "arabic-news-history-rows", 0);
        AdminNewsChrome.add(column, historyRows, 0);
        // A new more button replaces any earlier one, which is why controls() enables it only
        // while a history dialog exists.
        more = new Button(owner);
        OwnerUi237.setText(more, "دریافت سابقهٔ اخبار عربی");
        AdminNewsChrome.button(more, false);
        more.setOnClickListener(v -> loadHistory());
        AdminNewsChrome.add(column, more, 12);
        history = new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text("سابقهٔ اخبار عربی"))
                .setView(AdminNewsChrome.scroll(owner, column, "arabic-news-history-scroll"))
                .setNegativeButton(OwnerUi237.text("بستن"), null)
                .show();
        history.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(history);
        loadHistory();
    }

    private void loadHistory() {
        // Loading is skipped once the history dialog has been dismissed, because rows are appended
        // to views owned by it.
        if (!available() || busy || history == null || !history.isShowing()) return;
        busy = true;
        controls();
        // The cursor used for this request is kept so the reply can be checked for progress.
        long startingCursor = before;
        new Thread(() -> {
            Exception failure = null;
            JSONObject response = null;
            try {
                response = AdminClient.arabicNewsHistory(owner.getApplicationContext(), ledger,
                        lab.session, startingCursor);
            } catch (Exception e) { failure = e; }
            JSONObject page = response;
            Exception result = failure;
            owner.runOnUiThread(() -> {
                busy = false;
                // A reply that arrives after the history dialog closed is dropped, and before is
                // not advanced.
                if (!available() || history == null || !history.isShowing()) return;
                controls();
                if (result != null) {
                    OwnerUi237.setText(more, "دریافت کامل نشد؛ دوباره تلاش کنید");
                    OwnerUi237.setText(status, result.getMessage());
                    return;
                }
                try {
                    JSONArray items = page.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String id = item.getString("id");
                        // Duplicate ids across pages are skipped, so an overlapping page adds only
                        // the rows not seen yet.
                        if (!ids.add(id)) continue;
                        LinearLayout row = AdminNewsChrome.card(owner, "arabic-news-row", false);
                        TextView heading = AdminNewsChrome.text(owner, "", 17, 0xFF0B1424, true);
                        ArabicText.raw(heading, item.getString("title"));
                        AdminNewsChrome.add(row, heading, 0);
                        TextView archivedText = AdminNewsChrome.text(owner, "", 12, 0xFF526776, false);
                        ArabicText.raw(archivedText, item.getString("text"));
                        AdminNewsChrome.add(row, archivedText, 6);
                        AdminNewsChrome.add(row,
                                AdminNewsChrome.text(owner,
                                        DateFormat.getDateTimeInstance().format(new Date(item.getLong("time"))),
                                        11, 0xFF526776, false), 6);
                        Button remove = new Button(owner);
                        OwnerUi237.setText(remove, "حذف این خبر عربی برای همه");
                        AdminNewsChrome.button(remove, false);
                        // The row is passed along so a confirmed deletion can remove exactly this
                        // card from the list.
                        remove.setOnClickListener(v -> confirmDelete(id, row));
                        AdminNewsChrome.add(row, remove, 9);
                        AdminNewsChrome.add(historyRows, row, 10);
                    }
                    // Example: the first request uses cursor 0 and the reply's next is 500, so the
                    // button offers older items; a following reply with next 500 again trips the
                    // check below, while next 0 ends paging.
                    before = page.getLong("next");
                    OwnerUi237.setText(more,
                            items.length() == 0 && ids.isEmpty() ? "هنوز خبری برای نسخهٔ عربی ثبت نشده است." :
                            (before == 0 ? "پایان سابقه" : "دریافت خبرهای قدیمی‌تر"));
                    more.setEnabled(before != 0);
                    if (before != 0 && before == startingCursor) {
                        // A nonzero cursor that did not move would repeat the same page forever,
                        // so it is treated like an invalid reply.
                        throw new Exception("نشانگر سابقه پیش نرفت.");
                    }
                } catch (Exception parseFailure) {
                    // On any parse error the button is disabled; rows added before the error stay
                    // visible and their ids stay in the set.
                    more.setEnabled(false);
                    OwnerUi237.setText(status, "پاسخ سابقه معتبر نیست؛ صفحه را دوباره باز کنید.");
                }
            });
        }, "arabic-news-history").start();
    }

    private void confirmDelete(String id, View row) {
        if (!available() || busy) return;
        new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text("حذف خبر عربی"))
                .setMessage(OwnerUi237.text("این خبر و اعلان آن پس از همگام‌سازی از نسخهٔ عربی حذف می‌شود. این کار بازگردانی ندارد."))
                .setNegativeButton(OwnerUi237.text("بازگشت"), null)
                .setPositiveButton(OwnerUi237.text("حذف برای همه"),
                        (d, w) -> remove(id, row))
                .show();
    }

    private void remove(String id, View row) {
        if (!available() || busy) return;
        // Reuses the command id from an earlier failed attempt for this news id, so retries of one
        // deletion share an id.
        String command = deleteCommands.get(id);
        if (command == null) {
            command = UUID.randomUUID().toString();
            deleteCommands.put(id, command);
        }
        busy = true;
        controls();
        String retractCommand = command;
        new Thread(() -> {
            Exception failure = null;
            try {
                AdminClient.retractArabicNews(owner.getApplicationContext(), ledger, lab.session,
                        id, retractCommand);
            } catch (Exception e) { failure = e; }
            Exception result = failure;
            owner.runOnUiThread(() -> {
                busy = false;
                if (!available()) return;
                controls();
                if (result != null) {
                    OwnerUi237.setText(status, "حذف تأیید نشد؛ دوباره تلاش کنید. " + result.getMessage());
                    return;
                }
                deleteCommands.remove(id);
                // The row is removed only if it is still attached, since the history dialog may
                // have been rebuilt meanwhile.
                if (row.getParent() instanceof ViewGroup) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
                OwnerUi237.setText(status, "حذف خبر عربی تأیید شد؛ پس از همگام‌سازی اعمال می‌شود.");
            });
        }, "arabic-news-retract").start();
    }

    /**
     * Idempotent through the closed flag, because cancel, the negative button, a failed open and
     * the expiry check can all call it; it ends with endTextReset() to pair with the
     * beginTextReset() in show().
     */
    private void close() {
        if (closed) return;
        closed = true;
        if (titleTranslation != null) titleTranslation.close();
        if (bodyTranslation != null) bodyTranslation.close();
        handler.removeCallbacks(expiry);
        if (review != null) review.dismiss();
        if (history != null) history.dismiss();
        if (dialog != null) dialog.dismiss();
        lab.endTextReset();
    }

    /**
     * Checks once per second and closes the panel and its dialogs as soon as available() turns
     * false, for example when the activity finishes or the lab is replaced.
     */
    private final Runnable expiry = new Runnable() {
        public void run() {
            if (!available()) {
                close();
                return;
            }
            handler.postDelayed(this, 1_000);
        }
    };
}
