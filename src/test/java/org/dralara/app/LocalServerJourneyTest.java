/*
 * Drives the app's end-to-end journeys through MainActivity against one CampaignServer that is
 * started once and shared by every test in the class. Static fields carry what one job learns
 * (group id, links, member ids, a saved phone) into later jobs, so the name order fixed by
 * NAME_ASCENDING is a real dependency: job1_ runs before job1b_ because '_' sorts before 'b', and
 * job9 needs both job1 and job2. Helpers poll the main looper while the app's worker threads run,
 * find views by text or type, and save and restore a whole device so a later test can act as an
 * earlier phone.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.dralara.stub.CampaignServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's journeys through MainActivity against the local campaign server (stubs/server), which
 * this class starts on 127.0.0.1:443. Each test is one fresh device (Robolectric gives every test a
 * new application); the jobs run in name order and hand the server's state on.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalServerJourneyTest {
    /**
     * Static so the single server and its stored events outlive each test's fresh application;
     * later jobs read what earlier ones left here.
     */
    static CampaignServer server;
    static String group, invitation, peerLink, creator, joiner;
    static Phone creatorPhone;
    private Context app;
    /**
     * The controller of the most recent open call, kept so job6b can send focus changes and new
     * intents to that same activity.
     */
    private ActivityController<MainActivity> opened;

    @Before public void device() throws Exception {
        // Installed before anything else so the AndroidKeyStore lookups in keep and reopen run
        // against it.
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // The class lock and null check make the server start only once; a second start on port
        // 443 is never attempted while the field holds the first one.
        synchronized (LocalServerJourneyTest.class) {
            if (server == null) server = new CampaignServer(new File(System.getProperty("stub.server.home"))).start(443);
        }
        // Every device in this class is marked online before a test opens the activity.
        AdminLabJobsTest.online(app);
    }

    private MainActivity open(String link) {
        // With no link the activity starts plainly; with one it receives an ACTION_VIEW intent,
        // the same path a tapped link from another app takes.
        Intent intent = link == null ? new Intent(app, MainActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives the activity through create, start and resume, so the returned activity
        // is already showing its page.
        opened = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return opened.get();
    }

    /** Idles the main looper until the condition holds (the app works on its own threads). */
    private static <T> T await(String what, Callable<T> probe) throws Exception {
        // The 40-second deadline is wall-clock time, and the looper is idled by 100 ms of virtual
        // time on each pass, so timers on the main thread advance while background work gets real
        // time from the sleep below.
        long end = System.currentTimeMillis() + 40_000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                T value = probe.call();
                // A null or Boolean.FALSE result means not yet; any other value, including a found
                // View, ends the wait and is returned.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
            } catch (Exception e) { last = e; }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: " + what, last);
    }

    private static View find(View root, String text) {
        // Depth-first and pre-order; Buttons match too since they are TextViews. Unlike the other
        // suite's find, views that are GONE are still searched.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void click(MainActivity activity, String text) throws Exception {
        View button = await("button " + text, () -> find(activity.getWindow().getDecorView(), text));
        // performClick returns true only when a click listener ran, so a label with no listener
        // fails here rather than silently doing nothing.
        assertTrue(text, button.performClick());
    }

    private static <T extends View> T first(View root, Class<T> type) {
        // The root itself is checked first, so a root of the wanted type is returned without
        // searching its children.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A new device that opens the server's enrollment link and creates its own group. */
    private MainActivity enrolledGroup() throws Exception {
        MainActivity activity = open(server.enrollmentLink("create", null));
        // Both the enrollment link and the network settings must be saved before the button that
        // creates the group is tapped.
        await("link stored", () -> EnrollmentLink.load(app) != null && NetworkConfig.load(app) != null);
        click(activity, "ساخت گروه ۱۰");
        await("group created", () -> !activity.inboxLedger().groups().isEmpty());
        return activity;
    }

    /** One sync as the job service runs it. */
    private String sync(MainActivity activity) throws Exception {
        // One-element arrays let the callback lambda write results that this method reads
        // afterwards.
        String[] status = new String[1];
        boolean[] done = new boolean[1];
        // await repeats the call until tryAsync returns something other than null or false, so a
        // start that is refused is simply retried.
        await("sync start", () -> SyncEngine.tryAsync(app, activity.inboxLedger(), s -> { status[0] = s; done[0] = true; }));
        // The callback sets done, so this wait ends only once the sync has reported, and status
        // then holds what it passed.
        await("sync end", () -> done[0]);
        return status[0];
    }

    @Test public void job1_enrollmentLinkCreatesAndSyncsAGroup() throws Exception {
        MainActivity activity = enrolledGroup();
        Ledger ledger = activity.inboxLedger();
        // The device was just enrolled with one group, so the first key is that group; it is
        // shared with later jobs.
        group = ledger.groups().keySet().iterator().next();
        sync(activity);
        GlobalCampaignSummary summary = await("summary", () -> GlobalCampaignSummary.load(app));
        assertTrue("the server stores the signed create event", server.holds(group, "create", ledger.me));
        assertTrue(summary.groupCount >= 1 && summary.memberCount >= 1);
        // A second activity is opened on the same device to check that its home reads the synced
        // status.
        assertNotNull("the home reads up to date", find(open(null).getWindow().getDecorView(), "همگام‌سازی با شبکه: به‌روز"));
        // The creator's group invitation, published through a relay as a short link.
        click(activity, "دعوت و QR");
        invitation = await("short link", () -> {
            for (Map.Entry<String, ?> e : app.getSharedPreferences("short-invitations", 0).getAll().entrySet()) {
                String link = String.valueOf(e.getValue());
                // The full link, normalized, is kept for job1b, which cuts its end.
                peerLink = PeerEnrollment.normalize(link);
                return link.substring(0, link.indexOf('#')) + "#i=" + e.getKey();
            }
            return null;
        });
        creator = ledger.me;
        // The phone is saved last, after the sync and the invitation, so job9 restores a creator
        // that already holds both.
        creatorPhone = keep();
    }

    @Test public void job2_secondDeviceJoinsByTheRelayLink() throws Exception {
        // Without job1's invitation this job cannot run, so it fails at once with a clear message
        // instead of waiting out a timeout.
        assertNotNull("job1 runs first", invitation);
        MainActivity activity = open(invitation);
        Ledger ledger = activity.inboxLedger();
        // Joined means the group exists locally and lists this device's own id among its members.
        await("joined", () -> ledger.groups().containsKey(group) && ledger.groups().get(group).members.containsKey(ledger.me));
        assertTrue(ledger.groups().get(group).members.containsKey(creator));
        sync(activity);
        await("join stored", () -> server.holds(group, "join", ledger.me));
        // The join sync must also leave at least one capsule addressed to the creator at the
        // server.
        await("capsule for the creator", () -> server.capsulesFor(creator) > 0);
        // The joiner's pledge, signed now and held back by the group's stage until it is due.
        int sent = server.capsulesFor(creator);
        ledger.add("pledge", group, 0, Ledger.obj("cents", 500));
        sync(activity);
        await("the pledge's capsule", () -> server.capsulesFor(creator) > sent);
        // Kept for job9, which checks that the creator's phone later receives this member's join
        // and pledge.
        joiner = ledger.me;
    }

    @Test public void job3_adminPublishesUrgentNews() throws Exception {
        // A device that only stores the enrollment link and never creates a group is enough to
        // publish news.
        MainActivity activity = open(server.enrollmentLink("create", null));
        await("link stored", () -> NetworkConfig.load(app) != null);
        // Eleven taps on the hidden top-right circle open the news composer's code field.
        View root = activity.findViewById(android.R.id.content);
        // The entry is searched only among the direct children of the content view's first child;
        // any other placement leaves entry null.
        ViewGroup screen = (ViewGroup) ((ViewGroup) root).getChildAt(0);
        View entry = null;
        for (int i = 0; i < screen.getChildCount(); i++) if (screen.getChildAt(i) instanceof HiddenAdminEntry) entry = screen.getChildAt(i);
        // Exactly REQUIRED_TAPS clicks are made, so the threshold itself is what opens the code
        // field.
        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS; i++) entry.performClick();
        EditText code = await("code field", () -> first(root, EditText.class));
        // Setting the text alone is enough here; no button is pressed before the composer is
        // awaited.
        code.setText(server.adminCode);
        // Only the latest alert dialog that holds the title tag counts, so the wait cannot stop on
        // some other dialog.
        AlertDialog composer = await("composer", () -> {
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.getWindow().getDecorView().findViewWithTag("admin-news-title") != null ? latest : null;
        });
        View form = composer.getWindow().getDecorView();
        ((EditText) form.findViewWithTag("admin-news-title")).setText("أخبار عاجلة");
        ((EditText) form.findViewWithTag("admin-news-body")).setText(NEWS);
        ((CheckBox) form.findViewWithTag("admin-news-alarm")).setChecked(true);
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the composer's confirm button opens a review dialog, whose own confirm sends
        // the news.
        AlertDialog review = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("signed news at the server", () -> server.newsWith(NEWS));
        // The news must also show in the device's own edition; comparing exact text tells this
        // message apart from any other.
        await("news kept on the admin's device", () -> CharityAnnouncements.edition(app, activity.inboxLedger(), true).stream()
                .anyMatch(m -> m.text.equals(NEWS)));
    }

    @Test public void job4_otherDeviceReceivesTheNews() throws Exception {
        // Checked at the server, not in a static field: job3's news lives only in the shared
        // server.
        assertTrue("job3 runs first", server.newsWith(NEWS));
        // A fresh device with its own group, so the news can arrive only through this sync.
        MainActivity activity = enrolledGroup();
        sync(activity);
        CharityAnnouncements.Message news = await("news received", () -> CharityAnnouncements.edition(app, activity.inboxLedger(), true)
                .stream().filter(m -> m.text.equals(NEWS)).findFirst().orElse(null));
        assertTrue("urgent", news.alert);
    }

    @Test public void job5_rescueCopyIsStoredAndFetchedThroughARelay() throws Exception {
        MainActivity activity = enrolledGroup();
        // The profile key names the preference "revision.<profile>" that each rescue exchange
        // updates.
        String profile = EnrollmentClient.state(app).getString("profile", "");
        // "Introduce a host" twice: the first exchange stores revision 1; the second fetches that
        // copy back and opens it with the device key (unchanged records keep revision 1).
        for (int round = 1; round <= 2; round++) {
            RescueBridge.prompt(activity, activity.inboxLedger());
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The first EditText of the prompt takes the first relay address from the server.
            first(ask.getWindow().getDecorView(), EditText.class).setText(CampaignServer.RELAYS[0]);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the prompt's follow-up dialog appear before its confirm button is
            // pressed.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Round 1 expects 0 fetches and round 2 expects 1: only the second exchange reads back
            // the copy the first one stored.
            int fetches = round - 1;
            await("rescue exchange " + round, () -> app.getSharedPreferences("rescue-backup", 0).getLong("revision." + profile, 0) == 1
                    && server.snapshotsFetched(activity.inboxLedger().me) == fetches && String.valueOf(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).contains("نتیجهٔ نسخهٔ نجات"));
        }
        // After two exchanges the server still holds revision 1, because the records did not
        // change.
        assertEquals(1L, server.snapshotRevision(activity.inboxLedger().me));
    }

    @Test public void job6_operatorsPersianNewsReachesADevice() throws Exception {
        MainActivity activity = enrolledGroup();
        // The server's "news" command, as README gives it: alert level, title, text.
        CampaignServer.main(new String[] {"news", "4", "خبر فوری", NEWS_FA});
        sync(activity);
        CharityAnnouncements.Message news = await("Persian news in the feed", () -> CharityAnnouncements.deliverableMessages(app,
                activity.inboxLedger()).stream().filter(m -> m.text.equals(NEWS_FA)).findFirst().orElse(null));
        // The alert level passed as "4" on the command line arrives as the integer 4.
        assertEquals(4, news.alertLevel);
    }

    @Test public void job7_campaignRestartStartsFromTheClearedLedger() throws Exception {
        MainActivity before = enrolledGroup();
        // The first activity is finished so the next open runs a new start, which is where the
        // policy is read.
        before.finish();
        // An update ships a newer signed enrollment policy (version 2): the next start restarts the campaign.
        CampaignRestart.policy(app).put("version", 2).put("issuedAt", System.currentTimeMillis());
        MainActivity after = open(null);
        assertTrue("the old group is gone", after.inboxLedger().groups().isEmpty());
        // Saving after the restart and then reading a new Ledger proves the empty state was
        // written, not just held in memory.
        after.inboxLedger().save();
        assertTrue("and stays gone", new Ledger(app).groups().isEmpty());
    }

    @Test public void job8_bluetoothRoutingLeavesARotatingPage() throws Exception {
        open(server.enrollmentLink("create", null));
        await("link stored", () -> NetworkConfig.load(app) != null);
        assertNotNull("the relays' discovery", PeerBootstrap.ensure(app));
        // A drill window one hour long (3,600,000 ms) with a code is written straight into the
        // drill state, then a one-hop chain is saved.
        DrillTest.state(app).edit().putLong("until", System.currentTimeMillis() + 3_600_000).putString("code", "12345678").commit();
        DrillTest.saveChain(app, new org.json.JSONArray().put("hop"));
        String kinds = RoutingRelay.offer(app, System.currentTimeMillis()).toString();
        // The offer's JSON text must name both the "network" and the "drill-test" kinds; the full
        // text is the failure message.
        assertTrue(kinds, kinds.contains("\"network\"") && kinds.contains("\"drill-test\""));
    }

    @Test public void job9_theOpenAppTakesTheGroupsRecordsByItsTimer() throws Exception {
        assertNotNull("job1 and job2 run first", joiner);
        // The kept creator phone is restored before the activity opens, so the app starts as the
        // creator of job1.
        reopen(creatorPhone);
        MainActivity activity = open(null);
        Ledger ledger = activity.inboxLedger();
        // The restored identity must be the creator's, or the waits below would look at a
        // different member.
        assertEquals(creator, ledger.me);
        // No sync is called here: the transport's timer runs it two seconds after the start.
        await("the joiner's join", () -> ledger.groups().get(group).members.containsKey(joiner));
        await("and pledge", () -> ledger.bodies().stream().anyMatch(b -> "pledge".equals(b.optString("type")) && joiner.equals(b.optString("who"))));
        await("the home reads up to date", () -> find(activity.getWindow().getDecorView(), "همگام‌سازی با شبکه: به‌روز"));
    }

    /** Urgent news that arrives while the app is open pops up; a tap on its notification opens it again. */
    @Test public void job6b_urgentNewsPopsUpAndItsNotificationOpensIt() throws Exception {
        // Notifications are permitted so the urgent news can post one; the test later reads the
        // first posted notification.
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = enrolledGroup();
        // The user closes what the start showed, and the app's window has the focus again.
        for (Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        // The popup is tied to the app's window having focus, so focus is given back after every
        // dismissal.
        opened.windowFocusChanged(true);
        // Level 5 and a suffix make this message's text differ from job6's news, which the shared
        // server still holds.
        CampaignServer.main(new String[] {"news", "5", "خبر فوری", NEWS_FA + " ۲"});
        sync(activity);
        await("the popup", LocalServerJourneyTest::popup);
        // The first popup is dismissed so the second wait can be met only by the message opened
        // from the notification.
        MainActivityJobsTest.shown().dismiss();
        opened.windowFocusChanged(true);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's content intent is delivered as a new intent to the open activity, as
        // a tap on it would be.
        opened.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        await("the tapped message", LocalServerJourneyTest::popup);
    }

    /** A long peer link cut by ten characters opened from another app, and a short link with its end altered pasted, are refused in Persian. */
    @Test public void job1b_damagedLinksAreRefusedInPersian() throws Exception {
        assertNotNull("job1 runs first", peerLink);
        MainActivity activity = open(peerLink.substring(0, peerLink.length() - 10));
        // Opening a link cut by ten characters must show the INCOMPLETE message as a toast.
        await("the cut link's refusal", () -> InvitationEntryChoice.INCOMPLETE.equals(ShadowToast.getTextOfLatestToast()));
        // The toast record is cleared so the second wait cannot be satisfied by the first refusal.
        ShadowToast.reset();
        click(activity, "ورود با لینک دعوت");
        first(activity.inputDialog.getWindow().getDecorView(), EditText.class)
                .setText(invitation.substring(0, invitation.length() - 3) + (invitation.endsWith("xyz") ? "abc" : "xyz"));
        activity.inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the altered link's refusal", () -> InvitationEntryChoice.INCOMPLETE.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static View popup() {
        // null when no dialog is showing, which keeps await polling.
        Dialog shown = MainActivityJobsTest.shown();
        return shown == null ? null : shown.getWindow().getDecorView().findViewWithTag("urgent-foreground-popup");
    }

    /** Copies this phone's files, settings and keys, so that a later test can open the same phone again. */
    private Phone keep() throws Exception {
        Phone phone = new Phone();
        // The whole data folder is copied, including files and databases that reopen later
        // restores.
        copyTree(app.getDataDir(), phone.data);
        for (String name : new File(app.getDataDir(), "shared_prefs").list())
            phone.settings.put(name.replace(".xml", ""), app.getSharedPreferences(name.replace(".xml", ""), 0).getAll());
        // The sealed identity is bound to this files folder; the copy carries it in the legacy plain
        // form, which the app seals again where it is opened.
        Map<String, Object> identity = new HashMap<>(phone.settings.get("identity"));
        identity.remove(IdentityVault.SEALED);
        // The identity's secret is written back in Base64 from the active ledger's key.
        identity.put("secret", Ledger.b64(Ledger.active(app).secret.getEncoded()));
        phone.settings.put("identity", identity);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Every alias in the AndroidKeyStore is copied with no password, so reopen can put each
        // key back under the same alias.
        for (String alias : Collections.list(store.aliases())) phone.keys.put(alias, store.getKey(alias, null));
        return phone;
    }

    /** This test's device becomes the kept phone; the settings go through the app's own preference objects. */
    @SuppressWarnings("unchecked")
    private void reopen(Phone phone) throws Exception {
        // Only files and databases are copied back; settings are restored below through preference
        // editors so the app's preference objects see them.
        copyTree(new File(phone.data, "files"), app.getFilesDir());
        copyTree(new File(phone.data, "databases"), new File(app.getDataDir(), "databases"));
        for (Map.Entry<String, Map<String, ?>> file : phone.settings.entrySet()) {
            // Each preference file is cleared first, so keys the new device wrote before the
            // restore do not survive.
            SharedPreferences.Editor edit = app.getSharedPreferences(file.getKey(), 0).edit().clear();
            for (Map.Entry<String, ?> e : file.getValue().entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) edit.putString(e.getKey(), (String) v);
                else if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
                else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
                else edit.putStringSet(e.getKey(), (Set<String>) v);
            }
            // A failed commit fails the test, since a half-restored phone would break the checks
            // of job9.
            assertTrue(edit.commit());
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Keys are stored with no password and no certificate chain, matching how keep read them.
        for (Map.Entry<String, Key> key : phone.keys.entrySet()) store.setKeyEntry(key.getKey(), key.getValue(), null, null);
        // Called last, after files, settings and keys are in place, so the ledger reloads from the
        // restored phone.
        Ledger.reload();
    }

    /**
     * A saved device: a temporary copy of its data folder, its preferences by file name, and its
     * keys by alias.
     */
    static final class Phone {
        final File data;
        final Map<String, Map<String, ?>> settings = new HashMap<>();
        final Map<String, Key> keys = new HashMap<>();
        Phone() throws IOException { data = Files.createTempDirectory("phone").toFile(); }
    }

    private static void copyTree(File from, File to) throws IOException {
        // Files already in the target that are not in the source are left in place; same-named
        // ones are overwritten.
        to.mkdirs();
        for (File f : from.listFiles()) {
            // Subfolders are copied recursively under the same name.
            if (f.isDirectory()) copyTree(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Matched by exact text in job6, and with a suffix in job6b, so other news on the shared
     * server cannot satisfy those waits.
     */
    static final String NEWS_FA = "تمرین محلی: این خبر فوری کانال خیریه از خادم محلی است.";
    /**
     * The message job3 publishes and job4 expects; both match it by exact text.
     */
    static final String NEWS = "تمرين محلي: هذا خبر عاجل من خادم الحملة المحلي.";
}
