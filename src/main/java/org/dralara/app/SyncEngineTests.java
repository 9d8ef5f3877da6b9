/*
 * Exercises the sync pipeline in one run method that throws AssertionError at the first broken
 * expectation and otherwise returns a pass summary. It first drains a 70-record ledger through
 * SyncEngine.outgoing, feeding each chunk's body hashes back as the acknowledged set, and checks
 * count limits, byte limits and the packet signature. It then probes byte-based splitting with
 * oversized events and with an event at the exact limit. The last part calls recordDelivery,
 * validateDelivery and exclusions on one SharedPreferences file in a fixed order, because each
 * later check depends on the cursor offset stored by the first recordDelivery call.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncEngineTests {
  public static String run(Context context) throws Exception {
    // Each scenario passes a fresh random UUID to PilotTests.isolated, so each ledger gets its own
    // name.
    Ledger ledger = new Ledger(PilotTests.isolated(context, java.util.UUID.randomUUID().toString(), "chunk"));
    for (int i = 0; i < 70; i++) ledger.add("test", "test-group", 0, Ledger.obj("index", i));
    Set<String> acknowledged = new HashSet<>();
    int deliveredBatches = 0;
    int deliveredRecords = 0;
    // The loop runs until outgoing returns an empty array, and each delivered event is
    // acknowledged by the hash of its body. Seventy records at up to 32 per chunk need at least
    // three chunks (32 + 32 + 6), which the check after the loop demands.
    while (true) {
      JSONArray chunk = SyncEngine.outgoing(ledger, acknowledged);
      if (chunk.length() == 0) break;
      if (chunk.length() > 32) throw new AssertionError("Chunk count limit");
      JSONObject packet = SyncEngine.signed(ledger, Ledger.obj("v", 2, "events", chunk));
      // The whole signed packet, not just the chunk, must stay within 65,536 bytes of UTF-8.
      if (packet.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) throw new AssertionError("Packet size limit");
      // Verification rebuilds the EC public key from the packet's X.509 "key" field, decoded with
      // Ledger.un64, and checks "signature" against the exact UTF-8 bytes of the "body" string, so
      // the body must be signed exactly as sent.
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Ledger.un64(packet.getString("key")))));
      verifier.update(packet.getString("body").getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(Ledger.un64(packet.getString("signature")))) throw new AssertionError("Request signature");
      for (int i = 0; i < chunk.length(); i++) {
        // Set.add returns false for a hash already present, so any event offered again after its
        // acknowledgement fails here.
        if (!acknowledged.add(Ledger.hash(chunk.getJSONObject(i).getString("body")))) throw new AssertionError("Repeated acknowledged event");
        deliveredRecords++;
      }
      deliveredBatches++;
    }
    if (deliveredRecords != 70 || deliveredBatches < 3) throw new AssertionError("Resume all records across chunks");
    // An empty acknowledged set, as a new store would present, must again yield a full chunk of
    // 32, which shows that acknowledgement leaves records in the ledger; the reload below confirms
    // that all 70 remain.
    if (SyncEngine.outgoing(ledger, java.util.Collections.emptySet()).length() != 32) throw new AssertionError("New store resends phone-held records");
    Ledger reloaded = new Ledger(ledger.context);
    if (new JSONArray(reloaded.export()).length() != 70) throw new AssertionError("Records survive acknowledgement");

    // The two text payloads total 65,000 characters before any event encoding, so they cannot
    // share a 64 KiB chunk. Outgoing must return one of them alone and, once that one's hash is
    // acknowledged, the other.
    Ledger encodedAwareLedger = new Ledger(PilotTests.isolated(context, java.util.UUID.randomUUID().toString(), "large-chunk"));
    encodedAwareLedger.add("test", "test-group", 0, Ledger.obj("text", new String(new char[60000]).replace('\0', 'x')));
    encodedAwareLedger.add("test", "test-group", 0, Ledger.obj("text", new String(new char[5000]).replace('\0', 'y')));
    JSONArray encodedAwareChunk = SyncEngine.outgoing(encodedAwareLedger, java.util.Collections.emptySet());
    if (encodedAwareChunk.length() != 1
        || encodedAwareChunk.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
      throw new AssertionError("Large valid event fits a bounded chunk");
    }
    Set<String> oneEventAcknowledged = new HashSet<>();
    oneEventAcknowledged.add(Ledger.hash(encodedAwareChunk.getJSONObject(0).getString("body")));
    if (SyncEngine.outgoing(encodedAwareLedger, oneEventAcknowledged).length() != 1) {
      throw new AssertionError("Byte split resumes after a large event");
    }

    Ledger exactLedger = new Ledger(PilotTests.isolated(context, java.util.UUID.randomUUID().toString(), "exact-boundary"));
    JSONObject exactEvent = Ledger.obj("body", "", "key", "k", "signature", "s");
    // The skeleton with body "", key "k" and signature "s" encodes to 37 bytes in any key order.
    // That leaves 65,536 - 2 - 37 = 65,497 single-byte 'z' characters, which need no JSON
    // escaping.
    int exactOverhead = exactEvent.toString().getBytes(StandardCharsets.UTF_8).length;
    // Two bytes are left for the enclosing array brackets.
    int exactBodyBytes = 64 * 1024 - 2 - exactOverhead;
    exactEvent.put("body", new String(new char[exactBodyBytes]).replace('\0', 'z'));
    // The event goes straight into the events map under its body hash, bypassing add, so its
    // fields are exactly the ones measured. The one-element array must then be exactly 65,536
    // bytes, which shows the limit is inclusive.
    exactLedger.events.put(Ledger.hash(exactEvent.getString("body")), exactEvent);
    JSONArray exactChunk = SyncEngine.outgoing(exactLedger, java.util.Collections.emptySet());
    if (exactChunk.toString().getBytes(StandardCharsets.UTF_8).length != 64 * 1024) {
      throw new AssertionError("Array overhead at exact byte limit");
    }

    SharedPreferences prefs = ledger.context.getSharedPreferences("delivery-test", Context.MODE_PRIVATE);
    // Clearing the file first keeps offset and acked values from earlier runs out of the checks
    // below.
    prefs.edit().clear().commit();
    JSONArray responseEvents = new JSONArray();
    responseEvents.put(new JSONArray(ledger.export()).getJSONObject(0));
    responseEvents.put(new JSONArray(ledger.export()).getJSONObject(1));
    String acceptedHash = Ledger.hash(responseEvents.getJSONObject(0).getString("body"));
    String deferredHash = Ledger.hash(responseEvents.getJSONObject(1).getString("body"));
    JSONObject mismatchedAcknowledgement = Ledger.obj(
        "storeId", "store-a",
        "cursor", Ledger.obj("storeId", "store-a", "offset", 1),
        "ack", new JSONArray().put(acceptedHash),
        "rejected", new JSONArray().put(Ledger.obj(
            "hash", deferredHash,
            "reason", "unregistered-author")));
    // This first recording acknowledges one hash and rejects the other as coming from an
    // unregistered author, and it stores cursor offset 1, which every later check relies on.
    SyncEngine.recordDelivery(prefs, responseEvents, mismatchedAcknowledgement, 0L);
    JSONObject incompleteResponse = Ledger.obj(
        "storeId", "store-a",
        "cursor", Ledger.obj("storeId", "store-a", "offset", 2),
        "ack", new JSONArray().put(acceptedHash));
    // This response moves the offset to 2 but acknowledges only the accepted hash, leaving the
    // deferred hash unaccounted for. validateDelivery must throw, and the stored offset must stay
    // at 1.
    boolean incompleteRejected = false;
    try {
      SyncEngine.validateDelivery(prefs, responseEvents, incompleteResponse, 0L);
    } catch (Exception ignored) {
      incompleteRejected = true;
    }
    if (!incompleteRejected || prefs.getLong("offset", 0L) != 1L) {
      throw new AssertionError("Incomplete response must fail before cursor or ledger import");
    }
    // Even a complete response must leave the stored offset and the acked set unchanged when given
    // to validateDelivery, so validation can run before anything is committed.
    SyncEngine.validateDelivery(prefs, responseEvents, Ledger.obj(
        "storeId", "store-a",
        "cursor", Ledger.obj("storeId", "store-a", "offset", 2),
        "ack", new JSONArray().put(acceptedHash).put(deferredHash)), 0L);
    if (prefs.getLong("offset", 0L) != 1L
        || prefs.getStringSet("acked", java.util.Collections.emptySet()).contains(deferredHash)) {
      throw new AssertionError("Preflight must not mutate durable delivery state");
    }
    // With argument 0 both hashes are excluded, yet 68 eligible records remain, so outgoing must
    // still fill a 32-event chunk. With argument 1 only the rejected hash drops out of the
    // exclusions.
    Set<String> deferredExclusions = SyncEngine.exclusions(prefs, 0L);
    if (!deferredExclusions.contains(acceptedHash)
        || !deferredExclusions.contains(deferredHash)
        || SyncEngine.outgoing(ledger, deferredExclusions).length() != 32) {
      throw new AssertionError("Unknown author does not block later records");
    }
    if (SyncEngine.exclusions(prefs, 1L).contains(deferredHash)
        || !SyncEngine.exclusions(prefs, 1L).contains(acceptedHash)) {
      throw new AssertionError("Unknown author retries next burst while accepted records stay acknowledged");
    }
    if (new JSONArray(new Ledger(ledger.context).export()).length() != 70) throw new AssertionError("Deferred author remains durable on phone");

    JSONObject unrelatedAcknowledgement = Ledger.obj(
        "storeId", "store-a",
        "cursor", Ledger.obj("storeId", "store-a", "offset", 2),
        "ack", new JSONArray().put("never-offered"));
    boolean unrelatedRejected = false;
    try {
      // An acknowledgement naming a hash that was never offered must throw and leave the offset at
      // 1.
      SyncEngine.recordDelivery(prefs, responseEvents, unrelatedAcknowledgement, 0L);
    } catch (Exception ignored) {
      unrelatedRejected = true;
    }
    if (!unrelatedRejected || prefs.getLong("offset", 0L) != 1L) {
      throw new AssertionError("Unrelated acknowledgement cannot advance state");
    }
    JSONObject newStoreResponse = Ledger.obj(
        "storeId", "store-b",
        "cursor", Ledger.obj("storeId", "store-b", "offset", 0),
        "ack", new JSONArray());
    // Switching to store-b with an empty response must clear the exclusions, so every retained
    // record is offered again.
    SyncEngine.recordDelivery(prefs, new JSONArray(), newStoreResponse, 0L);
    if (!SyncEngine.exclusions(prefs, 0L).isEmpty()) throw new AssertionError("New store retries all retained data");

    return "PASS: chunk limits, request signature, atomic delivery preflight, author deferral and resumption without deleting local records";
  }
}
