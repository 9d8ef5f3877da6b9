/*
 * Checks a participation state against the readiness rules, treating a null state as neither
 * eligible nor ready, and gives a smooth pulse curve for animation.
 */
package org.dralara.app;

/** Readiness rules of JourneyHubState221 read from a participation state. */
final class JourneyHub221 {
    private JourneyHub221() {}

    /** Joined, the call printed (invitation mission) and the intent registered (pledge mission). */
    static boolean eligible(IndividualParticipation.State s) {
        return s != null && JourneyHubState221.eligible(s.joined, s.invitationCompleted, s.pledged);
    }

    /** Eligible and joined to the people ready to move. */
    static boolean ready(IndividualParticipation.State s) {
        return s != null && JourneyHubState221.ready(s.joined, s.invitationCompleted, s.pledged, s.readyJoined);
    }

    /** Smooth 0..1..0 pulse over one phase; phase 0.5 gives 1. */
    static float pulseStrength(float phase) {
        // Examples: phase 0 gives 0, 0.25 gives 0.5, 0.5 gives 1, and 1 gives 0 again.
        return (float) (.5 - Math.cos(phase * Math.PI * 2) * .5);
    }
}
