/*
 * Packs a batch of signed ledger events into an encrypted, sender-signed capsule for a single
 * recipient on a single network, and unpacks it again. seal checks the batch and keys, derives an
 * AES-GCM key from a fresh ephemeral P-256 key and the recipient key, encrypts, then signs the
 * whole header plus ciphertext. open runs the same steps in reverse: it checks the signature and
 * size bounds first, then the scope fields, then decrypts. The scope fields are checked again
 * inside the payload, and the event batch is validated again.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventCapsule {
  static final int MAX_PLAIN = 96 * 1024;
  /**
   * MAX_BODY must be larger than MAX_PLAIN because the signed body carries the ciphertext in
   * base64 along with the header fields.
   */
  static final int MAX_BODY = 136 * 1024;
  private EventCapsule(){}

  /**
   * Only canonical keys get through: decoding the bytes and encoding them again must give the same
   * bytes. The curve, generator, order and cofactor must also match secp256r1, so an EC key on any
   * other curve is rejected.
   */
  static PublicKey publicKey(String k) throws Exception{
    byte[] b = Ledger.canonical64(k, 512);
    PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b));
    if (!(key instanceof ECPublicKey) || !Arrays.equals(b, key.getEncoded())) throw new GeneralSecurityException("Canonical P-256 required");
    AlgorithmParameters a = AlgorithmParameters.getInstance("EC");
    a.init(new ECGenParameterSpec("secp256r1"));
    ECParameterSpec p = ((ECPublicKey)key).getParams(); ECParameterSpec q = a.getParameterSpec(ECParameterSpec.class);
    if (!p.getCurve().equals(q.getCurve()) || !p.getGenerator().equals(q.getGenerator()) || !p.getOrder().equals(q.getOrder()) || p.getCofactor() != q.getCofactor())
      throw new GeneralSecurityException("P-256 required");
    return key;
  }

  /**
   * The body is stored as the exact string that was signed, so the verifier checks those same
   * bytes and never depends on JSON re-serialisation.
   */
  static JSONObject signed(JSONObject body, String key, PrivateKey priv) throws Exception{
    String b = body.toString(); Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(priv); s.update(b.getBytes(StandardCharsets.UTF_8));
    return Ledger.obj("body", b, "key", key, "signature", Ledger.b64(s.sign()));
  }

  /**
   * The size bound is checked before any signature work. The signature is only checked against the
   * key carried inside the packet, so callers must still check who that key belongs to, as open
   * does through the sender hash.
   */
  static JSONObject verified(JSONObject p, int max) throws Exception{
    EnrollmentLink.fields(p, "body", "key", "signature"); String b = p.getString("body");
    if (b.getBytes(StandardCharsets.UTF_8).length > max) throw new IOException("Signed packet bound");
    Signature s = Signature.getInstance("SHA256withECDSA"); s.initVerify(publicKey(p.getString("key"))); s.update(b.getBytes(StandardCharsets.UTF_8));
    if (!s.verify(Ledger.canonical64(p.getString("signature"), 256))) throw new GeneralSecurityException("Packet signature invalid");
    return new JSONObject(b);
  }

  /**
   * Builds the associated data by hand in a fixed key order, so sender and recipient get the same
   * bytes whatever key order the JSONObject uses. The ciphertext is left out because it does not
   * exist yet when sealing.
   */
  static byte[] aad(JSONObject p) throws Exception{
    return ("{\"v\":1,\"kind\":"+JSONObject.quote(p.getString("kind"))+",\"network\":"+JSONObject.quote(p.getString("network"))
      +",\"sender\":"+JSONObject.quote(p.getString("sender"))+",\"recipient\":"+JSONObject.quote(p.getString("recipient"))
      +",\"ephemeral\":"+JSONObject.quote(p.getString("ephemeral"))+",\"iv\":"+JSONObject.quote(p.getString("iv"))+"}")
      .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Uses the ECDH shared secret as HMAC-SHA256 input keyed by the network string, then runs a
   * second HMAC over a fixed label, the associated data and a counter byte of 1. The result is 32
   * bytes, so AES runs with a 256-bit key, and that key is tied to this exact header. The raw
   * secret and intermediate key are zeroed even if a step throws.
   */
  static byte[] secret(PrivateKey mine, PublicKey peer, String network, byte[] aad) throws Exception{
    KeyAgreement a = KeyAgreement.getInstance("ECDH"); a.init(mine); a.doPhase(peer, true); byte[] z = a.generateSecret(); byte[] prk = null;
    try{Mac m = Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(network.getBytes(StandardCharsets.UTF_8), "HmacSHA256")); prk = m.doFinal(z);
      m.init(new SecretKeySpec(prk, "HmacSHA256")); m.update("UnionChain.EventCapsule.v1\n".getBytes(StandardCharsets.UTF_8)); m.update(aad); m.update((byte)1);
      return m.doFinal();
    }finally{Arrays.fill(z,(byte)0); if(prk!=null)Arrays.fill(prk,(byte)0);}
  }

  /**
   * A batch must hold 1 to 32 events. Each event must pass Ledger.verifiedBody, and two events
   * with the same hash fail the whole batch.
   */
  static void events(JSONArray e) throws Exception{
    if(e.length()<1||e.length()>32) throw new IOException("Event batch bound");
    Set<String> seen=new HashSet<>();
    for(int i=0;i<e.length();i++) if(!seen.add(Ledger.hash(Ledger.verifiedBody(e.getJSONObject(i))))) throw new IOException("Duplicate event");
  }

  static JSONObject seal(JSONArray events, String network, String recipientKey, String senderKey, PrivateKey senderPrivate) throws Exception{
    if(!EnrollmentLink.uuid(network)) throw new IOException("Network invalid");
    events(events); PublicKey recipient=publicKey(recipientKey); publicKey(senderKey);
    // A new ephemeral key pair and a random 12-byte IV are made for every capsule, so no key and
    // IV pair is ever reused.
    KeyPairGenerator g=KeyPairGenerator.getInstance("EC"); g.initialize(new ECGenParameterSpec("secp256r1")); KeyPair eph=g.generateKeyPair();
    byte[] iv=new byte[12]; new SecureRandom().nextBytes(iv);
    JSONObject p=Ledger.obj("v",1,"kind","encrypted-ledger-events","network",network,"sender",Ledger.hash(senderKey),"recipient",Ledger.hash(recipientKey),"ephemeral",Ledger.b64(eph.getPublic().getEncoded()),"iv",Ledger.b64(iv));
    // The network and recipient hash are repeated inside the plaintext so that open can check them
    // again after decryption.
    byte[] plain=Ledger.obj("v",1,"network",network,"recipient",Ledger.hash(recipientKey),"events",events).toString().getBytes(StandardCharsets.UTF_8);
    if(plain.length>MAX_PLAIN) throw new IOException("Event plain bound");
    byte[] aad=aad(p); byte[] key=secret(eph.getPrivate(),recipient,network,aad);
    // The ciphertext is added to the header before signing, so the signature covers the ciphertext
    // and every header field.
    try{Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv)); c.updateAAD(aad); p.put("ciphertext",Ledger.b64(c.doFinal(plain))); return signed(p,senderKey,senderPrivate);}
    finally{Arrays.fill(plain,(byte)0); Arrays.fill(key,(byte)0);}
  }

  static JSONArray open(JSONObject env, String network, String recipientKey, PrivateKey recipientPrivate) throws Exception{
    JSONObject p=verified(env,MAX_BODY); EnrollmentLink.fields(p,"v","kind","network","sender","recipient","ephemeral","iv","ciphertext");
    // The signing key's hash must equal the sender field, which ties the capsule to the key that
    // signed it. The recipient hash must match the caller's own key.
    if(Ledger.exactLong(p,"v")!=1||!"encrypted-ledger-events".equals(p.getString("kind"))||!EnrollmentLink.uuid(network)||!network.equals(p.getString("network"))
      ||!Ledger.hash(env.getString("key")).equals(p.getString("sender"))||!Ledger.hash(recipientKey).equals(p.getString("recipient")))throw new GeneralSecurityException("Capsule scope invalid");
    byte[] iv=Ledger.canonical64(p.getString("iv"),16), cipherText=Ledger.canonical64(p.getString("ciphertext"),131094);
    // 17 bytes is the smallest possible input: the 16-byte GCM tag plus at least one byte of
    // plaintext.
    if(iv.length!=12||cipherText.length<17||cipherText.length>MAX_PLAIN+16) throw new IOException("Cipher bound");
    byte[] aad=aad(p), key=secret(recipientPrivate,publicKey(p.getString("ephemeral")),network,aad); byte[] plain=null;
    // doFinal throws if the tag, header or key does not match, so no plaintext is returned for a
    // changed capsule.
    try{Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv)); c.updateAAD(aad); plain=c.doFinal(cipherText);
      // The decoder is set to REPORT, so malformed UTF-8 throws instead of being silently
      // replaced.
      if(plain.length>MAX_PLAIN)throw new IOException("Plain bound"); JSONObject payload=new JSONObject(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString());
      EnrollmentLink.fields(payload,"v","network","recipient","events"); if(Ledger.exactLong(payload,"v")!=1||!network.equals(payload.getString("network"))||!p.getString("recipient").equals(payload.getString("recipient")))throw new GeneralSecurityException("Payload scope invalid");
      JSONArray e=payload.getJSONArray("events"); events(e); return e;}
    finally{Arrays.fill(key,(byte)0); if(plain!=null)Arrays.fill(plain,(byte)0);}
  }
}
