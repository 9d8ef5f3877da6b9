/*
 * Runs automatic delegation of due invitations on a Ledger, then keeps a single notification in
 * step with invitations currently assigned to the local user. process calls autoDelegateDue, then
 * notifyAssigned, broadcasts CHANGED inside the app only when something was delegated, and always
 * reschedules InvitationJobService. A failure in the first two steps is logged and does not stop
 * the later ones. process, changed and notifyAssigned do nothing unless the context and the
 * ledger's context share one files directory. notifyAssigned stores announced keys in
 * SharedPreferences so an unchanged set posts nothing.
 */
package org.dralara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InvitationAssignments {
  public static final String CHANGED =
      "org.dralara.app.INVITATION_ASSIGNMENTS_CHANGED";
  static final String CHANNEL = "invitation-obligations";
  /**
   * Used for notify, cancel and the PendingIntent request code, so each post replaces the previous
   * one.
   */
  static final int NOTIFICATION_ID = 2402;
  private InvitationAssignments() {}

  // Only act when the ledger lives in this context's own storage.
  static boolean realContext(Context context, Ledger ledger) {
    // Compares absolute files directories, so a context whose storage differs from the ledger's is
    // refused.
    return context.getFilesDir().getAbsoluteFile()
        .equals(ledger.context.getFilesDir().getAbsoluteFile());
  }

  /**
   * Returns the count from autoDelegateDue, or 0 when the context is refused or delegation throws.
   */
  public static int process(Context context, Ledger ledger) {
    if (!realContext(context, ledger)) return 0;
    int assigned = 0;
    try {
      assigned = ledger.autoDelegateDue();
    } catch (Exception error) {
      Log.w("DralaRaAssignments", "Automatic invitation assignment deferred", error);
    }
    try {
      notifyAssigned(context, ledger);
    } catch (RuntimeException error) {
      Log.w("DralaRaAssignments", "Invitation assignment notification deferred", error);
    }
    if (assigned > 0) changed(context, ledger);
    // Runs even when delegation or notification failed.
    InvitationJobService.schedule(context, ledger);
    return assigned;
  }

  static void changed(Context context, Ledger ledger) {
    if (!realContext(context, ledger)) return;
    try {
      context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
    } catch (RuntimeException error) {
      Log.w("DralaRaAssignments", "Assignment screen refresh deferred", error);
    }
  }

  /**
   * Class-level locking serializes the read-compare-write of the stored "shown" set.
   */
  public static synchronized void notifyAssigned(Context context, Ledger ledger) {
    if (!realContext(context, ledger)) return;
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    Set<String> assigned = new HashSet<>();
    Map<String, String> groupsByKey = new HashMap<>();
    int count = 0;
    for (Ledger.Group group : ledger.groups().values()) {
      // Only stage-2 groups are considered.
      if (group.stage() != 2) continue;
      for (String user : group.members.keySet()) {
        // A member counts when the local user is its helper and the member has no invite yet.
        if (ledger.me.equals(group.helpers.get(user))
            && !group.invites.containsKey(user)) {
          // The round is part of the key, so a new round of the same group and user counts as
          // unseen again.
          String key = group.id + ':' + group.round + ':' + user;
          assigned.add(key);
          groupsByKey.put(key, group.id);
          count++;
        }
      }
    }
    SharedPreferences preferences =
        context.getSharedPreferences("invitation-assignment-notices", Context.MODE_PRIVATE);
    Set<String> announced =
        new HashSet<>(preferences.getStringSet("shown", Collections.emptySet()));
    // With nothing assigned, the notice is removed and memory is cleared, so any later assignment
    // counts as new.
    if (assigned.isEmpty()) {
      manager.cancel(NOTIFICATION_ID);
      if (!announced.isEmpty()) {
        preferences.edit().putStringSet("shown", Collections.emptySet()).apply();
      }
      return;
    }
    Set<String> unseen = new HashSet<>(assigned);
    unseen.removeAll(announced);
    boolean mute = unseen.isEmpty();
    // If every key was announced but the sets differ, the notice is reposted without alerting.
    // Example: announced {A,B} and assigned {A} gives a silent repost with count 1.
    if (mute && announced.equals(assigned)) return;
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    if (!manager.areNotificationsEnabled()) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        ArabicText.text("دعوت‌های واگذارشده"), NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(ArabicText.text("اطلاع‌رسانی مسئولیت دعوت‌های واگذارشده به شما"));
    manager.createNotificationChannel(channel);
    NotificationChannel stored = manager.getNotificationChannel(CHANNEL);
    // An existing channel keeps its user-set importance; when that is none, nothing posts and
    // "shown" stays unchanged.
    if (stored == null || stored.getImportance() != NotificationManager.IMPORTANCE_NONE) {
      // Keys sort as strings, and the first key's group is opened. Unseen {"g2:1:u","g1:3:v"}
      // opens g1.
      List<String> rows = new ArrayList<>(mute ? assigned : unseen);
      Collections.sort(rows);
      String targetGroup = groupsByKey.get(rows.get(0));
      Intent open = new Intent(context, MainActivity.class)
          .putExtra("assignedGroup", targetGroup)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_UPDATE_CURRENT swaps in the new assignedGroup extra for the shared request code.
      PendingIntent intent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String text = count == 1 ? "این دعوت به شما واگذار شده؛ انجام آن بر عهده شماست"
          : count + " دعوت به شما واگذار شده؛ انجام آن‌ها بر عهده شماست";
      manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle(ArabicText.text("مسئولیت دعوت تازه"))
          .setContentText(ArabicText.text(text))
          .setStyle(new Notification.BigTextStyle().bigText(
              text + "\nبرای دیدن اعضا و QR دعوت، برنامه را باز کنید."))
          .setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(mute)
          .setVisibility(Notification.VISIBILITY_PRIVATE).build());
      // Recorded only after posting, so a blocked post is retried on the next call.
      preferences.edit().putStringSet("shown", assigned).apply();
    }
  }
}
