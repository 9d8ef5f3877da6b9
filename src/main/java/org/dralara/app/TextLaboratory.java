/*
 * Runs an in-app text laboratory on top of the main screen. It adds a scrollable bar of action
 * buttons and two page arrows, turns short taps on page text into edit targets, and opens editor
 * dialogs. Edited text and font sizes are published to the server on a background thread. The
 * methods touch, page, personalPage and personalState report which text was tapped and which
 * forced page or preview state applies to what the owning activity draws. Two fields act as shared
 * locks: the busy flag, set by a reset or a publish, and the editor dialog field, which blocks new
 * edits while set. Most actions also require the laboratory to be active and still the owner's
 * textLab, and a main-thread handler closes it when the session expires.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

final class TextLaboratory {
    /**
     * Immutable description of one editable text: the view it was found in, its source key, the
     * starting font size in sp, whether only its size may be changed, and the placeholder values
     * used to render template previews.
     */
    static final class Target {
        final View view;
        final String source;
        final float fontSp;
        final boolean fontOnly;
        final Map<String, String> values;

        /**
         * Reads both the starting font size and the template values from the view through
         * UiTextWindows.
         */
        Target(View view, String source) {
            this(view, source, UiTextWindows.originalFont(view), UiTextWindows.values(view));
        }

        /**
         * Used where the caller supplies the size itself, as flyer fields do with their default
         * size while the view is the whole page.
         */
        Target(View view, String source, float fontSp) {
            this(view, source, fontSp, UiTextWindows.values(view));
        }

        Target(View view, String source, float fontSp, Map<String, String> values) {
            this.view = view;
            this.source = source;
            this.fontSp = fontSp;
            // fontOnly is always read from the view, even when size and values are passed in, so a
            // target built on owner.page gets whatever UiTextWindows reports for the page.
            this.fontOnly = UiTextWindows.fontOnly(view);
            this.values = values;
        }
    }

    final MainActivity owner;
    final AdminClient.Session session;
    /**
     * Bound to the main looper, so the expiry callback always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expiry;
    /**
     * Dialog of the edit in progress. While it is non-null, touch, edit, reset and most menus
     * refuse to start. Its dismiss listener clears it only if it still points at that same dialog.
     */
    private AlertDialog editor;
    UiTextResetController233 resetController;
    PdfFlyerArtworkEditor artworkEditor;
    QuranCatalogPicker quranPicker;
    /**
     * Set while a text reset or a publish runs. It blocks page moves, mode toggles and new edits
     * until the UI thread clears it.
     */
    private boolean busy;
    /**
     * When true, touch returns null so taps act on the page instead of selecting text.
     */
    private boolean navigating;
    /**
     * Page forced by the arrows or the preview menus; 0 means follow the group's real stage.
     */
    private int chosenPage;
    /**
     * Every page switch in this class resets it to false; it is handed to UiTextPageGroup together
     * with chosenPage.
     */
    private boolean collectionPage;
    private ConsentPrompt241 consentPreview;
    /**
     * Pledge preview mode: 0 shows the real state, 1 and 2 select a copied state. It only takes
     * effect while chosenPage is 3.
     */
    private int pledgePreview = 0;
    private TextView pledgePreviewLabel;
    private AlertDialog pledgePreviewDialog;
    /**
     * Print preview mode with the same 0, 1, 2 meaning; it only takes effect while chosenPage is
     * 2.
     */
    private int printPreview = 0;
    private TextView printPreviewLabel;
    private AlertDialog printPreviewDialog;
    private AlertDialog participationDialog;
    private AlertDialog readinessTextsDialog;
    private boolean workflowActive;
    private boolean workflowHandoff;
    private boolean previousNavigation;
    private boolean closed;
    /**
     * Target picked on ACTION_DOWN. It is kept only until the finger drifts past the touch slop,
     * the gesture is cancelled, or the finger lifts.
     */
    private Target candidate;
    private float downX, downY;
    private long downTime;
    private TextView modeLabel;

    /**
     * Key of the last publish attempt. While source, text, base and font string all match, a retry
     * reuses the same command ids. pendingCommand is nulled only after a fully successful publish.
     */
    private String pendingCommand;
    private String pendingSource;
    private String pendingValue;
    private long pendingBase;
    private String pendingFonts = "";
    private String[] pendingFontCommands;

    ArabicTextLaboratory arabicEditor;

    /**
     * Registers itself as the foreground laboratory and schedules the close for session expiry. An
     * already expired session gives a zero delay, so the close still runs on a later main-loop
     * turn rather than inside the constructor.
     */
    TextLaboratory(MainActivity owner, AdminClient.Session session) {
        this.owner = owner;
        this.session = session;
        foreground = new WeakReference<TextLaboratory>(this);
        expiry = () -> owner.closeTextLaboratory();
        handler.postDelayed(expiry, Math.max(0, session.expiresAt - System.currentTimeMillis()));
    }

    /**
     * Arms a one-shot handoff into a workflow and saves the current navigation mode for
     * workflowBack to restore.
     */
    void allowWorkflow() {
        workflowHandoff = true;
        previousNavigation = navigating;
    }

    void cancelWorkflow() {
        workflowHandoff = false;
    }

    /**
     * Consumes the armed handoff only while active, then clears navigating for the workflow's
     * duration. Without an armed handoff it changes nothing and returns false.
     */
    boolean pauseIntoWorkflow() {
        if (workflowHandoff && active()) {
            workflowHandoff = false;
            workflowActive = true;
            navigating = false;
            return true;
        }
        return false;
    }

    /**
     * Becomes false once the laboratory closes or the session lapses, even if workflowActive is
     * still set.
     */
    boolean inWorkflow() {
        return workflowActive && active();
    }

    /**
     * Restores the mode saved by allowWorkflow; if allowWorkflow never ran, previousNavigation is
     * still false.
     */
    void workflowBack() {
        workflowActive = false;
        navigating = previousNavigation;
    }

    boolean navigation() {
        return navigating;
    }

    /**
     * Ignored while busy, so the mode cannot flip during a publish or a reset.
     */
    void toggleNavigation() {
        if (!busy) {
            navigating = !navigating;
        }
    }
    boolean active() {
        return !closed && session.valid();
    }

    /**
     * Claims the busy lock for a text reset. It refuses when inactive, busy or editing, and closes
     * the verse picker and artwork editor before taking the lock. A true result leaves busy set
     * until endTextReset runs.
     */
    boolean beginTextReset() {
        if (!active() || busy || editor != null) {
            return false;
        }
        if (quranPicker != null) {
            quranPicker.close();
            quranPicker = null;
        }
        if (artworkEditor != null) {
            artworkEditor.close();
            artworkEditor = null;
        }
        busy = true;
        return true;
    }

    /**
     * After close, busy is left as it was, so a closed laboratory stays locked.
     */
    void endTextReset() {
        if (!closed) {
            busy = false;
        }
    }

    boolean textResetBusy() {
        return busy;
    }

    /**
     * The reset controller is created on first use and reused on later calls.
     */
    private void resetTexts() {
        if (!active() || busy || editor != null) {
            return;
        }
        if (resetController == null) {
            resetController = new UiTextResetController233(this);
        }
        resetController.open();
    }

    /**
     * Turns a short single-finger tap into an edit target. ACTION_DOWN records the text under the
     * finger unless the point lies in a control area, and a move past the touch slop or a cancel
     * drops it. ACTION_UP returns it only if the press lasted under 650 ms. Every other event, and
     * the release of a longer press, yields null.
     */
    Target touch(MotionEvent event, View root) {
        if (!active() || busy || navigating || editor != null) {
            return null;
        }
        int action = event.getActionMasked();
        // A second finger discards any pending tap for the rest of the gesture.
        if (event.getPointerCount() > 1) {
            candidate = null;
            return null;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            candidate = UiTextWindows.controlAreaAt(root, event.getRawX(), event.getRawY()) ? null
                : UiTextWindows.target(root, event.getRawX(), event.getRawY());
            downX = event.getRawX();
            downY = event.getRawY();
            downTime = event.getEventTime();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Raw screen coordinates are compared on each axis separately. For example, with a
            // slop of 24 px a drift of 25 px on either axis cancels the tap.
            if (Math.abs(event.getRawX() - downX) > ViewConfiguration.get(owner).getScaledTouchSlop()
                    || Math.abs(event.getRawY() - downY) > ViewConfiguration.get(owner).getScaledTouchSlop()) {
                candidate = null;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            candidate = null;
        } else if (action == MotionEvent.ACTION_UP) {
            Target selected = candidate;
            candidate = null;
            // Example: pressed at 1000 ms and released at 1600 ms gives 600, under 650, so the
            // target is returned; released at 1700 ms gives null.
            if (event.getEventTime() - downTime < 650) {
                return selected;
            }
        }
        return null;
    }
    /**
     * Builds the laboratory chrome on the given screen: a 52 dp bottom margin on owner.page, a
     * horizontally scrolling button bar pinned to the bottom, and the two page arrows. The cast
     * requires owner.page to already sit in a FrameLayout.
     */
    void attach(FrameLayout screen) {
        FrameLayout.LayoutParams pageParams =
                (FrameLayout.LayoutParams) owner.page.getLayoutParams();
        // Leaves room under the page for the 40 dp bar and its 8 dp base margin.
        pageParams.bottomMargin = dp(52);
        owner.page.setLayoutParams(pageParams);
        LinearLayout controls = new LinearLayout(owner);
        // Marked with UiTextWindows.SKIP, like every other laboratory control, scroller and dialog
        // in this class.
        controls.setTag(UiTextWindows.SKIP);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(7), 0, dp(7), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF21C3540);
        bg.setCornerRadius(dp(22));
        controls.setBackground(bg);
        controls.setElevation(dp(10));
        button(controls, "صفحه‌های مشارکت", this::participationPages);
        button(controls, "انتخاب آمادگی", this::consentPreview);
        button(controls, "خبر قفل‌شده", this::lockedNewsPreview);
        button(controls, "پیش‌نمایش انصراف", this::withdrawalPreview);
        button(controls, "متن‌های آمادگی", this::readinessTexts);
        button(controls, "ویرایش عربی", () -> ArabicTextLaboratory.show(this));
        button(controls, "اخبار عربی", () -> ArabicNewsPanel.show(this));
        // The pledge and print labels are kept so the preview menus and personalState can rewrite
        // their captions later.
        pledgePreviewLabel = button(controls, "پیش‌نمایش نیت", this::pledgePreviewMenu);
        OwnerUi237.setText(pledgePreviewLabel, pledgePreviewCaption());
        printPreviewLabel = button(controls, "پیش‌نمایش چاپ", this::printPreviewMenu);
        OwnerUi237.setText(printPreviewLabel, printPreviewCaption());
        button(controls, "قرآن", this::versePages);
        button(controls, "برگهٔ فراخوان", this::flyerTexts);
        // Performs the same toggle as toggleNavigation and also rewrites the label. The lambda
        // reads modeLabel only when clicked, after the assignment has completed.
        modeLabel = button(controls, navigating ? "پیمایش" : "ویرایش متن", () -> {
            if (busy) return;
            navigating = !navigating;
            OwnerUi237.setText(modeLabel, navigating ? "پیمایش" : "ویرایش متن");
        });
        button(controls, "آزمایشگاه", () -> new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text("آزمایشگاه زنجیرهٔ اتحاد"))
                .setMessage(OwnerUi237.text("لمس کوتاه هر متن: ویرایش زنده برای همهٔ گروه‌ها.\n"
                        + "نگه‌داشتن دکمه یا حالت پیمایش: اجرای کار اصلی آن.\n"
                        + "با فلش چپ به صفحهٔ بعد و فلش راست به صفحهٔ قبل بروید؛ مرحلهٔ گروه واقعی تغییر نمی‌کند.\n"
                        + "متن‌های یکسان در همهٔ صفحه‌ها با هم تغییر می‌کنند.\n"
                        + "ثبت ویرایش مستقیماً روی سرور انجام می‌شود.\n"
                        + "پایان نشست: پنج دقیقه پس از ورود؛ ورود دوباره از دایرهٔ چپ."))
                .setPositiveButton(OwnerUi237.text("باشه"), null).show());
        button(controls, "متن‌ها", this::publishedTexts);
        button(controls, "بازیابی متن‌ها", this::resetTexts);
        button(controls, "یادآور بلوتوث", () -> {
            if (owner.bluetoothReminder == null) owner.bluetoothReminder = new BluetoothReminder(owner);
            owner.bluetoothReminder.show();
        });
        button(controls, "خروج", owner::closeTextLaboratory);
        // The width passed here is overridden just below to MATCH_PARENT, so the bar spans the
        // screen minus its 10 dp side margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.leftMargin = dp(10);
        params.rightMargin = dp(10);
        params.bottomMargin = dp(8);
        HorizontalScrollView scroller = new HorizontalScrollView(owner);
        scroller.setTag(UiTextWindows.SKIP);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(controls);
        screen.addView(scroller, params);
        // Lifts the bar above the system bars: the bottom margin is the fixed 8 dp plus the bottom
        // system-bar inset, read with the API 30 call where available. For example, at density 3
        // the base is 24 px, and a 48 px inset gives 72 px. The insets are returned unconsumed.
        scroller.setOnApplyWindowInsetsListener((v, insets) -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            int bottom = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.systemBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            lp.bottomMargin = dp(8) + bottom;
            v.setLayoutParams(lp);
            return insets;
        });
        // Asks for insets right away so the margin is set without waiting for a later layout pass.
        scroller.requestApplyInsets();
        arrow(screen, true);
        arrow(screen, false);
    }

    /**
     * Closes any earlier preview first, so at most one ConsentPrompt241 preview is open at a time.
     */
    private void consentPreview() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        if (consentPreview != null) consentPreview.close();
        consentPreview = new ConsentPrompt241(owner, null, null);
        consentPreview.showPreview();
    }

    /**
     * Also refuses while another details dialog is showing, because this dialog registers itself
     * as owner.detailsDialog.
     */
    private void readinessTexts() {
        if (!active() || owner.textLab != this || busy || editor != null
                || (owner.detailsDialog != null && owner.detailsDialog.isShowing()))
            return;
        LinearLayout body = new LinearLayout(owner);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setPadding(dp(18), dp(10), dp(18), dp(14));
        String[] lines = {
                "شما به جمع پیوسته‌اید",
                "شما هنوز نپیوسته‌اید",
                "برای مشاهدهٔ اخبار، «می‌پیوندم» را بزنید.",
                "برای مشاهدهٔ اخبار، دو مأموریت را انجام دهید و «می‌پیوندم» را بزنید.",
                "مجموع مبالغ همراهی مردمی", "همراهان ثبت‌شده", "افراد آمادهٔ حرکت", "در انتظار همگام‌سازی"
        };
        // Parallel to lines; both arrays hold eight entries, and index i sizes line i.
        int[] sizes = {11, 11, 13, 13, 11, 11, 11, 9};
        for (int i = 0; i < lines.length; i++) {
            TextView line = new TextView(owner);
            line.setText(lines[i]);
            line.setTextSize(sizes[i]);
            // Only the first two lines get their own colours, and only they get the true typeface
            // flag.
            line.setTextColor(i == 0 ? 0xFF1F6A44 : i == 1 ? 0xFFAD3548 : 0xFF183044);
            line.setTypeface(AppTypography.font(owner, i < 2));
            line.setGravity(Gravity.CENTER);
            line.setPadding(dp(10), dp(14), dp(10), dp(14));
            line.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFF3F8FB, 0xFFD0DFE8, 16));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(9);
            body.addView(line, lp);
        }
        for (String sample : ReadinessLabSamples243.COPIES) {
            TextView line = new TextView(owner);
            line.setText(sample);
            line.setTextSize(13);
            line.setTextColor(0xFF183044);
            line.setTypeface(AppTypography.font(owner, false));
            line.setGravity(Gravity.CENTER);
            line.setPadding(dp(10), dp(12), dp(10), dp(12));
            line.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFF3F8FB, 0xFFD0DFE8, 16));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(7);
            body.addView(line, lp);
        }
        // Each metric pairs a placeholder source with a label and a sample value. The last two
        // share one source and differ only in digit count, so the fitting of a longer number can
        // be compared with a shorter one.
        readinessMetric(body, "{مبلغ همراهی}", "مبلغ همراهی", "$\u202f6,500", 21);
        readinessMetric(body, "{کل همراهان}", "کل همراهان", "15", 16);
        readinessMetric(body, "{آماده‌های حرکت}", "آماده‌های حرکت", "1,000,000", 20);
        readinessMetric(body, "{آماده‌های حرکت}", "آماده‌های حرکت", "100,000,000", 20);
        ScrollView scroller = new ScrollView(owner);
        scroller.addView(body);
        AlertDialog dialog = new UiTextDialogBuilder(owner)
                .setTitle("متن‌های آمادگی")
                .setView(scroller)
                .setNegativeButton("بستن", null)
                .create();
        // The dialog is stored in two fields. The dismiss listener clears each field only if it
        // still holds this dialog, so a newer dialog stored there is kept.
        readinessTextsDialog = dialog;
        owner.detailsDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (readinessTextsDialog == dialog) readinessTextsDialog = null;
            if (owner.detailsDialog == dialog) owner.detailsDialog = null;
        });
        Window window = dialog.getWindow();
        // FLAG_SECURE stops this window from being captured in screenshots or shown on non-secure
        // displays.
        if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        CommunityWorkflowChrome.dialog(dialog, 0xFF246892);
        UiTextWindows.apply(body);
    }

    /**
     * Adds one single-line metric row whose text auto-sizes from the given size down to 10 sp in 1
     * sp steps. The row is then passed to ReadyCountFit243 and UiTextWindows.template with its
     * placeholder source, label and sample value.
     */
    private void readinessMetric(LinearLayout body, String source, String label,
            String value, int size) {
        TextView metric = new TextView(owner);
        metric.setTextSize(size);
        metric.setTextColor(0xFF183044);
        metric.setTypeface(AppTypography.font(owner, true));
        metric.setGravity(Gravity.CENTER);
        // A left-to-right direction keeps the digits and the currency sign in a fixed order inside
        // the right-to-left dialog.
        metric.setTextDirection(View.TEXT_DIRECTION_LTR);
        metric.setPadding(dp(10), dp(9), dp(10), dp(9));
        metric.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFF3F8FB, 0xFFD0DFE8, 16));
        metric.setSingleLine(true);
        metric.setMaxLines(1);
        metric.setHorizontallyScrolling(false);
        metric.setAutoSizeTextTypeUniformWithConfiguration(10, size, 1,
                TypedValue.COMPLEX_UNIT_SP);
        ReadyCountFit243.apply(metric, source, 0);
        UiTextWindows.template(metric, source, label, value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(7);
        body.addView(metric, lp);
    }

    private void withdrawalPreview() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        owner.requestReadinessWithdrawal242();
    }

    /**
     * Shares the consentPreview slot with consentPreview(), so opening either preview closes the
     * other.
     */
    private void lockedNewsPreview() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        if (consentPreview != null) consentPreview.close();
        consentPreview = new ConsentPrompt241(owner, null, null);
        consentPreview.showLockedPreview();
    }

    /**
     * Pages the arrows can reach, in ascending order; currentIndex relies on this order to find
     * the first page at or above the current one.
     */
    private static final int[] PAGES = {1, 2, 3, 5};

    private void participationPages() {
        if (!active() || owner.textLab != this || busy || editor != null) {
            return;
        }
        // Replaces any participation dialog still open, so only one is on screen.
        if (participationDialog != null) participationDialog.dismiss();
        AlertDialog dialog = new OwnerUi237.Builder(owner)
            .setTitle("ویرایش صفحه‌های مشارکت")
            .setItems(OwnerUi237.items(new String[]{"مشارکت شهروندان", "مشارکت برنامه‌نویسان"}), (d, choice) -> {
                // Checked again on selection, because the laboratory may have closed or become
                // busy while the list was open; only the two shown items, 0 and 1, are accepted.
                if (!active() || owner.textLab != TextLaboratory.this
                    || busy || editor != null || choice < 0 || choice > 1) {
                    return;
                }
                participationDialog = null;
                OwnerUi237.toast(owner,
                    "برای ویرایش متن، آن را لمس کنید؛ برای بازکردن بخش‌های راهنما، حالت «پیمایش» را بزنید.",
                    Toast.LENGTH_LONG).show();
                PublicRescueFiles.open(owner, choice == 0);
            })
            .setNegativeButton("بستن", null)
            .create();
        participationDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (participationDialog == dialog) participationDialog = null;
        });
        dialog.show();
        dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
    }

    /**
     * A forced page wins; with chosenPage at 0 the actual page passes through unchanged.
     */
    int personalPage(int actualPage) {
        return chosenPage != 0 ? chosenPage : actualPage;
    }

    boolean previewingPledge() {
        return active() && owner.textLab == this && chosenPage == 3
            && pledgePreview != 0;
    }

    boolean previewingPrint() {
        return active() && owner.textLab == this && chosenPage == 2
            && printPreview != 0;
    }

    /**
     * Chooses the participation state to draw. Outside an active, owned laboratory both previews
     * are cleared and actual is returned. On page 2 the print copy applies and on page 3 the
     * pledge copy; any other page clears both. Clearing here keeps the button captions in step
     * however the page changed.
     */
    IndividualParticipation.State personalState(IndividualParticipation.State actual) {
        if (!active() || owner.textLab != this) {
            clearPledgePreview();
            clearPrintPreview();
            return actual;
        }
        if (chosenPage == 2) {
            clearPledgePreview();
            return previewingPrint()
                ? PrintLabPreview239.copy(actual, printPreview)
                : actual;
        }
        clearPrintPreview();
        if (chosenPage != 3) {
            clearPledgePreview();
            return actual;
        }
        // Page 3 with pledge mode 0 draws the real state.
        if (!previewingPledge()) return actual;
        IndividualParticipation.State preview =
            PledgeLabPreview238.copy(actual, pledgePreview);
        if (pledgePreviewLabel != null) {
            // Mode 2 on a state that is not pledged gets the zero-sample caption. For example,
            // pledgePreview 2 with actual.pledged false shows that caption instead of the plain
            // after-pledge text.
            OwnerUi237.setText(pledgePreviewLabel,
                pledgePreview == 2 && !actual.pledged
                    ? "پس از ثبت نیت · نمونهٔ صفر"
                    : "پیش‌نمایش نیت · "
                    + (pledgePreview == 1 ? "پیش از ثبت" : "پس از ثبت"));
        }
        return preview;
    }

    void clearPledgePreview() {
        pledgePreview = 0;
        if (pledgePreviewLabel != null) {
            OwnerUi237.setText(pledgePreviewLabel, "پیش‌نمایش نیت");
        }
    }

    /**
     * Maps 0 to the plain caption and 1 to the before caption; any other value gets the after
     * caption.
     */
    private String pledgePreviewCaption() {
        return pledgePreview == 0
            ? "پیش‌نمایش نیت"
            : pledgePreview == 1
            ? "پیش‌نمایش نیت · پیش از ثبت"
            : "پیش‌نمایش نیت · پس از ثبت";
    }

    /**
     * Opens a single-choice list with the current mode preselected. A valid pick becomes the new
     * mode, clears the print preview, forces page 3 and re-renders the owner. Any earlier copy of
     * the menu is dismissed first.
     */
    private void pledgePreviewMenu() {
        if (!active() || busy || editor != null) return;
        if (pledgePreviewDialog != null) pledgePreviewDialog.dismiss();
        String[] labels = {
            "نمایش وضعیت واقعی",
            "پیش از ثبت نیت · فقط پیش‌نمایش",
            "پس از ثبت نیت · مبلغ واقعی یا نمونهٔ صفر"
        };
        pledgePreviewDialog = new OwnerUi237.Builder(owner)
            .setTitle("پیش‌نمایش نیت — چیزی ثبت نمی‌شود")
            .setSingleChoiceItems(OwnerUi237.items(labels), pledgePreview,
                (d, which) -> {
                    if (!active() || busy || editor != null
                            || !PledgeLabPreview238.valid(which)) return;
                    clearPrintPreview();
                    pledgePreview = which;
                    chosenPage = 3;
                    collectionPage = false;
                    d.dismiss();
                    pledgePreviewDialog = null;
                    owner.dismissSampleDialogs();
                    owner.homeDrawn = false;
                    owner.render();
                })
            .setNegativeButton("بستن", null)
            .show();
    }


    void clearPrintPreview() {
        printPreview = 0;
        if (printPreviewLabel != null) {
            OwnerUi237.setText(printPreviewLabel, "پیش‌نمایش چاپ");
        }
    }

    private String printPreviewCaption() {
        return printPreview == 0
            ? "پیش‌نمایش چاپ"
            : printPreview == 1
            ? "پیش‌نمایش چاپ · پیش از ثبت"
            : "پیش‌نمایش چاپ · پس از ثبت";
    }

    /**
     * Mirrors pledgePreviewMenu for printing: a valid pick clears the pledge preview, forces page
     * 2 and re-renders.
     */
    private void printPreviewMenu() {
        if (!active() || busy || editor != null) return;
        if (printPreviewDialog != null) printPreviewDialog.dismiss();
        String[] labels = {
            "نمایش وضعیت واقعی",
            "پیش از ثبت نیت چاپ · فقط پیش‌نمایش",
            "پس از ثبت نیت چاپ · فقط پیش‌نمایش"
        };
        printPreviewDialog = new OwnerUi237.Builder(owner)
            .setTitle("پیش‌نمایش چاپ — چیزی ثبت یا دریافت نمی‌شود")
            .setSingleChoiceItems(OwnerUi237.items(labels), printPreview,
                (d, which) -> {
                    if (!active() || busy || editor != null
                            || !PrintLabPreview239.valid(which)) return;
                    clearPledgePreview();
                    printPreview = which;
                    chosenPage = 2;
                    collectionPage = false;
                    d.dismiss();
                    printPreviewDialog = null;
                    owner.dismissSampleDialogs();
                    owner.homeDrawn = false;
                    owner.render();
                })
            .setNegativeButton("بستن", null)
            .show();
    }

    /**
     * Finds the PAGES slot of the page now shown. The real stage comes from the selected group,
     * with stage 1 if none is selected. Outside demo mode it is replaced by
     * IndividualParticipation's actualStage, unless that call throws. A forced chosenPage
     * overrides both. The first slot whose page is at least the current one wins, so stage 4 maps
     * to slot 3 (page 5) and any stage above 5 falls back to the last slot.
     */
    private int currentIndex() {
        Ledger.Group selected = (Ledger.Group) owner.ledger.groups().get(owner.selected);
        int real = selected == null ? 1 : selected.stage();
        if (!owner.demoMode) {
            try {
                real = IndividualParticipation.state(owner, owner.ledger).actualStage;
            } catch (Exception ignored) {
            }
        }
        int current = chosenPage != 0 ? chosenPage : real;
        for (int i = 0; i < PAGES.length; i++) {
            if (PAGES[i] >= current) return i;
        }
        return PAGES.length - 1;
    }

    private void movePage(int delta) {
        if (!active() || busy) return;
        // The arrows step through the laboratory pages 1 → 2 → 3 → 5,
        // clamping at either end.
        chosenPage = PAGES[Math.max(0, Math.min(PAGES.length - 1,
                currentIndex() + delta))];
        // A preview belongs to exactly one page, so leaving that page resets its mode and caption.
        if (chosenPage != 3) clearPledgePreview();
        if (chosenPage != 2) clearPrintPreview();
        collectionPage = false;
        owner.dismissSampleDialogs();
        owner.homeDrawn = false;
        owner.render();
    }

    /**
     * Adds a semi-transparent arrow tab at one screen edge. The tab built with previous true sits
     * on the left and moves one slot up the list; the other sits on the right and moves one slot
     * down.
     */
    private void arrow(FrameLayout screen, boolean previous) {
        TextView b = new TextView(owner);
        b.setTag(UiTextWindows.SKIP);
        OwnerUi237.setText(b, previous ? "‹" : "›");
        b.setTextSize(34);
        b.setTextColor(0xFF9EDBCD);
        b.setGravity(Gravity.CENTER);
        b.setContentDescription(OwnerUi237.text(previous ? "صفحهٔ بعدی آزمایشگاه" : "صفحهٔ قبلی آزمایشگاه"));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xDE1C3540);
        bg.setCornerRadius(dp(24));
        b.setBackground(bg);
        b.setElevation(dp(12));
        b.setAlpha(0.72f);
        b.setOnClickListener(v -> movePage(previous ? 1 : -1));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(44), dp(64), Gravity.CENTER_VERTICAL | (previous ? Gravity.LEFT : Gravity.RIGHT));
        lp.leftMargin = previous ? dp(3) : 0;
        lp.rightMargin = previous ? 0 : dp(3);
        screen.addView(b, lp);
    }

    /**
     * With a forced page, the group is wrapped in UiTextPageGroup; a null group, or no forced
     * page, passes through unchanged.
     */
    Ledger.Group page(Ledger.Group group) {
        return chosenPage != 0 && group != null
                ? new UiTextPageGroup(group, chosenPage, collectionPage) : group;
    }

    /** Opens the verse catalogue picker for the given page. */
    void openQuranCatalog(int chosenPageValue) {
        // Unlike edit, this does not refuse while an editor dialog is open. Any earlier picker is
        // closed first, so only one exists.
        if (!active() || busy) return;
        if (quranPicker != null) quranPicker.close();
        quranPicker = new QuranCatalogPicker(this, chosenPageValue);
        quranPicker.open();
    }

    /** Lets the user choose a page, then opens its verse catalogue. */
    private void versePages() {
        if (!active() || busy) return;
        // Item i opens pages[i], so the fourth item opens page 5.
        final int[] pages = {1, 2, 3, 5};
        String[] names = new String[pages.length];
        for (int i = 0; i < pages.length; i++) names[i] = "انتخاب آیهٔ صفحهٔ " + (i + 1);
        new OwnerUi237.Builder(owner)
            .setTitle(OwnerUi237.text("قرآن کامل — انتخاب صفحه"))
            .setItems(OwnerUi237.items(names),
                (d, which) -> openQuranCatalog(pages[which]))
            .setNegativeButton(OwnerUi237.text("بستن"), null).show();
    }

    /** Menu for editing the A5 flyer copy and artwork. */
    void flyerTexts() {
        // Item 3 opens the artwork editor. Item 2 maps to page index -1, the shared fields; items
        // 0 and 1 pass through as page indexes 0 and 1.
        if (!active() || busy || editor != null) return;
        AlertDialog dialog = new OwnerUi237.Builder(owner)
            .setTitle(OwnerUi237.text("ویرایش برگهٔ فراخوان A5"))
            .setItems(OwnerUi237.items(new String[]{"روی برگه — شهروندان",
                "پشت برگه — برنامه‌نویسان", "نام و تاریخ مشترک",
                "بارگذاری طرح PDF یا تصویر · رو و پشت"}),
                (d, which) -> {
                    if (which == 3) openArtwork();
                    else flyerFields(which == 2 ? -1 : which);
                })
            .setNegativeButton(OwnerUi237.text("بستن"), null).create();
        dialog.show();
        dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(dialog.getWindow().getDecorView());
    }

    /**
     * Any earlier artwork editor is closed before a new one opens.
     */
    private void openArtwork() {
        if (!active() || busy || editor != null) return;
        if (artworkEditor != null) artworkEditor.close();
        artworkEditor = new PdfFlyerArtworkEditor(this);
        artworkEditor.open();
    }

    /**
     * Lists the flyer fields whose page equals the given index, in the order PdfFlyerCopy.fields
     * returns them. Tapping one opens the normal editor on owner.page with that field's source and
     * default size. If no field matches, the list is empty.
     */
    private void flyerFields(final int page) {
        if (!active() || busy || editor != null) return;
        java.util.List<PdfFlyerCopy.Field> found = new java.util.ArrayList<>();
        for (PdfFlyerCopy.Field f : PdfFlyerCopy.fields()) if (f.page == page) found.add(f);
        final PdfFlyerCopy.Field[] fields = found.toArray(new PdfFlyerCopy.Field[0]);
        String[] labels = new String[fields.length];
        for (int i = 0; i < fields.length; i++) labels[i] = fields[i].label;
        AlertDialog dialog = new OwnerUi237.Builder(owner)
            .setTitle(OwnerUi237.text("ویرایش برگهٔ فراخوان A5"))
            .setItems(OwnerUi237.items(labels),
                (d, which) -> {
                    PdfFlyerCopy.Field field = fields[which];
                    edit(new Target(owner.page,
                        PdfFlyerCopy.source(field.id), field.defaultSize));
                })
            .setNegativeButton(OwnerUi237.text("بستن"), null).create();
        dialog.show();
        dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(dialog.getWindow().getDecorView());
    }
    /**
     * Flyer fields read their current text through PdfFlyerCopy; every other source is resolved
     * through UiTextUpdates.
     */
    private static String editableText(Context context, String source) {
        PdfFlyerCopy.Field flyer = PdfFlyerCopy.bySource(source);
        return flyer == null ? UiTextUpdates.resolve(context, source)
            : PdfFlyerCopy.text(context, flyer.id);
    }
    /**
     * For texts that are not flyer fields, the source string itself is the initial text that the
     * neutral button restores.
     */
    private static String initialText(String source) {
        PdfFlyerCopy.Field flyer = PdfFlyerCopy.bySource(source);
        return flyer == null ? source : flyer.defaultText;
    }

    /** Rejects an edit that the shared A5 publisher cannot render. */
    private void validateFlyer(Target target, String text, FontSizeControl... controls) throws Exception {
        // Targets that are not flyer fields pass without checks. The font under test starts from
        // the stored size, and a control editing this same source overrides it; a selection of 0
        // means the field's default size. The text and font are placed into a snapshot of all
        // flyer fields, and a throw from checkLayout rejects the edit.
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(target.source);
        if (field == null) return;
        int font = PdfFlyerCopy.fontSize(owner, field.id);
        for (FontSizeControl control : controls) {
            if (control.original.equals(target.source)) {
                font = control.selected == 0 ? field.defaultSize : control.selected;
            }
        }
        PublicInvitationPdf.checkLayout(owner,
            PdfFlyerCopy.snapshot(owner).with(field.id, text, font));
    }

    /**
     * In Arabic mode this goes straight to the Arabic laboratory. Otherwise it lists published
     * patches, leaving out marker, Arabic, font, artwork and pin control entries. A pick reopens
     * that source in the normal editor on owner.page.
     */
    private void publishedTexts() {
        if (!active() || busy) return;
        if (ArabicLocale.enabled()) {
            ArabicTextLaboratory.show(this);
            return;
        }
        java.util.List<UiTextUpdates.Patch> values =
                new java.util.ArrayList<>(UiTextUpdates.current(owner).values());
        values.removeIf(patch -> UiTextOriginal244.isMarker(patch.source)
                || ArControl.namespace(patch.source)
                || UiFontUpdates.control(patch.source)
                || PdfFlyerArtwork.control(patch.source)
                || NewsPin240.control(patch.source));
        if (values.isEmpty()) {
            Toast.makeText(owner,
                OwnerUi237.text("هنوز ویرایشی منتشر نشده است."), Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[values.size()];
        for (int j = 0; j < values.size(); j++) {
            PdfFlyerCopy.Field flyer = PdfFlyerCopy.bySource(values.get(j).source);
            String label = flyer == null
                ? values.get(j).source.replace('\n', ' ') : flyer.label;
            // Labels are cut to 70 characters, with newlines already flattened; for example, a
            // 100-character source shows only its first 70.
            labels[j] = label.substring(0, Math.min(70, label.length()));
        }
        new OwnerUi237.Builder(owner)
            .setTitle(OwnerUi237.text("متن‌های منتشرشده"))
            .setItems(OwnerUi237.items(labels), (d, which) ->
                    edit(new Target(owner.page, values.get(which).source)))
            .setNegativeButton(OwnerUi237.text("بستن"), null).show();
    }

    /**
     * Adds a clickable label to the row and returns it, so callers can retitle it later.
     */
    private TextView button(LinearLayout row, String text, Runnable action) {
        TextView b = new TextView(owner);
        OwnerUi237.setText(b, text);
        b.setTextColor(0xFF9EDBCD);
        b.setTextSize(12);
        b.setTypeface(AppTypography.font(owner, true));
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(10), dp(8), dp(10), dp(8));
        b.setOnClickListener(v -> action.run());
        row.addView(b);
        return b;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, at density 2.625, dp(52) is 136.5 and
        // rounds to 137 px.
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * Routes a target to the right editor, in this order. Arabic mode or an Arabic-namespace
     * source goes to ArabicTextLaboratory, and font-only targets go to editFont. Sources that
     * choose a verse for a stage open the verse catalogue. Everything else gets the dialog built
     * here, on the target view's activity when there is one and on owner otherwise.
     */
    void edit(Target target) {
        if (!active() || busy || editor != null) return;
        if (ArabicLocale.enabled() || ArControl.namespace(target.source)) {
            ArabicTextLaboratory.editTarget(this, target);
            return;
        }
        if (target.fontOnly) {
            editFont(target);
            return;
        }
        int mosqueChoice = QuranCatalog.selectionStage(target.source);
        if (mosqueChoice > 0) {
            openQuranCatalog(mosqueChoice);
            return;
        }
        Activity activity = UiTextWindows.activity(target.view.getContext());
        if (activity == null) activity = owner;
        String source = target.source;
        PdfFlyerCopy.Field flyerField = PdfFlyerCopy.bySource(source);
        boolean quranField = QuranVerses.isSource(source);
        // Revision captured when the dialog opens. It is sent to publish as the base, where it is
        // also part of the retry key.
        long selectedRevision = UiTextUpdates.revision(owner, source);
        Activity dialogActivity = activity;
        LinearLayout body = new LinearLayout(dialogActivity);
        body.setTag(UiTextWindows.SKIP);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), dp(10));
        TextView help = new TextView(dialogActivity);
        OwnerUi237.setText(help, flyerField != null
            ? "این متن و اندازهٔ آن برای برگه‌های تازهٔ همه به‌روزرسانی می‌شود. فایل‌های قبلاً ذخیره یا چاپ‌شده تغییر نمی‌کنند. پس از ثبت، برگهٔ تازه را دریافت کنید. اندازه برای چاپ A5 است؛ متن باید کامل در جای خود جا شود."
            : quranField
            ? "هر متن را در یک سطر جدا بنویسید. عربی و معنی فارسی جداگانه ویرایش می‌شوند و به‌نوبت نمایش داده می‌شوند. سطر اول معنی، مربوط به سطر اول عربی است. با عوض‌کردن آیه، معنی آن را هم بازبینی کنید. ثبت برای همین صفحه در همهٔ گروه‌هاست."
            : "با ثبت، این متن در همهٔ گروه‌ها به‌روزرسانی می‌شود.");
        if (UiTextTemplates.known(source))
            help.append("\nعددهای داخل آکولاد خودکار هستند؛ آن‌ها را نگه دارید و جملهٔ اطرافشان را تغییر دهید.");
        if (flyerField != null && "header.date".equals(flyerField.id)) {
            help.append("\nجای‌نگهدار {تاریخ} را نگه دارید؛ تاریخ دانلود خودکار درج می‌شود.");
        }
        body.addView(help);

        // This local shadows the editor field; the field is set through this.editor further down.
        EditText editor = new EditText(dialogActivity);
        // Saved-state restoration and autofill are both switched off for this field, so neither
        // can place text into it.
        editor.setSaveEnabled(false);
        editor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (CommunityTheme.enabled(owner)) {
            editor.setBackground(CommunityTheme.plate(owner, 0xffffffff));
            editor.setTextColor(0xFF173D34);
            editor.setPadding(dp(12), dp(10), dp(12), dp(10));
        }
        editor.setMinLines(2);
        editor.setMaxLines(8);
        // Flyer fields are capped at their own maxChars; all other texts at 6000 characters.
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
            flyerField == null ? 6000 : flyerField.maxChars)});
        // A verse text with revision 0 has never been published, so the built-in verse is shown
        // instead of the resolved value.
        OwnerUi237.setText(editor, quranField
            ? UiTextUpdates.revision(owner, source) == 0
                ? QuranVerses.defaultForSource(source)
                : UiTextUpdates.resolve(owner, source)
            : editableText(owner, source));
        body.addView(editor);
        TextView control = editor;
        TextView preview = null;
        // For template sources, a live preview fills the placeholders from target.values on every
        // keystroke. The font control then sizes the preview instead of the input.
        if (UiTextTemplates.known(source)) {
            preview = new TextView(dialogActivity);
            preview.setTextDirection(View.TEXT_DIRECTION_RTL);
            preview.setGravity(Gravity.CENTER);
            OwnerUi237.setText(preview,
                UiTextTemplates.format(editor.getText().toString(), target.values));
            body.addView(preview);
            TextView finalPreview = preview;
            editor.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    OwnerUi237.setText(finalPreview,
                        UiTextTemplates.format(s.toString(), target.values));
                }
                public void afterTextChanged(Editable s) {}
            });
            control = preview;
        }
        // Flyer fields limit the size control to the field's minimum and maximum; other texts
        // start from the target's size.
        FontSizeControl fontControl = flyerField == null
            ? new FontSizeControl(dialogActivity, source, control, target.fontSp)
            : new FontSizeControl(dialogActivity, source, control,
                flyerField.defaultSize, flyerField.minSize, flyerField.maxSize);
        body.addView(fontControl);
        TextView status = new TextView(dialogActivity);
        body.addView(status);
        ScrollView scroller = new ScrollView(dialogActivity);
        scroller.setTag(UiTextWindows.SKIP);
        scroller.addView(body);
        AlertDialog dialog = new OwnerUi237.Builder(dialogActivity)
            .setTitle(OwnerUi237.text(flyerField != null ? flyerField.label
                : quranField ? "آیه‌های این صفحه در همهٔ گروه‌ها" : "ویرایش زندهٔ متن"))
            .setView(scroller)
            .setNegativeButton(OwnerUi237.text("انصراف"), null)
            .setNeutralButton(OwnerUi237.text(quranField
                ? "پاک‌کردن فهرست" : "متن اولیه"), null)
            .setPositiveButton(OwnerUi237.text(flyerField == null
                ? "ثبت برای همهٔ گروه‌ها" : "ثبت برای برگه‌های تازهٔ همه"), null)
            .create();
        this.editor = dialog;
        dialog.setOnDismissListener(d -> {
            if (this.editor == dialog) this.editor = null;
        });
        dialog.show();
        // Buttons are fetched after show, because AlertDialog creates them then. Replacing their
        // click listeners keeps the dialog open, so validation errors can appear in the status
        // line.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
            OwnerUi237.setText(editor, quranField ? "" : initialText(source)));
        AppTypography.apply(dialog.getWindow().getDecorView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            publish(target, editor.getText().toString(), selectedRevision, status, dialog, fontControl));
    }

    /**
     * Unlike edit, this makes no active, busy or editor check of its own. It shows only a sample
     * and a size control.
     */
    void editFont(Target target) {
        Activity activity = UiTextWindows.activity(target.view.getContext());
        if (activity == null) activity = owner;
        LinearLayout body = new LinearLayout(activity);
        body.setTag(UiTextWindows.SKIP);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(10), dp(18), dp(10));
        TextView help = new TextView(activity);
        OwnerUi237.setText(help,
            "متن خبر از بخش مدیریت اخبار تغییر می‌کند. اینجا فقط اندازهٔ نوشته را برای همه تنظیم کنید؛ خبرهای بعدی هم همین اندازه را خواهند داشت.");
        help.setTextDirection(View.TEXT_DIRECTION_RTL);
        help.setGravity(Gravity.CENTER);
        body.addView(help);
        TextView sample = new TextView(activity);
        // The sample shows the view's current text when it is a TextView, and the source key
        // otherwise.
        OwnerUi237.setText(sample,
            target.view instanceof TextView ? ((TextView) target.view).getText() : target.source);
        sample.setTextDirection(View.TEXT_DIRECTION_RTL);
        sample.setGravity(Gravity.CENTER);
        sample.setTextSize(target.fontSp);
        sample.setTypeface(AppTypography.font(activity, false));
        body.addView(sample);
        FontSizeControl fontControl = new FontSizeControl(
            activity, target.source, sample, target.fontSp);
        body.addView(fontControl);
        TextView status = new TextView(activity);
        body.addView(status);
        ScrollView scroller = new ScrollView(activity);
        scroller.setTag(UiTextWindows.SKIP);
        scroller.addView(body);
        AlertDialog dialog = new OwnerUi237.Builder(activity)
            .setTitle(OwnerUi237.text("اندازهٔ نوشتهٔ خبر"))
            .setView(scroller)
            .setNegativeButton(OwnerUi237.text("انصراف"), null)
            .setPositiveButton(OwnerUi237.text("ثبت اندازه برای همه"), null)
            .create();
        editor = dialog;
        dialog.setOnDismissListener(d -> {
            if (editor == dialog) editor = null;
        });
        dialog.show();
        // Publish skips the text patch for font-only targets, so the empty text and zero base only
        // feed the retry key.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            publish(target, "", 0, status, dialog, fontControl));
    }

    /**
     * Validates and then sends one edit: the text patch unless the target is font-only, plus one
     * font patch per changed size control, all on a background thread. While it runs, busy is set
     * and the controls are disabled. On failure the dialog stays open with its publish button
     * re-enabled; on success it closes and the owner re-renders.
     */
    void publish(Target target, String raw, long base, TextView status,
                 AlertDialog dialog, FontSizeControl... fontControls) {
        if (!active() || busy) return;
        // Outside Arabic mode and the Arabic namespace, the text is sent as typed; otherwise it is
        // first put into editor-canonical form.
        final String text = !ArabicLocale.enabled()
                && !ArControl.namespace(target.source)
            ? raw : ArControl.editorCanonical(raw);
        // Any thrown message becomes the status text. In that case nothing is locked and nothing
        // is sent.
        try {
            if (!target.fontOnly) {
                UiTextUpdates.validate(target.source, text);
            }
            validateFlyer(target, text, fontControls);
            // A verse-selection source must name a verse the catalogue can find.
            if (QuranCatalog.selectionStage(target.source) > 0
                    && QuranCatalog.get(owner).find(text) == null) {
                throw new java.io.IOException(
                    "شمارهٔ سوره یا آیه معتبر نیست.");
            }
        } catch (Exception failure) {
            OwnerUi237.setText(status, failure.getMessage());
            return;
        }
        // Builds one "original:value:revision;" entry per changed control. For example, a single
        // change to value 18 at revision 4 on source title gives "title:18:4;".
        StringBuilder font = new StringBuilder();
        for (FontSizeControl fontControl : fontControls) {
            if (fontControl.changed) {
                font.append(fontControl.original).append(':')
                    .append(fontControl.value()).append(':')
                    .append(fontControl.revision).append(';');
            }
        }
        busy = true;
        OwnerUi237.setText(status, "در حال ثبت متن و اندازه روی سرور…");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // New command ids are drawn only when no attempt is pending or when source, text, base or
        // font string differ. Retrying the identical edit after a failure sends the earlier ids
        // again.
        if (pendingCommand == null || !target.source.equals(pendingSource)
                || !text.equals(pendingValue) || base != pendingBase
                || !font.toString().equals(pendingFonts)) {
            pendingFonts = font.toString();
            // One id is drawn per control, changed or not, so the indexes line up with
            // fontControls.
            pendingFontCommands = new String[fontControls.length];
            for (int i = 0; i < fontControls.length; i++) {
                pendingFontCommands[i] = UUID.randomUUID().toString();
            }
            pendingCommand = UUID.randomUUID().toString();
            pendingSource = target.source;
            pendingValue = text;
            pendingBase = base;
        }
        final String command = pendingCommand;
        final String[] fontCommands = pendingFontCommands;
        // These arrays are filled on the UI thread, so the worker never reads the controls.
        // Unchanged controls leave a null source and are skipped.
        final String[] fontSources = new String[fontControls.length];
        final String[] fontValues = new String[fontControls.length];
        final long[] fontBases = new long[fontControls.length];
        for (int i = 0; i < fontControls.length; i++) {
            FontSizeControl control = fontControls[i];
            if (control.changed) {
                fontSources[i] = UiFontUpdates.source(control.original);
                fontValues[i] = control.value();
                fontBases[i] = control.revision;
            }
            control.minus.setEnabled(false);
            control.plus.setEnabled(false);
            control.reset.setEnabled(false);
            control.preview.setEnabled(false);
        }
        // The text is sent first, then the fonts in control order. The first exception stops the
        // rest, and its message is reported.
        new Thread(() -> {
            String error = null;
            try {
                if (!target.fontOnly) {
                    publishInterfaceText(target.source, text, base, command);
                }
                for (int i = 0; i < fontControls.length; i++) {
                    if (fontSources[i] != null) {
                        publishInterfaceText(fontSources[i], fontValues[i],
                            fontBases[i], fontCommands[i]);
                    }
                }
            } catch (Exception failure) {
                error = failure.getMessage();
            }
            String published = error;
            owner.runOnUiThread(() -> {
                // busy is cleared even when the laboratory has closed meanwhile; only the dialog
                // updates are skipped.
                busy = false;
                if (closed) return;
                if (published != null) {
                    OwnerUi237.setText(status,
                        "ثبت کامل تأیید نشد؛ دوباره ثبت را بزنید تا همان ویرایش تکمیل شود. "
                            + "برای تغییر متن، انصراف بزنید و دوباره باز کنید. " + published);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    return;
                }
                // Clearing the key only on success makes the next publish draw fresh ids.
                pendingCommand = null;
                dialog.dismiss();
                // The dialog passed in need not be the one in the editor field, so that one is
                // dismissed too.
                if (this.editor != null) this.editor.dismiss();
                target.view.invalidate();
                owner.render();
                Toast.makeText(owner, OwnerUi237.text(
                        PdfFlyerCopy.bySource(target.source) == null
                            ? "متن و تنظیم اندازه ثبت شد؛ گوشی‌ها پس از دریافت آن به‌روز می‌شوند."
                            : "ثبت شد؛ پس از دریافت ویرایش، برگه‌های تازه با همین متن و اندازه ساخته می‌شوند."),
                        Toast.LENGTH_LONG).show();
            });
        }, "official-live-text").start();
    }

    /**
     * Arabic mode and Arabic-namespace sources go to the Arabic endpoint with the canonical
     * source. All others go to publishText, with the same context, inbox ledger, session, base and
     * command id.
     */
    private UiTextUpdates.Patch publishInterfaceText(String source, String text,
            long base, String command) throws Exception {
        if (ArabicLocale.enabled() || ArControl.namespace(source)) {
            return AdminClient.publishArabicText(owner.getApplicationContext(),
                owner.inboxLedger(), session, ArControl.canonical(source), text,
                base, command);
        }
        return AdminClient.publishText(owner.getApplicationContext(),
            owner.inboxLedger(), session, source, text, base, command);
    }

    /**
     * Tears down in a fixed order: dialogs and previews first, then closed is set. After that, a
     * finishing publish or endTextReset leaves state alone. Then come the helper editors, the
     * pending tap, the expiry callback, the session, and finally any editor dialog.
     */
    void close() {
        if (readinessTextsDialog != null) {
            readinessTextsDialog.dismiss();
            readinessTextsDialog = null;
        }
        if (consentPreview != null) {
            consentPreview.close();
            consentPreview = null;
        }
        if (participationDialog != null) {
            participationDialog.dismiss();
            participationDialog = null;
        }
        clearPledgePreview();
        clearPrintPreview();
        if (printPreviewDialog != null) printPreviewDialog.dismiss();
        printPreviewDialog = null;
        if (pledgePreviewDialog != null) pledgePreviewDialog.dismiss();
        pledgePreviewDialog = null;
        closed = true;
        if (arabicEditor != null) {
            arabicEditor.close();
            arabicEditor = null;
        }
        if (resetController != null) {
            resetController.close();
            resetController = null;
        }
        if (artworkEditor != null) {
            artworkEditor.close();
            artworkEditor = null;
        }
        if (quranPicker != null) {
            quranPicker.close();
            quranPicker = null;
        }
        candidate = null;
        // Removing the callback keeps the expiry from calling closeTextLaboratory again after an
        // explicit close.
        handler.removeCallbacks(expiry);
        session.close();
        if (editor != null) {
            editor.dismiss();
            editor = null;
        }
    }
    /**
     * Holds the most recently constructed laboratory, weakly, so holding it does not keep a
     * discarded laboratory alive.
     */
    private static WeakReference<TextLaboratory> foreground = new WeakReference<>(null);
    /**
     * Returns null unless that laboratory is still active and is still the owner's textLab, so a
     * closed or replaced one is never handed out.
     */
    static TextLaboratory current() {
        TextLaboratory value = foreground.get();
        return value != null && value.active() && value.owner.textLab == value ? value : null;
    }
}
