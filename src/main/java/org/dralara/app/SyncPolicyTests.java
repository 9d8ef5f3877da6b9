/*
 * Exercises SyncPolicy as a self-checking suite. run builds a default policy from a fixed UTC
 * anchor and checks its derived configuration, every boundary of the first burst, the cooldown,
 * long gaps, custom and start-anchored configurations, constructor rejections and the continuous
 * variant. check and rejects throw AssertionError at the first broken expectation, so run either
 * returns the pass string or stops there; main prints the result.
 */
package org.dralara.app;

import java.time.Instant;

public final class SyncPolicyTests {
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Passes only when the runnable throws IllegalArgumentException; a normal return fails with
     * the message, and any other exception propagates unchanged.
     */
    private static void rejects(Runnable runnable, String message) {
        try {
            runnable.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    public static String run() {
        // The anchor is two days before 29 February 2028, so adding exactly 72 hours gives 1 March
        // at midnight only if the leap day is counted.
        long anchor = Instant.parse("2028-02-27T00:00:00Z").toEpochMilli();
        SyncPolicy policy = new SyncPolicy(anchor);
        SyncPolicy.Configuration configuration = policy.configuration();
        long startA = configuration.firstSyncMillis;
        check(startA == Instant.parse("2028-03-01T00:00:00Z").toEpochMilli(),
                "Initial 72-hour delay spans leap day");
        check(configuration.cooldownAfterBurst,
                "Wait 72 hours after the sixth window ends");
        check(configuration.windowDurationMillis == 300_000L
                        && configuration.windowSpacingMillis == 1_800_000L,
                "Five-minute windows start every thirty minutes");
        // 9,300,000 ms is five 30-minute spacings plus the last 5-minute window: 5 × 1,800,000 +
        // 300,000.
        check(configuration.burstDurationMillis == 9_300_000L
                        && configuration.windowCount == 6,
                "Six-window burst ends after 155 minutes");
        // The period adds the 72-hour cooldown of 259,200,000 ms to the 9,300,000 ms burst, giving
        // 268,500,000 ms from burst start to burst start.
        check(configuration.periodMillis == 268_500_000L,
                "Start-to-start cycle is 74 hours 35 minutes");
        check(policy.burstIndex(anchor) == -1 && policy.epochIndex(startA - 1) == -1,
                "Initial wait has no active epoch");
        check(policy.activeWindow(startA - 1) == null && policy.nextStart(anchor) == startA,
                "No connection before first 72 hours");

        // For each of the six windows, checks the half-open interval [start, end) and what
        // nextStart returns at the start, one millisecond later and at the end.
        for (int index = 0; index < 6; index++) {
            long start = startA + index * 1_800_000L;
            long end = start + 300_000L;
            SyncPolicy.Window window = policy.activeWindow(start);
            check(window != null && window.windowIndex == index && window.burstIndex == 0,
                    "Window start included: " + index);
            check(window.epochIndex == 0
                            && window.startMillis == start && window.endMillis == end,
                    "Window metadata: " + index);
            check(policy.activeWindow(end - 1) != null, "Final millisecond included: " + index);
            check(policy.activeWindow(end) == null, "Window end excluded: " + index);
            check(policy.activeWindow(start - 1) == null, "Previous gap remains inactive: " + index);
            check(policy.nextStart(start) == start, "Next start includes exact boundary: " + index);
            // Windows 0 to 4 advance to the next window 30 minutes later; window 5 has no
            // successor in its burst, so nextStart jumps to the next burst one period after
            // startA.
            long expectedNext = index < 5
                    ? start + 1_800_000L : startA + configuration.periodMillis;
            check(policy.nextStart(start + 1) == expectedNext,
                    "Active-window next start advances: " + index);
            check(policy.nextStart(end) == expectedNext,
                    "End-of-window next start advances: " + index);
        }

        long burstEnd = startA + 9_300_000L;
        long nextBurst = startA + configuration.periodMillis;
        check(policy.activeWindow(burstEnd) == null,
                "Cooldown begins at the exact sixth-window end");
        // 268,500,000 − 9,300,000 = 259,200,000, so the 72-hour cooldown counts from the last
        // window's end and not from the first window's start.
        check(nextBurst - burstEnd == 259_200_000L,
                "Cooldown measured from the end, not first-window start");
        long seventyTwoAfterStart = startA + 259_200_000L;
        check(policy.activeWindow(seventyTwoAfterStart) == null,
                "72 hours after start is still cooldown");
        long justBeforeNext = nextBurst - 1L;
        check(policy.activeWindow(justBeforeNext) == null,
                "Entire cooldown remains inactive");
        check(policy.nextStart(justBeforeNext) == nextBurst,
                "Next burst boundary is computed");
        check(policy.burstIndex(nextBurst) == 1 && policy.epochIndex(nextBurst) == 1,
                "Burst index advances after full cycle");
        check(policy.activeWindow(nextBurst).windowIndex == 0,
                "Next burst restarts at window zero");
        check(nextBurst == Instant.parse("2028-03-04T02:35:00Z").toEpochMilli(),
                "UTC timestamp uses the full confirmed cycle");

        // 2000 full periods plus 20 hours lands inside the cooldown of burst 2000, because that
        // burst lasts only 155 minutes.
        long longOutage = startA + configuration.periodMillis * 2000L + 72_000_000L;
        check(policy.burstIndex(longOutage) == 2_000 && policy.activeWindow(longOutage) == null,
                "Missing many bursts does not reopen old windows");
        check(policy.nextStart(longOutage) == startA + configuration.periodMillis * 2001L,
                "Missed bursts skip directly to next start");
        // One hour into burst 2001 falls on window index 2, since windows open at 0, 30 and 60
        // minutes.
        check(policy.activeWindow(startA + configuration.periodMillis * 2001L
                + 3_600_000L).windowIndex == 2,
                "Later burst preserves shared window offsets");

        // Two-minute windows every ten minutes, three per burst, with the cooldown counted after
        // the burst.
        SyncPolicy.Configuration custom = new SyncPolicy.Configuration(
                anchor, 120_000L, 600_000L, 3, true);
        SyncPolicy customPolicy = new SyncPolicy(custom);
        check(customPolicy.activeWindow(startA + 600_000L)
                .windowIndex == 1, "Configurable start spacing");
        // Window 1 runs from 600,000 to 720,000 ms after startA, so 720,000 is its exclusive end
        // and the next start is window 2 at 1,200,000.
        long customEnd = startA + 720_000L;
        check(customPolicy.activeWindow(customEnd) == null,
                "Custom end is exclusive");
        check(customPolicy.nextStart(customEnd) == startA + 1_200_000L,
                "Custom next start uses configured spacing");
        // Burst length 2 × 600,000 + 120,000 = 1,320,000, plus 259,200,000 of cooldown gives
        // 260,520,000.
        check(customPolicy.configuration().periodMillis == 260_520_000L,
                "Custom cooldown begins after the full burst");

        // Duration equal to spacing makes windows touch: window 0 ends at 60,000 exactly where
        // window 1 begins.
        SyncPolicy.Configuration zeroGap = new SyncPolicy.Configuration(
                anchor, 60_000L, 60_000L, 2, true);
        check(new SyncPolicy(zeroGap).activeWindow(
                        startA + 60_000L).windowIndex == 1,
                "Zero gap joins windows without overlap");

        // With cooldownAfterBurst false the period is measured start to start, so it is 72 hours
        // and burst 1 begins exactly 72 hours after startA.
        SyncPolicy.Configuration writerRotation = new SyncPolicy.Configuration(
                anchor, 300_000L, 1_800_000L, 6, false);
        SyncPolicy rotationPolicy = new SyncPolicy(writerRotation);
        check(rotationPolicy.configuration().periodMillis == 259_200_000L,
                "Explicit alternate start-anchored mode");
        check(rotationPolicy.activeWindow(seventyTwoAfterStart).burstIndex == 1,
                "Alternate mode has its own explicit cycle");

        rejects(() -> new SyncPolicy.Configuration(anchor, 0, 60_000L, 6, true),
                "Zero duration rejected");
        rejects(() -> new SyncPolicy.Configuration(anchor, 60_000L, -1L, 6, true),
                "Negative spacing rejected");
        rejects(() -> new SyncPolicy.Configuration(anchor, 60_000L, 60_000L, 0, true),
                "Zero window count rejected");
        rejects(() -> new SyncPolicy.Configuration(anchor, 120_000L, 60_000L, 2, true),
                "Overlapping windows rejected");
        // Four one-day windows one day apart make a four-day burst, longer than the 72-hour
        // start-anchored cycle.
        rejects(() -> new SyncPolicy.Configuration(
                        anchor, 86_400_000L, 86_400_000L, 4, false),
                "Burst longer than alternate cycle rejected");
        // Adding the 72-hour delay to Long.MAX_VALUE would overflow long, so construction must
        // fail.
        rejects(() -> new SyncPolicy(Long.MAX_VALUE), "Timestamp overflow rejected");

        // The continuous policy opens at the anchor with no initial delay; every checked offset
        // must be inside a window whose epoch index rises every 72 hours.
        SyncPolicy continuous = SyncPolicy.continuous(anchor);
        check(continuous.activeWindow(anchor - 1) == null,
                "Continuous campaign has a fixed anchor");
        // Offsets cover the anchor, its next millisecond, the default window end and spacing, both
        // sides of the first 72-hour boundary, and the third boundary at 3 × 259,200,000.
        long[] offsets = {
                0, 1, 300_000L, 1_800_000L,
                259_199_999L, 259_200_000L,
                777_600_000L,
        };
        for (int index = 0; index < offsets.length; index++) {
            long offset = offsets[index];
            SyncPolicy.Window window = continuous.activeWindow(anchor + offset);
            check(window != null && window.epochIndex
                            == offset / 259_200_000L,
                    "Continuous access and exact 72h rotation");
        }

        return "PASS: legacy compatibility and continuous access with exact"
                + "72h rotation boundaries.";
    }

    public static void main(String[] arguments) {
        System.out.println(run());
    }
}
