package org.dralara.app;

/** Short stage numbers and titles of the group's six-stage ladder (Ledger.Group.stage()). */
final class StageLabels {
    private static final String[] TITLES = {
        "تکمیل گروه", "دعوت شخص تازه", "اعلام مبلغ", "امین و تحویل", "تأیید نهایی", "دور تازه"
    };

    private StageLabels() {}

    /** Out-of-range stages are clamped to 1..6, since callers may pass the raw ledger value. */
    static int clamp(int stage) {
        return Math.max(1, Math.min(TITLES.length, stage));
    }

    static String number(int stage) {
        return JourneyTimeline203.persian(clamp(stage));
    }

    static String title(int stage) {
        return TITLES[clamp(stage) - 1];
    }
}
