/*
 * Drives two publishing flows from an enrolled MainActivity against the shared campaign server:
 * saving the citizen flyer as a PDF and checking that its printed QR leads through a relay the app
 * verified, and importing a PNG into the lab's artwork editor through to a publish the relays
 * acknowledge. File pickers are answered directly with file URIs in the activity's cache
 * directory, and completion is judged by worker thread names and by the texts the screens show.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.TextView;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dralara.stub.CampaignServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Through MainActivity against the local campaign server, whose release descriptor names
 * the pinned signer over a placeholder installer: the citizen flyer and the artwork editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class CitizenFlyerJobsTest {
    static CampaignServer server;
    private Context app;

    @Before public void device() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        server = AdminLabJobsTest.localServer();
        AdminLabJobsTest.online(app);
    }

    /** «مأموریت برای شهروندان»: the preview shows, and «دریافت فایل PDF» saves a flyer whose QR is the verified route. */
    @Test public void citizenFlyerPreviewsAndSavesWithTheVerifiedRoute() throws Exception {
        MainActivity a = AdminLabJobsTest.enrolled();
        MainActivityJobsTest.tag(a.page, "citizen-share-mission").performClick();
        // shown() is polled until it yields the dialog holding the publication page.
        View page = AdminLabJobsTest.await("the publication page", () -> MainActivityJobsTest.shown()).getWindow().getDecorView();
        AdminLabJobsTest.await("the preview", () -> MainActivityJobsTest.tag(page, "flyer-preview-front"));
        MainActivityJobsTest.tag(page, "citizen-print-action").performClick();
        // The print action starts a picker for a result; the test answers it with its own file URI
        // instead of a user's choice.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File out = new File(a.getCacheDir(), "flyer.pdf");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // A non-empty file could still be mid-write, so the wait also requires the
        // public-rescue-save thread to have ended.
        AdminLabJobsTest.await("the saved flyer", () -> out.length() > 0 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "public-rescue-save".equals(t.getName())));
        BufferedImage front;
        try (PDDocument pdf = Loader.loadPDF(out)) {
            // The flyer has two pages; only the first, the front, is rendered and searched for the
            // code.
            assertEquals(2, pdf.getNumberOfPages());
            front = new PDFRenderer(pdf).renderImageWithDPI(0, 200);
        }
        int[] pixels = front.getRGB(0, 0, front.getWidth(), front.getHeight(), null, 0, front.getWidth());
        // TRY_HARDER is used because the code is only part of the rendered page, where the
        // pure-barcode mode used for the invitation QR would not apply.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                front.getWidth(), front.getHeight(), pixels))), Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        String route = FlyerDownloadRoute.cached(a);
        // The route cached by FlyerDownloadRoute must be one of the server's relays, and the
        // failure message names it.
        assertTrue(route, Arrays.asList(CampaignServer.RELAYS).contains(route));
        // The printed code must be exactly the rescue endpoint built from that route.
        assertEquals(RescueBridge.endpoint(route), decoded);
    }

    /** The lab's «برگهٔ فراخوان» → artwork editor: a PNG front is imported, reviewed and published to the relays. */
    @Test public void artworkEditorImportsAPngAndPublishesIt() throws Exception {
        MainActivity a = AdminLabJobsTest.enrolled();
        AdminLabJobsTest.openLab(a);
        MainActivityJobsTest.find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && "برگهٔ فراخوان".equals(((TextView) v).getText().toString())).performClick();
        // Idling lets the dialog opened by the label appear before it is read as the latest alert
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 3 of that list opens the artwork editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // artworkEditor being set marks the editor as open, and its window is the latest alert
        // dialog.
        View editor = AdminLabJobsTest.await("the artwork editor", () -> a.textLab.artworkEditor != null
                ? ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView() : null);
        File png = new File(a.getCacheDir(), "front.png");
        // A single-colour opaque bitmap is enough for an import; its content is never checked.
        Bitmap art = Bitmap.createBitmap(420, 595, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xFF2E7D32);
        try (OutputStream out = new FileOutputStream(png)) { art.compress(Bitmap.CompressFormat.PNG, 100, out); }
        AdminLabJobsTest.await("the import button", () -> MainActivityJobsTest.tag(editor, "artwork-front-import231").isEnabled());
        MainActivityJobsTest.tag(editor, "artwork-front-import231").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The editor must ask for an existing document to open, not one to create.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AdminLabJobsTest.await("the imported face", () -> MainActivityJobsTest.text(editor, "تصویر بارگذاری‌شده"));
        ((CheckBox) MainActivityJobsTest.find(editor, v -> v instanceof CheckBox)).setChecked(true);
        // The final preview is requested only after the editor's first CheckBox has been ticked on
        // the line above.
        MainActivityJobsTest.text(editor, "پیش‌نمایش نهایی با تاریخ و کد تازه").performClick();
        AdminLabJobsTest.await("the private preview", () -> MainActivityJobsTest.text(editor, "پیش‌نمایش آماده است"));
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button clicked on the line above accepts the preview; publishing is then
        // awaited until enabled.
        AdminLabJobsTest.await("publish enabled", () -> MainActivityJobsTest.text(editor, "انتشار سراسری طرح بررسی‌شده").isEnabled());
        MainActivityJobsTest.text(editor, "انتشار سراسری طرح بررسی‌شده").performClick();
        AdminLabJobsTest.await("the relays' acknowledgement", () -> MainActivityJobsTest.text(editor, "با تأیید زندهٔ میزبان ذخیره شد"));
        // Afterwards the stored artwork pair must hold a non-empty front face.
        assertTrue(PdfFlyerArtwork.snapshotPair(a).face(0).length > 0);
    }
}
