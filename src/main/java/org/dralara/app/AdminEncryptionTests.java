/*
 * Self-checks for administrative encryption. The key derivation is compared against fixed hex
 * vectors. Signed challenges are then fed to the challenge checks, which must accept or refuse
 * them: another nonce, another route, expiry, a reused signing key and expiry-bound edges. Finally
 * the test plays the server side: it opens an encrypted request with the private encryption key,
 * seals a reply the client must decrypt, and confirms that a tampered reply is refused.
 */
package org.dralara.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.json.JSONObject;

final class AdminEncryptionTests {
    /**
     * Masking with 0xff keeps negative bytes at two digits, and Locale.ROOT keeps the hex digits
     * the same under any default locale.
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    static void run(Context global) throws Exception {
        // Fixed shared secret and salt, so derive's output is deterministic and can be compared
        // with the stored vectors for both directions.
        byte[] shared = new byte[22], salt = new byte[13];
        Arrays.fill(shared, (byte) 0x0b);
        for (int i = 0; i < salt.length; i++) salt[i] = (byte) i;
        EnrollmentLinkTests.check(hex(AdminEncryption.derive(shared, salt, "/admin/login", "request"))
                .equals("0fbda2294f6972177cf1511a36b59d80fe68c220be23863e12295627f9cfc4ef"),
                "HKDF request differs from independent Node vector");
        // Both directions are checked; identical outputs would mean the direction string is not
        // reaching the info input.
        EnrollmentLinkTests.check(hex(AdminEncryption.derive(shared, salt, "/admin/login", "response"))
                .equals("6a29c20f933167f63b16bdffe4b534c17f1691a02c44543268a369450f8561d5"),
                "HKDF directions are not independent");

        // An isolated context gives the Ledger its own device identity, which becomes ledger.me
        // and the packet signer.
        Context ctx = PilotTests.isolated(global, UUID.randomUUID().toString(), "admin-encryption");
        Ledger ledger = new Ledger(ctx);
        // Two separate pairs: admin signs challenges, and secret is the server-side encryption
        // key, which must pass publicKey's P-256 check.
        KeyPair admin = EnrollmentLinkTests.keys(), secret = EnrollmentLinkTests.keys();
        String adminKey = Ledger.b64(admin.getPublic().getEncoded());
        String secretKey = Ledger.b64(secret.getPublic().getEncoded());
        String profile = UUID.randomUUID().toString(), nonce = UUID.randomUUID().toString();
        // The window end lies 300 s ahead, so in most cases below the 65 s horizon, not the
        // window, is the binding limit.
        long now = System.currentTimeMillis(), until = now + 300_000L;
        JSONObject challengeBody = Ledger.obj("v", 1, "kind", "admin-encryption",
                "profile", profile, "device", ledger.me, "requestNonce", nonce, "epoch", 0,
                "expiresAt", now + 30_000L,
                "challengeId", UUID.randomUUID().toString(), "keyId", Ledger.hash(secretKey),
                "key", secretKey, "route", "/admin/login");
        JSONObject signed = EnrollmentLinkTests.sign(challengeBody, admin);
        // Baseline acceptance: every scoping field matches, and expiresAt sits 30 s ahead.
        JSONObject challenge = AdminEncryption.challenge(signed, adminKey, profile, ledger.me, nonce, 0,
                "/admin/login", until, now);
        // A fresh nonce stands for a different request, which must not be able to consume this
        // challenge.
        EnrollmentLinkTests.reject(() -> AdminEncryption.challenge(signed, adminKey, profile, ledger.me,
                        UUID.randomUUID().toString(), 0, "/admin/login", until, now),
                "Admin challenge replayed on another request");
        // Route binding: a login challenge cannot authorize another route.
        EnrollmentLinkTests.reject(() -> AdminEncryption.challenge(signed, adminKey, profile, ledger.me, nonce, 0,
                        "/admin/announce", until, now), "Login challenge reused to publish");
        // With now moved to now + 30000, expiresAt equals now, and the strict "later than now"
        // rule rejects it.
        EnrollmentLinkTests.reject(() -> AdminEncryption.challenge(signed, adminKey, profile, ledger.me, nonce, 0,
                        "/admin/login", until, now + 30_000), "Expired admin challenge accepted");
        // keyId is recomputed so that only the key-distinctness rule, not the hash match, can
        // cause the rejection.
        JSONObject sameKey = new JSONObject(challengeBody.toString())
                .put("key", adminKey).put("keyId", Ledger.hash(adminKey));
        EnrollmentLinkTests.reject(() -> AdminEncryption.challenge(EnrollmentLinkTests.sign(sameKey, admin),
                        adminKey, profile, ledger.me, nonce, 0, "/admin/login", until, now),
                "Signing private key reused for encryption");
        // 60275 ms ahead stays under the 65000 ms horizon and is accepted.
        JSONObject nearExpiry = EnrollmentLinkTests.sign(new JSONObject(challengeBody.toString())
                        .put("expiresAt", now + 60_275L),
                admin);
        AdminEncryption.challenge(nearExpiry, adminKey, profile, ledger.me, nonce, 0,
                "/admin/login", until, now);
        // Exactly 65000 ms ahead is accepted, which shows the horizon bound is inclusive.
        JSONObject exactHorizon = new JSONObject(challengeBody.toString())
                .put("expiresAt", now + 65_000L);
        AdminEncryption.challenge(EnrollmentLinkTests.sign(exactHorizon, admin), adminKey,
                profile, ledger.me, nonce, 0, "/admin/login", until, now);
        // One millisecond past the horizon must fail.
        JSONObject paddedExpiry = new JSONObject(challengeBody.toString())
                .put("expiresAt", now + 65_001L);
        EnrollmentLinkTests.reject(() -> AdminEncryption.challenge(EnrollmentLinkTests.sign(paddedExpiry, admin),
                        adminKey, profile, ledger.me, nonce, 0, "/admin/login", until, now),
                "Overlong challenge accepted outside bounded clock skew");
        // Same 65000 ms expiry, but the window ends at now + 64000, so the window deadline alone
        // rejects it.
        EnrollmentLinkTests.reject(() -> AdminEncryption.challenge(EnrollmentLinkTests.sign(exactHorizon, admin),
                        adminKey, profile, ledger.me, nonce, 0, "/admin/login", now + 64_000L, now),
                "Clock skew bypassed endpoint window deadline");

        // The numeric code must never appear in clear in the signed outer packet.
        try (AdminEncryption.Exchange exchange = AdminEncryption.encrypt(ledger, challenge,
                signed.getString("body"), Ledger.obj("code", "012345678901"), "/admin/login", 0)) {
            EnrollmentLinkTests.check(!exchange.packet.toString().contains("012345678901"),
                    "Gateway packet leaked numeric administrator code");
            // Verifies the outer signature with the device key, then repeats the server's ECDH
            // from the secret private key and the packet's ephemeral key.
            JSONObject outer = EnrollmentLink.verify(exchange.packet, ledger.publicKey);
            KeyAgreement core = KeyAgreement.getInstance("ECDH");
            core.init(secret.getPrivate());
            core.doPhase(AdminEncryption.publicKey(outer.getString("ephemeralKey")), true);
            byte[] privateShared = core.generateSecret();
            byte[] aad = signed.getString("body").getBytes(StandardCharsets.UTF_8);
            byte[] privateSalt = MessageDigest.getInstance("SHA-256").digest(aad);
            byte[] requestKey = AdminEncryption.derive(privateShared, privateSalt,
                    "/admin/login", "request");
            byte[] responseKey = AdminEncryption.derive(privateShared, privateSalt,
                    "/admin/login", "response");
            // The request is decrypted with the challenge body as associated data, the same text
            // the client used.
            byte[] request = AdminEncryption.crypt(Cipher.DECRYPT_MODE, requestKey,
                    Ledger.un64(outer.getString("iv")), aad,
                    Ledger.un64(outer.getString("ciphertext")));
            JSONObject inner = new JSONObject(new String(request, StandardCharsets.UTF_8));
            EnrollmentLinkTests.check(inner.getString("code").equals("012345678901"),
                    "Private core could not decrypt request");
            byte[] responseIv = new byte[12];
            new java.security.SecureRandom().nextBytes(responseIv);
            // Seals a reply with the response key and a fresh 12-byte IV, as the server would.
            byte[] responseCipher = AdminEncryption.crypt(Cipher.ENCRYPT_MODE, responseKey, responseIv, aad,
                    Ledger.obj("v", 1, "token", "fixture-session")
                            .toString().getBytes(StandardCharsets.UTF_8));
            EnrollmentLinkTests.check(exchange.decrypt(Ledger.obj("iv", Ledger.b64(responseIv),
                            "ciphertext", Ledger.b64(responseCipher))).getString("token")
                            .equals("fixture-session"),
                    "Client could not authenticate encrypted response");
            // Flipping the last bit changes the GCM tag, so the client's decrypt must throw.
            responseCipher[responseCipher.length - 1] ^= 1;
            JSONObject tampered = Ledger.obj("iv", Ledger.b64(responseIv),
                    "ciphertext", Ledger.b64(responseCipher));
            EnrollmentLinkTests.reject(() -> exchange.decrypt(tampered),
                    "Tampered encrypted server response accepted");
            // Zeroes this test's copies of the secrets; the Exchange zeroes its own copies when
            // try-with-resources closes it.
            Arrays.fill(privateShared, (byte) 0); Arrays.fill(requestKey, (byte) 0);
            Arrays.fill(responseKey, (byte) 0); Arrays.fill(request, (byte) 0);
        }
    }
}
