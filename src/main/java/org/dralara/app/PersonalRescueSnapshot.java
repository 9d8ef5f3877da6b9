/*
 * Builds, verifies and opens an encrypted, signed phone-ledger snapshot, plus a signed request to
 * fetch one. key derives an AES key from the ledger's own EC key pair and a profile UUID. create
 * encrypts ledger.export() with that key and hands the envelope to signed. verified checks the
 * owner key, the signature and the scope fields before anything is decrypted, and open relies on
 * it. The network string is used as the key's profile, so it must pass the UUID check in both
 * create and open.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalRescueSnapshot {
  static final int MAX_BODY = 12 * 1024 * 1024;
  static final int MAX_WIRE = 16 * 1024 * 1024;

  private PersonalRescueSnapshot() { }

  /**
   * Runs ECDH between the ledger's secret and its own public key, so only the holder of that
   * secret gets the shared value. Then an HKDF-style step follows: extract with HMAC keyed by the
   * profile bytes, then expand one block with info = PROFILE_TAG + owner id and counter 1. The
   * result is 32 bytes, an AES-256 key.
   */
  static byte[] key(Ledger ledger, String profile) throws Exception {
    if (!EnrollmentLink.uuid(profile)) throw new GeneralSecurityException("Invalid rescue profile");
    PublicKey owner = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Ledger.canonical64(ledger.publicKey, 512)));
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(ledger.secret);
    agreement.doPhase(owner, true);
    byte[] shared = agreement.generateSecret(), salt = null, info = (PROFILE_TAG + ledger.me).getBytes(StandardCharsets.UTF_8);
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(profile.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      salt = mac.doFinal(shared);
      mac.init(new SecretKeySpec(salt, "HmacSHA256"));
      mac.update(info);
      mac.update((byte) 1);
      return mac.doFinal();
    } finally {
      // Intermediate secrets are zeroed even if a MAC call throws.
      Arrays.fill(shared, (byte) 0);
      if (salt != null) Arrays.fill(salt, (byte) 0);
    }
  }

  /**
   * The size check and the signature both use the exact UTF-8 bytes of body.toString(), and that
   * same text is stored as "body". A verifier can therefore check it without re-serialising.
   */
  static JSONObject signed(Ledger ledger, JSONObject body) throws Exception {
    String text = body.toString();
    if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BODY) throw new IOException("نسخهٔ بازیابی بیش از حد بزرگ است؛ داده‌ها روی گوشی حفظ شدند.");
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(ledger.secret);
    signature.update(text.getBytes(StandardCharsets.UTF_8));
    return Ledger.obj("body", text, "key", ledger.publicKey, "signature", Ledger.b64(signature.sign()));
  }

  static JSONObject create(Ledger ledger, String network, long revision) throws Exception {
    if (revision < 1) throw new GeneralSecurityException("Invalid rescue revision");
    byte[] key = key(ledger, network), content = ledger.export().getBytes(StandardCharsets.UTF_8);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is given, so the cipher picks a fresh one, and getIV() reads it back for the
      // envelope.
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
      // The AAD binds network, owner and revision. Editing any of them in the signed body makes
      // open's tag check fail.
      cipher.updateAAD((network + '\n' + ledger.me + '\n' + revision).getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = cipher.doFinal(content);
      return signed(ledger, Ledger.obj(
          "v", 1, "kind", "sealed-phone-snapshot", "network", network, "owner", ledger.me, "revision", revision,
          "iv", Ledger.b64(cipher.getIV()), "ciphertext", Ledger.b64(encrypted)));
    } finally {
      Arrays.fill(key, (byte) 0);
      Arrays.fill(content, (byte) 0);
    }
  }

  static JSONObject verified(Ledger ledger, String network, JSONObject wrapper) throws Exception {
    EnrollmentLink.fields(wrapper, "body", "key", "signature");
    String body = wrapper.getString("body");
    // An oversized body and a foreign key are both rejected before any signature work.
    if (body.getBytes(StandardCharsets.UTF_8).length > MAX_BODY || !ledger.publicKey.equals(wrapper.getString("key"))) {
      throw new GeneralSecurityException("Rescue owner mismatch");
    }
    PublicKey owner = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Ledger.canonical64(ledger.publicKey, 512)));
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(owner);
    signature.update(body.getBytes(StandardCharsets.UTF_8));
    // The signature is checked before the body is parsed, so only signed text reaches the JSON
    // parser and the scope checks.
    if (!signature.verify(Ledger.canonical64(wrapper.getString("signature"), 256))) throw new GeneralSecurityException("Rescue signature invalid");
    JSONObject envelope = new JSONObject(body);
    EnrollmentLink.fields(envelope, "v", "kind", "network", "owner", "revision", "iv", "ciphertext");
    if (Ledger.exactLong(envelope, "v") != 1 || !"sealed-phone-snapshot".equals(envelope.getString("kind")) ||
        !network.equals(envelope.getString("network")) || !ledger.me.equals(envelope.getString("owner")) ||
        Ledger.exactLong(envelope, "revision") < 1) throw new GeneralSecurityException("Rescue scope mismatch");
    return envelope;
  }

  static String open(Ledger ledger, String network, JSONObject wrapper) throws Exception {
    JSONObject envelope = verified(ledger, network, wrapper);
    byte[] key = key(ledger, network), plain = null;
    try {
      byte[] iv = Ledger.canonical64(envelope.getString("iv"), 16);
      // create's GCM cipher yields a 12-byte nonce, and any other length is refused here.
      if (iv.length != 12) throw new GeneralSecurityException("Invalid rescue nonce");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      cipher.updateAAD((network + '\n' + ledger.me + '\n' + Ledger.exactLong(envelope, "revision")).getBytes(StandardCharsets.UTF_8));
      plain = cipher.doFinal(Ledger.canonical64(envelope.getString("ciphertext"), MAX_BODY));
      // The plaintext is capped at 8 MiB and the record count at 10000, and each record must pass
      // Ledger.verifiedBody before the text is returned.
      if (plain.length > 8 * 1024 * 1024) throw new IOException("Rescue ledger exceeds bound");
      String text = new String(plain, StandardCharsets.UTF_8);
      JSONArray records = new JSONArray(text);
      if (records.length() > 10000) throw new IOException("Rescue ledger record bound");
      for (int i = 0; i < records.length(); i++) Ledger.verifiedBody(records.getJSONObject(i));
      return text;
    } finally {
      Arrays.fill(key, (byte) 0);
      // Only the byte copies are zeroed; the returned String keeps the plaintext.
      if (plain != null) Arrays.fill(plain, (byte) 0);
    }
  }

  static JSONObject readRequest(Ledger ledger, String network) throws Exception {
    // The 32 random nonce bytes and the current time make each signed fetch request distinct.
    byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    return signed(ledger, Ledger.obj("v", 1, "kind", "fetch-phone-snapshot",
        "network", network, "owner", ledger.me, "time", System.currentTimeMillis(), "nonce", Ledger.b64(nonce)));
  }

  private static final String PROFILE_TAG = "DralaRa.PersonalRescue.v1:";
}
