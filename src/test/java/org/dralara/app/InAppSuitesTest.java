package org.dralara.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the first commit's own in-app suites under Robolectric, as the app's test entry does. */
@RunWith(RobolectricTestRunner.class)
public class InAppSuitesTest {
    private Context context;

    @Before public void host() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    private static void pass(String result) { assertTrue(result, result.startsWith("PASS")); }

    @Test public void scenarioStudioChecks() { pass(ScenarioTests.run()); }

    @Test public void scenarioLedgerChecks() { pass(ScenarioLedgerTests.run(context)); }

    @Test public void individualInvitationChecks() throws Exception { pass(IndividualInvitationTests.run()); }

    @Test public void hiddenAdminEntryChecks() { assertTrue(HiddenAdminEntryTests.run() > 0); }

    @Test public void notificationAccessChecks() { NotificationAccessTests.run(); }
}
