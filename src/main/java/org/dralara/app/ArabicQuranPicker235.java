/*
 * Runs a chain of dialogs for picking one Quran verse. A loading dialog is shown while the catalog
 * loads on a background thread, then a surah list, then the verses of the chosen surah, then a
 * preview whose positive button passes the verse to the `selected` consumer. Only one dialog is
 * held at a time, and each step swaps it in through replace(). Every step rechecks active(), so
 * callbacks that arrive after close() or after the activity ends do nothing. Because `closed` is
 * never cleared, an instance cannot be reopened once it is closed.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ArabicQuranPicker235 {

    private final Activity owner;
    private final BooleanSupplier allowed;
    private final Consumer<QuranCatalog.Verse> selected;
    private AlertDialog dialog;
    private QuranCatalog catalog;
    /**
     * Set by close() and read by active(). It is never reset, so after closing every later step
     * returns early.
     */
    private volatile boolean closed;

    ArabicQuranPicker235(Activity activity, BooleanSupplier lifecycleAllowed, Consumer<QuranCatalog.Verse> selected) {
        this.owner = activity;
        this.allowed = lifecycleAllowed;
        this.selected = selected;
    }

    /**
     * Combines the picker's own closed flag, the caller's lifecycle check, and whether the
     * activity is finishing or destroyed.
     */
    private boolean active() {
        return !closed && allowed.getAsBoolean() && !owner.isFinishing() && !owner.isDestroyed();
    }

    void open() {
        if (!active()) {
            return;
        }
        LinearLayout loading = new LinearLayout(owner);
        loading.setPadding(24, 20, 24, 20);
        loading.addView(new ProgressBar(owner));
        // Both the close button and the cancel listener call close(), so leaving the dialog during
        // loading stops the whole flow.
        dialog = new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text(localize("قرآن کامل عربی", "القرآن العربي الكامل")))
                .setView(loading)
                .setNegativeButton(OwnerUi237.text(localize("بستن", "إغلاق")), (d, w) -> close())
                .create();
        dialog.setOnCancelListener(d -> close());
        dialog.show();
        // Runs after show() on every dialog, so the secure flag, skip tag and typography reach the
        // dialog's window.
        secure();
        // The catalog is loaded off the UI thread with the application context, and the result is
        // handed back through runOnUiThread.
        new Thread(() -> {
            QuranCatalog loaded;
            Exception failure;
            try {
                loaded = ArabicQuranCatalog.get(owner.getApplicationContext());
                failure = null;
            } catch (Exception error) {
                loaded = null;
                failure = error;
            }
            // Copies the outcome into effectively final locals so the UI-thread lambda can capture
            // them.
            QuranCatalog ready = loaded;
            Exception error = failure;
            owner.runOnUiThread(() -> {
                // If the picker was closed while loading, close() still runs so the loading dialog
                // is dismissed.
                if (!active()) {
                    close();
                } else if (error != null) {
                    replace(new OwnerUi237.Builder(owner)
                            .setTitle(OwnerUi237.text(localize("فهرست آماده نشد", "تعذّر تجهيز الفهرس")))
                            .setMessage(OwnerUi237.text(localize("انتخاب قبلی حفظ شد؛ دوباره تلاش کنید.", "حُفظ الاختيار السابق؛ حاول مجددًا.")))
                            .setPositiveButton(OwnerUi237.text(localize("تلاش دوباره", "المحاولة مجددًا")), (d, w) -> open())
                            .setNegativeButton(OwnerUi237.text(localize("بستن", "إغلاق")), (d, w) -> close())
                            .create());
                } else {
                    // The catalog is stored only on success; surahs(), ayahs() and preview() all
                    // read it afterwards.
                    catalog = ready;
                    surahs();
                }
            });
        }, "central-arabic-quran").start();
    }

    private void secure() {
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
            AppTypography.apply(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Dismisses the current dialog before showing the next one and reattaches the cancel-to-close
     * listener, so exactly one picker dialog is visible.
     */
    private void replace(AlertDialog next) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = next;
        dialog.setOnCancelListener(d -> close());
        dialog.show();
        secure();
    }

    private void surahs() {
        if (!active()) {
            return;
        }
        // Labels are built as "number · name" and wrapped as trusted text, so later localization
        // passes leave them unchanged.
        CharSequence[] labels = new CharSequence[catalog.surahs.size()];
        for (int i = 0; i < labels.length; i++) {
            QuranCatalog.Surah surah = catalog.surahs.get(i);
            labels[i] = ArabicText.trustedText(surah.number + " · " + surah.name);
        }
        replace(new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text(localize("انتخاب سوره", "اختيار السورة")))
                .setItems(OwnerUi237.items(labels), (dialog, which) -> ayahs(catalog.surahs.get(which)))
                .setNegativeButton(OwnerUi237.text(localize("بستن", "إغلاق")), (d, w) -> close())
                .create());
    }

    private void ayahs(QuranCatalog.Surah surah) {
        if (!active()) {
            return;
        }
        CharSequence[] labels = new CharSequence[surah.verses.size()];
        for (int i = 0; i < labels.length; i++) {
            QuranCatalog.Verse verse = surah.verses.get(i);
            String text = catalog.displayArabic(verse);
            // Long verses are cut to 180 characters plus an ellipsis; a 200-character verse shows
            // its first 180 characters followed by "…".
            if (text.length() > 180) {
                text = text.substring(0, 180) + "…";
            }
            labels[i] = ArabicText.trustedText(verse.number + " · " + text);
        }
        replace(new OwnerUi237.Builder(owner)
                .setTitle(ArabicText.trustedText(surah.name))
                .setItems(OwnerUi237.items(labels), (dialog, which) -> preview(surah.verses.get(which)))
                .setNeutralButton(OwnerUi237.text(localize("فهرست سوره‌ها", "قائمة السور")), (dialog, which) -> surahs())
                .setNegativeButton(OwnerUi237.text(localize("بستن", "إغلاق")), (d, w) -> close())
                .create());
    }

    private void preview(QuranCatalog.Verse verse) {
        if (!active()) {
            return;
        }
        LinearLayout body = new LinearLayout(owner);
        // Tagged to be skipped, and both texts are set through raw(), so the verse and its meaning
        // are shown exactly as the catalog supplies them.
        body.setTag(UiTextWindows.SKIP);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(20, 14, 20, 14);
        TextView arabic = new TextView(owner);
        ArabicText.raw(arabic, catalog.displayArabic(verse));
        arabic.setTextSize(26f);
        arabic.setTypeface(AppTypography.quran(owner));
        arabic.setTextDirection(View.TEXT_DIRECTION_RTL);
        arabic.setPadding(0, 8, 0, 16);
        body.addView(arabic);
        TextView meaning = new TextView(owner);
        ArabicText.raw(meaning, verse.meaning);
        meaning.setTextSize(17f);
        meaning.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.addView(meaning);
        ScrollView scroll = new ScrollView(owner);
        scroll.addView(body);
        replace(new OwnerUi237.Builder(owner)
                .setTitle(ArabicText.trustedText(catalog.surahs.get(verse.surah - 1).name + " · " + verse.number))
                .setView(scroll)
                .setNegativeButton(OwnerUi237.text(localize("آیهٔ دیگر", "آية أخرى")),
                        (dialog, which) -> ayahs(catalog.surahs.get(verse.surah - 1)))
                .setPositiveButton(OwnerUi237.text(localize("انتخاب این آیه", "اختيار هذه الآية")), (dialog, which) -> {
                    // Rechecked on click so a tap after teardown never reaches the consumer;
                    // close() runs only after the verse has been delivered.
                    if (!active()) {
                        return;
                    }
                    selected.accept(verse);
                    close();
                })
                .create());
    }

    /**
     * Sets the flag before dismissing, so pending loader callbacks see the picker as closed;
     * calling it again is harmless.
     */
    void close() {
        closed = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // Always shows the Persian text; the Arabic variant is kept alongside it.
    private String localize(String persian, String arabic) {
        return persian;
    }
}
