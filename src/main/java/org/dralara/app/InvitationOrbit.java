/*
 * Shows one numbered circle per group member, coloured by whether that member's invitation is
 * done, still pending or past its deadline, and sizes the circles so the grid fills the space it
 * is given. The constructor builds an optional header row and one Bubble per member in the key
 * order of the group map. Every change of state goes through refresh(), which works out each
 * bubble's state again from the pending set, the group-wide expired flag and the per-member
 * expired set. onMeasure picks the column count and circle side, onLayout places the circles right
 * to left and anchored to the bottom edge, and dispatchDraw paints each status bar over its
 * circle, asking for more frames while a pending bar pulses. Tapping a circle passes its member id
 * to the invite callback; tapping the header runs the all-members action.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Invitation status of every group member as numbered circles in regular right-to-left rows that
 * fill the whole viewport. Groups above ten members get a compact header with the successful count
 * that opens the full member list. Each circle has a status ring and a status bar under its number:
 * green for a successful invitation, orange while pending, red once its deadline has passed.
 */
final class InvitationOrbit extends ViewGroup {
    /**
     * Taken from CollectionStatusGrid, so both views use identical colours for each status.
     */
    static final int GREEN = CollectionStatusGrid.GREEN, ORANGE = CollectionStatusGrid.ORANGE,
            RED = CollectionStatusGrid.RED;
    /**
     * Internal status codes. Bubble.state starts at 0, which matches none of them, so the first
     * show() always builds the ring.
     */
    private static final int DONE = 1, WAITING = 2, LATE = 3;

    /**
     * Member ids still waiting for an invitation, copied from papers into a set. Any id not in it
     * counts as DONE, whatever the expiry flags say.
     */
    private final Set<String> pending;
    /**
     * group maps member id to display name, and its key order fixes the circle numbers;
     * invitations maps a member id to the id of the member who helped, is read only for the spoken
     * description, and may be null.
     */
    private final Map<String, String> group, invitations;
    private final String self;
    /**
     * completed is only used in the header text; capacity decides whether there is a header and
     * which minimum touch size grid() aims for.
     */
    private final int completed, capacity;
    /**
     * Receives the id of a tapped circle; a null callback makes taps do nothing.
     */
    private final Consumer<String> invite;
    /**
     * In the same order as the group keys, so index n holds the circle numbered n + 1; onLayout
     * and dispatchDraw both walk this list.
     */
    private final List<Bubble> bubbles = new ArrayList<>();
    private final TextView header;
    private final Paint bar = new Paint();
    /**
     * Null until setAllMembersAction is called; header taps before that do nothing.
     */
    private Runnable allMembers;
    private Set<String> expiredMembers = Collections.emptySet();
    private boolean expired, animations = true;
    /**
     * Written by onMeasure (directly or through grid()) and read by onLayout, so layout depends on
     * a measure pass having run first.
     */
    int columns = 1;
    /**
     * Side of every circle in pixels, set during measuring; each Bubble is measured at exactly
     * this size.
     */
    private int side;

    InvitationOrbit(Context context, List<String> papers, Map<String, String> group,
            Map<String, String> invitations, String self, int completed, int capacity,
            Consumer<String> invite) {
        super(context);
        this.pending = new HashSet<>(papers);
        this.group = group;
        this.invitations = invitations;
        this.self = self;
        this.completed = completed;
        this.capacity = capacity;
        this.invite = invite;
        // Right-to-left direction for the Persian text; the grid positions are worked out by hand
        // from the right edge in onLayout.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // Ten circles fit at full size; larger groups get the list action in a header row.
        if (capacity > 10) {
            // Built only when capacity is over ten; otherwise header stays null and measuring and
            // layout leave out the header row.
            header = new TextView(context);
            header.setTag("all-members");
            // Both numbers are shown in Persian digits: the count of successful invitations and
            // the current group size, not the capacity.
            ArabicText.setText(header, "دعوت موفق " + JourneyTimeline203.persian(completed)
                + " از " + JourneyTimeline203.persian(group.size()) + "؛ فهرست همهٔ اعضا");
            // The spoken description adds a phrase naming the action, so a screen reader says what
            // a tap will do, not only the count.
            header.setContentDescription(header.getText() + "؛ نمایش نام همهٔ اعضا");
            header.setTypeface(AppTypography.font(context, true));
            header.setTextColor(0xFF18866D);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            header.setIncludeFontPadding(false);
            header.setSingleLine(true);
            header.setHorizontallyScrolling(false);
            header.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            header.setTextDirection(TEXT_DIRECTION_RTL);
            header.setPadding(dp(8), 0, dp(8), 0);
            GradientDrawable plate = new GradientDrawable();
            plate.setColor(0xFFEAF6F1);
            plate.setCornerRadius(dp(8));
            header.setBackground(plate);
            header.setClickable(true);
            header.setFocusable(true);
            // The listener reads allMembers when tapped, not when created, so an action set after
            // construction still works.
            header.setOnClickListener(view -> {
                if (allMembers != null) allMembers.run();
            });
            addView(header);
        } else {
            header = null;
        }
        // Numbering starts at 1 and follows the iteration order of group.keySet().
        int number = 0;
        for (String id : group.keySet()) {
            Bubble bubble = new Bubble(context, id, ++number);
            bubbles.add(bubble);
            addView(bubble);
        }
        // Gives every bubble its first ring colour and description before it is first drawn.
        refresh();
    }

    void setAllMembersAction(Runnable action) {
        allMembers = action;
    }

    /** Pending members whose own invitation deadline has passed. */
    void setExpiredMembers(Set<String> members) {
        // Copies the set, so later changes to the caller's set have no effect until this is called
        // again; passing null clears every per-member expiry.
        expiredMembers = members == null ? Collections.emptySet() : new HashSet<>(members);
        refresh();
    }

    /** The group deadline has passed: every invitation still pending is late. */
    void setExpired(boolean value) {
        // When true, state() turns every pending member LATE, whatever expiredMembers holds.
        expired = value;
        refresh();
    }

    /** Without animations the pending bars stay at full strength. */
    void setAnimationsEnabled(boolean value) {
        // The states do not change, so a redraw is enough: the next dispatchDraw decides whether
        // bars pulse.
        animations = value;
        invalidate();
    }

    /**
     * Example: an id missing from pending is DONE even when expired is true; a pending id is LATE
     * if the group has expired or the id is in expiredMembers, and WAITING otherwise.
     */
    private int state(String id) {
        if (!pending.contains(id)) return DONE;
        return expired || expiredMembers.contains(id) ? LATE : WAITING;
    }

    private void refresh() {
        // show() skips rebuilding the ring when the state is unchanged but always builds the
        // description again, so names and helpers are re-read on every refresh.
        for (Bubble bubble : bubbles) bubble.show(state(bubble.id));
        invalidate();
    }

    private int dp(float value) {
        // Converts density-independent pixels to whole pixels, rounding to the nearest one.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int color(int state) {
        return state == DONE ? GREEN : state == LATE ? RED : ORANGE;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no width limit the view takes 320dp as its width.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
            ? dp(320) : MeasureSpec.getSize(widthSpec);
        // Kept at 1 or more so the divisions in the side calculations never divide by zero or go
        // negative when padding fills the width.
        int innerWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        int headerHeight = 0;
        if (header != null) {
            // The first pass, with unlimited height, finds the natural height of the one-line
            // text.
            header.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The header plate gets 4dp more than the text needs, and the second pass fixes the
            // header at exactly that height.
            headerHeight = header.getMeasuredHeight() + dp(4);
            header.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
            // The further 2dp is the gap between header and grid; onLayout adds the same 2dp after
            // the header's measured height.
            headerHeight += dp(2);
        }
        int height;
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            // Unbounded height: a near-square grid sized from the width alone.
            int count = Math.max(1, bubbles.size());
            // Near-square grid: the column count is the rounded-up square root, e.g. 10 members
            // give 4 columns and 3 rows.
            columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
            // Fits columns sides plus columns − 1 gaps of 8% into the width, capped at 64dp.
            // Example: 300px wide and 4 columns gives 300 / 4.24 ≈ 70px, before the cap.
            side = Math.min(dp(64), (int) (innerWidth / (columns * 1.08f - .08f)));
            int rows = (count + columns - 1) / columns;
            // Height is the padding, the header, every row and the 8% gaps between rows.
            height = getPaddingTop() + getPaddingBottom() + headerHeight + rows * side
                + (rows - 1) * Math.round(side * .08f);
        } else {
            // With EXACTLY or AT_MOST height the whole given size is used, so the grid is sized to
            // fill it.
            height = MeasureSpec.getSize(heightSpec);
            grid(innerWidth, Math.max(1, height - getPaddingTop() - getPaddingBottom()
                - headerHeight));
        }
        // Every bubble gets the same exact square size, which Bubble.onMeasure reads from the
        // width spec.
        int exact = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        for (Bubble bubble : bubbles) bubble.measure(exact, exact);
        setMeasuredDimension(width, height);
    }

    /**
     * Picks the column count that gives the largest circles with gaps of 8% of a side; a viewport
     * too small for the minimum touch size (48, 22 or 16dp by capacity) drops the gaps instead.
     */
    private void grid(int width, int height) {
        // With no members there is nothing to fit, and side 0 gives bubbles of zero size.
        int count = bubbles.size();
        if (count == 0) {
            columns = 1;
            side = 0;
            return;
        }
        // Example: capacity 50 aims for circles of at least 22dp before giving up on the gaps.
        int minimum = dp(capacity <= 10 ? 48 : capacity <= 50 ? 22 : 16);
        int best = 0, bestColumns = 1;
        // The first pass keeps 8% gaps. The gapless pass runs only when its best side is below the
        // minimum; best carries over, so the gapless pass replaces it only with a strictly larger
        // fit.
        for (float gap : new float[]{.08f, 0f}) {
            for (int candidate = 1; candidate <= count; candidate++) {
                // Rows are rounded up, so the last row may be partly empty.
                int rows = (count + candidate - 1) / candidate;
                // The side is the smaller of the width and height fits, cut down to whole pixels.
                // Example: 10 members in 300×200px with gaps: 4 columns give min(70.75, 63.29) =
                // 63, and 5 columns give min(56.39, 96.15) = 56, so 4 columns win.
                int fit = (int) Math.min(width / (candidate + gap * (candidate - 1)),
                    height / (rows + gap * (rows - 1)));
                // A strict comparison keeps the smaller column count when two counts give the same
                // side.
                if (fit > best) {
                    best = fit;
                    bestColumns = candidate;
                }
            }
            // The gap factor of the winning pass is not kept; onLayout spreads the circles over
            // the space left over anyway.
            if (best >= minimum) break;
        }
        // The side is limited to between 1px and 96dp.
        columns = bestColumns;
        // Very large circles are capped; the gaps then widen so the grid still spans the area.
        side = Math.max(1, Math.min(best, dp(96)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the bounds given by the parent, which may differ from the measured size.
        int width = right - left, height = bottom - top;
        int innerLeft = getPaddingLeft(), innerRight = width - getPaddingRight();
        int gridTop = getPaddingTop();
        if (header != null) {
            header.layout(innerLeft, gridTop, innerRight, gridTop + header.getMeasuredHeight());
            // Matches the 2dp spacing that onMeasure added below the header.
            gridTop += header.getMeasuredHeight() + dp(2);
        }
        int gridBottom = height - getPaddingBottom();
        int count = bubbles.size();
        // Returns early, so columns is never used as a divisor with an empty list.
        if (count == 0) return;
        // Rows are rounded up, e.g. 10 members in 4 columns are 3 rows.
        int rows = (count + columns - 1) / columns;
        // The first column touches the right padding edge and the last the left one; the last row
        // touches the bottom padding edge. Gaps take whatever remains.
        float stepX = columns > 1 ? (innerRight - innerLeft - side) / (float) (columns - 1) : 0;
        // The vertical step never goes below side, so rows never overlap each other; a narrow
        // horizontal gap comes from the column count grid() chose.
        float stepY = rows > 1 ? Math.max(side, (gridBottom - gridTop - side) / (float) (rows - 1))
            : 0;
        // Places the stack so the last row ends exactly on the bottom padding edge. Example:
        // gridBottom 400, side 60, 3 rows, stepY 70 gives firstTop 400 − 60 − 140 = 200.
        int firstTop = gridBottom - side - Math.round((rows - 1) * stepY);
        for (int index = 0; index < count; index++) {
            // Index 5 with 4 columns is column 1, row 1; column 0 is the rightmost.
            int column = index % columns, row = index / columns;
            // Measured leftwards from the right padding edge, which gives the right-to-left order.
            int bubbleRight = innerRight - Math.round(column * stepX);
            int bubbleTop = firstTop + Math.round(row * stepY);
            bubbles.get(index).layout(bubbleRight - side, bubbleTop, bubbleRight,
                bubbleTop + side);
        }
    }

    /**
     * The status bars are painted by the grid itself, in its own coordinates, on top of the
     * circles.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Pulses only when enabled here, attached to a window and not turned off by the system
        // animator setting; otherwise wave stays at 1.
        boolean pulse = animations && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled();
        // A cosine with a 1600ms period: wave is 1 at the start of each period and 0 halfway
        // through.
        float wave = pulse ? .5f + .5f * (float) Math.cos(
            SystemClock.uptimeMillis() % 1600L / 1600f * 2 * Math.PI) : 1f;
        // Records whether any bar pulsed this frame, which decides whether another frame is
        // requested.
        boolean waiting = false;
        // One Rect is reused for every bar in this pass.
        Rect rect = new Rect();
        for (Bubble bubble : bubbles) {
            // Skips hidden circles and circles not yet laid out, whose width would give an empty
            // bar.
            if (bubble.getVisibility() != VISIBLE || bubble.getWidth() == 0) continue;
            int size = bubble.getWidth();
            // Bar geometry in proportion to the circle: 30% inset each side, top at 74% of the
            // side, height 7% but at least 2px. Example: side 60 gives a 24px wide bar from y 44
            // to 48 inside the circle.
            int inset = Math.round(size * .3f);
            int barTop = Math.round(size * .74f);
            rect.set(bubble.getLeft() + inset, bubble.getTop() + barTop,
                bubble.getRight() - inset, bubble.getTop() + barTop
                    + Math.max(2, Math.round(size * .07f)));
            // setColor also resets the alpha from the colour, so the fading set for an earlier
            // pending bar does not carry over to later bars.
            bar.setColor(color(bubble.state));
            if (bubble.state == WAITING && pulse) {
                waiting = true;
                // Opacity ranges from 45% to 100%: wave 0 gives alpha 115, wave 1 gives 255.
                bar.setAlpha(Math.round(255 * (.45f + .55f * wave)));
            }
            canvas.drawRect(rect, bar);
        }
        // Asks for the next frame only while a pending bar is pulsing, so drawing stops when none
        // is.
        if (waiting) postInvalidateOnAnimation();
    }

    /** One numbered circle; its only child is the number. */
    private final class Bubble extends ViewGroup {
        /**
         * Member id, also stored as the view tag and passed to the invite callback on a tap.
         */
        final String id;
        final TextView numeral;
        /**
         * One of DONE, WAITING or LATE once show() has run; dispatchDraw reads it to colour the
         * bar.
         */
        int state;

        Bubble(Context context, String id, int number) {
            super(context);
            this.id = id;
            setTag(id);
            numeral = new TextView(context);
            // The number is set once; it is the position in the group key order.
            numeral.setText(JourneyTimeline203.persian(number));
            numeral.setTypeface(AppTypography.font(context, true));
            numeral.setGravity(Gravity.CENTER);
            numeral.setSingleLine(true);
            numeral.setHorizontallyScrolling(false);
            numeral.setIncludeFontPadding(false);
            // Hidden from screen readers, because the bubble's own description already speaks the
            // number along with the rest.
            numeral.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(numeral);
            setClickable(true);
            setFocusable(true);
            setOnClickListener(view -> {
                // Hands over this circle's member id; a null callback leaves the tap with no
                // effect.
                if (invite != null) invite.accept(id);
            });
        }

        /**
         * The background ring is built again only when the state changes.
         */
        void show(int newState) {
            if (state != newState) {
                state = newState;
                int color = color(newState);
                GradientDrawable ring = new GradientDrawable();
                ring.setShape(GradientDrawable.OVAL);
                // Light fill by state: green-tinted for DONE, red-tinted for LATE, orange-tinted
                // otherwise.
                ring.setColor(newState == DONE ? 0xFFDCF3E9 : newState == LATE ? 0xFFFFE2E5
                    : 0xFFFFEDD0);
                // The device's own member (self) gets a 3dp ring instead of 2dp; at least 2px on
                // low-density screens.
                ring.setStroke(Math.max(2, dp(id.equals(self) ? 3 : 2)), color);
                setBackground(ring);
                numeral.setTextColor(color);
            }
            // A null or empty name is left out of the description.
            String name = group.get(id);
            // The helper is the member recorded in invitations for this id, if there is one.
            String helper = invitations == null ? null : invitations.get(id);
            // The spoken status follows the same three states as the ring colours.
            String status = newState == DONE ? "دعوت موفق"
                : newState == LATE ? "مهلت گذشته" : "در انتظار دعوت";
            // Built from the number, the name, a marker for self, the status, and the helper's
            // name when the helper is another member found in group.
            String description = "همراه شمارهٔ " + numeral.getText()
                + (name == null || name.isEmpty() ? "" : "، " + name)
                + (id.equals(self) ? " (شما)" : "") + "؛ " + status
                + (helper != null && !helper.equals(id) && group.containsKey(helper)
                    ? "؛ دعوت با کمک " + group.get(helper) : "");
            // A null current description counts as empty; the description is set only when the
            // text changes.
            if (!description.contentEquals(getContentDescription() == null ? ""
                    : getContentDescription())) {
                setContentDescription(description);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The parent always measures with an exact square size, so the width spec gives the
            // side.
            int size = MeasureSpec.getSize(widthSpec);
            // The number sits above the status bar: 10% top padding and the bar's 26% below.
            numeral.setPadding(0, Math.round(size * .1f), 0, size - Math.round(size * .74f));
            // Text height is 34% of the side, at least 1px.
            numeral.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, size * .34f));
            int exact = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            // The number fills the whole circle; the padding decides where the glyphs sit.
            numeral.measure(exact, exact);
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Fills the bubble, matching the size measured in onMeasure.
            numeral.layout(0, 0, right - left, bottom - top);
        }
    }
}
