/*
 * Sends administrator login, publish, retract and history requests through AdminEncryption, using
 * a route from the signed network config or, failing that, the stored discovery. login validates
 * the code, picks the active route and builds a Session holding a single-use token and its expiry.
 * Each publish goes through publish(), which checks that the route still matches the session's
 * authority, leases the token, and renews the session with the token from the server's reply. The
 * public calls then verify the signed record against the session's key before keep() merges it
 * into the ledger. Session methods are synchronized and coordinate through wait/notifyAll, so a
 * history read or a second publish waits until an in-flight publish settles.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Administrator login and the signed publish, history and retract calls, all sent through the
 * route-bound encryption of AdminEncryption to /admin/login and /admin/announce.
 *
 * <p>Session tokens are single-use. consume() spends the token and leaves the session invalid, so
 * a session can never publish twice on the same token. A publish consumes the token under a lease:
 * while the request is in flight the session still reports valid (panels keep their state), and
 * the server's confirmation carries the next single-use token, which renews the session. Without
 * that confirmation the lease ends the session when the server refused it (401/403) and otherwise
 * hands the spent token back, so a stale token fails at the server on the next call. Read-only
 * calls (history, UI inventory) borrow() the token without spending it. Nothing is persisted.
 */
final class AdminClient {
    /**
     * Sessions last at most five minutes; a server expiry up to five seconds beyond that is
     * accepted as clock skew and then capped.
     */
    static final long SESSION_MILLIS = 300_000L, SKEW_MILLIS = 5_000L;
    static final String LOGIN = "/admin/login", ANNOUNCE = "/admin/announce";

    private AdminClient() {}

    static final class Route {
        final NetworkConfig.Config config;
        final NetworkConfig.Endpoint endpoint;
        final SyncPolicy.Window window;
        Route(NetworkConfig.Config config, NetworkConfig.Endpoint endpoint, SyncPolicy.Window window) {
            this.config = config; this.endpoint = endpoint; this.window = window;
        }
    }

    static final class Session implements AutoCloseable {
        final long expiresAt;
        final NetworkConfig.Config config;
        final NetworkConfig.Endpoint endpoint;
        final SyncPolicy.Window window;
        private String token;
        /**
         * leased is true while a publish holds the spent token; token is null during that time,
         * and closed is permanent.
         */
        private boolean leased, closed;

        Session(String token, long expiresAt, NetworkConfig.Config config,
                NetworkConfig.Endpoint endpoint, SyncPolicy.Window window) {
            this.token = token; this.expiresAt = expiresAt; this.config = config;
            this.endpoint = endpoint; this.window = window;
        }

        synchronized boolean valid() {
            // A leased session reports valid even with a null token, so panels keep their state
            // while a publish is in flight.
            return !closed && (token != null || leased) && System.currentTimeMillis() < expiresAt;
        }

        /** Spends the single-use token; the session is invalid afterwards unless a lease renews it. */
        synchronized String consume() throws IOException {
            if (closed || token == null || System.currentTimeMillis() >= expiresAt) throw ended();
            String spent = token;
            token = null;
            return spent;
        }

        /** The current token for a read-only call; waits for an in-flight publish to settle. */
        synchronized String borrow() throws IOException {
            settle();
            if (closed || token == null || System.currentTimeMillis() >= expiresAt) throw ended();
            return token;
        }

        /** Consumes the token for one publish; a second publish waits until this one settles. */
        synchronized String lease() throws IOException {
            settle();
            String spent = consume();
            leased = true;
            return spent;
        }

        /** Ends a lease with the next token, or with null when the session is spent. */
        synchronized void renew(String next) {
            leased = false;
            if (!closed) token = next;
            notifyAll();
        }

        private void settle() throws IOException {
            try {
                // Waits only while a lease is active and the session has time left; each wait is
                // bounded by the remaining time, so an expired session stops waiting. The waiters
                // are woken by notifyAll in renew or close.
                for (long left; leased && !closed && (left = expiresAt - System.currentTimeMillis()) > 0;) wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the session-ended error is thrown, so callers
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw ended();
            }
        }

        @Override public synchronized void close() {
            // Clears the lease as well, and notifyAll releases any thread blocked in settle, which
            // then finds the session closed and throws.
            closed = true; token = null; leased = false;
            notifyAll();
        }

        private static IOException ended() {
            return new IOException("نشست مدیر پایان یافته است؛ دوباره وارد شوید.");
        }
    }

    /** Persian U+06F0.. and Arabic-Indic U+0660.. digits become ASCII; everything else is kept. */
    static String normalizeCode(String code) {
        if (code == null) return "";
        StringBuilder out = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Example: Persian '۳' (U+06F3) becomes '3' by its offset from U+06F0. Other
            // characters pass through unchanged and are then rejected by validateCode.
            if (c >= '\u06f0' && c <= '\u06f9') c = (char) ('0' + (c - '\u06f0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            out.append(c);
        }
        return out.toString();
    }

    static String validateCode(String code) throws Exception {
        String normalized = normalizeCode(code);
        // Exactly twelve ASCII digits after normalisation; a null code becomes an empty string and
        // fails here.
        if (!normalized.matches("[0-9]{12}")) throw new IOException("کد مدیر باید دقیقاً ۱۲ رقم باشد.");
        return normalized;
    }

    /** The server expiry must lie in (now, now + 305 s] and inside the endpoint window; it is capped at five minutes. */
    static long checkedSessionExpiry(long serverExpiresAt, long now, long endpointUntil) throws Exception {
        // Example with now = 1,000,000: an expiry of 1,303,000 is accepted, since it is within
        // 1,305,000, and capped to 1,300,000; an expiry of 1,306,000, one at or before now, or one
        // past the endpoint window's end is rejected.
        if (serverExpiresAt <= now || serverExpiresAt > now + SESSION_MILLIS + SKEW_MILLIS
                || serverExpiresAt > endpointUntil)
            throw new IOException("پاسخ ورود مدیر منقضی یا نامعتبر است.");
        return Math.min(serverExpiresAt, now + SESSION_MILLIS);
    }

    /** The signed route active now: the installed network config, else the stored discovery. */
    private static Route route(Context context) throws Exception {
        if (context == null || context instanceof Ledger.LegacyPreviewContext)
            throw new IOException("سرور مدیر روی این گوشی پیکربندی نشده است.");
        long now = System.currentTimeMillis();
        Route route = null;
        try {
            // The installed network config is tried first, and the discovery is used only when
            // that gives no active route. A parse or signature failure in either is wrapped as a
            // configuration error.
            route = active(NetworkConfig.load(context), now);
            if (route == null) {
                DiscoveryConfig.Discovery discovery = DiscoveryConfig.load(context);
                if (discovery != null) route = active(NetworkConfig.Config.adminRoute(discovery), now);
            }
        } catch (Exception invalid) {
            throw new IOException("پیکربندی امضاشدهٔ سرور مدیر معتبر نیست.", invalid);
        }
        if (route == null) throw new IOException("سرور مدیر روی این گوشی پیکربندی نشده یا مسیر آن اکنون فعال نیست.");
        return route;
    }

    private static Route active(NetworkConfig.Config config, long now) {
        // Configs below schema version 3 are treated as having no admin route. A route needs both
        // an active policy window and an endpoint for that window's epoch.
        if (config == null || config.schemaVersion < 3) return null;
        SyncPolicy.Window window = config.policy.activeWindow(now);
        NetworkConfig.Endpoint endpoint = window == null ? null : config.endpoint(window.epochIndex, now);
        return endpoint == null ? null : new Route(config, endpoint, window);
    }

    static Session login(Context context, String code) throws Exception {
        String normalized = validateCode(code);
        // The context is used as given: an isolated preview context must not reach the application's
        // configuration, so it fails here before any request.
        Route route = route(context);
        JSONObject response = AdminEncryption.post(context, Ledger.active(context), route, LOGIN,
                Ledger.obj("code", normalized));
        // Checks the reply's field set before the values are read.
        CharityAnnouncements.fields(response, "v", "token", "expiresAt");
        if (Ledger.exactLong(response, "v") != 1L || !token(response.opt("token")))
            throw new IOException("پاسخ ورود مدیر منقضی یا نامعتبر است.");
        // The expiry is bounded by the route window's end, so a session cannot outlive the route
        // it was issued on.
        long expiresAt = checkedSessionExpiry(Ledger.exactLong(response, "expiresAt"),
                System.currentTimeMillis(), route.window.endMillis);
        return new Session(response.getString("token"), expiresAt, route.config, route.endpoint, route.window);
    }

    private static boolean token(Object value) {
        // A token must be a non-empty string of at most 512 characters; any other JSON type is
        // rejected.
        return value instanceof String && !((String) value).isEmpty() && ((String) value).length() <= 512;
    }

    /** The current route, refused when it no longer belongs to the session's signed authority and window. */
    static Route historyRoute(Context context, Session session) throws Exception {
        if (session == null || !session.valid()) throw new IOException("نشست مدیر پایان یافته است؛ دوباره وارد شوید.");
        Route route = route(context);
        // Re-reads the route on every call and refuses it if the epoch, the signing key or the
        // profile differ from the ones at login, so a session never follows a changed authority.
        if (route.window.epochIndex != session.window.epochIndex
                || !route.config.key.equals(session.config.key)
                || !route.config.profile.equals(session.config.profile))
            throw new GeneralSecurityException("مرجع امن سرویس مدیر تغییر کرده است؛ دوباره وارد شوید.");
        return route;
    }

    /** One publish: spends the token, sends {token, operation: request}, renews from the reply. */
    private static JSONObject publish(Context context, Ledger ledger, Session session, String operation,
            JSONObject request) throws Exception {
        Route route = historyRoute(context, session);
        // Taken after the route check, so a refused route leaves the token unspent. lease() also
        // waits for any earlier publish to settle.
        String spent = session.lease();
        // Stays null unless the reply or the failure path sets it, so the finally block ends the
        // session by default.
        String next = null;
        try {
            JSONObject response;
            try {
                response = AdminEncryption.post(context, ledger, route, ANNOUNCE, Ledger.obj("token", spent, operation, request));
            } catch (Exception failure) {
                // 401/403: the server refused the token, so the session ends. Otherwise the token
                // is handed back; if the server did spend it, the next call gets 401.
                boolean refused = false;
                // Walks the whole cause chain, so a 401 or 403 wrapped inside other exceptions
                // still counts as a refusal.
                for (Throwable t = failure; t != null && t.getCause() != t; t = t.getCause())
                    refused |= t instanceof BoundedHttps.HttpStatusException
                            && (((BoundedHttps.HttpStatusException) t).status == 401
                            || ((BoundedHttps.HttpStatusException) t).status == 403);
                // Any other failure hands the spent token back, and the lease renews the session
                // with it.
                if (!refused) next = spent;
                throw failure;
            }
            CharityAnnouncements.fields(response, "v", "token", "record");
            if (Ledger.exactLong(response, "v") != 1L || !token(response.opt("token")))
                throw new IOException("پاسخ سرور مدیر معتبر نیست.");
            // Set only after the reply passes every check; an invalid reply leaves next null and
            // the session spent.
            next = response.getString("token");
            return response.getJSONObject("record");
        } finally {
            // Always runs, so the lease ends and waiting threads wake whether the call succeeded,
            // failed or was refused.
            session.renew(next);
        }
    }

    /** Stores a confirmed record in the inbox ledger at once; sync would deliver it anyway. */
    private static void keep(Context context, Ledger ledger, JSONObject record) {
        try {
            // Merges the single record as a one-element JSON array, then lets UiTextUpdates pick
            // up any text patch it holds. A failure is swallowed because sync delivers the record
            // later.
            ledger.merge(new JSONArray().put(record).toString());
            UiTextUpdates.process(context, ledger);
        } catch (Exception deferred) {
            // the signed record still reaches this device through sync
        }
    }

    static void publishArabicNews(Context context, Ledger ledger, Session session, String title, String text,
            boolean alert, int level, String command) throws Exception {
        CharityAnnouncements.validateText(title, text);
        // The alert level must be 1 to 5 even when alert is false, and the command must have a
        // UUID shape.
        if (level < 1 || level > 5 || !EnrollmentLink.uuid(command)) throw new IOException("درخواست خبر معتبر نیست.");
        JSONObject record = publish(context, ledger, session, "news", Ledger.obj("command", command,
                "title", title, "text", text, "alert", alert, "alertLevel", level));
        LocalizedNewsWire.Record signed = LocalizedNewsWire.verify(record, session.config.key);
        // Compares the signed record with the request; the alert level is compared only for
        // alerts.
        if (!signed.title.equals(title) || !signed.text.equals(text) || signed.alert != alert
                || (alert && signed.alertLevel != level))
            throw new GeneralSecurityException("مرجع امن سرویس مدیر خبر دیگری را تأیید کرد.");
        keep(context, ledger, record);
    }

    static void retractArabicNews(Context context, Ledger ledger, Session session, String id, String command)
            throws Exception {
        if (!Ledger.identityShape(id) || !EnrollmentLink.uuid(command)) throw new IOException("درخواست حذف معتبر نیست.");
        JSONObject record = publish(context, ledger, session, "retract", Ledger.obj("command", command, "target", id));
        if (!id.equals(LocalizedNewsWire.verifyRetraction(record, session.config.key)))
            throw new GeneralSecurityException("مرجع امن سرویس مدیر حذف دیگری را تأیید کرد.");
        keep(context, ledger, record);
    }

    /** One page of Arabic news, newest first: {v:1, items:[{id,title,text,time}], next}; next 0 ends. */
    static JSONObject arabicNewsHistory(Context context, Ledger ledger, Session session, long before) throws Exception {
        Route route = historyRoute(context, session);
        // borrow() reads the token without spending it and blocks while a publish is in flight.
        JSONObject page = AdminEncryption.post(context, ledger, route, ANNOUNCE, Ledger.obj("token", session.borrow(),
                "history", Ledger.obj("before", before, "limit", 20)));
        CharityAnnouncements.fields(page, "v", "items", "next");
        JSONArray items = page.getJSONArray("items");
        // Rejects a negative next cursor and more than 100 items, even though 20 are requested.
        if (Ledger.exactLong(page, "v") != 1L || Ledger.exactLong(page, "next") < 0L || items.length() > 100)
            throw new IOException("پاسخ سابقهٔ اخبار معتبر نیست.");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            CharityAnnouncements.fields(item, "id", "title", "text", "time");
            if (!Ledger.identityShape(item.getString("id")) || Ledger.exactLong(item, "time") < 0L)
                throw new IOException("پاسخ سابقهٔ اخبار معتبر نیست.");
        }
        return page;
    }

    static UiTextUpdates.Patch publishText(Context context, Ledger ledger, Session session, String source,
            String value, long baseRevision, String command) throws Exception {
        UiTextUpdates.validate(source, value);
        return text(context, ledger, session, source, value, baseRevision, command);
    }

    /** Arabic UI text: the source goes out in the Arabic namespace, e.g. key k as "@ui-ar-v1:text:k". */
    static UiTextUpdates.Patch publishArabicText(Context context, Ledger ledger, Session session, String source,
            String value, long baseRevision, String command) throws Exception {
        String namespaced = ArControl.source(source);
        ArControl.validate(namespaced, value);
        return text(context, ledger, session, namespaced, value, baseRevision, command);
    }

    private static UiTextUpdates.Patch text(Context context, Ledger ledger, Session session, String source,
            String value, long baseRevision, String command) throws Exception {
        // A UUID-shaped command is required, and the base revision cannot be negative.
        if (baseRevision < 0L || !EnrollmentLink.uuid(command)) throw new IOException("درخواست متن معتبر نیست.");
        JSONObject record = publish(context, ledger, session, "uiText", Ledger.obj("command", command,
                "source", source, "value", value, "base", baseRevision));
        UiTextUpdates.Patch patch = UiTextUpdates.verify(record, session.config.key);
        // The server must confirm the exact source and value at revision base + 1; base 7 must
        // come back as revision 8.
        if (!patch.source.equals(source) || !patch.value.equals(value) || patch.revision != baseRevision + 1L)
            throw new GeneralSecurityException("مرجع امن سرویس مدیر متن دیگری را تأیید کرد.");
        keep(context, ledger, record);
        return patch;
    }
}
