/*
 * Self-checks for admin client rules, run against a Context and asserted through
 * CharityAnnouncementsTests.check and rejects. It runs AdminEncryptionTests first, then covers
 * session expiry clamping, twelve-digit code validation and digit normalization, admin URL
 * targeting, and login failing before any network use when no server is configured. Next it builds
 * a signed network configuration in an isolated context to test Session validity, single use and
 * expiry. The last check is that nothing was written to the settings preferences.
 */
package org.dralara.app;

import android.content.Context;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminClientTests {
    static void run(Context ctx) throws Exception {
        AdminEncryptionTests.run(ctx);

        // checkedSessionExpiry takes the server's claimed expiry, the local clock and the end of
        // the endpoint window. Here a claim of five minutes plus 275 ms is accepted but clamped to
        // exactly now plus five minutes.
        long now = System.currentTimeMillis();
        long endpointUntil = now + 10L * 60_000L;
        long accepted = AdminClient.checkedSessionExpiry(
                now + 5L * 60_000L + 275L, now, endpointUntil);
        CharityAnnouncementsTests.check(accepted == now + 5L * 60_000L,
                "Server clock skew extended local session beyond five minutes");
        // Five seconds over five minutes is the largest overrun still accepted and clamped; 5001
        // ms over is rejected.
        CharityAnnouncementsTests.check(AdminClient.checkedSessionExpiry(
                        now + 5L * 60_000L + 5_000L, now, endpointUntil)
                        == now + 5L * 60_000L,
                "Bounded five-second server skew rejected");
        CharityAnnouncementsTests.rejects(() -> AdminClient.checkedSessionExpiry(
                now + 5L * 60_000L + 5_001L, now, now + 10L * 60_000L),
                "Excessive server session lifetime accepted");
        // An expiry equal to now counts as already expired.
        CharityAnnouncementsTests.rejects(() -> AdminClient.checkedSessionExpiry(
                now, now, now + 10L * 60_000L), "Expired session accepted");
        // The claim ends 75 ms after the endpoint window, so it is rejected even though the
        // clamped value of now plus five minutes would fit inside the window.
        CharityAnnouncementsTests.rejects(() -> AdminClient.checkedSessionExpiry(
                now + 5L * 60_000L + 275L, now, now + 5L * 60_000L + 200L),
                "Session extended beyond signed endpoint window");

        CharityAnnouncementsTests.rejects(() -> AdminClient.validateCode("short"),
                "Short admin codes rejected");
        // Twelve ASCII digits pass without throwing.
        AdminClient.validateCode("012345678901");
        // Persian and Arabic-Indic digits map to ASCII one for one, keeping count and order, and
        // leading zeroes stay.
        CharityAnnouncementsTests.check(AdminClient.normalizeCode(
                        "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u06f0\u06f1")
                .equals("012345678901"), "Persian digits normalize to exact ASCII wire code");
        CharityAnnouncementsTests.check(AdminClient.normalizeCode(
                        "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\u0660\u0661")
                .equals("012345678901"), "Arabic digits normalize to exact ASCII wire code");
        CharityAnnouncementsTests.check(AdminClient.normalizeCode(
                        "\u06f01\u0662\u06f34\u0665\u06f67\u0668\u06f90\u0661")
                .equals("012345678901"), "Mixed Persian Arabic and ASCII digits agree");
        CharityAnnouncementsTests.check(AdminClient.normalizeCode(
                        "000000000001").equals("000000000001"), "Leading zeroes are preserved");
        // Rejected inputs are eleven digits, thirteen digits, a trailing letter, a trailing space,
        // and twelve digits from a script that is not supported.
        String[] inputsToReject = {
            "01234567890", "0123456789012", "01234567890a",
            "01234567890 ", "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff10\uff11"
        };
        for (String input : inputsToReject) {
            CharityAnnouncementsTests.rejects(() -> AdminClient.validateCode(input),
                    "Only exactly twelve supported numeric digits are accepted");
        }

        // The admin path is placed next to the sync path, so any prefix before /sync is kept, and
        // a full URL to another host is refused.
        CharityAnnouncementsTests.check(BoundedHttps.adminTarget(
                        new URI("https://one.example/sync"), "/admin/login")
                .equals("/admin/login"), "Admin login is fixed sibling of sync endpoint");
        CharityAnnouncementsTests.check(BoundedHttps.adminTarget(
                        new URI("https://one.example/prefix/sync"), "/admin/announce")
                .equals("/prefix/admin/announce"), "Signed endpoint prefix retained");
        CharityAnnouncementsTests.rejects(() -> BoundedHttps.adminTarget(
                new URI("https://one.example/sync"), "https://other.example/admin/login"),
                "Arbitrary admin target refused");
        // A query string in the path is rejected, which keeps the code out of request URLs.
        CharityAnnouncementsTests.rejects(() -> BoundedHttps.postPath(null,
                "/admin/login?code=bad", new byte[0], Long.MAX_VALUE,
                new BoundedHttps.CancelToken()), "Credentials cannot enter request URL");

        // A freshly named isolated context has no server configuration, so login must fail.
        Context isolated = PilotTests.isolated(ctx,
                UUID.randomUUID().toString(), "admin-client");
        CharityAnnouncementsTests.rejects(() -> AdminClient.login(isolated, "012345678901"),
                "Unconfigured server fails before any network request");

        Ledger ledger = new Ledger(isolated);
        long fixtureNow = System.currentTimeMillis();
        // The anchor lies three days back; expiresAt is the policy's first sync time plus its
        // burst duration.
        long anchor = fixtureNow - 3L * 86_400_000L;
        SyncPolicy policy = new SyncPolicy(anchor);
        SyncPolicy.Window fixtureWindow = policy.activeWindow(fixtureNow);
        JSONObject fixture = Ledger.obj("v", 2, "anchorMillis", anchor,
                "version", 1, "expiresAt", policy.configuration().firstSyncMillis
                        + policy.configuration().burstDurationMillis,
                "endpoints", new JSONArray().put(Ledger.obj("epoch", 0,
                        "url", "https://fixture.example/sync",
                        "expectedIps", new JSONArray().put("192.0.2.1"))));
        // The configuration is signed with the ledger and verified against its public key, which
        // yields the epoch-0 endpoint at fixtureNow.
        NetworkConfig.Config fixtureConfig = NetworkConfig.verifyAndParse(
                CharityAnnouncementsTests.signed(ledger, fixture).toString(), ledger.publicKey);
        NetworkConfig.Endpoint fixtureEndpoint = fixtureConfig.endpoint(0L, fixtureNow);
        AdminClient.Session session = new AdminClient.Session(
                "fixture-only-token-never-authenticates", fixtureNow + 60_000L, fixtureConfig,
                fixtureEndpoint, fixtureWindow);
        CharityAnnouncementsTests.check(session.valid(), "Session is initially valid in memory");
        // consume marks the session used, so valid turns false and a second consume throws.
        session.consume();
        CharityAnnouncementsTests.check(!session.valid(),
                "Session consumed before one publish attempt");
        Objects.requireNonNull(session);
        CharityAnnouncementsTests.rejects(session::consume,
                "A session cannot publish twice");
        session.close();
        // An expiry one millisecond in the past makes valid false.
        AdminClient.Session expired = new AdminClient.Session(
                "fixture-only-token-never-authenticates", fixtureNow - 1L, fixtureConfig,
                fixtureEndpoint, fixtureWindow);
        CharityAnnouncementsTests.check(!expired.valid(), "Expired admin login rejected");
        expired.close();
        // The settings preferences must still be empty after everything above.
        CharityAnnouncementsTests.check(isolated.getSharedPreferences("settings", 0)
                .getAll().isEmpty(), "Admin code and session not persisted in settings");
    }
}
