/*
 * Holds one install invitation taken from the clipboard in a private preferences file under
 * "pending" until the app can use it. A clip counts only if it starts with PREFIX and the
 * remainder passes IndividualInvitations.isInvitation, and it is staged only while eligible says
 * the user has not joined or enrolled. The intended order is stage or capture, then beginSession,
 * take and complete. take hands the invitation out at most once per session by recording its hash
 * under "attempted", and complete drops it and wipes a matching clipboard.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

final class DeferredInstallInvitation {
    /**
     * Marker plus newline that a clip must begin with; everything after it is the invitation text.
     */
    static final String PREFIX = "UNIONCHAIN-INSTALL-INVITE:v1\n";
    private static final String PREFS = "pending-install-invitation";

    private DeferredInstallInvitation() {}

    static String extract(CharSequence clip) {
        // Null yields "", and a clip longer than the prefix plus 180,000 characters is refused
        // before it is copied into a String.
        if (clip == null || clip.length() > PREFIX.length() + 180_000) return "";
        String raw = clip.toString();
        if (!raw.startsWith(PREFIX)) return "";
        String invitation = raw.substring(PREFIX.length());
        return IndividualInvitations.isInvitation(invitation) ? invitation : "";
    }

    static boolean eligible(Context context, Ledger ledger) {
        try {
            // With individual participation enabled, the answer is just whether the user has not
            // joined, and any exception there makes the user ineligible; the enrollment checks
            // below run only otherwise.
            if (IndividualParticipation.enabled(context))
                return !IndividualParticipation.state(context, ledger).joined;
        } catch (Exception e) { return false; }
        // Any sign of enrollment (registered, pending, a selected capacity or a stored peer
        // invitation), or membership in any ledger group, ends eligibility.
        if (EnrollmentClient.state(context).getBoolean("registered", false)
                || EnrollmentClient.pending(context)
                || EnrollmentClient.selectedCapacity(context) != 0
                || !EnrollmentClient.state(context).getString("peerInvitation", "")
                    .isEmpty()) return false;
        for (Ledger.Group group : ledger.groups().values())
            if (group.members.containsKey(ledger.me)) return false;
        return true;
    }

    static boolean stage(Context context, Ledger ledger, CharSequence clip) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An invitation that is already staged is kept rather than replaced, and counts as success
        // without rechecking eligibility.
        if (!preferences.getString("pending", "").isEmpty()) return true;
        if (!eligible(context, ledger)) return false;
        try {
            String invitation = extract(clip);
            if (invitation.isEmpty()) return false;
            // An invitation whose hash matches the one last handed out by take is not staged
            // again, so a clip left on the clipboard is not picked up twice.
            if (Ledger.hash(invitation).equals(preferences.getString("attempted", "")))
                return false;
            IndividualInvitations.structural(invitation);
            return preferences.edit().putString("pending", invitation).commit();
        } catch (Exception e) { return false; }
    }

    // Reads the clipboard only while the activity has window focus and the
    // user is still eligible; a single-item clip is required.
    static boolean capture(Activity activity, Ledger ledger) {
        // Returns early while something is pending, so the clipboard is not read at all.
        if (!activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pending", "")
                .isEmpty()) return true;
        if (!activity.hasWindowFocus() || !eligible(activity, ledger)) return false;
        try {
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1) return false;
            return stage(activity, ledger, clip.getItemAt(0).getText());
        } catch (Exception e) { return false; }
    }

    static void beginSession(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With an invitation pending, forgetting the hash lets take return it once more this
        // session; with nothing pending, the hash stays and keeps a consumed invitation blocked.
        if (!preferences.getString("pending", "").isEmpty())
            preferences.edit().remove("attempted").apply();
    }

    static String take(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String invitation = preferences.getString("pending", "");
        if (invitation.isEmpty()) return "";
        String digest = Ledger.hash(invitation);
        if (digest.equals(preferences.getString("attempted", ""))) return "";
        // The hash is committed before the invitation is returned; if it cannot be saved, nothing
        // is returned.
        if (!preferences.edit().putString("attempted", digest).commit()) return "";
        return invitation;
    }

    // Drops the pending reference and clears the clipboard only if it still
    // holds this exact invitation. Clearing is best-effort.
    static void complete(Context context, String completed) {
        // The attempted hash stays, so stage refuses this same invitation later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pending").apply();
        try {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1 ||
                    !completed.equals(extract(clip.getItemAt(0).getText()))) return;
            // Below API 28 the clip is overwritten with an empty plain-text clip instead.
            if (Build.VERSION.SDK_INT >= 28) clipboard.clearPrimaryClip();
            else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        } catch (Exception e) {}
    }
}
