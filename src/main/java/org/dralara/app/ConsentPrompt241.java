/*
 * Shows a modal choice over MainActivity that asks an eligible user to accept or decline, and asks
 * again one interval after a dismissal that left no recorded decision. tick() drives the cycle on
 * a main-looper handler. It reads participation state and closes an open dialog once nothing is
 * pending. It waits out nextAt, then shows the dialog only when ordinaryReady() finds no competing
 * UI. show() builds the view tree and a dismiss listener that sets nextAt and posts tick again.
 * choose() runs the accept or decline action, then re-reads state before marking the prompt
 * resolved. Previews from the lab path reuse the layout but never record or schedule, and close()
 * stops everything permanently.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Foreground prompt asking eligible users to join; asks again a minute after an undecided dismissal. */
final class ConsentPrompt241 {
    /**
     * Milliseconds on the elapsedRealtime clock between an undecided dismissal and the next
     * automatic ask; afterDismiss adds it to the dismissal time.
     */
    static final long INTERVAL = 60_000L;
    static final String TITLE = "آیا می‌خواهید به افراد آمادهٔ حرکت بپیوندید؟";
    static final String BODY = "دو مأموریت شما ثبت شده‌اند. انتخاب با شماست؛ فقط با زدن «می‌پیوندم» به شمار افراد آمادهٔ حرکت اضافه می‌شوید و اخبار این بخش برایتان باز می‌شود.";
    static final String MONEY = "همراهی مالی فقط ثبت نیت است؛ هیچ پولی در برنامه پرداخت نمی‌شود و مبلغ نزد خودتان می‌ماند.";
    static final String ACCEPT = "می‌پیوندم";
    static final String DECLINE = "نمی‌پیوندم؛ فقط همراهی مالی می‌کنم";
    static final String REMINDER = "اگر بدون انتخاب ببندید، یک دقیقهٔ دیگر دوباره می‌پرسیم.";

    /**
     * Callback allowed to throw checked exceptions; choose() catches whatever it throws and shows
     * the message in the error line.
     */
    interface Action { void run() throws Exception; }

    final MainActivity owner;
    final Action accept;
    final Action decline;
    /**
     * Handler on the main looper, so tick runs on the UI thread that owns the dialog; wake is one
     * stored Runnable, so a single removeCallbacks cancels any pending repost.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable wake = () -> tick();
    AlertDialog dialog;
    TextView close;
    TextView yes;
    TextView no;
    TextView error;
    /**
     * Due time on the elapsedRealtime clock; it starts at zero, so remaining() returns 0 and the
     * first tick may show the prompt at once.
     */
    long nextAt;
    /**
     * True only while choose() runs an action; the close button and tick both refrain from
     * dismissing during that window.
     */
    boolean busy;
    /**
     * Set when a dismissal follows a recorded or no-longer-pending decision, so the dismiss
     * listener does not schedule another ask.
     */
    boolean resolved;
    boolean preview;
    boolean lockedPreview;
    /**
     * Once set by close() it is never cleared, and tick, request, sample, show's listener and
     * choose all stop acting.
     */
    boolean closed;

    ConsentPrompt241(MainActivity owner, Action accept, Action decline) {
        this.owner = owner;
        this.accept = accept;
        this.decline = decline;
    }

    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    private IndividualParticipation.State state() {
        return IndividualParticipation.state(owner, owner.ledger);
    }

    /**
     * Returns true only when the activity is foregrounded, initialized, focused and not finishing,
     * and no lab, admin panel, blocking update, invitation or join flow, urgent popup, focused
     * EditText or listed dialog is active; notification access must also be enabled.
     */
    private boolean ordinaryReady() {
        if (closed || !owner.foregroundActive || !owner.initialized || owner.demoMode
            || owner.isFinishing() || owner.isDestroyed() || !owner.hasWindowFocus()
            || owner.textLab != null
            || owner.adminPanel != null && owner.adminPanel.isOpen()
            || owner.requiredUpdate != null && owner.requiredUpdate.blocks()
            || !NotificationAccess.enabled(owner)
            || owner.personalInvitationBusy || owner.automaticJoinRunning
            || owner.urgentPopup != null && owner.urgentPopup.isShowing()) {
            return false;
        }
        if (owner.page != null && owner.page.findFocus() instanceof EditText) return false;
        // detailsDialog is in this list, and show() stores the prompt there, so while the prompt
        // is up any other flow that checks detailsDialog sees a dialog showing.
        AlertDialog[] dialogs = {owner.workflowDialog, owner.detailsDialog,
            owner.inputDialog, owner.qrDialog, owner.newsHistoryDialog,
            owner.notificationGateDialog, owner.voterStatusDialog};
        for (AlertDialog candidate : dialogs) {
            if (candidate != null && candidate.isShowing()) return false;
        }
        return owner.bluetoothReminder == null || owner.bluetoothReminder.dialog == null
            || !owner.bluetoothReminder.dialog.isShowing();
    }

    /** Re-evaluate without resetting the sixty-second due time. */
    void tick() {
        // Cancelling first guarantees at most one pending wake, whichever return path is taken
        // below.
        handler.removeCallbacks(wake);
        if (closed || preview) return;
        final IndividualParticipation.State state;
        try {
            state = state();
        } catch (final RuntimeException ignored) {
            return;
        }
        // If the user became ineligible, joined or declined, an open dialog is closed as resolved
        // so nothing re-asks; this is skipped while busy because choose() dismisses on its own.
        if (!pending(JourneyHub221.eligible(state), state.readyJoined,
            state.readyDecisionDeclined)) {
            if (dialog != null && !busy) {
                resolved = true;
                dialog.dismiss();
            }
            return;
        }
        if (dialog != null || !owner.foregroundActive) return;
        // Example: a dismissal at 10_000 ms sets nextAt to 70_000, so a tick at 25_000 gets 45_000
        // and reposts wake for then.
        final long remaining = remaining(
            SystemClock.elapsedRealtime(), nextAt);
        if (remaining > 0L) {
            handler.postDelayed(wake, remaining);
            return;
        }
        // If the UI is not ready at the due time, nothing is posted, so the next attempt depends
        // on another tick call.
        if (ordinaryReady()) show(false);
    }

    /**
     * Explicit request ignores nextAt and the declined flag: eligibility and not having joined are
     * enough, so a user who declined can be shown the prompt again. Returns true only when the
     * dialog was shown.
     */
    boolean request() {
        if (dialog != null) return false;
        if (closed || !ordinaryReady()) return false;
        final IndividualParticipation.State state;
        try {
            state = state();
        } catch (final RuntimeException ignored) {
            return false;
        }
        if (!JourneyHub221.eligible(state) || state.readyJoined) return false;
        show(false);
        return true;
    }

    void showPreview() { sample(false); }

    void showLockedPreview() { sample(true); }

    private void sample(final boolean locked) {
        // Requires an active lab owned by this activity, which ordinaryReady() rejects, so
        // previews and ordinary prompts never compete for the same conditions.
        if (closed || dialog != null || owner.textLab == null || !owner.textLab.active()
            || owner.textLab.owner != owner || owner.isFinishing()
            || owner.isDestroyed()) {
            return;
        }
        lockedPreview = locked;
        show(true);
    }

    private int dp(final float value) {
        // Converts density-independent units to pixels, rounded; for example 48 at density 2.0
        // gives 96.
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    private TextView text(final String value, final int size, final int color,
                          final boolean bold) {
        final TextView view = new TextView(owner);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(owner, bold));
        view.setGravity(Gravity.CENTER);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setIncludeFontPadding(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(dp(2), 1.15f);
        CommunityTheme.preserveColors(view);
        return view;
    }

    private LinearLayout.LayoutParams row(final int topDp) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * The affirmative style uses 19sp dark text on a light plate and the other style uses 14sp
     * light text on a dark plate; both share the 52dp minimum height.
     */
    private TextView button(final String labelText, final boolean affirmative,
                            final Runnable action) {
        final TextView button = text(labelText, affirmative ? 19 : 14,
            affirmative ? 0xFF102F29 : 0xFFD4E6F4, true);
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(14), dp(13), dp(14), dp(13));
        button.setBackground(CommunityWorkflowChrome.plate(owner,
            affirmative ? 0xFFC6F5DE : 0xFF203A51,
            affirmative ? 0xFF8BC9B0 : 0xFF506D83, 19));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(ignored -> action.run());
        JourneyMotion203.press(button);
        return button;
    }

    private void show(final boolean previewMode) {
        // Guards against a second dialog; the flags are reset here because each showing starts
        // undecided.
        if (dialog != null) return;
        preview = previewMode;
        resolved = false;
        busy = false;
        final LinearLayout page = new LinearLayout(owner);
        page.setTag("readiness-choice241");
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setPadding(dp(21), dp(14), dp(21), dp(22));
        page.setBackground(CommunityWorkflowChrome.plate(owner, 0xFF142C40, 0xFF5B8195, 28));
        CommunityTheme.preserveDesign(page);

        final LinearLayout head = new LinearLayout(owner);
        head.setGravity(Gravity.LEFT);
        close = text("×", 27, 0xFFCCDDE7, false);
        close.setContentDescription("بستن بدون انتخاب");
        close.setTag(UiTextWindows.SKIP);
        close.setMinimumWidth(dp(48));
        close.setMinimumHeight(dp(48));
        close.setClickable(true);
        close.setFocusable(true);
        // Dismissing here is an undecided close, so the listener schedules the next ask; it is
        // ignored while an action runs.
        close.setOnClickListener(ignored -> {
            if (!busy && dialog != null) dialog.dismiss();
        });
        head.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        page.addView(head, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A locked preview swaps in different title and body text and leaves out the decline
        // button, so accept is the only choice.
        final TextView header = text(preview && lockedPreview
            ? "خبر جدیدی وجود دارد" : TITLE, 22, 0xFFF1F7FA, true);
        header.setTag("readiness-choice241-title");
        page.addView(header, row(2));
        final TextView body = text(preview && lockedPreview
            ? "شما به افراد آمادهٔ حرکت نپیوسته‌اید و هنوز نمی‌توانید اخبار این بخش را ببینید. برای مشاهدهٔ خبر، پس از انجام دو مأموریت، «می‌پیوندم» را بزنید." : BODY,
            15, 0xFFD7E5EF, false);
        body.setTag("readiness-choice241-body");
        page.addView(body, row(14));

        yes = button(ACCEPT, true, () -> choose(true));
        yes.setTag("readiness-choice241-accept");
        page.addView(yes, row(21));
        final TextView acceptance = yes;
        // A 1.5 s loop; alpha is 0.72 plus 0.28 times the pulse and scale is 0.98 plus 0.02 times
        // it, so a pulse of 1 gives full opacity and full size.
        new CommunityMotion(acceptance, 1_500L, progress -> {
            final float pulse = JourneyHub221.pulseStrength(progress);
            acceptance.setAlpha(0.72f + pulse * 0.28f);
            final float mark = 0.98f + pulse * 0.02f;
            acceptance.setScaleX(mark);
            acceptance.setScaleY(mark);
        });
        no = button(DECLINE, false, () -> choose(false));
        no.setTag("readiness-choice241-decline");
        if (!(preview && lockedPreview)) page.addView(no, row(11));

        final TextView warning = text(MONEY, 12, 0xFFC2D6E4, false);
        warning.setTag("readiness-choice241-money");
        page.addView(warning, row(12));
        final TextView reminder = text(REMINDER, 11, 0xFF9AB5C9, false);
        reminder.setTag("readiness-choice241-reminder");
        page.addView(reminder, row(12));

        // Stays hidden until choose() fails and puts the exception text here.
        error = text("", 13, 0xFFFFC6CC, true);
        error.setTag("readiness-choice241-error");
        error.setVisibility(View.GONE);
        page.addView(error, row(10));

        final ScrollView scroll = new ScrollView(owner);
        scroll.setFillViewport(false);
        scroll.addView(page, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final AlertDialog modal = new UiTextDialogBuilder(owner).setView(scroll).create();
        dialog = modal;
        // The listener clears these references only if they still point at this modal, so a newer
        // dialog is never cleared by an older one.
        owner.detailsDialog = modal;
        modal.setCanceledOnTouchOutside(true);
        // Any unresolved, non-preview dismissal (close button, outside touch, pause) sets nextAt
        // and posts wake after INTERVAL while the activity is foregrounded.
        modal.setOnDismissListener(ignored -> {
            if (owner.detailsDialog == modal) owner.detailsDialog = null;
            if (dialog == modal) dialog = null;
            handler.removeCallbacks(wake);
            if (!preview && !resolved) {
                nextAt = afterDismiss(SystemClock.elapsedRealtime());
                if (!closed && owner.foregroundActive) handler.postDelayed(wake, INTERVAL);
            }
        });
        if (previewMode && modal.getWindow() != null) {
            // Block screenshots of lab previews.
            modal.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        modal.show();
        final Window window = modal.getWindow();
        if (window != null) {
            // A transparent window background leaves only the page's own background drawable
            // visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            UiTextWindows.attach(owner, window);
        }
        UiTextWindows.apply(page);
    }

    private void choose(final boolean acceptParticipation) {
        if (dialog == null || busy || closed) return;
        if (preview) {
            // Previews never record a choice.
            OwnerUi237.toast(owner,
                "این فقط پیش‌نمایش آزمایشگاه است؛ انتخاب شما و شمارش افراد تغییر نمی‌کند.", 0).show();
            return;
        }
        // These conditions end the call silently, with no error text and the buttons left as they
        // were.
        if (owner.textLab != null || !owner.foregroundActive || owner.demoMode
            || owner.isFinishing() || owner.isDestroyed()) return;
        // Disabling all three controls blocks double taps and closing while the action runs.
        busy = true;
        yes.setEnabled(false);
        no.setEnabled(false);
        close.setEnabled(false);
        error.setVisibility(View.GONE);
        try {
            final IndividualParticipation.State before = state();
            if (!JourneyHub221.eligible(before)) {
                throw new IllegalStateException("ابتدا دو مأموریت چاپ فراخوان و ثبت نیت را انجام دهید.");
            }
            // If the user already joined, no action runs; the check below then passes for either
            // button, because readyJoined counts for both.
            if (!before.readyJoined) {
                final Action action = acceptParticipation ? accept : decline;
                if (action == null) {
                    throw new IllegalStateException("ثبت انتخاب آماده نیست؛ دوباره تلاش کنید.");
                }
                action.run();
            }
            final IndividualParticipation.State after = state();
            // Decline counts as applied when the user ended up joined or declined; accept needs
            // readyJoined.
            final boolean applied = acceptParticipation ? after.readyJoined
                : after.readyJoined || after.readyDecisionDeclined;
            if (!applied) {
                throw new IllegalStateException("انتخاب هنوز ثبت نشده است؛ دوباره تلاش کنید.");
            }
            resolved = true;
            handler.removeCallbacks(wake);
            if (dialog != null) dialog.dismiss();
        } catch (final Exception exception) {
            // Any failure, including a state read that throws, shows its message; an exception
            // without a message falls back to a generic retry text and the controls are
            // re-enabled.
            error.setText(exception.getMessage() == null
                ? "ثبت انتخاب انجام نشد؛ دوباره تلاش کنید." : exception.getMessage());
            UiTextWindows.apply(error);
            error.setVisibility(View.VISIBLE);
            yes.setEnabled(true);
            no.setEnabled(true);
            close.setEnabled(true);
        } finally {
            // Runs on both paths; on success the dismissal already happened inside try with busy
            // still true.
            busy = false;
        }
    }

    void pause() {
        // Unlike close(), closed stays false, and the dismissal goes through the listener, which
        // may set a new nextAt.
        handler.removeCallbacks(wake);
        if (dialog != null) dialog.dismiss();
    }

    void close() {
        closed = true;
        handler.removeCallbacks(wake);
        if (dialog != null) dialog.dismiss();
    }

    static boolean pending(final boolean eligible, final boolean joined,
                           final boolean declined) {
        // The automatic prompt is pending only for an eligible user who has neither joined nor
        // declined.
        return eligible && !joined && !declined;
    }

    static long afterDismiss(final long now) {
        // Saturates instead of overflowing: a now within INTERVAL of Long.MAX_VALUE returns
        // Long.MAX_VALUE rather than wrapping negative.
        return now > Long.MAX_VALUE - INTERVAL ? Long.MAX_VALUE : now + INTERVAL;
    }

    static long remaining(final long now, final long dueAt) {
        // Never negative; for example dueAt 70_000 with now 80_000 gives 0, meaning the prompt is
        // due.
        return dueAt <= now ? 0L : dueAt - now;
    }
}
