/*
 * Builds, parses and checks personal invitation links, and restores the short https form over the
 * network. packed and unpack convert between packets and payloads, while payload and decode read
 * the dralara link and check the policy's signature against a host root. structural checks shape
 * only, personal verifies a packet against a pinned authority, and resolveShort fetches a payload
 * through a PublicIO and proves it by hash before rebuilding the long link. Live is the real HTTPS
 * PublicIO, and await gives every exchange a deadline and cancellation by running it on its own
 * thread.
 */
package org.dralara.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Personal invitation links: "dralara://individual?data=" + base64url(gzip(packet)), the packet
 * being exactly {v:1, profile, policy, invitation, hosts}. Old browsers hand the same payload over
 * as "dralara://peer?data=". The short form "https://host/path#i=<hash(payload)>" is restored with
 * GET {host/path}?action=invite-fetch&id=<id>, answered by {v:1, id, payload}.
 */
final class IndividualInvitations {
    /**
     * A 65536-byte gzip output, the bound in packed, encodes to at most 87384 base64 characters
     * (21846 groups of four).
     */
    static final int MAX_PAYLOAD = 87384;
    /**
     * Bound on the decompressed packet, so a tiny compressed payload cannot expand without limit.
     */
    static final int MAX_PACKET = 131072;

    private IndividualInvitations() {}

    /** The HTTP seam; deadline is a wall-clock time in milliseconds. */
    interface PublicIO {
        JSONObject request(String target, String method, JSONObject body, long deadline,
                BoundedHttps.CancelToken cancel, String query) throws Exception;
    }

    /**
     * HTTPS GET or POST of JSON (UTF-8). Only 200 counts, redirects are not followed, the reply is
     * read up to 1 MiB and parsed as one JSON object. The exchange ends at the deadline or on
     * cancel (the connection is then disconnected). query, when not null, is appended verbatim as
     * one more query component, e.g. "?action=bootstrap" with "full" gives
     * "?action=bootstrap&full". The observer receives the X-Union-Replica-Peers response header
     * (null when absent) after a 200 reply, for AutomaticRescue.learned.
     */
    static final class Live implements PublicIO {
        static final int MAX_RESPONSE = 1024 * 1024;
        /**
         * May be null, in which case no header is reported.
         */
        private final Consumer<String> observer;

        Live() {
            this(null);
        }

        Live(Consumer<String> observer) {
            this.observer = observer;
        }

        @Override
        public JSONObject request(String target, String method, JSONObject body, long deadline,
                BoundedHttps.CancelToken cancel, String query) throws Exception {
            // A cancelled token fails before any connection is opened.
            if (cancel.cancelled) throw new IOException("Exchange cancelled");
            int mark = target.indexOf('?');
            // The target without its query must pass RescueBridge.endpoint before any connection
            // is opened.
            RescueBridge.endpoint(mark < 0 ? target : target.substring(0, mark));
            // Only two shapes are allowed: GET with no body, or POST with a body.
            if (!("GET".equals(method) && body == null) && !("POST".equals(method) && body != null)) {
                throw new IOException("Unsupported personal transport");
            }
            // The extra query uses "?" when target has none and "&" otherwise.
            String url = query == null ? target : target + (mark < 0 ? "?" : "&") + query;
            byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            // A cancel or the deadline makes await call disconnect, which unblocks the worker's
            // pending IO.
            return await(() -> exchange(connection, method, bytes, deadline), deadline, cancel,
                    connection::disconnect);
        }

        private JSONObject exchange(HttpsURLConnection connection, String method, byte[] bytes,
                long deadline) throws Exception {
            try {
                // The remaining time is clamped to between 1 and 20000 ms, so the int cast is
                // exact. With 5 s left both timeouts are 5000, and once past the deadline they are
                // 1.
                int budget = (int) Math.max(1, Math.min(20_000L, deadline - System.currentTimeMillis()));
                connection.setConnectTimeout(budget);
                connection.setReadTimeout(budget);
                // With redirects off, a 3xx reply is not 200 and throws below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                if (bytes != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // A fixed length sends the body without chunking, and the stream must then
                    // carry exactly bytes.length bytes.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                if (connection.getResponseCode() != 200) {
                    throw new BoundedHttps.HttpStatusException(connection.getResponseCode());
                }
                JSONObject response;
                try (InputStream in = connection.getInputStream()) {
                    response = new JSONObject(PeerEnrollment.read(in, MAX_RESPONSE));
                }
                // Reported only after a 200 reply that parsed, so the header of a failed exchange
                // is never passed on.
                if (observer != null) observer.accept(connection.getHeaderField("X-Union-Replica-Peers"));
                return response;
            } finally {
                // Runs on success and failure, so no connection is left open by this method.
                connection.disconnect();
            }
        }
    }

    /** Result of decode: the packet and whether it is a personal one. */
    static final class Decoded {
        final JSONObject body;
        final boolean personal;

        Decoded(JSONObject body, boolean personal) {
            this.body = body;
            this.personal = personal;
        }
    }

    /**
     * Encodes a packet as the string that unpack reverses. It throws with a user-facing message
     * when the compressed bytes exceed 65536.
     */
    static String packed(JSONObject packet) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(packet.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The same bound as PeerEnrollment.encode, so every packed payload can be unpacked.
        if (out.size() > 65536) throw new IOException("دعوت برای انتقال بیش از حد بزرگ است.");
        return Ledger.b64(out.toByteArray());
    }

    /** Decompresses to at most 131072 bytes, however small the compressed payload is. */
    static JSONObject unpack(String payload) throws Exception {
        // canonical64 limits the encoded text to MAX_PAYLOAD characters before any decompression.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(
                Ledger.canonical64(payload, MAX_PAYLOAD)))) {
            return new JSONObject(PeerEnrollment.read(gzip, MAX_PACKET));
        }
    }

    private static boolean personalShape(JSONObject packet) {
        // A personal packet has exactly these five names and nothing else. Their values are not
        // checked here.
        if (packet.length() != 5) return false;
        for (String name : new String[]{"v", "profile", "policy", "invitation", "hosts"}) {
            if (!packet.has(name)) return false;
        }
        return true;
    }

    /** The data payload of a dralara://individual or dralara://peer link, with no other part. */
    private static String payload(URI uri) throws Exception {
        if (!"dralara".equals(uri.getScheme())
                || !("individual".equals(uri.getHost()) || "peer".equals(uri.getHost()))
                || uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null
                || !"".equals(uri.getRawPath()) || uri.getRawQuery() == null
                || !uri.getRawQuery().startsWith("data=") || uri.getRawQuery().contains("&")) {
            throw new IOException("Personal invitation link invalid");
        }
        // Drops the five characters of "data=".
        return uri.getRawQuery().substring(5);
    }

    /**
     * A personal packet under either scheme is checked against the host root: its policy must be
     * an individual participation policy signed by hostRoot for the packet's profile. Under the
     * peer scheme any other packet is handed back with personal false.
     */
    static Decoded decode(String value, String hostRoot) throws Exception {
        URI uri = new URI(value);
        JSONObject packet = unpack(payload(uri));
        boolean personal = personalShape(packet);
        if (!personal) {
            // A non-personal packet is accepted only under the peer host.
            if ("individual".equals(uri.getHost())) throw new IOException("Personal invitation packet invalid");
            return new Decoded(packet, false);
        }
        // The policy envelope must verify against hostRoot within 65536 bytes, and its body is
        // what is checked next.
        JSONObject policy = IndividualProtocol.envelope(packet.getJSONObject("policy"), hostRoot, 65536).body;
        // The packet version must be 1, the policy kind must be the individual participation
        // policy, and its profile must equal the packet's.
        if (Ledger.exactLong(packet, "v") != 1
                || !"individual-participation-policy".equals(policy.optString("kind"))
                || !packet.getString("profile").equals(policy.optString("profile"))) {
            throw new IOException("Personal invitation policy invalid");
        }
        return new Decoded(packet, true);
    }

    /**
     * Picks the scheme by packet shape, so the rebuilt link passes payload() and decode's host
     * rule.
     */
    static String fromPayload(String payload) throws Exception {
        return (personalShape(unpack(payload)) ? "dralara://individual?data=" : "dralara://peer?data=")
                + payload;
    }

    /**
     * Shape only, with no signature check and no network: a short link on a public host, or a
     * dralara://individual link holding a version 1 personal packet. Returns the value.
     */
    static String structural(String value) throws Exception {
        if (value == null) throw new IOException("Personal invitation missing");
        // The short https form passes once its part before '#' is accepted by
        // RescueBridge.endpoint, without any fetch.
        if (ShortInvitation.matches(value)) {
            RescueBridge.endpoint(value.substring(0, value.indexOf('#')));
            return value;
        }
        URI uri = new URI(value);
        JSONObject packet = unpack(payload(uri));
        // Only the individual host is accepted here, and never the peer form. The hosts array is
        // limited to 32 entries.
        if (!"individual".equals(uri.getHost()) || !personalShape(packet)
                || Ledger.exactLong(packet, "v") != 1 || packet.getJSONArray("hosts").length() > 32) {
            throw new IOException("Personal invitation packet invalid");
        }
        return value;
    }

    static boolean isInvitation(String value) {
        try {
            structural(value);
            return true;
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Checks a personal packet against the pinned authority: same profile, the pinned policy, an
     * invitation proof that is still open at now, and at most 32 public hosts. Returns the proof,
     * whose inviter is the signer.
     */
    static IndividualProtocol.Verified personal(JSONObject packet, IndividualProtocol.Authority authority,
            long now) throws Exception {
        // The field check runs before any signature work.
        EnrollmentLink.fields(packet, "v", "profile", "policy", "invitation", "hosts");
        IndividualProtocol.need(Ledger.exactLong(packet, "v") == 1
                && authority.profile.equals(packet.getString("profile")), "Personal invitation campaign differs");
        // The packet's policy must be the same signed policy the authority pins, compared by
        // envelope id.
        IndividualProtocol.need(authority.policyId.equals(IndividualProtocol.envelope(
                packet.getJSONObject("policy"), authority.pin, 65536).id), "Personal invitation policy differs");
        IndividualProtocol.Verified verified = IndividualProtocol.proof(
                packet.getJSONObject("invitation"), authority, now);
        // The proof must be an invitation and expire strictly after now.
        IndividualProtocol.need(verified.invitation() && verified.expiresAt > now,
                "دعوت معتبر و فعال پیدا نشد.");
        JSONArray hosts = packet.getJSONArray("hosts");
        IndividualProtocol.need(hosts.length() <= 32, "Personal invitation host bound");
        // Every host must pass RescueBridge.endpoint. One bad host rejects the whole packet.
        for (int i = 0; i < hosts.length(); i++) RescueBridge.endpoint(hosts.getString(i));
        return verified;
    }

    static String resolveShort(String shortUri, long deadline, BoundedHttps.CancelToken cancel)
            throws Exception {
        // Uses a Live transport that reports no header.
        return resolveShort(shortUri, deadline, cancel, new Live());
    }

    /** Fails before any IO when cancelled or past the deadline. */
    static String resolveShort(String shortUri, long deadline, BoundedHttps.CancelToken cancel,
            PublicIO io) throws Exception {
        if (cancel.cancelled || System.currentTimeMillis() >= deadline) {
            throw new IOException("Short invitation lookup cancelled");
        }
        if (!ShortInvitation.matches(shortUri)) throw new IOException("Short invitation invalid");
        // ShortInvitation.matches has already passed, and the id is whatever follows "#i=".
        int mark = shortUri.indexOf("#i=");
        String origin = RescueBridge.endpoint(shortUri.substring(0, mark));
        String id = shortUri.substring(mark + 3);
        JSONObject response = io.request(origin + "?action=invite-fetch&id=" + id, "GET", null,
                deadline, cancel, null);
        EnrollmentLink.fields(response, "v", "id", "payload");
        // The reply must echo the id, and the id must equal the hash of the returned payload, so a
        // host cannot substitute another payload.
        if (Ledger.exactLong(response, "v") != 1 || !id.equals(response.getString("id"))
                || !(response.get("payload") instanceof String)
                || !id.equals(Ledger.hash(response.getString("payload")))) {
            throw new IOException("Short invitation content differs");
        }
        // The hash-checked payload is rebuilt into the long form, under individual or peer
        // depending on its shape.
        return fromPayload(response.getString("payload"));
    }

    /** The invite-store reply: exactly {v:1, id, stored:true} with a JSON boolean. */
    static void acknowledgement(JSONObject response, String id) throws Exception {
        // stored must be the JSON boolean true, so a string such as "true" fails.
        EnrollmentLink.fields(response, "v", "id", "stored");
        if (Ledger.exactLong(response, "v") != 1 || !id.equals(response.getString("id"))
                || !Boolean.TRUE.equals(response.get("stored"))) {
            throw new IOException("Invitation storage not acknowledged");
        }
    }

    /**
     * Runs task on a worker and waits for it until the deadline or a cancel. On either, onCancel
     * runs once, the worker is interrupted and this throws; the wait is polled every 50 ms.
     */
    static <T> T await(Callable<T> task, long deadline, BoundedHttps.CancelToken token,
            Runnable onCancel) throws Exception {
        // Each call starts its own daemon thread, so a stuck exchange never keeps the process
        // alive.
        FutureTask<T> future = new FutureTask<>(task);
        Thread worker = new Thread(future, "personal-network-wait");
        worker.setDaemon(true);
        worker.start();
        try {
            while (true) {
                // A cancel or the deadline throws from inside the try, so the finally block cleans
                // up.
                if (token.cancelled) throw new IOException("Exchange cancelled");
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new IOException("Network deadline passed");
                try {
                    // Waits at most 50 ms per round, so a cancel is noticed within about 50 ms.
                    return future.get(Math.min(left, 50L), TimeUnit.MILLISECONDS);
                } catch (TimeoutException waiting) {
                    // Checked again at the top of the loop.
                }
            }
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // The task's own exception is rethrown unwrapped, so callers see the original
            // IOException or HttpStatusException.
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw failed;
        } finally {
            // Only an unfinished task is cleaned up, after a cancel, the deadline or an
            // interrupted wait. onCancel runs first, and the worker is interrupted even if
            // onCancel throws.
            if (!future.isDone()) {
                try {
                    onCancel.run();
                } finally {
                    future.cancel(true);
                }
            }
        }
    }
}
