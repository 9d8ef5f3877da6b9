package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** An edit made in the studio shows in the preview's home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StudioTest {
    /**
     * Takes the next intent the activity started off Robolectric's queue and asserts its target
     * class, so a missing or wrong hop in the preview chain fails at that step.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test public void resizedSampleShowsInThePreviewHome() throws Exception {
        // Registered before any activity is built so that key store lookups made during setup find
        // a provider; a second call does nothing.
        AndroidKeyStoreStandIn.install();
        // Kept as a controller, not the bare activity, so preview() can deliver the forwarded
        // intent to this same running instance.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ScenarioActivity studio = Robolectric.buildActivity(ScenarioActivity.class).setup().get();
        View column = studio.getWindow().getDecorView();
        ((EditText) MainActivityJobsTest.find(column, v -> v instanceof EditText && "ظرفیت (۱ تا ۱۰۰)".contentEquals(((EditText) v).getHint()))).setText("50");
        ((EditText) MainActivityJobsTest.find(column, v -> v instanceof EditText && "تعداد اعضا".contentEquals(((EditText) v).getHint()))).setText("50");
        MainActivityJobsTest.text(column, "ثبت ظرفیت و تعداد").performClick();
        // Reads the saved scenario back from storage, which proves the button persisted the 50
        // members and did not only change the form.
        assertEquals(50, ScenarioState.load(studio).members.size());
        ((Spinner) MainActivityJobsTest.find(column, v -> v instanceof Spinner && "میدان آزادی".equals(((Spinner) v).getItemAtPosition(2)))).setSelection(2);
        MainActivityJobsTest.text(column, "ثبت آمار و نمایش").performClick();

        MainActivity home = preview(launcher, studio);
        // The forwarded intent has to switch the launcher into demo mode on a scenario ledger, not
        // on its normal one.
        assertTrue(home.demoMode && home.ledger instanceof ScenarioLedger);
        // The ASCII "50" typed into both fields comes back as "۵۰ از ۵۰", with Persian digits.
        assertNotNull(MainActivityJobsTest.text(MainActivityJobsTest.tag(home.page, "community-brand"), "۵۰ از ۵۰"));
        assertTrue(MainActivityJobsTest.tag(home.page, "community-journey").getBackground() instanceof IranSceneBackground);
    }

    /** The studio's capacity choice: the preview offers 10, 50 and 100, and the chosen group is shown. */
    @Test public void capacityChoiceCreatesTheChosenSampleGroup() throws Exception {
        AndroidKeyStoreStandIn.install();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ScenarioActivity studio = Robolectric.buildActivity(ScenarioActivity.class).setup().get();
        MainActivityJobsTest.text(studio.getWindow().getDecorView(), "شروع با انتخاب ظرفیت").performClick();
        MainActivity home = preview(launcher, studio);
        // The sample group does not appear at once, so the check polls with until() rather than
        // asserting right after the tap.
        MainActivityJobsTest.tap(home, "ساخت گروه ۱۰۰ نفره");
        MainActivityJobsTest.until("the sample group", 10, () -> MainActivityJobsTest.text(home.page, "۱ از ۱۰۰"));
    }

    /** Studio preview button, then the forwarder; the launcher is still running, so it gets a new intent. */
    private static MainActivity preview(ActivityController<MainActivity> launcher, ScenarioActivity studio) {
        MainActivityJobsTest.text(studio.getWindow().getDecorView(), "پیش‌نمایش در صفحهٔ اصلی").performClick();
        Activity forwarder = Robolectric.buildActivity(ScenarioPreviewActivity.class, next(studio, ScenarioPreviewActivity.class)).setup().get();
        return launcher.newIntent(next(forwarder, MainActivity.class)).get();
    }
}
