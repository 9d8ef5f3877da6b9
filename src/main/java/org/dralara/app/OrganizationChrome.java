/*
 * Builds a shared look for screens and dialogs: a right-to-left header with a drawn emblem, a
 * title block and a stage badge, a text-label factory, and a restyling pass for alert dialogs.
 * Labels go through ArabicText and AppTypography, and backgrounds through plate, so the pieces
 * share the same text handling and panel drawable. The dialog pass needs a dialog that already has
 * its window and buttons.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class OrganizationChrome {

	static final int INK = 0xFF233B4B;
	static final int BORDER = 0xFF284D42;
	static final int GREEN = 0xFF9BFFD0;

	/**
	 * Converts dp to whole pixels by rounding; at density 2.75, 12 dp becomes 33 px.
	 */
	static int dp(Context context, int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	static GradientDrawable plate(Context context, int fill, int radiusDp) {
		return new CommandPanel(context, fill);
	}

	static LinearLayout header(Context context, int stage, Runnable onDoubleTap) {
		LinearLayout header = new LinearLayout(context);
		// In right-to-left order the first child, the emblem, sits at the right edge and the stage
		// badge at the left.
		header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7));
		header.setBackground(plate(context, 0xF205100B, 12));
		// Draws two concentric rings of 9 and 4 dp radius with short ticks on both sides, all
		// scaled by density. It is hidden from accessibility.
		View mark = new View(context) {
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			@Override protected void onDraw(Canvas c) {
				float d = getResources().getDisplayMetrics().density;
				float cx = getWidth() / 2f, cy = getHeight() / 2f;
				paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.1f * d); paint.setColor(GREEN);
				c.drawCircle(cx, cy, 9f * d, paint); c.drawCircle(cx, cy, 4f * d, paint);
				c.drawLine(cx - 13f * d, cy, cx - 9f * d, cy, paint); c.drawLine(cx + 9f * d, cy, cx + 13f * d, cy, paint);
			}
		};
		mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		header.addView(mark, new LinearLayout.LayoutParams(dp(context, 32), dp(context, 36)));
		LinearLayout titles = new LinearLayout(context);
		titles.setOrientation(LinearLayout.VERTICAL);
		titles.setPadding(dp(context, 8), 0, dp(context, 8), 0);
		// Zero width with weight 1 lets the title column take whatever width the emblem and the 65
		// dp badge leave.
		header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView title = label(context, "\u0634\u0645\u0627 \u062f\u0631 \u062d\u0627\u0644 \u062a\u06a9\u0645\u06cc\u0644 \u0632\u0646\u062c\u06cc\u0631\u0647\u0654 \u0627\u062a\u062d\u0627\u062f \u0647\u0633\u062a\u06cc\u062f", 16, 0xFFFFFFFF, true);
		// The fixed 44 dp row, with autosize from 16 down to 11 sp, fits long titles into two
		// lines without changing the header height.
		title.setMaxLines(2); title.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
		titles.addView(title, new LinearLayout.LayoutParams(-1, dp(context, 44)));
		TextView subtitle = label(context, "\u0633\u0627\u0645\u0627\u0646\u0647 \u0647\u0645\u0627\u0647\u0646\u06af\u06cc \u06af\u0631\u0648\u0647\u200c\u0647\u0627\u06cc \u0645\u0631\u062f\u0645\u06cc", 9, 0xFFB9D9C6, false);
		subtitle.setSingleLine(true); subtitle.setAutoSizeTextTypeUniformWithConfiguration(7, 9, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
		titles.addView(subtitle, new LinearLayout.LayoutParams(-1, dp(context, 16)));
		// Clamps the stage into 1..6 before StageLabels sees it, so 0 shows as 1 and 9 as 6.
		int safeStage = Math.max(1, Math.min(6, stage));
		LinearLayout stagePlate = new LinearLayout(context);
		stagePlate.setOrientation(LinearLayout.VERTICAL);
		stagePlate.setGravity(Gravity.CENTER);
		stagePlate.setBackground(plate(context, 0xFF133523, 3));
		TextView n = label(context, "\u0645\u0631\u062d\u0644\u0647\u0654 " + StageLabels.number(safeStage), 11, 0xFFFFFFFF, true);
		TextView t = label(context, StageLabels.title(safeStage), 8, 0xFFB9D9C6, false);
		// Both badge lines are centered, single-line and can shrink to 6 sp. The number line gets
		// a 22 dp row and up to 11 sp, and the title line a 16 dp row and up to 8 sp.
		for (TextView item: new TextView[]{n,t}) { item.setGravity(Gravity.CENTER); item.setSingleLine(true); item.setAutoSizeTextTypeUniformWithConfiguration(6, item == n ? 11 : 8, 1, android.util.TypedValue.COMPLEX_UNIT_SP); stagePlate.addView(item, new LinearLayout.LayoutParams(-1, dp(context, item == n ? 22 : 16))); }
		header.addView(stagePlate, new LinearLayout.LayoutParams(dp(context, 65), ViewGroup.LayoutParams.WRAP_CONTENT));
		// The callback runs on a long press, and returning true consumes the press. A null
		// callback leaves no listener set.
		if (onDoubleTap != null) header.setOnLongClickListener(v -> { onDoubleTap.run(); return true; });
		return header;
	}

	static TextView label(Context context, String text, int sp, int color, boolean bold) {
		TextView view = new TextView(context);
		ArabicText.setText(view, text);
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setTypeface(AppTypography.font(context, bold));
		// Font padding is turned off so the text fits the fixed-height rows it is placed in.
		view.setIncludeFontPadding(false);
		return view;
	}

	static void dialog(AlertDialog dialog) {
		// When CommunityTheme is enabled, it styles the dialog alone and none of the steps below
		// run.
		if (CommunityTheme.enabled(dialog.getContext())) { CommunityTheme.dialog(dialog); return; }
		Window window = dialog.getWindow();
		if (window == null) return;
		Activity activity = UiTextWindows.activity(dialog.getContext());
		if (activity != null) UiTextWindows.attach(activity, window);
		window.setBackgroundDrawable(plate(dialog.getContext(), 0xFF0B1915, 18));
		window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		AppTypography.apply(window.getDecorView());
		for (int button: new int[]{ AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			// getButton gives null for buttons the dialog lacks or before the dialog is created,
			// so those are skipped.
			Button view = dialog.getButton(button);
			if (view != null) { view.setTextColor(GREEN); view.setAllCaps(false); }
		}
	}

}
