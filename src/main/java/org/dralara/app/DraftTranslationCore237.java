/*
 * Shields brace placeholders and URLs in a Persian draft from automatic translation, then checks
 * and restores them in the Arabic reply. protect validates length and control characters, swaps
 * each URL or brace token for a numbered marker, and returns a Prepared holding the original, the
 * masked text and parallel token and marker lists. Prepared.restore must be applied to the reply
 * produced from that same masked text. Epoch is a counter that tags asynchronous requests so that
 * only the newest pending one can change readiness.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DraftTranslationCore237 {
    /**
     * Character limits; MAX_MASKED exceeds MAX_DRAFT because masking can grow text, e.g. a
     * 3-character {a} becomes a 17-character marker.
     */
    static final int MAX_DRAFT = 12_000;
    static final int MAX_MASKED = 24_576;
    static final int MAX_REPLY = 32_768;
    static final int MAX_TOKENS = 128;

    /**
     * Matches one brace pair holding 1 to 80 characters with no braces or line breaks, such as
     * {name}.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{[^{}\\r\\n]{1,80}\\}");
    /**
     * A 2 to 32 character scheme, then :// and non-space characters, where embedded brace tokens
     * are allowed so a URL containing {id} is masked as one unit.
     */
    private static final Pattern URL = Pattern.compile(
            "[A-Za-z][A-Za-z0-9+.-]{1,31}://(?:\\{[^{}\\r\\n]{1,80}\\}|[^\\s<>\"{}])+");
    /**
     * URL comes first in the alternation, so at the same start position a whole URL wins over a
     * token inside it.
     */
    private static final Pattern PROTECTED = Pattern.compile(
            URL.pattern() + "|" + TOKEN.pattern());

    static Prepared protect(String input, int maxOutput) throws IOException {
        if (input == null || maxOutput < 1 || maxOutput > MAX_DRAFT
                || input.length() > maxOutput || input.length() > MAX_DRAFT) {
            throw new IOException("متن فارسی برای این بخش بیش از حد بلند است.");
        }
        controls(input);
        // Input that already holds the marker prefix is rejected, since restore could not tell
        // user text from real markers.
        if (input.contains("__MIRZA_TOKEN_")) {
            throw new IOException("نشان داخلی مترجم را از متن حذف کنید.");
        }

        List<String> tokens = new ArrayList<>();
        List<String> markers = new ArrayList<>();
        StringBuilder masked = new StringBuilder();
        Matcher matcher = PROTECTED.matcher(input);
        int cursor = 0;
        while (matcher.find()) {
            // Checked before adding, so at most MAX_TOKENS markers are produced.
            if (tokens.size() >= MAX_TOKENS) {
                throw new IOException("تعداد متغیرهای متن برای ترجمهٔ خودکار زیاد است؛ متن عربی را دستی بنویسید.");
            }
            // The number equals the token's index in tokens, which restore relies on; the trailing
            // underscores keep marker 1 from matching inside marker 10.
            String marker = "__MIRZA_TOKEN_" + tokens.size() + "__";
            masked.append(input, cursor, matcher.start()).append(marker);
            tokens.add(matcher.group());
            markers.add(marker);
            cursor = matcher.end();
        }
        masked.append(input, cursor, input.length());
        if (masked.length() > MAX_MASKED) {
            throw new IOException("متن برای ترجمهٔ خودکار بیش از حد بلند است.");
        }
        return new Prepared(input, masked.toString(), tokens, markers);
    }

    private static Map<String, Integer> counts(String value) {
        return counts(TOKEN, value);
    }

    /**
     * Builds a multiset of matches; the TreeMap lets equals compare two texts regardless of match
     * order.
     */
    private static Map<String, Integer> counts(Pattern pattern, String value) {
        Map<String, Integer> result = new TreeMap<>();
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) result.put(matcher.group(),
                result.getOrDefault(matcher.group(), 0) + 1);
        return result;
    }

    private static void controls(String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Tab, LF and CR are allowed; every other C0 character and DEL is rejected.
            if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7F) {
                throw new IOException("متن نویسهٔ کنترلی نامعتبر دارد.");
            }
        }
    }

    static final class Prepared {
        final String input;
        final String masked;
        final List<String> tokens;
        final List<String> markers;

        Prepared(String input, String masked, List<String> tokens, List<String> markers) {
            this.input = input;
            this.masked = masked;
            this.tokens = Collections.unmodifiableList(tokens);
            this.markers = Collections.unmodifiableList(markers);
        }

        String restore(String arabic, int maxOutput) throws IOException {
            if (arabic == null || arabic.length() > MAX_REPLY) {
                throw new IOException("پاسخ ترجمه کامل یا در محدودهٔ مجاز نیست.");
            }
            for (int i = 0; i < markers.size(); i++) {
                String marker = markers.get(i);
                int first = arabic.indexOf(marker);
                // Each marker must occur exactly once; a dropped or duplicated marker fails the
                // reply.
                if (first < 0 || arabic.indexOf(marker, first + marker.length()) >= 0) {
                    throw new IOException("متغیرهای متن در ترجمه حفظ نشدند؛ متن عربی را دستی اصلاح کنید.");
                }
                arabic = arabic.substring(0, first) + tokens.get(i)
                        + arabic.substring(first + marker.length());
            }
            // Catches markers invented by the translator and any change in how often each brace
            // token or URL occurs, including tokens inside URLs.
            if (arabic.contains("__MIRZA_TOKEN_")
                    || !counts(arabic).equals(counts(input))
                    || !counts(URL, arabic).equals(counts(URL, input))) {
                throw new IOException("متغیرها یا پیوندهای متن در ترجمه تغییر کرده‌اند؛ متن عربی را دستی اصلاح کنید.");
            }
            if (arabic.length() > maxOutput || arabic.length() > MAX_DRAFT
                    || (!input.trim().isEmpty() && arabic.trim().isEmpty())) {
                throw new IOException("متن ترجمه‌شده برای این بخش بیش از حد بلند است یا کامل نیست.");
            }
            controls(arabic);
            return arabic;
        }
    }

    /** Callback epoch used to reject stale or superseded results. */
    static final class Epoch {
        private boolean closed;
        /**
         * Bumped by begin, manual, cancelKeepingReady and close, so any older candidate stops
         * matching; e.g. begin returns 1, manual makes it 2, and success(1) is ignored.
         */
        private long value;
        private boolean pending;
        private boolean ready = true;

        long begin() {
            // -1 never equals value, so work started after close is always refused.
            if (closed) return -1L;
            pending = true;
            ready = false;
            return ++value;
        }

        boolean accepts(long candidate) {
            return !closed && pending && value == candidate;
        }

        void success(long candidate) {
            if (!accepts(candidate)) return;
            pending = false;
            ready = true;
        }

        /**
         * Clears readiness, so ready() stays false until a later success or manual edit.
         */
        void failure(long candidate) {
            if (!accepts(candidate)) return;
            pending = false;
            ready = false;
        }

        /** A manual edit supersedes all outstanding automatic work. */
        void manual() {
            if (closed) return;
            value++;
            pending = false;
            ready = true;
        }

        /** Invalidates outstanding work without changing readiness. */
        void cancelKeepingReady() {
            if (closed) return;
            value++;
            pending = false;
        }

        boolean ready() {
            return !closed && ready;
        }

        boolean pending() {
            return !closed && pending;
        }

        /**
         * Permanent: afterwards begin refuses and every query reports false.
         */
        void close() {
            closed = true;
            value++;
            pending = false;
            ready = false;
        }
    }
}
