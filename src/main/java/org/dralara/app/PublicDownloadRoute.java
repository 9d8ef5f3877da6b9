/*
 * Resolves the public download origin and fetches the signed gateway discovery envelope it serves.
 * resolve normalises the landing origin with origin, sends GET ?action=bootstrap through
 * IndividualInvitations.Live within the caller's deadline and cancel token, and returns both as a
 * Route. resolveFresh supplies a 45-second budget and a new token, and hex formats digests for
 * other classes.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The public download origin (asset charity-download-origin.txt, "https://host/") and the signed
 * gateway discovery it publishes.
 *
 * Wire form (chosen here; a server must match it): GET {origin}?action=bootstrap, the same action a
 * relay answers, with no body. The reply is HTTP 200 and exactly the signed discovery envelope
 * {"body","key","signature"} as JSON (at most 1 MiB, no redirects, see IndividualInvitations.Live).
 * Nothing is verified or cached here; callers verify it with DiscoveryConfig.parse.
 */
final class PublicDownloadRoute {
    /**
     * Budget in milliseconds that resolveFresh adds to the current time, i.e. 45 seconds.
     */
    static final long FRESH_BUDGET = 45_000L;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    static final class Route {
        final String origin;
        /**
         * The envelope's JSON text, not verified here.
         */
        final String discovery;

        Route(String origin, String discovery) {
            this.origin = origin;
            this.discovery = discovery;
        }
    }

    private PublicDownloadRoute() {}

    static Route resolve(Context context, long deadline, BoundedHttps.CancelToken cancel)
            throws Exception {
        String origin = origin(EnrollmentClient.landingOrigin(context));
        JSONObject envelope = new IndividualInvitations.Live().request(
                origin + "?action=bootstrap", "GET", null, deadline, cancel, null);
        // The envelope is kept as JSON text so callers can verify it later.
        return new Route(origin, envelope.toString());
    }

    static Route resolveFresh(Context context) throws Exception {
        return resolve(context, System.currentTimeMillis() + FRESH_BUDGET,
                new BoundedHttps.CancelToken());
    }

    /**
     * The same rule as EnrollmentClient.landingOrigin: https, a host, path exactly "/", no user
     * info, query, fragment or port. The host comes back lower-cased, e.g. "https://Example.org/"
     * gives "https://example.org/".
     */
    static String origin(String raw) throws Exception {
        // Null or more than 2048 characters is refused before parsing; surrounding spaces are
        // trimmed.
        if (raw == null || raw.length() > 2048) throw new IOException("Invalid public download origin");
        URI uri = new URI(raw.trim());
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getPort() != -1
                || !"/".equals(uri.getRawPath())) {
            throw new IOException("Invalid public download origin");
        }
        // Scheme and trailing slash are rebuilt, so only the lower-cased host carries over from
        // the input.
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + "/";
    }

    /** Lowercase hex, two digits per byte, as the [0-9a-f]{64} digests are written. */
    static String hex(byte[] value) {
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            // The masks keep negative bytes in range; e.g. byte 0xAB (-85) gives indexes 10 and
            // 11, written "ab".
            out[2 * i] = HEX[(value[i] >> 4) & 15];
            out[2 * i + 1] = HEX[value[i] & 15];
        }
        return new String(out);
    }
}
