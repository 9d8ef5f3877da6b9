/*
 * Exercises Ledger as a self-checking run that throws on the first failed check and otherwise
 * returns a summary string. Signed envelopes built from fresh EC key pairs are altered in various
 * ways and merged, to confirm which ones are accepted. The run then corrupts and deletes the saved
 * file to check recovery from a ".bak" copy, probes the count and byte bounds of checkCapacity,
 * and fills a ledger close to its byte limit to confirm that over-limit merges and local adds
 * leave memory and disk unchanged. Scenarios share one random prefix under separate storage names,
 * and the run ends by calling LedgerWorkflowTests.
 */
package org.dralara.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedgerEnvelopeTests {
    /**
     * Uses AssertionError so any failed check aborts the whole run, and the summary in run is
     * never returned.
     */
    static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Passes only when the action throws Ledger.CapacityException carrying exactly the fixed
     * message; any other exception propagates unchanged, and returning normally fails with the
     * given message.
     */
    static void capacity(Action action, String message) throws Exception {
        try {
            action.run();
        } catch (Ledger.CapacityException expected) {
            check(expected.getMessage().equals(
                    "\u0638\u0631\u0641\u06cc\u062a \u0630\u062e\u06cc\u0631\u0647\u0654 \u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 \u067e\u0631 \u0634\u062f\u0647\u061b \u0633\u0648\u0627\u0628\u0642 \u062d\u0641\u0638 \u0634\u062f\u0647\u200c\u0627\u0646\u062f"),
                    "Actionable capacity message");
            return;
        }
        throw new AssertionError(message);
    }

    /**
     * Lets lambdas that throw checked exceptions, such as merge calls, be passed to capacity.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * The argument is a standard curve name, for example "secp256r1" or "secp384r1".
     */
    static KeyPair identity(String names) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(names));
        return generator.generateKeyPair();
    }

    /**
     * The author field is the hash of the key string exactly as it is sent, so even the padded
     * variant stays self-consistent; only the key's encoding is unusual.
     */
    static JSONObject event(KeyPair identity, int time, String text, boolean paddedKey) throws Exception {
        String key = Ledger.b64(identity.getPublic().getEncoded());
        if (paddedKey) {
            // Appends "=" until the length is a multiple of four; if the encoded key already has
            // such a length, nothing changes.
            while (key.length() % 4 != 0) {
                key += "=";
            }
        }
        String body = Ledger.obj("who", Ledger.hash(key), "type", "test", "group", "envelope-tests", "round", 0,
                "nonce", UUID.randomUUID().toString(), "time", time, "data", Ledger.obj("text", text)).toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(identity.getPrivate());
        // The signature covers the UTF-8 bytes of the serialized body text, so any edit to that
        // string must invalidate it.
        signer.update(body.getBytes(StandardCharsets.UTF_8));
        return Ledger.obj("body", body, "key", key, "signature", Ledger.b64(signer.sign()));
    }

    public static String run(Context source) throws Exception {
        // One random prefix shared by every scenario below, each of which passes its own name to
        // get separate storage.
        String prefix = UUID.randomUUID().toString();
        Ledger ledger = new Ledger(PilotTests.isolated(source, prefix, "envelopes"));
        KeyPair p256 = identity("secp256r1");
        KeyPair p384 = identity("secp384r1");
        JSONObject valid = event(p256, 1, "valid", false);
        check(ledger.merge(new JSONArray().put(valid).toString()) == 1,
                "Valid service-compatible P-256 event accepted");
        // The same envelope again adds nothing, so merge is expected to report 0 new events.
        check(ledger.merge(new JSONArray().put(valid).toString()) == 0, "Valid replay deduplicates");
        check(ledger.merge(new JSONArray().put(event(p384, 2, "different curve", false)).toString()) == 0,
                "Correctly self-signed P-384 event rejected");

        JSONObject unknownField = event(p256, 3, "extra wrapper", false);
        unknownField.put("unrecognized", "payload");
        check(ledger.merge(new JSONArray().put(unknownField).toString()) == 0,
                "Extra wrapper field rejected despite valid signature");

        check(ledger.merge(new JSONArray().put(event(p256, 4, "padded key", true)).toString()) == 0,
                "Noncanonical padded key rejected despite matching author and signature");

        JSONObject whitespaceSignature = event(p256, 5, "spaced signature", false);
        whitespaceSignature.put("signature", whitespaceSignature.getString("signature") + "\n");
        check(ledger.merge(new JSONArray().put(whitespaceSignature).toString()) == 0,
                "Noncanonical whitespace in signature rejected");

        JSONObject changedBody = event(p256, 6, "tamper", false);
        changedBody.put("body", changedBody.getString("body").replace("tamper", "changed"));
        check(ledger.merge(new JSONArray().put(changedBody).toString()) == 0, "Signature tampering rejected");

        // A bare string sits ahead of a valid envelope; the count of 1 shows that processing
        // continues past the bad element.
        JSONArray mixedBatch = new JSONArray().put("malformed element")
                .put(event(p256, 7, "after malformed", false));
        check(ledger.merge(mixedBatch.toString()) == 1,
                "Malformed entry cannot abort valid subsequent entry");

        // 70000 characters must exceed the per-event limit, while the 64000-character events used
        // later must fit within it.
        char[] oversized = new char[70000];
        Arrays.fill(oversized, 'x');
        check(ledger.merge(new JSONArray().put(event(p256, 8, new String(oversized), false)).toString()) == 0,
                "Oversized inbound event rejected before it can poison upload");
        // Only the time 1 and time 7 events were accepted, so a reload from the same storage must
        // find exactly 2.
        check(new Ledger(ledger.context).events.size() == 2, "Accepted strict envelopes survive reload");
        // Simulates an interrupted save: loading must fall back to the ".bak" copy when the
        // main file is corrupt or missing.
        Ledger durable = new Ledger(PilotTests.isolated(source, prefix, "atomic-recovery"));
        durable.merge(new JSONArray().put(valid).toString());
        File main = new File(durable.context.getFilesDir(), "ledger.json");
        File expectedBackup = new File(main.getPath() + ".bak");
        // The committed bytes are copied into the backup before the main file is overwritten, so
        // that recovery has a known good source to compare against.
        byte[] committed = Ledger.read(main);
        try (FileOutputStream output = new FileOutputStream(expectedBackup)) {
            output.write(committed);
        }
        try (FileOutputStream output = new FileOutputStream(main)) {
            output.write("corrupt interrupted save".getBytes(StandardCharsets.UTF_8));
        }
        Ledger recovered = new Ledger(durable.context);
        check(recovered.events.size() == 1 && Arrays.equals(committed, Ledger.read(main)),
                "AtomicFile restores last-valid backup over corrupt main");

        // Writes the backup again so the missing-main case starts from the same committed bytes,
        // whatever the previous load did with the file.
        try (FileOutputStream output = new FileOutputStream(expectedBackup)) {
            output.write(committed);
        }
        check(main.delete(), "Isolated interrupted-save fixture removes main");
        recovered = new Ledger(durable.context);
        check(recovered.events.size() == 1 && Arrays.equals(committed, Ledger.read(main)),
                "AtomicFile restores backup when main is missing");

        // The limits are inclusive: 10000 events and 8388608 bytes pass, while one more of either
        // throws.
        Ledger.checkCapacity(10000L, 8388608L);
        Ledger.checkCapacity(9999L, 8388607L);
        capacity(() -> Ledger.checkCapacity(10001L, 2L),
                "Count boundary exceeded");
        capacity(() -> Ledger.checkCapacity(1L, 8388609L),
                "UTF-8 byte boundary exceeded");

        // Each event carries about 64000 bytes, so 120 of them come to roughly 7.68 MB, under
        // 8388608; adding 16 more brings the total to about 8.7 MB, over the limit.
        char[] nearLimit = new char[64000];
        Arrays.fill(nearLimit, 'z');
        String nearLimitData = new String(nearLimit);
        Ledger preserved = new Ledger(PilotTests.isolated(source, prefix, "bounded"));
        JSONArray initial = new JSONArray();
        for (int index = 0; index < 120; index++) {
            initial.put(event(p256, 100 + index, nearLimitData, false));
        }
        check(preserved.merge(initial.toString()) == 120,
                "Valid initial batch fits aggregate capacity");
        File preservedFile = new File(preserved.context.getFilesDir(), "ledger.json");
        byte[] known = Ledger.read(preservedFile);
        String knownSnapshot = preserved.export();
        JSONArray rejectedBatch = new JSONArray();
        for (int index = 0; index < 16; index++) {
            rejectedBatch.put(event(p256, 300 + index, nearLimitData, false));
        }
        capacity(() -> preserved.merge(rejectedBatch.toString()),
                "Whole valid incoming batch rejected at aggregate byte limit");
        // Compares the event count, the exported text and the raw file bytes, so a partial merge
        // of the rejected batch would fail here.
        check(preserved.events.size() == 120 && preserved.export().equals(knownSnapshot)
                        && Arrays.equals(known, Ledger.read(preservedFile)),
                "Capacity rejection preserves all in-memory and persisted records atomically");
        Ledger afterIncomingReject = new Ledger(preserved.context);
        check(afterIncomingReject.events.size() == 120,
                "Last-valid large snapshot remains loadable");

        boolean localBoundaryReached = false;
        for (int added = 0; added < 20; added++) {
            // Taken before each add, so a rejection is compared with the state immediately
            // preceding it.
            String beforeExport = preserved.export();
            byte[] beforeBytes = Ledger.read(preservedFile);
            try {
                // With about 0.7 MB of headroom left, roughly ten further 64000-byte adds should
                // hit the limit, well within 20 attempts.
                preserved.add("test", "bounded", 0, Ledger.obj("text", nearLimitData));
            } catch (Ledger.CapacityException exception) {
                localBoundaryReached = true;
                check(beforeExport.equals(preserved.export())
                                && Arrays.equals(beforeBytes, Ledger.read(preservedFile)),
                        "Local capacity rejection preserves the preceding snapshot");
                break;
            }
        }
        check(localBoundaryReached, "Local additions cannot bypass aggregate capacity");
        check(new Ledger(preserved.context).events.size() == preserved.events.size(),
                "Last-valid local-add snapshot remains loadable");
        LedgerWorkflowTests.run(source);
        // Reached only if every check above and LedgerWorkflowTests.run finished without throwing.
        return "PASS: strict P-256 envelopes, canonical encodings, malformed entries, individual limits, atomic aggregate capacity and workflow/QR regression checks.";
    }
}
