/*
 * Turns a long https invitation carrying a #peer= fragment into a short link. The payload is
 * stored on the first mirror that confirms it, up to three tries. The long form is kept locally
 * under the payload hash, and copies go to up to two other mirrors on a background thread. qr maps
 * a short link back to the stored long form. resolve fetches a short link remotely within a
 * twelve-second deadline.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class ShortInvitation {
    /**
     * Requires an https host, a path without whitespace, '#' or '?', then "#i=" and exactly 43
     * base64url characters.
     */
    static boolean matches(String value) {
        return value != null && value.matches(
                "https://[A-Za-z0-9.-]+/[^\\s#?]*#i=[A-Za-z0-9_-]{43}");
    }

    static String publish(Context context, Ledger ledger, String longInvitation)
            throws Exception {
        // Invitations that are not https or carry no #peer= fragment are returned unchanged.
        if (!longInvitation.startsWith("https://")
                || !longInvitation.contains("#peer=")) return longInvitation;
        URI uri = new URI(longInvitation);
        // The origin is rebuilt from scheme, authority and path only, dropping query and fragment.
        String origin = RescueBridge.endpoint(new URI(uri.getScheme(), uri.getRawAuthority(),
                uri.getRawPath(), null, null).toASCIIString());
        String payload = uri.getRawFragment().substring("peer=".length());
        String id = Ledger.hash(payload);
        Set<String> mirrors = new LinkedHashSet<>();
        mirrors.add(origin);
        SharedPreferences state = EnrollmentClient.state(context);
        String profileId = state.getString("profile", "");
        mirrors.addAll(PeerSync.routes(context, profileId, ledger.me));
        String accepted = "";
        int stored = 0;
        for (String mirror : mirrors) {
            // The check runs before each attempt, so at most three mirrors are tried: the origin
            // first, then the peer routes in insertion order.
            if (stored++ == 3) break;
            try {
                JSONObject response = RescueBridge.request(mirror, "invite-store",
                        Ledger.obj("v", 1, "payload", payload));
                // A mirror counts only if it answers version 1, echoes the same hash id and
                // reports stored.
                if (Ledger.exactLong(response, "v") == 1 && id.equals(response.getString("id"))
                        && response.getBoolean("stored")) {
                    accepted = mirror; break;
                }
            } catch (Exception ignored) {
            }
        }
        if (accepted.isEmpty()) {
            throw new IOException("ارسال دعوت آماده نشد؛ دوباره تلاش کنید.");
        }
        // The local copy lets qr return the long form for this id.
        if (!context.getSharedPreferences("short-invitations", 0).edit()
                .putString(id, longInvitation).commit()) {
            throw new IOException("دعوت روی گوشی ذخیره نشد.");
        }
        String primary = accepted;
        new Thread(() -> {
            int copies = 0;
            for (String mirror : mirrors) {
                if (mirror.equals(primary)) continue;
                // The accepted mirror is skipped and at most two others are tried; failures are
                // ignored.
                if (copies++ == 2) break;
                try {
                    RescueBridge.request(mirror, "invite-store",
                            Ledger.obj("v", 1, "payload", payload));
                } catch (Exception ignored) {
                }
            }
        }, "invitation-replica-copy").start();
        return accepted + "#i=" + id;
    }

    /**
     * An unmatched code, or an id never stored here, is returned as given.
     */
    static String qr(Context context, String shortCode) {
        if (!matches(shortCode)) return shortCode;
        String id = shortCode.substring(shortCode.indexOf("#i=") + "#i=".length());
        return context.getSharedPreferences("short-invitations", 0)
                .getString(id, shortCode);
    }

    static String resolve(String shortCode) throws Exception {
        return resolve(shortCode, new BoundedHttps.CancelToken());
    }

    static String resolve(String shortCode, BoundedHttps.CancelToken cancel)
            throws Exception {
        long deadline = System.currentTimeMillis() + 12_000L;
        return IndividualInvitations.resolveShort(shortCode, deadline, cancel);
    }
}
