/*
 * Checks signed news items and turns them into records. The private body check runs first in every
 * path: it matches the item's key against the expected authority, parses the verified body,
 * enforces the routing fields and caps the item's size. verifyRecord then validates the title,
 * text and optional alert fields and builds a Record. The verify overloads and verifyAny wrap that
 * Record in a CharityAnnouncements.Message, picking the channel name either from the english flag
 * or from the body itself. verifyRetraction instead expects fixed marker text and a retract
 * object, and returns its target identity.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class LocalizedNewsWire {
    static final String NAME = "charity-ar-news-v1";
    static final String NAME_AR = "charity-ar-news-v1";

    /**
     * Decoded news item. When alert is false the constructor stores alertLevel as 0 whatever was
     * passed, so Record(..., false, 3) keeps 0.
     */
    static final class Record {
        final String id;
        final String title;
        final String text;
        final long time;
        final boolean alert;
        final int alertLevel;
        Record(String id, String title, String text, long time,
                boolean alert, int alertLevel) {
            this.id = id; this.title = title; this.text = text;
            this.time = time; this.alert = alert;
            this.alertLevel = alert ? alertLevel : 0;
        }
    }

    /**
     * Rejects a null or empty authority outright. Otherwise it compares the canonical forms of the
     * authority and the item's key with MessageDigest.isEqual, which looks at every byte instead
     * of stopping at the first mismatch.
     */
    private static JSONObject body(JSONObject item, String amin, String name)
            throws Exception {
        if (amin == null || amin.isEmpty()) throw new IOException("Untrusted Arabic news authority");
        if (!MessageDigest.isEqual(Ledger.canonical64(amin, 512),
                Ledger.canonical64(item.getString("key"), 512)))
            throw new IOException("Untrusted Arabic news authority");
        // The body is checked against the eight listed keys before any of them is read.
        JSONObject body = new JSONObject(Ledger.verifiedBody(item));
        org.dralara.app.CharityAnnouncements
                .fields(body, "type", "group", "round", "who", "name",
                        "time", "nonce", "data");
        // The route must be an announcement in the charity-announcements group at round 0, signed
        // by the hash of the authority, on the requested channel name, with a non-negative time.
        // The nonce must be 16 to 128 characters from A-Z, a-z, 0-9, '_' and '-', so a
        // 15-character nonce fails.
        if (!"announcement".equals(body.getString("type")) ||
                !"charity-announcements".equals(body.getString("group")) ||
                Ledger.exactLong(body, "round") != 0L ||
                !Ledger.hash(amin).equals(body.getString("who")) ||
                !name.equals(body.getString("name")) ||
                !body.getString("nonce").matches("[A-Za-z0-9_-]{16,128}") ||
                Ledger.exactLong(body, "time") < 0)
            throw new IOException("Invalid Arabic news route");
        // The limit applies to the whole serialized item in UTF-8 bytes: 65534 bytes passes and
        // 65535 is rejected.
        if (item.toString().getBytes(StandardCharsets.UTF_8).length > 65534)
            throw new IOException("Arabic news exceeds transfer budget");
        return body;
    }

    static Record verify(JSONObject item, String amin) throws Exception {
        return verifyRecord(item, amin, NAME);
    }

    /**
     * The data object takes one of three shapes. With alertLevel, alert must be true and the level
     * between 1 and 5. With alert only, alert must be a JSON boolean. Otherwise only title and
     * text are allowed.
     */
    private static Record verifyRecord(JSONObject item, String amin,
            String name) throws Exception {
        JSONObject body = body(item, amin, name);
        JSONObject data = body.getJSONObject("data");
        if (data.has("alertLevel")) {
            org.dralara.app.CharityAnnouncements
                    .fields(data, "title", "text", "alert", "alertLevel");
            // opt returns the raw value, so the string "true" or the value false both fail here.
            if (!Boolean.TRUE.equals(data.opt("alert")))
                throw new IOException("Arabic alert level requires alert");
            long level = Ledger.exactLong(data, "alertLevel");
            if (level < 1 || level > 5)
                throw new IOException("Invalid Arabic alert level");
        }
        else if (data.has("alert")) {
            org.dralara.app.CharityAnnouncements
                    .fields(data, "title", "text", "alert");
            if (!(data.opt("alert") instanceof Boolean))
                throw new IOException("Invalid Arabic alert");
        }
        else org.dralara.app.CharityAnnouncements
                .fields(data, "title", "text");
        // Checked with instanceof so that numbers or other non-string values are rejected rather
        // than converted to text.
        if (!(data.opt("title") instanceof String) ||
                !(data.opt("text") instanceof String))
            throw new IOException("Arabic news text required");
        String title = data.getString("title"), text = data.getString("text");
        org.dralara.app.CharityAnnouncements.validateText(title, text);
        // The id is the hash of the raw body string. When alertLevel is absent the level defaults
        // to 3, which Record keeps only if alert is true.
        return new Record(Ledger.hash(item.getString("body")), title, text,
                Ledger.exactLong(body, "time"),
                data.optBoolean("alert", false),
                data.has("alertLevel") ? (int) Ledger.exactLong(data,
                        "alertLevel") : 3);
    }

    static org.dralara.app.CharityAnnouncements.Message verify(
            JSONObject item, String amin, boolean english) throws Exception {
        // english selects NAME; otherwise the other literal channel name is required in the body.
        Record record = verifyRecord(item, amin, english ? NAME : "\u062e\u06cc\u0631\u06cc\u0647");
        return new org.dralara.app.CharityAnnouncements.Message(
                record.id, record.title, record.text, record.time, false,
                record.alert, record.alertLevel);
    }

    static org.dralara.app.CharityAnnouncements.Message verifyAny(
            JSONObject item, String amin) throws Exception {
        // The name is read from the body before verification only to choose a channel.
        // verifyRecord checks it again against the signed body.
        String name = new JSONObject(item.getString("body")).optString("name");
        if (!NAME.equals(name) && !"\u062e\u06cc\u0631\u06cc\u0647".equals(name))
            throw new IOException("Unknown news channel");
        return verify(item, amin, NAME.equals(name));
    }

    static String verifyRetraction(JSONObject item, String amin)
            throws Exception {
        // Retractions are accepted only on the NAME channel.
        JSONObject data = body(item, amin, NAME).getJSONObject("data");
        org.dralara.app.CharityAnnouncements
                .fields(data, "title", "text", "retract");
        // Title and text must equal these exact literals, so an ordinary announcement can't be
        // taken as a retraction.
        if (!"\u062d\u0630\u0641 \u0627\u0637\u0644\u0627\u0639\u06cc\u0647".equals(data.getString("title")) ||
                !"\u062d\u0630\u0641 \u0633\u0631\u0627\u0633\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u06cc\u0647"
                        .equals(data.getString("text")))
            throw new IOException("Invalid Arabic retraction marker");
        JSONObject retract = data.getJSONObject("retract");
        org.dralara.app.CharityAnnouncements.fields(retract, "v", "target");
        // The retract version must be exactly 1, and the target must be a string that passes
        // Ledger.identityShape before it is returned.
        if (Ledger.exactLong(retract, "v") != 1 ||
                !(retract.opt("target") instanceof String) ||
                !Ledger.identityShape(retract.getString("target")))
            throw new IOException("Invalid Arabic retraction target");
        return retract.getString("target");
    }
}
