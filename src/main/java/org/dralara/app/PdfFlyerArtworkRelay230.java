/*
 * Stores and fetches the front and back face images of the latest signed flyer manifest through
 * relay hosts, using one JSON POST per exchange. publish keeps the faces locally, then offers the
 * same store body to the hosts from candidates until three acknowledge, the deadline passes or the
 * list ends. refresh asks a single issuer for the faces still missing locally. Both go through
 * exchange, which bounds each request by a deadline, a cancel token and a reply size cap, and both
 * report through Result.
 */
package org.dralara.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Keeps the face bytes of the signed flyer artwork on the relay hosts and fetches them back.
 * Wire (POST JSON to endpoint?action=…, status 200 only, no redirects):
 * artwork-store {v:1,manifest:<signed patch envelope>,front:b64|null,back:b64|null} → {v:1,id,stored:true};
 * artwork-fetch {v:1,id} → {v:1,id,front:b64|null,back:b64|null}. id is the patch id of the manifest.
 */
final class PdfFlyerArtworkRelay230 {
    /**
     * Caps a reply at 24 MiB (25,165,824 bytes); exchange fails the request as soon as reading
     * more would pass it.
     */
    private static final int MAX_REPLY = 24 * 1024 * 1024;

    /**
     * Shared outcome of refresh and publish; acknowledgements stays 0 in refresh, and error is
     * null whenever ready is true.
     */
    static final class Result {
        final boolean ready;
        final String manifestId;
        final int acknowledgements;
        final String error;
        Result(boolean ready, String manifestId, int acknowledgements, String error) {
            this.ready = ready; this.manifestId = manifestId; this.acknowledgements = acknowledgements; this.error = error;
        }
    }

    private PdfFlyerArtworkRelay230() {}

    /** The flyer's own download host first, then recovery routes and known hosts; at most 8. */
    static Iterable<String> candidates(Context context) throws Exception {
        // The linked set drops repeated hosts but keeps first-seen order, so the flyer's own host
        // stays first.
        Set<String> hosts = new LinkedHashSet<>();
        String flyer = FlyerDownloadRoute.cached(context);
        if (!flyer.isEmpty()) hosts.add(flyer);
        // A failure while listing recovery routes is ignored, which still leaves the flyer host
        // and the known hosts.
        try { hosts.addAll(RecoveryRoutes.candidates(context, System.currentTimeMillis())); } catch (Exception ignored) {}
        hosts.addAll(OnlineHostStatus.known(context));
        List<String> list = new ArrayList<>();
        for (String host : hosts) {
            // A host that RescueBridge.endpoint rejects is skipped and does not count toward the
            // limit of eight.
            try { list.add(RescueBridge.endpoint(host)); } catch (Exception ignored) {}
            if (list.size() == 8) break;
        }
        return list;
    }

    /** Fetches the missing faces of the latest signed manifest from issuer; ready once all are stored. */
    static Result refresh(Context context, String issuer, long deadlineMillis, BoundedHttps.CancelToken cancel)
            throws Exception {
        PdfFlyerArtwork.SignedManifest latest = PdfFlyerArtwork.latest(context);
        // With no signed manifest there is nothing to fetch, so the call reports ready with an
        // empty id and sends no request.
        if (latest == null) return new Result(true, "", 0, null);
        // When both faces are already stored locally, no request is made.
        if (PdfFlyerArtwork.snapshotPair(context) != null) return new Result(true, latest.id, 0, null);
        JSONObject reply = exchange(issuer, "artwork-fetch", new JSONObject().put("v", 1).put("id", latest.id),
                deadlineMillis, cancel);
        // The reply's names are checked against the four expected fields before any is read; then
        // v must be exactly 1 and the id must be the one asked for, otherwise the call throws.
        CharityAnnouncements.fields(reply, "v", "id", "front", "back");
        if (Ledger.exactLong(reply, "v") != 1 || !latest.id.equals(reply.getString("id")))
            throw new IOException("Artwork relay answered another manifest");
        for (int side = 0; side < 2; side++) {
            PdfFlyerArtwork.Descriptor d = latest.manifest.face(side);
            String name = side == 0 ? "front" : "back";
            // A side is skipped when the manifest has no face for it, the face is already stored,
            // or the relay sent null; otherwise the decoded bytes go to PdfFlyerArtwork.keep with
            // that side's descriptor.
            if (d == null || PdfFlyerArtwork.stored(context, d) != null || reply.isNull(name)) continue;
            PdfFlyerArtwork.keep(context, d, Base64.getDecoder().decode(reply.getString(name)));
        }
        // Readiness is judged from local storage after the loop, so a relay that supplied only one
        // of two missing faces leaves ready false and returns the error message.
        boolean ready = PdfFlyerArtwork.snapshotPair(context) != null;
        return new Result(ready, latest.id, 0, ready ? null : "طرح کامل از این میزبان دریافت نشد.");
    }

    /** Stores the verified faces here and on up to three relays; each acknowledgement counts once. */
    static Result publish(Context context, PdfFlyerArtwork.Pair pair, long deadlineMillis,
                          BoundedHttps.CancelToken cancel) throws Exception {
        // Both faces go into the body, a missing one as JSON null, and each present face is also
        // kept locally before any relay is tried.
        JSONObject body = new JSONObject().put("v", 1).put("manifest", pair.signed.envelope);
        for (int side = 0; side < 2; side++) {
            byte[] face = pair.face(side);
            body.put(side == 0 ? "front" : "back", face == null ? JSONObject.NULL : Base64.getEncoder().encodeToString(face));
            if (face != null) PdfFlyerArtwork.keep(context, pair.signed.manifest.face(side), face);
        }
        int acknowledgements = 0;
        String error = null;
        for (String relay : candidates(context)) {
            // Stops after three acknowledgements or once the overall deadline has passed, even if
            // candidates remain.
            if (acknowledgements == 3 || System.currentTimeMillis() >= deadlineMillis) break;
            try {
                // Each relay gets at most 6.5 seconds, and never more than the time left before
                // the overall deadline.
                JSONObject reply = exchange(relay, "artwork-store", body,
                        Math.min(deadlineMillis, System.currentTimeMillis() + 6_500), cancel);
                CharityAnnouncements.fields(reply, "v", "id", "stored");
                // Only a boolean true in stored counts; a reply with another version or id is
                // ignored without recording an error.
                if (Ledger.exactLong(reply, "v") == 1 && pair.signed.id.equals(reply.getString("id"))
                        && Boolean.TRUE.equals(reply.get("stored"))) acknowledgements++;
            } catch (Exception failure) {
                // Cancellation aborts the whole publish; any other failure is remembered as the
                // error and the next relay is tried.
                if (cancel.cancelled) throw failure;
                error = "میزبان‌ها طرح را نپذیرفتند؛ همان انتشار را دوباره بزنید.";
            }
        }
        // One acknowledgement is enough for ready; the error is returned only when none came, and
        // it stays null if every relay answered but none acknowledged.
        return new Result(acknowledgements > 0, pair.signed.id, acknowledgements,
                acknowledgements > 0 ? null : error);
    }

    /** One bounded POST; cancellation or the deadline disconnects it. */
    private static JSONObject exchange(String endpoint, String action, JSONObject body, long deadline,
                                       BoundedHttps.CancelToken cancel) throws Exception {
        long left = deadline - System.currentTimeMillis();
        // Checked before connecting, so an expired or cancelled call never opens a connection.
        if (cancel.cancelled || left <= 0) throw new IOException("Artwork relay deadline or cancellation");
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(RescueBridge.endpoint(endpoint) + "?action=" + action).openConnection();
        // Both timeouts get the whole time left; the watchdog below enforces the deadline across
        // the full exchange, including the body upload.
        connection.setConnectTimeout((int) left);
        connection.setReadTimeout((int) left);
        // Redirects are not followed, so a 3xx answer fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // A fixed length lets the body stream out without the connection buffering it.
        connection.setFixedLengthStreamingMode(bytes.length);
        // Polls every 100 ms and disconnects once cancelled or past the deadline, which makes a
        // blocked write or read fail with an exception.
        Thread watchdog = new Thread(() -> {
            try {
                while (!cancel.cancelled && System.currentTimeMillis() < deadline) Thread.sleep(100);
                connection.disconnect();
            } catch (InterruptedException done) {
                // The exchange ended first.
            }
        }, "pdf-artwork-relay-cutoff");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            if (connection.getResponseCode() != 200) throw new IOException("Artwork relay refused");
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Compared as remaining room rather than a sum, so the check cannot overflow;
                    // a reply of exactly MAX_REPLY bytes is still accepted.
                    if (n > MAX_REPLY - out.size()) throw new IOException("Artwork reply too large");
                    out.write(buffer, 0, n);
                }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Interrupting ends the watchdog's sleep so it exits without acting; the connection is
            // disconnected here on every path.
            watchdog.interrupt();
            connection.disconnect();
        }
    }
}
