/*
 * Wraps an existing ledger group as a text-editor page whose stage() reports a fixed page number.
 * The constructor copies the delegate's identity, scalar state and collection contents into this
 * object and forces directCharity and pledgeOnly to true.
 */
package org.dralara.app;

final class UiTextPageGroup extends Ledger.Group {
    private final int page;

    UiTextPageGroup(Ledger.Group delegate, int page, boolean mobile) {
        super(delegate.id, delegate.creator, delegate.capacity, delegate.charity, delegate.started);
        // Only pages 1, 2, 3 and 5 are allowed, matching the stages that
        // UiTextOriginal244.resetSources covers; any other value throws before any state is
        // copied.
        if (page != 1 && page != 2 && page != 3 && page != 5) {
            throw new IllegalArgumentException("Invalid text editor page");
        }
        this.page = page;
        // These two flags are set to true whatever the delegate holds.
        directCharity = true;
        pledgeOnly = true;
        pledgedHistory = delegate.pledgedHistory;
        round = delegate.round;
        ballotRound = delegate.ballotRound;
        votingAbstentions = delegate.votingAbstentions;
        deliveredHistory = delegate.deliveredHistory;
        votingStarted = delegate.votingStarted;
        votingLastVoteTime = delegate.votingLastVoteTime;
        collectionStarted = delegate.collectionStarted;
        collectionLastEventTime = delegate.collectionLastEventTime;
        votingV2 = delegate.votingV2;
        votingClosed = delegate.votingClosed;
        // Entries are added into this group's collections, so whatever they already held after the
        // super constructor is kept alongside the delegate's entries.
        members.putAll(delegate.members);
        votes.putAll(delegate.votes);
        invites.putAll(delegate.invites);
        helpers.putAll(delegate.helpers);
        pledges.putAll(delegate.pledges);
        paidAmounts.putAll(delegate.paidAmounts);
        receivedAmounts.putAll(delegate.receivedAmounts);
        votingCandidates.addAll(delegate.votingCandidates);
        historicPayers.addAll(delegate.historicPayers);
        consents.addAll(delegate.consents);
        paid.addAll(delegate.paid);
        received.addAll(delegate.received);
        continuations.addAll(delegate.continuations);
        amin = delegate.amin;
        notice = delegate.notice;
        full = delegate.full;
        finalAmin = delegate.finalAmin;
        finalCharity = delegate.finalCharity;
    }

    /**
     * The stage is the editor page, not anything derived from the copied voting or collection
     * state.
     */
    @Override
    int stage() {
        return page;
    }
}
