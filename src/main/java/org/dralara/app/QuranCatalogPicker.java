/*
 * Walks the user through a chain of dialogs to pick one verse from a scripture catalog and hands
 * the choice to lab.publish. open shows a progress dialog and loads the catalog on a worker
 * thread. The result comes back on the UI thread and leads to the surah list. From there the user
 * reaches the verse list or a number picker, then a preview whose positive button publishes. Every
 * step goes through replace, so only the dialog in shown is open, and the closed flag set by close
 * stops any later step from showing.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Offline 114-surah picker with verse preview, translation and attribution. */
final class QuranCatalogPicker {
    private final TextLaboratory lab;
    private final MainActivity owner;
    /**
     * Selects the selection, verse and meaning sources used in preview and the page number shown
     * in the surah title.
     */
    private final int stage;
    private QuranCatalog catalog;
    /**
     * The one dialog currently on screen; replace dismisses it before showing the next, and close
     * clears it.
     */
    private AlertDialog shown;
    /**
     * Set by close and never reset, so each later step and the loader callback close the picker
     * instead of showing another dialog.
     */
    private boolean closed;

    QuranCatalogPicker(TextLaboratory lab, int stage) {
        this.lab = lab;
        this.owner = lab.owner;
        this.stage = stage;
    }

    /**
     * Shows a cancelable progress dialog at once, then replaces it with the surah list when
     * loading finishes.
     */
    void open() {
        if (!lab.active()) return;
        LinearLayout box = new LinearLayout(owner);
        box.setPadding(dp(24), dp(20), dp(24), dp(20));
        box.addView(new ProgressBar(owner));
        TextView message = new TextView(owner);
        OwnerUi237.setText(message, "در حال آماده‌سازی فهرست کامل قرآن…");
        message.setPadding(dp(12), 0, 0, 0);
        box.addView(message);
        shown = new OwnerUi237.Builder(owner).setView(box)
                .setNegativeButton(OwnerUi237.text("انصراف"), (d, w) -> close()).create();
        shown.show();
        shown.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        OrganizationChrome.dialog(shown);
        // Loading runs off the UI thread, and its outcome is posted back with runOnUiThread
        // because dialogs may only be touched there.
        new Thread(() -> {
            QuranCatalog loaded = null;
            String error = null;
            try { loaded = QuranCatalog.get(owner.getApplicationContext()); }
            catch (Exception e) {
                Log.e("QuranCatalog", "Bundled scripture catalog load failed", e);
                error = "فهرست قرآن آماده نشد؛ انتخاب قبلی شما حفظ شد.";
            }
            // Copies into final locals because the posted lambda can only capture effectively
            // final variables.
            final QuranCatalog finalCatalog = loaded;
            final String failure = error;
            owner.runOnUiThread(() -> {
                // The user may have cancelled or the lab may have gone inactive during loading;
                // close then just dismisses the progress dialog.
                if (closed || !lab.active()) {
                    close();
                    return;
                }
                // On a load error the picker closes with a toast and nothing is published.
                if (failure != null) {
                    close();
                    Toast.makeText(owner, OwnerUi237.text(failure), Toast.LENGTH_LONG).show();
                    return;
                }
                catalog = finalCatalog;
                surahs();
            });
        }, "offline-quran-catalog").start();
    }

    /**
     * Each step's dialog passes through here, so each one gets the same window tag and chrome
     * styling.
     */
    private void replace(AlertDialog dialog) {
        if (shown != null) shown.dismiss();
        shown = dialog;
        shown.show();
        shown.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        OrganizationChrome.dialog(shown);
        // getListView is null for dialogs built without an adapter, such as the number picker and
        // preview, so only list dialogs get fast scrolling.
        ListView list = shown.getListView();
        if (list != null) list.setFastScrollEnabled(true);
    }

    /**
     * Restyles each row produced by the stock layout to right-aligned text with a minimum 48dp
     * touch height.
     */
    private ArrayAdapter<String> adapter(String[] values) {
        return new ArrayAdapter<String>(owner, android.R.layout.simple_list_item_1, values) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(0xFFE8F9EE);
                view.setTypeface(AppTypography.font(owner, false));
                view.setTextSize(15);
                view.setMinHeight(dp(48));
                view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                return view;
            }
        };
    }

    /**
     * Builds one label per index 0 to 113 as "number · name — verse count", and a tap opens that
     * surah's verses.
     */
    private void surahs() {
        if (closed || !lab.active()) { close(); return; }
        String[] values = new String[114];
        for (int i = 0; i < values.length; i++) {
            QuranCatalog.Surah surah = catalog.surahs.get(i);
            values[i] = surah.number + " · " + surah.name + " — " + surah.verses.size() + " آیه";
        }
        // Stage 5 is shown as page 4; any other stage shows its own number.
        replace(new OwnerUi237.Builder(owner)
                .setTitle(OwnerUi237.text("انتخاب سوره — صفحهٔ " + (stage == 5 ? 4 : stage)))
                .setAdapter(adapter(values), (dialog, which) -> ayahs(catalog.surahs.get(which)))
                .setNegativeButton(OwnerUi237.text("بستن"), (dialog, which) -> close()).create());
    }

    /**
     * Builds a new row on every call instead of reusing convertView, showing the verse number over
     * the Arabic text cut to two lines.
     */
    private ArrayAdapter<QuranCatalog.Verse> verseAdapter(QuranCatalog.Surah surah) {
        return new ArrayAdapter<QuranCatalog.Verse>(owner, android.R.layout.simple_list_item_1, surah.verses) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                QuranCatalog.Verse verse = getItem(position);
                LinearLayout row = new LinearLayout(owner);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(16), dp(6), dp(16), dp(6));
                TextView number = label("آیهٔ " + verse.number, 11);
                number.setTextColor(0xFF91B69E);
                row.addView(number);
                TextView arabic = label(catalog.displayArabic(verse), 23);
                arabic.setTag("quran-verse");
                arabic.setTypeface(AppTypography.quran(owner));
                arabic.setMaxLines(2);
                arabic.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(arabic);
                return row;
            }
        };
    }

    /**
     * Lets the user jump to a verse by number instead of scrolling long surahs.
     */
    private void verseNumber(QuranCatalog.Surah surah) {
        NumberPicker picker = new NumberPicker(owner);
        // The range is 1 to the surah's verse count, so picking 7 previews surah.verses.get(6)
        // through the minus one below.
        picker.setMinValue(1); picker.setMaxValue(surah.verses.size()); picker.setWrapSelectorWheel(false);
        picker.setFormatter(value -> Integer.toString(value));
        // Blocks focus on the picker's inner text field, so the value changes only by scrolling
        // and cannot be typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        replace(new OwnerUi237.Builder(owner).setTitle(OwnerUi237.text("رقم آیهٔ — " + surah.name))
                .setView(picker)
                .setPositiveButton(OwnerUi237.text("نمایش آیه"), (dialog, which) -> preview(surah.verses.get(picker.getValue() - 1)))
                .setNegativeButton(OwnerUi237.text("فهرست آیه‌ها"), (dialog, which) -> ayahs(surah)).create());
    }

    /**
     * Lists every verse of the surah, with buttons to the number picker and back to the surah
     * list.
     */
    private void ayahs(QuranCatalog.Surah surah) {
        if (closed || !lab.active()) { close(); return; }
        replace(new OwnerUi237.Builder(owner).setTitle(OwnerUi237.text(surah.name))
                .setAdapter(verseAdapter(surah), (dialog, which) -> preview(surah.verses.get(which)))
                .setNeutralButton(OwnerUi237.text("انتخاب شمارهٔ آیه"), (dialog, which) -> verseNumber(surah))
                .setNegativeButton(OwnerUi237.text("فهرست سوره‌ها"), (dialog, which) -> surahs()).create());
    }

    /**
     * Shows the verse with adjustable font sizes, its translation and credits, and publishes the
     * verse key on the positive button.
     */
    private void preview(QuranCatalog.Verse verse) {
        if (closed || !lab.active()) { close(); return; }
        String source = QuranCatalog.selectionSource(stage);
        // The revision is read when the preview opens and is passed to publish with the chosen
        // verse.
        long revision = UiTextUpdates.revision(owner, source);
        LinearLayout panel = new LinearLayout(owner);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(10), dp(18), dp(12));
        TextView arabic = label(catalog.displayArabic(verse), 27);
        arabic.setTag("quran-verse");
        arabic.setTypeface(AppTypography.quran(owner));
        arabic.setShadowLayer(dp(2), 0, 0, 0x9032FF70);
        panel.addView(arabic);
        FontSizeControl arabicControl = new FontSizeControl(owner, QuranVerses.sourceForStage(stage), arabic, 21);
        panel.addView(arabicControl);
        TextView meaning = label("تفسیر: " + catalog.translation + "\n" + verse.meaning, 15);
        panel.addView(meaning);
        FontSizeControl meaningControl = new FontSizeControl(owner, QuranVerses.meaningSourceForStage(stage), meaning, 16);
        panel.addView(meaningControl);
        TextView credit = label("متن آیه‌ها: پروژهٔ تنزیل\nhttps://tanzil.net\nتفسیر میسر: مجمع ملک فهد چاپ قرآن کریم\nhttps://qurancomplex.gov.sa/quran-dev/", 11);
        Linkify.addLinks(credit, Linkify.WEB_URLS);
        credit.setMovementMethod(LinkMovementMethod.getInstance());
        panel.addView(credit);
        TextView note = label("عند التطبيق، تتغير آیهٔ وتفسيرها العربي معًا في هذه الصفحة لجميع مستخدمي النسخة العربية.", 12);
        panel.addView(note);
        ScrollView scroll = new ScrollView(owner); scroll.addView(panel);
        // verse.surah is one-based, so subtracting one finds the surah's list entry, for example
        // surah 2 at index 1.
        AlertDialog dialog = new OwnerUi237.Builder(owner).setTitle(OwnerUi237.text(catalog.label(verse)))
                .setView(scroll)
                .setNeutralButton(OwnerUi237.text("اختيار آیه أخرى"), (d, w) -> ayahs(catalog.surahs.get(verse.surah - 1)))
                .setNegativeButton(OwnerUi237.text("انصراف"), (d, w) -> close())
                .setPositiveButton(OwnerUi237.text("ثبت برای کاربران نسخهٔ عربی"), null).create();
        // replace shows the dialog first, because an AlertDialog creates its buttons only when
        // shown and getButton would return null before.
        replace(dialog);
        // Custom click handler keeps the dialog open while publishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            // Checks the lab again at click time, since the preview may stay open long after it
            // was built.
            if (!lab.active()) { close(); return; }
            lab.publish(new TextLaboratory.Target(owner.page, source), verse.key(), revision,
                    note, dialog, arabicControl, meaningControl);
        });
    }

    /**
     * Shared builder for right-to-left text views with the given size in sp.
     */
    private TextView label(String text, int sp) {
        TextView value = new TextView(owner); ArabicText.raw(value, text); value.setTextColor(0xFFA6FFC0);
        value.setTextSize(sp); value.setTypeface(AppTypography.font(owner, false));
        value.setTextDirection(View.TEXT_DIRECTION_RTL); value.setGravity(Gravity.RIGHT); value.setPadding(0, dp(6), 0, dp(8));
        return value;
    }
    /**
     * Converts dp to pixels, for example 24dp at density 2.0 gives 48.
     */
    private int dp(int value) { return Math.round(value * owner.getResources().getDisplayMetrics().density); }
    /**
     * Sets closed before dismissing, so a loader callback arriving later sees it and does not
     * reopen a dialog.
     */
    void close() { closed = true; if (shown != null) { shown.dismiss(); shown = null; } }
}
