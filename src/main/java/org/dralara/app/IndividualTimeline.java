/*
 * Builds a right-to-left row of four tappable step cells, each a circular numbered Marker above a
 * title, for the stage values listed in STEPS. The constructor fixes the actual and selected
 * stages once. Title styling and each Marker's drawing compare a cell's stage against them: below
 * actual gets a check badge, above actual a lock badge, equal to actual neither. Tapping a cell
 * hands that cell's stage value, not its position, to the opener. All Markers draw with the outer
 * view's single Paint.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class IndividualTimeline extends LinearLayout {
  static final String[] NAMES = {
    "ورود به همراهی", "دعوت یک نفر", "ثبت نیت", "آمادهٔ حرکت"};
  /**
   * Position-to-stage map with no stage 4, so position 4 reports stage 5. With actual 4, stage 3
   * counts as done and stage 5 as not reached.
   */
  static final int[] STEPS = {1, 2, 3, 5};
  /**
   * Shared by every Marker through the inner-class link, so each onDraw sets style and color
   * before the shapes that use them.
   */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final int actual;
  final int selected;

  IndividualTimeline(
      Context context, int actualStage, int selectedStage, IntConsumer opener) {
    super(context);
    actual = actualStage;
    selected = selectedStage;
    setTag("individual-timeline");
    setOrientation(HORIZONTAL);
    setLayoutDirection(LAYOUT_DIRECTION_RTL);
    setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    setMinimumHeight(dpToPx(56));
    setPadding(dpToPx(2), dpToPx(3), dpToPx(2), dpToPx(3));
    setBaselineAligned(false);
    setBackground(CommunityWorkflowChrome.plate(
        context, 0xfaf8fafc, 0xffd9e2ea, 16));
    CommunityTheme.preserveDesign(this);
    // The bound of 4 matches the lengths of NAMES and STEPS.
    for (int index = 0; index < 4; index++) {
      int stage = STEPS[index];
      // One-based position drawn in the circle and spoken in the description; it can differ from
      // stage, as in position 4 with stage 5.
      int number = index + 1;
      LinearLayout cell = new LinearLayout(context);
      cell.setOrientation(VERTICAL);
      cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      cell.setPadding(dpToPx(2), 0, dpToPx(2), dpToPx(2));
      cell.setMinimumHeight(dpToPx(48));
      // A 22dp height fits the circle, centered at 11dp with a 9dp radius.
      cell.addView(new Marker(context, number, stage), new LayoutParams(
          LayoutParams.MATCH_PARENT, dpToPx(22)));
      TextView title = new TextView(context);
      title.setTag("individual-stage-title-" + stage);
      ArabicText.setText(title, NAMES[index]);
      title.setTextSize(12);
      title.setTextColor(stage == selected ? 0xff087e68 : 0xff344e62);
      title.setTypeface(AppTypography.font(context, stage == selected));
      title.setGravity(Gravity.CENTER);
      title.setTextDirection(View.TEXT_DIRECTION_RTL);
      title.setIncludeFontPadding(false);
      title.setLineSpacing(dpToPx(1), 1.05f);
      cell.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT));
      cell.setTag("individual-stage-" + stage);
      // The spoken state follows actual, not selected. With actual 3, stages 1 and 2 read as done,
      // 3 as current and 5 as not yet active.
      String state = stage > actual ? "هنوز فعال نشده؛ لمس برای مشاهده"
          : stage == actual ? "قدم فعلی" : "انجام شده";
      cell.setContentDescription(ArabicText.text(
          "قدم " + number + "، " + NAMES[index] + "، " + state));
      cell.setClickable(true);
      cell.setFocusable(true);
      // Each iteration captures its own stage, so the listener reports the tapped cell; cells
      // beyond actual stay clickable too.
      cell.setOnClickListener(view -> opener.accept(stage));
      // Zero width with weight 1 splits the row into four equal columns.
      addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }
  }

  /**
   * Reads actual, selected and paint from the enclosing timeline rather than keeping copies.
   */
  final class Marker extends View {
    final int number;
    final int stage;

    Marker(Context context, int stepNumber, int stageValue) {
      super(context);
      number = stepNumber;
      stage = stageValue;
      // Hidden from accessibility because the enclosing cell's content description already speaks
      // the step number.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      TextLabDrawing.clear(this);
      float center = getWidth() * .5f;
      float middle = dpToPx(11);
      paint.setStyle(Paint.Style.FILL);
      // Selected wins over completed, so a selected stage below actual still gets the strong fill.
      paint.setColor(stage == selected ? 0xff087e68
          : stage < actual ? 0xffd4ebde : 0xffeef3ee);
      canvas.drawCircle(center, middle, dpToPx(9), paint);
      paint.setColor(stage == selected ? 0xffffffff : 0xff344e62);
      paint.setTypeface(AppTypography.font(getContext(), true));
      paint.setTextSize(dpToPx(11));
      paint.setTextAlign(Paint.Align.CENTER);
      // The text y sits 3.5dp below the circle center, giving a baseline position for the number
      // inside the circle.
      TextLabDrawing.template(this, canvas,
          "{شماره مرحله}", center, middle + dpToPx(3.5f), paint,
          "شماره مرحله", IndividualJourneyScreen.persian(number));
      if (stage > actual) {
        // Lock badge for stages not reached yet.
        float x = center + dpToPx(11);
        // The badge center sits 11dp right of the circle center and 6dp from the top, so its 6dp
        // radius overlaps the circle's edge.
        float y = dpToPx(6);
        paint.setColor(0xfffff0cf);
        canvas.drawCircle(x, y, dpToPx(6), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff936c31);
        paint.setStrokeWidth(dpToPx(1));
        // Start angle 180 with sweep 180 draws the upper half of the oval as the lock's shackle.
        canvas.drawArc(x - dpToPx(2), y - dpToPx(4), x + dpToPx(2),
            y + dpToPx(1), 180, 180, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // The lock body is filled, so style switches back from stroke first.
        canvas.drawRoundRect(x - dpToPx(3), y - dpToPx(1), x + dpToPx(3),
            y + dpToPx(3), dpToPx(1), dpToPx(1), paint);
      } else if (stage < actual) {
        // Check badge for completed stages.
        float x = center + dpToPx(11);
        float y = dpToPx(6);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff087e68);
        canvas.drawCircle(x, y, dpToPx(6), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(dpToPx(1.7f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Three points make the tick: down-right from the left, then up to the top right.
        Path mark = new Path();
        mark.moveTo(x - dpToPx(3), y);
        mark.lineTo(x - dpToPx(1), y + dpToPx(2));
        mark.lineTo(x + dpToPx(3), y - dpToPx(3));
        canvas.drawPath(mark, paint);
        // Returns to fill so the next shared-Paint use does not start in stroke mode.
        paint.setStyle(Paint.Style.FILL);
      }
    }
  }

  /**
   * Scales by screen density, then rounds to an int. At density 2.75, 3.5dp gives 9.625, rounded
   * to 10px.
   */
  int dpToPx(float value) {
    return Math.round(value
        * getResources().getDisplayMetrics().density);
  }
}
