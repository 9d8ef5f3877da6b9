/*
 * Exchanges pages of individual participation proofs over Bluetooth: offer builds a page of stored
 * proofs for a peer, and accept checks a received page against the local policy before storing it.
 * A saved cursor rotates which proof starts each page, so repeated offers cycle through the whole
 * store.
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

final class IndividualRelay {

    /**
     * Returns null when participation is off, nothing is stored or no proof fits. Starting at the
     * cursor, it takes up to 16 proofs while the page stays within 63488 bytes, with 1024 bytes
     * reserved for the wrapper. A proof too large even alone is passed over and the cursor moves
     * past it. A proof that fits alone but not in this page ends it and starts the next one. E.g.
     * 5 proofs and a stored cursor of 7 start at index 2.
     */
    static JSONObject offer(Context context) throws Exception {
        if (!IndividualParticipation.enabled(context)) return null;
        List<JSONObject> proofs = IndividualParticipation.all(context);
        if (proofs.isEmpty()) return null;
        SharedPreferences preferences =
                context.getSharedPreferences("individual-bluetooth", Context.MODE_PRIVATE);
        int start = Math.floorMod(preferences.getInt("offerCursor", 0),
                proofs.size());
        JSONArray selected = new JSONArray();
        int bytes = 1024;
        int next = start;
        for (int offset = 0; offset < proofs.size()
                && selected.length() < 16; offset++) {
            int index = (start + offset) % proofs.size();
            JSONObject proof = proofs.get(index);
            int proofBytes = proof.toString().getBytes(StandardCharsets.UTF_8).length;
            if (proofBytes + 1024 > 63488) {
                next = (index + 1) % proofs.size();
                continue;
            }
            if (bytes + proofBytes > 63488) break;
            selected.put(proof);
            bytes += proofBytes;
            next = (index + 1) % proofs.size();
        }
        if (selected.length() == 0) return null;
        // The cursor is saved only when a page is produced.
        preferences.edit().putInt("offerCursor", next).apply();
        return Ledger.obj("v", 1, "kind", "individual-proofs",
                "envelope", Ledger.obj(
                        "policy", IndividualParticipation.authority(context).policyId,
                        "proofs", selected));
    }

    /**
     * Rejects a page for another policy, with no proofs or more than 16, or over 63 KiB. Peer and
     * individual sync are triggered only when at least one proof was newly added, and the return
     * value reports whether that happened.
     */
    static boolean accept(Context context, JSONObject offer) throws Exception {
        EnrollmentLink.fields(offer, "policy", "proofs");
        if (!IndividualParticipation.authority(context).policyId
                .equals(offer.getString("policy"))) {
            throw new IOException("Different individual Bluetooth policy");
        }
        JSONArray proofs = offer.getJSONArray("proofs");
        if (proofs.length() < 1 || proofs.length() > 16
                || offer.toString().getBytes(StandardCharsets.UTF_8).length
                > 63 * 1024) {
            throw new IOException("Individual Bluetooth page bound");
        }
        List<JSONObject> items = new ArrayList<>();
        for (int index = 0; index < proofs.length(); index++) {
            items.add(proofs.getJSONObject(index));
        }
        int added = IndividualParticipation.add(context, items);
        boolean changed = added > 0;
        if (changed) {
            PeerSync.changed(context, Ledger.active(context));
            IndividualSync.request(context);
        }
        return changed;
    }
}
