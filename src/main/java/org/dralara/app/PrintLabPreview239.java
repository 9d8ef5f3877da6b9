/*
 * Copies a participation state for a print preview. REAL keeps the real values, while BEFORE and
 * AFTER force a joined state before or after a print outreach step, at stage 2 or 3.
 */
package org.dralara.app;

final class PrintLabPreview239 {
    static final int REAL = 0;
    static final int BEFORE = 1;
    static final int AFTER = 2;
    private PrintLabPreview239() {}

    static IndividualParticipation.State copy(IndividualParticipation.State real, int mode) {
        if (real == null || !valid(mode)) throw new IllegalArgumentException("وضعیت پیش‌نمایش چاپ معتبر نیست.");
        // Working on a copy leaves the real state unchanged.
        IndividualParticipation.State state = PledgeLabPreview238.copy(real, REAL);
        if (mode != REAL) {
            state.joined = true;
            state.invitationCompleted = mode == AFTER;
            state.outreachMethod = mode == AFTER ? "print" : "";
            state.actualStage = mode == AFTER ? 3 : 2;
        }
        return state;
    }

    static boolean valid(int mode) { return mode >= REAL && mode <= AFTER; }
}
