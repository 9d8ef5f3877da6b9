/*
 * Saves and restores a journey screen's scroll position across view rebuilds. capture records
 * group, round, selected step and scroll y, plus the last content child whose top is at or above
 * y, with its String tag and offset. restore applies only to a screen showing the same group,
 * round and step, and waits for a pre-draw pass to scroll back to the anchor's new top plus
 * offset, or to raw y. A weak map keyed by screen holds the pending state, so a capture taken
 * before that finishes returns the same state, and cancel drops it.
 */
package org.dralara.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.util.WeakHashMap;

final class CommunityScrollState {
    private static final WeakHashMap<CommunityJourneyScreen,
            CommunityScrollState> pending = new WeakHashMap<>();

    final String group;
    final int round;
    final int step;
    final int y;
    final String anchor;
    final int offset;

    private CommunityScrollState(CommunityJourneyScreen screen, ScrollView scroll) {
        group = screen.group.id;
        round = screen.group.round;
        step = screen.selected;
        y = scroll.getScrollY();
        ViewGroup content = (ViewGroup) scroll.getChildAt(0);
        View current = null;
        // Child tops are meaningful only once laid out. The scan stops at the first child starting
        // below y, so with tops 0, 400 and 900 and y = 650 the anchor is the second child and
        // offset is 250.
        if (scroll.isLaidOut() && content.isLaidOut() && content.getHeight() > 0) {
            for (int index = 0; index < content.getChildCount(); index++) {
                View child = content.getChildAt(index);
                if (child.getTop() > y) break;
                current = child;
            }
        }
        // Without a String tag there is no anchor and restore falls back to raw y.
        anchor = current == null || !(current.getTag() instanceof String) ? null :
                (String) current.getTag();
        offset = current == null ? y : y - current.getTop();
    }

    static CommunityJourneyScreen screen(View content) {
        return content == null ? null : (CommunityJourneyScreen) content.findViewWithTag(
                "community-journey");
    }

    static void cancel(View content) {
        CommunityJourneyScreen screen = screen(content);
        if (screen != null) pending.remove(screen);
    }

    static CommunityScrollState capture(View content) {
        CommunityJourneyScreen screen = screen(content);
        if (screen == null) return null;
        CommunityScrollState pending = CommunityScrollState.pending.get(screen);
        // Returns an unfinished restore's state instead of reading a position that has not been
        // restored yet.
        if (pending != null) return pending;
        ScrollView scroll = (ScrollView) screen.findViewWithTag("community-content-viewport");
        // The constructor casts the first child to ViewGroup, so a viewport with no child yields
        // null.
        return scroll == null || scroll.getChildCount() == 0 ? null :
                new CommunityScrollState(screen, scroll);
    }

    void restore(View content) {
        CommunityJourneyScreen screen = screen(content);
        // States from another group, round or step are dropped so one step's position is never
        // applied to a different step.
        if (screen == null || !group.equals(screen.group.id) || round != screen.group.round
                || step != screen.selected) return;
        ScrollView scroll = (ScrollView) screen.findViewWithTag("community-content-viewport");
        if (scroll == null) return;
        // Replaces any earlier pending state; that state's listener sees the mismatch on its next
        // pre-draw and removes itself.
        pending.put(screen, this);
        ViewTreeObserver observer = scroll.getViewTreeObserver();
        class Restorer implements ViewTreeObserver.OnPreDrawListener,
                View.OnAttachStateChangeListener {
            int attempts;

            @Override public boolean onPreDraw() {
                if (!scroll.isAttachedToWindow()
                        || pending.get(screen) != CommunityScrollState.this) {
                    remove();
                    return true;
                }
                // Give a pending layout a few frames to settle before restoring.
                if (screen.isLayoutRequested() && attempts++ < 4) return false;
                remove();
                View current = anchor == null ? null : scroll.getChildAt(0)
                        .findViewWithTag(anchor);
                // Falls back to raw y when the anchor is gone, so a rebuilt screen still returns
                // near the old position.
                int target = current == null ? y : current.getTop() + offset;
                scroll.scrollTo(0, Math.max(0, target));
                return true;
            }

            void remove() {
                // The observer can die if the view tree changes, so a dead one is replaced by the
                // view's current observer.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                else scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                scroll.removeOnAttachStateChangeListener(this);
                // Only this state's own entry is removed, so a newer restore for the same screen
                // stays pending.
                if (pending.get(screen) == CommunityScrollState.this)
                    pending.remove(screen);
            }

            @Override public void onViewAttachedToWindow(View ignored) {
            }

            /**
             * Detaching ends the restore, releasing both listeners and the pending entry.
             */
            @Override public void onViewDetachedFromWindow(View ignored) {
                remove();
            }
        }
        Restorer restorer = new Restorer();
        // The attach listener cleans up even if the view detaches before any frame is drawn.
        scroll.addOnAttachStateChangeListener(restorer);
        observer.addOnPreDrawListener(restorer);
    }
}
