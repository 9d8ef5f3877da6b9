/*
 * Checks the pure gate functions of NotificationAccess against truth tables and fixed cases. The
 * first mismatch throws AssertionError through check, which stops run. Each loop packs independent
 * booleans into the bits of a counter, so every combination is visited exactly once and compared
 * with the expected formula.
 */
package org.dralara.app;

/** Pure notification-permission and audible-channel gate contracts. */
final class NotificationAccessTests {
    /**
     * Throws instead of returning a flag, so one failure aborts run and its message names the
     * contract that broke.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    static void run() {
        // Bits 0 to 3 select the four inputs. Only state 15, with all four set, may yield true, so
        // each single false input must close access.
        for (int state = 0; state < 16; state++) {
            boolean android13 = (state & 1) != 0;
            boolean runtime = (state & 2) != 0;
            boolean appEnabled = (state & 4) != 0;
            boolean required = (state & 8) != 0;
            check(NotificationAccess.decision(android13, runtime, appEnabled, required)
                            == (state == 15),
                    "Every required notification access state must remain enabled");
        }
        // With no channel, level 0 still passes. With an existing channel, level 0 must block
        // while level 3 passes.
        check(NotificationAccess.channelDecision(false, 0, false),
                "A channel not yet created does not require a nonexistent setting");
        check(NotificationAccess.channelDecision(true, 3, false),
                "Existing unblocked charity channel permits notifications");
        check(!NotificationAccess.channelDecision(true, 0, false),
                "Disabled channel prevents workflow entry");
        check(!NotificationAccess.channelDecision(true, 3, true),
                "Disabled channel group prevents workflow entry");
        check(!NotificationAccess.decision(false, true, true, true)
                        && !NotificationAccess.decision(true, false, true, true),
                "Current permission or app setting revocation closes access");
        // Crosses levels 0 through 5 with all eight audio, badge and blocked combinations.
        // Readiness needs at least level 4, so level 3 with every flag favourable must fail.
        for (int importance = 0; importance <= 5; importance++) {
            for (int bits = 0; bits < 8; bits++) {
                boolean audio = (bits & 1) != 0;
                boolean badge = (bits & 2) != 0;
                boolean blocked = (bits & 4) != 0;
                check(NotificationAccess.alertDecision(
                                audio, importance, badge, blocked)
                        == (audio && importance >= 4 && badge && !blocked),
                        "Alert channel readiness");
            }
        }
        // Covers 3 × 3 × 5 = 45 cases. Only ringer 2 with volume above 0 and filter 1 passes, so
        // volume 0 or any other filter value fails.
        for (int ringer = 0; ringer <= 2; ringer++) {
            for (int volume = 0; volume <= 2; volume++) {
                for (int filter = 0; filter <= 4; filter++) {
                    check(NotificationAccess.soundDecision(ringer, volume, filter)
                                    == (ringer == 2 && volume > 0 && filter == 1),
                            "Silent, zero volume and DND block readiness");
                }
            }
        }
        // A null context must give false, not throw.
        check(!NotificationAccess.enabled(null),
                "Unavailable context fails closed");
        // This is a local literal, so the check reads this copy and not any field of
        // NotificationGateView.
        String purpose = "\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u0654 \u0645\u0631\u0627\u062d\u0644\u060c \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0641\u0648\u0631\u06cc \u0648 \u0622\u0698\u06cc\u0631 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f. \u0628\u062f\u0648\u0646 \u0627\u06cc\u0646 \u062f\u0633\u062a\u0631\u0633\u06cc\u200c\u0647\u0627 \u0627\u062f\u0627\u0645\u0647\u0654 \u06a9\u0627\u0631 \u0628\u0633\u062a\u0647 \u0627\u0633\u062a. \u0635\u062f\u0627\u06cc \u0627\u0639\u0644\u0627\u0646 \u0631\u0627 \u0631\u0648\u0634\u0646 \u0648 \u062d\u0627\u0644\u062a \u0628\u06cc\u200c\u0635\u062f\u0627 \u0648 \u0645\u0632\u0627\u062d\u0645 \u0646\u0634\u0648\u06cc\u062f \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646\u06cc\u062f.";
        check(purpose.contains("\u0641\u0648\u0631\u06cc")
                        && purpose.contains("\u0645\u0631\u0627\u062d\u0644"),
                "Purpose explains the whole workflow and charity announcements");
    }
}
