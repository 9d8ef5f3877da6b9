/*
 * Runs the Arabic edition's resources through MainActivity and the campaign server shared with
 * AdminLabJobsTest. Name order matters: the group-home check runs first, then a verse is published
 * from the lab, and verseReachesASecondPhone expects that verse on a newly enrolled phone. settles
 * is the bounded way of draining the looper, used wherever a layout loop must fail rather than
 * hang.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.dralara.stub.CampaignServer;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Arabic edition (the assets with src/arabic/assets/arabic-edition235.txt) through MainActivity,
 * with the local campaign server for the lab; the tests run in name order and hand the server's
 * state on.
 */
@RunWith(EditionRunner.Arabic.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ArabicEditionTest {
    static CampaignServer server;
    private Context app;

    @Before public void device() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // localServer reuses a server that is already running, so the verse published in one test
        // is still on it for the next.
        server = AdminLabJobsTest.localServer();
        AdminLabJobsTest.online(app);
    }

    /** Ten frames of the main looper; false when one of them never runs out of work (a layout that requests itself). */
    static boolean settles() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < 10; frame++) {
            // Each frame advances the clock by 17 ms, about one frame at 60 Hz, so posts delayed
            // into that frame become due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(17));
            for (int tasks = 0; !main.isIdle(); tasks++) {
                // 2000 tasks within one frame is treated as a loop that never ends; the ten frames
                // cover 170 ms of simulated time.
                if (tasks == 2000) return false;
                main.runOneTask();
            }
        }
        return true;
    }

    @Test public void groupHomeGoesIdle() throws Exception {
        // start(null) launches with no link, so this test needs no enrollment.
        MainActivity a = MainActivityJobsTest.start(null);
        assertTrue(ArabicLocale.enabled());
        MainActivityJobsTest.tap(a, "ساخت گروه ١٠ نفره");
        // Polls up to 30 seconds for the group home, failing early if any round's frames never go
        // idle.
        for (long end = System.currentTimeMillis() + 30_000; MainActivityJobsTest.tag(a.page, "community-journey") == null; Thread.sleep(25)) {
            assertTrue("the group home", System.currentTimeMillis() < end);
            assertTrue("the screen goes idle", settles());
        }
        assertTrue("the group home goes idle", settles());
    }

    /** Over the group home, the lab's «قرآن» lists the whole catalogue; the first surah's second verse is published for page 1. */
    @Test public void labPublishesAVerseOfTheCatalogue() throws Exception {
        MainActivity a = AdminLabJobsTest.enrolled();
        MainActivityJobsTest.text(a.page, "ساخت گروه ١٠").performClick();
        AdminLabJobsTest.await("the group home", () -> MainActivityJobsTest.tag(a.page, "community-journey"));
        AdminLabJobsTest.openLab(a);
        MainActivityJobsTest.find(a.getWindow().getDecorView(), v -> v instanceof TextView && "قرآن".equals(((TextView) v).getText().toString())).performClick();
        shadowOf(AdminLabJobsTest.dialogWith("انتخاب آیهٔ صفحهٔ 1")).clickOnItem(0);
        AlertDialog surahs = AdminLabJobsTest.dialogWith("انتخاب سوره");
        assertEquals(114, surahs.getListView().getAdapter().getCount());
        shadowOf(surahs).clickOnItem(0);
        // In this edition the next dialog is found by its list title, and item 1, the second
        // verse, is chosen.
        shadowOf(AdminLabJobsTest.dialogWith("فهرست سوره‌ها")).clickOnItem(1);
        AlertDialog preview = AdminLabJobsTest.dialogWith("ثبت برای کاربران نسخهٔ عربی");
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The preview dialog closing is taken as the publish having finished.
        AdminLabJobsTest.await("published", () -> !preview.isShowing());
    }

    /** A second phone of the Arabic edition shows that verse on its group home after a sync. */
    @Test public void verseReachesASecondPhone() throws Exception {
        MainActivity a = AdminLabJobsTest.enrolled();
        MainActivityJobsTest.text(a.page, "ساخت گروه ١٠").performClick();
        AdminLabJobsTest.await("the group home", () -> MainActivityJobsTest.tag(a.page, "community-journey"));
        QuranCatalog catalog = QuranCatalog.get(app);
        // The expected text comes from the catalogue the same way: first surah, index 1, through
        // displayArabic.
        String verse = catalog.displayArabic(catalog.surahs.get(0).verses.get(1));
        // Matches the tagged verse view by exact text, so any other verse or formatting keeps the
        // wait going until it times out.
        AdminLabJobsTest.await("the verse", () -> MainActivityJobsTest.find(a.page, v -> "quran-verse".equals(v.getTag())
                && verse.equals(((TextView) v).getText().toString())));
    }
}
