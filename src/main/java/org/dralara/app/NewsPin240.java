/*
 * Reads and publishes the pinned news message of one language. state() copies the ledger's events
 * and keeps those whose uiText patch names this language's control source. It verifies each one
 * with the pin key and lets UiTextUpdates.choose keep the winning patch per key, then turns that
 * patch into a State. eligible() checks a target against the verified channel messages from
 * verified(). publish() sends a Command through AdminClient.publishText, using the base revision
 * the caller read from state().
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One pinned message per language. The pin is a signed UI text patch on a hidden control source
 * ("@news-pin240:fa" / "@news-pin240:ar") whose value is the target message id, "" for no pin;
 * the highest revision in the ledger wins.
 */
final class NewsPin240 {
    static final String PREFIX = "@news-pin240:";

    private NewsPin240() {}

    static final class State {
        final String target;
        final long revision;
        State(String target, long revision) { this.target = target; this.revision = revision; }
    }

    /** Same language and target resend the same id, so a retry is the same server command. */
    static final class Command {
        final boolean arabic;
        final String target, id;
        final long baseRevision;
        Command(boolean arabic, String target, long baseRevision, String id) throws Exception {
            // An empty target is allowed and means unpin. Any other target must pass
            // Ledger.identityShape, the base revision must not be negative, and the id must pass
            // the uuid check. Otherwise construction throws IOException.
            if (target == null || (!target.isEmpty() && !Ledger.identityShape(target)) || baseRevision < 0L
                    || !EnrollmentLink.uuid(id))
                throw new IOException("درخواست پین خبر معتبر نیست.");
            this.arabic = arabic; this.target = target; this.baseRevision = baseRevision; this.id = id;
        }
    }

    static String source(boolean arabic) {
        // Returns "@news-pin240:ar" for Arabic and "@news-pin240:fa" otherwise. The pin patches
        // are read and written under this source.
        return PREFIX + (arabic ? "ar" : "fa");
    }

    static boolean control(String source) {
        // True for the control source of either language. A null source gives false.
        return source != null && source.startsWith(PREFIX);
    }

    /** Verified messages of that language's channel, newest first; empty on any failure. */
    static List<CharityAnnouncements.Message> verified(Context context, Ledger ledger, boolean arabic) {
        return CharityAnnouncements.edition(context, ledger, arabic);
    }

    /** The current signed pin of that language; no pin ("" at revision 0) on any failure. */
    static State state(Context context, Ledger ledger, boolean arabic) {
        try {
            String key = UiTextUpdates.pin(context);
            // Without a pin key or a ledger no event can be verified, so the result is the same as
            // no pin.
            if (key.isEmpty() || ledger == null) return new State("", 0L);
            List<JSONObject> events;
            // The event values are copied while holding the ledger's lock, so the parsing below
            // runs without holding it.
            synchronized (ledger) { events = new ArrayList<>(ledger.events.values()); }
            Map<String, UiTextUpdates.Patch> chosen = new HashMap<>();
            String wanted = source(arabic);
            // Each event is parsed and verified on its own. A malformed event or a failed
            // verification skips only that event.
            for (JSONObject event : events) try {
                JSONObject data = new JSONObject(event.optString("body")).optJSONObject("data");
                JSONObject patch = data == null ? null : data.optJSONObject("uiText");
                if (patch == null || !wanted.equals(patch.optString("source"))) continue;
                UiTextUpdates.choose(chosen, UiTextUpdates.verify(event, key));
            } catch (Exception invalid) {
                // forged or malformed pins are ignored
            }
            // choose stored its results under UiTextUpdates.key, so the lookup must use the key of
            // the wanted source, not the source itself.
            UiTextUpdates.Patch pin = chosen.get(UiTextUpdates.key(wanted));
            if (pin == null) return new State("", 0L);
            // A value that fails the identity-shape check becomes "" but keeps its revision. A
            // later publish therefore still counts from the newest signed revision.
            return new State(Ledger.identityShape(pin.value) ? pin.value : "", pin.revision);
        } catch (RuntimeException unavailable) {
            return new State("", 0L);
        }
    }

    static boolean eligible(String target, List<CharityAnnouncements.Message> messages) {
        // An empty target means no pin, so it is never eligible, even when the message list is
        // empty.
        if (target == null || target.isEmpty() || messages == null) return false;
        for (CharityAnnouncements.Message message : messages) if (target.equals(message.id)) return true;
        return false;
    }

    /** Server-confirmed pin or unpin as revision base + 1. */
    static void publish(Context context, Ledger ledger, AdminClient.Session session, Command command) throws Exception {
        // The command's base revision and id are passed unchanged. Retrying the same Command sends
        // the same request again.
        AdminClient.publishText(context, ledger, session, source(command.arabic), command.target,
                command.baseRevision, command.id);
    }
}
