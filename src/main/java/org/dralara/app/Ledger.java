/*
 * Keeps this device's identity and a store of signed records, and works out all group state by
 * replaying those records. Records enter through add() (local records, signed by SyncEngine),
 * merge() (bundles), mergePeer() (peer batches limited to related groups) and decode() (invitation
 * links). Each of these checks capacity, inserts into events, saves through save() and takes the
 * insert back if saving fails. groups() drops unadmitted records in strict mode and attaches
 * verified checkpoints, then replay() sorts by time, nonce and hash and hands each record to
 * apply(), which ignores any record that breaks its stage rule. Public methods lock on the
 * instance, and active() shares one instance per application context.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's signed group ledger. Every record is an envelope {body, key, signature} whose body
 * is the exact signed JSON text; records are keyed by hash(body) and stored in filesDir/ledger.json.
 * Group state is never stored: groups() replays the records every time.
 */
public class Ledger {
    /** Marker for isolated test and preview contexts that background work must skip. */
    interface LegacyPreviewContext { }

    /** Thrown when a record count or byte limit would be exceeded; nothing is changed. */
    static final class CapacityException extends IOException {
        CapacityException() {
            super("\u0638\u0631\u0641\u06cc\u062a \u0630\u062e\u06cc\u0631\u0647\u0654 \u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 \u067e\u0631 \u0634\u062f\u0647\u061b \u0633\u0648\u0627\u0628\u0642 \u062d\u0641\u0638 \u0634\u062f\u0647\u200c\u0627\u0646\u062f");
        }
    }

    /** Text that is not the exact form b64 writes, such as a cut or altered link. */
    static final class EncodingException extends IOException {
        EncodingException() { super("Noncanonical encoding"); }
    }

    /**
     * Limits applied by checkCapacity to the total record count and the size of export() in bytes.
     */
    private static final int MAX_RECORDS = 10_000;
    private static final long MAX_BYTES = 8L * 1024 * 1024;
    /** One serialized envelope; two bytes are left for the array brackets of a packet. */
    private static final int MAX_ENVELOPE = 64 * 1024 - 2;
    /**
     * Largest amount, in cents, that a pledge, payment or receipt may carry; cents() allows zero
     * up to this.
     */
    private static final long MAX_CENTS = 1_000_000_000L;
    /**
     * Invitations close 48 hours after the group fills; after that, automatic delegation may
     * start.
     */
    private static final long INVITE_WINDOW = 48L * 60 * 60 * 1000;
    /**
     * Collection deadline counted from the moment the amin is chosen.
     */
    private static final long COLLECTION_WINDOW = 48L * 60 * 60 * 1000;
    /**
     * A numbered ballot stays open for 24 hours from votingStarted.
     */
    private static final long VOTING_WINDOW = 24L * 60 * 60 * 1000;
    /**
     * Five minutes: records stamped up to this far ahead of the local clock still count in replay
     * and in stamp().
     */
    private static final long CLOCK_SKEW = 300_000L;
    /**
     * Longest invitation link, in characters, that invite() produces and decode() accepts.
     */
    private static final int MAX_LINK = 90_000;
    /**
     * Bound on the inflated payload of a link, so a small link cannot expand into unbounded
     * memory.
     */
    private static final int MAX_INFLATED = 64 * 1024;
    /**
     * Largest number of autoDelegate records written by one autoDelegateDue() call.
     */
    private static final int AUTO_BATCH = 32;

    /**
     * The application context when created through active().
     */
    final Context context;
    /**
     * hash(publicKey): the identity written as "who" in every record this device signs.
     */
    String me;
    String name;
    String publicKey;
    PrivateKey secret;
    /**
     * Maps hash(body) to its envelope in insertion order; export() and save() write records in
     * this order.
     */
    final LinkedHashMap<String, JSONObject> events = new LinkedHashMap<>();

    private static final Object ACTIVE_LOCK = new Object();
    /**
     * Shared instance, read and replaced only while holding ACTIVE_LOCK.
     */
    private static Ledger active;

    /**
     * Loads the identity and the stored records. Writes nothing (except the identity sealing done
     * by IdentityVault) and calls no overridable method, because subclasses set their fields
     * afterwards.
     */
    Ledger(Context context) throws Exception {
        this.context = context;
        SharedPreferences identity = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        secret = IdentityVault.load(context, identity);
        // The public key text whose hash becomes me.
        publicKey = identity.getString("public", "");
        me = hash(publicKey);
        name = settings(context).getString("name", "");
        File file = new File(context.getFilesDir(), "ledger.json");
        // Also checks the .bak file, because AtomicFile can leave only the backup after a write
        // was cut off.
        if (file.exists() || new File(file.getPath() + ".bak").exists()) {
            // AtomicFile restores the last complete write from .bak when the main file is damaged.
            byte[] data = new AtomicFile(file).readFully();
            // The file holds the JSON array that save() wrote through export().
            JSONArray stored = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < stored.length(); i++) {
                Object item = stored.get(i);
                // A damaged record fails the whole load; the file is left as it is for recovery.
                if (!(item instanceof JSONObject)) throw new IOException("سوابق ذخیره‌شده آسیب دیده است.");
                // Each stored record is verified again; a bad signature or author throws and fails
                // the whole load.
                JSONObject envelope = (JSONObject) item;
                String body = verifiedBody(envelope);
                // The envelope is rebuilt from its three fields and keyed by the hash of the
                // verified body, the same key merge() and add() use.
                events.put(hash(body), envelope(body, envelope.getString("key"),
                        envelope.getString("signature")));
            }
        }
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The process-wide ledger of the application. */
    static Ledger active(Context context) throws Exception {
        // Holding the application context means every caller in the process shares one instance.
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        synchronized (ACTIVE_LOCK) {
            // A different application context replaces the shared instance with a fresh load.
            if (active == null || active.context != app) active = new Ledger(app);
            return active;
        }
    }

    /** Drops the process-wide ledger, so the next active() reads ledger.json again (CampaignRestart rewrote it). */
    static void reload() {
        synchronized (ACTIVE_LOCK) { active = null; }
    }

    // ---------------------------------------------------------------- static helpers

    static JSONObject obj(Object... kv) {
        // Arguments alternate key and value, so an odd count is refused; a key that is not a
        // String throws ClassCastException.
        if (kv.length % 2 != 0) throw new IllegalArgumentException("Odd key/value count");
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2)
                result.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            // JSONObject.put refuses values such as NaN; the error comes back as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage());
        }
        return result;
    }

    static String hash(String text) {
        try {
            // SHA-256 of the UTF-8 text in unpadded URL-safe Base64: 32 bytes always give 43
            // characters, the length identityShape checks.
            return b64(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] bytes) {
        // No line breaks and no padding, so the output is only URL-safe letters, digits, '-' and
        // '_'.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static byte[] un64(String text) {
        // Lenient on its own; canonical64 adds the strict checks.
        return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Strict decoding: only the exact unpadded URL-safe form that b64 produces, up to maxChars. */
    static byte[] canonical64(String text, int maxChars) throws IOException {
        // The length limit is checked before any decoding work.
        if (text == null || text.length() > maxChars) throw new IOException("Encoded value bound");
        // Only the URL-safe alphabet is allowed; '=' padding, whitespace and '+' or '/' are
        // refused.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_')) throw new EncodingException();
        }
        byte[] decoded;
        try {
            decoded = un64(text);
        } catch (IllegalArgumentException e) {
            throw new EncodingException();
        }
        // Two texts can decode to the same bytes when the unused low bits of the last character
        // differ; encoding again keeps only the one form b64 produces.
        if (!b64(decoded).equals(text)) throw new EncodingException();
        return decoded;
    }

    /** Accepts only an integral JSON number (never a fraction, string or boolean). */
    static long exactLong(JSONObject object, String key) throws JSONException {
        // The JSON parser gives Integer or Long for whole numbers; Double, numeric strings and
        // booleans fall through to the exception.
        Object value = object.get(key);
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) return ((Number) value).longValue();
        throw new JSONException("Exact integer required: " + key);
    }

    /** The shape of hash(): 43 URL-safe characters that decode canonically to 32 bytes. */
    static boolean identityShape(String value) {
        // Quick length check before decoding.
        if (value == null || value.length() != 43) return false;
        try {
            // Valid only if strict decoding gives exactly 32 bytes, the size of a SHA-256 digest.
            return canonical64(value, 43).length == 32;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean uuidShape(String value) {
        try {
            // UUID.toString writes lowercase hex in the 8-4-4-4-12 form, so uppercase or shortened
            // forms fail the round trip.
            return value != null && value.length() == 36
                    && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** "g2-" + UUID + "-" + creator identity, or a bare UUID of an older group. */
    static boolean groupIdShape(String group) {
        if (group == null) return false;
        if (!group.startsWith("g2-")) return uuidShape(group);
        // 3 characters for "g2-", 36 for the UUID, one '-' at index 39 and 43 for the identity
        // make 83.
        return group.length() == 83 && group.charAt(39) == '-'
                && uuidShape(group.substring(3, 39)) && identityShape(group.substring(40));
    }

    static boolean groupCreatorMatches(String group, String who) {
        // The identity must be the suffix after the final separator of a well-formed creator-bound
        // id.
        return identityShape(who) && group != null && group.startsWith("g2-")
                && groupIdShape(group) && group.endsWith("-" + who);
    }

    /** Verifies a strict P-256 envelope and returns its exact body text. */
    static String verifiedBody(JSONObject envelope) throws Exception {
        // Exactly three fields, all strings; any extra field, or a field of another type, refuses
        // the envelope.
        if (envelope.length() != 3 || !(envelope.opt("body") instanceof String)
                || !(envelope.opt("key") instanceof String)
                || !(envelope.opt("signature") instanceof String))
            throw new IOException("Envelope fields");
        String body = envelope.getString("body"), key = envelope.getString("key");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body is limited to 64 KiB of UTF-8.
        if (bytes.length > 64 * 1024) throw new IOException("Envelope body bound");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The key text is turned into a verifying key by EventCapsule.publicKey and checked
        // against the exact body bytes.
        verifier.initVerify(EventCapsule.publicKey(key));
        verifier.update(bytes);
        // The signature must be strict Base64 of at most 256 characters.
        if (!verifier.verify(canonical64(envelope.getString("signature"), 256)))
            throw new GeneralSecurityException("Envelope signature invalid");
        // A body that is not JSON throws here.
        Object who = new JSONObject(body).opt("who");
        // The body's "who" must equal the hash of the signing key, so a record cannot speak for
        // another identity.
        if (!hash(key).equals(who)) throw new GeneralSecurityException("Envelope author mismatch");
        return body;
    }

    /** Signs a fixed challenge with the private key and verifies it with the public key. */
    static void validateIdentity(PrivateKey privateKey, String publicKey) throws Exception {
        // The challenge includes the public key text, so the check is tied to that exact key.
        byte[] challenge = ("DralaRa.Identity.Check:" + publicKey).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        // Signs with the private key, then verifies with the public key; a mismatched pair throws.
        signer.initSign(privateKey);
        signer.update(challenge);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(EventCapsule.publicKey(publicKey));
        verifier.update(challenge);
        if (!verifier.verify(signature)) throw new GeneralSecurityException("Identity key pair mismatch");
    }

    static void checkCapacity(long records, long bytes) throws CapacityException {
        // Strict greater-than: exactly 10,000 records or 8 MiB is still allowed.
        if (records > MAX_RECORDS || bytes > MAX_BYTES) throw new CapacityException();
    }

    /** Plain bytes of exactly this file (no backup restore). */
    static byte[] read(File file) throws IOException {
        // Checks the length before reading and the bytes read while reading, because the file can
        // grow in between.
        if (file.length() > 16L * 1024 * 1024) throw new IOException("File too large");
        try (InputStream input = new FileInputStream(file)) {
            // Reads until end of stream in 8 KiB chunks.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                if (output.size() > 16 * 1024 * 1024) throw new IOException("File too large");
            }
            return output.toByteArray();
        }
    }

    private static JSONObject envelope(String body, String key, String signature) {
        return obj("body", body, "key", key, "signature", signature);
    }

    private static int utf8(String text) {
        // Size in UTF-8 bytes, the unit of MAX_ENVELOPE and MAX_BYTES.
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    private static String str(JSONObject object, String key) {
        // A missing key, a non-string value or a null object all give null.
        Object value = object == null ? null : object.opt(key);
        return value instanceof String ? (String) value : null;
    }

    private static long plus(long a, long b) {
        // Adds without overflowing: the result stops at Long.MAX_VALUE. It is used with
        // non-negative durations, e.g. plus(Long.MAX_VALUE - 1, 5) gives Long.MAX_VALUE.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    // ---------------------------------------------------------------- records

    public synchronized String export() {
        // A JSON array of the envelopes in insertion order, the text save() writes and bytesWith
        // measures.
        return new JSONArray(events.values()).toString();
    }

    public synchronized List<JSONObject> bodies() {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject envelope : events.values()) {
            try {
                // Parses a fresh copy of each body; a body that fails to parse is skipped.
                result.add(new JSONObject(envelope.getString("body")));
            } catch (Exception ignored) { }
        }
        return result;
    }

    synchronized void save() throws Exception {
        // The same ledger.json the constructor reads.
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "ledger.json"));
        FileOutputStream output = null;
        try {
            // startWrite keeps the previous file as a backup until finishWrite completes.
            output = file.startWrite();
            output.write(export().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception failure) {
            // failWrite throws away the partial write and keeps the previous contents.
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    /** Size of export() once the given new envelopes are appended. */
    private long bytesWith(Iterable<JSONObject> fresh, int freshCount) {
        // Each new envelope adds its text plus a comma.
        long bytes = utf8(export());
        for (JSONObject envelope : fresh) bytes += utf8(envelope.toString()) + 1;
        // The first element has no separator in front of it.
        if (events.isEmpty() && freshCount > 0) bytes--;
        // Example: with no records, one 100-byte envelope gives 2 + 101 − 1 = 102, the size of "["
        // + 100 bytes + "]".
        return bytes;
    }

    /**
     * Adds the valid, new envelopes of a JSON array. Invalid, oversized and duplicate entries are
     * skipped; the whole batch is refused when it would exceed the capacity.
     */
    public synchronized int merge(String bundle) throws Exception {
        // A bundle that is not a JSON array throws before anything is changed.
        JSONArray incoming = new JSONArray(bundle);
        LinkedHashMap<String, JSONObject> fresh = new LinkedHashMap<>();
        for (int i = 0; i < incoming.length(); i++) {
            Object item = incoming.opt(i);
            // Entries that are not objects are skipped.
            if (!(item instanceof JSONObject)) continue;
            try {
                JSONObject given = (JSONObject) item;
                // Any failing check inside this try, signature, author, shape or parse, skips only
                // this entry.
                String body = verifiedBody(given);
                // The stored envelope is rebuilt from the three verified fields only.
                JSONObject envelope = envelope(body, given.getString("key"), given.getString("signature"));
                // An envelope over MAX_ENVELOPE is skipped, just as add() refuses such records.
                if (utf8(envelope.toString()) > MAX_ENVELOPE) continue;
                String key = hash(body);
                // Skips records already held and repeats within the same bundle.
                if (events.containsKey(key) || fresh.containsKey(key)) continue;
                JSONObject parsed = new JSONObject(body);
                String group = str(parsed, "group");
                // A creator-bound group can only be created by the identity its id names.
                if ("create".equals(parsed.opt("type")) && group != null && group.startsWith("g2-")
                        && !groupCreatorMatches(group, str(parsed, "who"))) continue;
                // fresh keeps bundle order, which becomes the insertion order of the new records.
                fresh.put(key, envelope);
            } catch (Exception ignored) { }
        }
        // Nothing new: returns 0 and writes no file.
        if (fresh.isEmpty()) return 0;
        // The capacity check runs before any change, so a CapacityException leaves events
        // unchanged.
        checkCapacity(events.size() + fresh.size(), bytesWith(fresh.values(), fresh.size()));
        events.putAll(fresh);
        try {
            save();
        } catch (Exception failure) {
            // Takes out exactly the records this call added, so memory matches the file that was
            // kept.
            for (String key : fresh.keySet()) events.remove(key);
            throw failure;
        }
        return fresh.size();
    }

    /**
     * Merges a peer batch: only events of the related groups, the creations of their arriving
     * devices and official enrollment tickets for those events, from a sender known in them.
     */
    synchronized int mergePeer(JSONArray incoming, String senderHash, Set<String> relatedGroups)
            throws Exception {
        List<JSONObject> envelopes = new ArrayList<>();
        List<JSONObject> parsed = new ArrayList<>();
        for (int i = 0; i < incoming.length(); i++) {
            try {
                // A non-object entry, a bad signature or a wrong author throws and is skipped.
                JSONObject envelope = incoming.getJSONObject(i);
                parsed.add(new JSONObject(verifiedBody(envelope)));
                // envelopes and parsed stay parallel, so index i means the same record in both
                // lists.
                envelopes.add(envelope);
            } catch (Exception ignored) { }
        }
        // Identities that arrived in a related group; creations signed by those identities are
        // kept.
        Set<String> arriving = new HashSet<>();
        for (JSONObject body : parsed)
            if (relatedGroups.contains(str(body, "group")) && "arrival".equals(body.opt("type")))
                arriving.add(str(body, "who"));
        JSONArray kept = new JSONArray();
        Set<String> keptHashes = new HashSet<>();
        List<JSONObject> keptBodies = new ArrayList<>();
        for (int i = 0; i < parsed.size(); i++) {
            JSONObject body = parsed.get(i);
            // A record is kept if it belongs to a related group, or if it is a creation by an
            // identity arriving in one.
            if (relatedGroups.contains(str(body, "group"))
                    || "create".equals(body.opt("type")) && arriving.contains(str(body, "who"))) {
                kept.put(envelopes.get(i));
                keptBodies.add(body);
                // Hashes of kept bodies, for matching enrollment tickets below.
                keptHashes.add(hash(envelopes.get(i).getString("body")));
            }
        }
        try {
            // Trust root and profile used to check enrollment tickets.
            String trust = EnrollmentLink.trustedKey(context);
            String profile = EnrollmentClient.state(context).getString("profile", "");
            for (int i = 0; i < parsed.size(); i++) {
                if (!"enrollment".equals(parsed.get(i).opt("type"))) continue;
                try {
                    // The first event hash named in the ticket's data is the record it vouches
                    // for.
                    String proved = EnrollmentClient.verifyAuthorization(envelopes.get(i), trust, profile)
                            .getJSONObject("data").getJSONArray("eventHashes").getString(0);
                    // A ticket is kept only if the record it vouches for is in this batch or
                    // already held.
                    if (keptHashes.contains(proved) || events.containsKey(proved)) {
                        kept.put(envelopes.get(i));
                        keptBodies.add(parsed.get(i));
                    }
                } catch (Exception ignored) { }
            }
        } catch (Exception noTrust) {
            // Without a trust root no ticket can be checked, so none is kept.
        }
        // A batch with nothing relevant is refused with an exception, not merged as zero.
        if (kept.length() == 0) throw new GeneralSecurityException("No related peer events");
        // Held bodies plus kept bodies are replayed without signatures or admission, only to find
        // the sender's place in the related groups.
        List<JSONObject> combined = new ArrayList<>(bodies());
        combined.addAll(keptBodies);
        Map<String, Group> view = reconstructGroups(combined);
        boolean known = false;
        for (String id : relatedGroups) {
            Group g = view.get(id);
            // The sender counts as known if it is a member, or the arrival recorded for some
            // member's invitation.
            if (g != null && (g.members.containsKey(senderHash) || g.invites.containsValue(senderHash)))
                known = true;
        }
        if (!known) throw new GeneralSecurityException("Peer sender is not in a related group");
        // merge() verifies the kept envelopes again and applies the duplicate, size and capacity
        // rules.
        return merge(kept.toString());
    }

    /** Remembers which groups a delivered bundle covered and when. Never removes records. */
    public synchronized void markSynced(String bundle) throws Exception {
        JSONArray delivered = new JSONArray(bundle);
        SharedPreferences prefs = settings(context);
        // Copied, because the set returned by getStringSet must not be modified in place.
        Set<String> groups = new LinkedHashSet<>(prefs.getStringSet("syncedGroups", Collections.<String>emptySet()));
        for (int i = 0; i < delivered.length(); i++) {
            try {
                // Entries without a readable body or group are ignored.
                String group = str(new JSONObject(delivered.getJSONObject(i).getString("body")), "group");
                if (group != null) groups.add(group);
            } catch (Exception ignored) { }
        }
        // apply() writes in the background and reports no failure.
        prefs.edit().putStringSet("syncedGroups", groups).putLong("lastSync", System.currentTimeMillis()).apply();
    }

    /** Lamport time for a new record of this group: never before any held record of the group. */
    private long stamp(String group) {
        // No group means there are no held records to follow, so the wall clock is used.
        long now = System.currentTimeMillis(), latest = Long.MIN_VALUE;
        if (group == null) return now;
        for (JSONObject envelope : events.values()) {
            try {
                String text = envelope.getString("body");
                // A cheap text check before parsing; the exact group match follows.
                if (!text.contains(group)) continue;
                JSONObject body = new JSONObject(text);
                if (!group.equals(body.opt("group"))) continue;
                long time = exactLong(body, "time");
                // Records more than CLOCK_SKEW in the future are ignored, so a far-future record
                // cannot push new stamps ahead.
                if (time <= now + CLOCK_SKEW) latest = Math.max(latest, time);
            } catch (Exception ignored) { }
        }
        // Example: now 1000 and a held group record at 1500 within the skew give 1501; with no
        // such records the result is now.
        return latest == Long.MIN_VALUE ? now : Math.max(now, plus(latest, 1));
    }

    /**
     * Signs and stores one record. Only local rules are checked here (one group per identity,
     * size and capacity); the replay decides what the record means. Returns a copy.
     */
    public synchronized JSONObject add(String type, String group, int round, JSONObject data)
            throws Exception {
        if ("create".equals(type)) {
            // Must be a whole JSON number; 10, 50 or 100 only.
            long capacity = exactLong(data, "capacity");
            if (capacity != 10 && capacity != 50 && capacity != 100)
                throw new IOException("ظرفیت گروه باید ۱۰، ۵۰ یا ۱۰۰ نفر باشد.");
            // One group creation per identity on this device, checked across all held records.
            if (hasCreatedGroup())
                throw new IOException("این حساب قبلاً یک گروه ساخته است؛ انتخاب مجدد مجاز نیست.");
        }
        // Every record carries type, group, round, author, name, time, a random nonce and data;
        // the nonce keeps two otherwise equal bodies apart.
        JSONObject body = obj("type", type, "group", group, "round", round, "who", me,
                "name", name == null ? "" : name, "time", stamp(group),
                "nonce", UUID.randomUUID().toString(), "data", data);
        // SyncEngine.signed turns the body into a signed envelope.
        JSONObject envelope = SyncEngine.signed(this, body);
        String text = envelope.toString();
        // Checked before capacity; nothing is stored when the record is too large.
        if (utf8(text) > MAX_ENVELOPE) throw new IOException("این ثبت از اندازهٔ مجاز بزرگ‌تر است.");
        String key = hash(envelope.getString("body"));
        // Capacity counts the new record and its bytes before anything changes.
        checkCapacity(events.size() + 1, bytesWith(Collections.singletonList(envelope), 1));
        events.put(key, envelope);
        try {
            save();
        } catch (Exception failure) {
            // Takes the record out of memory again when saving fails, so events matches the file.
            events.remove(key);
            throw failure;
        }
        // Returns a parsed copy, so changes by the caller never reach the stored envelope.
        return new JSONObject(text);
    }

    public synchronized boolean hasCreatedGroup() {
        // Checks every held create record signed by this identity, whether or not the replay
        // accepted it.
        for (JSONObject body : bodies())
            if ("create".equals(body.opt("type")) && me.equals(body.opt("who"))) return true;
        return false;
    }

    public synchronized String create(int capacity) throws Exception {
        // Same rules as add() checks for a create record, checked before an id is built.
        if (capacity != 10 && capacity != 50 && capacity != 100)
            throw new IOException("ظرفیت گروه باید ۱۰، ۵۰ یا ۱۰۰ نفر باشد.");
        if (hasCreatedGroup())
            throw new IOException("این حساب قبلاً یک گروه ساخته است؛ انتخاب مجدد مجاز نیست.");
        // The id ends with this identity, matching what groupCreatorMatches checks on merge and
        // replay.
        String id = "g2-" + UUID.randomUUID() + "-" + me;
        // votingVersion 2 makes the replay give this group the numbered ballot from the start.
        add("create", id, 0, obj("capacity", capacity, "charity", charity(), "votingVersion", 2));
        return id;
    }

    public String charity() {
        return settings(context).getString("charity", "");
    }

    public synchronized void setCharity(String value) {
        // Written synchronously with commit; the result is not checked.
        settings(context).edit().putString("charity", value == null ? "" : value).commit();
    }

    public synchronized void setName(String value) {
        // Trimmed, and limited to 1–60 UTF-16 characters.
        String next = value == null ? "" : value.trim();
        if (next.isEmpty() || next.length() > 60)
            throw new IllegalArgumentException("نام باید بین ۱ تا ۶۰ نویسه باشد.");
        if (!settings(context).edit().putString("name", next).commit())
            throw new IllegalArgumentException("نام ذخیره نشد؛ دوباره تلاش کنید.");
        // The field changes only after the stored value was saved.
        name = next;
    }

    boolean requiresAuthorization() {
        // Strict mode: replay counts only officially admitted creations, joins and arrivals.
        return EnrollmentClient.state(context).getBoolean("requireOfficial", false);
    }

    // ---------------------------------------------------------------- invitations

    /**
     * Builds the invitation link. Stage 1: the group-wide link, identical on every device holding
     * the group. Stage 2: the personal link of a member whose invitation is still open.
     */
    public synchronized String invite(Group group, String owner) throws Exception {
        // The group is rebuilt from the records; the argument only supplies its id.
        Group g = group == null ? null : groups().get(group.id);
        if (g == null) throw new IOException("گروه پیدا نشد.");
        int stage = g.stage();
        String mode;
        if (stage == 1) {
            mode = "group";
            // The group-wide link always names the creator as owner, so its token is hash(id +
            // ":0:" + creator), the form decode() checks.
            owner = g.creator;
        } else if (stage == 2) {
            mode = "single";
            // Personal links exist only for a member whose own invitation has not yet arrived.
            if (owner == null || !g.members.containsKey(owner) || g.invites.containsKey(owner))
                throw new IOException("این دعوت فعال نیست.");
        } else {
            throw new IOException("مرحلهٔ دعوت این گروه به پایان رسیده است.");
        }
        JSONObject creation = creation(g);
        if (creation == null) throw new IOException("ثبت ساخت گروه پیدا نشد.");
        // The token includes the helper once one is assigned, so an older personal link stops
        // matching.
        JSONObject payload = obj("mode", mode, "group", g.id, "owner", owner,
                "round", stage == 1 ? 0 : g.round, "token", g.token(owner),
                "events", new JSONArray().put(new JSONObject(creation.toString())));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes compression before the bytes are read.
        try (DeflaterOutputStream stream = new DeflaterOutputStream(output)) {
            stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        String link = "dralara://invite?data=" + b64(output.toByteArray());
        // Checked against the same limit decode() applies.
        if (link.length() > MAX_LINK) throw new IOException("دعوت بیش از حد بزرگ است.");
        return link;
    }

    /** The create record the replay uses for this group (the earliest valid one by its creator). */
    private JSONObject creation(Group g) {
        List<Entry> found = new ArrayList<>();
        for (Map.Entry<String, JSONObject> item : events.entrySet()) {
            try {
                JSONObject body = new JSONObject(item.getValue().getString("body"));
                // Only round-0 create records signed by the recorded creator are candidates.
                if ("create".equals(body.opt("type")) && g.id.equals(body.opt("group"))
                        && g.creator.equals(body.opt("who")) && exactLong(body, "round") == 0)
                    found.add(new Entry(body, item.getKey()));
            } catch (Exception ignored) { }
        }
        if (found.isEmpty()) return null;
        // Sorted with the replay's own order, so the first entry is the creation the replay used.
        Collections.sort(found, Entry.ORDER);
        // Returns the stored envelope, not the parsed body.
        return events.get(found.get(0).key);
    }

    /**
     * Checks an invitation link completely before anything is stored, then merges its signed
     * creation record and returns the payload.
     */
    public synchronized JSONObject decode(String link) throws Exception {
        // The length limit is checked before parsing.
        if (link == null || link.length() > MAX_LINK) throw new IOException("دعوت بیش از حد بزرگ است.");
        URI uri = new URI(link);
        String query = uri.getRawQuery();
        if (!"dralara".equals(uri.getScheme()) || !"invite".equals(uri.getRawAuthority())
                || uri.getRawFragment() != null || uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                || query == null || !query.startsWith("data=") || query.indexOf('&') >= 0)
            throw new IOException("لینک دعوت معتبر نیست.");
        // Strict Base64, at most MAX_LINK characters.
        byte[] compressed = canonical64(query.substring(5), MAX_LINK);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InflaterInputStream stream = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                // Inflation stops as soon as the output passes MAX_INFLATED.
                if (output.size() > MAX_INFLATED) throw new IOException("دعوت بیش از حد بزرگ است.");
            }
        }
        JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        String mode = str(payload, "mode"), group = str(payload, "group");
        String owner = str(payload, "owner"), token = str(payload, "token");
        // Round must be a whole JSON number; a missing field throws.
        long round = exactLong(payload, "round");
        // Ids, owner and token must all have the hash or group-id shape before they are used.
        if (!("group".equals(mode) || "single".equals(mode)) || round < 0 || round > Integer.MAX_VALUE
                || !groupIdShape(group) || !identityShape(owner) || !identityShape(token))
            throw new IOException("دعوت معتبر نیست.");
        // A group link must be round 0, and its token must be the group-wide token for its owner,
        // as invite() builds it.
        if ("group".equals(mode) && (round != 0 || !token.equals(hash(group + ":0:" + owner))))
            throw new IOException("دعوت گروه معتبر نیست.");
        JSONArray records = payload.getJSONArray("events");
        // Between 1 and 32 records; the first must be the group's creation.
        if (records.length() < 1 || records.length() > 32) throw new IOException("دعوت معتبر نیست.");
        // The first record is verified here, before merge is allowed.
        JSONObject creation = new JSONObject(verifiedBody(records.getJSONObject(0)));
        String creator = str(creation, "who");
        // The creation must be for this group at round 0, signed by the creator the id names, and,
        // for a group link, by the link's owner.
        if (!"create".equals(creation.opt("type")) || !group.equals(creation.opt("group"))
                || exactLong(creation, "round") != 0
                || group.startsWith("g2-") && !groupCreatorMatches(group, creator)
                || "group".equals(mode) && !owner.equals(creator))
            throw new IOException("ساخت گروه با دعوت هم‌خوان نیست.");
        // merge verifies each record again and may skip some or throw CapacityException; the
        // payload is returned only after that.
        merge(records.toString());
        return payload;
    }

    // ---------------------------------------------------------------- voting

    public synchronized Group beginVoting(String groupId) throws Exception {
        Group g = groups().get(groupId);
        // Only members of a group at stage 4 with no amin chosen yet can start or join voting.
        if (g == null || g.stage() != 4 || g.amin != null || !g.members.containsKey(me))
            throw new IOException("مرحلهٔ انتخاب امین فعال نیست.");
        // Older groups have to reach the numbered ballot through consents first.
        if (!g.votingV2) {
            // An older group moves to the numbered ballot once every member has consented.
            if (!g.consents.contains(me)) add("lotteryConsent", groupId, g.round, obj());
            // Read again because add() has just changed the records.
            g = groups().get(groupId);
            // The startVoting record is written only once every member has consented.
            if (!g.votingV2 && g.consents.containsAll(g.members.keySet()))
                add("startVoting", groupId, g.round, obj());
            g = groups().get(groupId);
        }
        return g;
    }

    public synchronized Group beginVoting(Group group) throws Exception {
        Group live = group == null ? null : groups().get(group.id);
        // Refuses when the group has moved to another round since the caller read it.
        if (live == null || live.round != group.round) throw new IOException("دور گروه تغییر کرده است.");
        return beginVoting(group.id);
    }

    public synchronized JSONObject castVote(String groupId, String candidate) throws Exception {
        // Makes sure a ballot exists, which may write consent or startVoting records for an older
        // group.
        Group g = beginVoting(groupId);
        // Checked at the time stamp() gives, the rule add() also uses for the record's time,
        // rather than the plain wall clock.
        if (!g.canVote(me, candidate, stamp(groupId)))
            throw new IOException("این رأی قابل ثبت نیست؛ هر عضو در هر دور فقط یک رأی دارد.");
        // The ballot number goes with the vote; the replay ignores a vote for any other ballot.
        return add("vote", groupId, g.round, obj("candidate", candidate, "ballot", g.ballotRound));
    }

    public synchronized JSONObject castVote(Group group, String candidate) throws Exception {
        if (group == null) throw new IOException("گروه پیدا نشد.");
        Group live = beginVoting(group);
        // Refuses a vote meant for an earlier ballot, such as one before a runoff opened.
        if (live.ballotRound != group.ballotRound) throw new IOException("دور رأی‌گیری تغییر کرده است.");
        return castVote(group.id, candidate);
    }

    /**
     * Publishes the closure of a ballot that is complete or past its deadline. In strict mode the
     * closure stays provisional until a signed checkpoint arrives, so it is published only once.
     */
    public synchronized boolean settleVoting(Group group) throws Exception {
        Group live = group == null ? null : groups().get(group.id);
        if (live == null || live.round != group.round) throw new IOException("دور گروه تغییر کرده است.");
        // Nothing is written until every member has voted or the deadline has passed.
        if (!live.votingReadyToClose(System.currentTimeMillis())) return false;
        // In strict mode a closeVoting record for this group, round and ballot already held means
        // nothing more is written.
        if (requiresAuthorization()) {
            for (JSONObject body : bodies()) {
                try {
                    if ("closeVoting".equals(body.opt("type")) && live.id.equals(body.opt("group"))
                            && exactLong(body, "round") == live.round
                            && exactLong(body.getJSONObject("data"), "ballot") == live.ballotRound)
                        return false;
                } catch (Exception ignored) { }
            }
        }
        // Returns true only after a new closeVoting record was stored.
        add("closeVoting", live.id, live.round, obj("ballot", live.ballotRound));
        return true;
    }

    public synchronized int finalizeVotingDue() throws Exception {
        int settled = 0;
        long now = System.currentTimeMillis();
        // Only groups this identity belongs to are checked.
        for (Group g : groups().values())
            if (g.members.containsKey(me) && g.votingReadyToClose(now) && settleVoting(g)) settled++;
        return settled;
    }

    public synchronized int autoFinalizeVotingDue() throws Exception {
        // Runs the same settling pass as finalizeVotingDue.
        return finalizeVotingDue();
    }

    // ---------------------------------------------------------------- delegation

    /**
     * After the 48-hour invitation window, signs a balanced helper for every open invitation of
     * this device's groups: the completed member with the fewest assignments, in member order.
     * At most 32 records per call.
     */
    public synchronized int autoDelegateDue() throws Exception {
        int written = 0;
        long now = System.currentTimeMillis();
        for (Group g : groups().values()) {
            // The batch limit covers all groups together.
            if (written >= AUTO_BATCH) break;
            // Only groups this identity is in, at stage 2 and past the invitation window.
            if (!g.members.containsKey(me) || g.stage() != 2 || !g.delegationDue(now)) continue;
            List<String> eligible = new ArrayList<>();
            // Possible helpers: members whose own invitation has arrived, in member order.
            for (String member : g.members.keySet()) if (g.invites.containsKey(member)) eligible.add(member);
            if (eligible.isEmpty()) continue;
            Map<String, Integer> load = new HashMap<>();
            // Counts the invitations each helper already holds.
            for (String helper : g.helpers.values()) load.put(helper, load.getOrDefault(helper, 0) + 1);
            for (String owner : new ArrayList<>(g.members.keySet())) {
                if (written >= AUTO_BATCH) break;
                // Skips members already invited or already given a helper.
                if (g.invites.containsKey(owner) || g.helpers.containsKey(owner)) continue;
                String best = null;
                for (String helper : eligible) {
                    if (helper.equals(owner)) continue;
                    // A strict comparison keeps the earlier member on ties. Example: helpers A and
                    // B both at load 0: the first owner gets A, the next gets B.
                    if (best == null || load.getOrDefault(helper, 0) < load.getOrDefault(best, 0)) best = helper;
                }
                // No helper when the only invited member is the owner.
                if (best == null) continue;
                add("autoDelegate", g.id, g.round, obj("owner", owner, "helper", best));
                // The load is updated within this call, matching the least-load rule the replay
                // applies to autoDelegate records.
                load.put(best, load.getOrDefault(best, 0) + 1);
                written++;
            }
        }
        return written;
    }

    // ---------------------------------------------------------------- replay

    /**
     * Group state from the held records. In strict mode creations, joins and arrivals count only
     * when officially admitted; trust-signed ballot checkpoints are applied when a trust root is
     * known.
     */
    public synchronized LinkedHashMap<String, Group> groups() {
        List<Entry> entries = new ArrayList<>();
        boolean checkpoints = false;
        for (Map.Entry<String, JSONObject> item : events.entrySet()) {
            try {
                // A body that fails to parse is left out of the replay but stays stored.
                Entry entry = new Entry(new JSONObject(item.getValue().getString("body")), item.getKey());
                entries.add(entry);
                // Records whether any checkpoint exists, which decides whether the trust root is
                // needed.
                if ("checkpoint".equals(entry.body.opt("type"))) checkpoints = true;
            } catch (Exception ignored) { }
        }
        // Strict mode depends on the requireOfficial setting.
        boolean strict = requiresAuthorization();
        String trust = null, profile = "";
        // The trust root is read only when strict mode or a checkpoint needs it.
        if (strict || checkpoints) {
            try {
                trust = EnrollmentLink.trustedKey(context);
            } catch (Exception unavailable) {
                // Without the trust root nothing can be admitted.
                if (strict) return new LinkedHashMap<>();
            }
            // Profile that tickets and checkpoints are checked against.
            profile = EnrollmentClient.state(context).getString("profile", "");
        }
        if (strict) {
            // Admission is worked out over all held envelopes from the official tickets that pass
            // the trust root.
            Map<String, JSONObject> byHash = new HashMap<>(events);
            Set<String> admitted = PeerAdmission.admitted(byHash,
                    PeerAdmission.official(byHash, trust, profile), trust, profile);
            List<Entry> kept = new ArrayList<>();
            for (Entry entry : entries) {
                Object type = entry.body.opt("type");
                // Only creations, joins and arrivals need admission; other record types pass
                // through.
                if (("create".equals(type) || "join".equals(type) || "arrival".equals(type))
                        && !admitted.contains(entry.key)) continue;
                kept.add(entry);
            }
            entries = kept;
        }
        // Without a trust root every checkpoint keeps a null checkpoint field, so apply() ignores
        // it.
        if (trust != null) {
            for (Entry entry : entries) {
                if (!"checkpoint".equals(entry.body.opt("type"))) continue;
                try {
                    // A checkpoint that fails verification keeps checkpoint null and has no
                    // effect.
                    entry.checkpoint = BallotCheckpoint.verify(events.get(entry.key), trust, profile);
                } catch (Exception ignored) { }
            }
        }
        // Strict mode also stops closeVoting records from settling a ballot.
        return replay(entries, strict);
    }

    /** Pure replay of unsigned bodies: no signatures, admission or checkpoints. */
    static LinkedHashMap<String, Group> reconstructGroups(List<JSONObject> bodies) {
        List<Entry> entries = new ArrayList<>();
        // Keys here are hashes of the re-serialized bodies; they only break ties in ORDER.
        for (JSONObject body : bodies) if (body != null) entries.add(new Entry(body, hash(body.toString())));
        return replay(entries, false);
    }

    private static final class Entry {
        /**
         * A total order by time, then nonce, then key, so every device replays the same records in
         * the same order.
         */
        static final java.util.Comparator<Entry> ORDER = (a, b) -> {
            int c = Long.compare(a.time, b.time);
            if (c == 0) c = a.nonce.compareTo(b.nonce);
            return c != 0 ? c : a.key.compareTo(b.key);
        };
        final JSONObject body;
        final String key, nonce;
        final long time;
        /**
         * Set by groups() when a checkpoint record verifies; null otherwise.
         */
        BallotCheckpoint checkpoint;

        Entry(JSONObject body, String key) {
            this.body = body;
            this.key = key;
            long t;
            try {
                t = exactLong(body, "time");
            } catch (Exception e) {
                // A missing or non-integer time gives Long.MIN_VALUE, which replay leaves out.
                t = Long.MIN_VALUE;
            }
            time = t;
            String n = str(body, "nonce");
            // A missing nonce sorts as the empty string.
            nonce = n == null ? "" : n;
        }
    }

    private static LinkedHashMap<String, Group> replay(List<Entry> entries, boolean strict) {
        // Records stamped later than now plus the skew wait until their time comes; they stay
        // stored and count on a later replay.
        long horizon = plus(System.currentTimeMillis(), CLOCK_SKEW);
        List<Entry> ordered = new ArrayList<>();
        for (Entry entry : entries)
            if (entry.time != Long.MIN_VALUE && entry.time <= horizon && str(entry.body, "type") != null
                    && str(entry.body, "group") != null && str(entry.body, "who") != null)
                ordered.add(entry);
        Collections.sort(ordered, Entry.ORDER);
        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        // Last applied checkpoint sequence per group.
        Map<String, Long> sequences = new HashMap<>();
        for (Entry entry : ordered) {
            try {
                // Each record is applied on its own, so one failing record does not stop the
                // others.
                apply(groups, entry, strict, sequences);
            } catch (Exception ignored) {
                // A record that breaks its rule has no effect.
            }
        }
        return groups;
    }

    private static boolean cents(long value) {
        // Zero counts as a valid amount.
        return value >= 0 && value <= MAX_CENTS;
    }

    private static void apply(Map<String, Group> groups, Entry entry, boolean strict,
                              Map<String, Long> sequences) throws Exception {
        JSONObject b = entry.body;
        String type = str(b, "type"), id = str(b, "group"), who = str(b, "who");
        String name = str(b, "name");
        // A missing or non-integer round throws, and the record is ignored.
        long time = entry.time, round = exactLong(b, "round");
        JSONObject d = b.optJSONObject("data");
        // Missing data becomes an empty object, so any number this record type needs fails
        // exactLong and the record is ignored.
        if (d == null) d = new JSONObject();
        Group g = groups.get(id);
        if ("create".equals(type)) {
            // The first valid creation in replay order wins; later ones for the same id are
            // ignored.
            if (g != null || round != 0 || !groupIdShape(id)
                    || id.startsWith("g2-") && !groupCreatorMatches(id, who)) return;
            long capacity = exactLong(d, "capacity");
            if (capacity != 10 && capacity != 50 && capacity != 100) return;
            String charity = str(d, "charity");
            // started is first the creation time; it is reset when the group fills and at each new
            // round.
            g = new Group(id, who, (int) capacity, charity == null ? "" : charity, time);
            // The creator is the first member, so member number 1.
            g.members.put(who, name == null ? "" : name);
            // Only an exact whole number 2 turns on numbered voting.
            g.votingV2 = d.has("votingVersion") && exactLong(d, "votingVersion") == 2;
            g.pledgeOnly = Boolean.TRUE.equals(d.opt("pledgeOnly"));
            g.directCharity = Boolean.TRUE.equals(d.opt("directCharity"));
            groups.put(id, g);
            return;
        }
        // Records of any other round are ignored, so records of a finished round stop counting
        // once nextRound runs.
        if (g == null || round != g.round) return;
        boolean member = g.members.containsKey(who);
        // Stage is worked out once, before this record changes anything.
        int stage = g.stage();
        switch (type) {
            case "join":
                if (stage == 1 && round == 0 && !member) {
                    // Joins count only in stage 1 of round 0 and only for new members; once the
                    // group is full, stage() moves to 2.
                    g.members.put(who, name == null ? "" : name);
                    // The invitation window opens when the group is complete.
                    if (g.members.size() == g.capacity) g.started = time;
                }
                break;
            case "arrival": {
                String owner = str(d, "owner"), token = str(d, "token");
                // The owner must be a member with no arrival yet, the arriving identity must be
                // new and not already used for another owner, and the token must match the owner's
                // current token, helper included.
                if (stage == 2 && !member && owner != null && g.members.containsKey(owner)
                        && !g.invites.containsKey(owner) && !g.invites.containsValue(who)
                        && g.token(owner).equals(token)) g.invites.put(owner, who);
                break;
            }
            case "delegate": {
                String owner = str(d, "owner");
                // Before the window ends, a member whose own invitation has arrived may take over
                // another member's open invitation that has no helper yet.
                if (stage == 2 && member && g.invites.containsKey(who)
                        && time < plus(g.started, INVITE_WINDOW) && owner != null
                        && !owner.equals(who) && g.members.containsKey(owner)
                        && !g.invites.containsKey(owner) && !g.helpers.containsKey(owner))
                    g.helpers.put(owner, who);
                break;
            }
            case "autoDelegate": {
                String owner = str(d, "owner"), helper = str(d, "helper");
                // Automatic assignments count only after the invitation window, from a member, for
                // an open owner with no helper, naming an invited member other than the owner.
                if (stage != 2 || !member || time < plus(g.started, INVITE_WINDOW) || owner == null
                        || helper == null || owner.equals(helper) || !g.members.containsKey(owner)
                        || g.invites.containsKey(owner) || g.helpers.containsKey(owner)
                        || !g.members.containsKey(helper) || !g.invites.containsKey(helper)) break;
                // Only a helper with the smallest current load keeps the assignment balanced.
                Map<String, Integer> load = new HashMap<>();
                for (String assigned : g.helpers.values()) load.put(assigned, load.getOrDefault(assigned, 0) + 1);
                int least = Integer.MAX_VALUE;
                // The least load is taken over all invited members except the owner.
                for (String candidate : g.invites.keySet())
                    if (!candidate.equals(owner)) least = Math.min(least, load.getOrDefault(candidate, 0));
                // Example: loads A = 1 and B = 0 accept only B; a record naming A is ignored.
                if (load.getOrDefault(helper, 0) == least) g.helpers.put(owner, helper);
                break;
            }
            case "pledge": {
                // The amount must be a whole number of cents; zero is allowed.
                long amount = exactLong(d, "cents");
                if (stage != 3 || !member || !cents(amount)) break;
                // A second pledge in stage 3 replaces the first. Once every member has pledged, a
                // numbered group opens ballot 0 with every member as a candidate.
                g.pledges.put(who, amount);
                // The last financial response opens the numbered ballot of all members.
                if (g.votingV2 && g.pledges.size() >= g.members.size())
                    openBallot(g, time, g.members.keySet(), 0);
                break;
            }
            case "lotteryConsent":
                // Consent counts only before an amin is set, and for each member once.
                if (stage == 4 && member && g.amin == null) g.consents.add(who);
                break;
            case "draw": {
                String amin = str(d, "amin");
                // Older groups only: the creator names the amin after every member has consented,
                // which also starts collection.
                if (stage == 4 && !g.votingV2 && g.amin == null && who.equals(g.creator)
                        && g.consents.containsAll(g.members.keySet()) && amin != null
                        && g.members.containsKey(amin)) {
                    g.amin = amin;
                    g.collectionStarted = time;
                    g.collectionLastEventTime = time;
                }
                break;
            }
            case "startVoting":
                if (stage == 4 && !g.votingV2 && g.amin == null && member
                        && g.consents.containsAll(g.members.keySet())) {
                    g.votingV2 = true;
                    openBallot(g, time, g.members.keySet(), 0);
                }
                break;
            case "vote": {
                String candidate = str(d, "candidate");
                // One vote per member per ballot, for a listed candidate, on the current ballot,
                // before the deadline of the ballot that is open.
                if (g.votingV2 && stage == 4 && !g.votingClosed && g.amin == null && member
                        && exactLong(d, "ballot") == g.ballotRound && candidate != null
                        && g.votingCandidates.contains(candidate) && !g.votes.containsKey(who)
                        && g.votingStarted > 0 && time < g.votingDeadline()) {
                    // votingLastVoteTime records the time of the latest counted vote.
                    g.votes.put(who, candidate);
                    g.votingLastVoteTime = time;
                }
                break;
            }
            // Readiness is judged at the record's own time, so a closure stamped before the
            // deadline with votes missing is ignored.
            case "closeVoting":
                // In strict mode only a trust-signed checkpoint settles a ballot.
                if (!strict && g.votingV2 && stage == 4 && !g.votingClosed && g.amin == null && member
                        && exactLong(d, "ballot") == g.ballotRound && g.votingReadyToClose(time))
                    closeBallot(g, time);
                break;
            case "checkpoint": {
                BallotCheckpoint checkpoint = entry.checkpoint;
                // Only verified checkpoints apply, and only in stage 4.
                if (checkpoint == null || stage != 4) break;
                Long last = sequences.get(id);
                // Sequences must rise strictly per group, so an older or repeated checkpoint is
                // ignored.
                if (last != null && checkpoint.sequence <= last) break;
                if (checkpoint.applies(g)) {
                    checkpoint.apply(g);
                    sequences.put(id, checkpoint.sequence);
                }
                break;
            }
            case "paid": {
                long amount = exactLong(d, "cents");
                // Only members who pledged more than zero can report a payment, and only once an
                // amin exists; a later report replaces the amount.
                if (stage == 4 && g.amin != null && member && g.pledges.getOrDefault(who, 0L) > 0
                        && cents(amount)) {
                    g.paid.add(who);
                    g.paidAmounts.put(who, amount);
                    g.collectionLastEventTime = time;
                }
                break;
            }
            case "received": {
                String donor = str(d, "donor");
                long amount = exactLong(d, "cents");
                // Only the amin can confirm receipt, and only from a donor who pledged more than
                // zero and reported paying.
                if (stage == 4 && who.equals(g.amin) && donor != null
                        && g.pledges.getOrDefault(donor, 0L) > 0 && g.paid.contains(donor)
                        && cents(amount)) {
                    g.received.add(donor);
                    g.receivedAmounts.put(donor, amount);
                    g.collectionLastEventTime = time;
                }
                break;
            }
            case "full":
                // The amin can mark collection full once every donor who pledged more than zero
                // has been received; stage() then moves to 5.
                if (stage == 4 && who.equals(g.amin)
                        && g.collectionReceivedCount() == g.collectionDonorCount()) g.full = true;
                break;
            case "notice": {
                String text = str(d, "text");
                // The notice comes only from the identity stored as the group's charity, and only
                // before either final confirmation.
                if (stage == 5 && who.equals(g.charity) && !g.finalAmin && !g.finalCharity
                        && text != null && !text.trim().isEmpty()) g.notice = text;
                break;
            }
            case "finalAmin":
                // The amin's final amount must equal the total received exactly.
                if (stage == 5 && who.equals(g.amin) && !g.notice.isEmpty()
                        && exactLong(d, "cents") == g.receivedTotal()) g.finalAmin = true;
                break;
            case "finalCharity":
                // The charity's final amount must equal the same received total.
                if (stage == 5 && who.equals(g.charity) && !g.notice.isEmpty()
                        && exactLong(d, "cents") == g.receivedTotal()) g.finalCharity = true;
                break;
            case "continue":
                // Every member must send continue; the last one starts the next round.
                if (stage == 6 && member) {
                    g.continuations.add(who);
                    if (g.continuations.containsAll(g.members.keySet())) nextRound(g, time);
                }
                break;
            default:
                // Other record types are kept but do not change group state.
        }
    }

    private static void openBallot(Group g, long time, Set<String> candidates, int ballot) {
        // Copied before clearing, because candidates may be votingCandidates itself.
        LinkedHashSet<String> copy = new LinkedHashSet<>(candidates);
        g.votingCandidates.clear();
        g.votingCandidates.addAll(copy);
        g.ballotRound = ballot;
        g.votes.clear();
        g.votingStarted = time;
        g.votingLastVoteTime = 0;
        g.votingClosed = false;
        // Opening a ballot drops any amin and collection start.
        g.amin = null;
        g.collectionStarted = 0;
    }

    /** A single leader becomes amin; a tie (including no votes at all) opens a runoff. */
    private static void closeBallot(Group g, long time) {
        int voted = 0;
        // Only votes from current members count toward abstentions.
        for (String voter : g.votes.keySet()) if (g.members.containsKey(voter)) voted++;
        g.votingAbstentions = Math.max(0, g.members.size() - voted);
        // The tally holds every candidate, starting from zero.
        LinkedHashMap<String, Integer> tally = g.voteTally();
        List<String> leaders = new ArrayList<>();
        int best = -1;
        // A higher count resets the leaders, an equal count joins them. Example: A 2, B 2, C 1
        // gives leaders A and B.
        for (Map.Entry<String, Integer> item : tally.entrySet()) {
            if (item.getValue() > best) { leaders.clear(); best = item.getValue(); }
            if (item.getValue() == best) leaders.add(item.getKey());
        }
        // Empty only when the ballot had no candidates; the group is left unchanged.
        if (leaders.isEmpty()) return;
        // A single leader becomes amin, which closes voting and starts collection.
        if (leaders.size() == 1) {
            g.amin = leaders.get(0);
            g.votingClosed = true;
            g.collectionStarted = time;
            g.collectionLastEventTime = time;
        } else {
            // A tie opens the next ballot number with only the tied leaders; with no votes at all,
            // every candidate ties.
            openBallot(g, time, new LinkedHashSet<>(leaders), g.ballotRound + 1);
        }
    }

    /** Unanimous continuation: keeps actual history and opens the next round's invitations. */
    private static void nextRound(Group g, long time) {
        // Running totals carry each finished round's received and pledged amounts.
        g.deliveredHistory += g.receivedTotal();
        g.pledgedHistory += g.total();
        // Members who had a positive amount received count as past payers.
        for (Map.Entry<String, Long> item : g.receivedAmounts.entrySet())
            if (item.getValue() > 0) g.historicPayers.add(item.getKey());
        // Members and capacity stay, and invites are cleared, so stage() returns 2 and the
        // invitation window starts again from this time.
        g.round++;
        g.started = time;
        g.invites.clear();
        g.helpers.clear();
        g.pledges.clear();
        g.consents.clear();
        g.votes.clear();
        g.votingCandidates.clear();
        g.votingStarted = 0;
        g.votingLastVoteTime = 0;
        g.votingClosed = false;
        g.votingAbstentions = 0;
        g.ballotRound = 0;
        g.amin = null;
        g.collectionStarted = 0;
        g.collectionLastEventTime = 0;
        g.paid.clear();
        g.paidAmounts.clear();
        g.received.clear();
        g.receivedAmounts.clear();
        g.full = false;
        g.notice = "";
        g.finalAmin = false;
        g.finalCharity = false;
        g.continuations.clear();
    }

    // ---------------------------------------------------------------- group state

    /** One group as replayed from the records. */
    static class Group {
        /**
         * charity is the identity allowed to post notices and the charity's final confirmation.
         */
        final String id, creator, charity;
        final int capacity;
        /**
         * Start of the invitation window once the group is full; before that, the creation time.
         */
        long started;
        int round;
        /**
         * Member id to display name, in join order; this order gives the candidate numbers.
         */
        final LinkedHashMap<String, String> members = new LinkedHashMap<>();
        /**
         * Owner member to the identity that arrived on that owner's invitation.
         */
        final LinkedHashMap<String, String> invites = new LinkedHashMap<>();
        /**
         * Owner member to the invited member who took over the invitation.
         */
        final LinkedHashMap<String, String> helpers = new LinkedHashMap<>();
        /**
         * Member to pledged cents for the current round.
         */
        final LinkedHashMap<String, Long> pledges = new LinkedHashMap<>();
        /**
         * Voter to candidate on the current ballot.
         */
        final LinkedHashMap<String, String> votes = new LinkedHashMap<>();
        final LinkedHashSet<String> votingCandidates = new LinkedHashSet<>();
        final LinkedHashSet<String> consents = new LinkedHashSet<>();
        final LinkedHashSet<String> paid = new LinkedHashSet<>();
        final LinkedHashMap<String, Long> paidAmounts = new LinkedHashMap<>();
        final LinkedHashSet<String> received = new LinkedHashSet<>();
        final LinkedHashMap<String, Long> receivedAmounts = new LinkedHashMap<>();
        final LinkedHashSet<String> continuations = new LinkedHashSet<>();
        final LinkedHashSet<String> historicPayers = new LinkedHashSet<>();
        boolean votingV2, votingClosed, full, finalAmin, finalCharity, directCharity, pledgeOnly;
        int ballotRound, votingAbstentions;
        long votingStarted, votingLastVoteTime, collectionStarted, collectionLastEventTime;
        long deliveredHistory, pledgedHistory;
        /**
         * Null until a draw, a ballot or a checkpoint chooses one.
         */
        String amin;
        String notice = "";

        Group(String id, String creator, int capacity, String charity, long started) {
            this.id = id;
            this.creator = creator;
            this.capacity = capacity;
            this.charity = charity;
            this.started = started;
        }

        int stage() {
            // Example: capacity 10 with 10 members, 10 arrivals and 9 pledges is stage 3.
            if (members.size() < capacity) return 1;
            if (invites.size() < capacity) return 2;
            if (pledges.size() < members.size()) return 3;
            if (!full) return 4;
            if (!(finalAmin && finalCharity)) return 5;
            return 6;
        }

        boolean delegationDue(long now) {
            // Due only in stage 2 after the window, while some member has neither an arrival nor a
            // helper.
            if (stage() != 2 || now < plus(started, INVITE_WINDOW)) return false;
            for (String member : members.keySet())
                if (!invites.containsKey(member) && !helpers.containsKey(member)) return true;
            return false;
        }

        /** The personal invitation token; it changes once a helper takes the invitation over. */
        String token(String owner) {
            String helper = helpers.get(owner);
            // Example: id G, round 1, owner O and helper H give hash("G:1:O:H"); with no helper
            // the ":H" part is left out.
            return hash(id + ":" + round + ":" + owner + (helper == null ? "" : ":" + helper));
        }

        long total() {
            long sum = 0;
            // Each pledge is at most MAX_CENTS and a group has at most 100 members, so the sum
            // stays far inside the long range.
            for (long value : pledges.values()) sum += value;
            return sum;
        }

        long receivedTotal() {
            long sum = 0;
            for (long value : receivedAmounts.values()) sum += value;
            return sum;
        }

        long unreceivedPledgeTotal() {
            long sum = 0;
            for (Map.Entry<String, Long> item : pledges.entrySet())
                if (item.getValue() > 0 && !received.contains(item.getKey())) sum += item.getValue();
            return sum;
        }

        int collectionDonorCount() {
            int count = 0;
            // Only pledges above zero count as donors.
            for (long value : pledges.values()) if (value > 0) count++;
            return count;
        }

        int collectionReceivedCount() {
            int count = 0;
            for (Map.Entry<String, Long> item : pledges.entrySet())
                if (item.getValue() > 0 && received.contains(item.getKey())) count++;
            return count;
        }

        long collectionDeadline() {
            // Zero means collection has not started.
            return collectionStarted == 0 ? 0 : plus(collectionStarted, COLLECTION_WINDOW);
        }

        long collectionRemaining(long now) {
            long deadline = collectionDeadline();
            // No deadline, or a deadline already passed, gives 0.
            if (deadline == 0 || now >= deadline) return 0;
            // The result never exceeds COLLECTION_WINDOW.
            return deadline - now > COLLECTION_WINDOW || deadline - now < 0
                    ? COLLECTION_WINDOW : deadline - now;
        }

        long votingDeadline() {
            // Zero means no ballot has opened.
            return votingStarted == 0 ? 0 : plus(votingStarted, VOTING_WINDOW);
        }

        boolean votingOpen(long now) {
            return votingV2 && stage() == 4 && !votingClosed && amin == null && votingStarted > 0
                    && now < votingDeadline();
        }

        boolean votingReadyToClose(long now) {
            return votingV2 && stage() == 4 && !votingClosed && amin == null && votingStarted > 0
                    && (votes.size() >= members.size() || now >= votingDeadline());
        }

        boolean canVote(String voter, String candidate, long now) {
            // Also requires the voter to be a member who has not voted yet on this ballot.
            return votingOpen(now) && members.containsKey(voter) && !votes.containsKey(voter)
                    && votingCandidates.contains(candidate);
        }

        LinkedHashMap<String, Integer> voteTally() {
            LinkedHashMap<String, Integer> tally = new LinkedHashMap<>();
            for (String candidate : votingCandidates) tally.put(candidate, 0);
            for (String choice : votes.values())
                if (tally.containsKey(choice)) tally.put(choice, tally.get(choice) + 1);
            return tally;
        }

        int abstentionCount() {
            return votingAbstentions;
        }

        /**
         * One-based position in member order; 0 for a non-member.
         */
        int candidateNumber(String member) {
            int number = 0;
            for (String id : members.keySet()) {
                number++;
                if (id.equals(member)) return number;
            }
            return 0;
        }

        String candidateAtNumber(int number) {
            // Inverse of candidateNumber; out-of-range numbers give null.
            if (number < 1 || number > members.size()) return null;
            int index = 0;
            for (String id : members.keySet()) if (++index == number) return id;
            return null;
        }
    }
}
