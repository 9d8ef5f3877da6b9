/*
 * Checks signed interface-text patches and enforces the rules every replacement must meet. verify
 * unwraps a signed envelope through Ledger and requires an announcement routed from the pinned key
 * with fixed control fields. It then runs validate on the source and replacement and builds a
 * Patch keyed by key(source). choose merges competing patches for one key, and pin caches the
 * trusted key per application context. Reading and applying the current patches is handed to
 * ArabicUiTextState.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Verifies official interface copy patches signed with the trusted key. */
final class UiTextUpdates {
    static final String PREFS = "official-ui-text-v1";
    static final int MAX_TEXT = 6000;

    /**
     * Weak keys mean a cached pin does not keep its context alive.
     */
    private static final WeakHashMap<Context, String> pins = new WeakHashMap<>();
    private static final Object PIN_LOCK = new Object();
    private static String cachedRaw = "", cachedPin = "";
    private static Map<String, Patch> cached = Collections.emptyMap();

    static final class Patch {
        final String id, key, source, value;
        final long revision;
        final JSONObject envelope;
        Patch(String id, String key, String source, String value, long revision, JSONObject env) {
            this.id = id; this.key = key; this.source = source; this.value = value;
            this.revision = revision; this.envelope = env;
        }
    }

    /**
     * Only a non-empty key is cached. An empty result, or a failure to read the enrollment link,
     * returns an empty string and is retried on the next call, and verify rejects an empty pin.
     */
    static String pin(Context c) {
        synchronized (PIN_LOCK) {
            Context a = c.getApplicationContext(); String p = pins.get(a);
            if (p != null) return p;
            try {
                p = EnrollmentLink.trustedKey(c); if (!p.isEmpty()) pins.put(a, p); return p;
            } catch (Exception e) { return ""; }
        }
    }

    /**
     * The key depends only on the source text, so the same Arabic string always maps to the same
     * patch slot; verify recomputes it rather than trusting the envelope.
     */
    static String key(String originalArabic) {
        return Ledger.hash("ui-text-v1\n" + originalArabic);
    }

    static void validate(String original, String value) throws Exception {
        if (original == null || original.isEmpty() || original.length() > MAX_TEXT
                || value == null || value.length() > MAX_TEXT)
            throw new IOException("متن باید بین ۱ و ۶۰۰۰ نویسه و جایگزین حداکثر ۶۰۰۰ نویسه باشد.");
        if (UiTextOriginal244.isMarker(original) && !value.equals("1") && !value.equals(""))
            throw new IOException("حالت متن اورجینال معتبر نیست.");
        UiTextTemplates.validate(original, value);
        for (String s : new String[]{original, value}) for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i); if ((ch < 32 && ch != '\n' && ch != '\r' && ch != '\t') || ch == 127)
                throw new IOException("نویسه\u0654 کنترلی مجاز نیست.");
        }
    }

    /**
     * The envelope's key is compared before Ledger.verifiedBody runs, so envelopes from other keys
     * are dropped before their body is parsed. The route requires round 0, "who" equal to the hash
     * of the pinned key, and a nonce of 16 to 128 letters, digits, underscores or hyphens.
     */
    static Patch verify(JSONObject env, String expectedKey) throws Exception {
        if (expectedKey == null || expectedKey.isEmpty() || !expectedKey.equals(env.optString("key")))
            throw new GeneralSecurityException("Untrusted interface update");
        String body = Ledger.verifiedBody(env); JSONObject m = new JSONObject(body);
        CharityAnnouncements.fields(m, "type", "group", "round", "who", "name", "time", "nonce", "data");
        if (!"announcement".equals(m.getString("type")) || !"charity-announcements".equals(m.getString("group"))
                || Ledger.exactLong(m, "round") != 0 || !Ledger.hash(expectedKey).equals(m.getString("who"))
                || !"خیریه".equals(m.getString("name")) || !m.getString("nonce").matches("[A-Za-z0-9_-]{16,128}"))
            throw new IOException("Invalid interface route");
        JSONObject d = m.getJSONObject("data");
        CharityAnnouncements.fields(d, "title", "text", "uiText");
        if (!"متن برنامه".equals(d.getString("title")) || !"به\u200cروزرسانی متن رابط".equals(d.getString("text")))
            throw new IOException("Invalid interface control");
        JSONObject u = d.getJSONObject("uiText");
        CharityAnnouncements.fields(u, "v", "key", "source", "value", "revision");
        // The instanceof checks reject numbers and other non-strings that getString would
        // otherwise coerce into text.
        if (!(u.opt("source") instanceof String) || !(u.opt("value") instanceof String))
            throw new IOException("Invalid interface copy");
        String source = u.getString("source"), value = u.getString("value");
        validate(source, value); long revision = Ledger.exactLong(u, "revision");
        if (Ledger.exactLong(u, "v") != 1 || revision < 1 || !key(source).equals(u.getString("key")))
            throw new IOException("Invalid interface revision");
        // The id is the hash of the whole signed body, which gives patches with equal revisions a
        // fixed order in choose.
        return new Patch(Ledger.hash(body), key(source), source, value, revision, env);
    }

    /**
     * The highest revision wins, and ties go to the greater id, so the result does not depend on
     * arrival order: with revisions 3 and 3 and ids "a1" and "b2", "b2" is kept whichever comes
     * first.
     */
    static void choose(Map<String, Patch> m, Patch p) {
        Patch old = m.get(p.key);
        if (old == null || p.revision > old.revision || p.revision == old.revision && p.id.compareTo(old.id) > 0)
            m.put(p.key, p);
    }

    static Map<String, Patch> current(Context c) { return ArabicUiTextState.current(c); }

    static String resolve(Context c, String source) {
        return ArabicUiTextState.resolve(c, source);
    }

    static long revision(Context c, String source) {
        return ArabicUiTextState.revision(c, source);
    }

    static boolean process(Context c, Ledger l) { return ArabicUiTextState.process(c, l); }
}
