/*
 * Pure helpers that read sync progress back: pageCursor rejects an inconsistent relay page,
 * classify turns stored timestamps into a freshness state that label turns into user text, and
 * Cycle tracks which routes still have work during a run.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

final class IndividualSyncState {
    /**
     * Two minutes (120,000 ms): a success younger than this counts as fresh.
     */
    static final long FRESH_FOR = 2 * 60 * 1000L;

    /**
     * The store id must match the lowercase UUID-shaped pattern, and the cursor must name the same
     * store. The offered offset counts only when the store is unchanged; otherwise the expected
     * base is 0. The returned offset must advance by exactly the number of records received.
     * Example: same store at offset 10 with 5 records needs 15, while a changed store needs 5. A
     * page that claims more but carries nothing is rejected, so the caller cannot loop without
     * progress.
     */
    static void pageCursor(
            String returnedStore,
            String offeredStore,
            long offeredCursor,
            String returnedCursorStore,
            long returnedCursor,
            int receivedCount,
            boolean continues,
            int acknowledgedCount
    ) throws IOException {
        boolean validStore = returnedStore != null
                && returnedStore.matches(
                "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
        long authoritativeOffer = returnedStore != null && returnedStore.equals(offeredStore)
                ? offeredCursor : 0;
        if (!validStore
                || !returnedStore.equals(returnedCursorStore)
                || authoritativeOffer < 0
                || authoritativeOffer > 20_000
                || returnedCursor < 0
                || returnedCursor > 20_000
                || receivedCount < 0
                || receivedCount > 32
                || acknowledgedCount < 0
                || acknowledgedCount > 32
                || returnedCursor - authoritativeOffer != receivedCount
                || (continues && receivedCount == 0)) {
            throw new IOException("Individual cursor or page invalid");
        }
    }

    /**
     * The checks run in priority order. Any timestamp later than now gives CLOCK_CHANGED before
     * anything else is considered. A failure at or after the last success gives FAILED. Example:
     * now minus lastSuccess of 119,999 is FRESH and 120,000 is STALE.
     */
    static SyncFreshness.State classify(
            long now,
            boolean enabled,
            long attemptStarted,
            long lastAttempt,
            long lastSuccess,
            long failure,
            boolean pending,
            boolean online
    ) {
        if (now < 0 || attemptStarted > now || lastAttempt > now || lastSuccess > now || failure > now) {
            return SyncFreshness.State.CLOCK_CHANGED;
        }
        if (!online) return SyncFreshness.State.OFFLINE;
        if (failure > 0 && failure >= lastSuccess) return SyncFreshness.State.FAILED;
        if (!enabled || pending || attemptStarted > lastSuccess) {
            return SyncFreshness.State.PENDING;
        }
        if (lastSuccess <= 0) return SyncFreshness.State.PENDING;
        return now - lastSuccess >= FRESH_FOR
                ? SyncFreshness.State.STALE
                : SyncFreshness.State.FRESH;
    }

    /**
     * Returns a fixed user-facing message for each state, with a general fallback for states
     * without their own case.
     */
    static String label(SyncFreshness.State state) {
        switch (state) {
            case FRESH: return "هماهنگ‌سازی با میزبان‌های در دسترس شبکه انجام شد.";
            case OFFLINE: return "اینترنت در دسترس نیست؛ سوابق روی گوشی محفوظ است و پس از اتصال دوباره ارسال می‌شود.";
            case FAILED: return "تبادل تازه با میزبان‌ها کامل نشد؛ سوابق روی گوشی محفوظ است و دوباره تلاش می‌شود.";
            case CLOCK_CHANGED: return "ساعت گوشی تغییر کرده است؛ تازگی هماهنگ‌سازی هنوز قابل تأیید نیست.";
            case PENDING: return "سوابق روی گوشی محفوظ است؛ ادامهٔ هماهنگ‌سازی با شبکه در انتظار ارتباط است.";
            default: return "سوابق روی گوشی محفوظ است؛ برای دریافت اطلاعات تازه، اتصال به شبکه لازم است.";
        }
    }

    /**
     * Holds route progress for one run of run. Retained pending routes that are no longer
     * candidates are dropped.
     */
    static final class Cycle {
        final Set<String> pending = new HashSet<>();
        boolean contacted;
        boolean drained;

        Cycle(Collection<String> retained, Collection<String> candidates) {
            pending.addAll(retained);
            pending.retainAll(new HashSet<>(candidates));
        }

        /**
         * A route that still has more stays pending. A route that finishes is removed and marks
         * the cycle drained.
         */
        void received(String route, boolean more) {
            contacted = true;
            if (more) {
                pending.add(route);
            } else {
                pending.remove(route);
                drained = true;
            }
        }

        /**
         * Still pending while any route remains, or when routes were contacted but none finished.
         */
        boolean pending() {
            return !pending.isEmpty() || contacted && !drained;
        }
    }
}
