/*
 * Shows one square tile for every group member, numbered and coloured by vote state: green for
 * voted, orange for pending, red for abstained after closing, and grey for groups that are not on
 * voting version 2. update can be called again with fresh group state. It rebuilds the tiles only
 * when the ordered member ids change, and otherwise just restyles them, while each tile skips
 * restyling when its state is unchanged. Measuring uses the same square grid sizing as the
 * candidate grid, and each tile then shrinks its text to fit, caching the result per tile side.
 * Taps on a tile report the member id to the optional callback.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class VotingStatusGrid extends ViewGroup {
  static final int GREEN = 0xff18866d;
  static final int RED = 0xffca4b55;
  static final int ORANGE = 0xffd78924;
  static final int UNKNOWN = 0xff667386;
  /**
   * Internal state codes; LEGACY_UNKNOWN is used for groups that do not have votingV2 set.
   */
  private static final int VOTED = 1, PENDING = 2, ABSTAINED = 3, LEGACY_UNKNOWN = 4;
  private final List<VoterCell> cells = new ArrayList<>();
  private final Consumer<String> memberTap;
  private int columns = 1, side, gap;

  private final class VoterCell extends Button {
    final String id;
    final int number;
    /**
     * -1 matches no state and no size, so the first setState always styles the tile and the first
     * measureSquare always fits its text.
     */
    private int state = -1, lastMeasuredSide = -1;
    VoterCell(Context c, String memberId, int displayNumber) {
      super(c);
      id = memberId; number = displayNumber;
      setTag(id);
      setText(digits(number));
      setAllCaps(false);
      setTypeface(AppTypography.font(c, true));
      setGravity(Gravity.CENTER);
      setSingleLine(true);
      setIncludeFontPadding(false);
      setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
      setPadding(0, 0, 0, 0);
      setElevation(0);
      setFocusable(true); setClickable(true);
    }
    void setState(int desired) {
      // Skipping unchanged states avoids building a new drawable on every update.
      if (state == desired) return;
      state = desired;
      // Any code other than the three known states falls through to grey.
      int border = desired == VOTED ? GREEN : desired == ABSTAINED ? RED :
          desired == PENDING ? ORANGE : UNKNOWN;
      int fill = desired == VOTED ? 0xffdcf3e9 : desired == ABSTAINED ? 0xffffe2e5 :
          desired == PENDING ? 0xffffedd0 : 0xffe9edf2;
      // This local label shadows the field, which was already set two lines above.
      String state = desired == VOTED ? "رأی ثبت شد" :
          desired == ABSTAINED ? "ممتنع؛ تا پایان مهلت رأی ثبت نشد" :
          desired == PENDING ? "در انتظار رأی" : "وضعیت رأی مشخص نیست";
      setTextColor(border);
      String labelText = "عضو شمارهٔ " + digits(number) + "؛ " + state;
      setContentDescription(labelText);
      setTooltipText(labelText);
      GradientDrawable background = new GradientDrawable();
      background.setColor(fill); background.setCornerRadius(dp(5));
      background.setStroke(dp(1), border);
      setBackground(new RippleDrawable(ColorStateList.valueOf(0x294269c5), background, null));
    }
    // Shrinks the text step by step until the number fits inside the square tile.
    void measureSquare(int tileSize) {
      int spec = MeasureSpec.makeMeasureSpec(tileSize, MeasureSpec.EXACTLY);
      // With the same side as last time, the tile is only re-measured at its current, already
      // fitted text size.
      if (lastMeasuredSide == tileSize) { measure(spec, spec); return; }
      lastMeasuredSide = tileSize;
      // The text starts from the base size for the current column count, so a changed side is
      // fitted from scratch rather than from an earlier shrink.
      setTextSize(TypedValue.COMPLEX_UNIT_SP, columns >= 9 ? 12 : columns >= 7 ? 14 : 18);
      measure(spec, spec);
      for (int attempts = 0; attempts < 10 && getLayout() != null; attempts++) {
        float needed = getLayout().getLineWidth(0);
        float height = getLayout().getHeight();
        // Keeps a 2dp margin inside the padding, and never lets the limit fall below 1px.
        float maxWidth = Math.max(1, tileSize - getPaddingLeft() - getPaddingRight() - dp(2));
        float maxHeight = Math.max(1, tileSize - getPaddingTop() - getPaddingBottom() - dp(2));
        if (needed <= maxWidth && height <= maxHeight) break;
        // Capping the factor at 0.90 shrinks the text by at least 10% each pass; for example,
        // needing 60px where 40px fit gives a scale of 0.67, so 36px text becomes 24px.
        float scale = Math.min(maxWidth / Math.max(1, needed), maxHeight / Math.max(1, height));
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
            Math.max(1, getTextSize() * Math.min(0.90f, scale)));
        measure(spec, spec);
      }
    }
  }
  VotingStatusGrid(Context c, Ledger.Group g, Consumer<String> tap) {
    super(c); memberTap = tap; setLayoutDirection(LAYOUT_DIRECTION_RTL); update(g);
  }
  void update(Ledger.Group g) {
    // Ids are taken in the map's own iteration order, which also sets the tile order.
    String[] ids = g.members.keySet().toArray(new String[0]);
    // Counts as stable only if the length matches and every id is at the same position, so a
    // reorder also forces a rebuild.
    boolean stable = ids.length == cells.size();
    for (int i = 0; stable && i < ids.length; i++) stable = ids[i].equals(cells.get(i).id);
    if (!stable) {
      removeAllViews(); cells.clear();
      for (String id : ids) {
        final VoterCell cell = new VoterCell(getContext(), id, g.candidateNumber(id));
        // A null callback leaves taps without effect.
        cell.setOnClickListener(v -> { if (memberTap != null) memberTap.accept(cell.id); });
        cells.add(cell); addView(cell);
      }
      columns = Math.max(1, (int) Math.ceil(Math.sqrt(cells.size())));
      // The tile count changed, so the grid must be measured again.
      requestLayout();
    }
    int voted = 0;
    for (VoterCell cell : cells) {
      // A recorded vote wins over every other state; otherwise a non-version-2 group is unknown, a
      // closed ballot means abstained, and an open one means pending.
      int state = g.votes.containsKey(cell.id) ? VOTED :
          !g.votingV2 ? LEGACY_UNKNOWN : g.votingClosed ? ABSTAINED : PENDING;
      if (state == VOTED) voted++; cell.setState(state);
    }
    String summary = "وضعیت رأی همهٔ " + digits(cells.size()) + " عضو؛ " + digits(voted) +
        " رأی ثبت\u200cشده؛ سبز: رأی داده، نارنجی: در انتظار رأی، قرمز: ممتنع";
    if (!g.votingV2) {
      summary += "؛ خاکستری: وضعیت رأی مشخص نیست";
    }
    // A null description is compared as empty text, and the description is replaced only when the
    // summary text actually differs.
    if (!summary.contentEquals(getContentDescription() == null ? "" : getContentDescription()))
      setContentDescription(summary);
  }
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  static String digits(int value) { return Integer.toString(value); }
  @Override protected void onMeasure(int w, int h) {
    int width = MeasureSpec.getMode(w) == MeasureSpec.UNSPECIFIED ? dp(280) : MeasureSpec.getSize(w);
    gap = dp(3);
    int rows = (cells.size() + columns - 1) / columns;
    side = Math.max(1, (width - gap * (columns - 1)) / columns);
    if (rows > 0 && MeasureSpec.getMode(h) != MeasureSpec.UNSPECIFIED)
      side = Math.max(1, Math.min(side, (MeasureSpec.getSize(h) - gap * (rows - 1)) / rows));
    // Every tile gets the same side, so a row of tiles lines up even after their text sizes
    // differ.
    for (VoterCell cell : cells) cell.measureSquare(side);
    int height = rows == 0 ? 0 : side * rows + gap * (rows - 1);
    setMeasuredDimension(resolveSize(width, w), resolveSize(height, h));
  }
  @Override protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
    for (int i = 0; i < cells.size(); i++) {
      // Same right-to-left placement as the candidate grid: cell 0 sits at the top-right.
      int x = getWidth() - side - (i % columns) * (side + gap);
      int y = (i / columns) * (side + gap);
      VoterCell cell = cells.get(i);
      cell.layout(x, y, x + side, y + side);
    }
  }
}
