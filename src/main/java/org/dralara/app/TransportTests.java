/*
 * Tests Transport's stream protocol without radios: readFrame on hand-built length-prefixed frames
 * and bad input, the version handshake in negotiate, then a paged transfer between two isolated
 * ledgers. The sender reads a prepared acknowledgement stream; its output is parsed page by page,
 * cut short to interrupt a receive, and replayed to check durable resume and deduplication. Both
 * transports are closed in the finally block whatever the outcome.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;

public final class TransportTests {
    @FunctionalInterface
    interface Attempt { void run() throws Exception; }

    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Writes a 4-byte big-endian length followed by the payload, the layout readFrame expects.
     */
    static byte[] frame(byte[] payload) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeInt(payload.length);
        output.write(payload);
        return buffer.toByteArray();
    }

    static DataInputStream input(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * The AssertionError for a normal return is thrown inside the try but is not an IOException,
     * so it escapes; only IOException counts as rejection, and other exceptions propagate.
     */
    static void rejects(Attempt attempt, String message) throws Exception {
        try {
            attempt.run();
            throw new AssertionError(message);
        } catch (IOException expected) {
            return;
        }
    }

    /**
     * Builds what a receiver sends back: per page a marker, the page index and its record count,
     * then a different marker with the page count and total. For counts 32, 6, 1 that is 3 × 12 +
     * 12 = 48 bytes.
     */
    static byte[] acknowledgement(int... counts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        int total = 0;
        for (int page = 0; page < counts.length; page++) {
            output.writeInt(0x41434B32);
            output.writeInt(page);
            output.writeInt(counts[page]);
            total += counts[page];
        }
        output.writeInt(0x444F4E45);
        output.writeInt(counts.length);
        output.writeInt(total);
        return bytes.toByteArray();
    }

    static Transport offline(Context context, Ledger ledger) {
        // Hides the bluetooth and connectivity services so the Transport is built without radio
        // access; getApplicationContext returns the wrapper so lookups through the application
        // context still see this override.
        ContextWrapper wrapper = new ContextWrapper(context) {
            @Override public Object getSystemService(String name) {
                if (name.equals("bluetooth") || name.equals("connectivity")) return null;
                return super.getSystemService(name);
            }

            @Override public Context getApplicationContext() { return this; }
        };
        Transport transport = new Transport(wrapper, ledger, null);
        // Stops the timer so no scheduled work runs during the test, and sets running by hand.
        transport.timer.shutdownNow();
        transport.running = true;
        return transport;
    }

    public static void run(Context context) throws Exception {
        String source = "[\"\u0633\u0644\u0627\u0645\"]";
        check(Transport.readFrame(input(frame(source.getBytes(StandardCharsets.UTF_8))))
                .equals(source), "Preserve Persian Bluetooth payload");
        check(Transport.readFrame(input(frame("[]".getBytes(StandardCharsets.UTF_8))))
                .equals("[]"), "Accept empty record array");

        // Lengths 0 and 1 are refused like negatives and anything above 65,536, while the two-byte
        // empty array above is accepted; the rejection must come from the header alone, since no
        // payload follows.
        int[] invalidLengths = {Integer.MIN_VALUE, -1, 0, 1, 65537, Integer.MAX_VALUE};
        for (int length : invalidLengths) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(length);
            rejects(
                    () -> Transport.readFrame(input(bytes.toByteArray())),
                    "Reject invalid declared length before reading peer payload");
        }
        rejects(
                () -> Transport.readFrame(input(new byte[] {0, 0, 0})),
                "Reject incomplete Bluetooth frame header");
        byte[] truncated = frame("[123]".getBytes(StandardCharsets.UTF_8));
        rejects(
                () -> Transport.readFrame(input(Arrays.copyOf(truncated, truncated.length - 1))),
                "Reject incomplete Bluetooth payload");
        // 0xC3 opens a two-byte UTF-8 sequence but '(' is not a continuation byte, so strict
        // decoding must fail rather than insert a replacement character.
        rejects(
                () -> Transport.readFrame(
                        input(frame(new byte[] {(byte) 0xc3, '('}))),
                "Reject malformed UTF-8 without substituting bytes");

        ByteArrayOutputStream bothFrames = new ByteArrayOutputStream();
        bothFrames.write(frame("[]".getBytes(StandardCharsets.UTF_8)));
        bothFrames.write(frame(source.getBytes(StandardCharsets.UTF_8)));
        DataInputStream input = input(bothFrames.toByteArray());
        check(Transport.readFrame(input).equals("[]")
                        && Transport.readFrame(input).equals(source)
                        && input.available() == 0,
                "Read sequential frames without consuming following bytes");

        // The hello is a protocol marker followed by version 2; in either role negotiate must
        // write back exactly these 8 bytes.
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        DataOutputStream helloOutput = new DataOutputStream(hello);
        helloOutput.writeInt(0x43434232);
        helloOutput.writeInt(2);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Transport.negotiate(
                input(hello.toByteArray()), new DataOutputStream(reply), false);
        check(Arrays.equals(reply.toByteArray(), hello.toByteArray()),
                "Respond with matching Bluetooth protocol version");
        reply.reset();
        Transport.negotiate(
                input(hello.toByteArray()), new DataOutputStream(reply), true);
        check(Arrays.equals(reply.toByteArray(), hello.toByteArray()),
                "Initiate matching Bluetooth protocol version");
        rejects(
                () -> Transport.negotiate(
                        input(frame("[]".getBytes(StandardCharsets.UTF_8))),
                        new DataOutputStream(new ByteArrayOutputStream()),
                        false),
                "Reject legacy protocol before ledger allocation");

        String namespace = UUID.randomUUID().toString();
        Context sourceContext = PilotTests.isolated(context, namespace, "bt-source");
        Context targetContext = PilotTests.isolated(context, namespace, "bt-sink");
        Ledger sourceLedger = new Ledger(sourceContext);
        Ledger targetLedger = new Ledger(targetContext);
        // 34 small pledges plus four 20,000-character notices; later checks expect 39 records in
        // all from this ledger.
        String campaignId = sourceLedger.create(10);
        for (int index = 0; index < 34; index++) {
            sourceLedger.add("pledge", campaignId, 0, Ledger.obj("cents", index));
        }
        char[] largeText = new char[20_000];
        Arrays.fill(largeText, 'x');
        for (int index = 0; index < 4; index++) {
            sourceLedger.add(
                    "notice", campaignId, 0,
                    Ledger.obj("text", new String(largeText)));
        }

        Transport sourceTransport = offline(sourceContext, sourceLedger);
        Transport targetTransport = offline(targetContext, targetLedger);
        try {
            ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
            sourceTransport.sendRecords(
                    new DataOutputStream(streamBytes),
                    input(acknowledgement(32, 6, 1)), 0,
                    Collections.emptySet());
            byte[] streamed = streamBytes.toByteArray();
            DataInputStream stream = input(streamed);
            // 32 reflects a per-page record cap; the 6 and 1 split follows from the 65,536-byte
            // limit, since the four notices together are 80,000 characters.
            int[] expected = {32, 6, 1};
            int totalRecords = 0;
            int firstFrameLength = 0;
            for (int page = 0; page < expected.length; page++) {
                int length = stream.readInt();
                if (page == 0) firstFrameLength = length;
                check(length <= 65_536, "Outgoing page fits byte limit");
                JSONArray pageRecords = new JSONArray(Transport.readFrame(stream, length));
                check(pageRecords.length() == expected[page],
                        "Pages honor record and byte limits");
                totalRecords += pageRecords.length();
            }
            // A zero length after the last page ends the stream, and nothing may follow it.
            check(totalRecords == 39 && stream.readInt() == 0
                            && stream.available() == 0,
                    "Sender terminates complete record stream");

            ByteArrayOutputStream partialResponse = new ByteArrayOutputStream();
            // First page plus a partial second page header and payload
            int partialLength = firstFrameLength + 11;
            // firstFrameLength + 11 bytes holds the whole first frame (4-byte header plus payload)
            // and 7 more bytes: the second header and 3 bytes of its payload.
            rejects(
                    () -> targetTransport.receiveRecords(
                            input(Arrays.copyOf(streamed, partialLength)),
                            new DataOutputStream(partialResponse), 0),
                    "Incomplete second page must not report completion");
            // The completed page's 32 records are durable: they appear in the live ledger and in a
            // new Ledger opened over the same context.
            check(new JSONArray(targetLedger.export()).length() == 32
                            && new JSONArray(new Ledger(targetContext).export())
                            .length() == 32,
                    "Fully received page survives interrupted transfer and reload");
            // 12 bytes is one page acknowledgement of three ints, so page 0 was acknowledged and
            // no closing acknowledgement was written.
            check(partialResponse.size() == 12,
                    "Only complete durable page receives ACK; no final completion ACK");
            partialResponse.reset();
            Transport.Received resumed = targetTransport.receiveRecords(
                    input(streamed), new DataOutputStream(partialResponse), 0);
            // On the full retry only 7 records are new, yet ids holds all 39 and the
            // acknowledgements still report 32, 6 and 1, so they count delivered rather than newly
            // stored records.
            check(resumed.count == 7 && resumed.ids.size() == 39
                            && new JSONArray(targetLedger.export()).length() == 39,
                    "Retry resumes through durable deduplication");
            check(Arrays.equals(
                            partialResponse.toByteArray(),
                            acknowledgement(32, 6, 1)),
                    "Page and final acknowledgements match delivered records");

            Transport.Received replay = targetTransport.receiveRecords(
                    input(streamed), new DataOutputStream(new ByteArrayOutputStream()), 0);
            check(replay.count == 0,
                    "Replay does not duplicate durable records");
            // An acknowledgement of 31 for a 32-record first page must make the sender fail.
            rejects(
                    () -> sourceTransport.sendRecords(
                            new DataOutputStream(new ByteArrayOutputStream()),
                            input(acknowledgement(31)), 0,
                            Collections.emptySet()),
                    "Reject ACK claiming the wrong page count");
        } finally {
            sourceTransport.close();
            targetTransport.close();
        }
    }
}
