/*
 * Drives IdentityVault through Ledger in isolated contexts. A plaintext legacy key is migrated,
 * reloaded and used to sign. Then a tampered record and a record copied to another context must
 * both be refused.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/** Verifies migration, authenticated key sealing, and damaged-state refusal. */
final class IdentityVaultTests {
    /**
     * Throws AssertionError, so the first failing check stops run with its message.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    static void run(Context appContext) throws Exception {
        String prefix = UUID.randomUUID().toString();
        Context context = PilotTests.isolated(appContext, prefix, "legacy-identity");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair legacy = generator.generateKeyPair();
        String publicKey = Ledger.b64(legacy.getPublic().getEncoded());
        String secret = Ledger.b64(legacy.getPrivate().getEncoded());
        SharedPreferences preferences = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        // Seeds the legacy layout: a public key plus a plaintext secret and no sealed record.
        check(preferences.edit().putString("public", publicKey)
                .putString("secret", secret).commit(), "Legacy identity fixture saved");

        Ledger ledger = new Ledger(context);
        String group = ledger.create(10);
        String before = ledger.export();
        // Building the Ledger triggers the migration; the member id must still be the hash of the
        // same public key.
        check(ledger.publicKey.equals(publicKey) && ledger.me.equals(Ledger.hash(publicKey)),
                "Migration retains signing identity and member id");
        check(!preferences.contains("secret") && preferences.contains(IdentityVault.SEALED)
                && !preferences.getString(IdentityVault.SEALED, "").contains(secret),
                "Private signing key is sealed and plaintext preference removed");

        Ledger reloaded = new Ledger(context);
        check(reloaded.publicKey.equals(publicKey) && reloaded.export().equals(before)
                && reloaded.groups().containsKey(group), "Sealed identity reload verifies old signed records");
        reloaded.add("test", group, 0, Ledger.obj());
        check(new Ledger(context).events.size() == 2, "Migrated identity continues signing valid records");

        String sealed = preferences.getString(IdentityVault.SEALED, "");
        byte[] tampered = Ledger.un64(sealed);
        // Flipping the last bit alters the GCM tag, so decryption must fail authentication.
        tampered[tampered.length - 1] ^= 0x01;
        String altered = Ledger.b64(tampered);
        check(preferences.edit().putString(IdentityVault.SEALED, altered).commit(),
                "Tamper fixture saved");
        boolean refused = false;
        try {
            new Ledger(context);
        } catch (Exception expected) {
            // Refusal counts only if the failed load left both the damaged record and the public
            // key untouched, showing that no new identity was written over them.
            refused = preferences.getString(IdentityVault.SEALED, "").equals(altered)
                    && preferences.getString("public", "").equals(publicKey);
        }
        check(refused, "Damaged identity fails without replacing identity or records");

        // Restores the valid record so the isolated identity stays usable.
        check(preferences.edit().putString(IdentityVault.SEALED, sealed).commit(),
                "Isolated identity restored");
        // The copy carries the same public key and sealed bytes, so its rejection rests on the
        // files directory differing between the two contexts.
        Context copied = PilotTests.isolated(appContext, prefix, "copied-identity");
        copied.getSharedPreferences("identity", Context.MODE_PRIVATE).edit()
                .putString("public", publicKey).putString(IdentityVault.SEALED, sealed).commit();
        boolean copiedRejected = false;
        try { new Ledger(copied); } catch (Exception expected) { copiedRejected = true; }
        check(copiedRejected, "Ciphertext is bound to its identity storage context");
    }
}
