/*
 * Decides, from the participation state of the active ledger, whether announcement content may be
 * shown, and otherwise swaps in fixed placeholder text. The two-argument allowed check serves both
 * paths: callers pass its result as the locked flag to notification, and clearLockedActive uses it
 * to sweep alerts already posted. Placeholders pass through UiTextUpdates.resolve each time they
 * are used, so what is displayed and what the sweep compares against come from the same
 * resolution.
 */
package org.dralara.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

// Decides whether a device may see announcement content; when it may not,
// the content is replaced by a neutral title and locked explanation.
final class ReadinessAccess241 {
  static final String TITLE = "\u062e\u0628\u0631 \u062c\u062f\u06cc\u062f\u06cc \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f";
  static final String LOCKED = "\u0634\u0645\u0627 \u0628\u0647 \u0627\u0641\u0631\u0627\u062f \u0622\u0645\u0627\u062f\u0647\u0654 \u062d\u0631\u06a9\u062a \u0646\u067e\u06cc\u0648\u0633\u062a\u0647\u200c\u0627\u06cc\u062f \u0648 \u0647\u0646\u0648\u0632 \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062e\u0628\u0627\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0631\u0627 \u0628\u0628\u06cc\u0646\u06cc\u062f. \u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u062e\u0628\u0631\u060c \u067e\u0633 \u0627\u0632 \u0627\u0646\u062c\u0627\u0645 \u062f\u0648 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a\u060c \u00ab\u0645\u06cc\u200c\u067e\u06cc\u0648\u0646\u062f\u0645\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.";

  private ReadinessAccess241() {
  }

  static boolean allowed(Context c, Ledger l) {
    // Preview contexts and scenario ledgers pass before the null check, so a null ledger denies
    // access only for ordinary contexts.
    if (c instanceof Ledger.LegacyPreviewContext || l instanceof ScenarioLedger) return true;
    if (l == null) return false;
    return JourneyHub221.ready(IndividualParticipation.state(c, l));
  }

  static boolean allowed(Context c) {
    // Any exception while fetching the active ledger or evaluating readiness counts as not
    // allowed, so a failure hides content rather than showing it.
    try { return allowed(c, Ledger.active(c)); }
    catch (Exception e) { return false; }
  }

  static CharityAnnouncements.Message redacted(CharityAnnouncements.Message message, String title, String copy) {
    // Id, time, read flag and alert fields are carried over unchanged, so the redacted copy keeps
    // the identity, ordering and alert level of the original and only title and body differ.
    return new CharityAnnouncements.Message(message.id, title, copy, message.time, message.read, message.alert, message.alertLevel);
  }

  static CharityAnnouncements.Message notification(Context context, CharityAnnouncements.Message message, boolean locked) {
    // An unlocked message comes back as the same instance, not a copy.
    if (!locked) return message;
    return redacted(message, UiTextUpdates.resolve(context, TITLE), UiTextUpdates.resolve(context, LOCKED));
  }

  // On a device that may not see content, remove any active alert that is
  // not the neutral placeholder (both title and body must match to stay).
  static void clearLockedActive(Context c, Ledger l) {
    if (allowed(c, l)) return;
    NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (n == null) return;
    try {
      for (StatusBarNotification s : n.getActiveNotifications()) {
        // A notification is left alone if its id is not 2410, if it has no tag, or if both its
        // title and its text already equal the resolved placeholders. Only a tagged notification
        // with id 2410 showing other text is cancelled.
        if (s.getId() != 2410 || s.getTag() == null ||
            (UiTextUpdates.resolve(c, TITLE).contentEquals(s.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "")) &&
            UiTextUpdates.resolve(c, LOCKED).contentEquals(s.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "")))) continue;
        n.cancel(s.getTag(), s.getId());
      }
    } catch (RuntimeException ignored) {}
  }
}
