/*
 * Runs the admin window that resets every Arabic text to its original mode or undoes that reset,
 * and keeps each slow step off the UI thread. open() takes the lab's text-reset slot, builds the
 * dialog and starts a status read that enables the buttons. Each button sends a prepare or publish
 * job through execute(). That method lets one worker run at a time and sends its result back to
 * the UI thread. The session counter ties every callback to one open() call, so anything that
 * finishes after close() is dropped.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The lab's "reset texts" window: shows the journal state, prepares a reset to original mode or
 * its undo, asks for confirmation, and publishes on a worker thread. It holds the lab's text-reset
 * slot from open() until close().
 */
final class UiTextResetController233 {
    /**
     * Work done on the worker thread; a thrown exception is caught and handled on the UI thread
     * instead of a result.
     */
    private interface Job<T> { T run() throws Exception; }
    private interface Done<T> { void accept(T value); }

    private final TextLaboratory lab;
    private AlertDialog dialog, confirm;
    private TextView status;
    private Button reset, undo, resume;
    /**
     * Created fresh by each open() and cleared by close(); callbacks reach it only after alive(id)
     * has passed.
     */
    private UiTextReset233 engine;
    private Thread worker;
    private boolean holding, busy;
    /**
     * Raised by both open() and close(); callbacks keep the id they were created with. For
     * example, open() sets it to 1 and close() raises it to 2, so a worker that ends later still
     * holds 1 and is ignored.
     */
    private int session;

    UiTextResetController233(TextLaboratory lab) { this.lab = lab; }

    private boolean alive(int id) {
        // Every async result must pass all of these: this controller still holds the slot, the
        // session is unchanged, and the lab is active and still the owner's current text lab.
        return holding && id == session && lab.active() && lab.owner.textLab == lab && SavedExportActions.alive(lab.owner);
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(20) gives 40.
     */
    private int dp(int v) { return Math.round(v * lab.owner.getResources().getDisplayMetrics().density); }

    void open() {
        // Quits silently when already open or when the lab refuses the slot; holding is set only
        // after beginTextReset() succeeds, so close() gives back only a slot that was really
        // taken.
        if (holding || !lab.active() || lab.owner.textLab != lab || !lab.beginTextReset()) return;
        holding = true;
        int id = ++session;
        try {
            engine = new UiTextReset233(lab);
        } catch (Exception failure) {
            // holding is already true here, so close() releases the slot even though no dialog
            // exists yet.
            close();
            OwnerUi237.toast(lab.owner, "بازیابی متن‌ها آماده نشد: " + failure.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout body = new LinearLayout(lab.owner);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setTag(UiTextWindows.SKIP);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setPadding(dp(20), dp(10), dp(20), dp(12));
        TextView help = new TextView(lab.owner);
        OwnerUi237.setText(help, "بازیابی، همهٔ متن‌های عربی، اندازه‌ها، متن برگه و آیه‌های صفحه‌ها را برای همهٔ گوشی‌ها به حالت اصلی برمی‌گرداند و حالت «متن اورجینال» را روشن می‌کند. پیش از ارسال، وضعیت فعلی ذخیره می‌شود تا بتوانید آن را برگردانید.");
        help.setGravity(Gravity.RIGHT);
        body.addView(help);
        status = new TextView(lab.owner);
        status.setPadding(0, dp(10), 0, dp(6));
        OwnerUi237.setText(status, "در حال بررسی وضعیت بازیابی…");
        body.addView(status);
        // The buttons start disabled and are enabled only by controls(), once the first status
        // read finishes.
        reset = button(body, "بازیابی همهٔ متن‌ها به حالت اصلی", () -> prepare(id, false));
        undo = button(body, "برگرداندن متن‌های پیش از بازیابی", () -> prepare(id, true));
        resume = button(body, "ادامهٔ ارسال نیمه‌تمام", () -> run(id));
        dialog = new OwnerUi237.Builder(lab.owner)
                .setTitle(OwnerUi237.text("بازیابی متن‌ها"))
                .setView(body)
                .setNegativeButton(OwnerUi237.text("بستن"), null)
                .create();
        // close() raises session before it dismisses the dialog, so a dismiss caused by close()
        // does not call close() again.
        dialog.setOnDismissListener(d -> { if (id == session) close(); });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            window.getDecorView().setTag(UiTextWindows.SKIP);
        }
        AppTypography.apply(window.getDecorView());
        refresh(id);
    }

    private Button button(LinearLayout body, String title, Runnable action) {
        Button b = new Button(lab.owner);
        b.setAllCaps(false);
        OwnerUi237.setText(b, title);
        b.setEnabled(false);
        b.setOnClickListener(v -> action.run());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each button fills the width.
        body.addView(b, new LinearLayout.LayoutParams(-1, -2));
        return b;
    }

    /** Runs one job at a time off the UI thread; results reach the UI only while this session lives. */
    private <T> void execute(int id, String message, Job<T> job, Done<T> done) { execute(id, message, job, done, true); }

    /**
     * When followUp is true, a failure is followed by one status read, so the buttons match the
     * journal again. That read passes false, so a second failure only shows its message and never
     * starts another read.
     */
    private <T> void execute(int id, String message, Job<T> job, Done<T> done, boolean followUp) {
        // Clicks made while a job runs are dropped, not queued.
        if (!alive(id) || busy) return;
        busy = true;
        OwnerUi237.setText(status, message);
        // Passing null disables all three buttons until a status comes back.
        controls(null);
        worker = new Thread(() -> {
            T result = null;
            Exception failure = null;
            try { result = job.run(); } catch (Exception e) { failure = e; }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            T value = result;
            Exception error = failure;
            lab.owner.runOnUiThread(() -> {
                if (!alive(id)) return;
                busy = false;
                if (error != null && !followUp) OwnerUi237.setText(status, error.getMessage());
                else if (error != null) {
                    String shown = error.getMessage() == null ? "کار کامل نشد؛ دوباره تلاش کنید." : error.getMessage();
                    // The buttons follow the journal again; the failure stays on screen.
                    execute(id, shown, engine::status, state -> { controls(state); OwnerUi237.setText(status, shown); }, false);
                } else done.accept(value);
            });
        }, "ui-text-reset233");
        worker.start();
    }

    private void refresh(int id) {
        // Keeps the current status text as the busy message while the journal is read again.
        execute(id, status.getText().toString(), engine::status, this::controls);
    }

    private void controls(UiTextResetPlan233.Status s) {
        boolean on = !busy && s != null;
        // A new plan may always replace a stuck one; an unfinished reset keeps its pre-reset snapshot.
        reset.setEnabled(on);
        undo.setEnabled(on && s.undoAvailable());
        resume.setEnabled(on && s.pending());
        if (s == null || busy) return;
        // Checks run in this order: a changed baseline first, then an unfinished plan with its
        // counts (a reset with 3 of 10 done shows those two numbers), then a finished reset, a
        // finished undo, and last no journal at all.
        OwnerUi237.setText(status, !s.baselineMatches ? "متن‌های اصلی برنامه تغییر کرده‌اند؛ برگرداندن بازیابی قبلی ممکن نیست."
                : s.pending() ? ("reset".equals(s.kind) ? "بازیابی" : "برگرداندن") + " نیمه‌تمام است: " + s.done + " از " + s.total + " ارسال شده."
                : "reset".equals(s.kind) ? "آخرین بازیابی کامل شده است و می‌توانید آن را برگردانید."
                : "undo".equals(s.kind) ? "متن‌های پیش از بازیابی برگردانده شده‌اند."
                : "هنوز بازیابی‌ای انجام نشده است.");
    }

    private void prepare(int id, boolean reverse) {
        execute(id, "در حال دریافت فهرست کامل متن‌ها از سرور…", () -> {
            boolean pending = reverse ? engine.prepareUndo() : engine.prepareReset();
            // null means prepare wrote no plan because every target already matches the live
            // value.
            return pending ? engine.status() : null;
        }, s -> {
            if (s == null) {
                OwnerUi237.setText(status, "چیزی برای تغییر نیست؛ متن‌ها همین حالا در وضعیت خواسته‌شده‌اند.");
                // Reads the status again so the buttons are enabled after the no-op.
                refresh(id);
                return;
            }
            confirm = new OwnerUi237.Builder(lab.owner)
                    .setTitle(OwnerUi237.text(reverse ? "برگرداندن متن‌ها" : "بازیابی متن‌ها"))
                    .setMessage(OwnerUi237.text((s.total - s.done) + " متن و تنظیم برای همهٔ گوشی‌ها تغییر می‌کند. ادامه می‌دهید؟"))
                    .setPositiveButton(OwnerUi237.text("ارسال"), (d, w) -> run(id))
                    .setNegativeButton(OwnerUi237.text("انصراف"), (d, w) -> refresh(id))
                    .create();
            confirm.show();
            if (confirm.getWindow() != null) {
                confirm.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                confirm.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
            }
        });
    }

    private void run(int id) {
        execute(id, "در حال ارسال…", () -> {
            // The engine reports progress from the worker thread, so each step is posted to the UI
            // thread and checked against the session first.
            engine.run(true, (done, total) -> lab.owner.runOnUiThread(() -> {
                if (alive(id)) OwnerUi237.setText(status, "ارسال شد: " + done + " از " + total);
            }));
            return engine.status();
        }, s -> {
            controls(s);
            lab.owner.render();
            android.widget.Toast.makeText(lab.owner, OwnerUi237.text("ثبت شد؛ گوشی‌ها پس از دریافت، متن‌های تازه را نشان می‌دهند."),
                    android.widget.Toast.LENGTH_LONG).show();
        });
    }

    /** Idempotent: stops the worker, closes the windows and gives the lab its reset slot back. */
    void close() {
        // Raising session first makes every pending callback and the dismiss listener do nothing.
        session++;
        if (worker != null) worker.interrupt();
        worker = null;
        busy = false;
        if (confirm != null) confirm.dismiss();
        confirm = null;
        // The field is cleared before dismiss(), so anything that runs during the dismiss finds no
        // dialog.
        AlertDialog open = dialog;
        dialog = null;
        if (open != null && open.isShowing()) open.dismiss();
        engine = null;
        // endTextReset() is called once for each successful beginTextReset().
        if (holding) {
            holding = false;
            lab.endTextReset();
        }
    }
}
