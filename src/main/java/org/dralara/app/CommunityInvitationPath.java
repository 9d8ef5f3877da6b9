/*
 * Lays out a right-to-left row of two text panels, one for the user's group and one for a friend's
 * group, with a narrow animated connector between them. The constructor builds both panels through
 * panel(), which uses copy() for its text, and places the connector in the middle. The connector
 * owns a CommunityMotion that stores each looping value in its phase field and invalidates, so
 * onDraw repaints for every frame and shows the resting picture when the motion stops and reports
 * zero.
 */
package org.dralara.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CommunityInvitationPath extends LinearLayout {
    final CommunityJourneyScreen screen;
    final LinearLayout yourGroup;
    final LinearLayout friendGroup;
    final Connector connector;

    CommunityInvitationPath(CommunityJourneyScreen screen) {
        super(screen.c);
        this.screen = screen;
        setTag("community-invitation-diagram");
        setOrientation(HORIZONTAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off because the panels can wrap to different line counts, and
        // aligning on the first text baseline could shift one panel vertically against the other.
        setBaselineAligned(false);
        setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        setBackground(screen.shape(0x60FFFFFF, 0x68A9C4B4, 15));
        yourGroup = panel("گروه شما", "شما", "community-invitation-your-group", false);
        friendGroup = panel("گروه دوستتان", "یک سرگروه تازه", "community-invitation-friend-group", true);
        // Both panels have zero width and weight 1, so they split equally whatever width the fixed
        // 28 dp connector leaves; with right-to-left direction this first child sits on the right.
        addView(yourGroup, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        connector = new Connector();
        addView(connector, new LayoutParams(dpToPx(28), LayoutParams.MATCH_PARENT));
        addView(friendGroup, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    int dpToPx(float dp) {
        return screen.d(dp);
    }

    /**
     * The leader flag picks the box colours, the title colour and which of two fixed tags the
     * detail line gets, while the title takes the caller's tag.
     */
    LinearLayout panel(String title, String value, String titleTag, boolean leader) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dpToPx(7), dpToPx(9), dpToPx(7), dpToPx(9));
        layout.setBackground(screen.shape(leader ? 0x88E5F3E9 : 0x78F7FBF8, leader ? 0xA969A68B : 0x7CA6BDB0, 10));
        TextView view = copy(title, 13, leader ? 0xFF075E4D : 0xFF183044, true);
        view.setTag(titleTag);
        layout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView detail = copy(value, 11, 0xFF355C4B, false);
        detail.setTag(leader ? "community-invitation-new-leader" : "community-invitation-self");
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(5);
        layout.addView(detail, params);
        return layout;
    }

    /**
     * Forces wrapping over unlimited lines without ellipsis, since each panel gets only about half
     * the row and long text would otherwise be cut.
     */
    TextView copy(String text, int sp, int color, boolean bold) {
        TextView view = screen.label(text, sp, color, bold);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        view.setEllipsize(null);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setLineSpacing(dpToPx(1), 1.1f);
        return view;
    }

    final class Connector extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path arrow = new Path();
        final CommunityMotion motion;
        float phase;

        Connector() {
            super(screen.c);
            setTag("community-invitation-connector");
            setMinimumHeight(dpToPx(62));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The view is still detached here, so the loop starts only once the attach listener
            // fires.
            motion = new CommunityMotion(this, 2800L, value -> {
                phase = value;
                invalidate();
            });
        }

        // Dashes scroll from right to left and an arrow head slides along them.
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // startX is the right edge and endX the left edge, each inset 3 dp, so drawing runs
            // leftwards; span is clamped to zero when the view is narrower than both insets.
            float inset = dpToPx(3);
            float startX = getWidth() - inset;
            float endX = inset;
            float y = getHeight() * .5f;
            float span = Math.max(0, startX - endX);
            float step = dpToPx(9);
            float offset = phase * step;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF4B9778);
            paint.setStrokeWidth(dpToPx(1.4f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Each dash covers the distance range from offset minus 3 dp to offset, measured from
            // startX and clipped to 0..span. Starting at phase × step shifts every dash left by
            // one step per cycle, and because the pattern repeats every step, the jump from phase
            // 1 back to 0 does not show; looping up to span + step draws a last dash that is only
            // partly inside.
            for (; offset < span + step; offset += step) {
                float a = Math.max(0, offset - dpToPx(3));
                float b = Math.min(span, offset);
                if (b > a) canvas.drawLine(startX - a, y, startX - b, y, paint);
            }
            // progress runs from 0.2 to 0.8, e.g. phase 0.5 puts x mid-span, and at rest phase 0
            // leaves the head a fifth of the span in from the right.
            float progress = phase * .6f + .2f;
            float x = startX - span * progress;
            float width = dpToPx(3);
            paint.setColor(0xFF087E68);
            paint.setStrokeWidth(dpToPx(1.8f));
            paint.setStrokeJoin(Paint.Join.ROUND);
            arrow.reset();
            // Both arms meet at x − width, so the head points left, toward the friend's panel.
            arrow.moveTo(x + width, y - width);
            arrow.lineTo(x - width, y);
            arrow.lineTo(x + width, y + width);
            canvas.drawPath(arrow, paint);
        }
    }
}
