/*
 * Runs each user job that starts from MainActivity once, on a fresh Robolectric device with a
 * fixed screen size and native graphics. Most tests start the activity, tap a control found by its
 * text, tag or view type, then poll the main looper until the page, a dialog or a toast shows the
 * expected result. Group data for the multi-member cases is built with separate Ledger instances
 * on isolated storage and exchanged with PilotTests.sync, so no server is involved. The static
 * helpers are also called from LocalServerJourneyTest.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One short run per job a user starts from MainActivity, as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class MainActivityJobsTest {
    /**
     * Installed before each test so any key use by the activity happens on this device's fresh
     * store.
     */
    @Before public void host() { AndroidKeyStoreStandIn.install(); }

    static MainActivity start(Intent intent) {
        // A null intent becomes a plain launch of MainActivity.
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Idles the main looper while the app's workers run, until probe gives a value. */
    static <T> T until(String what, long seconds, Supplier<T> probe) throws InterruptedException {
        // The deadline is wall-clock seconds; each pass idles the looper without moving virtual
        // time forward and then sleeps 25 ms so worker threads can finish.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            // A null or Boolean.FALSE result means not yet; any other value, such as a found View,
            // is returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        // fail throws, so the return after it is never reached; it only satisfies the compiler.
        fail("Timed out waiting for " + what);
        return null;
    }

    static View find(View root, Predicate<View> test) {
        // GONE views and their whole subtree are skipped, so hidden pages cannot match; INVISIBLE
        // views are still searched.
        if (root == null || root.getVisibility() == View.GONE) return null;
        // The root is tested before its children, so a matching container wins over its contents.
        if (test.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    static View text(View root, String text) {
        // Matches any TextView, including Buttons, whose text contains the label as a substring.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    static View tag(View root, String tag) { return find(root, v -> tag.equals(v.getTag())); }

    static void tap(MainActivity a, String label) {
        // Only the activity's page is searched, so buttons inside dialogs cannot be tapped through
        // this helper.
        View button = text(a.page, label);
        assertNotNull("No button " + label, button);
        button.performClick();
    }

    static Dialog shown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked; an older dialog still showing under it is not
        // returned.
        return latest != null && latest.isShowing() ? latest : null;
    }

    private static boolean inGroup(MainActivity a, String group) {
        Ledger.Group g = a.inboxLedger().groups().get(group);
        // A member only when the group is known locally and lists this device's own id.
        return g != null && g.members.containsKey(a.inboxLedger().me);
    }

    @Test public void createGroupShowsItsHome() throws Exception {
        MainActivity a = start(null);
        // The 50-member label must not appear at all, while the 10-member one is then tapped.
        assertNull("Real groups hold ten", text(a.page, "ساخت گروه ۵۰ نفره"));
        tap(a, "ساخت گروه ۱۰ نفره");
        // Both the selected group and the group page's tag must appear; the group is created on a
        // worker thread.
        until("the group home", 30, () -> a.selected != null && tag(a.page, "community-journey") != null);
        Ledger.Group g = a.inboxLedger().groups().get(a.selected);
        // The created group must hold 10, include this device and not be the demo.
        assertTrue(g.capacity == 10 && g.members.containsKey(a.inboxLedger().me) && !a.demoMode);
    }

    /** A legacy group whose nine other members have voted: the device's vote, the last, closes the ballot by itself. */
    @Test public void theLastVoteElectsTheAminBeforeTheCountdownEnds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String run = UUID.randomUUID().toString();
        List<Ledger> members = new ArrayList<>(), all = new ArrayList<>();
        // Index 0 is the app's own active ledger, so the activity started later sees this device's
        // side of the group.
        members.add(Ledger.active(app));
        for (int i = 1; i < 10; i++) members.add(new Ledger(PilotTests.isolated(app, run, "member" + i)));
        // The device creates a group of 10; the nine isolated ledgers join it after the first sync
        // has delivered the create event.
        String group = members.get(0).create(10);
        PilotTests.sync(members);
        for (Ledger m : members.subList(1, 10)) m.add("join", group, 0, Ledger.obj());
        PilotTests.sync(members);
        Ledger.Group g = members.get(0).groups().get(group);
        all.addAll(members);
        for (Ledger m : members) {
            Ledger newcomer = new Ledger(PilotTests.isolated(app, run, "new-" + m.me));
            // Each of the ten members gets one newcomer who arrives with that member's token, so
            // all holds 20 ledgers.
            newcomer.add("arrival", group, 0, Ledger.obj("owner", m.me, "token", g.token(m.me)));
            all.add(newcomer);
        }
        PilotTests.sync(all);
        // Every member pledges 1000 cents, which is done before any vote is cast.
        for (Ledger m : members) m.add("pledge", group, 0, Ledger.obj("cents", 1000));
        PilotTests.sync(all);
        String amin = members.get(1).me;
        // Nine of ten members vote for member 1; the device's tap below is the tenth and last
        // vote.
        for (Ledger m : members.subList(1, 10)) m.castVote(group, amin);
        PilotTests.sync(all);
        MainActivity a = start(null);
        View grid = until("the ballot", 30, () -> find(a.page, v -> v instanceof VotingGrid));
        tag(grid, amin).performClick();
        until("the amin", 30, () -> amin.equals(a.inboxLedger().groups().get(group).amin));
        // The amin is set while the current time is still before the voting deadline, so the last
        // vote closed the ballot and the countdown did not.
        assertTrue(System.currentTimeMillis() < a.inboxLedger().groups().get(group).votingDeadline());
    }

    @Test public void invitationLinkJoinsTheInvitersGroup() throws Exception {
        // A random run id gives the inviter storage of its own, separate from this device.
        Ledger inviter = new Ledger(PilotTests.isolated(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString(), "inviter"));
        String group = inviter.create(10);
        String link = inviter.invite(inviter.groups().get(group), inviter.me);
        MainActivity a = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)));
        until("membership", 30, () -> inGroup(a, group) && tag(a.page, "community-journey") != null);
        // After joining through the link, the activity selects the invited group.
        assertEquals(group, a.selected);
    }

    @Test public void pastedInvitationJoins() throws Exception {
        Ledger inviter = new Ledger(PilotTests.isolated(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString(), "inviter"));
        String group = inviter.create(10);
        String link = inviter.invite(inviter.groups().get(group), inviter.me);
        MainActivity a = start(null);
        tap(a, "ورود با لینک دعوت");
        AlertDialog dialog = a.inputDialog;
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("membership", 30, () -> inGroup(a, group) && tag(a.page, "community-journey") != null);
    }

    @Test public void pastedCutLinkIsRefusedInPersian() throws Exception {
        MainActivity a = start(null);
        tap(a, "ورود با لینک دعوت");
        ((EditText) find(a.inputDialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("dralara://peer?data=H4sIAAAA");
        a.inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal is exactly the INCOMPLETE message shown as a toast.
        until("the refusal", 30, () -> InvitationEntryChoice.INCOMPLETE.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void collectionGridKeepsItsColoursAndAnEmptyReceiptIsRefused() throws Exception {
        ScenarioState sample = new ScenarioState();
        // A four-member sample in which this device is the amin; member-2 has announced 1000
        // cents, member-3 has paid and member-4 has pledged 0.
        sample.preset(4);
        sample.amin = ScenarioState.ME;
        sample.find("member-2").announcedCents = 1000;
        sample.find("member-3").paid = true;
        sample.find("member-4").cents = 0;
        MainActivity a = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("studioScenario", sample.encode().toString()));
        View grid = until("the collection grid", 30, () -> find(a.page, v -> v instanceof CollectionStatusGrid));
        // The paid cell and the zero-pledge cell must keep text colours of their own.
        assertTrue("received and unpledged cells keep their own inks", ((TextView) tag(grid, "member-3")).getCurrentTextColor()
                != ((TextView) tag(grid, "member-4")).getCurrentTextColor());
        // Tapping the member who announced an amount opens the amount input dialog.
        tag(grid, "member-2").performClick();
        ((EditText) find(a.inputDialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("");
        a.inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming with an empty amount shows this exact refusal text as a toast.
        until("the refusal", 30, () -> "مبلغ دلخواه را به دلار وارد کنید.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void individualPathShowsTheIndividualJourney() throws Exception {
        MainActivity a = start(null);
        tap(a, "همراهی فردی");
        // The journey page counts only once the automatic join has stopped running.
        until("the individual journey", 30, () -> !a.automaticJoinRunning && tag(a.page, "individual-journey") != null);
        assertTrue(IndividualParticipation.state(a, a.inboxLedger()).joined);
    }

    /** With the app open and focused, the readiness prompt opens by itself once both missions are done, and again a minute after «×». */
    @Test public void readinessPromptOpensByItselfAndAsksAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A phone whose urgent notifications can sound, as the prompt requires.
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        AdminLabJobsTest.online(app);
        // The controller is kept so the window focus can be set after the pledge panel closes.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity a = phone.get();
        tap(a, "همراهی فردی");
        until("the outreach mission", 30, () -> text(a.page, "دریافت فایل PDF برگهٔ فراخوان")).performClick();
        until("the pledge mission", 30, () -> text(a.page, "ثبت مبلغ نیت")).performClick();
        ((EditText) tag(a.workflowDialog.getWindow().getDecorView(), "pledge-manual-dollars")).setText("50");
        tag(a.workflowDialog.getWindow().getDecorView(), "pledge-submit").performClick();
        // The pledge's panel closes, and the window has the focus again.
        phone.windowFocusChanged(true);
        // The close control is the first view in the showing dialog whose text is exactly «×».
        View close = until("the prompt", 30, () -> shown() == null ? null : find(shown().getWindow().getDecorView(), v -> "×".equals(String.valueOf(
                v instanceof TextView ? ((TextView) v).getText() : ""))));
        close.performClick();
        // 61 seconds of virtual time moves the main looper past the one-minute delay after the
        // prompt was closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The second prompt must contain the readiness-choice241 tag.
        assertNotNull("asked again", tag(until("the prompt again", 30, MainActivityJobsTest::shown).getWindow().getDecorView(), "readiness-choice241"));
    }

    @Test public void demoShowsASampleGroupAndRecordsNothing() throws Exception {
        MainActivity a = start(null);
        tap(a, "دیدن نمونهٔ نمایشی");
        until("the demo home", 30, () -> a.demoMode && tag(a.page, "community-journey") != null);
        // The demo group is read from a.ledger, which holds the sample, and its stage is 2.
        assertEquals(2, a.ledger.groups().get(a.selected).stage());
        // The stage's mission oval opens the personal invitation with its QR.
        // The invitation card's orbit shows each member's invitation.
        assertEquals(10, ((InvitationOrbit) find(a.page, v -> v instanceof InvitationOrbit)).getChildCount());
        find(a.page, v -> v instanceof InvitationQrButton).performClick();
        until("the invitation QR", 30, () -> a.qrDialog != null && a.qrDialog.isShowing());
        // The demo recorded nothing: the real ledger still holds no group.
        assertTrue(a.inboxLedger().groups().isEmpty());
    }

    @Test public void pilotTestsEntryShowsEverySuitePassing() throws Exception {
        MainActivity a = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pilotTests", true));
        // Up to 600 seconds, since every suite runs before the results dialog opens.
        AlertDialog results = until("the suites' results", 600, () -> a.detailsDialog != null && a.detailsDialog.isShowing() ? a.detailsDialog : null);
        String lines = shadowOf(results).getMessage().toString();
        // Exactly 11 lines, one per suite, each beginning with PASS; the whole text is the failure
        // message.
        assertEquals(lines, 11, lines.split("\n").length);
        for (String line : lines.split("\n")) assertTrue(lines, line.startsWith("PASS"));
    }

    @Test public void bluetoothButtonOpensTheDashboard() throws Exception {
        MainActivity a = start(null);
        find(a.page, v -> v instanceof BluetoothLinkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click opens the details dialog, and idling lets it show before the check.
        assertTrue(a.detailsDialog != null && a.detailsDialog.isShowing());
        assertNotNull(tag(a.detailsDialog.getWindow().getDecorView(), "bluetooth-dashboard-content"));
    }

    @Test public void citizenTileOpensThePublicationPage() throws Exception {
        MainActivity a = start(null);
        // The citizen mission tile is found by its tag and opens the publication page as a dialog.
        tag(a.page, "citizen-share-mission").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog page = shown();
        assertNotNull(page);
        assertNotNull(find(page.getWindow().getDecorView(), v -> v instanceof InvitationPreview));
    }

    /** Without a verified download route (no server here) the flyer is not saved with an unchecked QR. */
    @Test public void flyerSaveWithoutAVerifiedRouteWritesNothing() throws Exception {
        MainActivity a = start(null);
        tag(a.page, "citizen-share-mission").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tag(shown().getWindow().getDecorView(), "citizen-print-action").performClick();
        // The print action asks for a document to be created, starting an activity for a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File out = new File(a.getCacheDir(), "flyer.pdf");
        // The test answers that request with a file in the cache folder, as a picker would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // Up to 60 seconds for the toast whose text starts with the refusal message.
        until("the refusal", 60, () -> ShadowToast.getTextOfLatestToast().startsWith("مسیر دریافت برنامه در دسترس نیست"));
        // The chosen file either was never created or is empty.
        assertTrue(!out.exists() || out.length() == 0);
    }

    /** The update gate's buttons leave their labels' colour to the theme, which must be light on their dark fill. */
    @Test public void updateDialogLabelsAreLightOnItsDarkFill() {
        MainActivity a = start(null);
        // An AccessLoadingView with empty texts is enough to build and show the dialog.
        LoadingUpdateDialog dialog = new LoadingUpdateDialog(a, new AccessLoadingView(a, "", ""));
        dialog.show();
        for (Button button : new Button[]{dialog.install, dialog.retry, dialog.fresh})
            assertTrue(Integer.toHexString(button.getCurrentTextColor()), Color.luminance(button.getCurrentTextColor()) > 0.5f);
    }

    @Test public void elevenTapsOpenTheAdminLogin() throws Exception {
        MainActivity a = start(null);
        View entry = find(a.getWindow().getDecorView(), v -> v instanceof HiddenAdminEntry);
        // One tap short of REQUIRED_TAPS must not open the admin panel.
        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS - 1; i++) entry.performClick();
        assertEquals(null, a.adminPanel);
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last tap opens the panel once the looper has run.
        assertTrue(a.adminPanel.isOpen());
        // The window gets FLAG_SECURE while the login is open.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The focused EditText shows that the code field takes the keyboard focus by itself.
        assertNotNull(find(a.findViewById(android.R.id.content), v -> v instanceof EditText && v.hasFocus()));
    }
}
