/*
 * Runs one encrypted administrative call. The client sends a signed request to the challenge
 * endpoint and checks that the signed challenge it gets back is bound to this profile, device,
 * nonce, epoch and route. It then does ECDH between a fresh P-256 key pair and the challenge's
 * encryption key and derives separate request and response keys with HKDF-SHA256. The request is
 * sent under AES-GCM, with the exact challenge body text as associated data. The Exchange keeps
 * the response key and that associated data so it can decrypt the reply and then zero them on
 * close.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Scoped encryption for administrative requests, using an encryption key distinct from the signing key.
 *
 * <p>Every administrative request derives fresh P-256 ECDH request and response keys from a signed
 * challenge bound to one route.
 */
final class AdminEncryption {
    private AdminEncryption() {}

    /**
     * Decodes an X.509 public key and accepts it only if its domain parameters equal secp256r1's;
     * a well-formed key on any other EC curve is rejected with the same message.
     */
    static ECPublicKey publicKey(String b64) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Ledger.canonical64(b64, 512)));
        if (!(key instanceof ECPublicKey)) throw new GeneralSecurityException("P-256 encryption key required");
        ECPublicKey value = (ECPublicKey) key;
        AlgorithmParameters expected = AlgorithmParameters.getInstance("EC");
        expected.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec p256 = expected.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = value.getParams();
        // The curve, generator, order and cofactor are compared one by one against parameters
        // built from the standard curve name, so the check does not depend on how the provider
        // names the decoded curve.
        if (!actual.getCurve().equals(p256.getCurve()) || !actual.getGenerator().equals(p256.getGenerator())
                || !actual.getOrder().equals(p256.getOrder()) || actual.getCofactor() != p256.getCofactor()) {
            throw new GeneralSecurityException("P-256 encryption key required");
        }
        return value;
    }

    /**
     * Verifies the challenge signature with the admin signing key, then returns the signed body
     * only if every scoping field matches this exact request.
     */
    static JSONObject challenge(JSONObject signed, String adminKey, String profile, String who,
            String nonce, long epoch, String route, long windowEnd, long now) throws Exception {
        JSONObject body = EnrollmentLink.verify(signed, adminKey);
        EnrollmentLink.fields(body, "v", "kind", "profile", "device", "requestNonce",
                "epoch", "expiresAt", "challengeId", "keyId", "key", "route");
        long expiresAt = Ledger.exactLong(body, "expiresAt");
        // expiresAt must be later than now and at most the smaller of windowEnd and now + 65000;
        // with now = 0 and windowEnd = 300000, 65000 passes and 65001 fails, while with windowEnd
        // = 64000 even 65000 fails.
        if (Ledger.exactLong(body, "v") != 1
                || !"admin-encryption".equals(body.getString("kind"))
                || !profile.equals(body.getString("profile"))
                || !who.equals(body.getString("device"))
                || !nonce.equals(body.getString("requestNonce"))
                || epoch != Ledger.exactLong(body, "epoch")
                || !route.equals(body.getString("route"))
                || !EnrollmentLink.uuid(body.getString("challengeId"))
                || expiresAt <= now || expiresAt > windowEnd
                || expiresAt > now + 65000L
                || !Ledger.hash(body.getString("key")).equals(body.getString("keyId"))) {
            throw new IOException("Administrative encryption challenge scope invalid");
        }
        // The return value is ignored; the call only makes a non-P-256 encryption key fail here
        // instead of later during encryption.
        publicKey(body.getString("key"));
        // Comparing the base64 strings catches a challenge that reuses the signing key for
        // encryption.
        if (body.getString("key").equals(adminKey)) {
            throw new GeneralSecurityException("Encryption key must be distinct from signing key");
        }
        return body;
    }

    /**
     * Holds the signed outbound packet and the secrets needed to open its single reply; decrypt
     * must run before close, because close zeroes the key and the associated data in place.
     */
    static final class Exchange implements AutoCloseable {
        final JSONObject packet;
        final long expiresAt;
        private final byte[] responseKey;
        private final byte[] aad;
        Exchange(JSONObject packet, long expiresAt, byte[] responseKey, byte[] aad) {
            this.packet = packet;
            this.expiresAt = expiresAt;
            this.responseKey = responseKey;
            this.aad = aad;
        }
        JSONObject decrypt(JSONObject response) throws Exception {
            EnrollmentLink.fields(response, "iv", "ciphertext");
            byte[] ciphertext = Ledger.canonical64(response.getString("ciphertext"), 128 * 1024);
            // Sixteen bytes is the smallest valid ciphertext, since the 128-bit GCM tag alone
            // fills it; the upper limit caps the decoded reply at 64 KiB.
            if (ciphertext.length < 16 || ciphertext.length > 64 * 1024) {
                throw new IOException("Encrypted admin response exceeds limit");
            }
            // crypt rejects any IV that is not twelve bytes, and GCM authentication fails unless
            // the reply was sealed with the response key over the same challenge body.
            byte[] plain = crypt(Cipher.DECRYPT_MODE, responseKey,
                    Ledger.canonical64(response.getString("iv"), 16), aad, ciphertext);
            try {
                // The REPORT action makes malformed UTF-8 throw instead of being silently replaced
                // before JSON parsing; the decrypted bytes are zeroed whether or not parsing
                // succeeds.
                return new JSONObject(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString());
            } finally { Arrays.fill(plain, (byte) 0); }
        }
        @Override public void close() {
            Arrays.fill(responseKey, (byte) 0);
            Arrays.fill(aad, (byte) 0);
        }
    }

    /**
     * HKDF-SHA256 with one expand block: extract with the salt as HMAC key, then HMAC(PRK, info ||
     * 0x01), so the output is always 32 bytes, enough for an AES-256 key.
     */
    static byte[] derive(byte[] agreement, byte[] salt, String route, String direction) throws Exception {
        Mac extract = Mac.getInstance("HmacSHA256");
        extract.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] pseudoRandomKey = extract.doFinal(agreement);
        try {
            extract.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            // The route and direction in the info string give "request" and "response" unrelated
            // keys from the same shared secret, and keys for one route are unusable on another.
            extract.update(("DralaRa.AdminEncryption:v1:" + route + ":" + direction)
                    .getBytes(StandardCharsets.UTF_8));
            return extract.doFinal(new byte[] {1});
        } finally { Arrays.fill(pseudoRandomKey, (byte) 0); }
    }

    /**
     * AES-GCM with a 128-bit tag; the same associated data must be supplied in both directions, or
     * decryption throws.
     */
    static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] aad, byte[] data) throws Exception {
        if (iv.length != 12) throw new IOException("Twelve-byte admin nonce required");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    /**
     * Builds the encrypted, signed request for one challenge; the caller owns the returned
     * Exchange and must close it.
     */
    static Exchange encrypt(Ledger ledger, JSONObject challenge, String challengeBody,
            JSONObject inner, String route, long epoch) throws Exception {
        // Refuses to use a challenge on any route other than the one it was issued for.
        if (!route.equals(challenge.getString("route"))) throw new IOException("Administrative route mismatch");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair requestPair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(requestPair.getPrivate());
        agreement.doPhase(publicKey(challenge.getString("key")), true);
        byte[] shared = agreement.generateSecret();
        // The raw challenge body text is the associated data, and its SHA-256 is the HKDF salt, so
        // both keys and both ciphertexts are tied to that one challenge.
        byte[] aad = challengeBody.getBytes(StandardCharsets.UTF_8);
        byte[] salt = MessageDigest.getInstance("SHA-256").digest(aad);
        byte[] plain = inner.toString().getBytes(StandardCharsets.UTF_8);
        byte[] requestKey = null, responseKey = null;
        try {
            requestKey = derive(shared, salt, route, "request");
            responseKey = derive(shared, salt, route, "response");
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, requestKey, iv, aad, plain);
            JSONObject out = Ledger.obj("v", 1, "who", ledger.me, "time", System.currentTimeMillis(),
                    "nonce", UUID.randomUUID().toString(), "epoch", epoch,
                    "challengeId", challenge.getString("challengeId"),
                    "ephemeralKey", Ledger.b64(requestPair.getPublic().getEncoded()),
                    "iv", Ledger.b64(iv), "ciphertext", Ledger.b64(ciphertext));
            // The packet carries only the ephemeral public key, IV and ciphertext, never the inner
            // JSON in clear; the Exchange expiry is the challenge's expiresAt.
            return new Exchange(SyncEngine.signed(ledger, out), Ledger.exactLong(challenge, "expiresAt"),
                    responseKey, aad);
        } catch (Throwable e) {
            // The response key only outlives this method when handed to the Exchange.
            if (responseKey != null) Arrays.fill(responseKey, (byte) 0);
            throw e;
        } finally {
            // The shared secret, salt, plaintext and request key are zeroed on every exit, because
            // none of them outlives this method.
            Arrays.fill(shared, (byte) 0); Arrays.fill(salt, (byte) 0);
            Arrays.fill(plain, (byte) 0); if (requestKey != null) Arrays.fill(requestKey, (byte) 0);
        }
    }

    /**
     * Full round trip: signed challenge request, challenge verification, encryption, then one post
     * to path whose reply is decrypted and returned.
     */
    static JSONObject post(android.content.Context context, Ledger ledger, AdminClient.Route route,
            String path, JSONObject inner) throws Exception {
        String profile = EnrollmentClient.state(context).getString("profile", route.config.profile);
        // A stored profile takes precedence over the configured one; it must be a UUID, and schema
        // versions below 3 cannot use this flow.
        if (!EnrollmentLink.uuid(profile) || route.config.schemaVersion < 3) {
            throw new IOException("Official encrypted administration is not configured");
        }
        JSONObject request = Ledger.obj("v", 1, "who", ledger.me, "time", System.currentTimeMillis(),
                "nonce", UUID.randomUUID().toString(), "epoch", route.window.epochIndex, "route", path);
        // The challenge fetch shares the route window's end as its deadline, and its nonce is
        // checked again inside challenge().
        JSONObject challengeResponse = BoundedHttps.postPath(route.endpoint, "/admin/challenge",
                SyncEngine.signed(ledger, request).toString().getBytes(StandardCharsets.UTF_8),
                route.window.endMillis, new BoundedHttps.CancelToken());
        JSONObject challenge = challenge(challengeResponse, route.config.key, profile, ledger.me,
                request.getString("nonce"), route.window.epochIndex, path, route.window.endMillis,
                System.currentTimeMillis());
        try (Exchange exchange = encrypt(ledger, challenge, challengeResponse.getString("body"), inner,
                path, route.window.epochIndex)) {
            byte[] body = exchange.packet.toString().getBytes(StandardCharsets.UTF_8);
            try {
                // The deadline is whichever comes first, the challenge expiry or the window end,
                // so no request is sent on an expired challenge.
                return exchange.decrypt(BoundedHttps.postPath(route.endpoint, path, body,
                        Math.min(exchange.expiresAt, route.window.endMillis), new BoundedHttps.CancelToken()));
            } finally { Arrays.fill(body, (byte) 0); }
        }
    }
}
