package org.dralara.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs the first commit's own in-app suites under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // ChainApplication joins the build with the compile unit
public class InAppSuitesTest {
    @Test public void scenarioStudioChecks() {
        String result = ScenarioTests.run();
        assertTrue(result, result.startsWith("PASS"));
    }

    @Test public void syncPolicyChecks() {
        String result = SyncPolicyTests.run();
        assertTrue(result, result.startsWith("PASS"));
    }

    @Test public void hiddenAdminEntryChecks() {
        assertTrue(HiddenAdminEntryTests.run() > 0);
    }
}
