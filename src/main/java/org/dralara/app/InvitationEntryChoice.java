/*
 * Records the creator-path choice and reduces pasted invitation text to exactly one link.
 * invitation tries three forms in order: an https link ending in a 43-character #i= token,
 * whatever DeferredInstallInvitation.extract returns, and a peer link in either the dralara scheme
 * or the https #peer= form. A second match of the first or third form is rejected.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InvitationEntryChoice {
  static final String INCOMPLETE = "لینک دعوت را کامل وارد کنید؛ از فرستنده لینک عضویت گروه را بگیرید.";

  /**
   * True after chooseCreator, or once EnrollmentClient state holds a non-empty peerInvitation.
   */
  static boolean creatorChosen(Context context) {
    return context.getSharedPreferences("entry-choice", Context.MODE_PRIVATE)
        .getBoolean("creator", false)
        || !EnrollmentClient.state(context).getString("peerInvitation", "").isEmpty();
  }

  static void chooseCreator(Context context) throws IOException {
    // commit writes synchronously and reports failure, which becomes an IOException.
    if (!context.getSharedPreferences("entry-choice", Context.MODE_PRIVATE)
        .edit().putBoolean("creator", true).commit()) {
      throw new IOException("انتخاب مسیر ذخیره نشد.");
    }
  }

  static String invitation(String value) throws Exception {
    // Length is capped before any regex runs.
    if (value == null || value.length() > 131_072) {
      throw new IOException("متن دعوت معتبر نیست.");
    }
    Matcher app = Pattern.compile(
        "https://[A-Za-z0-9.-]+/[^\\s#?]*#i=[A-Za-z0-9_-]{43}")
        .matcher(value);
    if (app.find()) {
      String found = app.group();
      // The second find continues after the first match, so two links throw.
      if (app.find()) {
        throw new IOException("Multiple invitations");
      }
      return found;
    }
    String short_ = DeferredInstallInvitation.extract(value);
    // A non-empty result is taken without checking the peer form.
    if (!short_.isEmpty()) return short_;
    Matcher peer = Pattern.compile(
        "(?:dralara://peer\\?data=|https://"
            + "[A-Za-z0-9.-]+(?::443)?/[^\\s#?]*#peer=)"
            + "[A-Za-z0-9_-]{1,87384}")
        .matcher(value);
    if (!peer.find()) {
      throw new IOException(INCOMPLETE);
    }
    String group = peer.group();
    if (peer.find()) {
      throw new IOException("فقط یک لینک دعوت وارد کنید.");
    }
    return PeerEnrollment.normalize(group);
  }

  /**
   * Throws while either store holds a non-empty pending entry.
   */
  static void ensureNoPendingMembership(Context context) throws IOException {
    if (!context.getSharedPreferences("short-invitation-entry", Context.MODE_PRIVATE)
        .getString("pending", "").isEmpty()) {
      throw new IOException("Invitation pending");
    }
    if (!context.getSharedPreferences("pending-install-invitation", Context.MODE_PRIVATE)
        .getString("pending", "").isEmpty()) {
      throw new IOException("دعوت ورود شما هنوز بررسی نشده است؛ ابتدا ورود با همان دعوت را ادامه دهید.");
    }
  }
}
