/*
 * Presents a saved PDF or ZIP to the user through alert dialogs and lets them share, preview or
 * print it. remember() records the latest uri per kind, and history() and lastPdf() read saved
 * entries from PdfDownloadHistory. All of these lead into show(), which dispatches to share(),
 * preview() or print(). preview() and print() read the uri through the ContentResolver on worker
 * threads and report back through callbacks or runOnUiThread. Every dialog entry point first calls
 * alive(), because showing a dialog needs a live, attached activity window.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class SavedExportActions {
    private SavedExportActions() {}

    /**
     * True only when the activity is neither finishing nor destroyed and its decor view still has
     * a window token. Showing an AlertDialog without a token fails with a BadTokenException, so
     * callers return early when this is false.
     */
    static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && activity.getWindow().getDecorView().getWindowToken() != null;
    }

    /**
     * The MIME type follows the pdf flag. The uri is set both as EXTRA_STREAM and as ClipData, so
     * the read-grant flag applies to the clip and reaches whichever app is picked in the chooser.
     */
    static Intent shareIntent(Uri uri, boolean pdf) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(pdf ? "application/pdf" : "application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(pdf
                ? "\u0628\u0631\u06af\u0647\u0654 \u0641\u0631\u0627\u062e\u0648\u0627\u0646 \u062f\u0648\u0631\u0648" : "بستهٔ میزبانی", uri));
        return intent;
    }

    /**
     * Stores the uri string under the key "pdf" or "zip", so each save replaces the previous one
     * of the same kind. apply() writes asynchronously.
     */
    static void remember(Activity activity, Uri uri, boolean pdf) {
        activity.getSharedPreferences("public-saved-documents", Activity.MODE_PRIVATE)
                .edit().putString(pdf ? "pdf" : "zip", uri.toString()).apply();
        View button = activity.getWindow().getDecorView()
                .findViewWithTag("last-saved-public-pdf");
        // The view tagged "last-saved-public-pdf" is revealed only for PDFs, and only if it exists
        // in the current window.
        if (pdf && button != null) button.setVisibility(View.VISIBLE);
    }

    /**
     * With no history entries this falls back to the history dialog, which then shows its
     * empty-state message. Otherwise entry 0 of entries() is opened in the result dialog.
     */
    static void lastPdf(Activity activity) {
        java.util.List<PdfDownloadHistory.Entry> entries =
                new PdfDownloadHistory(activity).entries();
        if (entries.isEmpty()) { history(activity); return; }
        show(activity, new PdfDownloadHistory(activity).source(entries.get(0)), true);
    }

    /**
     * Builds a scrollable right-to-left list with two text lines and one button per history entry.
     * Tapping a button reopens that entry through show().
     */
    static void history(Activity activity) {
        if (!alive((activity))) return;
        PdfDownloadHistory history = new PdfDownloadHistory(activity);
        java.util.List<PdfDownloadHistory.Entry> entries = history.entries();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 14));
        root.setBackgroundColor(0xFF07131D);
        TextView empty = new TextView(activity);
        // remaining("print") decides which hint appears below. Any value above zero picks the
        // cooldown template filled with CitizenMissionCooldown.time(print); zero or less picks the
        // plain instruction.
        long print = new CitizenMissionCooldown(activity).remaining("print");
        ArabicText.setText(empty, entries.isEmpty()
                ? "هنوز برگه‌ای در سابقه ذخیره نشده است."
                : "روی فایل بزنید تا همان برگه را ببینید، اشتراک بگذارید یا چاپ کنید. سابقه بدون اینترنت هم در دسترس است.");
        empty.setTextColor(0xFFDFF3F8);
        empty.setTextSize(13);
        empty.setTypeface(AppTypography.font(activity, false));
        empty.setTextDirection(View.TEXT_DIRECTION_RTL);
        empty.setGravity(Gravity.CENTER);
        root.addView(empty);
        TextView hint = new TextView(activity);
        hint.setTextColor(0xFFDFF3F8);
      hint.setTextSize(13);
 hint.setTypeface(AppTypography.font(activity, false));
        hint.setTextDirection(View.TEXT_DIRECTION_RTL);
        hint.setGravity(Gravity.CENTER);
        if (print > 0)
            UiTextWindows.template(hint, "مأموریت انجام شد؛ دریافت برگهٔ تازه تا {زمان دریافت} دیگر باز می‌شود.\nدسترسی به فایل‌های قبلی باز است.",
                    "زمان دریافت", CitizenMissionCooldown.time(print));
        else
 ArabicText.setText(hint, "برای برگه با تاریخ و نشانی تازه، «دریافت فایل PDF» را بزنید.");
        root.addView(hint);
        for (PdfDownloadHistory.Entry entry : entries) {
            Button item = new Button(activity);
                    // Entries with savedAt of 0 or less get a fixed fallback label instead of a
                    // date. Locale.US keeps the digits Western regardless of the device locale.
                    String timeText = entry.savedAt > 0
                    ? new java.text.SimpleDateFormat("yyyy/MM/dd · HH:mm",
                    java.util.Locale.US).format(new java.util.Date(entry.savedAt))
                    : "ذخیره‌شده در نسخهٔ قبلی";
                    UiTextWindows.template(item, "{نام فایل}\n{زمان ذخیره}",
                            "نام فایل", entry.name, "زمان ذخیره", timeText);
            item.setAllCaps(false); 
            item.setTextSize(12);
            item.setTextColor(0xFFBFE9FF); 
            item.setTypeface(AppTypography.font(activity, true));
            item.setBackground(OrganizationChrome.plate(activity, 0xFF132638, 3));
            item.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(activity, 9); 
            root.addView(item, params);
            // Each listener captures its own entry and the shared history instance, so the history
            // dialog stays open underneath the result dialog.
            item.setOnClickListener(ignored -> 
                    show(activity, history.source(entry), true));
        }
        ScrollView scroll = new ScrollView(activity); 
        scroll.addView(root);
                    new CommunityTheme.Builder(activity).setTitle(ArabicText.text("\u0633\u0627\u0628\u0642\u0647\u0654 \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0631\u06af\u0647\u200c\u0647\u0627"))
                .setView(scroll)
                .setNegativeButton(ArabicText.text("بستن"), null)
           .show();
    }

    /**
     * The panel holds the message and, for PDFs only, an inline print button. Neutral always
     * shares and negative closes; the positive preview button is added only when pdf is true.
     */
    static void show(Activity activity, Uri uri, boolean pdf) {
        if (!alive(activity)) return;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18),
                dp(activity, 12));
        panel.setBackgroundColor(0xFF07131D);
        TextView message = new TextView(activity);
        ArabicText.setText(message, pdf
                ? "\u0628\u0631\u06af\u0647\u0654 \u062f\u0648\u0631\u0648\u06cc A5 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f. \u0647\u0645\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u0628\u0628\u06cc\u0646\u06cc\u062f\u060c \u0628\u0631\u0627\u06cc \u0686\u0627\u067e\u200c\u06a9\u0646\u0646\u062f\u0647 \u0628\u0641\u0631\u0633\u062a\u06cc\u062f \u06cc\u0627 \u0686\u0627\u067e \u06a9\u0646\u06cc\u062f.\n\u0631\u0648\u06cc \u0628\u0631\u06af\u0647 \u0628\u0631\u0627\u06cc \u0634\u0647\u0631\u0648\u0646\u062f\u0627\u0646 \u0648 \u067e\u0634\u062a \u0622\u0646 \u0628\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0646\u0648\u06cc\u0633\u0627\u0646 \u0627\u0633\u062a."
                : "بسته ذخیره شد. همین فایل برای اشتراک آماده است.");
        message.setTextColor(0xFFDFF3F8); 
        message.setTextSize(14); 
        message.setGravity(Gravity.CENTER);
        message.setTypeface(AppTypography.font(activity, false));
        panel.addView(message);

// The builder is kept in a variable rather than shown right away, so the PDF-only button can be
// added before show().
AlertDialog.Builder builder = new CommunityTheme.Builder(activity)
        .setTitle(ArabicText.text(pdf
                ? "برگهٔ شما آماده است"
                : "فایل ذخیره شد"))
        .setView(panel)
        .setNegativeButton(ArabicText.text("بستن"), null)
        .setNeutralButton(ArabicText.text("اشتراک فایل"),
                (d, which) ->
                        share(activity, uri, pdf));

        if (pdf) {
            Button print = new Button(activity);
            ArabicText.setText(print, "چاپ همین فایل");
            print.setAllCaps(false); 
            print.setOnClickListener(view -> print(activity, uri));
            panel.addView(print);

            builder.setPositiveButton(
                    ArabicText.text("مشاهدهٔ PDF"),
                    (d, which) ->
                            preview(activity, uri));
        }

builder.show();
    }

    static void share(Activity activity, Uri uri, boolean pdf) {
        try { 
            activity.startActivity(Intent.createChooser(shareIntent(uri, pdf),
            ArabicText.text("ارسال فایل با پیام‌رسان دلخواه"))); 
        }
        catch (ActivityNotFoundException error) {
            Toast.makeText(activity, ArabicText.text("برنامه‌ای برای اشتراک فایل پیدا نشد."),
                    Toast.LENGTH_LONG).show();
                }
    }

    /**
     * The toast appears at once while a named background thread renders the PDF; all view work is
     * posted back to the UI thread.
     */
    static void preview(Activity activity, Uri uri) {
        Toast.makeText(activity, ArabicText.text("در حال بازکردن همان فایل ذخیره‌شده…"),
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Declared outside the try so the catch block can recycle any page already rendered
            // before a failure.
            Bitmap[] pages = new Bitmap[2];
            try {
                try (ParcelFileDescriptor descriptor = activity.getContentResolver()
                        .openFileDescriptor(uri, "r")) {
                    try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
                        // Only a two-page file is accepted. Any other count throws, which lands in
                        // the catch below and shows the error dialog instead of a preview.
                        if (renderer.getPageCount() != 2) throw new java.io.IOException("Duplex PDF required");
                        for (int index = 0; index < 2; index++) {
                            try (PdfRenderer.Page page = renderer.openPage(index)) {
                                // 840 × 1190 pixels gives a ratio of about 1.417, close to the
                                // 148:210 (≈1.419) of the ISO A5 size requested in print(). Each
                                // page bitmap takes 840 × 1190 × 4 bytes, about 4 MB.
                                pages[index] = Bitmap.createBitmap(840, 1190, Bitmap.Config.ARGB_8888); 
                                // The bitmap starts out transparent, so it is filled white first.
                                // Otherwise areas the page does not paint would show the dialog
                                // background through.
                                pages[index].eraseColor(0xFFFFFFFF);
                                // With a null clip and a null transform, the renderer scales the
                                // whole page to fill the bitmap.
                                page.render(pages[index], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            }
                        }
                    }
                }

                activity.runOnUiThread(() -> {
                    // If the activity died while rendering, the bitmaps are freed here because no
                    // dialog will ever own them.
                    if (!alive(activity)) { recycle(pages); return; }
                    LinearLayout images = new LinearLayout(activity);
                    images.setOrientation(LinearLayout.VERTICAL);

                    for (int index = 0; index < 2; index++) {
                        TextView label = new TextView(activity);
                        ArabicText.setText(label, index == 0 ? "روی برگه · شهروندان" : "پشت برگه · برنامه‌نویسان"); label.setGravity(Gravity.CENTER);
                        label.setTextColor(0xFFBFE9FF); images.addView(label);
                        ImageView imageView = new ImageView(activity);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(pages[index]);
                        images.addView(imageView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    ScrollView scroll = new ScrollView(activity); scroll.addView(images);
                    AlertDialog preview = new CommunityTheme.Builder(activity)
                            .setTitle(ArabicText.text("مشاهدهٔ فایل ذخیره‌شده"))
                            .setView(scroll)
                            .setPositiveButton(ArabicText.text("اشتراک فایل"),
                                    (dialog, row) -> share(activity, uri, true))
                            .setNeutralButton(ArabicText.text("چاپ"),
                                    (dialog, row) -> print(activity, uri))
                            .setNegativeButton(ArabicText.text("بستن"), null).create();

                    // Removing the image views before recycling means no ImageView is left drawing
                    // a recycled bitmap.
                    preview.setOnDismissListener(dialog -> { images.removeAllViews(); recycle(pages); });
                    preview.show();
                    // The window size can be set only after show(). On a screen 2000 px tall this
                    // sets the dialog height to 1700 px.
                    if (preview.getWindow() != null) preview.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.85f));
                });
            } catch (Exception error) {
                // recycle() skips null slots, so a failure before any page rendered is harmless.
                recycle(pages);
                activity.runOnUiThread(() -> {
                    if (!alive(activity)) return;
                    new CommunityTheme.Builder(activity)
                            .setTitle(ArabicText.text("بازکردن فایل"))
                            .setMessage(ArabicText.text("\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0641\u0627\u06cc\u0644 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a. \u0627\u06af\u0631 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u062c\u0627\u0628\u0647\u200c\u062c\u0627 \u06cc\u0627 \u062d\u0630\u0641 \u06a9\u0631\u062f\u0647\u200c\u0627\u06cc\u062f\u060c \u0628\u0631\u06af\u0647 \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0630\u062e\u06cc\u0631\u0647 \u06a9\u0646\u06cc\u062f.")
                            ).setPositiveButton(ArabicText.text("بستن"), null).show();
                });
            }
        }, "union-open-saved-pdf").start();
    }

    /**
     * Opens the system print flow, passing the saved file through unchanged. Layout always reports
     * two pages, and the requested attributes are A5, monochrome and long-edge duplex.
     */
    static void print(Activity activity, Uri uri) {
        PrintManager printer = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Without a PrintManager the user is pointed to sharing instead, and nothing is printed.
        if (printer == null) { Toast.makeText(activity, ArabicText.text("خدمت چاپ روی این گوشی در دسترس نیست؛ فایل را اشتراک بگذارید."), Toast.LENGTH_LONG).show(); return; }
        printer.print("برگهٔ فراخوان دوروی زنجیرهٔ اتحاد", new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                // A cancelled layout must be reported through onLayoutCancelled rather than
                // finished.
                if (signal.isCanceled()) { callback.onLayoutCancelled(); return; }
                // The true argument tells the framework that the layout changed, so it proceeds to
                // request a write.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("UnionChain-A5-Duplex.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(2).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                // The copy runs on its own thread because onWrite is called on the main thread and
                // reading the content uri blocks.
                new Thread(() -> {
                    try (InputStream input = activity.getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                        if (input == null) throw new java.io.IOException("File unavailable");
                        // Cancellation is checked before each 32768-byte chunk. The total is
                        // checked before the chunk is written, with a limit of 16 × 1024 × 1024 =
                        // 16777216 bytes. After 512 full chunks the total is exactly the limit;
                        // the next chunk pushes it over, throws, and fails the write.
                        byte[] buffer = new byte[32768]; int read; long copied = 0; while ((read = input.read(buffer)) != -1) { if (signal.isCanceled()) { callback.onWriteCancelled(); return; } copied += read; if (copied > 16 * 1024 * 1024) throw new java.io.IOException("PDF bound"); output.write(buffer, 0, read); }
                        callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                    } catch (Exception error) { callback.onWriteFailed("دسترسی به فایل چاپ برقرار نشد؛ می‌توانید آن را برای چاپ‌کننده اشتراک بگذارید."); }
                }, "union-print-saved-pdf").start();
            }
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A5).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE).build());
    }

    /**
     * Takes a persistable grant for only the read and write bits present in flags. Persisting a
     * grant lets the uri stay openable across restarts.
     */
    static void retainPermission(Context ui, Uri source, int flags) {
        // & binds tighter than |, so access is (flags & READ) | (flags & WRITE). For flags = READ
        // plus unrelated bits, access is READ alone.
        int access = flags & Intent.FLAG_GRANT_READ_URI_PERMISSION | flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // With neither read nor write present there is nothing to persist.
        if (access == 0) return;
        try { ui.getContentResolver().takePersistableUriPermission(source, access); }
        catch (SecurityException unavailable) { /* Persisting the grant is optional. */ }
    }
    /**
     * Frees every non-null bitmap not yet recycled, so it can be called more than once on the same
     * array.
     */
    private static void recycle(Bitmap[] pages) {
        for (int page = 0; page < pages.length; page++)
            if (pages[page] != null && !pages[page].isRecycled()) 
                pages[page].recycle();
    }

    /**
     * Converts dp to pixels and rounds to the nearest whole pixel. At density 2.75, 14 dp is 38.5
     * and rounds to 39.
     */
    private static int dp(Context ui, int value) {
        return Math.round(ui.getResources().getDisplayMetrics().density * value); 
    }
}
