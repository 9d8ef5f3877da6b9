/*
 * Reads announcement events from the ledger and verifies each one under the pinned key. It turns
 * them into a newest-first list of Message values, each carrying this device's read flag. The
 * production process pass builds that list for the current edition. It compares a digest of ids
 * and read flags with the previous digest to decide whether to broadcast CHANGED. It then offers
 * unread messages that have not been notified yet, oldest first, to a notifier that posts one
 * system notification each. Read and notified ids live as string sets in one private
 * SharedPreferences file, and every read-modify-commit of those sets runs under a lock on the
 * class.
 */
package org.dralara.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Signed campaign announcements kept in the ledger: verification, the newest-first history, read
 * and notified state, and the system notification for each new message. Retraction markers and UI
 * text patches travel the same route but are never listed as messages.
 */
final class CharityAnnouncements {
    /**
     * Id of the passive channel; messages with alert set go to one of the five tiered channels
     * from alertChannel instead.
     */
    static final String CHANNEL = "charity-announcements";
    /**
     * Action of the broadcast sent by changed, limited to this app's package.
     */
    static final String CHANGED = "org.dralara.app.CHARITY_ANNOUNCEMENTS_CHANGED";
    /** Intent extra carrying the message id that a notification tap opens. */
    static final String EXTRA = "charityAnnouncement";
    /**
     * Channel name compared with the body's name field in list; the Arabic edition uses
     * LocalizedNewsWire.NAME instead.
     */
    static final String PERSIAN = "خیریه";
    /**
     * Name of the SharedPreferences file that holds the "read" and "notified" id sets.
     */
    static final String STATE = "charity-announcement-state";
    /**
     * Every announcement notification shares this id and is told apart by its tag, the message id,
     * so posting and cancelling must pass both.
     */
    static final int NOTIFICATION_ID = 2410;
    /**
     * Limits in UTF-16 chars, checked against the untrimmed strings in validateText.
     */
    static final int MAX_TITLE = 120, MAX_TEXT = 12000;
    /** Digest of the last listed history, so changed() fires only when the history changes. */
    private static String lastHistory = "";

    private CharityAnnouncements() {}

    static final class Message {
        final String id, title, text;
        final long time;
        final boolean read, alert;
        final int alertLevel;
        Message(String id, String title, String text, long time, boolean read, boolean alert, int alertLevel) {
            this.id = id; this.title = title; this.text = text; this.time = time;
            // Non-alert messages always carry level 0, whatever level was passed in.
            this.read = read; this.alert = alert; this.alertLevel = alert ? alertLevel : 0;
        }
    }

    /** The key set must be exactly names: a missing or extra key fails; a JSON null counts as present. */
    static void fields(JSONObject object, String... names) throws Exception {
        if (object == null) throw new IOException("Signed fields missing");
        Set<String> expected = new HashSet<>(Arrays.asList(names));
        // Sizes are compared first and every key is then checked, so names a,b against keys {a,c}
        // passes the count but fails on c. Duplicate names collapse in the set, so names a,a
        // expects exactly one key.
        if (object.length() != expected.size()) throw new IOException("Unexpected signed fields");
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            if (!expected.contains(keys.next())) throw new IOException("Unexpected signed fields");
        }
    }

    /** One-line title of 1..120 chars; body of 1..12000 chars; no control chars except newline and tab in the body. */
    static void validateText(String title, String text) throws Exception {
        // A title of only spaces counts as empty because the trimmed form is tested.
        if (title == null || title.trim().isEmpty()) throw new IOException("عنوان اطلاعیه را وارد کنید.");
        if (title.length() > MAX_TITLE) throw new IOException("عنوان اطلاعیه حداکثر ۱۲۰ نویسه است.");
        if (text == null || text.trim().isEmpty()) throw new IOException("متن اطلاعیه را وارد کنید.");
        if (text.length() > MAX_TEXT) throw new IOException("متن اطلاعیه حداکثر ۱۲۰۰۰ نویسه است.");
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            // Rejects every C0 char, including newline and tab, plus DEL and the Unicode line and
            // paragraph separators.
            if (c < 32 || c == 127 || c == '\u2028' || c == '\u2029')
                throw new IOException("عنوان اطلاعیه باید یک خط و بدون نویسهٔ کنترلی باشد.");
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // In the body, newline, carriage return and tab pass; any other char below 32 and DEL
            // fail.
            if ((c < 32 && c != '\n' && c != '\r' && c != '\t') || c == 127)
                throw new IOException("نویسهٔ کنترلی در متن اطلاعیه مجاز نیست.");
        }
    }

    /** A Persian-channel announcement signed by the given authority. */
    static Message verify(JSONObject signed, String authorityKey) throws Exception {
        return LocalizedNewsWire.verify(signed, authorityKey, false);
    }

    /** The channel of this edition: Arabic news for the Arabic edition, the Persian channel otherwise. */
    static String channel(boolean arabic) {
        return arabic ? LocalizedNewsWire.NAME : PERSIAN;
    }

    /** Trusted history of this edition; empty, never an error, when no trust key applies. */
    static List<Message> messages(Context context, Ledger ledger) {
        // The edition is read from ArabicLocale.enabled() on every call, so a locale switch
        // changes which channel is listed.
        return edition(context, ledger, ArabicLocale.enabled());
    }

    /** Trusted history of one language channel (used for the edition and for pinning). */
    static List<Message> edition(Context context, Ledger ledger, boolean arabic) {
        try {
            // An empty pin means no key applies. A RuntimeException from pinning or listing also
            // yields an empty, immutable list instead of propagating.
            String key = UiTextUpdates.pin(context);
            return key.isEmpty() ? Collections.emptyList() : list(context, ledger, key, channel(arabic));
        } catch (RuntimeException unavailable) {
            return Collections.emptyList();
        }
    }

    /** Every valid announcement of either channel under key, newest first, without retracted ones. */
    static List<Message> messages(Context context, Ledger ledger, String key) {
        // A null channel makes list skip the name filter, so both channels are returned.
        return list(context, ledger, key, null);
    }

    private static List<Message> list(Context context, Ledger ledger, String key, String channel) {
        List<Message> out = new ArrayList<>();
        // Missing inputs give an empty, mutable list rather than an exception.
        if (context == null || ledger == null || key == null || key.isEmpty()) return out;
        List<JSONObject> events;
        // The events are copied while holding the ledger's monitor; the loop below then works on
        // the copy without the lock.
        synchronized (ledger) { events = new ArrayList<>(ledger.events.values()); }
        // Retraction targets come from the same snapshot and key before any message is kept.
        Set<String> retracted = AnnouncementRetractions.targets(events, key);
        // The read set is fetched once per listing; a markRead during the pass shows up only in
        // the next listing.
        Set<String> read = state(context).getStringSet("read", Collections.emptySet());
        Set<String> seen = new HashSet<>();
        for (JSONObject event : events) try {
            // Cheap routing reads first; verification below checks the signed body again.
            JSONObject body = new JSONObject(event.optString("body"));
            JSONObject data = body.optJSONObject("data");
            // Retraction markers and UI text patches are recognised by a "retract" or "uiText"
            // field in data.
            if (!"announcement".equals(body.optString("type")) || data == null
                    || data.has("retract") || data.has("uiText")) continue;
            if (channel != null && !channel.equals(body.optString("name"))) continue;
            Message m = LocalizedNewsWire.verifyAny(event, key);
            // Retraction is checked after verification. seen keeps only the first verified event
            // per id, in snapshot order.
            if (retracted.contains(m.id) || !seen.add(m.id)) continue;
            // A new Message is built so that read reflects this device's state rather than
            // anything in the event.
            out.add(new Message(m.id, m.title, m.text, m.time, read.contains(m.id), m.alert, m.alertLevel));
        } catch (Exception invalid) {
            // forged, malformed or foreign records are not announcements
        }
        // Newest first; equal times fall back to descending id, so two messages at time 100 with
        // ids "a" and "b" list "b" first.
        out.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id.compareTo(a.id));
        return out;
    }

    /** Messages the foreground popup may show: this edition's history from the delivery baseline on. */
    static List<Message> deliverableMessages(Context context, Ledger ledger) {
        // The baseline is fetched once, and every message is judged against it by
        // AnnouncementDeliveryBaseline222.eligible.
        long baseline = AnnouncementDeliveryBaseline222.initialize(context);
        List<Message> out = new ArrayList<>();
        for (Message m : messages(context, ledger))
            if (AnnouncementDeliveryBaseline222.eligible(baseline, m.time)) out.add(m);
        return out;
    }

    /**
     * Offers each unread, not yet notified message to notifier, oldest first. An id is recorded
     * as notified only when notifier returns true; returns how many were recorded.
     */
    static int process(Context context, Ledger ledger, String key, Predicate<Message> notifier) {
        // A null channel offers messages of both channels.
        return process(context, ledger, key, null, notifier);
    }

    private static int process(Context context, Ledger ledger, String key, String channel,
            Predicate<Message> notifier) {
        // The class lock serialises this pass with other passes and with markRead, so two
        // concurrent passes cannot both record and notify the same id.
        synchronized (CharityAnnouncements.class) {
            List<Message> history = list(context, ledger, key, channel);
            SharedPreferences prefs = state(context);
            Set<String> notified = new HashSet<>(prefs.getStringSet("notified", Collections.emptySet()));
            int count = 0;
            // Walking the newest-first list backwards offers the oldest message first.
            for (int i = history.size() - 1; i >= 0; i--) {
                Message m = history.get(i);
                // Read messages are skipped without being recorded as notified. A notifier that
                // returns false leaves the id free to be offered again on a later pass.
                if (m.read || notified.contains(m.id) || !notifier.test(m)) continue;
                notified.add(m.id);
                count++;
                // Committing after each success keeps an already posted id recorded even if a
                // later notifier call throws.
                prefs.edit().putStringSet("notified", new HashSet<>(notified)).commit();
            }
            return count;
        }
    }

    /**
     * Production pass after every merge: applies synced UI text, removes locked alerts, and posts
     * one notification (id 2410, tag = message id) per new message of this edition published at
     * or after the delivery baseline. Never throws.
     */
    static int process(Context context, Ledger ledger) {
        if (context == null || ledger == null) return 0;
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        try {
            if (!InvitationAssignments.realContext(app, ledger)) return 0;
            // UI text and locked-alert handling run before the pin is read, so they happen even
            // when the pin turns out empty.
            UiTextUpdates.process(app, ledger);
            ReadinessAccess241.clearLockedActive(app, ledger);
            String key = UiTextUpdates.pin(app);
            if (key.isEmpty()) return 0;
            String channel = channel(ArabicLocale.enabled());
            List<Message> history = list(app, ledger, key, channel);
            StringBuilder digest = new StringBuilder();
            // Ids x (read) and y (unread) give the digest "x+y-", so both a new message and a read
            // toggle change it.
            for (Message m : history) digest.append(m.id).append(m.read ? '+' : '-');
            boolean historyChanged;
            synchronized (CharityAnnouncements.class) {
                // The compare and the swap happen together under the class lock, so only one of
                // two racing passes sees a given change.
                historyChanged = !digest.toString().equals(lastHistory);
                lastHistory = digest.toString();
            }
            // Captured by the notifier lambda, so the whole pass uses a single baseline value.
            long baseline = AnnouncementDeliveryBaseline222.initialize(app);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager nothing is offered, so no id is recorded as notified.
            int posted = manager == null ? 0 : process(app, ledger, key, channel, message -> {
                // Returning false leaves messages before the baseline, or messages arriving while
                // the app setting is off, unrecorded; later passes offer them again.
                if (!AnnouncementDeliveryBaseline222.eligible(baseline, message.time)
                        || !NotificationAccess.appEnabled(app)) return false;
                // Channels are created before each post; creating a channel that already exists
                // keeps the user's own settings for it.
                ensureChannels(app);
                Intent open = new Intent(app, MainActivity.class).putExtra(EXTRA, message.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is derived from the id so that each message gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extra when an intent is reused.
                PendingIntent tap = PendingIntent.getActivity(app, message.id.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Tag and id match the pair that markRead cancels.
                manager.notify(message.id, NOTIFICATION_ID, UrgentNotification.build(app,
                        message.alert ? alertChannel(message.alertLevel) : CHANNEL, message, tap));
                if (message.alert) SirenVisualPulse.started();
                return true;
            });
            // A read toggle alone also triggers the broadcast, because it changes the digest.
            if (posted > 0 || historyChanged) changed(app);
            return posted;
        } catch (Exception | LinkageError error) {
            Log.w("DralaRaAnnouncements", "Announcement processing deferred", error);
            return 0;
        }
    }

    static void markRead(Context context, String id) {
        if (context == null || id == null || id.isEmpty()) return;
        boolean added;
        synchronized (CharityAnnouncements.class) {
            SharedPreferences prefs = state(context);
            Set<String> read = new HashSet<>(prefs.getStringSet("read", Collections.emptySet()));
            // Commit runs only for a new id. added stays false when the id was already read or the
            // commit failed, which skips the cancel and the broadcast.
            added = read.add(id) && prefs.edit().putStringSet("read", read).commit();
        }
        if (!added) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(id, NOTIFICATION_ID);
        } catch (RuntimeException ignored) {}
        changed(context);
    }

    /** Siren tier 1..5 (20..100 % of the recipient's notification volume) has its own channel and sound. */
    static String alertChannel(int tier) {
        // The tier is clamped into 1..5, so 0 gives "...-1" and 7 gives "...-5".
        return "charity-announcements-alert-v2-" + Math.max(1, Math.min(5, tier));
    }

    static void ensureChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Default importance with no custom sound, unlike the alert tiers.
        NotificationChannel passive = new NotificationChannel(CHANNEL,
                ArabicText.text("اطلاعات فوری"), NotificationManager.IMPORTANCE_DEFAULT);
        passive.setDescription(ArabicText.text("اطلاعیه‌های امضاشدهٔ خیریه"));
        manager.createNotificationChannel(passive);
        int[] sounds = {R.raw.charity_siren_1, R.raw.charity_siren_2, R.raw.charity_siren_3,
                R.raw.charity_siren_4, R.raw.charity_siren_5};
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        for (int tier = 1; tier <= 5; tier++) {
            NotificationChannel alert = new NotificationChannel(alertChannel(tier),
                    ArabicText.text("آژیر اطلاعات فوری " + (tier * 20) + "٪"), NotificationManager.IMPORTANCE_HIGH);
            alert.setDescription(ArabicText.text("آژیر کوتاه و هشدار رنگی برای خبر فوری"));
            // sounds is indexed by tier-1, so tier 1 uses charity_siren_1. Android applies a
            // channel's sound only when the channel is first created.
            alert.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sounds[tier - 1]), audio);
            alert.enableVibration(true);
            manager.createNotificationChannel(alert);
        }
    }

    /** Tells open screens that announcements or UI text changed; never processes again. */
    static void changed(Context context) {
        if (context == null) return;
        try {
            // setPackage keeps the broadcast inside this app's receivers.
            context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
        } catch (RuntimeException error) {
            Log.w("DralaRaAnnouncements", "Announcement refresh deferred", error);
        }
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }
}
