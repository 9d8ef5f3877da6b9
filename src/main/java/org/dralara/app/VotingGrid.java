/*
 * Shows a grid of square number buttons, one for each group member who is in the group's voting
 * candidate set, and lets the user pick one. Tapping a button stores its member id as the
 * selection, restyles every button so only the selected one is highlighted, and then passes the id
 * to the listener. The column count is the smallest whole square root of the button count, so 10
 * candidates give 4 columns and 3 rows. Measuring fits equal square tiles to the available width,
 * and also to the height when that is bounded; layout then places them row by row from the right
 * edge.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class VotingGrid extends ViewGroup {
  private final List<Button> cells = new ArrayList<>();
  private final int columns;
  private String selected;
  private int side, gap;

  VotingGrid(Context c, Ledger.Group g, String sel, boolean enabled, Consumer<String> listener) {
    super(c);
    setLayoutDirection(LAYOUT_DIRECTION_RTL);
    selected = sel;
    Set<String> allowed = g.votingCandidates;
    for (Map.Entry<String, String> member : g.members.entrySet()) {
      String id = member.getKey();
      // Members outside the candidate set get no button, so a ballot limited to some candidates
      // shows only those numbers.
      if (!allowed.contains(id)) continue;
      Button b = new Button(c);
      b.setTag(id); ArabicText.setText(b, digits(g.candidateNumber(id))); b.setAllCaps(false);
      b.setTypeface(AppTypography.font(c, true));
      b.setGravity(Gravity.CENTER); b.setSingleLine(true);
      b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
      b.setPadding(0, 0, 0, 0);
      b.setContentDescription(ArabicText.text("نامزد شمارهٔ " + digits(g.candidateNumber(id))));
      b.setTooltipText("شمارهٔ " + digits(g.candidateNumber(id)));
      b.setElevation(0);
      // When disabled, the buttons are still drawn and highlighted but take no taps, so the grid
      // becomes read-only.
      b.setEnabled(enabled);
      b.setOnClickListener(v -> {
        // The selection is stored before refresh so the highlight moves at once, and the listener
        // runs only after that.
        selected = id;
        refresh();
        listener.accept(id);
      });
      cells.add(b); addView(b);
    }
    // Computed after all buttons exist; the floor of 1 keeps onMeasure from dividing by zero when
    // there are no candidates.
    columns = Math.max(1, (int) Math.ceil(Math.sqrt(cells.size())));
    refresh();
  }
  private static String digits(int n) {
    String s = Integer.toString(n); StringBuilder b = new StringBuilder();
    for (char ch : s.toCharArray()) b.append(ch); return b.toString();
  }
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  /**
   * Each call builds a new background for every button, and a button is highlighted only if its
   * tag equals the selected id, so a null selection highlights none.
   */
  private void refresh() {
    for (Button b : cells) {
      boolean on = b.getTag().equals(selected);
      b.setSelected(on); b.setTextColor(on ? 0xffffffff : 0xff33456e);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(on ? 0xff5268cc : 0xffeff3ff); bg.setCornerRadius(dp(8));
      bg.setStroke(dp(on ? 2 : 1), on ? 0xff8191e6 : 0xffd4ddf3);
      b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335268cc), bg, null));
    }
  }
  @Override protected void onMeasure(int w, int h) {
    // With no width limit the grid falls back to 280dp.
    int width = MeasureSpec.getMode(w) == MeasureSpec.UNSPECIFIED ? dp(280) : MeasureSpec.getSize(w);
    gap = dp(3); int rows = (cells.size() + columns - 1) / columns;
    // Example: 400px wide, 4 columns and a 3px gap give (400 - 9) / 4 = 97px tiles; a bounded
    // height can only shrink this.
    side = Math.max(1, (width - gap * (columns - 1)) / columns);
    if (rows > 0 && MeasureSpec.getMode(h) != MeasureSpec.UNSPECIFIED)
      side = Math.max(1, Math.min(side, (MeasureSpec.getSize(h) - gap * (rows - 1)) / rows));
    int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
    for (Button b : cells) {
      // These sizes are in scale-independent pixels and drop as the grid gets denser: 11 from 9
      // columns, 13 for 7 or 8, otherwise 18.
      b.setTextSize(columns >= 9 ? 11 : columns >= 7 ? 13 : 18);
      b.measure(spec, spec);
    }
    int height = rows == 0 ? 0 : side * rows + gap * (rows - 1);
    setMeasuredDimension(resolveSize(width, w), resolveSize(height, h));
  }
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < cells.size(); i++) {
      // Column i % columns is counted leftward from the right edge, so cell 0 sits top-right.
      int x = getWidth() - side - (i % columns) * (side + gap), y = (i / columns) * (side + gap);
      Button c = cells.get(i); c.layout(x, y, x + side, y + side);
    }
  }
}
