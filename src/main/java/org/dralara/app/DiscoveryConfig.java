/*
 * Parses and verifies a signed one-route gateway discovery, checks it against the stored discovery
 * and the installed full NetworkConfig, and keeps it on disk encrypted with an AndroidKeyStore
 * AES-GCM key. install runs parse, then the expiry and profile checks, then validateUpdate against
 * load(), then validateAgainstFull, then saves the trust pin, then encrypts and atomically writes
 * the envelope. load decrypts that file and runs parse again under the current trust choice, so a
 * stored discovery is always re-verified. Discovery.endpoint(now) then serves the route only
 * inside a window of its own epoch. State shared across calls is the "trustKey" entry in the
 * "network" preferences, the encrypted file and the keystore key. install takes
 * NetworkConfig.class before DiscoveryConfig.class.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * The signed one-route gateway discovery: the light sibling of NetworkConfig.Config, with the same
 * signer, profile, anchor and version sequence but one epoch and one route without fallbacks.
 *
 * Signed body, exact fields (schema 1 = standard six-window policy):
 * {"v":1,"profile":UUID,"anchorMillis":A,"version":N,"expiresAt":X,"epoch":E,"routeRevision":R,
 *  "route":{"url":"https://host/sync","expectedIps":["ip",...]}}
 * Schema 2 adds "connectionMode":"continuous-72h" and uses the continuous 72 h policy. All numbers
 * are JSON integers; version and routeRevision are at least 1, epoch at least 0, and expiresAt
 * covers the end of the epoch's burst. The envelope is {"body","key","signature"} as for every
 * campaign document.
 */
final class DiscoveryConfig {
    /**
     * Keystore alias of the file key. With another alias a new key would be generated, and files
     * written before could no longer be decrypted.
     */
    private static final String ALIAS = "DralaRa.DiscoveryConfig.AES.v1";
    /**
     * Additional authenticated data given to both encryption and decryption. A file sealed under
     * different AAD fails the GCM tag check in load.
     */
    private static final byte[] AAD = "DralaRaDiscoveryConfig:v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Four header bytes that load checks before it tries to decrypt.
     */
    private static final byte[] MAGIC = {'C', 'C', 'D', '1'};
    /**
     * Byte bound used three ways: on the UTF-8 size of an envelope, as the verification limit,
     * and, plus 64 for header, nonce and tag, on the encrypted file read in load.
     */
    private static final int LIMIT = 65536;

    private DiscoveryConfig() {}

    /**
     * Immutable parse result. Only parse builds one, after every field and range check has passed.
     */
    static final class Discovery {
        final SyncPolicy policy;
        final String key, profile, body, envelope;
        final long anchorMillis, version, expiresAt, epoch, routeRevision;
        final NetworkConfig.Endpoint route;
        final int schemaVersion;

        /**
         * epoch and routeRevision come from the Endpoint that NetworkConfig.discoveryRoute built,
         * not from a second read of the JSON. key is the trust pin used for verification, and body
         * is the exact signed text used for same-version comparisons.
         */
        private Discovery(JSONObject signed, int schemaVersion, NetworkConfig.Endpoint route,
                          String key, String body, String envelope) throws Exception {
            this.schemaVersion = schemaVersion;
            profile = signed.getString("profile");
            anchorMillis = Ledger.exactLong(signed, "anchorMillis");
            version = Ledger.exactLong(signed, "version");
            expiresAt = Ledger.exactLong(signed, "expiresAt");
            epoch = route.epoch;
            routeRevision = route.routeRevision;
            // Only schemas 1 and 2 reach this point. Schema 2 selects the continuous policy, and
            // schema 1 the standard windows anchored at anchorMillis.
            policy = schemaVersion == 2 ? SyncPolicy.continuous(anchorMillis) : new SyncPolicy(anchorMillis);
            this.route = route;
            this.key = key;
            this.body = body;
            this.envelope = envelope;
        }

        /** The route only inside a window of its own epoch and before the signed expiry. */
        NetworkConfig.Endpoint endpoint(long nowMillis) {
            // Expiry is checked first. A time that lies in no window, or in a window of another
            // epoch, gives null as well. With an anchor three days and one second back and epoch
            // 0, now yields the route, while now plus one window duration yields null.
            SyncPolicy.Window window = policy.activeWindow(nowMillis);
            return nowMillis >= expiresAt || window == null || window.epochIndex != epoch ? null : route;
        }
    }

    /**
     * Each step throws on failure, so a returned Discovery is never null. The checks run in this
     * order: size, pin presence, signature, exact field set for the schema, UUID, ranges, route
     * shape, and expiry against the burst end.
     */
    static Discovery parse(String envelope, String trustKey) throws Exception {
        // The bound is on UTF-8 bytes, not chars, so multibyte text counts at its encoded size.
        if (envelope == null || envelope.getBytes(StandardCharsets.UTF_8).length > LIMIT) {
            throw new IOException("Discovery exceeds limit");
        }
        if (trustKey == null || trustKey.isEmpty()) throw new GeneralSecurityException("Explicit public trust pin required");
        JSONObject wire = new JSONObject(envelope);
        // Exact envelope, pinned P-256 key verbatim, signature over the body's UTF-8 bytes.
        JSONObject signed = EnrollmentLink.verify(wire, trustKey, LIMIT);
        // exactLong rejects non-integers. The tests show that a version of 3.5 is refused.
        long schema = Ledger.exactLong(signed, "v");
        if (schema == 2) {
            // Schema 2 requires connectionMode on top of the schema-1 names. The tests show that
            // both an extra name and a missing name cause a rejection.
            EnrollmentLink.fields(signed, "v", "profile", "anchorMillis", "version", "expiresAt", "epoch",
                    "routeRevision", "route", "connectionMode");
            // The mode must be exactly this string. Its presence is already ensured by the field
            // check above.
            if (!"continuous-72h".equals(signed.get("connectionMode"))) throw new IOException("Unsupported connection policy");
        } else if (schema == 1) {
            EnrollmentLink.fields(signed, "v", "profile", "anchorMillis", "version", "expiresAt", "epoch",
                    "routeRevision", "route");
        } else {
            throw new IOException("Unsupported discovery version");
        }
        if (!EnrollmentLink.uuid(signed.getString("profile"))) throw new IOException("Discovery profile UUID required");
        long epoch = Ledger.exactLong(signed, "epoch"), revision = Ledger.exactLong(signed, "routeRevision");
        // version and routeRevision start at 1, while epoch and anchorMillis may be 0.
        if (Ledger.exactLong(signed, "version") < 1 || epoch < 0 || revision < 1
                || Ledger.exactLong(signed, "anchorMillis") < 0) {
            throw new IOException("Discovery version, epoch, revision or anchor invalid");
        }
        JSONObject value = signed.getJSONObject("route");
        // The route object must hold exactly url and expectedIps. The tests show that
        // discoveryRoute also refuses a URL path other than /sync and a zero-padded IP.
        EnrollmentLink.fields(value, "url", "expectedIps");
        // The cast to int cannot lose anything, because schema is 1 or 2 here. The body string is
        // taken from the wire envelope, not re-serialized.
        Discovery parsed = new Discovery(signed, (int) schema, NetworkConfig.discoveryRoute(epoch, value, revision),
                trustKey, wire.getString("body"), envelope);
        // The policy configuration depends on the schema, so the burst end is computed only after
        // the Discovery exists.
        SyncPolicy.Configuration c = parsed.policy.configuration();
        // Exact arithmetic: a huge epoch throws instead of wrapping past the expiry check.
        long burstEnd = Math.addExact(Math.addExact(c.firstSyncMillis, Math.multiplyExact(epoch, c.periodMillis)),
                c.burstDurationMillis);
        // Example: with firstSync F, period P and burst B, epoch 2 must expire no earlier than F +
        // 2P + B. One millisecond less is rejected, as the tests check.
        if (parsed.expiresAt < burstEnd) throw new IOException("Discovery expiry must cover its burst");
        return parsed;
    }

    /** Rejects a discovery that an installed full configuration already supersedes or contradicts. */
    static void validateAgainstFull(Discovery d, NetworkConfig.Config full) throws Exception {
        // With no full configuration installed there is nothing to contradict.
        if (full == null) return;
        // The pin and the anchor must match, and the profile must match unless the full
        // configuration's profile is empty. The discovery version may equal or exceed the full
        // version but not fall below it.
        if (!d.key.equals(full.key) || !full.profile.isEmpty() && !d.profile.equals(full.profile)
                || d.anchorMillis != full.anchorMillis || d.version < full.version) {
            throw new IOException("Discovery is older than or differs from the authenticated configuration");
        }
        // Only endpoints of the discovery's epoch are compared. A higher discovery revision may
        // name a different route, a lower one is refused, and an equal one must repeat the URL and
        // the IP list exactly.
        for (NetworkConfig.Endpoint endpoint : full.endpoints) {
            if (endpoint.epoch != d.epoch) continue;
            if (d.routeRevision < endpoint.routeRevision) throw new IOException("Discovery route revision rolled back");
            if (d.routeRevision == endpoint.routeRevision && (!endpoint.url.equals(d.route.url)
                    || !endpoint.expectedIps.equals(d.route.expectedIps))) {
                throw new IOException("Same-revision discovery differs from authenticated primary");
            }
        }
    }

    /** Same rules as NetworkConfig.validateUpdate, for one epoch and one route. */
    static void validateUpdate(Discovery previous, Discovery next) throws Exception {
        // On first install, anything that parse accepted passes.
        if (previous == null) return;
        if (!previous.key.equals(next.key)) throw new GeneralSecurityException("Trust pin cannot change during an update");
        if (!previous.profile.equals(next.profile)) throw new IOException("Discovery campaign profile is immutable");
        if (previous.anchorMillis != next.anchorMillis) throw new IOException("Shared anchor is immutable");
        if (next.schemaVersion < previous.schemaVersion) throw new IOException("Discovery schema rollback rejected");
        if (next.version < previous.version) throw new IOException("Discovery rollback rejected");
        // An equal version must carry the byte-identical body string, so two different bodies
        // never share a version.
        if (next.version == previous.version && !next.body.equals(previous.body)) {
            throw new IOException("Same version must retain the exact signed body");
        }
        // Moving to a later epoch sets no constraint on routeRevision.
        if (next.epoch < previous.epoch) throw new IOException("Discovery epoch rollback rejected");
        if (next.epoch == previous.epoch) {
            if (next.routeRevision < previous.routeRevision) throw new IOException("Route revision rollback rejected");
            boolean same = next.route.url.equals(previous.route.url) && next.route.expectedIps.equals(previous.route.expectedIps);
            // Within one epoch, a changed URL or IP list needs both a higher revision and a higher
            // version. For example, going from v3 r3 to v4 r3 with a new host is refused.
            if (!same && (next.routeRevision <= previous.routeRevision || next.version <= previous.version)) {
                throw new IOException("Route change requires newer signed route revision and version");
            }
        }
    }

    /** A full configuration received from a gateway may not roll back the known discovery. */
    static void validateFullResponse(Discovery d, NetworkConfig.Config received) throws Exception {
        // With no discovery known, a full response has no floor to respect.
        if (d != null) NetworkConfig.validateDiscoveryFloor(d, received);
    }

    /**
     * AtomicFile keeps a ".bak" sibling next to this file, which load also looks for.
     */
    private static File file(Context context) { return new File(context.getFilesDir(), "network-discovery.bin"); }

    /**
     * Returns the existing key under ALIAS or creates one. Randomized encryption is required, so
     * the keystore picks every nonce itself, and install reads it back with getIV.
     */
    private static SecretKey encryptionKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing != null) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /** Stored like NetworkConfig: magic, nonce length 12, nonce, AES-GCM ciphertext with tag. */
    static synchronized Discovery load(Context context) throws Exception {
        // Synchronized on the class, the same monitor install takes for its write, so a read never
        // interleaves with a write.
        File current = file(context);
        // A leftover backup alone still counts as a stored file, because AtomicFile.openRead
        // restores from it. When neither file exists the result is null.
        if (!current.exists() && !new File(current.getPath() + ".bak").exists()) return null;
        byte[] bytes;
        try (InputStream stream = new AtomicFile(current).openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = stream.read(chunk)) != -1; ) {
                output.write(chunk, 0, read);
                // The read stops as soon as the output grows past the bound, so an oversized file
                // is never fully buffered.
                if (output.size() > LIMIT + 64) throw new IOException("Encrypted discovery exceeds limit");
            }
            bytes = output.toByteArray();
        }
        // The minimum of 33 bytes is 4 for magic, 1 for the nonce length, 12 for the nonce and 16
        // for the tag, which fits an empty plaintext. The length byte must be exactly 12.
        if (bytes.length < MAGIC.length + 1 + 12 + 16 || !Arrays.equals(Arrays.copyOf(bytes, 4), MAGIC)
                || bytes[4] != 12) throw new IOException("Encrypted discovery header invalid");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Bytes 5 to 16 are the nonce and everything from 17 on is the ciphertext with a 128-bit
        // tag. A wrong key, wrong AAD or any altered byte makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 5, 17)));
        cipher.updateAAD(AAD);
        String envelope = new String(cipher.doFinal(Arrays.copyOfRange(bytes, 17, bytes.length)), StandardCharsets.UTF_8);
        // The envelope is verified again on every load.
        return parse(envelope, trust(context));
    }

    /**
     * NetworkConfig's trust choice: the release pin in production; otherwise the pin that install
     * saved, or the release pin while none is saved.
     */
    static String trust(Context context) throws Exception {
        // An empty string means no pin has been saved yet, and install writes the pin here on
        // first success.
        String installed = context.getSharedPreferences("network", Context.MODE_PRIVATE).getString("trustKey", "");
        // Production builds always use the release pin, whatever is saved.
        return BuildMode.production(context) || installed.isEmpty() ? EnrollmentLink.trustedKey(context) : installed;
    }

    /**
     * Verifies with the official trust key and stores the discovery. firstTrust is true only for a
     * signed enrollment link, whose campaign profile may not be recorded yet; otherwise the phone
     * must already belong to the discovery's campaign. A current endpoint is not required here.
     */
    static Discovery install(Context context, String envelope, boolean firstTrust) throws Exception {
        // One lock with NetworkConfig.install, which reads the discovery as its floor; taking
        // NetworkConfig's monitor first keeps the lock order of both installs the same.
        synchronized (NetworkConfig.class) {
            // Everything below runs under NetworkConfig's monitor, so reading the full
            // configuration and the stored discovery and writing the new one happen together.
            SharedPreferences network = context.getSharedPreferences("network", Context.MODE_PRIVATE);
            String persisted = network.getString("trustKey", "");
            Discovery candidate = parse(envelope, trust(context));
            // Once a pin is saved, only a discovery signed under that same pin is accepted.
            if (!persisted.isEmpty() && !persisted.equals(candidate.key)) throw new GeneralSecurityException("Trust pin cannot be replaced");
            // parse and load do not check expiry, so this is the only point that refuses an
            // already expired discovery.
            if (candidate.expiresAt <= System.currentTimeMillis()) throw new IOException("Expired routing update rejected");
            String enrolled = EnrollmentClient.state(context).getString("profile", "");
            // With no enrolled profile, the discovery is accepted only as first trust. Once a
            // profile is enrolled, the discovery must name it.
            if (enrolled.isEmpty() ? !firstTrust : !enrolled.equals(candidate.profile)) {
                throw new IOException("Discovery differs from registered campaign profile");
            }
            // load re-verifies the stored discovery. If it fails to decrypt or verify, install
            // throws before anything is written.
            validateUpdate(load(context), candidate);
            validateAgainstFull(candidate, NetworkConfig.load(context));
            // commit writes synchronously and returns false on failure. The pin is saved before
            // the file is written.
            if (persisted.isEmpty() && !network.edit().putString("trustKey", candidate.key).commit()) {
                throw new IOException("Trust pin could not be saved");
            }
            synchronized (DiscoveryConfig.class) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No nonce is passed in, so the keystore generates a fresh one for each
                // encryption.
                cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
                cipher.updateAAD(AAD);
                byte[] iv = cipher.getIV();
                // load accepts only a length byte of 12, so any other nonce size is refused before
                // writing.
                if (iv.length != 12) throw new GeneralSecurityException("Twelve-byte GCM nonce required");
                byte[] encrypted = cipher.doFinal(candidate.envelope.getBytes(StandardCharsets.UTF_8));
                AtomicFile atomic = new AtomicFile(file(context));
                FileOutputStream out = null;
                try {
                    // The layout written is magic, nonce length, nonce, then ciphertext with tag,
                    // which is exactly what load parses. finishWrite replaces the old file in one
                    // step.
                    out = atomic.startWrite();
                    out.write(MAGIC);
                    out.write(iv.length);
                    out.write(iv);
                    out.write(encrypted);
                    atomic.finishWrite(out);
                    return candidate;
                } catch (Exception e) {
                    // failWrite drops the partial write and leaves the previous file in place.
                    if (out != null) atomic.failWrite(out);
                    throw e;
                }
            }
        }
    }
}
