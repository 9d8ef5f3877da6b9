/*
 * Drives MainActivity under Robolectric against one campaign server that device() starts from a
 * temporary copy of the server folder named by stub.server.home, with the release files swapped.
 * Every test enrolls a fresh activity through the server's enrollment link and then works the UI
 * as a user would: repeated clicks on the hidden entry plus the admin code open the text
 * laboratory, taps enter through the window's decor view, and dialogs are found by their text. All
 * waiting goes through await, which idles the main looper between probes so that results posted by
 * worker threads reach the UI before each check.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import org.dralara.stub.CampaignServer;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Through MainActivity against the local campaign server (a copy of stubs/server
 * whose download folder also holds an APK descriptor with a foreign signer): the admin's text
 * laboratory, the invitation QR and the required-update gate.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the lab's reset switches every phone to the original texts: it runs last
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AdminLabJobsTest {
    /**
     * Shared by this class and, through localServer, by the other test classes that call it;
     * whichever caller starts it first decides which folder it serves.
     */
    static CampaignServer server;
    private Context app;

    /**
     * Runs before each test, but only a call that finds server null builds and starts one, and the
     * class lock keeps two callers from starting it twice.
     */
    @Before public void device() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        synchronized (AdminLabJobsTest.class) {
            if (server == null) {
                // Copying leaves the original folder untouched, so the files overwritten below
                // change only this server's copy.
                Path home = Files.createTempDirectory("campaign"), from = new File(System.getProperty("stub.server.home")).toPath();
                try (Stream<Path> files = Files.walk(from)) {
                    // Files.walk lists a directory before its contents, so each folder exists
                    // before its files are copied into it; the root relativizes to an empty path
                    // that resolves to home itself, which already exists, and REPLACE_EXISTING is
                    // what keeps that first copy from throwing FileAlreadyExistsException.
                    for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, home.resolve(from.relativize(p).toString()),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                // Replaces the release APK in the copy with bytes that are not an APK, and the
                // next line replaces the signer file, giving the descriptor the foreign signer
                // that gateRefusesAReleaseOfAForeignSigner relies on.
                Files.write(home.resolve("files/app-release.apk"), "not an apk".getBytes(StandardCharsets.UTF_8));
                Files.write(home.resolve("files/signer-sha256.txt"), "00".repeat(32).getBytes(StandardCharsets.UTF_8));
                server = new CampaignServer(home.toFile()).start(443);
            }
        }
        // Called for every test, not only when the server starts, because each Robolectric test
        // begins with fresh shadows and so with no network capabilities.
        online(app);
    }

    /** The local campaign server as stubs/server holds it, started once for the test class; openLab types its admin code. */
    static synchronized CampaignServer localServer() throws Exception {
        // Reuses the server already held in the field, whoever started it; otherwise serves the
        // folder in place, without the swapped release files that device() writes.
        if (server == null) server = new CampaignServer(new File(System.getProperty("stub.server.home"))).start(443);
        return server;
    }

    /** The device's network: connected and validated, as a phone's is. */
    static void online(Context app) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), online);
    }

    /** A new device that opens the server's enrollment link (server: the one openLab uses too). */
    static MainActivity enrolled() throws Exception {
        // setup() drives the activity through its start-up lifecycle with a VIEW intent carrying
        // the enrollment link, as a link opened from outside would arrive.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.enrollmentLink("create", null)))).setup().get();
        // Polls until NetworkConfig finds a stored configuration; returning earlier would let
        // later steps run on a device that has no server yet.
        await("link stored", () -> NetworkConfig.load(RuntimeEnvironment.getApplication()) != null);
        return a;
    }

    /**
     * Polls probe every 50 ms for up to 60 seconds, idling the main looper before each try. A
     * value counts only when it is neither null nor Boolean.FALSE, so a Boolean probe waits for
     * true and an object probe waits for presence, and that value is returned as is. Exceptions
     * from the probe, such as a NullPointerException while a view is still missing, are swallowed
     * and retried, and the last one becomes the cause of the timeout's AssertionError.
     */
    static <T> T await(String what, Callable<T> probe) throws Exception {
        Exception last = null;
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = probe.call();
                if (value != null && !Boolean.FALSE.equals(value)) return value;
            } catch (Exception e) { last = e; }
        }
        throw new AssertionError("timed out: " + what, last);
    }

    private static View on(View root, String text) { return MainActivityJobsTest.text(root, text); }

    /**
     * Returns the first recorded AlertDialog that is still showing and has the text somewhere in
     * its view tree; polling through await covers dialogs that open a few looper turns after the
     * click.
     */
    static AlertDialog dialogWith(String text) throws Exception {
        return await("dialog " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && on(d.getWindow().getDecorView(), text) != null) return (AlertDialog) d;
            return null;
        });
    }

    /** A short tap as the screen delivers it: through the window callback the lab listens on. */
    private static void tap(MainActivity a, View v) {
        // Aims at the view's centre in screen coordinates: a view at (100, 200) that is 80 by 40
        // pixels is tapped at (140, 220).
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events enter at the decor view rather than at the view itself, so a listener on the
        // window sees them first, as with a real finger; the up event 40 ms after the down keeps
        // it a short tap.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Left circle and admin code: the session is handed to the text laboratory. */
    static void openLab(MainActivity a) throws Exception {
        // Among the HiddenAdminEntry views, picks the one whose FrameLayout gravity includes LEFT;
        // the cast requires the entry's parent to be a FrameLayout.
        View entry = MainActivityJobsTest.find(a.getWindow().getDecorView(), v -> v instanceof HiddenAdminEntry
                && (((FrameLayout.LayoutParams) v.getLayoutParams()).gravity & android.view.Gravity.LEFT) == android.view.Gravity.LEFT);
        // Exactly REQUIRED_TAPS clicks in a row, the count the entry takes before it asks for the
        // code.
        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS; i++) entry.performClick();
        // The code field is whatever visible EditText appears under the content view once the
        // entry reacts.
        EditText code = await("code field", () -> MainActivityJobsTest.find(a.findViewById(android.R.id.content),
                v -> v instanceof EditText && v.isShown()) instanceof EditText ? (EditText) MainActivityJobsTest.find(
                a.findViewById(android.R.id.content), v -> v instanceof EditText && v.isShown()) : null);
        code.setText(server.adminCode);
        // IME_ACTION_DONE submits the code as the keyboard's done key would; no button is pressed.
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The lab counts as open only when textLab exists and also reports itself active.
        await("the laboratory", () -> a.textLab != null && a.textLab.active());
    }

    /**
     * Left circle, admin code, lab; a size edit reaches the server and the screen; the lab's
     * "reset texts" brings it back to its default on the device, and undo returns it.
     */
    @Test public void labPublishesResetsAndUndoesASize() throws Exception {
        MainActivity a = enrolled();
        openLab(a);
        // Takes the first visible, non-empty, non-editable TextView that UiTextWindows can bind,
        // so the test works on whatever editable text the page shows.
        TextView shown = await("an editable text", () -> (TextView) MainActivityJobsTest.find(a.page, v -> v instanceof TextView
                && !(v instanceof EditText) && v.isShown() && ((TextView) v).length() > 0 && UiTextWindows.bind((TextView) v) != null));
        // source is the key the size is stored under; label is the shown text, used to find the
        // view again after the screen is rebuilt.
        String source = UiTextWindows.bind(shown).source, label = shown.getText().toString();
        // before is the device's size ahead of any edit, and the reset must restore it.
        int before = UiFontUpdates.size(a, source);
        tap(a, shown);
        AlertDialog editor = dialogWith("ثبت برای همهٔ گروه‌ها");
        // The size step of one plus click is left to the app, so the test reads the published size
        // back rather than computing it.
        editor.getWindow().getDecorView().findViewWithTag("font-size-plus").performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The probe yields null until the editor has closed and a positive size is stored, then
        // yields that size; 0 means nothing is stored yet.
        int size = await("published size", () -> !editor.isShowing() && UiFontUpdates.size(a, source) > 0 ? UiFontUpdates.size(a, source) : null);
        await("size on screen", () -> {
            // getTextSize is in pixels and dividing by scaledDensity gives sp: at xhdpi with font
            // scale 1, a size of 18 shows as 36 px and rounds back to 18.
            TextView again = (TextView) on(a.page, label);
            return again != null && Math.round(again.getTextSize() / again.getResources().getDisplayMetrics().scaledDensity) == size;
        });
        // The first step is the reset and the second the undo; each string is also the text of
        // that step's button inside the reset dialog.
        for (String step : new String[]{"بازیابی همهٔ متن‌ها به حالت اصلی", "برگرداندن متن‌های پیش از بازیابی"}) {
            // The undo is kept for a later admin session: the lab is left and entered again.
            if (!step.startsWith("بازیابی")) {
                a.closeTextLaboratory();
                openLab(a);
            }
            // Both steps start from the same reset control, whose dialog offers the reset and the
            // undo.
            on(a.getWindow().getDecorView(), "بازیابی متن‌ها").performClick();
            View window = dialogWith(step).getWindow().getDecorView();
            // on() yields null until the button exists and the resulting exception is retried by
            // await; the click happens only once the button is enabled.
            await("button " + step, () -> on(window, step).isEnabled() ? on(window, step) : null).performClick();
            // A second dialog asks for confirmation, and its positive button carries out the step.
            dialogWith("ادامه می‌دهید؟").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // After the reset the device must be back at before; after the undo it must be at the
            // published size.
            int want = step.startsWith("بازیابی") ? before : size;
            await(step + " on the device", () -> UiFontUpdates.size(a, source) == want);
        }
    }

    /** A size the lab publishes for the group home's «کل همراهان» stays on that label, and the home goes idle. */
    @Test public void labSizeForAStatLabelStaysAndTheHomeGoesIdle() throws Exception {
        MainActivity a = enrolled();
        MainActivityJobsTest.text(a.page, "ساخت گروه ۱۰").performClick();
        // Waits until the group home's view tagged community-journey is in the page.
        await("the group home", () -> MainActivityJobsTest.tag(a.page, "community-journey"));
        openLab(a);
        tap(a, await("the label", () -> on(a.page, CampaignStats.LABELS[1])));
        AlertDialog editor = dialogWith("ثبت برای همهٔ گروه‌ها");
        // Six clicks of the plus control; the size actually stored is read back below rather than
        // assumed.
        for (int i = 0; i < 6; i++) editor.getWindow().getDecorView().findViewWithTag("font-size-plus").performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Bounded looper steps, so that a label that keeps requesting layouts fails instead of hanging.
        for (long end = System.currentTimeMillis() + 30_000; UiFontUpdates.size(a, CampaignStats.LABELS[1]) == 0; Thread.sleep(25)) {
            // Fails once 30 seconds pass without a stored size.
            assertTrue("published", System.currentTimeMillis() < end);
            // Each round runs at most ten frames through settles, which reports false when a frame
            // never empties the queue.
            assertTrue("the screen goes idle", ArabicEditionTest.settles());
        }
        int size = UiFontUpdates.size(a, CampaignStats.LABELS[1]);
        // Measured only after the lab is closed and the home has settled, so the label must keep
        // the size on its own.
        a.closeTextLaboratory();
        assertTrue("the home goes idle", ArabicEditionTest.settles());
        TextView label = (TextView) on(a.page, CampaignStats.LABELS[1]);
        // The pixel size must equal size times scaledDensity within 0.1 px; for example 20 sp at a
        // scaled density of 2 gives 40 px.
        assertEquals(size * label.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), .1f);
    }

    /**
     * The lab's Quran page lists the whole catalogue and a chosen verse is published. (In
     * the Persian edition the choice goes out under its plain source, which the home's panel, reading
     * the Arabic namespace, does not apply: README, "What can't run here".)
     */
    @Test public void labListsTheQuranCatalogueAndPublishesAVerse() throws Exception {
        MainActivity a = enrolled();
        openLab(a);
        // The lab's Quran entry is found by its exact label among the TextViews under the decor
        // view.
        MainActivityJobsTest.find(a.getWindow().getDecorView(), v -> v instanceof TextView && "قرآن".equals(((TextView) v).getText().toString())).performClick();
        // Item 0 of the page-1 verse dialog leads on to the surah list.
        shadowOf(dialogWith("انتخاب آیهٔ صفحهٔ 1")).clickOnItem(0);
        AlertDialog surahs = dialogWith("انتخاب سوره");
        // The surah list must hold all 114 surahs, not a subset.
        assertEquals(114, surahs.getListView().getAdapter().getCount());
        shadowOf(surahs).clickOnItem(0);
        // The next dialog is found by the first surah's name from QuranCatalog, and item 1 is its
        // second entry.
        shadowOf(dialogWith(QuranCatalog.get(app).surahs.get(0).name)).clickOnItem(1);
        dialogWith("ثبت برای کاربران نسخهٔ عربی").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing toast into "null", which never matches, so the wait
        // continues until the success toast appears.
        await("published", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("متن و تنظیم اندازه ثبت شد"));
    }

    /** The invitation QR the group home shows decodes to the invitation it stands for. */
    @Test public void invitationQrDecodesToTheInvitation() throws Exception {
        MainActivity a = enrolled();
        MainActivityJobsTest.text(a.page, "ساخت گروه ۱۰").performClick();
        await("group home", () -> on(a.page, "دعوت و QR")).performClick();
        // Waits until the activity holds the QR dialog, then takes that dialog's root view.
        View panel = await("QR panel", () -> a.qrDialog != null ? a.qrDialog.getWindow().getDecorView() : null);
        Bitmap qr = ((BitmapDrawable) ((ImageView) panel.findViewWithTag("invitation-qr")).getDrawable()).getBitmap();
        // getPixels fills width times height ARGB values row by row, the layout RGBLuminanceSource
        // reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The image is the generated code itself (no camera), which the reader's pure-barcode mode
        // reads every time; its search for finder patterns missed about one code in twenty.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                java.util.Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        String link = ((TextView) panel.findViewWithTag("invitation-raw-link")).getText().toString();
        // The decoded text must equal what ShortInvitation.qr builds from the raw link the panel
        // shows, so the picture and the shown link stand for the same invitation.
        assertEquals(ShortInvitation.qr(a, link), decoded);
    }

    /** A descriptor the campaign key signed for an APK of a foreign signer never closes the app. */
    @Test public void gateRefusesAReleaseOfAForeignSigner() throws Exception {
        // Lowers the installed version code to 0 before the activity starts, so the check runs
        // against the lowest installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
        MainActivity a = enrolled();
        // The check runs on a thread named required-update-check; the wait ends once no thread of
        // that name is alive.
        await("descriptor checked", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "required-update-check".equals(t.getName())));
        // One more idle runs whatever the finished check posted to the main thread before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.requiredUpdate.blocks());
        // No "required" entry may be stored in those preferences, so the refusal leaves nothing
        // behind for later starts.
        assertFalse(app.getSharedPreferences("required-android-update", 0).contains("required"));
    }
}
