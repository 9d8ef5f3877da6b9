/*
 * Drives TapSequence with synthetic millisecond times to check the eleven-tap rule. It covers
 * completion and clearing, restart after a long pause, restart when time goes backwards,
 * acceptance of a gap equal to the maximum, and resets from a negative time or an explicit reset
 * call. It returns the 30 checks it counts and throws IllegalStateException on the first failure.
 */
package org.dralara.app;

/** Timing policy only; Android lifecycle wiring is in HiddenAdminEntry. */
final class HiddenAdminEntryTests {
    static int run() {
        int checks = 0;
        HiddenAdminEntry.TapSequence sequence = new HiddenAdminEntry.TapSequence();
        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS - 1; i++) {
            // Ten taps 120 ms apart, from 1000 to 2080, none of which may complete.
            check(!sequence.tap(1_000L + (i * 120L)), "Fewer than eleven taps opened entry");
            checks++;
        }
        // The eleventh tap comes 120 ms after 2080, well inside the gap.
        check(sequence.tap(2_200L), "Eleventh consecutive tap did not open entry");
        check(sequence.pendingTaps() == 0, "Completed gesture retained taps");
        // 2210 follows a completion, so it counts as the first tap of a new gesture.
        check(!sequence.tap(2_210L), "Completion repeated without a new gesture");
        sequence.reset();

        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS - 1; i++) {
            sequence.tap(3_000L + (i * 100L));
        }
        // The loop's last tap was at 3900; 5401 comes 1501 ms later, one past the limit, so the
        // count restarts at one.
        check(!sequence.tap(5_401L), "Long pause did not reset sequence");
        check(sequence.pendingTaps() == 1, "Tap after pause was not a new first tap");
        // Adds the five checks made since the first loop.
        checks += 5;
        // From that single tap, ten more at 100 ms steps from 5601 complete on the tenth, which is
        // the eleventh overall.
        for (int i = 1; i <= HiddenAdminEntry.REQUIRED_TAPS - 1; i++) {
            boolean opened = sequence.tap(5_501L + (i * 100L));
            check(opened == (i == HiddenAdminEntry.REQUIRED_TAPS - 1),
                    "New sequence after pause completed incorrectly");
            checks++;
        }

        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS - 1; i++) {
            sequence.tap(9_000L + (i * 100L));
        }
        // The loop left ten taps ending at 9900, so an earlier time counts as a clock reversal.
        check(!sequence.tap(8_000L), "Clock reversal kept stale taps");
        check(sequence.pendingTaps() == 1, "Clock reversal did not start fresh");
        sequence.reset();

        for (int i = 0; i < HiddenAdminEntry.REQUIRED_TAPS - 1; i++) {
            // Taps exactly 1500 ms apart, so the eleventh at 25000 must still complete.
            sequence.tap(10_000L + (i * HiddenAdminEntry.MAX_TAP_GAP_MS));
        }
        check(sequence.tap(10_000L + ((HiddenAdminEntry.REQUIRED_TAPS - 1)
                        * HiddenAdminEntry.MAX_TAP_GAP_MS)),
                "Exact maximum gap should be accepted");

        sequence.tap(30_000L);
        check(!sequence.tap(-1L) && sequence.pendingTaps() == 0,
                "Invalid clock retained taps");
        sequence.tap(40_000L);
        sequence.reset();
        check(!sequence.tap(40_001L) && sequence.pendingTaps() == 1,
                "Explicit lifecycle reset retained taps");
        checks += 5;
        return checks;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
