/*
 * Builds the right-to-left views for one step of an individual journey screen: a header, an
 * introduction with a status strip, learning cards, a three-step print flow and two pledge facts.
 * Each non-private builder reads the IndividualJourneyScreen for its selected step and resources,
 * creates a LinearLayout tree, and passes the root through finish before returning it. The accent
 * colour comes from screen.selected at build time, so views built for different steps get
 * different accents. The last three nested classes draw their own graphics: an emblem with a
 * rounded frame, arrow connectors and 32-unit line icons. process and pledgeFacts switch between a
 * side-by-side and a stacked arrangement when the font scale is large or the screen is narrow.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the views of the page-221 journey screen.
 */
final class JourneyPage221 {

    /**
     * Colours are packed ARGB ints written as signed decimals and passed straight to the text and
     * shape helpers.
     */
    private static final int INK = -15191996;
    private static final int MUTED = -12560790;
    private static final int SOFT = -3352091;
    private static final int WHITE = -919558;

    /**
     * Icon kinds for Symbol; DOWNLOAD, PRINT and PEOPLE are also compared against screen.selected,
     * so their values double as step numbers, and any kind outside 1 to 5 falls to Symbol's last
     * drawing branch.
     */
    private static final int DOWNLOAD = 1;
    private static final int PRINT = 2;
    private static final int PEOPLE = 3;
    private static final int INTENT = 4;
    private static final int KEEP = 5;
    private static final int EDIT = 6;

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private JourneyPage221() {
    }

    /**
     * Step 3 and step 4 each get their own accent; every other value of screen.selected, including
     * 1, 2 or anything out of range, gets the third colour.
     */
    private static int accent(IndividualJourneyScreen screen) {
        if (screen.selected == PEOPLE) return -3738146;
        if (screen.selected == INTENT) return -5382145;
        return -6763009;
    }

    /**
     * True when fontScale is at least 1.30 or the width is between 1 and 349 dp; a width of 0 does
     * not count. For example, fontScale 1.15 at 360 dp gives false, and the same scale at 320 dp
     * gives true.
     */
    private static boolean stacked(IndividualJourneyScreen screen) {
        Configuration configuration = screen.getResources().getConfiguration();
        return configuration.fontScale >= 1.30f
                || (configuration.screenWidthDp > 0 && configuration.screenWidthDp < 350);
    }

    /**
     * Full width and wrap height, with only a top margin set; callers may still change other
     * margins on the returned object, as pledgeFacts does.
     */
    private static LinearLayout.LayoutParams natural(IndividualJourneyScreen screen, int marginTopDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = screen.d(marginTopDp);
        return params;
    }

    /**
     * Called only after every child has been added, so preserveDesign and then UiTextWindows.apply
     * both run over the finished tree.
     */
    private static LinearLayout finish(LinearLayout layout) {
        CommunityTheme.preserveDesign(layout);
        UiTextWindows.apply(layout);
        return layout;
    }

    /**
     * Brand text fills the remaining width through weight 1 with zero width, and the step pill
     * wraps its content.
     */
    static LinearLayout header(IndividualJourneyScreen screen) {
        LinearLayout layout = new LinearLayout(screen.c);
        layout.setTag("journey221-header");
        // Set explicitly so the first child sits at the right edge whatever the device locale is.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBaselineAligned(false);
        layout.setMinimumHeight(screen.d(48));

        TextView brand = screen.reading("میرزای حرم", 19, WHITE, true);
        brand.setTag("journey221-brand");
        layout.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Pill text combines the selected step, passed through IndividualJourneyScreen.persian,
        // with a fixed total, and is coloured with the step accent.
        TextView stepLabel = screen.label("قدم " + IndividualJourneyScreen.persian(screen.selected) + " از ۴",
                13, accent(screen), true);
        stepLabel.setTag("journey221-step-label");
        stepLabel.setPadding(screen.d(11), screen.d(8), screen.d(11), screen.d(8));
        stepLabel.setBackground(screen.shape(1076578395, 1079673235, 18));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // In this RTL row the brand lies to the pill's right, so rightMargin is the gap between
        // the two.
        labelParams.rightMargin = screen.d(10);
        layout.addView(stepLabel, labelParams);
        return finish(layout);
    }

    /**
     * Caller supplies all three strings; the result stacks the emblem and title row, the status
     * strip and the explanation, in that order.
     */
    static LinearLayout introduction(IndividualJourneyScreen screen,
            String currentTitle, String progressLabel, String explanation) {
        LinearLayout layout = screen.column();
        layout.setTag("journey221-introduction");
        layout.setPadding(0, screen.d(4), 0, screen.d(2));

        LinearLayout titleRow = new LinearLayout(screen.c);
        titleRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setBaselineAligned(false);
        // The emblem is added first, so in RTL it sits at the right with the weighted title
        // filling the space to its left.
        titleRow.addView(new StageEmblem(screen), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = screen.reading(currentTitle, 24, WHITE, true);
        title.setTag("individual-current-step-title");
        title.setLineSpacing(0, 1.12f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.rightMargin = screen.d(12);
        titleRow.addView(title, titleParams);
        layout.addView(titleRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A selected stage past state.actualStage switches the strip to a fixed warm colour and
        // alternate backgrounds instead of the accent. For example, selectedStage 3 with
        // actualStage 2 gives historical true.
        boolean historical = screen.selectedStage > screen.state.actualStage;
        int color = historical ? -15412 : accent(screen);
        LinearLayout strip = new LinearLayout(screen.c);
        strip.setTag("journey221-status-strip");
        strip.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setPadding(screen.d(13), screen.d(9), screen.d(13), screen.d(9));
        strip.setMinimumHeight(screen.d(48));
        strip.setBackground(screen.shape(
                historical ? -800378816 : -803589047,
                historical ? -2139205534 : 1347320458,
                16));
        // A small decorative dot hidden from accessibility; its leftMargin is the gap to the
        // status text, which lies to its left in RTL.
        View dot = new View(screen.c);
        dot.setBackground(screen.shape(color, 0, 8));
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                screen.d(7), screen.d(7));
        dotParams.leftMargin = screen.d(9);
        strip.addView(dot, dotParams);
        // Uses the same colour as the dot, so both follow the historical case.
        TextView status = screen.reading(progressLabel, 13, color, true);
        status.setTag("individual-focused-status220");
        strip.addView(status, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(strip, natural(screen, 10));

        TextView summary = screen.reading(explanation, 14, SOFT, false);
        summary.setTag("individual-step-explanation");
        summary.setLineSpacing(0, 1.24f);
        layout.addView(summary, natural(screen, 8));
        return finish(layout);
    }

    /**
     * A padded, rounded box with a bold heading over body copy; the tags let other code find each
     * part.
     */
    static LinearLayout card(IndividualJourneyScreen screen, String title, String body) {
        LinearLayout layout = screen.column();
        layout.setTag("journey221-learning-card");
        layout.setPadding(screen.d(16), screen.d(14), screen.d(16), screen.d(14));
        layout.setBackground(screen.shape(-219286537, 1891224793, 20));
        TextView heading = screen.reading(title, 16, INK, true);
        heading.setTag("journey221-card-title");
        layout.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = screen.reading(body, 14, MUTED, false);
        text.setTag("journey221-card-copy");
        text.setLineSpacing(0, 1.25f);
        layout.addView(text, natural(screen, 7));
        return finish(layout);
    }

    /**
     * Inserts a connector before every step except the first, so the three steps get two
     * connectors.
     */
    static LinearLayout process(IndividualJourneyScreen screen) {
        LinearLayout section = screen.column();
        section.setTag("journey221-print-process");
        section.addView(screen.reading("از فایل آماده تا دست مردم", 15, WHITE, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Read once, so the row orientation, step layout and connector size all agree.
        boolean stacked = stacked(screen);
        LinearLayout row = new LinearLayout(screen.c);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        section.addView(row, natural(screen, 10));

        // titles and icons are parallel arrays indexed by i, and the loop bound of 3 has to match
        // their lengths.
        String[] titles = {"دریافت فایل", "چاپ برگه", "پخش بین مردم"};
        int[] icons = {DOWNLOAD, PRINT, PEOPLE};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                // When stacked the connector spans the full width and 13 units of height and draws
                // downward; otherwise it is 16 wide and 24 high and draws across.
                row.addView(new Connector(screen.c, accent(screen), stacked),
                        new LinearLayout.LayoutParams(
                                stacked ? ViewGroup.LayoutParams.MATCH_PARENT : screen.d(16),
                                stacked ? screen.d(13) : screen.d(24)));
            }
            LinearLayout stepView = screen.column();
            stepView.setTag("journey221-print-step-" + (i + 1));
            stepView.setPadding(screen.d(8), screen.d(11), screen.d(8), screen.d(11));
            stepView.setBackground(screen.shape(-1038405047, 1077895544, 18));
            stepView.setGravity(Gravity.CENTER);
            // The minimum height is set before the stacked override, so stacked steps stay at 56
            // and side-by-side steps reach 90.
            stepView.setMinimumHeight(screen.d(stacked ? 56 : 90));
            // Stacked steps become horizontal rows with the icon beside a weighted label;
            // otherwise the icon sits above a full-width label.
            if (stacked) {
                stepView.setOrientation(LinearLayout.HORIZONTAL);
                stepView.setGravity(Gravity.CENTER_VERTICAL);
                stepView.setPadding(screen.d(13), screen.d(10), screen.d(13), screen.d(10));
            }
            stepView.addView(new Symbol(screen.c, icons[i], accent(screen)),
                    new LinearLayout.LayoutParams(screen.d(32), screen.d(32)));
            TextView label = stacked
                    ? screen.reading(titles[i], 15, WHITE, true)
                    : screen.label(titles[i], 14, WHITE, true);
            LinearLayout.LayoutParams labelParams = stacked
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin has to match the orientation: a side gap in a row, a top gap under the
            // icon in a column.
            if (stacked) labelParams.rightMargin = screen.d(12);
            else labelParams.topMargin = screen.d(8);
            stepView.addView(label, labelParams);

            // Side-by-side steps share the width equally through weight 1, and stacked steps each
            // take the full width.
            row.addView(stepView, stacked
                    ? new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return finish(section);
    }

    /**
     * titles, bodies and icons are parallel arrays, and the loop bound of 2 has to match them; the
     * first box has no top margin and the second has 9.
     */
    static LinearLayout pledgeFacts(IndividualJourneyScreen screen) {
        LinearLayout section = screen.column();
        section.setTag("journey221-pledge-facts");
        String[] titles = {"فقط اعلام نیت است", "پول پیش خودتان می‌ماند"};
        String[] bodies = {
                "این عدد میزان آمادگیِ همراهی شماست؛ رسید پرداخت یا پول جمع‌آوری‌شده نیست.",
                "هیچ پولی به برنامه یا فرد دیگری پرداخت نمی‌کنید؛ مبلغ نیت‌شده نزد خودتان می‌ماند."
        };
        int[] icons = {INTENT, KEEP};
        // Read once before the loop so both boxes get the same body spacing.
        boolean stacked = stacked(screen);
        for (int i = 0; i < 2; i++) {
            LinearLayout box = screen.column();
            box.setTag("journey221-pledge-fact-" + (i + 1));
            box.setPadding(screen.d(13), screen.d(12), screen.d(13), screen.d(12));
            box.setBackground(screen.shape(-1256509626, 1077697648, 18));
            LinearLayout heading = new LinearLayout(screen.c);
            heading.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setBaselineAligned(false);
            heading.addView(new Symbol(screen.c, icons[i], accent(screen)),
                    new LinearLayout.LayoutParams(screen.d(30), screen.d(30)));
            TextView title = screen.reading(titles[i], 15, WHITE, true);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            titleParams.rightMargin = screen.d(10);
            heading.addView(title, titleParams);
            box.addView(heading, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView body = screen.reading(bodies[i], 14, SOFT, false);
            body.setLineSpacing(0, 1.22f);
            // In the wide layout, rightMargin 40 equals the 30-unit icon plus the title's 10-unit
            // margin, so the body starts under the title text and not under the icon.
            LinearLayout.LayoutParams bodyParams = natural(screen, stacked ? 8 : 5);
            if (!stacked) bodyParams.rightMargin = screen.d(40);
            box.addView(body, bodyParams);
            section.addView(box, natural(screen, i == 0 ? 0 : 9));
        }
        return finish(section);
    }

    /**
     * A FrameLayout that paints its own rounded frame and accent arc behind a centred short label;
     * the label text depends on whether the selected step is PRINT, PEOPLE or something else.
     */
    private static final class StageEmblem extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF area = new RectF();
        private final int accent;
        private final float density;

        StageEmblem(IndividualJourneyScreen screen) {
            super(screen.c);
            // Accent and density are taken once here, so later changes to screen.selected do not
            // recolour an emblem that already exists.
            accent = accent(screen);
            density = screen.getResources().getDisplayMetrics().density;
            setTag("journey221-stage-emblem");
            // A FrameLayout skips onDraw unless this flag is cleared, and without it the frame
            // would not appear.
            setWillNotDraw(false);
            setMinimumWidth(screen.d(56));
            setMinimumHeight(screen.d(56));
            setPadding(screen.d(12), screen.d(8), screen.d(12), screen.d(8));
            String abbreviation = screen.selected == PRINT
                    ? "برگه"
                    : screen.selected == PEOPLE ? "نیت" : "خبر";
            addView(screen.label(abbreviation, 14, accent, true),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
        }

        /**
         * Caps the width at 88 dp in pixels, or at the parent's offered size when that is smaller,
         * and passes it as AT_MOST so the emblem can still wrap down to its 56-unit minimum. For
         * example, at density 2 the cap is 176, and a parent offering exactly 150 gives AT_MOST
         * 150. The height spec is left unchanged.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int desired = Math.round(88f * density);
            int maximum = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED
                    ? desired
                    : View.MeasureSpec.getSize(widthSpec);
            desired = Math.min(desired, maximum);
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(desired, View.MeasureSpec.AT_MOST),
                    heightSpec);
        }

        /**
         * The inset is 2 dp but never less than 1 px, and the corner radius is 30 percent of the
         * shorter side, for example 33.6 for a 112 by 112 view. The fill comes first, then a thin
         * outline in the accent at reduced alpha, then a thicker accent arc of 42 degrees starting
         * at 204. The children are drawn after onDraw, so the label stays on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float inset = Math.max(1f, 2f * density);
            float radius = Math.min(getWidth(), getHeight()) * 0.30f;
            area.set(inset, inset, getWidth() - inset, getHeight() - inset);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-769969335);
            canvas.drawRoundRect(area, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            // Keeps the accent's RGB and replaces its alpha with 0x66, roughly 40 percent.
            paint.setColor((accent & 0x00ffffff) | 0x66000000);
            canvas.drawRoundRect(area, radius, radius, paint);
            paint.setStrokeWidth(2f * density);
            paint.setColor(accent);
            canvas.drawArc(area, 204f, 42f, false, paint);
        }
    }

    /**
     * Draws a thin accent line with an arrowhead that points down to the bottom edge when
     * vertical, or to the left end, toward the next RTL step, when horizontal.
     */
    private static final class Connector extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private final int accent;
        private final boolean vertical;

        Connector(Context context, int accent, boolean vertical) {
            super(context);
            this.accent = accent;
            this.vertical = vertical;
            density = context.getResources().getDisplayMetrics().density;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Keeps the accent's RGB with alpha 0x99, roughly 60 percent, so it is fainter than
            // the icons.
            paint.setColor((accent & 0x00ffffff) | 0x99000000);
            paint.setStrokeWidth(density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float middleX = getWidth() * 0.5f;
            float middleY = getHeight() * 0.5f;
            if (vertical) {
                canvas.drawLine(middleX, 0, middleX, getHeight(), paint);
                // The two short strokes meet at the bottom centre and form the downward arrowhead.
                canvas.drawLine(middleX - 2f * density, getHeight() - 3f * density,
                        middleX, getHeight(), paint);
                canvas.drawLine(middleX + 2f * density, getHeight() - 3f * density,
                        middleX, getHeight(), paint);
            } else {
                canvas.drawLine(2f * density, middleY,
                        getWidth() - 2f * density, middleY, paint);
                // Both strokes start 2 dp from the left edge and open to the right, which forms
                // the leftward arrowhead.
                canvas.drawLine(2f * density, middleY, 5f * density, middleY - 2f * density, paint);
                canvas.drawLine(2f * density, middleY, 5f * density, middleY + 2f * density, paint);
            }
        }
    }

    /**
     * Draws one line icon in a 32 by 32 coordinate space scaled to the view size, with the shape
     * chosen by kind; the path object is reused and reset on each draw.
     */
    private static final class Symbol extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int kind;
        private final int color;

        Symbol(Context context, int kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        private void line(Canvas canvas, float fromX, float fromY, float toX, float toY) {
            canvas.drawLine(fromX, fromY, toX, toY, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Maps the 32-unit grid onto the view, so the 1.8 stroke scales too; for example, a
            // 96-pixel view gives a scale of 3 and a stroke of 5.4 pixels. The save and restore
            // pair keeps the scale from affecting later drawing.
            canvas.scale(getWidth() / 32f, getHeight() / 32f);
            paint.setColor(color);
            // The style is reset on every draw because some branches switch the paint to FILL for
            // their dots.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            if (kind == DOWNLOAD) {
                path.reset();
                path.moveTo(8, 5);
                path.lineTo(20, 5);
                path.lineTo(25, 10);
                path.lineTo(25, 27);
                path.lineTo(8, 27);
                path.close();
                canvas.drawPath(path, paint);
                line(canvas, 20, 5, 20, 11);
                line(canvas, 20, 11, 25, 11);
                line(canvas, 16, 13, 16, 22);
                line(canvas, 12, 18, 16, 22);
                line(canvas, 20, 18, 16, 22);
            } else if (kind == PRINT) {
                canvas.drawRoundRect(5, 11, 27, 23, 3, 3, paint);
                canvas.drawRect(10, 4, 22, 11, paint);
                canvas.drawRect(10, 20, 22, 28, paint);
                line(canvas, 10, 24, 22, 24);
                // Switches to FILL only for the small dot; the next onDraw sets STROKE again.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(23, 15, 1, paint);
            } else if (kind == PEOPLE) {
                canvas.drawCircle(16, 9, 4, paint);
                canvas.drawArc(8, 15, 24, 29, 180, 180, false, paint);
                canvas.drawCircle(6, 13, 2.5f, paint);
                canvas.drawCircle(26, 13, 2.5f, paint);
                canvas.drawArc(1, 18, 11, 29, 180, 135, false, paint);
                canvas.drawArc(21, 18, 31, 29, 225, 135, false, paint);
            } else if (kind == INTENT) {
                canvas.drawCircle(16, 16, 11, paint);
                canvas.drawCircle(16, 16, 6, paint);
                line(canvas, 16, 16, 25, 7);
                line(canvas, 22, 7, 25, 7);
                line(canvas, 25, 7, 25, 10);
            } else if (kind == KEEP) {
                canvas.drawRoundRect(5, 9, 27, 26, 4, 4, paint);
                line(canvas, 7, 9, 23, 5);
                canvas.drawRoundRect(19, 14, 28, 21, 2, 2, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(23, 17.5f, 1, paint);
            } else {
                path.reset();
                path.moveTo(7, 23);
                path.lineTo(7, 28);
                path.lineTo(12, 27);
                path.lineTo(27, 12);
                path.lineTo(22, 7);
                path.close();
                canvas.drawPath(path, paint);
                line(canvas, 19, 10, 24, 15);
                line(canvas, 7, 28, 16, 28);
            }
            canvas.restore();
        }
    }
}
