/*
 * Turns a failed admin login into one fixed Persian message, and tracks whether a login attempt is
 * still running so that late results are dropped. `failure` walks the exception and its causes. An
 * HTTP status it recognises returns a message at once. Otherwise it gathers flags from exception
 * types and message text, and after the walk it picks the message in a fixed order of priority.
 * `Attempt` is a small state machine. `begin` hands out a generation token, `finish` accepts only
 * the newest token while an attempt is pending, and `reset` or `close` bump the generation so that
 * any token already handed out goes stale.
 */
package org.dralara.app;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.net.ssl.SSLException;

final class AdminLoginFeedback {
    static final String NOT_CONFIGURED =
            "دسترسی رسمی مدیریت هنوز آماده نیست. اتصال برنامه را بررسی کنید و دوباره تلاش کنید.";

    static final String CONNECTION_FAILED =
            "ارتباط با سرویس مدیریت برقرار نشد. اینترنت گوشی را بررسی کنید و دوباره تلاش کنید.";
    static final String TIMED_OUT =
            "پاسخ سرویس مدیریت به\u200cموقع نرسید. دوباره تلاش کنید.";
    static final String SECURITY_FAILED =
            "ارتباط امن مدیریت تأیید نشد. بعداً دوباره تلاش کنید؛ تأیید امنیتی همچنان لازم است.";
    static final String TEMPORARILY_UNAVAILABLE =
            "سرویس مدیریت موقتاً پاسخ نمی\u200cدهد. چند لحظه بعد دوباره تلاش کنید.";
    static final String RATE_LIMITED =
            "تلاش\u200cهای ورود زیاد شده است. برای ورود دوباره تا ۱۰ دقیقه صبر کنید؛ رمز تغییر نکرده است.";
    static final String NOT_CONFIRMED =
            "ورود تأیید نشد. رمز ۱۲ رقمی را بررسی کنید و دوباره وارد کنید.";
    static final String INVALID_CODE =
            "رمز مدیر باید دقیقاً ۱۲ رقم باشد.";
    static final String PROGRESS =
            "در حال بررسی امن رمز مدیر…";

    private AdminLoginFeedback() {
    }

    /** Maps a failure and up to eight of its causes to a user-facing message. */
    static String failure(Throwable error) {
        // These flags collect evidence from every level of the chain, so an outer exception and
        // its cause can each add one; the priority order below the loop decides between them.
        boolean timedOut = false;
        boolean securityFailed = false;
        boolean connectionFailed = false;
        boolean notConfigured = false;
        boolean invalidCode = false;
        Throwable cursor = error;
        // The walk stops after at most eight exceptions, so anything deeper in a longer chain is
        // ignored.
        for (int depth = 0; cursor != null && depth < 8; depth++) {
            // A status of 429, 401, 403 or 5xx returns at once from whatever depth it is found,
            // even if outer exceptions have already set flags. Any other status, such as 404,
            // falls through to the type and text checks.
            if (cursor instanceof BoundedHttps.HttpStatusException) {
                int status =
                        ((BoundedHttps.HttpStatusException) cursor).status;
                if (status == 429) {
                    return RATE_LIMITED;
                }
                if (status == 401) {
                    return NOT_CONFIRMED;
                }
                if (status == 403) {
                    return SECURITY_FAILED;
                }
                if (status >= 500 && status <= 599) {
                    return TEMPORARILY_UNAVAILABLE;
                }
            }
            timedOut |= cursor instanceof SocketTimeoutException;
            securityFailed |= cursor instanceof SSLException
                    || cursor instanceof GeneralSecurityException;
            // `SocketTimeoutException` and `SSLException` are themselves `IOException`s, so
            // `connectionFailed` is also set for them; the order after the loop makes the more
            // specific flag win.
            connectionFailed |= cursor instanceof IOException;
            String message = cursor.getMessage();
            if (message != null) {
                // English phrases are matched against a lowercase copy made with `Locale.ROOT`, so
                // the device language cannot change the folding, while Persian phrases are matched
                // against the message unchanged.
                String folded = message.toLowerCase(Locale.ROOT);
                notConfigured |= message.contains("پیکربندی")
                        || folded.contains("not configured")
                        || folded.contains("configuration");
                invalidCode |= message.contains("کد مدیر باید");
                securityFailed |= folded.contains(
                        "administrative encryption challenge scope invalid")
                        || folded.contains(
                        "administrative route mismatch")
                        || message.contains(
                        "پاسخ ورود مدیر منقضی یا نامعتبر")
                        || message.contains(
                        "مرجع امن سرویس مدیر");
            }
            // A cause that points back to its own exception ends the walk here, instead of the
            // same object being examined again up to the depth limit.
            if (cursor.getCause() == cursor) {
                break;
            }
            cursor = cursor.getCause();
        }
        // Priority runs invalid code, then security, configuration, timeout, connection, and
        // finally the generic fallback. For example, an `SSLException` wrapped in an `IOException`
        // sets both `securityFailed` and `connectionFailed` and yields `SECURITY_FAILED`.
        if (invalidCode) {
            return INVALID_CODE;
        }
        if (securityFailed) {
            return SECURITY_FAILED;
        }
        if (notConfigured) {
            return NOT_CONFIGURED;
        }
        if (timedOut) {
            return TIMED_OUT;
        }
        if (connectionFailed) {
            return CONNECTION_FAILED;
        }
        return TEMPORARILY_UNAVAILABLE;
    }

    /** Tracks a single pending attempt; results from older generations are rejected. */
    static final class Attempt {
        private boolean pending;
        private boolean closed;
        /**
         * Every call to `reset`, `begin` and `close` increments this counter, so each token from
         * `begin` matches only until the next such call.
         */
        private long generation;

        void reset() {
            generation++;
            pending = false;
            closed = false;
        }

        /**
         * Returns -1 while closed or while another attempt is pending. For example, `begin`
         * returns 1, then `reset` raises the counter to 2, so a later `finish(1)` returns false.
         */
        long begin() {
            if (closed || pending) {
                return -1L;
            }
            pending = true;
            generation++;
            return generation;
        }

        /**
         * A token is accepted at most once, because success clears `pending` and any repeat call
         * then fails.
         */
        boolean finish(long token) {
            if (closed || !pending || token != generation) {
                return false;
            }
            pending = false;
            return true;
        }

        boolean pending() {
            return pending;
        }

        /**
         * This only reports whether the attempt is visible, resumed, open and idle; it changes no
         * state.
         */
        boolean closeForImeHidden(boolean visible, boolean resumed) {
            return visible && resumed && !closed && !pending;
        }

        /**
         * Unlike `reset`, this leaves the tracker closed, so `begin` keeps returning -1 until
         * `reset` reopens it.
         */
        void close() {
            generation++;
            pending = false;
            closed = true;
        }
    }
}
