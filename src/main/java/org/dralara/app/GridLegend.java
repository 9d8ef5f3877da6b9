/*
 * Builds a right-to-left key of colored squares with status labels, splitting the items into rows
 * of columns cells each. Each cell holds an 11dp rounded swatch followed by a single-line label
 * that shrinks to fit. The whole view tree is built in the constructor and does not change
 * afterwards.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A small key for the member-state grid. */
final class GridLegend extends LinearLayout {
	GridLegend(Context context, String[] items, int[] colors, int columns, int text, boolean compact) {
		super(context);
		// Items and colors pair by index, so lengths that differ are rejected; with columns below
		// 1 the row loop would never advance.
		if (items == null || colors == null || items.length != colors.length || columns < 1) throw new IllegalArgumentException("Invalid grid legend");
		setOrientation(VERTICAL);
		setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		setPadding(0, dp(compact ? 1 : 3), 0, dp(compact ? 1 : 3));
		// For example, 4 items with 2 columns give two full rows, while 5 items give rows of 2, 2
		// and 1.
		for (int start = 0; start < items.length; start += columns) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(HORIZONTAL);
			row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			addView(row, new LayoutParams(-1, -2));
			for (int i = start; i < Math.min(items.length, start + columns); i++) {
				LinearLayout cell = new LinearLayout(context);
				cell.setOrientation(HORIZONTAL);
				cell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
				cell.setGravity(Gravity.CENTER_VERTICAL);
				cell.setPadding(dp(3), dp(2), dp(3), dp(2));
				// Equal weights split the row width, so a short last row gets wider cells.
				row.addView(cell, new LayoutParams(0, -2, 1));
				View swatch = new View(context);
				swatch.setTag(colors[i]);
				swatch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				GradientDrawable shape = new GradientDrawable();
				shape.setColor(colors[i]);
				shape.setCornerRadius(dp(2));
				swatch.setBackground(shape);
				LayoutParams squareParams = new LayoutParams(dp(11), dp(11));
				// In RTL the end margin falls on the swatch's left, between it and the label.
				squareParams.setMarginEnd(dp(5));
				cell.addView(swatch, squareParams);
				TextView label = new TextView(context);
				ArabicText.setText(label, items[i]);
				label.setTypeface(AppTypography.font(context, false));
				label.setTextColor(text);
				label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				label.setTextDirection(View.TEXT_DIRECTION_RTL);
				label.setSingleLine(true);
				label.setHorizontallyScrolling(false);
				label.setEllipsize(null);
				label.setIncludeFontPadding(false);
				label.setTextSize(compact ? 9 : 10);
				// Instead of wrapping or ellipsizing, the label shrinks in 1sp steps down to 8sp
				// until it fits.
				label.setAutoSizeTextTypeUniformWithConfiguration(8, compact ? 9 : 10, 1, TypedValue.COMPLEX_UNIT_SP);
				cell.addView(label, new LayoutParams(0, -2, 1));
			}
		}
	}

	private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}
