/*
 * Runs an admin workflow. open() places an invisible numeric field in the activity's content view
 * and raises the keyboard for a 12-digit code. verifyHiddenCode() then logs in through AdminClient
 * on a worker thread and either hands the session to the authenticated callback or builds the
 * announcement composer dialog. The composer lets the admin write, review and publish an
 * announcement on another worker thread, and it also opens history, per-page news editing and
 * Bluetooth test tools. The busy flag keeps network work to one request at a time, and
 * loginAttempt ids let stale login results be dropped. Worker results are applied on the UI thread
 * only after available() is checked, and close() releases the session, every child panel and both
 * dialogs.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class AdminPanel {
    private final Activity activity;
    private final Ledger ledger;
    private final Runnable refresh;
    private final Consumer<AdminClient.Session> authenticated;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * begin() yields an attempt id, and a negative id makes verifyHiddenCode give up; finish(id)
     * returning false means that attempt's result must be discarded.
     */
    private final AdminLoginFeedback.Attempt loginAttempt = new AdminLoginFeedback.Attempt();
    private EditText hiddenCode;
    private Toast loginFeedback;
    /**
     * Records whether FLAG_SECURE was already on the activity window before open(), so
     * removeHiddenCode() clears it only when this panel added it.
     */
    private boolean secureWasSet;
    /**
     * Set when the IME becomes visible and passed to closeForImeHidden. It is reset whenever the
     * field is recreated, removed or cleared after a failed login.
     */
    private boolean keyboardWasShown;
    private AlertDialog dialog;
    private AlertDialog reviewDialog;
    /**
     * The live admin session. This panel owns it until it is handed to authenticated or closed in
     * close() or by the re-login button.
     */
    private AdminClient.Session session;
    private AdminAnnouncementHistory history;
    private PageNewsEditor pageNewsEditor;
    private NewsPinAdmin240 pinnedNews;
    private OptionalDraftTranslation237 titleTranslation;
    private OptionalDraftTranslation237 bodyTranslation;
    /**
     * The content key of the last publish request and the command id generated for it. publish()
     * keeps the id while the key stays the same.
     */
    private String pendingArabicPayload;
    private String pendingArabicCommand;
    /**
     * True while a login or publish thread runs. verifyHiddenCode, editPageNews and publish all
     * refuse to start while it is set.
     */
    private boolean busy;
    /**
     * Never reset, so once set, available() stays false and this instance cannot be reopened
     * through open().
     */
    private boolean closed;
    /**
     * The delayed verification posted when the field reaches 12 characters. Every edit, every
     * verify and removal of the field cancel it.
     */
    private Runnable verifyLater;

    /**
     * Without an authenticated callback, a successful login opens the composer inside this panel.
     */
    AdminPanel(Activity activity, Ledger ledger, Runnable refresh) {
        this(activity, ledger, refresh, null);
    }

    AdminPanel(Activity activity, Ledger ledger, Runnable refresh,
               Consumer<AdminClient.Session> authenticated) {
        this.activity = activity;
        this.ledger = ledger;
        this.refresh = refresh;
        this.authenticated = authenticated;
    }
    /**
     * Converts density-independent pixels to pixels; for example, 6 at density 2.0 gives 12.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * FLAG_SECURE keeps the dialog window out of screenshots and non-secure displays; the shared
     * styling is applied after that.
     */
    private void protect(AlertDialog target) {
        if (target.getWindow() != null) {
            target.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        AdminNewsChrome.dialog(target);
    }

    /**
     * Checked before every UI update and by the callbacks handed to helpers. It is false once the
     * panel is closed or the activity is finishing or destroyed.
     */
    private boolean available() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reflects only the closed flag, not the activity's lifecycle state.
     */
    boolean isOpen() { return !closed; }

    /**
     * Clears any earlier field and attempt state and notes whether FLAG_SECURE was already set. It
     * then secures the whole activity window while the code is being entered.
     */
    void open() {
        if (!available()) return;
        removeHiddenCode();
        loginAttempt.reset();
        keyboardWasShown = false;
        secureWasSet = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The field is attached at 1x1 in the bottom-right corner of the android.R.id.content
        // FrameLayout.
        FrameLayout root = activity.findViewById(android.R.id.content);
            // Invisible 1x1 field that receives the admin code from the soft keyboard.
            hiddenCode = new EditText(activity);
            // The field uses numeric password input capped at 12 characters. State saving,
            // autofill and accessibility are excluded, and the text and background are transparent
            // with no cursor, so typed digits are neither shown nor restored.
            hiddenCode.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            hiddenCode.setSingleLine(true);
            hiddenCode.setFilters(new android.text.InputFilter[]{
                    new android.text.InputFilter.LengthFilter(12)});
            hiddenCode.setSaveEnabled(false);
            hiddenCode.setImportantForAutofill(
                    android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            hiddenCode.setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hiddenCode.setAlpha(0f);
            hiddenCode.setCursorVisible(false);
            hiddenCode.setBackgroundColor(0x00000000);
            hiddenCode.setTextColor(0x00000000);
            // The Done action fires the editor listener below. NO_EXTRACT_UI avoids a fullscreen
            // input view, and NO_PERSONALIZED_LEARNING asks the keyboard not to learn the digits.
            hiddenCode.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                    | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            hiddenCode.setFocusableInTouchMode(true);
            root.addView(hiddenCode, new FrameLayout.LayoutParams(
                    1, 1, android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT));
            // WindowInsets.isVisible and Type.ime need API 30, so older devices never close the
            // panel when the keyboard hides.
            if (Build.VERSION.SDK_INT >= 30) {
                // Hiding the keyboard before a login attempt cancels the panel.
                hiddenCode.setOnApplyWindowInsetsListener((view, insets) -> {
                    boolean visible = insets.isVisible(
                            android.view.WindowInsets.Type.ime());
                    if (visible) {
                        keyboardWasShown = true;
                    } else if (loginAttempt.closeForImeHidden(keyboardWasShown,
                            hiddenCode != null)) {
                        handler.post(() -> {
                            if (loginAttempt.closeForImeHidden(keyboardWasShown,
                                    hiddenCode != null)) {
                                close();
                                if (refresh != null) refresh.run();
                            }
                        });
                    }
                    return insets;
                });
            }
            hiddenCode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                        int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before,
                                                    int count) { }
                // Each edit cancels any queued check. Reaching 12 characters, the filter's
                // maximum, schedules verification 250 ms later, so deleting a digit within that
                // window cancels it.
                @Override public void afterTextChanged(Editable s) {
                    if (verifyLater != null) handler.removeCallbacks(verifyLater);
                    if (s.length() == 12) {
                        verifyLater = () -> verifyHiddenCode();
                        handler.postDelayed(verifyLater, 250);
                    }
                }
            });
            // Done verifies at once, but verifyHiddenCode ignores codes shorter than 12
            // characters.
            hiddenCode.setOnEditorActionListener((view, actionId, event) -> {
                verifyHiddenCode();
                return true;
            });
            showKeyboard();
    }

    /**
     * Focus is requested now, but showSoftInput is posted so it runs after the view is attached.
     * The posted task gives up if the field was replaced, the panel closed or a login attempt is
     * pending.
     */
    private void showKeyboard() {
        if (hiddenCode == null || !available()) return;
        EditText field = hiddenCode;
        field.requestFocus();
        field.post(() -> {
            if (field != hiddenCode || !available() || loginAttempt.pending()) return;
            InputMethodManager manager = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Cancels the previous toast before showing the new one, so messages replace each other
     * instead of queueing.
     */
    private void loginFeedback(String message) {
        if (loginFeedback != null) loginFeedback.cancel();
        loginFeedback = OwnerUi237.toast(activity,
                OwnerUi237.text(message), Toast.LENGTH_LONG);
        loginFeedback.show();
    }

    /**
     * Starts a login only when the code is 12 characters long, no request is busy and loginAttempt
     * grants a non-negative id. It cancels the delayed check and disables the field so the code
     * can't change during the call.
     */
    private void verifyHiddenCode() {
        if (!available() || hiddenCode == null || busy) return;
        String code = hiddenCode.getText().toString();
        if (code.length() < 12) return;
        final long attempt = loginAttempt.begin();
        if (attempt < 0L) return;
        busy = true;
        if (verifyLater != null) {
            handler.removeCallbacks(verifyLater);
            verifyLater = null;
        }
        hiddenCode.setEnabled(false);
        loginFeedback("در حال بررسی امن رمز مدیر…");
        new Thread(() -> {
            AdminClient.Session acquired = null;
            Exception failure = null;
            try {
                acquired = AdminClient.login(activity.getApplicationContext(), code);
            } catch (Exception error) {
                failure = error;
            }
            final Exception finalFailure = failure;
            // The failure may be null on success. The feedback text built from it is used only
            // when no session came back.
            final String feedback = AdminLoginFeedback.failure(finalFailure);
            final AdminClient.Session ready = acquired;
            activity.runOnUiThread(() -> {
                if (!loginAttempt.finish(attempt) || !available()) {
                    // A stale or abandoned attempt must not leak its session.
                    if (ready != null) ready.close();
                    return;
                }
                busy = false;
                // On failure, the field is cleared and re-enabled and keyboardWasShown is reset
                // before the reason is shown and the keyboard is raised again.
                if (ready == null) {
                    keyboardWasShown = false;
                    if (hiddenCode != null) {
                        OwnerUi237.setText(hiddenCode, "");
                        hiddenCode.setEnabled(true);
                    }
                    loginFeedback(feedback);
                    showKeyboard();
                    return;
                }
                if (loginFeedback != null) {
                    loginFeedback.cancel();
                    loginFeedback = null;
                }
                // On success, the field is removed, which can clear FLAG_SECURE. With a callback,
                // the session is handed over and the panel marks itself closed without calling
                // close(), so the handed-over session stays open; otherwise the composer opens
                // with it.
                session = ready;
                removeHiddenCode();
                if (authenticated != null) {
                    AdminClient.Session authenticatedSession = session;
                    session = null;
                    closed = true;
                    loginAttempt.close();
                    authenticated.accept(authenticatedSession);
                } else {
                    compose();
                }
            });
        }, "charity-admin-login").start();
    }

    /**
     * Tears down the code field: it cancels pending verification, hides the keyboard, blanks the
     * text and detaches the view. FLAG_SECURE is restored only when a field existed, because of
     * the early return.
     */
    private void removeHiddenCode() {
        if (verifyLater != null) {
            handler.removeCallbacks(verifyLater);
            verifyLater = null;
        }
        keyboardWasShown = false;
        if (hiddenCode == null) return;
        InputMethodManager manager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(hiddenCode.getWindowToken(), 0);
        OwnerUi237.setText(hiddenCode, "");
        if (hiddenCode.getParent() instanceof ViewGroup) {
            ((ViewGroup) hiddenCode.getParent()).removeView(hiddenCode);
        }
        hiddenCode = null;
        if (!secureWasSet) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * History reopens a fresh AdminAnnouncementHistory after closing the previous one. Bluetooth
     * tools run only when the activity is a MainActivity, and the page buttons route to
     * editPageNews.
     */
    private void compose() {
        if (!available() || session == null) return;
        Composer composer = buildComposer(activity, () -> {
            if (history != null) history.close();
            history = new AdminAnnouncementHistory(activity, ledger, session, refresh);
            history.open();
        }, () -> {
            if (activity instanceof MainActivity) {
                DrillTest.coordinator((MainActivity) activity);
            }
        }, this::editPageNews);
        OnlineHostStatus.attach(activity, composer.hosts, this::available);
        AdminNewsChrome.hostStatus(composer.hosts);
        // Any earlier pin attachment is closed first, so only one stays attached to the composer's
        // content.
        if (pinnedNews != null) {
            pinnedNews.close();
        }
        pinnedNews = NewsPinAdmin240.attach(
                activity, composer.content, ledger, session, refresh, this::available);
        // Adds translation panels below the title and the body, capped at 120 and 12000
        // characters.
        titleTranslation = translation(composer.title,
                "ترجمهٔ اختیاری عنوان", 120);
        bodyTranslation = translation(composer.input,
                "ترجمهٔ اختیاری متن", 12000);
        EditText title = composer.title;
        EditText input = composer.input;
        CheckBox alarm = composer.alarm;
        SeekBar volume = composer.volume;
        TextView feedback = composer.feedback;
        // The positive button gets a null listener here and a real one after show(). AlertDialog
        // dismisses on builder-set clicks, and getButton returns null before show().
        dialog = new OwnerUi237.Builder(activity)
                .setTitle(OwnerUi237.text("مدیریت اطلاعات فوری"))
                .setView(composer.viewport)
                .setNegativeButton(OwnerUi237.text("بستن"), (gone, which) -> close())
                .setPositiveButton(OwnerUi237.text("بررسی و ارسال"), null).create();
        dialog.setOnCancelListener(gone -> close());
        dialog.show();
        protect(dialog);
        Button publish = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A click waits until both translations are ready and validates the trimmed text, showing
        // any error inline and as a toast. It then opens a review dialog, and only that dialog's
        // confirm button calls publish().
        publish.setOnClickListener(view -> {
            if (!translationReady()) return;
            String titleText = title.getText().toString().trim();
            String bodyText = input.getText().toString().trim();
            try {
                CharityAnnouncements.validateText(titleText, bodyText);
            } catch (Exception error) {
                OwnerUi237.setText(feedback, error.getMessage());
                OwnerUi237.toast(activity, OwnerUi237.text(error.getMessage()),
                        Toast.LENGTH_LONG).show();
                return;
            }
            boolean requiresUrgentAlert = alarm.isChecked();
            // Seek progress 0..4 maps to tone 1..5, shown as tone*20 percent; for example,
            // progress 2 gives tone 3 and 60%.
            int tonePosition = volume.getProgress() + 1;
            // Dismisses any earlier review dialog so at most one is on screen.
            if (reviewDialog != null) reviewDialog.dismiss();
            reviewDialog = new OwnerUi237.Builder(activity)
                    .setTitle(ArabicText.trustedText(titleText))
                    .setMessage(ArabicText.trustedText(bodyText + (requiresUrgentAlert
                            ? "\n\nهشدار: این خبر برای نسخهٔ عربی همراه با آژیر و هشدار رنگی ارسال می‌شود. شدت آژیر: "
                            + (tonePosition * 20) + "٪" : "")))
                    .setNegativeButton(OwnerUi237.text("بازگشت"), null)
                    .setPositiveButton(OwnerUi237.text("تأیید و ارسال"),
                            (gone, which) -> publish(titleText, bodyText, requiresUrgentAlert,
                                    tonePosition, feedback))
                    .show();
            protect(reviewDialog);
        });
    }

    /**
     * Builds a labelled column around an OptionalDraftTranslation237 and inserts it directly after
     * source in source's LinearLayout parent. The widget's enabled check needs an available panel
     * and a valid session.
     */
    private OptionalDraftTranslation237 translation(EditText source, String label,
                                                    int maxCharacters) {
        LinearLayout parent = (LinearLayout) source.getParent();
        LinearLayout panel = AdminNewsChrome.column(activity, "admin-arabic-draft-translation",
                0);
        AdminNewsChrome.add(panel, AdminNewsChrome.text(activity, label, 12,
                0xFF526776, false), 0);
        OptionalDraftTranslation237 widget = AdminNewsChrome.translation(activity, source,
                () -> available() && session != null && session.valid(), maxCharacters);
        AdminNewsChrome.add(panel, widget, 4);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                -1, -2);
        parameters.topMargin = dp(6);
        parent.addView(panel, parent.indexOfChild(source) + 1, parameters);
        return widget;
    }

    /**
     * A missing translation widget counts as ready.
     */
    private boolean translationReady() {
        return (titleTranslation == null || titleTranslation.readyToPublish())
                && (bodyTranslation == null || bodyTranslation.readyToPublish());
    }

    /**
     * Page 0 means all four pages and 1..4 means a single page; page must stay within 0..4 to
     * index ordinals. The tag, label and emphasis style all follow from that choice.
     */
    static Button pageNewsButton(Activity activity, int page, IntConsumer onPageChosen) {
        PageUrgentNews.source(page);
        Button button = new Button(activity);
        button.setTag(page == 0 ? "admin-news-all-pages" : "admin-news-page-" + page);
        String[] ordinals = {"", "۱", "۲", "۳", "۴"};
        OwnerUi237.setText(button, page == 0
                ? "نوشتن خبر برای هر چهار صفحه"
                : "خبر صفحهٔ " + ordinals[page]);
        // The accessibility description comes from PageUrgentNews.source for the same page.
        button.setContentDescription(OwnerUi237.text(OwnerUi237.text(
                PageUrgentNews.source(page))));
        AdminNewsChrome.button(button, page == 0);
        button.setOnClickListener(view -> onPageChosen.accept(page));
        return button;
    }

    /**
     * Needs a live session and no running request, and each refusal is shown as a toast. Any open
     * editor is replaced, and the new editor's completion callback closes this whole panel and
     * runs refresh.
     */
    private void editPageNews(int page) {
        if (!available() || session == null) {
            OwnerUi237.toast(activity,
                    OwnerUi237.text("ابتدا دوباره با رمز مدیر وارد شوید."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (busy) {
            OwnerUi237.toast(activity,
                    OwnerUi237.text("درخواست قبلی هنوز در حال انجام است."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (pageNewsEditor != null) pageNewsEditor.close();
        pageNewsEditor = new PageNewsEditor(activity, ledger, session, page, () -> {
            close();
            if (refresh != null) refresh.run();
        });
        pageNewsEditor.open();
    }

    private void publish(String title, String body, boolean alarm, int tone,
                         TextView feedback) {
        if (!translationReady()) return;
        // The same content reuses its command id so a retried publish is not duplicated.
        String payload = title + '\0' + body + '\0' + alarm + '\0' + tone;
        if (!payload.equals(pendingArabicPayload)) {
            pendingArabicPayload = payload;
            pendingArabicCommand = UUID.randomUUID().toString();
        }
        final String command = pendingArabicCommand;
        // The id is settled before this check, so a refused attempt keeps it for the next retry.
        if (!available() || busy || session == null) {
            OwnerUi237.toast(activity,
                    OwnerUi237.text("نشست را بررسی کنید؛ ممکن است درخواست قبلی هنوز در حال انجام باشد."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // While busy, the translation editors and the publish button are disabled.
        busy = true;
        if (titleTranslation != null) titleTranslation.setEditorEnabled(false);
        if (bodyTranslation != null) bodyTranslation.setEditorEnabled(false);
        OwnerUi237.toast(activity, OwnerUi237.text("در حال ثبت اطلاعیه…"),
                Toast.LENGTH_SHORT).show();
        OwnerUi237.setText(feedback, "در حال ثبت اطلاعیه…");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Captured so the worker thread uses the session current at call time, even if the field
        // changes meanwhile.
        AdminClient.Session active = session;
        new Thread(() -> {
            String failure = null;
            try {
                AdminClient.publishArabicNews(
                        activity.getApplicationContext(), ledger, active,
                        title, body, alarm, tone, command);
            } catch (Exception error) {
                failure = error.getMessage();
                // Falls back to the exception's class name when getMessage() is null, so the
                // feedback is never blank.
                if (failure == null) failure = error.getClass().getSimpleName();
            }
            final String finalFailure = failure;
            activity.runOnUiThread(() -> {
                // busy is cleared even when the panel has closed meanwhile.
                busy = false;
                if (!available()) return;
                // On failure, the positive button becomes a re-login action that closes the
                // session, dismisses the composer and calls open() again. dismiss() does not fire
                // the cancel listener, so close() is not called and closed stays false, letting
                // open() proceed.
                if (finalFailure != null) {
                    OwnerUi237.setText(feedback, finalFailure);
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    OwnerUi237.setText(positive, "ورود دوباره");
                    positive.setEnabled(true);
                    positive.setOnClickListener(view -> {
                        if (session != null) session.close();
                        session = null;
                        dialog.dismiss();
                        open();
                    });
                    return;
                }
                // On success, everything is closed and refreshed before the confirmation toast is
                // shown on the still-running activity.
                close();
                if (refresh != null) refresh.run();
                OwnerUi237.toast(activity,
                        OwnerUi237.text("اطلاعیه ثبت شد؛ اعضا پس از دریافت پیام اعلان خواهند داشت."),
                        Toast.LENGTH_LONG).show();
            });
        }, "charity-admin-publish").start();
    }

    /**
     * Marks the panel closed first, so any worker callback that checks available() stops touching
     * UI. It then closes child panels, the login attempt, the toast, the editor, the code field,
     * history, the session and both dialogs, each step guarded against null.
     */
    void close() {
        closed = true;
        if (pinnedNews != null) {
            pinnedNews.close();
            pinnedNews = null;
        }
        if (titleTranslation != null) titleTranslation.close();
        if (bodyTranslation != null) bodyTranslation.close();
        loginAttempt.close();
        if (loginFeedback != null) {
            loginFeedback.cancel();
            loginFeedback = null;
        }
        if (pageNewsEditor != null) {
            pageNewsEditor.close();
            pageNewsEditor = null;
        }
        removeHiddenCode();
        if (history != null) {
            history.close();
            history = null;
        }
        if (session != null) session.close();
        session = null;
        if (reviewDialog != null) {
            reviewDialog.dismiss();
            reviewDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Holds the views that buildComposer creates, so compose() can wire behaviour to them without
     * searching the hierarchy.
     */
    static final class Composer {
        final LinearLayout content;
        final LinearLayout hosts;
        final ScrollView viewport;
        final EditText title;
        final EditText input;
        final CheckBox alarm;
        final SeekBar volume;
        final TextView volumeLabel;
        final TextView feedback;

        Composer(LinearLayout content, LinearLayout hosts, ScrollView viewport,
                 EditText title, EditText input, CheckBox alarm, SeekBar volume,
                 TextView volumeLabel, TextView feedback) {
            this.content = content;
            this.hosts = hosts;
            this.viewport = viewport;
            this.title = title;
            this.input = input;
            this.alarm = alarm;
            this.volume = volume;
            this.volumeLabel = volumeLabel;
            this.feedback = feedback;
        }
    }

    /**
     * Only builds views and forwards clicks to the three callbacks. Inside a scroll view it stacks
     * cards for host status, page news buttons, the general message, alert controls and tools,
     * followed by a feedback line.
     */
    static Composer buildComposer(Activity activity, Runnable openHistory,
                                  Runnable openBluetooth,
                                  IntConsumer editPageNews) {
        LinearLayout content = AdminNewsChrome.column(activity,
                "admin-news-composer", 14);
        content.setTag(UiTextWindows.SKIP);
        content.setBackgroundColor(0xFFFCFDF9);
        LinearLayout hosts = AdminNewsChrome.card(activity, "admin-news-hosts", true);
        AdminNewsChrome.add(content, hosts, 0);

        LinearLayout pageSection = AdminNewsChrome.card(activity,
                "admin-news-page-actions", false);
        AdminNewsChrome.heading(pageSection, "خبر ثابتِ صفحه‌ها",
                "برای هر چهار صفحه یک خبر بنویسید، یا فقط یک صفحه را تغییر دهید.",
                false);
        AdminNewsChrome.add(pageSection,
                pageNewsButton(activity, 0, editPageNews), 12);
        // Pages 1 to 4, two buttons per row.
        for (int first = 1; first <= 4; first += 2) {
            LinearLayout row = new LinearLayout(activity);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            row.setBaselineAligned(false);
            for (int page = first; page < first + 2; page++) {
                Button pageButton = pageNewsButton(activity, page, editPageNews);
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                        0, -2, 1f);
                if (page > first) {
                    parameters.rightMargin = AdminNewsChrome.dp(activity, 8);
                }
                row.addView(pageButton, parameters);
            }
            AdminNewsChrome.add(pageSection, row, 8);
        }
        AdminNewsChrome.add(content, pageSection, 12);

        LinearLayout body = AdminNewsChrome.card(activity,
                "admin-news-general-message", false);
        AdminNewsChrome.heading(body, "اطلاعیه برای همه",
                "متن را بنویسید؛ پیش از ارسال، یک بار دیگر آن را بررسی می‌کنید.",
                false);
        EditText title = new EditText(activity);
        title.setTag("admin-news-title");
        // The title starts with a default heading that the admin can overwrite.
        OwnerUi237.setText(title, "أخبار عاجلة");
        title.setMaxLines(1);
        title.setSaveEnabled(false);
        AdminNewsChrome.input(title, "عنوان اطلاعیه", true);
        AdminNewsChrome.add(body, title, 12);

        EditText input = new EditText(activity);
        input.setTag("admin-news-body");
        // A multi-line body showing 4 to 8 lines, with saved state and autofill turned off.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4);
        input.setMaxLines(8);
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        AdminNewsChrome.input(input, "متن اطلاعیه را اینجا بنویسید…", false);
        AdminNewsChrome.add(body, input, 10);
        AdminNewsChrome.add(content, body, 12);

        LinearLayout alert = AdminNewsChrome.card(activity,
                "admin-news-alert-controls", false);
        AdminNewsChrome.heading(alert, "هشدار همراه خبر", null, false);
        CheckBox alarm = new CheckBox(activity);
        alarm.setTag("admin-news-alarm");
        OwnerUi237.setText(alarm, "همراه با آژیر و هشدار رنگی");
        alarm.setChecked(false);
        AdminNewsChrome.alarm(alarm);
        AdminNewsChrome.add(alert, alarm, 6);
        TextView volumeLabel = AdminNewsChrome.text(activity,
                "شدت آژیر: ۶۰٪", 13, 0xFF0B1424, true);
        volumeLabel.setTag("admin-news-volume-label");
        AdminNewsChrome.add(alert, volumeLabel, 5);
        // Five steps: 20% to 100% siren volume.
        SeekBar volume = new SeekBar(activity);
        volume.setTag("admin-news-volume");
        // Max 4 with progress 2 gives five positions, starting at 60%.
        volume.setMax(4);
        volume.setProgress(2);
        // Disabled and dimmed to 0.45 alpha until the alarm box is checked.
        volume.setEnabled(false);
        volume.setContentDescription(OwnerUi237.text(OwnerUi237.text(
                "شدت آژیر برای گیرندگان؛ از بیست تا صد درصد")));
        AdminNewsChrome.volume(volume);
        AdminNewsChrome.add(alert, volume, 0);
        volumeLabel.setAlpha(0.45f); volume.setAlpha(0.45f);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress,
                                                    boolean user) {
                // Shows (progress + 1) * 20 percent; for example, progress 4 shows 100%.
                OwnerUi237.setText(volumeLabel,
                        "شدت آژیر: " + ((progress + 1) * 20) + "٪");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        // Enables the seek bar and undims both it and its label only while the alarm is checked.
        alarm.setOnCheckedChangeListener((button, checked) -> {
            volume.setEnabled(checked);
            volume.setAlpha(checked ? 1f : 0.45f);
            volumeLabel.setAlpha(checked ? 1f : 0.45f);
        });
        AdminNewsChrome.add(alert, AdminNewsChrome.text(activity,
                "آژیر کوتاه و رنگ هشدار پس از دریافت پیام نمایش داده می‌شوند. شدت صدا نسبت به تنظیم اعلان گوشی گیرنده است؛ تنظیمات صدای گوشی او تغییر نمی‌کند.",
                12, 0xFF526776, false), 5);
        AdminNewsChrome.add(content, alert, 12);

        LinearLayout tools = AdminNewsChrome.card(activity,
                "admin-news-tools", false);
        AdminNewsChrome.heading(tools, "سوابق و ابزارها", null, false);
        Button historyButton = new Button(activity);
        historyButton.setTag("admin-news-history");
        OwnerUi237.setText(historyButton,
                "اطلاعیه‌های قبلی و حذف برای همه");
        AdminNewsChrome.button(historyButton, false);
        historyButton.setOnClickListener(view -> openHistory.run());
        AdminNewsChrome.add(tools, historyButton, 10);
        Button bluetoothButton = new Button(activity);
        bluetoothButton.setTag("admin-news-bluetooth-tools");
        OwnerUi237.setText(bluetoothButton,
                "مدیریت آزمون بلوتوث");
        AdminNewsChrome.button(bluetoothButton, false);
        bluetoothButton.setOnClickListener(view -> openBluetooth.run());
        AdminNewsChrome.add(tools, bluetoothButton, 8);
        AdminNewsChrome.add(content, tools, 12);

        // Starts empty. As a polite live region, accessibility services announce the validation
        // and publish messages written into it later.
        TextView feedback = AdminNewsChrome.text(activity, "", 12,
                0xFF0B1424, false);
        feedback.setTag("admin-news-feedback");
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AdminNewsChrome.add(content, feedback, 10);

        // The scroll view wraps all the cards and becomes the composer dialog's view.
        ScrollView viewport = AdminNewsChrome.scroll(activity, content,
                "admin-news-scroll");
        return new Composer(content, hosts, viewport, title, input, alarm, volume,
                volumeLabel, feedback);
    }

}
