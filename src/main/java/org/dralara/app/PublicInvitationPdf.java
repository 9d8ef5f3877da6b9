/*
 * Renders the two-page flyer into a PdfDocument and writes it to a stream. write reads the
 * verified download host, the published copy and any stored artwork pair, while writeArtworkDraft
 * takes draft faces; both go through draw, which builds one QR code for the download link, then
 * draws each page's rules, optional artwork, its fields, the QR code and the link. Positions come
 * from box and styles from strong and alignment, and checkLayout measures the same layouts to
 * reject texts that would not fit. date turns the current time into a Solar Hijri date in locale
 * digits.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes the duplex A5 invitation flyer (420 × 595 pt): page 1 the citizens' side, page 2 the
 * programmers' side. Header (0–74) and footer (458–595) are always drawn by the app; the body is
 * either the text design or the signed artwork of that side.
 */
final class PublicInvitationPdf {
    static final int WIDTH = 420, HEIGHT = 595;
    /**
     * Placeholder inside the header.date text, replaced by the real date when drawing and by
     * SAMPLE_DATE when measuring.
     */
    private static final String DATE = "{تاریخ}";
    /** The widest date the header can ever show, used when only the layout is checked. */
    private static final String SAMPLE_DATE = "۱۴۰۴/۱۲/۲۹";
    /**
     * The QR square is 110 by 110 points at the footer's left; HOST holds the printed link beside
     * it, under the footer field box.
     */
    private static final RectF QR = new RectF(24, 468, 134, 578);
    private static final RectF HOST = new RectF(146, 514, 396, 582);

    private PublicInvitationPdf() {}

    /** The box of a field on its page, in page units. */
    private static RectF box(String id) {
        switch (id) {
            // Shared header fields sit above the rule at 74; both footer fields share one box
            // above the link text.
            case "header.name": return new RectF(20, 6, 400, 42);
            case "header.date": return new RectF(20, 44, 400, 72);
            case "front.footer": case "back.footer": return new RectF(146, 472, 396, 510);
            default: break;
        }
        // The part after the first dot selects the box, e.g. "front.step3.text" gives
        // "step3.text".
        String part = id.substring(id.indexOf('.') + 1);
        if (part.equals("title")) return new RectF(30, 82, 390, 126);
        if (part.equals("intro")) return new RectF(30, 128, 390, 198);
        // The fifth character is the step digit: "step3.text" gives step 2 and top 204 + 124 =
        // 328, so the text box spans 328 to 386 and the number box is the 34-by-34 square at x 356
        // to 390; step 4 ends at 448, above the footer rule at 458.
        int step = part.charAt(4) - '1';
        float top = 204 + step * 62;
        return part.endsWith(".number") ? new RectF(356, top, 390, top + 34) : new RectF(30, top, 348, top + 58);
    }

    private static boolean strong(String id) {
        // Bold faces go to titles, step numbers, the program name and both footers.
        return id.endsWith(".title") || id.endsWith(".number") || id.equals("header.name") || id.endsWith(".footer");
    }

    private static StaticLayout layout(Context context, String text, int size, float width, boolean strong,
                                       Layout.Alignment alignment) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(AppTypography.font(context, strong));
        paint.setTextSize(size);
        paint.setColor(0xFF111111);
        // Width is at least 1 so a narrow box never reaches the builder as zero; FIRSTSTRONG_RTL
        // takes direction from the first strong character and falls back to right-to-left.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, (int) width))
                .setAlignment(alignment).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
                .setIncludePad(false).build();
    }

    private static Layout.Alignment alignment(String id) {
        // Step texts follow the paragraph direction; every other field is centred.
        return id.endsWith(".text") ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER;
    }

    /** Measures every field in its box; runs on the UI thread, so it never writes a PDF. */
    static void checkLayout(Context context, PdfFlyerCopy.Snapshot copy) throws Exception {
        for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
            String text = copy.text(field.id);
            int size = copy.size(field.id);
            // A missing text or a size of 0, which Snapshot.size returns for a missing entry,
            // means the copy is incomplete.
            if (text == null || size <= 0) throw new IOException("متن برگه کامل نیست.");
            // The widest possible date stands in for the placeholder, so a header that passes here
            // fits on any day.
            if ("header.date".equals(field.id)) text = text.replace(DATE, SAMPLE_DATE);
            RectF box = box(field.id);
            // A field fails when it has more characters than maxChars or its wrapped height
            // exceeds the box; width cannot overflow because the layout wraps at the box width.
            if (text.length() > field.maxChars || layout(context, text, size, box.width(), strong(field.id),
                    alignment(field.id)).getHeight() > box.height())
                throw new IOException("«" + field.label + "» در جای خود روی برگه جا نمی‌شود؛ متن را کوتاه‌تر یا اندازه را کوچک‌تر کنید.");
        }
    }

    /** The flyer as citizens save it: published copy and artwork, QR of the verified download route. */
    static void write(Context context, OutputStream out, long nowMillis) throws Exception {
        // An empty cached host means no verified route yet, so no flyer is written.
        String host = FlyerDownloadRoute.cached(context);
        if (host.isEmpty()) throw new IOException("مسیر تأییدشدهٔ دریافت برنامه هنوز پیدا نشده است؛ اینترنت را بررسی و دوباره تلاش کنید.");
        // Without a complete stored pair both sides use the text design.
        PdfFlyerArtwork.Pair pair = PdfFlyerArtwork.snapshotPair(context);
        draw(context, out, nowMillis, host, PdfFlyerCopy.snapshot(context),
                pair == null ? null : pair.face(0), pair == null ? null : pair.face(1));
    }

    /** A private preview with draft faces; a null face keeps the app's text design for that side. */
    static void writeArtworkDraft(TextLaboratory lab, OutputStream out, long nowMillis, String host,
                                  byte[] front, byte[] back) throws Exception {
        // Only the faces are drafts; the copy is still the published one.
        draw(lab.owner, out, nowMillis, host, PdfFlyerCopy.snapshot(lab.owner), front, back);
    }

    private static void draw(Context context, OutputStream out, long now, String host, PdfFlyerCopy.Snapshot copy,
                             byte[] front, byte[] back) throws Exception {
        // The Arabic edition encodes its landing link, the other its relay endpoint; the same link
        // is printed under the code.
        String link = ArabicLocale.enabled() ? ArabicEdition.landing(host) : RescueBridge.endpoint(host);
        // The QR matrix and the date are computed once and reused on both pages.
        BitMatrix qr = qr(link);
        String date = date(now);
        PdfDocument document = new PdfDocument();
        try {
            for (int side = 0; side < 2; side++) {
                PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, side + 1).create());
                Canvas canvas = page.getCanvas();
                Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
                line.setColor(0xFFB0B8BF);
                line.setStrokeWidth(0.8f);
                // Rules at 74 and 458 mark the header and footer limits of the body.
                canvas.drawLine(20, 74, 400, 74, line);
                canvas.drawLine(20, 458, 400, 458, line);
                byte[] face = side == 0 ? front : back;
                Bitmap image = face == null ? null : BitmapFactory.decodeByteArray(face, 0, face.length);
                // Face bytes that do not decode as an image throw instead of falling back to the
                // text design.
                if (face != null && image == null) throw new IOException("تصویر طرح برگه خوانا نیست.");
                if (image != null) {
                    // The image is scaled into PdfFlyerArtwork.bodyBounds and recycled as soon as
                    // it is drawn.
                    canvas.drawBitmap(image, null, PdfFlyerArtwork.bodyBounds(), new Paint(Paint.FILTER_BITMAP_FLAG));
                    image.recycle();
                }
                String prefix = side == 0 ? "front." : "back.";
                for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
                    boolean shared = field.page == -1;
                    // Fields of the other side are skipped; shared fields are drawn on both pages.
                    if (!shared && !field.id.startsWith(prefix)) continue;
                    // Artwork replaces the body; the header and the install code stay the app's.
                    if (image != null && !shared && !field.id.endsWith(".footer")) continue;
                    String text = copy.text(field.id);
                    // Each draw puts the real date in place of the placeholder.
                    if ("header.date".equals(field.id)) text = text.replace(DATE, date);
                    RectF box = box(field.id);
                    if (field.id.endsWith(".number")) {
                        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                        ring.setStyle(Paint.Style.STROKE);
                        ring.setStrokeWidth(1.2f);
                        ring.setColor(0xFF333333);
                        // Step numbers get a ring of radius 17, half the box width, around the
                        // centred digit.
                        canvas.drawCircle(box.centerX(), box.centerY(), box.width() / 2, ring);
                    }
                    text(context, canvas, text, copy.size(field.id), box, strong(field.id), alignment(field.id));
                }
                drawQr(canvas, qr);
                // The link is printed at size 8 in the HOST box beside the QR code.
                text(context, canvas, link, 8, HOST, false, Layout.Alignment.ALIGN_CENTER);
                document.finishPage(page);
            }
            // Nothing reaches out until both pages are finished; close runs even when drawing
            // throws.
            document.writeTo(out);
        } finally {
            document.close();
        }
    }

    /** Draws the text vertically centred in its box, clipped to it. */
    private static void text(Context context, Canvas canvas, String text, int size, RectF box, boolean strong,
                             Layout.Alignment alignment) {
        StaticLayout layout = layout(context, text, size, box.width(), strong, alignment);
        canvas.save();
        canvas.clipRect(box);
        // The offset centres a short layout; a taller one gets 0, starts at the top and is cut off
        // by the clip.
        canvas.translate(box.left, box.top + Math.max(0, (box.height() - layout.getHeight()) / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    private static BitMatrix qr(String link) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Margin 0 makes the code fill QR exactly; the size of 0 asked for below lets the matrix
        // come back at one cell per module.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        return new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    private static void drawQr(Canvas canvas, BitMatrix matrix) {
        Paint dark = new Paint();
        dark.setColor(0xFF000000);
        int n = matrix.getWidth();
        // Each module is QR.width() divided by the module count, e.g. 110 / 25 = 4.4 points for a
        // 25-module code.
        float cell = QR.width() / n;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) if (matrix.get(x, y))
            canvas.drawRect(QR.left + x * cell, QR.top + y * cell, QR.left + (x + 1) * cell, QR.top + (y + 1) * cell, dark);
    }

    /** Today's Solar Hijri (Shamsi) date in Tehran, e.g. 1403/01/01 for 20 March 2024. */
    static String date(long nowMillis) {
        // Gregorian fields are read in the Tehran zone, so the date changes at Tehran midnight.
        Calendar g = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        g.setTimeInMillis(nowMillis);
        // Calendar months are 0-based, hence the + 1.
        int[] j = jalali(g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH));
        String value = String.format(java.util.Locale.ROOT, "%04d/%02d/%02d", j[0], j[1], j[2]);
        // Digits are shifted to Arabic-Indic (U+0660) in the Arabic edition and to Extended
        // Arabic-Indic (U+06F0) otherwise; slashes are kept.
        char zero = ArabicLocale.enabled() ? '\u0660' : '\u06F0';
        StringBuilder digits = new StringBuilder();
        for (char c : value.toCharArray()) digits.append(c >= '0' && c <= '9' ? (char) (zero + c - '0') : c);
        return digits.toString();
    }

    private static int[] jalali(int gy, int gm, int gd) {
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // From March on gy2 is the next year, so the leap-day terms below include the current
        // year's February.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // Past the first 366 days of the four-year block, each further 365 days adds a year and
        // leaves the remainder as the 0-based day of the year.
        if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
        // The first 186 days fill six 31-day months and later days 30-day months; e.g. days 200
        // gives month 7 + 14 / 30 = 7 and day 1 + 14 = 15.
        int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        int jd = 1 + (int) (days < 186 ? days % 31 : (days - 186) % 30);
        return new int[]{(int) jy, jm, jd};
    }
}
