/*
 * Checks the layout, text, accessibility and click routing of FinancialGrid at two font scales,
 * three grid widths and six member counts. run makes sure layouts executes on the main looper,
 * because the views must be measured and drawn there. layouts builds member data and the exact
 * text each cell should show. It then builds a grid and passes it to verify twice: once with a
 * free height and once with a height capped at 220 dp. verify measures, lays out and draws the
 * grid, then inspects every cell. check throws on the first false condition, so the first failure
 * ends the whole run.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class FinancialGridTests {
    /**
     * On the main looper layouts runs directly. On any other thread it is posted to the main
     * looper and the caller blocks. task.get rethrows a failure from layouts wrapped in an
     * ExecutionException, or throws TimeoutException after 30 seconds.
     */
    static void run(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            layouts(context);
            return;
        }
        final FutureTask<Void> task = new FutureTask<>(() -> {
            layouts(context);
            return null;
        });
        // Handler.post returns false when the main looper is quitting, and then the task would
        // never run, so get would only wait out its timeout.
        if (!new Handler(Looper.getMainLooper()).post(task))
            throw new Exception("Financial grid checks could not reach the UI thread");
        task.get(30, TimeUnit.SECONDS);
    }

    private static void layouts(Context context) throws Exception {
        // There are 2 scales × 3 widths × 6 counts = 36 grids, and each is verified under two
        // height specs.
        for (final float scale : new float[]{1f, 1.30f})
            for (final int gridDp : new int[]{270, 320, 360})
                for (final int count : new int[]{1, 3, 5, 10, 50, 100}) {
                    final Configuration base = context.getResources()
                            .getConfiguration();
                    // The configuration is copied before fontScale is changed so that the caller's
                    // context keeps its own settings; the derived context supplies the scaled
                    // resources.
                    final Configuration configured = new Configuration(base);
                    configured.fontScale = scale;
                    final Context scaledContext = context
                            .createConfigurationContext(configured);

                    final Map<String, String> names = new LinkedHashMap<>();
                    final Map<String, Long> cents = new LinkedHashMap<>();
                    final Map<String, String> expected = new LinkedHashMap<>();
                    final List<String> clicked = new ArrayList<>();
                    for (int index = 0; index < count; index++) {
                        final String id = "financial-member-" + index;
                        names.put(id, "نام کامل همراه " + index);
                        String text;
                        // index % 5 cycles through five cases. Case 0 puts no cents entry, so the
                        // cell must show the pending dash. The other cases use zero and three
                        // growing amounts. For example, index 7 gives case 2, which is 123456789
                        // cents, shown as "$1234567.89" with no grouping separators. With count 1
                        // only the pending case occurs.
                        switch (index % 5) {
                            case 0 -> {
                                text = "—";
                            }
                            case 1 -> {
                                cents.put(id, 0L);
                                text = "$0.00";
                            }
                            case 2 -> {
                                cents.put(id, 123_456_789L);
                                text = "$1234567.89";
                            }
                            case 3 -> {
                                cents.put(id, 1_000_000_000L);
                                text = "$10000000.00";
                            }
                            default -> {
                                cents.put(id, 1_000_000_000_000L);
                                text = "$10000000000.00";
                            }
                        }
                        expected.put(id, text);
                    }

                    // clicked::add records the id that the grid reports on each click, and verify
                    // reads the last entry.
                    final FinancialGrid grid = new FinancialGrid(scaledContext, names,
                            cents, clicked::add);
                    final float density = scaledContext.getResources()
                            .getDisplayMetrics().density;
                    // Pixel width is the dp width times density, for example 360 dp × 2.75 = 990
                    // px.
                    final int exactGridPx = Math.round(gridDp * density);

                    verify(grid, names, expected, clicked, exactGridPx,
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    verify(grid, names, expected, clicked, exactGridPx,
                            MeasureSpec.makeMeasureSpec(Math.round(220f * density),
                                    MeasureSpec.AT_MOST));
                }

        // Amounts below a dollar must keep both cent digits: 1 cent is "$0.01", 99 cents is
        // "$0.99" and 100 cents is "$1.00".
        check(FinancialGrid.amount(1L).equals("$0.01")
                && FinancialGrid.amount(99L).equals("$0.99")
                && FinancialGrid.amount(100L).equals("$1.00"),
                "Sub-dollar cents must remain exact");
    }

    private static void verify(FinancialGrid grid, Map<String, String> names,
                                Map<String, String> expected,
                                List<String> clicked, int exactGridPx, int heightSpec)
            throws Exception {
        // The width is forced to exactly one square side. layout then uses the measured height, so
        // getHeight matches what was measured.
        grid.measure(MeasureSpec.makeMeasureSpec(exactGridPx, MeasureSpec.EXACTLY),
                heightSpec);
        grid.layout(0, 0, exactGridPx, grid.getMeasuredHeight());

        // Bitmap.createBitmap rejects a zero height, hence Math.max(1, …). Drawing runs the real
        // draw path, and the bitmap is recycled even if draw throws.
        final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                exactGridPx, Math.max(1, grid.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        try {
            grid.draw(new Canvas(bitmap));
        } finally {
            bitmap.recycle();
        }

        check(grid.getChildCount() == names.size(),
                "All members must appear together in the financial grid");
        // A measured height no larger than the width means all cells fit inside a square the width
        // of the grid.
        check(grid.getMeasuredHeight() <= exactGridPx,
                "Financial grid must fit one square overview without scrolling");
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST)
            check(grid.getMeasuredHeight() <= MeasureSpec.getSize(heightSpec),
                    "Financial grid exceeded its dialog viewport");

        for (int index = 0; index < grid.getChildCount(); index++) {
            final TextView cell = (TextView) grid.getChildAt(index);
            // Each cell's tag holds its member id, which links the cell back to its expected text,
            // name and click record.
            final String id = (String) cell.getTag();
            check(cell.getText().toString().equals(expected.get(id)),
                    "A financial square changed, rounded or truncated its exact amount");
            check(cell.getTextDirection() == View.TEXT_DIRECTION_LTR
                            && cell.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR,
                    "Dollar amounts must remain explicitly left to right");
            check(cell.getWidth() == cell.getHeight()
                            && cell.getLeft() >= 0 && cell.getTop() >= 0
                            && cell.getRight() <= exactGridPx
                            && cell.getBottom() <= grid.getHeight(),
                    "Financial square is not square or is clipped");
            final String diagnostic = " (grid=" + exactGridPx
                    + "px, members=" + names.size()
                    + ", fontScale=" + grid.getResources().getConfiguration().fontScale
                    + ", cell=" + index
                    + ", text=" + cell.getText()
                    + ", side=" + cell.getWidth()
                    + ", textSize=" + cell.getTextSize() + ")";
            // getLayout is null until text has been laid out. Requiring one line with no ellipsis,
            // and a line end equal to the text length, proves the full amount is displayed.
            check(cell.getLayout() != null
                            && cell.getLayout().getLineCount() == 1
                            && cell.getLayout().getEllipsisCount(0) == 0
                            && cell.getLayout().getLineEnd(0) == cell.getText().length(),
                    "Exact money must remain on one complete line without ellipsis"
                            + diagnostic);
            // The 0.5 px slack allows for the float line width against integer pixel bounds; the
            // vertical check below allows 1 px for the same reason.
            check(cell.getLayout().getLineWidth(0)
                            <= cell.getWidth() - cell.getPaddingLeft()
                            - cell.getPaddingRight() + 0.5f,
                    "Full dollar amount is horizontally clipped" + diagnostic
                            + ", lineWidth=" + cell.getLayout().getLineWidth(0)
                            + ", available=" + (cell.getWidth() - cell.getPaddingLeft()
                            - cell.getPaddingRight()));
            check(cell.getLayout().getHeight()
                            <= cell.getHeight() - cell.getPaddingTop()
                            - cell.getPaddingBottom() + 1,
                    "Full dollar amount is vertically clipped" + diagnostic);
            check(cell.isFocusable() && cell.isClickable()
                            && cell.getContentDescription().toString()
                            .contains(names.get(id)),
                    "Full member name must remain accessible");
            // A pending cell must announce the fixed pending phrase, while every other cell must
            // announce its amount. This keeps "$0.00" and pending distinguishable for screen
            // readers.
            check(cell.getContentDescription().toString()
                            .contains(expected.get(id).equals("—")
                                    ? "هنوز نیت مالی ثبت نشده است"
                                    : expected.get(id)),
                    "Pending and zero responses must stay distinct and accessible");
            // performClick returns true only when a click listener ran, and the last recorded id
            // must be this cell's own id.
            check(cell.performClick()
                            && id.equals(clicked.get(clicked.size() - 1)),
                    "Financial square opened another member's response");

            // Within a row each cell must sit wholly left of the one before it. With 3 columns,
            // index 1 is compared with index 0, while index 3 starts a new row and is skipped.
            if (index > 0 && index % grid.columns != 0)
                check(cell.getRight() < grid.getChildAt(index - 1).getLeft(),
                        "Member ordering must proceed from right to left");
            final Rect current = new Rect(cell.getLeft(), cell.getTop(),
                    cell.getRight(), cell.getBottom());
            // Every pair of cells is compared, which is 4950 pairs at 100 members. Rect.intersects
            // uses strict comparisons, so cells sharing an edge do not count as overlapping.
            for (int earlier = 0; earlier < index; earlier++) {
                final View other = grid.getChildAt(earlier);
                check(!Rect.intersects(current, new Rect(other.getLeft(),
                                other.getTop(), other.getRight(), other.getBottom())),
                        "Financial member squares overlap");
            }
        }
    }

    private static void check(boolean condition, String message) throws Exception {
        if (!condition) throw new Exception(message);
    }

    private FinancialGridTests() {
    }
}
