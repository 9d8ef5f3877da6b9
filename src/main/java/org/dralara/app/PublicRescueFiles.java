package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two public download pages. Citizens get the flyer preview with the share and print guide;
 * developers get the host-kit status, the mission tiles and the hosting archive. Files are saved
 * where the user chooses (ACTION_CREATE_DOCUMENT); the result comes back through handle().
 */
final class PublicRescueFiles {
    static final int SAVE_PDF = 23019;
    static final int SAVE_ZIP = 23020;

    private PublicRescueFiles() {}

    static void open(Activity activity, boolean citizen) {
        open(activity, citizen, "");
    }

    /** focus "share" scrolls the citizen page to the share card. */
    static void open(Activity activity, boolean citizen, String focus) {
        if (!SavedExportActions.alive(activity)) return;
        View page;
        if (citizen) {
            InvitationPreview preview = new InvitationPreview(activity);
            if ("share".equals(focus)) preview.post(() -> {
                View card = preview.findViewWithTag("share-mission-card");
                if (card != null) preview.smoothScrollTo(0, Math.max(0, card.getTop()));
            });
            page = preview;
        } else {
            page = developer(activity);
        }
        AlertDialog dialog = new CommunityTheme.Builder(activity)
                .setTitle(ArabicText.text(citizen ? "مشارکت شهروندان" : "مشارکت برنامه‌نویسان"))
                .setView(page)
                .setNegativeButton(ArabicText.text("بستن"), null)
                .create();
        dialog.show();
    }

    private static View developer(Activity activity) {
        HostKitStore.warm(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("developer-download-page");
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = MissionGuideChrome.dp(activity, 14);
        column.setPadding(pad, pad, pad, pad);
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        TextView intro = OrganizationChrome.label(activity,
                "با یک هاست یا VPS و دامنهٔ شخصی، نسخهٔ دیگری از مسیر دریافت برنامه را روشن نگه دارید. بستهٔ میزبانی شامل کیت میزبان و فایل‌های نصب تأییدشده است.",
                13, 0xFFDFF3F8, false);
        intro.setLineSpacing(0, 1.2f);
        column.addView(intro, new LinearLayout.LayoutParams(-1, -2));
        MissionGuideChrome.flow(column, 0, "ذخیرهٔ بسته", "میزبانی روی دامنه", "اتصال همراهان");
        column.addView(new OfflinePackageStatus(activity), new LinearLayout.LayoutParams(-1, -2));
        MissionGuideChrome.action(column, "ذخیرهٔ بستهٔ میزبانی (ZIP)", 0xFF70C8FF, () -> choose(activity, false));
        LinearLayout.LayoutParams tiles = new LinearLayout.LayoutParams(-1, -2);
        tiles.topMargin = MissionGuideChrome.dp(activity, 12);
        column.addView(new DownloadTiles(activity, () -> choose(activity, false), () -> choose(activity, true)), tiles);
        return scroll;
    }

    /** Asks where to save the flyer PDF (citizen) or the hosting archive. */
    static void choose(Activity activity, boolean citizen) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(citizen ? "application/pdf" : "application/zip")
                .putExtra(Intent.EXTRA_TITLE, citizen ? "UnionChain-A5-Duplex.pdf" : "mirza-hosting-public.zip");
        try {
            activity.startActivityForResult(intent, citizen ? SAVE_PDF : SAVE_ZIP);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, ArabicText.text("برنامهٔ مدیریت فایل پیدا نشد."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For MainActivity.onActivityResult: false for other request codes. The file is written off
     * the main thread and then offered through SavedExportActions.
     */
    static boolean handle(Activity activity, int request, int result, Intent data) {
        if (request != SAVE_PDF && request != SAVE_ZIP) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        boolean pdf = request == SAVE_PDF;
        Uri uri = data.getData();
        int flags = data.getFlags();
        Toast.makeText(activity, ArabicText.text(pdf ? "در حال ساخت برگهٔ فراخوان…"
                : "در حال آماده‌کردن بستهٔ میزبانی؛ ممکن است چند دقیقه طول بکشد…"), Toast.LENGTH_LONG).show();
        new Thread(() -> {
            String failure = null;
            File prepared = null;
            try {
                long now = System.currentTimeMillis();
                if (pdf) {
                    // The flyer's download route (retried once) and its signed artwork are made
                    // current before the flyer is drawn.
                    String route = FlyerDownloadRoute.resolveForDownload(activity, null);
                    PdfFlyerArtworkPrint230.refresh(activity, route,
                            System.currentTimeMillis() + FlyerDownloadRoute.DOWNLOAD_BUDGET, new BoundedHttps.CancelToken());
                    prepared = File.createTempFile("public-invitation-", ".pdf", activity.getCacheDir());
                    try (OutputStream output = new FileOutputStream(prepared)) {
                        PublicInvitationPdf.write(activity, output, now);
                    }
                } else {
                    prepared = PortableHostPackage.prepare(activity);
                }
                copy(activity, prepared, uri);
                if (pdf) new PdfDownloadHistory(activity).record(uri, prepared, now);
                SavedExportActions.retainPermission(activity, uri, flags);
            } catch (PortableHostPackage.NotReady | FlyerDownloadRoute.DownloadFailure notReady) {
                failure = notReady.getMessage();
            } catch (Exception error) {
                failure = pdf ? "ساخت یا ذخیرهٔ برگه کامل نشد؛ دوباره تلاش کنید."
                        : "ذخیرهٔ بستهٔ میزبانی کامل نشد؛ اتصال و فضای گوشی را بررسی و دوباره تلاش کنید.";
            } finally {
                if (prepared != null) prepared.delete();
            }
            String message = failure;
            activity.runOnUiThread(() -> {
                if (message != null) {
                    Toast.makeText(activity, ArabicText.text(message), Toast.LENGTH_LONG).show();
                    return;
                }
                SavedExportActions.remember(activity, uri, pdf);
                SavedExportActions.show(activity, uri, pdf);
            });
        }, "public-rescue-save").start();
        return true;
    }

    private static void copy(Activity activity, File source, Uri target) throws Exception {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
            if (output == null) throw new IOException("Destination unavailable");
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                copied += read;
            }
            if (copied != source.length()) throw new IOException("Copy incomplete");
        }
    }
}
