/*
 * Builds a separate IndividualParticipation.State for previewing participation, copied field by
 * field from a real state. In REAL mode the copy matches the source. BEFORE and AFTER keep the
 * real counts, totals, status and freshness, but force joined, completed invitation and "print"
 * outreach. They then show stage 3 without a pledge (BEFORE) or stage 5 with one (AFTER).
 */
package org.dralara.app;

/**
 * Preview-safe copy of existing participation state.
 */
final class PledgeLabPreview238 {
    private PledgeLabPreview238() { }

    static final int REAL = 0;
    static final int BEFORE = 1;
    static final int AFTER = 2;

    /**
     * Accepts only 0, 1 or 2, the REAL to AFTER range.
     */
    static boolean valid(int mode) { return mode >= REAL && mode <= AFTER; }

    static IndividualParticipation.State copy(IndividualParticipation.State real, int mode) {
        // A null source or an out-of-range mode is rejected before any copy is made.
        if (real == null || !valid(mode))
            throw new IllegalArgumentException("\u0648\u0636\u0639\u06cc\u062a \u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        IndividualParticipation.State state = new IndividualParticipation.State();
        state.joined = real.joined;
        state.invitationCompleted = real.invitationCompleted;
        state.pledged = real.pledged;
        state.invitedCount = real.invitedCount;
        state.actualStage = real.actualStage;
        state.ownCents = real.ownCents;
        state.memberCount = real.memberCount;
        state.totalCents = real.totalCents;
        state.outreachMethod = real.outreachMethod;
        state.pledgeId = real.pledgeId;
        state.status = real.status;
        state.freshness = real.freshness;
        if (mode != REAL) {
            state.joined = true;
            state.invitationCompleted = true;
            state.outreachMethod = "print";
            state.pledged = mode == AFTER;
            state.actualStage = mode == AFTER ? 5 : 3;
            // The real amount and pledge id carry over only in AFTER when the source has already
            // pledged. For example, an unpledged source in AFTER mode shows pledged as true with 0
            // cents and an empty pledgeId.
            state.ownCents = mode == AFTER && real.pledged ? real.ownCents : 0;
            state.pledgeId = mode == AFTER && real.pledged ? real.pledgeId : "";
        }
        return state;
    }
}
