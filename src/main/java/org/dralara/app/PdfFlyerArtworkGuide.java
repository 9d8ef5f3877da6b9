/*
 * Builds and saves a blank two-page template that marks the frame designers may fill. choose()
 * opens the system save dialog under REQUEST, keeping the text lab in its workflow state. save()
 * takes the chosen Uri, rebuilds the PDF in the cache through prepare(), copies it out and keeps
 * the Uri permission. readyFile() and matches() let a content provider serve that same cached file
 * by its path.
 */
package org.dralara.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The blank A5 template (front and back) that shows designers the frame they may fill. */
final class PdfFlyerArtworkGuide {
    /**
     * Request code passed to startActivityForResult, so the save-location result can be told apart
     * from other results.
     */
    static final int REQUEST = 23018;
    static final String PATH = "/artwork-guide/a5-flyer-template.pdf";

    private PdfFlyerArtworkGuide() {}

    /** Asks where to save the template; the lab is kept open across the system picker. */
    static void choose(MainActivity activity) throws Exception {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, "a5-flyer-template.pdf");
        TextLaboratory lab = activity.textLab;
        // allowWorkflow runs before the picker is launched, and cancelWorkflow undoes it if the
        // launch throws, so a failed launch does not leave the lab waiting.
        if (lab != null) lab.allowWorkflow();
        try {
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception failure) {
            if (lab != null) lab.cancelWorkflow();
            throw failure;
        }
    }

    static void save(MainActivity activity, Uri target, int grantFlags) {
        try {
            // The template is rebuilt on every save instead of reusing an older cached copy.
            File ready = prepare(activity);
            try (InputStream in = new FileInputStream(ready);
                 OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                if (out == null) throw new IOException("No output");
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            // Permission is kept only after the copy has finished. Any exception skips it and
            // shows the failure toast instead.
            SavedExportActions.retainPermission(activity, target, grantFlags);
            Toast.makeText(activity, ArabicText.text("قالب خالی A5 ذخیره شد؛ آن را در Word یا برنامهٔ طراحی باز کنید."),
                    Toast.LENGTH_LONG).show();
        } catch (Exception failure) {
            Toast.makeText(activity, ArabicText.text("ذخیرهٔ قالب کامل نشد؛ دوباره تلاش کنید."), Toast.LENGTH_LONG).show();
        }
    }

    static boolean matches(Uri uri) {
        // Only this exact path matches, and a null Uri never does.
        return uri != null && PATH.equals(uri.getPath());
    }

    static File readyFile(Context context) throws FileNotFoundException {
        File file = new File(new File(context.getCacheDir(), "artwork-guide"), "a5-flyer-template.pdf");
        // This method does not build the file; only prepare() creates it, and until then this
        // throws FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    /** Writes the template into the cache, where QrShareProvider can also serve it. */
    private static File prepare(Context context) throws Exception {
        File dir = new File(context.getCacheDir(), "artwork-guide");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Template folder");
        // The document is written to a temporary file and renamed over the final name, so the
        // served file is replaced only when complete.
        File file = new File(dir, "a5-flyer-template.pdf"), temp = new File(dir, "a5-flyer-template.new");
        PdfDocument document = new PdfDocument();
        try {
            for (int side = 0; side < 2; side++) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
                        PublicInvitationPdf.WIDTH, PublicInvitationPdf.HEIGHT, side + 1).create());
                draw(context, page.getCanvas(), side);
                document.finishPage(page);
            }
            try (OutputStream out = new FileOutputStream(temp)) { document.writeTo(out); }
        } finally {
            document.close();
        }
        if (!temp.renameTo(file)) { temp.delete(); throw new IOException("Template not stored"); }
        return file;
    }

    private static void draw(Context context, Canvas canvas, int side) {
        Paint grey = new Paint();
        grey.setColor(0xFFE0E6EC);
        // The grey bands mark what the app fills: the top 0 to 74 and the bottom from 458 to the
        // page height. The dashed frame from bodyBounds sits just inside them, at 76.5 and 456.1.
        canvas.drawRect(0, 0, PublicInvitationPdf.WIDTH, 74, grey);
        canvas.drawRect(0, 458, PublicInvitationPdf.WIDTH, PublicInvitationPdf.HEIGHT, grey);
        RectF frame = PdfFlyerArtwork.bodyBounds();
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1);
        line.setColor(0xFF4D9CD1);
        // The frame is drawn with dashes of 6 units and gaps of 4.
        line.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));
        canvas.drawRect(frame, line);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(AppTypography.font(context, true));
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(0xFF647888);
        text.setTextSize(11);
        // x = 210 is the midpoint of the frame (25.5 to 394.5), and Align.CENTER centres each line
        // on it.
        canvas.drawText(ArabicText.text("تاریخ و نام برنامه · این بخش را برنامه پر می‌کند"), 210, 42, text);
        canvas.drawText(ArabicText.text("عنوان و کد نصب · این بخش را برنامه پر می‌کند"), 210, 530, text);
        text.setTextSize(16);
        canvas.drawText(ArabicText.text(side == 0 ? "روی برگه · شهروندان" : "پشت برگه · برنامه‌نویسان"),
                210, 250, text);
        text.setTextSize(10);
        canvas.drawText(ArabicText.text("طرح خود را فقط داخل این قاب بگذارید · حدود ۱۳۰ × ۱۳۴ میلی‌متر"), 210, 272, text);
        canvas.drawText(ArabicText.text("حاشیه: چپ و راست ۹، بالا ۲۷، پایین ۴۹ میلی‌متر"), 210, 290, text);
    }
}
