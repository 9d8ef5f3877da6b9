/*
 * Checks a user-supplied HTTPS host address, then uses that host to back up and restore this
 * phone's encrypted personal records. prompt collects an address and passes it to open. open
 * validates it, saves it as a route, and, when online and no other exchange is running, runs
 * exchange on a background thread. exchange first fetches any remote snapshot and merges it if it
 * is not older than the last recorded revision. It then uploads a still-valid pending snapshot
 * from disk or a freshly created one, and records the confirmed revision. All network calls go
 * through request, and one static busy flag keeps exchanges from overlapping.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RescueBridge {
  /**
   * Shared exclusion flag: open claims it with compareAndSet and releases it in a finally block,
   * and beginExchange/endExchange let other callers claim the same flag.
   */
  private static final AtomicBoolean busy = new AtomicBoolean();
  /**
   * A single daemon thread, so it never keeps the process alive; its only job here is to cut off
   * connections that run too long.
   */
  private static final ScheduledExecutorService timer =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "charity-rescue-timeout");
        thread.setDaemon(true);
        return thread;
      });

  /**
   * Inside MainActivity dialogs are built with UiTextDialogBuilder; any other activity gets a
   * plain AlertDialog.Builder.
   */
  private static AlertDialog.Builder builder(Activity activity) {
    return activity instanceof MainActivity
        ? new UiTextDialogBuilder((MainActivity) activity)
        : new AlertDialog.Builder(activity);
  }

  private RescueBridge() {}

  /**
   * Returns true only for the caller that flipped the flag from false to true, and that caller
   * must later call endExchange. False means an exchange is already in progress.
   */
  static boolean beginExchange() {
    return busy.compareAndSet(false, true);
  }

  static void endExchange() {
    busy.set(false);
  }

  static String endpoint(String raw) throws Exception {
    if (raw == null || raw.length() > 2048) {
      throw new IOException("نشانی میزبان معتبر نیست.");
    }
    URI value = new URI(raw);
    if (!"https".equals(value.getScheme()) || value.getHost() == null
        || value.getHost().length() > 253 || value.getHost().indexOf('.') < 0
        || value.getRawUserInfo() != null || value.getRawQuery() != null
        || value.getRawFragment() != null || value.getPort() != -1
        || !value.getRawPath().matches("/[A-Za-z0-9_./-]*")
        || value.getRawPath().contains("..")) {
      throw new IOException("میزبان باید نشانی HTTPS معتبر و بدون پارامتر داشته باشد.");
    }
    if (value.getHost().matches("[0-9.]+") || value.getHost().endsWith(".local")
        || value.getHost().endsWith(".internal")) {
      throw new IOException("نام عمومی میزبان لازم است.");
    }
    return value.toASCIIString();
  }

  /**
   * Without a context, a successful store never records the host as learned.
   */
  static JSONObject request(String endpoint, String action, JSONObject body) throws Exception {
    return request(null, endpoint, action, body);
  }

  static JSONObject request(Context context, String endpoint, String action,
      JSONObject body) throws Exception {
    // The endpoint is re-validated on every call. Because it can carry no query, "?action=" always
    // starts the query string.
    HttpsURLConnection connection = (HttpsURLConnection)
        new URL(endpoint(endpoint) + "?action=" + action).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    // With redirects off, any 3xx reply reaches the non-200 check below and fails.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    // The 16 MiB cap is checked before fixed-length streaming is set, so oversized bodies never
    // open an upload.
    if (bytes.length > 16 * 1024 * 1024) {
      throw new IOException("بستهٔ بازیابی بزرگ‌تر از حد مجاز است.");
    }
    connection.setFixedLengthStreamingMode(bytes.length);
    // This watchdog bounds the whole exchange to 30 seconds by disconnecting, on top of the
    // per-phase connect and read timeouts.
    ScheduledFuture<?> watchdog = timer.schedule(connection::disconnect, 30,
        TimeUnit.SECONDS);
    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
      if (connection.getResponseCode() != 200) {
        throw new IOException("میزبان درخواست را نپذیرفت؛ دادهٔ گوشی حفظ شد.");
      }
      try (InputStream in = connection.getInputStream();
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          // Written as count > limit - size so the sum cannot overflow; the read fails as soon as
          // the total would pass 16 MiB.
          if (count > (16 * 1024 * 1024) - out.size()) {
            throw new IOException("پاسخ بیش از حد مجاز است.");
          }
          out.write(buffer, 0, count);
        }
        JSONObject response = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // The host is learned only when the reply says stored, its hash matches the hash of the
        // sent body, and its revision equals the envelope's revision.
        if (context != null && "store".equals(action)) {
          JSONObject envelope = new JSONObject(body.getString("body"));
          if (Boolean.TRUE.equals(response.opt("stored"))
              && Ledger.hash(body.getString("body")).equals(response.optString("hash"))
              && Ledger.exactLong(response, "revision") == Ledger.exactLong(envelope, "revision")) {
            try {
              AutomaticRescue.learned(context, envelope.getString("network"),
                  endpoint, connection.getHeaderField("X-Union-Replica-Peers"));
            } catch (Exception learningError) {
              // Recording the learned host is best effort; the response is still returned.
            }
          }
        }
        return response;
      }
    } finally {
      // cancel(false) leaves a disconnect that is already running uninterrupted; the connection is
      // disconnected in every case.
      watchdog.cancel(false);
      connection.disconnect();
    }
  }

  /**
   * The name includes a hash of the profile, so each profile keeps its own pending upload.
   */
  private static File pending(Context context, String profile) {
    return new File(context.getFilesDir(), "rescue-outgoing-" + Ledger.hash(profile) + ".json");
  }

  static String exchange(Context context, Ledger ledger, String endpoint) throws Exception {
    // Validating first makes a bad address fail before any state is read or any request is sent.
    endpoint(endpoint);
    String profile = EnrollmentClient.state(context).getString("profile", "");
    if (!EnrollmentLink.uuid(profile)) {
      throw new IOException("این گوشی هنوز عضویت رسمی قابل پشتیبان‌گیری ندارد.");
    }
    SharedPreferences record = context.getSharedPreferences("rescue-backup", Context.MODE_PRIVATE);
    // Defaults to 0, so on the first exchange any remote snapshot, including revision 0, is
    // merged.
    long local = record.getLong("revision." + profile, 0L);
    JSONObject fetch = PersonalRescueSnapshot.readRequest(ledger, profile);
    JSONObject fetched = request(endpoint, "fetch", fetch);
    // The list of accepted field names depends on whether the host reports a snapshot was found.
    EnrollmentLink.fields(fetched, fetched.optBoolean("found", false)
        ? new String[]{"v", "found", "envelope"}
        : new String[]{"v", "found"});
    if (Ledger.exactLong(fetched, "v") != 1L || !(fetched.opt("found") instanceof Boolean)) {
      throw new IOException("پاسخ بازیابی معتبر نیست.");
    }
    int restored = 0;
    long sourceRevision = 0;
    if (fetched.getBoolean("found")) {
      JSONObject remote = fetched.getJSONObject("envelope");
      sourceRevision = Ledger.exactLong(
          PersonalRescueSnapshot.verified(ledger, profile, remote), "revision");
      // Equal revisions still merge: with local 5, a remote revision of 5 or 6 is merged, while 4
      // is skipped. After a merge, local moves up to the remote revision.
      if (sourceRevision >= local) {
        String snapshot = PersonalRescueSnapshot.open(ledger, profile, remote);
        restored = ledger.merge(snapshot);
        local = sourceRevision;
      }
    }

    AtomicFile outgoing = new AtomicFile(pending(context, profile));
    JSONObject request = null;
    // A pending snapshot left by an earlier attempt is reused only if its revision is not below
    // local and its decrypted content equals the current ledger export. In that case a retry
    // resends the same revision; otherwise it is dropped and rebuilt.
    if (outgoing.getBaseFile().exists()) {
      try (InputStream in = outgoing.openRead();
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          if (count > (16 * 1024 * 1024) - out.size()) {
            throw new IOException("Pending rescue bound");
          }
          out.write(buffer, 0, count);
        }
        request = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        long revision = Ledger.exactLong(
            PersonalRescueSnapshot.verified(ledger, profile, request), "revision");
        if (revision < local || !PersonalRescueSnapshot.open(ledger, profile, request).equals(
            ledger.export())) {
          request = null;
        }
      }
    }
    if (request == null) {
      // Stops local + 1 from overflowing.
      if (local == Long.MAX_VALUE) {
        throw new IOException("Rescue revision exhausted");
      }
      // The new snapshot is one past the newest known revision (local 7 gives 8). It is written
      // through AtomicFile so that a failed write, rolled back by failWrite, leaves no partial
      // file.
      request = PersonalRescueSnapshot.create(ledger, profile, local + 1);
      FileOutputStream out = null;
      try {
        out = outgoing.startWrite();
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        outgoing.finishWrite(out);
      } catch (Exception error) {
        if (out != null) {
          outgoing.failWrite(out);
        }
        throw error;
      }
    }
    // The revision is read back from the verified request, so a reused file and a new one are
    // checked the same way.
    long outgoingRevision = Ledger.exactLong(
        PersonalRescueSnapshot.verified(ledger, profile, request), "revision");
    final JSONObject finalRequest = request;
    JSONObject stored = request(context, endpoint, "store", finalRequest);
    EnrollmentLink.fields(stored, "v", "stored", "hash", "revision");
    // The store counts as done only if the reply has version 1, stored true, the body hash, and
    // the exact uploaded revision.
    if (Ledger.exactLong(stored, "v") != 1L || !Boolean.TRUE.equals(stored.opt("stored"))
        || !Ledger.hash(finalRequest.getString("body")).equals(stored.getString("hash"))
        || Ledger.exactLong(stored, "revision") != outgoingRevision) {
      throw new IOException("تأیید ذخیره معتبر نیست؛ نسخهٔ گوشی حفظ شد.");
    }
    // commit() is synchronous and reports failure, so the revision is never treated as saved when
    // the write did not happen.
    if (!record.edit().putLong("revision." + profile, outgoingRevision)
        .putLong("lastBackup", System.currentTimeMillis()).commit()) {
      throw new IOException("وضعیت پشتیبان ذخیره نشد؛ داده‌ها حفظ شدند.");
    }
    // The recorded success carries the hash of the plaintext snapshot that was uploaded.
    AutomaticRescue.successful(context, profile, endpoint,
        Ledger.hash(PersonalRescueSnapshot.open(ledger, profile, request)));
    // The restored count appears only when the merge added at least one record.
    return "نسخهٔ رمزگذاری‌شدهٔ سوابق این گوشی منتقل شد"
        + (restored > 0 ? "؛ " + restored + " سابقه بازیابی شد." : ".")
        + " این عملیات، احیای کامل شبکه نیست.";
  }

  static void open(Activity activity, Ledger ledger, String raw) throws Exception {
    String endpoint = endpoint(raw);
    // A missing profile triggers enrollment set-up before the dialog, since exchange later
    // requires a profile.
    if (EnrollmentClient.state(activity).getString("profile", "").isEmpty()) {
      PeerEnrollment.initialize(activity);
    }
    builder(activity)
        .setTitle(ArabicText.text("مسیر تازهٔ ارتباط و نسخهٔ نجات"))
        .setMessage(ArabicText.text("با ادامه، نشانی به‌عنوان مسیر پیشنهادی ذخیره می‌شود و هنگام ارتباط بلوتوثی به گوشی‌های نزدیک می‌رسد. انتقال، آفلاین هم ممکن است؛ بررسی میزبان و ارتباط با آن به اینترنت نیاز دارد. این نشانی اختیار مدیریت یا تغییر آمار ایجاد نمی‌کند. احیای کامل شبکه هنوز تأیید نشده است.\n\n" + endpoint))
        .setNegativeButton(ArabicText.text("انصراف"), null)
        .setPositiveButton(ArabicText.text("ذخیرهٔ مسیر و ادامه"), (dialog, which) -> {
          try {
            // The route is saved before any network check. If saving fails, its message is shown
            // and nothing else runs.
            RecoveryRoutes.advertise(activity, ledger, endpoint, System.currentTimeMillis());
          } catch (Exception error) {
            builder(activity).setMessage(ArabicText.text(error.getMessage()))
                .setPositiveButton(ArabicText.text("باشه"), null).show();
            return;
          }
          // Offline, the address stays stored for Bluetooth relay. The Bluetooth button opens the
          // dashboard only inside MainActivity.
          if (!SyncEngine.hasInternet(activity)) {
            builder(activity)
                .setMessage(ArabicText.text("نشانی روی گوشی ذخیره شد و برای انتقال بلوتوثی آماده است. بررسی اینترنتی میزبان بعد از اتصال انجام می‌شود."))
                .setPositiveButton(ArabicText.text("ارتباط بلوتوث"), (dialog2, which2) -> {
                  if (activity instanceof MainActivity) {
                    BluetoothDashboard.open((MainActivity) activity);
                  }
                })
                .setNegativeButton(ArabicText.text("بستن"), null).show();
            return;
          }
          // A second tap while an exchange runs is ignored without any message.
          if (!busy.compareAndSet(false, true)) {
            return;
          }
          ProgressDialog progress = new ProgressDialog(activity);
          progress.setMessage(ArabicText.text("در حال انتقال امن نسخهٔ گوشی…"));
          progress.setCancelable(false);
          progress.show();
          // The exchange runs off the UI thread. busy is released in finally before the result is
          // posted back, and the result dialog appears only if the activity is not finishing.
          new Thread(() -> {
            String message;
            try {
              message = exchange(activity.getApplicationContext(), ledger, endpoint);
            } catch (Exception error) {
              // Any failure becomes a message that carries the exception text instead of
              // propagating off this thread.
              message = "انتقال کامل نشد؛ همهٔ داده‌ها روی گوشی حفظ شدند.\n" + error.getMessage();
            } finally {
              busy.set(false);
            }
            String result = message;
            activity.runOnUiThread(() -> {
              if (!activity.isFinishing()) {
                progress.dismiss();
                new AlertDialog.Builder(activity)
                    .setTitle(ArabicText.text("نتیجهٔ نسخهٔ نجات"))
                    .setMessage(ArabicText.text(result))
                    .setPositiveButton(ArabicText.text("باشه"), null)
                    .show();
              }
            });
          }, "charity-owner-rescue").start();
        }).show();
  }

  static void prompt(Activity activity, Ledger ledger) {
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_URI);
    ArabicText.setHint(field, "https://your-site.example/shared-host/index.php");
    field.setTextDirection(View.TEXT_DIRECTION_LTR);
    // Disabling state saving keeps the typed address out of the view's saved instance state.
    field.setSaveEnabled(false);
    builder(activity)
        .setTitle(ArabicText.text("معرفی میزبان تازه"))
        .setMessage(ArabicText.text("نشانی HTTPS میزبان سازگار را وارد کنید. رمز هاست یا مدیر لازم نیست. نشانی برای بازپخش بلوتوثی ذخیره می‌شود؛ بررسی و انتقال اینترنتی پس از اتصال انجام می‌شود."))
        .setView(field)
        .setNegativeButton(ArabicText.text("انصراف"), null)
        .setPositiveButton(ArabicText.text("ادامه"),
            (dialog, which) -> {
              try {
                // Surrounding whitespace is trimmed, and validation errors from open appear as a
                // plain alert.
                open(activity, ledger, field.getText().toString().trim());
              } catch (Exception error) {
                new AlertDialog.Builder(activity).setMessage(ArabicText.text(error.getMessage()))
                    .setPositiveButton(ArabicText.text("باشه"), null).show();
              }
            }).show();
  }
}
