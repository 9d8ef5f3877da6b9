/*
 * Pages version 2 readiness choices over Bluetooth the same way the version 1 relay pages proofs.
 * It uses its own preferences file, cursor and page kind, so the two rotations never share
 * position. Accepted choices go to ReadinessStore242, and a change triggers ReadinessSync242.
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

final class ReadinessRelay242 {
  private ReadinessRelay242() {
  }

  static JSONObject offer(Context c) throws Exception {
    if (!IndividualParticipation.enabled(c)) return null;
    List<JSONObject> all = ReadinessStore242.all(c);
    if (all.isEmpty()) return null;
    SharedPreferences sp = c.getSharedPreferences(
        "readiness-choice-bluetooth242", Context.MODE_PRIVATE);
    // Reducing the cursor modulo the current list size keeps a stored value valid after the list
    // has shrunk.
    int start = Math.floorMod(sp.getInt("offerCursor", 0), all.size());
    JSONArray proofs = new JSONArray();
    // 1024 bytes are reserved for the wrapper, and proofs are added until sixteen are taken or the
    // total would pass 63488.
    int reserve = 1024, cursor = start;
    for (int i = 0; i < all.size() && proofs.length() < 16; i++) {
      int index = (start + i) % all.size();
      JSONObject p = all.get(index);
      int size = p.toString().getBytes(StandardCharsets.UTF_8).length;
      if (size + 1024 <= 65536) {
        if (reserve + size > 63488) break;
        reserve += size;
        proofs.put(p);
      }
      cursor = (index + 1) % all.size();
    }
    if (proofs.length() == 0) return null;
    // The cursor is only advanced when a non-empty page is returned.
    sp.edit().putInt("offerCursor", cursor).apply();
    return Ledger.obj("v", 1, "kind", "readiness-choice-proofs-v2",
        "envelope", Ledger.obj("policy",
        IndividualParticipation.authority(c).policyId, "proofs", proofs));
  }

  static boolean accept(Context c, JSONObject page) throws Exception {
    EnrollmentLink.fields(page, "policy", "proofs");
    // A page from another policy is rejected before its proofs are read.
    if (!IndividualParticipation.authority(c).policyId.equals(page.getString("policy"))) {
      throw new IOException("Different readiness Bluetooth policy");
    }
    JSONArray proofs = page.getJSONArray("proofs");
    if (proofs.length() < 1 || proofs.length() > 16 ||
        page.toString().getBytes(StandardCharsets.UTF_8).length > 64512) {
      throw new IOException("Readiness Bluetooth page bound");
    }
    List<JSONObject> values = new ArrayList<>();
    for (int i = 0; i < proofs.length(); i++) values.add(proofs.getJSONObject(i));
    // Only an addition reported by the store counts as a change; a page holding only already
    // stored choices returns false and triggers no sync.
    boolean changed = ReadinessStore242.add(c, values) > 0;
    if (changed) {
      PeerSync.changed(c, Ledger.active(c));
      ReadinessSync242.request(c);
    }
    return changed;
  }
}
