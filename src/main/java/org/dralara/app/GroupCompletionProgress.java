/*
 * Tracks in SharedPreferences whether a member has already seen the completion of a full
 * ten-member group; pending stays true only until shown records it.
 */
package org.dralara.app;

import android.content.SharedPreferences;

/** Remembers, per member, whether a full group's completion has already been shown. */
final class GroupCompletionProgress {
	final SharedPreferences receipts;

	GroupCompletionProgress(SharedPreferences receipts) { this.receipts = receipts; }

	/**
	 * Requires capacity of exactly 10, all places filled, the member present and stage at least 2.
	 */
	static boolean eligible(Ledger.Group group, String memberId) {
		return group != null && group.capacity == 10 &&
			group.members.size() >= group.capacity && group.members.containsKey(memberId) &&
			group.stage() >= 2;
	}

	String key(Ledger.Group group, String memberId) {
		return "group-complete-" + Ledger.hash(group.id + ":" + memberId);
	}

	boolean pending(Ledger.Group group, String memberId) {
		return eligible(group, memberId) && !receipts.getBoolean(key(group, memberId), false);
	}

	void shown(Ledger.Group group, String memberId) {
		if (eligible(group, memberId)) receipts.edit().putBoolean(key(group, memberId), true).apply();
	}

	static int nextPage(Ledger.Group group, int currentPage) {
		// Stage 2 forces page 2; otherwise the page is unchanged.
		return group.stage() == 2 ? 2 : currentPage;
	}
}
