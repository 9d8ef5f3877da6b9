/*
 * Exchanges readiness-choice proofs with each relay route, sending local proofs and storing the
 * ones each route returns, page by page. A SQLite database holds every route's cursor and
 * acknowledged ids. start allows one background thread at a time through busy and throttles
 * attempts with the "attempt" preference in its own preference file. run walks a sampled route
 * list inside time budgets and calls page up to four times per route. page posts a bounded batch
 * through request with version 2, requires every sent proof to be acknowledged exactly once,
 * stores the proofs received, and moves the cursor inside one transaction.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadinessSync242 {
  /**
   * Held from compareAndSet in start until the thread's finally block, so at most one sync thread
   * runs here. An exception still releases it.
   */
  private static final AtomicBoolean busy = new AtomicBoolean();

  static void request(Context context) { request(context, false); }

  static void request(Context context, boolean ignoreThrottle) {
    start(context, ignoreThrottle, new BoundedHttps.CancelToken(), null);
  }

  static boolean start(Context context, boolean ignoreThrottle, BoundedHttps.CancelToken token,
      Runnable finished) {
    // Returns false without a thread, and without calling finished, for a legacy preview context,
    // disabled participation, or when busy is already held.
    if (context instanceof Ledger.LegacyPreviewContext
        || !IndividualParticipation.enabled(context) || !busy.compareAndSet(false, true)) return false;
    // The thread holds the application context rather than the caller's context.
    Context application = context.getApplicationContext();
    Thread thread = new Thread(() -> {
      try {
          SharedPreferences preferences =
              application.getSharedPreferences("individual-readiness-choice-sync-v2", Context.MODE_PRIVATE);
          long now = System.currentTimeMillis();
        // Skips a run when the previous attempt is under 20 seconds old. For example, attempt
        // 50_000 and now 69_999 is skipped, while 70_000 runs. An attempt stored in the future
        // never blocks, because of the now >= attempt test. finally still runs after this return.
        if (token.cancelled || !SyncEngine.hasInternet(application)
            || (!ignoreThrottle && now >= preferences.getLong("attempt", 0L)
                && now - preferences.getLong("attempt", 0L) < 20_000L)) return;
        // The attempt is committed before contacting any relay. If it cannot be saved, the cycle
        // is skipped.
        if (!preferences.edit().putLong("attempt", now).commit()) return;
        run(application, Ledger.active(application), token);
      } catch (Exception ignored) {
        // Unless cancelled, any exception from the run becomes a lastFailure timestamp and is
        // otherwise dropped.
        if (!token.cancelled) application.getSharedPreferences(
            "individual-readiness-choice-sync-v2", Context.MODE_PRIVATE).edit()
            .putLong("lastFailure", System.currentTimeMillis()).apply();
      } finally { busy.set(false); if (finished != null) finished.run(); }
    }, "readiness-choice-sync242");
    thread.setDaemon(true);
    thread.start();
    return true;
  }

  /**
   * Bodies above 262_144 UTF-8 bytes are refused before sending. acceptedEndpoint collects the
   * endpoint reported by the client for AutomaticRescue.learned.
   */
  static JSONObject request(String route, JSONObject body, long deadline, BoundedHttps.CancelToken token,
      Consumer<String> acceptedEndpoint) throws Exception {
    if (body.toString().getBytes(StandardCharsets.UTF_8).length > 262_144) throw new IOException("Readiness request bound");
    return new IndividualInvitations.Live(acceptedEndpoint).request(
        RescueBridge.endpoint(route) + "?action=readiness-choice-sync-v2", "POST", body, deadline, token, null);
  }

  /**
   * True means this route needs another page: the server has more, or local proofs are still
   * unsent under the new store id.
   */
  static boolean page(Context context, String route, long deadline, BoundedHttps.CancelToken token)
      throws Exception {
    IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
    // Used as is when the route has no stored cursor row.
    JSONObject cursor = Ledger.obj("storeId", "", "offset", 0);
    Set<String> sentIds = new HashSet<>();
    try (SQLiteDatabase db = ReadinessStore242.database(context)) {
      try (Cursor row = db.rawQuery("SELECT store,offset FROM routes WHERE route=?",
          new String[] {route})) {
        if (row.moveToFirst()) cursor = Ledger.obj("storeId", row.getString(0), "offset", row.getLong(1));
      }
      // These ids were already acknowledged by this route under the current store id and are left
      // out of the batch.
      try (Cursor row = db.rawQuery(
          "SELECT id FROM sent WHERE route=? AND store=?",
          new String[] {route, cursor.getString("storeId")})) {
        while (row.moveToNext()) sentIds.add(row.getString(0));
      }
    }
    JSONArray proofs = new JSONArray();
    Set<String> batch = new HashSet<>();
    // 4096 bytes are kept for the envelope. The batch ends at 32 proofs or at the first proof that
    // would exceed 122_880 in total. For example, 4096 plus a 119_000-byte proof is 123_096, which
    // ends the batch there, and later smaller proofs are not tried.
    int structuralBytes = 4096;
    for (JSONObject proof : ReadinessStore242.all(context)) {
      // The id is the hash of the proof's body. The sent table and the accepted list compare
      // against this id.
      String proofId = Ledger.hash(proof.getString("body"));
      if (sentIds.contains(proofId)) continue;
      int proofBytes = proof.toString().getBytes(StandardCharsets.UTF_8).length;
      if (proofs.length() >= 32 || structuralBytes + proofBytes > 122_880) break;
      structuralBytes += proofBytes;
      proofs.put(proof);
      batch.add(proofId);
    }
    AtomicReference<String> acceptedRoute = new AtomicReference<>();
    JSONObject response = request(route, Ledger.obj("v", 2, "policy", authority.policy,
        "proofs", proofs, "cursor", cursor), deadline, token, acceptedRoute::set);
    // Replies above 131_072 bytes are rejected before parsing their fields.
    if (response.toString().getBytes(StandardCharsets.UTF_8).length > 131_072) throw new IOException("Readiness reply bound");
    EnrollmentLink.fields(response, "v", "storeId", "accepted", "proofs", "cursor", "more");
    JSONObject nextCursor =
        response.getJSONObject("cursor");
    EnrollmentLink.fields(nextCursor, "storeId", "offset");
    // The new store key comes from the top-level storeId, and the offset from the nested cursor.
    String next = response.getString("storeId");
    long nextOffset = Ledger.exactLong(nextCursor, "offset");
    JSONArray received = response.getJSONArray("proofs");
    JSONArray accepted = response.getJSONArray("accepted");
    // Only version 2 passes. more must be a JSON boolean rather than a string that getBoolean
    // would coerce.
    if (Ledger.exactLong(response, "v") != 2
        || !(response.opt("more") instanceof Boolean)) throw new IOException(
            "Readiness page shape invalid");
    IndividualSyncState.pageCursor(next, cursor.getString("storeId"),
        cursor.getLong("offset"), nextCursor.getString("storeId"),
        nextOffset, received.length(), response.getBoolean("more"),
        accepted.length());
    Set<String> acknowledgement = new HashSet<>();
    // An id outside the batch, or one listed twice, aborts the page before any local write.
    for (int index = 0; index < accepted.length(); index++) {
      if (!batch.contains(accepted.getString(index))
          || !acknowledgement.add(accepted.getString(index))) {
        throw new IOException("Unmatched readiness acknowledgement");
      }
    }
    // A partial acknowledgement leaves the cursor unchanged, so the unacknowledged proofs are
    // offered again.
    if (!acknowledgement.equals(batch)) {
      throw new IOException("Incomplete readiness acknowledgement");
    }
    List<JSONObject> received242 = new ArrayList<>();
    for (int index = 0; index < received.length(); index++) {
      JSONObject proof = received.getJSONObject(index);
      // All incoming proofs pass ReadinessProtocol242.proof before storage. One throw drops the
      // page.
      ReadinessProtocol242.proof(proof, authority, System.currentTimeMillis());
      received242.add(proof);
    }
    int inserted = ReadinessStore242.add(context, received242);
    try (SQLiteDatabase db = ReadinessStore242.database(context)) {
      db.beginTransaction();
      try {
        // A new store id clears this route's old sent rows, so every local proof becomes unsent
        // against the new store.
        if (!next.equals(cursor.getString("storeId")))
          db.delete("sent", "route=?", new String[] {route});
        for (String id : acknowledgement)
          db.execSQL("INSERT OR IGNORE INTO sent VALUES(?,?,?)",
              new Object[] {route, next, id});
        // The cursor and the acknowledgements commit together or not at all.
        db.execSQL("INSERT OR REPLACE INTO routes VALUES(?,?,?)",
            new Object[] {route, next, nextOffset});
        db.setTransactionSuccessful();
      } finally { db.endTransaction(); }
    }
    try {
      // Errors here are ignored, so they cannot undo a page that is already committed.
      AutomaticRescue.learned(context, authority.profile, route, acceptedRoute.get());
    } catch (Exception ignored) {}
    context.getSharedPreferences("individual-readiness-choice-sync-v2",
        Context.MODE_PRIVATE).edit().putString("lastHost", route).apply();
    if (inserted > 0) PeerSync.changed(context, Ledger.active(context));
    boolean localPending;
    // True if some local proof has no sent row for this route and store. For example, 40 unsent
    // proofs with a batch limit of 32 leave 8, so this is true.
    try (SQLiteDatabase db = ReadinessStore242.database(context);
        Cursor row = db.rawQuery("SELECT EXISTS(SELECT 1 FROM proofs p WHERE NOT EXISTS(SELECT 1 FROM sent s WHERE s.route=? AND s.store=? AND s.id=p.id))",
            new String[] {route, next})) {
      row.moveToFirst();
      localPending = row.getInt(0) != 0;
    }
    return response.getBoolean("more") || localPending;
  }

  static void run(Context context, Ledger ledger) throws Exception {
    run(context, ledger, new BoundedHttps.CancelToken());
  }

  /**
   * With no known route it throws, and start stamps lastFailure.
   */
  static void run(Context context, Ledger ledger, BoundedHttps.CancelToken token) throws Exception {
    ReadinessStore242.initialize(context);
    long now = System.currentTimeMillis();
    List<String> authoritativeRoutes = IndividualSync.routes(context, ledger);
    if (authoritativeRoutes.isEmpty()) throw new IOException("No readiness relay known");
    SharedPreferences preferences =
        context.getSharedPreferences("individual-readiness-choice-sync-v2", Context.MODE_PRIVATE);
    RelayRouteCache.Sample sample = RelayRouteCache.sample(authoritativeRoutes,
        preferences.getString("lastHost", ""),
        preferences.getInt("routeCursor", 0));
    IndividualSyncState.Cycle cycle = new IndividualSyncState.Cycle(
        preferences.getStringSet("pendingRoutes", Collections.emptySet()),
        authoritativeRoutes);
    // Each route gets at most 4 pages and 18 s, both inside a shared 60 s budget for the whole
    // cycle.
    long routeSetDeadline = System.currentTimeMillis() + 60_000L;
    for (int index = 0; index < sample.routes.size() && !token.cancelled
        && System.currentTimeMillis() < routeSetDeadline; index++) {
      String route = sample.routes.get(index);
      // The rotation position is stored before contacting the route, so the next cycle continues
      // after it if this one stops.
      preferences.edit().putInt("routeCursor", sample.cursorAfter.get(index)).apply();
      long routeDeadline = Math.min(routeSetDeadline, System.currentTimeMillis() + 18_000L);
      for (int page = 0; page < 4 && !token.cancelled
          && System.currentTimeMillis() < routeDeadline; page++) {
        try {
          boolean more = page(context, route, routeDeadline, token);
          cycle.received(route, more);
          if (!more) break;
        } catch (Exception producedByFailedRoute) {
          if (!token.cancelled) preferences
              .edit()
              .putLong("failure." + Ledger.hash(route), System.currentTimeMillis())
              .apply();
          break;
        }
      }
    }
    // A cancelled run leaves all result preferences as they were.
    if (token.cancelled) return;
    if (!preferences.edit()
        .putStringSet("pendingRoutes", cycle.pending)
        .putBoolean("pending", cycle.pending())
        .commit()) {
      throw new IOException("Readiness progress not retained");
    }
    // Pending routes are already committed at this point, so progress survives when no relay
    // completed.
    if (!cycle.contacted) {
      throw new IOException(
          "Readiness proofs retained; no supporting relay completed");
    }
    // lastContact is set and lastFailure cleared once any route completed. lastSuccess, taken from
    // the cycle's start time, is added only when the cycle drained.
    SharedPreferences.Editor settled = preferences.edit()
        .putLong("lastContact", System.currentTimeMillis())
        .remove("lastFailure");
    if (cycle.drained) {
      settled.putLong("lastSuccess", now).putBoolean("everSupported", true);
    }
    if (!settled.commit()) throw new IOException("Readiness result not retained");
    PeerSync.changed(context, ledger);
  }

}
