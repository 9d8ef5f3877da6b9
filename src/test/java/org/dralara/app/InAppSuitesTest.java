/*
 * Wraps the app's own check suites as JUnit tests under Robolectric, each run on the application
 * context. The suites report in different ways: most return a text that must start with PASS, one
 * returns a count that must be positive, and the rest fail only by throwing.
 */
package org.dralara.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Runs the first commit's own in-app suites under Robolectric, as the app's test entry does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the view suites measure text and read drawn pixels
public class InAppSuitesTest {
    private Context context;

    @Before public void host() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The suite's whole text is the failure message, so a failing run shows its report.
     */
    private static void pass(String result) { assertTrue(result, result.startsWith("PASS")); }

    @Test public void pilotSuites() { pass(PilotTests.run(context)); }

    @Test public void scenarioStudioChecks() { pass(ScenarioTests.run()); }

    @Test public void scenarioLedgerChecks() { pass(ScenarioLedgerTests.run(context)); }

    @Test public void individualInvitationChecks() throws Exception { pass(IndividualInvitationTests.run()); }

    @Test public void hiddenAdminEntryChecks() { assertTrue(HiddenAdminEntryTests.run() > 0); }

    @Test public void notificationAccessChecks() { NotificationAccessTests.run(); }

    /**
     * The five view suites share one test, so the first one that throws hides the results of those
     * after it.
     */
    @Test public void viewSuites() throws Exception {
        CampaignStatsTests.run(context);
        CharityNoticeViewTests.run(context);
        FinancialGridTests.run(context);
        GlobalHumanBackgroundTests.run(context);
        GridLegendTests.run(context);
    }
}
