/*
 * Checks GridLegend layouts on the UI thread. run executes the checks directly when it is already
 * on the main looper; otherwise it posts them there and blocks until they finish. layouts builds a
 * legend for each combination of font scale, width, compact mode and item set, and measures it at
 * an exact width. It then checks direction, height, placement, color matching, and that every
 * label shows in full on one line. The first failed check throws, with a message describing the
 * configuration.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class GridLegendTests {
	static void run(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			layouts(context);
			return;
		}
		// Wrapping the work in a FutureTask lets this thread wait for it and receive any exception
		// it throws.
		FutureTask<Void> future = new FutureTask<>(() -> {
			layouts(context);
			return null;
		});
		if (!new Handler(Looper.getMainLooper()).post(future)) throw new Exception("Legend checks could not reach the UI thread");
		// A failure inside layouts comes back as an ExecutionException; waiting longer than 30
		// seconds throws a TimeoutException.
		future.get(30, TimeUnit.SECONDS);
	}

	private static void layouts(Context context) throws Exception {
		int[] inviteColors = {0xFF18866D, 0xFFD78924, 0xFFCA4B55};
		float[] scales = {1, 1.3f};
		// 2 scales × 3 widths × 2 modes × 3 kinds = 36 legends.
		for (float scale : scales) for (int width : new int[]{270, 320, 360}) for (boolean compact : new boolean[]{false, true}) for (int kind = 0; kind < 3; kind++) {
			Configuration configuration = new Configuration(context.getResources().getConfiguration());
			configuration.fontScale = scale;
			// A configuration context carries the font scale into the legend's text sizing.
			Context scaled = context.createConfigurationContext(configuration);
			float density = scaled.getResources().getDisplayMetrics().density;
			// Widths are in dp; at density 3, 270dp becomes an exact 810px measure.
			int measureWidth = Math.round(width * density);
			String[] items = kind == 0 ? new String[]{"\u062f\u0639\u0648\u062a \u0645\u0648\u0641\u0642", "\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u062f\u0639\u0648\u062a", "\u0645\u0647\u0644\u062a \u06af\u0630\u0634\u062a\u0647"} :
				kind == 1 ? new String[]{"\u0631\u0623\u06cc \u062b\u0628\u062a\u200c\u0634\u062f\u0647", "\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u0631\u0623\u06cc", "\u0645\u0645\u062a\u0646\u0639"} :
				new String[]{"\u062f\u0631\u06cc\u0627\u0641\u062a \u062a\u0623\u06cc\u06cc\u062f\u0634\u062f\u0647", "\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a", "\u0645\u0647\u0644\u062a \u06af\u0630\u0634\u062a\u0647", "\u0628\u062f\u0648\u0646 \u06a9\u0645\u06a9 \u0645\u0627\u0644\u06cc"};
			int[] colors = kind == 0 ? inviteColors :
				kind == 1 ? new int[]{0xFF18866D, 0xFFD78924, 0xFFCA4B55} : new int[]{0xFF18866D, 0xFFD78924, 0xFFCA4B55, 0xFF667386};
			// The four-item set uses 2 columns, so its two rows must still meet the height limit.
			GridLegend legend = new GridLegend(scaled, items, colors, items.length > 3 ? 2 : 3, 0xFF5E6D83, compact);
			legend.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			legend.layout(0, 0, measureWidth, legend.getMeasuredHeight());
			String detail = " [kind=" + kind + ", widthDp=" + width + ", font=" + scale + ", compact=" + compact + ", direction=" + legend.getLayoutDirection() + ", heightPx=" + legend.getMeasuredHeight() + ", density=" + density + ", rows=" + legend.getChildCount() + "]";
			check(legend.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, "The grid key must remain RTL" + detail);
			// The 56dp cap holds in every mode, including the two-row legends.
			check(legend.getMeasuredHeight() <= Math.round(56 * density), "The grid key exceeds its compact height" + detail);
			int colorIndex = 0;
			for (int rowIndex = 0; rowIndex < legend.getChildCount(); rowIndex++) {
				LinearLayout row = (LinearLayout) legend.getChildAt(rowIndex);
				check(row.getLeft() >= 0 && row.getRight() <= measureWidth && row.getBottom() <= legend.getHeight(), "Legend row exceeds its viewport");
				// colorIndex runs across rows, so it pairs each cell with its item and color in
				// input order.
				for (int cellIndex = 0; cellIndex < row.getChildCount(); cellIndex++, colorIndex++) {
					LinearLayout cell = (LinearLayout) row.getChildAt(cellIndex);
					View swatch = cell.getChildAt(0);
					TextView label = (TextView) cell.getChildAt(1);
					check(swatch.getWidth() == swatch.getHeight() && swatch.getWidth() > 0 && ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor() == colors[colorIndex], "Legend needs a visible square with the matching member status color");
					// In RTL the swatch, added first, must lie to the right of the label.
					check(swatch.getLeft() >= label.getRight() && swatch.getRight() <= cell.getWidth() && label.getLeft() >= 0, "Status explanation must sit beside its square in RTL order");
					check(label.getText().toString().equals(items[colorIndex]) && !label.getText().toString().matches(".*(\u0633\u0628\u0632|\u0646\u0627\u0631\u0646\u062c\u06cc|\u0642\u0631\u0645\u0632|\u062e\u0627\u06a9\u0633\u062a\u0631\u06cc).*"), "Visible explanations must describe the state, without spelling out its color");
					// One line whose end index equals the text length, with no ellipsis, means no
					// text was cut.
					check(label.getLayout() != null && label.getLayout().getLineCount() == 1 &&
						label.getLayout().getLineEnd(0) == label.getText().length() &&
						label.getLayout().getEllipsisCount(0) == 0, "Legend explanation wraps or is truncated");
					String labelContext = detail + " [text=" + label.getText() + ", textSizePx=" + label.getTextSize() + ", fieldPx=" + label.getWidth() + "x" + label.getHeight() + ", measuredPx=" + label.getMeasuredWidth() + "x" + label.getMeasuredHeight() + ", lineWidthPx=" + label.getLayout().getLineWidth(0) + ", layoutHeightPx=" + label.getLayout().getHeight() + "]";
					// Tolerances of .5px and 1px absorb rounding between layout and view sizes.
					check(label.getLayout().getLineWidth(0) <= label.getWidth() + .5f, "The full status explanation is horizontally clipped" + labelContext);
					check(label.getLayout().getHeight() <= label.getHeight() + 1, "The full status explanation is vertically clipped" + labelContext);
				}
			}
			// Catches missing cells: the number of checked cells must equal the number of items.
			check(colorIndex == items.length, "Every grid state needs an explanation");
		}
	}

	private static void check(boolean ok, String message) throws Exception {
		if (!ok) throw new Exception(message);
	}

	private GridLegendTests() {
	}
}
