/*
 * Verifies a signed gateway configuration envelope against a pinned P-256 release key and parses
 * schema 2, 3 or 4 bodies into a Config of one or two epoch-indexed Endpoints. Accepted envelopes
 * are stored encrypted under an AndroidKeyStore AES-GCM key. install is the write path: it checks
 * the pin, then verifies and parses the candidate. It compares the candidate with the stored
 * config through validateUpdate and with a known discovery through validateDiscoveryFloor, saves
 * the pin on first use, and atomically writes the ciphertext. load decrypts the stored file and
 * runs verifyAndParse on it again. The pin lives in the "network" shared preferences, and load and
 * install synchronize on the class.
 */
package org.dralara.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies and stores the signed current/next gateway envelope. */
public final class NetworkConfig {
    /**
     * These are the two accepted ipRotationMode values for legacy bodies. The shared-edge value
     * relaxes only the adjacent-IP check in checkAdjacentRotation; EXTERNAL_DISJOINT is also
     * assigned to every schema 3 or newer body and to legacy bodies without a mode.
     */
    public static final String CLOUDFLARE_SHARED = "cloudflare-shared-edge-accepted";
    public static final String EXTERNAL_DISJOINT = "external-disjoint-verified";

    /**
     * Keystore alias for the file encryption key. Under a different alias, encryptionKey would
     * generate a new key, and the existing file would fail its GCM tag check.
     */
    private static final String ALIAS = "DralaRa.NetworkConfig.AES.v2";
    /**
     * Bound as additional authenticated data on every encrypt and decrypt, so ciphertext produced
     * with different AAD fails authentication.
     */
    private static final byte[] AAD = "DralaRaNetworkConfig:v2".getBytes(StandardCharsets.UTF_8);
    /**
     * The first four bytes of the stored file, checked by decrypt before any cryptographic work.
     */
    private static final byte[] MAGIC = {'C', 'C', 'N', '2'};
    /**
     * Caps the envelope at 65536 UTF-8 bytes; decrypt allows the encrypted file 64 bytes more for
     * its header and tag.
     */
    private static final int LIMIT = 65536;

    private static byte[] decode(String text) { return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP); }
    /**
     * Produces unpadded URL-safe Base64, giving one canonical spelling for the key string that
     * Config carries and that later comparisons use.
     */
    private static String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    /** Parses a Base64URL-encoded SPKI and requires the P-256 curve. */
    private static ECPublicKey publicKey(String encoded) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(encoded)));
        if (!(key instanceof ECPublicKey)) throw new GeneralSecurityException("P-256 public key required");
        ECPublicKey publicKey = (ECPublicKey) key;
        // Builds the reference secp256r1 parameters from the provider so that curve, generator,
        // order and cofactor can be compared field by field. A key on any other curve is rejected
        // even when its SPKI parses.
        AlgorithmParameters standard = AlgorithmParameters.getInstance("EC");
        standard.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = standard.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = publicKey.getParams();
        if (!actual.getCurve().equals(expected.getCurve())
                || !actual.getGenerator().equals(expected.getGenerator())
                || !actual.getOrder().equals(expected.getOrder())
                || actual.getCofactor() != expected.getCofactor()) throw new GeneralSecurityException("P-256 public key required");
        return publicKey;
    }

    /**
     * Accepts only values that org.json parsed as Integer or Long, so decimals such as 1.0 and
     * quoted numbers such as "1" are rejected. A missing name makes obj.get throw.
     */
    private static long numberField(JSONObject obj, String name) throws Exception {
        Object value = obj.get(name);
        if (!(value instanceof Integer || value instanceof Long)) throw new IOException("Integer configuration field required");
        return ((Number) value).longValue();
    }

    /** Exact signed object fields are a downgrade boundary; unknown or missing fields are rejected. */
    private static void exactFields(JSONObject obj, String... expected) throws IOException {
        // Any key outside the expected set fails the loop first, so the length check then catches
        // only absent fields. For example, expected {a,b,c} against an object {a,b} passes the
        // loop, then 2 != 3 gives "Missing".
        Set<String> allowed = new HashSet<>(Arrays.asList(expected));
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new IOException("Unexpected configuration field");
        if (obj.length() != expected.length) throw new IOException("Missing configuration field");
    }

    public static Config verifyAndParse(String envelopeJson, String releasePublicKey) throws Exception {
        // The size check runs before any JSON parsing, which bounds parser work. A null envelope
        // is reported through the same exception.
        if (envelopeJson == null || envelopeJson.getBytes(StandardCharsets.UTF_8).length > LIMIT) {
            throw new IOException("Configuration exceeds limit");
        }
        if (releasePublicKey == null || releasePublicKey.isEmpty()) throw new GeneralSecurityException("Explicit public trust pin required");
        JSONObject envelope = new JSONObject(envelopeJson);
        // The canonical envelope shape is security relevant.
        exactFields(envelope, "body", "key", "signature");
        String body = envelope.getString("body");
        // Both keys must parse as P-256. The embedded key is then compared with the pin before any
        // signature work.
        ECPublicKey trusted = publicKey(releasePublicKey);
        ECPublicKey embedded = publicKey(envelope.getString("key"));
        // The pin re-encoded as canonical unpadded Base64URL SPKI. validateUpdate and
        // validateDiscoveryFloor compare this value, so equivalent spellings of one key match.
        String key = encode(trusted.getEncoded());
        // The DER encodings are compared with MessageDigest.isEqual, so the embedded key must be
        // byte-identical to the pinned one.
        if (!MessageDigest.isEqual(trusted.getEncoded(), embedded.getEncoded())) {
            throw new GeneralSecurityException("Configuration signer differs from pinned key");
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(trusted);
        // The signature covers the exact UTF-8 bytes of the body string. The body is parsed as
        // JSON only after verification succeeds.
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(decode(envelope.getString("signature")))) {
            throw new GeneralSecurityException("Configuration signature invalid");
        }
        JSONObject signed = new JSONObject(body);
        // v is read before the shape check so the right field set can be chosen. The
        // supported-range check comes after dispatch: v=5 passes the schema-3 field check and is
        // then rejected, and v=1 takes a legacy branch and then fails.
        long schemaVersion = numberField(signed, "v");
        String ipRotationMode;
        String profile = "";
        if (schemaVersion >= 3) {
            // Schema 4 adds connectionMode and accepts exactly one value for it; schema 3 must not
            // carry the field.
            if (schemaVersion == 4) {
                exactFields(signed, "v", "profile", "anchorMillis", "version", "expiresAt", "endpoints", "connectionMode");
                if (!"continuous-72h".equals(signed.getString("connectionMode"))) {
                    throw new IOException("Unsupported connection policy");
                }
            } else {
                exactFields(signed, "v", "profile", "anchorMillis", "version", "expiresAt", "endpoints");
            }
            profile = signed.getString("profile");
            // Schema 3 and newer need a profile that EnrollmentLink.uuid accepts and use the
            // disjoint policy unconditionally.
            if (!EnrollmentLink.uuid(profile)) throw new IOException("Configuration profile UUID required");
            ipRotationMode = EXTERNAL_DISJOINT;
        } else if (signed.has("ipRotationMode")) {
            exactFields(signed, "v", "anchorMillis", "version", "expiresAt", "endpoints", "ipRotationMode");
            Object mode = signed.get("ipRotationMode");
            // The mode must be a JSON string equal to one of the two constants. A number or other
            // type fails the instanceof test.
            if (!(mode instanceof String) || !EXTERNAL_DISJOINT.equals(mode) && !CLOUDFLARE_SHARED.equals(mode)) {
                throw new IOException("Unsupported IP rotation mode");
            }
            ipRotationMode = (String) mode;
        } else {
            // Without an explicit mode, older schemas use the disjoint policy.
            exactFields(signed, "v", "anchorMillis", "version", "expiresAt", "endpoints");
            ipRotationMode = EXTERNAL_DISJOINT;
        }
        if (schemaVersion != 2 && schemaVersion != 3 && schemaVersion != 4) {
            throw new IOException("Unsupported configuration version");
        }
        // All three numeric fields must be JSON integers, and the version must be at least 1.
        long anchorMillis = numberField(signed, "anchorMillis");
        long version = numberField(signed, "version");
        long expiresAt = numberField(signed, "expiresAt");
        if (version <= 0) throw new IOException("Positive configuration version required");
        // This policy is used only for burst-window arithmetic here. Config builds its own policy
        // with the same schema rule, so the two must stay in agreement.
        SyncPolicy policy = schemaVersion == 4 ? SyncPolicy.continuous(anchorMillis) : new SyncPolicy(anchorMillis);
        JSONArray array = signed.getJSONArray("endpoints");
        // One or two endpoints are allowed, matching the current and next bursts.
        if (array.length() < 1 || array.length() > 2) throw new IOException("Only current and next endpoint are allowed");
        List<Endpoint> endpoints = new ArrayList<>();
        Set<Long> epochs = new HashSet<>();
        long endExclusive = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.getJSONObject(i);
            if (schemaVersion >= 3) {
                exactFields(value, "epoch", "routeRevision", "routes");
            } else {
                exactFields(value, "epoch", "url", "expectedIps");
            }
            long epoch = numberField(value, "epoch");
            // Set.add returns false for a repeated epoch, which rejects duplicates in the same
            // step as negatives.
            if (epoch < 0 || !epochs.add(epoch)) throw new IOException("Endpoint epoch must be non-negative and unique");
            // Burst start is firstSyncMillis + epoch * periodMillis. The exact arithmetic throws
            // ArithmeticException on overflow instead of wrapping. For example, with first 1000,
            // period 100 and burst 10, epochs 3 and 4 start at 1300 and 1400, so endExclusive
            // becomes 1410.
            long start = Math.addExact(policy.configuration().firstSyncMillis,
                    Math.multiplyExact(epoch, policy.configuration().periodMillis));
            endExclusive = Math.max(endExclusive, Math.addExact(start, policy.configuration().burstDurationMillis));
            if (schemaVersion >= 3) {
                long routeRevision = numberField(value, "routeRevision");
                // Schema 3 and newer revisions start at 1, while legacy endpoints carry 0, so any
                // overlapping upgrade from schema 2 raises the revision.
                if (routeRevision < 1) throw new IOException("Positive route revision required");
                // Schema 3 and newer carry one to three signed routes: the first is primary, the rest are fallbacks.
                JSONArray routeArray = value.getJSONArray("routes");
                // 1 to 3 routes per epoch.
                if (routeArray.length() < 1 || routeArray.length() > 3) {
                    throw new IOException("One to three signed gateway routes required");
                }
                List<Endpoint> routes = new ArrayList<>();
                Set<String> hosts = new HashSet<>();
                Set<String> ips = new HashSet<>();
                for (int j = 0; j < routeArray.length(); j++) {
                    JSONObject route = routeArray.getJSONObject(j);
                    exactFields(route, "url", "expectedIps");
                    Endpoint parsed = parseRoute(epoch, route, routeRevision);
                    // hosts and ips accumulate across all routes of this epoch. A repeated
                    // normalized host, or any IP already used by an earlier route, rejects the
                    // whole envelope.
                    if (!hosts.add(hostname(parsed.url)) || !Collections.disjoint(ips, parsed.expectedIps)) {
                        throw new IOException("Routes in one burst must use distinct gateway hosts and IPs");
                    }
                    ips.addAll(parsed.expectedIps);
                    routes.add(parsed);
                }
                // The first route becomes the Endpoint itself and the remaining routes become its
                // fallbacks. Each fallback carries the same revision and an empty fallback list.
                Endpoint primary = routes.remove(0);
                endpoints.add(new Endpoint(epoch, primary.url, primary.expectedIps, routeRevision, routes));
                continue;
            }
            // Legacy URLs are looser than parseRoute: they are trimmed, the scheme is compared
            // case-insensitively, and the path is unrestricted. getPort returns -1 when no port is
            // given, which passes the range test.
            String url = value.getString("url").trim();
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535 || url.length() > 2048) {
                throw new IOException("HTTPS endpoint without user info, query or fragment required");
            }
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            JSONArray ipArray = value.getJSONArray("expectedIps");
            if (ipArray.length() < 1 || ipArray.length() > 16) throw new IOException("Endpoint IP list exceeds limit");
            Set<String> ips = new LinkedHashSet<>();
            // Unlike parseRoute, duplicate legacy IPs collapse silently in the LinkedHashSet
            // instead of failing.
            for (int j = 0; j < ipArray.length(); j++) ips.add(normalizeIp(ipArray.getString(j)));
            endpoints.add(new Endpoint(epoch, url, ips));
        }
        // Expiry must reach the end of the latest burst; with the numbers above, expiresAt 1409
        // fails and 1410 passes.
        if (expiresAt < endExclusive) throw new IOException("Configuration expiry must cover its last burst");
        // The endpoints are sorted by epoch, and two endpoints must be consecutive: epochs 7 and 8
        // pass, 7 and 9 fail. Later code relies on index 0 being the lowest epoch.
        endpoints.sort((a, b) -> Long.compare(a.epoch, b.epoch));
        if (endpoints.size() == 2 && endpoints.get(1).epoch != endpoints.get(0).epoch + 1) {
            throw new IOException("Two endpoints must cover adjacent bursts");
        }
        checkAdjacentRotation(endpoints, ipRotationMode);
        // The raw envelope is kept so install can store exactly what was signed. The int cast is
        // exact because only 2, 3 and 4 reach this point.
        return new Config(anchorMillis, version, expiresAt, endpoints, body, key, envelopeJson, ipRotationMode, profile,
                (int) schemaVersion);
    }

    private static Endpoint parseRoute(long epoch, JSONObject value, long routeRevision) throws Exception {
        String url = value.getString("url");
        URI uri = new URI(url);
        if (!url.equals(url.trim()) || url.length() > 2048 || !"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getPort() == 0 || uri.getPort() > 65535 || !"/sync".equals(uri.getRawPath())) {
            throw new IOException("Signed HTTPS /sync gateway route required");
        }
        JSONArray ips = value.getJSONArray("expectedIps");
        if (ips.length() < 1 || ips.length() > 16) throw new IOException("Gateway IP list exceeds limit");
        Set<String> normalized = new LinkedHashSet<>();
        // Duplicates are detected after normalization, so two spellings of one address, such as
        // "::1" and "0:0::1", are rejected.
        for (int j = 0; j < ips.length(); j++) if (!normalized.add(normalizeIp(ips.getString(j)))) throw new IOException("Duplicate gateway IP");
        return new Endpoint(epoch, url, normalized, routeRevision, Collections.emptyList());
    }

    static Endpoint discoveryRoute(long epoch, JSONObject value, long routeRevision) throws Exception {
        // Gives package code the same route validation that signed routes receive.
        return parseRoute(epoch, value, routeRevision);
    }

    private static byte[] ipv4(String value) throws IOException {
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts whose empty last
        // part fails the digit pattern.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) throw new IOException("Literal IPv4 required");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            // Leading zeros such as "01" are rejected so each address has one accepted spelling;
            // the pattern allows up to 999, and the next check caps it at 255.
            if (!part.matches("[0-9]{1,3}") || (part.length() > 1 && part.charAt(0) == '0')) {
                throw new IOException("Invalid IPv4 component");
            }
            int parsed = Integer.parseInt(part);
            if (parsed > 255) throw new IOException("Invalid IPv4 component");
            bytes[i] = (byte) parsed;
        }
        return bytes;
    }

    private static int hexGroup(String group) throws IOException {
        // Each group must be 1 to 4 hex digits, giving 0 to 65535.
        if (group.length() < 1 || group.length() > 4 || !group.matches("[0-9a-fA-F]+")) {
            throw new IOException("Invalid IPv6 group");
        }
        return Integer.parseInt(group, 16);
    }

    /** Produces a canonical lowercase form of a literal IPv4 or IPv6 address for exact signed comparison. */
    public static String normalizeIp(String value) throws Exception {
        // Zone identifiers, brackets, surrounding whitespace and empty input are rejected before
        // any parsing.
        if (value == null || value.isEmpty() || !value.equals(value.trim()) || value.indexOf('%') >= 0
                || value.indexOf('[') >= 0 || value.indexOf(']') >= 0) {
            throw new IOException("Literal IP address required");
        }
        byte[] bytes;
        if (value.indexOf(':') < 0) {
            bytes = ipv4(value);
        } else {
            int dot = value.indexOf('.');
            if (dot >= 0) {
                int mappedAt = value.lastIndexOf(':') + 1;
                byte[] mapped = ipv4(value.substring(mappedAt));
                int first = (mapped[0] & 0xff) << 8 | (mapped[1] & 0xff);
                int second = (mapped[2] & 0xff) << 8 | (mapped[3] & 0xff);
                value = value.substring(0, mappedAt) + Integer.toHexString(first) + ":" + Integer.toHexString(second);
            }
            int compressed = value.indexOf("::");
            // A second "::" makes the zero run ambiguous.
            if (compressed >= 0 && value.indexOf("::", compressed + 2) >= 0) {
                throw new IOException("Invalid IPv6 address");
            }
            String leftPart = compressed < 0 ? value : value.substring(0, compressed);
            String rightPart = compressed < 0 ? "" : value.substring(compressed + 2);
            String[] left = leftPart.isEmpty() ? new String[0] : leftPart.split(":", -1);
            String[] right = rightPart.isEmpty() ? new String[0] : rightPart.split(":", -1);
            // Without "::", exactly eight groups are needed. With it, at most seven explicit
            // groups are allowed, because "::" stands for at least one zero group.
            if ((compressed < 0 && left.length != 8) || (compressed >= 0 && left.length + right.length >= 8)) {
                throw new IOException("Invalid IPv6 length");
            }
            bytes = new byte[16];
            int out = 0;
            for (String group : left) {
                int groupValue = hexGroup(group);
                bytes[out++] = (byte) (groupValue >>> 8);
                bytes[out++] = (byte) groupValue;
            }
            // Right-hand groups are written backwards from the end and the skipped middle stays
            // zero. For example, "1::2" fills bytes 0-1 and bytes 14-15.
            out = 16 - right.length * 2;
            for (String group : right) {
                int groupValue = hexGroup(group);
                bytes[out++] = (byte) (groupValue >>> 8);
                bytes[out++] = (byte) groupValue;
            }
        }
        // getByAddress on raw bytes does no DNS lookup, and Java returns an IPv4-mapped 16-byte
        // address as an Inet4Address. Equivalent spellings therefore produce one lowercase string.
        return InetAddress.getByAddress(bytes).getHostAddress().toLowerCase(Locale.ROOT);
    }

    private static String hostname(String url) throws IOException {
        try {
            // A URI without a host makes this line throw, and the catch reports it as an invalid
            // hostname.
            String host = new URI(url).getHost().toLowerCase(Locale.ROOT);
            while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            return host.indexOf(':') >= 0 || host.matches("[0-9.]+") ? normalizeIp(host) : host;
        } catch (Exception e) {
            throw new IOException("Invalid endpoint hostname", e);
        }
    }

    /** Enforces host separation and, for the default policy, disjoint expected IP addresses. */
    private static void checkAdjacentRotation(List<Endpoint> endpoints, String ipRotationMode) throws IOException {
        // Every ordered pair is examined, but only consecutive epochs are checked. This still
        // works when validateUpdate passes a merged, unsorted list of more than two endpoints.
        for (Endpoint left : endpoints) for (Endpoint right : endpoints) {
            if (left.epoch + 1 == right.epoch) {
                // The shared-edge mode is a signed policy choice that lets adjacent bursts reuse IP addresses.
                if (!CLOUDFLARE_SHARED.equals(ipRotationMode) && !Collections.disjoint(left.expectedIps, right.expectedIps)) {
                    throw new IOException("Adjacent bursts must not reuse expected IP addresses");
                }
                // Distinct hostnames are required between adjacent bursts in both rotation modes.
                if (hostname(left.url).equals(hostname(right.url))) {
                    throw new IOException("Adjacent bursts must use different hostnames");
                }
            }
        }
    }

    /**
     * Rejects rollbacks. Version numbers may only stay equal when the complete signed body is identical;
     * this avoids accepting endpoint changes masquerading as a replay.
     */
    public static void validateUpdate(Config previous, Config current) throws Exception {
        // A first install has nothing stored to compare against.
        if (previous == null) return;
        if (!previous.key.equals(current.key)) throw new GeneralSecurityException("Trust pin cannot change during an update");
        if (previous.schemaVersion > current.schemaVersion) throw new IOException("Configuration schema rollback rejected");
        // An empty previous profile, as a schema 2 config has, lets the first schema 3 or newer
        // update set any profile; after that the profile is fixed.
        if (!previous.profile.isEmpty() && !previous.profile.equals(current.profile)) {
            throw new IOException("Configuration campaign profile is immutable");
        }
        if (previous.anchorMillis != current.anchorMillis) throw new IOException("Shared anchor is immutable");
        if (current.version < previous.version) throw new IOException("Configuration rollback rejected");
        // Equal versions require identical body strings, so a re-sent identical envelope is
        // accepted while any change without a version bump is not.
        if (current.version == previous.version && !current.body.equals(previous.body)) {
            throw new IOException("Same version must retain the exact signed body");
        }
        // For each overlapping epoch, schema 2 forbids any route change and revisions never
        // decrease. A change also needs schema 3 or newer, a higher revision and a higher version.
        // For example, old rev 1 at v10 to new rev 2 at v11 passes, while rev 2 at v10 fails.
        for (Endpoint oldEndpoint : previous.endpoints) for (Endpoint newEndpoint : current.endpoints) {
            if (oldEndpoint.epoch == newEndpoint.epoch) {
                boolean sameRoutes = sameRoutes(oldEndpoint, newEndpoint);
                if (current.schemaVersion == 2 && !sameRoutes) {
                    throw new IOException("Endpoint URL and IPs are immutable within a burst");
                }
                if (newEndpoint.routeRevision < oldEndpoint.routeRevision) {
                    throw new IOException("Route revision rollback rejected");
                }
                if (!sameRoutes && (current.schemaVersion < 3
                        || newEndpoint.routeRevision <= oldEndpoint.routeRevision || current.version <= previous.version)) {
                    throw new IOException("Emergency route update requires newer signed route revision and manifest version");
                }
            }
        }
        // Stored endpoints whose epoch is absent from the update are kept alongside the new ones,
        // so a new next burst must also rotate away from an adjacent stored burst under the
        // candidate's mode.
        List<Endpoint> merged = new ArrayList<>();
        for (Endpoint old : previous.endpoints) {
            boolean replaced = false;
            for (Endpoint next : current.endpoints) replaced |= old.epoch == next.epoch;
            if (!replaced) merged.add(old);
        }
        merged.addAll(current.endpoints);
        checkAdjacentRotation(merged, current.ipRotationMode);
    }

    private static boolean sameRoutes(Endpoint left, Endpoint right) {
        // Routes are compared by position, primary first, so reordering the fallbacks counts as a
        // change; IP sets are compared by content.
        List<Endpoint> a = left.routes(), b = right.routes();
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).url.equals(b.get(i).url) || !a.get(i).expectedIps.equals(b.get(i).expectedIps)) return false;
        }
        return true;
    }

    /** A known discovery acts as a route floor for schema 3 and newer routing from the same signer. */
    static void validateDiscoveryFloor(DiscoveryConfig.Discovery discovery, Config current) throws Exception {
        // Nothing is checked without a discovery or for a schema 2 candidate.
        if (discovery == null || current.schemaVersion < 3) return;
        // The discovery must share the signer, profile and anchor, and its version must not exceed
        // the candidate's.
        if (!discovery.key.equals(current.key) || !discovery.profile.equals(current.profile)
                || discovery.anchorMillis != current.anchorMillis || discovery.version > current.version) {
            throw new IOException("Authenticated routing rolled back known discovery trust/version");
        }
        for (Endpoint endpoint : current.endpoints) {
            // At the matching epoch, the revision must not drop. At an equal revision, the primary
            // URL and IPs must equal the discovery route. Epochs are unique, so the first match
            // decides.
            if (endpoint.epoch == discovery.epoch) {
                if (endpoint.routeRevision < discovery.routeRevision) {
                    throw new IOException("Authenticated routing rolled back known discovery revision");
                }
                if (endpoint.routeRevision == discovery.routeRevision
                        && (!endpoint.url.equals(discovery.route.url)
                        || !endpoint.expectedIps.equals(discovery.route.expectedIps))) {
                    throw new IOException("Authenticated primary differs from same-revision discovery");
                }
                return;
            }
        }
        // With no epoch match, the candidate fails if the discovery epoch is at or past its lowest
        // epoch. For example, with candidate epochs 5 and 6, a discovery at 7 fails and one at 4
        // passes. The list is sorted and never empty after parsing.
        if (discovery.epoch >= current.endpoints.get(0).epoch) {
            throw new IOException("Authenticated routing omitted newer known discovery");
        }
    }

    /**
     * AtomicFile keeps a ".bak" sibling next to this name, and load checks for it.
     */
    private static File file(Context context) { return new File(context.getFilesDir(), "network-config.bin"); }

    private static SecretKey encryptionKey() throws Exception {
        // Reuses the key under ALIAS if present and assumes that entry is a secret key; otherwise
        // it creates one.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing != null) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, so the keystore generates the nonce at encrypt time,
        // and callers must read it back with getIV.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private static String decrypt(Context context) throws Exception {
        // openRead restores the ".bak" copy when one exists, which is why load treats a lone
        // backup as stored data.
        AtomicFile atomic = new AtomicFile(file(context));
        // Read in chunks with a size cap; AtomicFile.readFully() has no public length bound.
        try (InputStream stream = atomic.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = stream.read(chunk)) != -1; ) {
                output.write(chunk, 0, read);
                // The cap is LIMIT plus 64, which covers the 17-byte header and 16-byte tag on top
                // of the largest accepted envelope.
                if (output.size() > LIMIT + 64) throw new IOException("Encrypted configuration exceeds limit");
            }
            byte[] bytes = output.toByteArray();
            // Header: magic, nonce length, 12-byte nonce; followed by at least the 16-byte GCM tag.
            if (bytes.length < MAGIC.length + 1 + 12 + 16 || !Arrays.equals(Arrays.copyOf(bytes, 4), MAGIC)
                    || bytes[4] != 12) throw new IOException("Encrypted configuration header invalid");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is bytes 5 through 16 and the tag is 128 bits; the ciphertext with its tag
            // starts at byte 17.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 5, 17)));
            cipher.updateAAD(AAD);
            // doFinal throws if the tag, key or AAD does not match, so a modified file never
            // reaches verifyAndParse.
            return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 17, bytes.length)), StandardCharsets.UTF_8);
        }
    }

    public static synchronized Config load(Context context) throws Exception {
        File current = file(context);
        // Null means nothing has been installed; neither file nor backup exists.
        if (!current.exists() && !new File(current.getPath() + ".bak").exists()) return null;
        String storedKey = context.getSharedPreferences("network", Context.MODE_PRIVATE).getString("trustKey", "");
        // In production the key comes from EnrollmentLink.trustedKey; otherwise the saved pin is
        // used, and an empty saved pin makes verifyAndParse throw.
        String trustedKey = BuildMode.production(context) ? EnrollmentLink.trustedKey(context) : storedKey;
        // The stored envelope is verified and parsed again on every load.
        return verifyAndParse(decrypt(context), trustedKey);
    }

    public static synchronized Config install(Context context, String envelopeJson, String releasePublicKey) throws Exception {
        String persistedKey = context.getSharedPreferences("network", Context.MODE_PRIVATE).getString("trustKey", "");
        // In production the supplied release key must equal EnrollmentLink.trustedKey as a string
        // before any other work.
        if (BuildMode.production(context) && !EnrollmentLink.trustedKey(context).equals(releasePublicKey)) {
            throw new GeneralSecurityException("Release authority cannot be replaced by a downloaded configuration");
        }
        // Once a pin is saved it takes precedence over the supplied key; only the first install
        // trusts the argument.
        Config candidate = verifyAndParse(envelopeJson, persistedKey.isEmpty() ? releasePublicKey : persistedKey);
        // Expiry at install time is enforced only for schema 3 and newer. Lookups through
        // Config.endpoint check it for every schema.
        if (candidate.schemaVersion >= 3 && candidate.expiresAt <= System.currentTimeMillis()) {
            throw new IOException("Expired routing update rejected");
        }
        String enrolledProfile = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE).getString("profile", "");
        if (candidate.schemaVersion >= 3 && !enrolledProfile.isEmpty() && !enrolledProfile.equals(candidate.profile)) {
            throw new IOException("Configuration differs from registered campaign profile");
        }
        if (!persistedKey.isEmpty()) {
            // The supplied release key must match the already pinned key.
            if (!MessageDigest.isEqual(publicKey(persistedKey).getEncoded(), publicKey(releasePublicKey).getEncoded())) {
                throw new GeneralSecurityException("Trust pin cannot be replaced");
            }
        }
        // load takes the same class monitor, which this thread already holds, so the call
        // re-enters instead of blocking.
        validateUpdate(load(context), candidate);
        validateDiscoveryFloor(DiscoveryConfig.load(context), candidate);
        // commit writes synchronously and reports failure. The pin is saved before the file is
        // written and only when none existed.
        if (persistedKey.isEmpty() && !context.getSharedPreferences("network", Context.MODE_PRIVATE)
                .edit().putString("trustKey", candidate.key).commit()) {
            throw new IOException("Trust pin could not be saved");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No nonce is passed; the keystore supplies one, and the check below keeps it consistent
        // with the 12-byte header that decrypt expects.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
        cipher.updateAAD(AAD);
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new GeneralSecurityException("Twelve-byte GCM nonce required");
        // The raw envelope is encrypted, not the parsed Config, so load can re-verify the
        // signature.
        byte[] encrypted = cipher.doFinal(candidate.envelope.getBytes(StandardCharsets.UTF_8));
        AtomicFile atomic = new AtomicFile(file(context));
        FileOutputStream out = null;
        try {
            // finishWrite commits the new file and failWrite restores the previous one. The
            // original exception is rethrown in either failure case.
            out = atomic.startWrite();
            out.write(MAGIC);
            out.write(iv.length);
            out.write(iv);
            out.write(encrypted);
            atomic.finishWrite(out);
            return candidate;
        } catch (Exception e) {
            if (out != null) atomic.failWrite(out);
            throw e;
        }
    }

    /**
     * Holds one parsed configuration. Endpoints are sorted by epoch, and key is the canonical pin
     * string.
     */
    public static final class Config {
        public final long anchorMillis, version, expiresAt;
        public final SyncPolicy policy;
        public final List<Endpoint> endpoints;
        public final String body, key, ipRotationMode, profile;
        public final int schemaVersion;
        private final String envelope;

        private Config(long anchor, long version, long expiresAt, List<Endpoint> endpoints,
                       String body, String key, String envelope, String ipRotationMode, String profile,
                       int schemaVersion) {
            anchorMillis = anchor;
            this.version = version;
            this.expiresAt = expiresAt;
            // This applies the same schema-4 rule as verifyAndParse, so the windows match the ones
            // checked against expiry there.
            policy = schemaVersion == 4 ? SyncPolicy.continuous(anchor) : new SyncPolicy(anchor);
            this.endpoints = Collections.unmodifiableList(endpoints);
            this.body = body;
            this.key = key;
            this.envelope = envelope;
            this.ipRotationMode = ipRotationMode;
            this.profile = profile;
            this.schemaVersion = schemaVersion;
        }

        static Config adminRoute(DiscoveryConfig.Discovery discovered) {
            // Builds a one-endpoint Config from a discovery, mapping discovery schema 2 to 4 and
            // any other value to 3.
            return new Config(discovered.anchorMillis, discovered.version, discovered.expiresAt,
                    Collections.singletonList(discovered.route), discovered.body, discovered.key,
                    discovered.envelope, "perEndpoint", discovered.profile, discovered.schemaVersion == 2 ? 4 : 3);
        }

        /**
         * Returns an endpoint only while the current time is before expiresAt and the active
         * window belongs to the requested epoch; otherwise it returns null.
         */
        public Endpoint endpoint(long epochIndex, long nowMillis) {
            SyncPolicy.Window window = policy.activeWindow(nowMillis);
            // Signed expiry is enforced on every lookup.
            if (nowMillis >= expiresAt || window == null || window.epochIndex != epochIndex) return null;
            for (Endpoint endpoint : endpoints) if (endpoint.epoch == epochIndex) return endpoint;
            return null;
        }

        /**
         * Returns the exact envelope text that was verified.
         */
        String relayEnvelope() { return envelope; }
    }

    /**
     * One burst's gateway. Legacy endpoints have revision 0 and no fallbacks, and each fallback
     * has an empty fallback list of its own.
     */
    public static final class Endpoint {
        public final long epoch;
        public final long routeRevision;
        public final String url;
        public final Set<String> expectedIps;
        public final List<Endpoint> fallbacks;
        private Endpoint(long epoch, String url, Set<String> expectedIps) {
            this(epoch, url, expectedIps, 0, Collections.emptyList());
        }
        private Endpoint(long epoch, String url, Set<String> expectedIps, long routeRevision, List<Endpoint> fallbacks) {
            this.epoch = epoch;
            this.url = url;
            this.expectedIps = Collections.unmodifiableSet(expectedIps);
            this.routeRevision = routeRevision;
            this.fallbacks = Collections.unmodifiableList(fallbacks);
        }
        /**
         * Builds a new list on each call, primary first and then the fallbacks in signed order;
         * sameRoutes compares these lists.
         */
        public List<Endpoint> routes() {
            List<Endpoint> all = new ArrayList<>();
            all.add(this);
            all.addAll(fallbacks);
            return all;
        }
    }
}
