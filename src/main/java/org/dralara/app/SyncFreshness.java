/*
 * Maps sync timestamps, connectivity and sequence numbers to one freshness state, and gives each
 * state a long and a short display message; STALE has no case of its own and takes the default
 * message in both.
 */
package org.dralara.app;

final class SyncFreshness {
  enum State { FRESH, PENDING, OFFLINE, FAILED, STALE, CONFLICT, CLOCK_CHANGED }
  static final long STALE_AFTER = 60L * 1000L;

  static State classify(long now, long lastSuccess, long lastFailure, long lastAttempt,
      boolean online, long receivedSequence, long completedSequence) {
    // The checks run in priority order, so a clock behind the last success or a lagging received
    // sequence shows even while offline, and being offline hides a failure. FAILED needs the
    // failure to be no older than both the last attempt and the last success. For example, now
    // 200,000 with lastSuccess 100,000 gives an age of 100,000 ms, at least the 60,000 of
    // STALE_AFTER, so the state is STALE.
    if (lastSuccess <= 0L) return State.PENDING;
    if (now < lastSuccess) return State.CLOCK_CHANGED;
    if (receivedSequence < completedSequence) return State.CONFLICT;
    if (!online) return State.OFFLINE;
    if (lastFailure > 0L && lastFailure >= lastAttempt && lastFailure >= lastSuccess) {
      return State.FAILED;
    }
    return now - lastSuccess >= STALE_AFTER ? State.STALE : State.FRESH;
  }

  static String label(State state) {
    switch (state) {
      case FRESH: return "آمار کل به‌روز است";
      case PENDING: return "آمار کل هنوز تأیید نشده؛ فعلاً اطلاعات همین گوشی نمایش داده می‌شود";
      case CONFLICT: return "آمار کل از اطلاعات گروه عقب است؛ همگام‌سازی در حال پیگیری است";
      case OFFLINE: return "اینترنت در دسترس نیست؛ آمار مربوط به آخرین اتصال است";
      case FAILED: return "دریافت آمار تازه انجام نشد؛ اطلاعات روی گوشی محفوظ است";
      case CLOCK_CHANGED: return "ساعت گوشی با زمان گزارش هماهنگ نیست؛ تازگی آمار قابل تأیید نیست";
      default: return "آمار مربوط به آخرین اتصال است؛ در حال دریافت گزارش تازه";
    }
  }

  static String shortLabel(State state) {
    switch (state) {
      case FRESH: return "همگام‌سازی با شبکه: به‌روز";
      case PENDING: return "همگام‌سازی با شبکه: در انتظار";
      case CONFLICT: return "همگام‌سازی با شبکه: ناقص";
      case OFFLINE: return "همگام‌سازی با شبکه: آفلاین";
      case FAILED: return "همگام‌سازی با شبکه: ناموفق";
      case CLOCK_CHANGED: return "همگام‌سازی: ساعت نامطمئن";
      default: return "همگام‌سازی با شبکه: نیاز به اتصال";
    }
  }
}
