/*
 * Keeps the EC signing key at rest only as an AES-GCM record sealed with an Android Keystore key.
 * load reads the sealed record, reads a legacy plaintext key, or creates a secp256r1 pair when no
 * identity exists, and checks the result against the stored public key. It then persists the
 * sealed form and drops the plaintext. seal and unseal share key() and additionalData, so a record
 * opens only under the same alias, files directory and public key.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Seals the signing private key with an Android Keystore AES-GCM key. */
final class IdentityVault {
    static final String SEALED = "sealedSecret";
    /**
     * Renaming the alias makes key() create a fresh key, and every existing record would then fail
     * to unseal.
     */
    private static final String ALIAS = "DralaRa.Identity.AES.v1";
    private static final byte[] MAGIC = {'C', 'C', 'I', '1'};

    /**
     * Returns the stored AES key, creating it on first use. Randomized encryption is required, so
     * the Keystore picks each GCM nonce and seal reads it back from the cipher instead of
     * supplying one.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey(ALIAS, null);
        if (key != null) return (SecretKey) key;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Used as GCM associated data: a record moved to another files directory or paired with
     * another public key fails its tag check. Changing this string breaks every record already
     * sealed.
     */
    private static byte[] additionalData(Context context, String publicKey) {
        return ("DralaRaIdentity:v1:" + context.getFilesDir().getAbsolutePath()
                + ":" + publicKey).getBytes(StandardCharsets.UTF_8);
    }

    private static String seal(Context context, String publicKey, byte[] secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(additionalData(context, publicKey));
        byte[] nonce = cipher.getIV();
        // The ciphertext sits at fixed offset 16, which is 4 magic bytes plus a 12-byte nonce, so
        // any other nonce length is refused.
        if (nonce.length != 12) throw new GeneralSecurityException("Invalid identity nonce");
        byte[] ciphertext = cipher.doFinal(secret);
        // A 100-byte secret yields 116 bytes of ciphertext with the 16-byte tag, so the record is
        // 4 + 12 + 116 = 132 bytes.
        byte[] record = new byte[4 + nonce.length + ciphertext.length];
        System.arraycopy(MAGIC, 0, record, 0, 4);
        System.arraycopy(nonce, 0, record, 4, nonce.length);
        System.arraycopy(ciphertext, 0, record, 16, ciphertext.length);
        return Ledger.b64(record);
    }

    private static byte[] unseal(Context context, String publicKey, String sealed) throws Exception {
        byte[] record = Ledger.canonical64(sealed, 4096);
        // 33 is the smallest possible record: 4 magic bytes, a 12-byte nonce, a 16-byte tag and
        // one byte of data.
        if (record.length < 33 || !Arrays.equals(Arrays.copyOf(record, 4), MAGIC)) {
            throw new GeneralSecurityException("Invalid sealed identity");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches what seal produced; a flipped bit or different associated
        // data makes doFinal throw instead of returning bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Arrays.copyOfRange(record, 4, 16)));
        cipher.updateAAD(additionalData(context, publicKey));
        return cipher.doFinal(Arrays.copyOfRange(record, 16, record.length));
    }

    static synchronized PrivateKey load(Context context, SharedPreferences preferences)
            throws Exception {
        String publicKey = preferences.getString("public", "");
        byte[] raw = null;
        try {
            if (preferences.contains(SEALED)) {
                raw = unseal(context, publicKey, preferences.getString(SEALED, ""));
            } else if (preferences.contains("secret")) {
                raw = Ledger.canonical64(preferences.getString("secret", ""), 4096);
            } else if (publicKey.isEmpty()) {
                // Reached only when no public key is stored at all, so a new identity is created
                // only on a truly empty store.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                publicKey = Ledger.b64(pair.getPublic().getEncoded());
                raw = pair.getPrivate().getEncoded();
            } else {
                // A stored public key without any secret throws instead of generating, so the
                // existing public identity is never replaced.
                throw new IOException("Identity key is missing; public identity was preserved");
            }

            PrivateKey privateKey = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(raw));
            // Validation precedes any write, so a key that does not match the public key is never
            // sealed.
            Ledger.validateIdentity(privateKey, publicKey);
            if (!preferences.contains(SEALED)) {
                String sealed = seal(context, publicKey, raw);
                // One commit stores the public key and sealed record and removes the plaintext; if
                // it fails, the call throws.
                if (!preferences.edit().putString("public", publicKey)
                        .putString(SEALED, sealed).remove("secret").commit()) {
                    throw new IOException("هویت رمزگذاری\u200cشده ذخیره نشد؛ دوباره تلاش کنید");
                }
            } else if (preferences.contains("secret") && !preferences.edit()
                    .remove("secret").commit()) {
                throw new IOException("نسخه قدیمی هویت حذف نشد");
            }
            return privateKey;
        } finally {
            // The decoded key bytes are zeroed on every exit, including thrown errors.
            if (raw != null) Arrays.fill(raw, (byte) 0);
        }
    }

    private IdentityVault() { }
}
