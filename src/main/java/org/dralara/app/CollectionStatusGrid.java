/*
 * Shows one square button per group member, colored and described by that member's collection
 * handover state. `update` rebuilds the buttons only when the member keys or their order change.
 * It then derives each member's state from the pledge, received and paid data and the collection
 * deadline, and refreshes the grid's spoken summary. `onMeasure` picks one square side that fits
 * the width (and the height when bounded), and each cell shrinks its label to fit that side.
 * `onLayout` reuses the `side` and `gap` from the last measure to place cells row by row, starting
 * at the right edge.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Grid of member cells colored by their collection handover status. */
final class CollectionStatusGrid extends ViewGroup {
    /**
     * ARGB colors used as cell text and border: GREEN for confirmed, RED for overdue, NONE for no
     * pledge, and ORANGE for both announced and pending.
     */
    static final int RED = 0xFFCA4B55, ORANGE = 0xFFD78924, GREEN = 0xFF18866D,
            NONE = 0xFF667386;

    /**
     * State codes; a cell starts with state -1, so its first `setSnapshot` always builds a
     * background.
     */
    private static final int CONFIRMED = 1, ANNOUNCED = 2, PENDING = 3, OVERDUE = 4,
            NO_PLEDGE = 5;

    private final Consumer<String> memberTap;
    private final List<CollectionCell> cells = new ArrayList<>();
    /**
     * `columns` is set in `update` and read by measuring, label sizing and layout; `side` and
     * `gap` are written only by `onMeasure`, so `onLayout` depends on an earlier measure pass.
     */
    private int columns = 1, side, gap;

    CollectionStatusGrid(Context context, Ledger.Group group, Consumer<String> memberTap) {
        super(context);
        this.memberTap = memberTap;
        // Only the inherited layout direction is set here; `onLayout` does its own right-to-left
        // placement from `getWidth()`.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        update(group);
    }

    void update(Ledger.Group group) {
        // Existing cells are kept only if the key iteration order matches cell for cell, which
        // preserves their click listeners and cached text sizes.
        boolean sameOrder = group.members.size() == cells.size();
        for (int index = 0; sameOrder && index < cells.size(); index++)
            sameOrder = group.members.keySet().toArray(new String[0])[index].equals(cells.get(index).id);
        if (!sameOrder) {
            removeAllViews();
            cells.clear();
            for (String id : group.members.keySet()) {
                CollectionCell cell = new CollectionCell(getContext(), id, group.candidateNumber(id));
                cell.setOnClickListener(view -> {
                    if (memberTap != null) memberTap.accept(cell.id);
                });
                cells.add(cell);
                addView(cell);
            }
            // Near-square grid, e.g. 10 members gives ceil(3.16) = 4 columns and 3 rows; an empty
            // group still gets 1 column, so the divisions in measure and layout never divide by
            // zero.
            columns = Math.max(1, (int) Math.ceil(Math.sqrt(cells.size())));
            requestLayout();
        }
        long now = System.currentTimeMillis();
        // Overdue requires a started collection with a nonzero deadline whose remaining time has
        // reached zero; otherwise unconfirmed members stay pending.
        boolean overdue = group.collectionStarted > 0 && group.collectionDeadline() > 0
                && group.collectionRemaining(now) == 0;
        int confirmed = 0, announced = 0, missed = 0;
        for (CollectionCell cell : cells) {
            long pledge = group.pledges.getOrDefault(cell.id, 0L);
            // Precedence: a zero or missing pledge wins over any receipt, a receipt wins over an
            // announcement, and only unannounced members can be overdue or pending.
            int state = pledge <= 0 ? NO_PLEDGE : group.received.contains(cell.id) ? CONFIRMED
                    : group.paid.contains(cell.id) ? ANNOUNCED : overdue ? OVERDUE : PENDING;
            if (state == CONFIRMED) confirmed++;
            else if (state == ANNOUNCED) announced++;
            else if (state == OVERDUE) missed++;
            cell.setSnapshot(state, pledge, group.paidAmounts, group.receivedAmounts);
        }
        String summary = "وضعیت تحویل همه\u0654 " + digits(cells.size()) + " عضو؛ "
                + digits(confirmed) + " دریافت واقعی تأییدشده؛ "
                + digits(announced) + " اعلام تحویل در انتظار تأیید امین؛ "
                + digits(missed) + " تحویل اعلام\u200cنشده پس از مهلت؛ سبز: دریافت تأییدشده، نارنجی: در انتظار، قرمز: مهلت گذشته، خاکستری: نیت کمک مالی ندارد";
        // The summary is compared first so an unchanged text is not reassigned on every update.
        if (!summary.contentEquals(getContentDescription() == null ? "" : getContentDescription()))
            setContentDescription(summary);
    }

    /**
     * An absent id yields a fixed "not recorded" label rather than $0.00, so zero and missing
     * amounts read differently.
     */
    private static String amount(Map<String, Long> values, String id) {
        return values.containsKey(id) ? money(values.get(id)) : "ثبت نشده";
    }

    /**
     * Cents become a two-decimal amount, e.g. 1234 gives "$12.34" and 1 gives "$0.01".
     */
    private static String money(long cents) { return "$" + BigDecimal.valueOf(cents, 2).toPlainString(); }

    private final class CollectionCell extends Button {
        final String id;
        final int number;
        private int state = -1, lastMeasuredSide = -1;

        CollectionCell(Context context, String id, int number) {
            super(context);
            this.id = id;
            this.number = number;
            setTag(id);
            setText(digits(number));
            setAllCaps(false);
            setTypeface(AppTypography.font(context, true));
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setIncludeFontPadding(false);
            setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
            setPadding(0, 0, 0, 0);
            setElevation(0); setFocusable(true); setClickable(true);
        }

        /**
         * The background is rebuilt only on a state change, but the description is rebuilt on
         * every call, because the amounts can change while the state stays the same.
         */
        void setSnapshot(int newState, long pledge, Map<String, Long> paid, Map<String, Long> received) {
            if (state != newState) {
                state = newState;
                int border = newState == CONFIRMED ? GREEN : newState == OVERDUE ? RED
                        : newState == NO_PLEDGE ? NONE : ORANGE;
                // Light fill colors, each paired with the border color of the same state.
                int fill = newState == CONFIRMED ? 0xFFDCF3E9 : newState == OVERDUE ? 0xFFFFE2E5
                        : newState == NO_PLEDGE ? 0xFFE9EDF2 : 0xFFFFEDD0;
                setTextColor(border);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(fill);
                shape.setCornerRadius(dp(5));
                shape.setStroke(dp(1), border);
                setBackground(new RippleDrawable(ColorStateList.valueOf(0x294269C5), shape, null));
            }
            String status = state == CONFIRMED ? "دریافت واقعی توسط امین تأیید شد"
                    : state == ANNOUNCED ? "فرد تحویل را اعلام کرده؛ در انتظار تأیید دریافت امین"
                    : state == OVERDUE ? "مهلت تحویل گذشته؛ فرد هنوز تحویل را اعلام نکرده"
                    : state == NO_PLEDGE ? "نیت کمک مالی ندارد"
                    : "در انتظار تحویل به امین";
            String description = "عضو شماره\u0654 " + digits(number) + "؛ " + status
                    + "؛ نیت کمک: " + money(pledge)
                    + "؛ مبلغ اعلام\u200cشده توسط فرد: " + amount(paid, id)
                    + "؛ دریافت واقعی تأییدشده امین: " + amount(received, id);
            if (!description.contentEquals(getContentDescription() == null ? "" : getContentDescription())) {
                setContentDescription(description);
                setTooltipText(description);
            }
        }

        /**
         * If the side is unchanged, the cell is re-measured with its current, already shrunk, text
         * size. A new side resets the base size by column count (18sp, 14sp at 7+ columns, 12sp at
         * 9+) and shrinks again.
         */
        void measureSquare(int measuredSide) {
            int exact = MeasureSpec.makeMeasureSpec(measuredSide, MeasureSpec.EXACTLY);
            if (lastMeasuredSide == measuredSide) {
                measure(exact, exact);
                return;
            }
            lastMeasuredSide = measuredSide;
            setTextSize(TypedValue.COMPLEX_UNIT_SP, columns >= 9 ? 12 : columns >= 7 ? 14 : 18);
            measure(exact, exact);
            // Shrink the label until it fits inside the square cell.
            for (int attempt = 0; attempt < 10; attempt++) {
                Layout layout = getLayout();
                if (layout == null) break;
                float lineWidth = layout.getLineWidth(0), lineHeight = layout.getHeight();
                // 2dp is kept free on each axis; `Math.max(1, …)` keeps the ratios finite for tiny
                // cells.
                float maxWidth = Math.max(1, measuredSide - getPaddingLeft() - getPaddingRight() - dp(2));
                float maxHeight = Math.max(1, measuredSide - getPaddingTop() - getPaddingBottom() - dp(2));
                if (lineWidth <= maxWidth && lineHeight <= maxHeight) break;
                // E.g. if the line is 80px wide and only 60px fits, scale = 0.75 and the text
                // shrinks to 75%. Each pass shrinks by at least 10%, stops at 1px, and ends after
                // 10 attempts.
                float scale = Math.min(maxWidth / Math.max(1f, lineWidth), maxHeight / Math.max(1f, lineHeight));
                setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, getTextSize() * Math.min(0.9f, scale)));
                measure(exact, exact);
            }
        }
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    static String digits(int value) { return VotingStatusGrid.digits(value); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With no width constraint a 280dp default width is assumed.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? dp(280) : MeasureSpec.getSize(widthSpec);
        gap = dp(3);
        int rows = (cells.size() + columns - 1) / columns;
        // E.g. a 300px width, 4 columns and a 3px gap give (300 - 9) / 4 = 72px squares.
        side = Math.max(1, (width - gap * (columns - 1)) / columns);
        // When the height is bounded, the side also shrinks so that all rows fit vertically.
        if (rows > 0 && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED)
            side = Math.max(1, Math.min(side, (MeasureSpec.getSize(heightSpec) - gap * (rows - 1)) / rows));
        for (CollectionCell cell : cells) cell.measureSquare(side);
        int height = rows == 0 ? 0 : rows * side + gap * (rows - 1);
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < cells.size(); index++) {
            // `right0` is really the cell's left edge: column 0 sits flush right. With 4 columns,
            // index 5 lands at x = width - 2·side - gap, y = side + gap.
            int right0 = getWidth() - side - index % columns * (side + gap);
            int top0 = index / columns * (side + gap);
            cells.get(index).layout(right0, top0, right0 + side, top0 + side);
        }
    }
}
