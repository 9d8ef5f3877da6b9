/*
 * Builds and receives Bluetooth pages of stored version 1 readiness proofs. offer walks the stored
 * list from a persisted cursor, so successive pages rotate through the proofs instead of resending
 * the same first ones. accept bounds-checks an incoming page and hands its proofs to the store.
 * Peer sync and readiness sync are notified only when the store reports something added.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Bluetooth pages of already-authored readiness proofs. Page size and
// proof count are capped and the receiver accepts only the current policy.
final class ReadinessRelay241 {
  private ReadinessRelay241() {
  }

  static JSONObject offer(Context c) throws Exception {
    if (!IndividualParticipation.enabled(c)) return null;
    List<JSONObject> all = ReadinessStore241.all(c);
    if (all.isEmpty()) return null;
    SharedPreferences sp = c.getSharedPreferences("readiness-bluetooth241", Context.MODE_PRIVATE);
    // floorMod keeps a stale or negative cursor in range after the list has shrunk.
    int start = Math.floorMod(sp.getInt("offerCursor", 0), all.size());
    JSONArray proofs = new JSONArray();
    // reserve starts at 1024 bytes for the page wrapper. With 30000-byte proofs, the first brings
    // it to 31024 and the second to 61024; the third would reach 91024, so the page stops there.
    int reserve = 1024, cursor = start;
    for (int i = 0; i < all.size() && proofs.length() < 16; i++) {
      int index = (start + i) % all.size();
      JSONObject p = all.get(index);
      int size = p.toString().getBytes(StandardCharsets.UTF_8).length;
      // A proof over 62464 bytes never fits any page. It is skipped, but the cursor still moves
      // past it so rotation cannot stall.
      if (size + 1024 <= 63488) {
        // The break leaves the cursor on this proof, so it leads the next offer.
        if (reserve + size > 63488) break;
        reserve += size;
        proofs.put(p);
      }
      cursor = (index + 1) % all.size();
    }
    if (proofs.length() == 0) return null;
    // The cursor is saved only when a page was actually produced.
    sp.edit().putInt("offerCursor", cursor).apply();
    return Ledger.obj("v", 1, "kind", "readiness-proofs",
        "envelope", Ledger.obj("policy", IndividualParticipation.authority(c).policyId, "proofs", proofs));
  }

  static boolean accept(Context c, JSONObject page) throws Exception {
    EnrollmentLink.fields(page, "policy", "proofs");
    if (!IndividualParticipation.authority(c).policyId.equals(page.getString("policy"))) {
      throw new IOException("Different readiness Bluetooth policy");
    }
    JSONArray proofs = page.getJSONArray("proofs");
    // Besides the 1 to 16 proof count, the whole serialized page must stay within 64512 bytes.
    if (proofs.length() < 1 || proofs.length() > 16 ||
        page.toString().getBytes(StandardCharsets.UTF_8).length > 64512) {
      throw new IOException("Readiness Bluetooth page bound");
    }
    List<JSONObject> values = new ArrayList<>();
    for (int i = 0; i < proofs.length(); i++) values.add(proofs.getJSONObject(i));
    boolean changed = ReadinessStore241.add(c, values) > 0;
    if (changed) {
      PeerSync.changed(c, Ledger.active(c));
      ReadinessSync241.request(c);
    }
    return changed;
  }
}
