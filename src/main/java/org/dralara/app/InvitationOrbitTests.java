/*
 * Builds the invitation circle views offscreen across many font scales, viewport sizes and group
 * sizes, lays each out at an exact size, draws it into a bitmap, and checks child bounds, pixel
 * colours, node coordinates and tap callbacks. Any failed condition throws an Exception whose
 * message names the broken rule, which ends the whole run. run moves the work onto the main
 * thread. checkLayouts sweeps InvitationOrbit and then calls checkJourneys and
 * checkCompressedStageMaps, which compare StageMap node positions and pixels against reference
 * maps. Every case builds fresh views and bitmaps, so no state carries from one case to the next.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Direct rendering and touch contracts for the invitation circle layouts. */
final class InvitationOrbitTests {
    /**
     * Entry point, callable from any thread. When the caller is already on the main looper, the
     * checks run inline, because posting the work and then blocking on it from that same thread
     * could never finish. Other callers post the work and wait for it.
     */
    static void run(Context baseContext) throws Exception {
        // View checks must run on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            checkLayouts(baseContext);
            return;
        }

        // A FutureTask lets the calling thread wait for the main-thread work and receive anything
        // that work throws.
        FutureTask<Void> uiWork = new FutureTask<>(() -> {
            checkLayouts(baseContext);
            return null;
        });
        // Handler.post returns false when the message cannot be queued, usually because the main
        // looper is quitting; without this the wait below would only end at the timeout.
        if (!new Handler(Looper.getMainLooper()).post(uiWork)) {
            throw new Exception("Orbit layout checks could not reach UI thread");
        }
        // Waits at most 30 seconds. A failed check comes back as an ExecutionException whose cause
        // carries the check message, and an overrun raises TimeoutException.
        uiWork.get(30, TimeUnit.SECONDS);
    }

    /**
     * Sweeps 2 font scales × 5 widths × 5 heights × 3 capacities × 2 completed counts, 300 orbit
     * cases in all, and then runs the journey and stage-map sweeps once each.
     */
    private static void checkLayouts(Context baseContext) throws Exception {
        for (float fontScale : new float[]{1f, 1.3f}) {
            // The configuration is copied before fontScale is changed, so the base context's own
            // configuration stays untouched; the derived context resolves text sizes at the new
            // scale.
            Configuration configuration = new Configuration(
                baseContext.getResources().getConfiguration());
            configuration.fontScale = fontScale;
            Context context = baseContext.createConfigurationContext(configuration);

            // Widths and heights are in dp and become pixels only after the scaled context's
            // density is known.
            for (int width : new int[]{228, 270, 280, 320, 360}) {
                for (int height : new int[]{182, 204, 220, 280, 320}) {
                    for (int capacity : new int[]{10, 50, 100}) {
                        for (int completed : new int[]{0, 3}) {
                            // LinkedHashMap keeps members in insertion order, ui-member-0 first,
                            // so keySet iteration matches the creation order below.
                            Map<String, String> group = new LinkedHashMap<>();
                            Map<String, String> invitations = new LinkedHashMap<>();
                            List<String> papers = new ArrayList<>();
                            Set<String> expired = new HashSet<>();
                            // Example with capacity 10 and completed 3: members 0–2 count as
                            // completed and stay out of papers, papers holds 3–9, expired holds 3,
                            // 6 and 9 (pending members whose index divides by 3), and the even
                            // members 0, 2, 4, 6 and 8 map to ui-member-0 in invitations.
                            for (int index = 0; index < capacity; index++) {
                                String member = "ui-member-" + index;
                                group.put(member, "همراه نمونه " + index);
                                if (index >= completed) {
                                    papers.add(member);
                                    if (index % 3 == 0) expired.add(member);
                                }
                                if (index % 2 == 0) invitations.put(member, "ui-member-0");
                            }

                            List<String> invited = new ArrayList<>();
                            List<String> listedAfterTap = new ArrayList<>();
                            // invited::add records every member id that the orbit reports through
                            // its tap callback, so the click checks further down can read the last
                            // entry.
                            InvitationOrbit orbit = new InvitationOrbit(
                                context, papers, group, invitations, "ui-member-0",
                                completed, capacity, invited::add);
                            // The all-members action copies every key into listedAfterTap, which
                            // lets the header check prove the tap actually ran this callback.
                            orbit.setAllMembersAction(() ->
                                listedAfterTap.addAll(group.keySet()));
                            orbit.setExpiredMembers(expired);
                            // Only the 228×204 dp case gets 5 dp padding on all sides, so the
                            // bounds and full-width checks also run against an inset content area.
                            if (width == 228 && height == 204) {
                                int margin = Math.round(5 * context.getResources()
                                    .getDisplayMetrics().density);
                                orbit.setPadding(margin, margin, margin, margin);
                            }

                            // dp become pixels by rounding; at density 2, 228 dp gives 456 px.
                            float density = context.getResources().getDisplayMetrics().density;
                            int widthPixels = Math.round(width * density);
                            int heightPixels = Math.round(height * density);
                            // EXACTLY specs force the viewport size. Measure and layout must both
                            // run before draw and before any child bounds are read.
                            orbit.measure(exact(widthPixels), exact(heightPixels));
                            orbit.layout(0, 0, widthPixels, heightPixels);
                            Bitmap bitmap = Bitmap.createBitmap(
                                widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
                            try {
                                orbit.draw(new android.graphics.Canvas(bitmap));
                                // The draw comes first so the colour checks below sample pixels
                                // the orbit really painted.
                                check(orbit.getMeasuredHeight() == heightPixels,
                                    "Orbit must respect the exact home viewport");

                                Set<String> touched = new HashSet<>();
                                List<View> memberTargets = new ArrayList<>();
                                View moreControl = null;
                                // number counts member bubbles in child order, starting at 1, and
                                // gives the label each bubble is expected to show.
                                int number = 0;
                                for (int index = 0; index < orbit.getChildCount(); index++) {
                                    View child = orbit.getChildAt(index);
                                    // The diagnostics string carries columns, viewport, font scale
                                    // and padding, so a clipping failure shows which case broke.
                                    checkBounds(child, widthPixels, heightPixels,
                                        "capacity=" + capacity +
                                        ", columns=" + orbit.columns +
                                        ", viewportDp=" + width + "x" + height +
                                        ", fontScale=" + fontScale +
                                        ", padding=" + orbit.getPaddingLeft() + "," +
                                        orbit.getPaddingTop() + "," +
                                        orbit.getPaddingRight() + "," +
                                        orbit.getPaddingBottom());
                                    // This holds for every child, the all-members header included,
                                    // so each action is a focusable, clickable view with a content
                                    // description.
                                    check(child.isClickable() && child.isFocusable() &&
                                            child.getContentDescription() != null,
                                        "Orbit action needs a native accessible control");

                                    // The tag "all-members" marks the header control; any other
                                    // child tag must be a member id.
                                    if ("all-members".equals(child.getTag())) {
                                        moreControl = child;
                                    } else {
                                        number++;
                                        String member = (String) child.getTag();
                                        // touched.add returns false for an id already seen, so a
                                        // member shown twice fails here, and so does an unknown
                                        // id.
                                        check(group.containsKey(member) && touched.add(member),
                                            "Absent or duplicate orbit member");
                                        check(child.getWidth() == child.getHeight(),
                                            "Member targets must be circular");
                                        // The minimum side shrinks as capacity grows: 48 dp for
                                        // 10, 22 dp for 50, 16 dp for 100, with 1 px allowed for
                                        // rounding. At density 2 and capacity 50, a bubble must be
                                        // at least 43 px wide.
                                        int minimumTarget = capacity == 10 ? 48
                                            : capacity == 50 ? 22 : 16;
                                        check(child.getWidth() >= minimumTarget * density - 1,
                                            "Number-only native control became too small");
                                        check(child instanceof ViewGroup &&
                                                ((ViewGroup) child).getChildCount() == 1,
                                            "Member bubble must contain only its number");
                                        // The single child is read as a TextView, and it must show
                                        // digits(number), so the fifth bubble shows the shifted
                                        // form of "5".
                                        TextView numeral = (TextView)
                                            ((ViewGroup) child).getChildAt(0);
                                        check(numeral.getText().toString()
                                                .equals(digits(Integer.toString(number))),
                                            "Member bubble shows a name/status instead of its number");
                                        checkTextClipping(child);
                                        // The expected outline colour follows status: a member
                                        // missing from papers counts as completed and gets the
                                        // first colour, an expired pending member gets the second,
                                        // and any other pending member gets the third.
                                        int expectedColor = !papers.contains(member)
                                            ? 0xFF18866D
                                            : expired.contains(member)
                                                ? 0xFFCA4B55
                                                : 0xFFD78924;
                                        // getDrawingRect is in the numeral's own coordinates.
                                        // Offsetting it into the orbit's coordinates matches
                                        // bitmap coordinates, because the orbit was laid out at
                                        // 0,0.
                                        Rect numberBounds = new Rect();
                                        numeral.getDrawingRect(numberBounds);
                                        orbit.offsetDescendantRectToMyCoords(
                                            numeral, numberBounds);
                                        checkRenderedColor(
                                            bitmap, numberBounds, expectedColor);
                                        // performClick returns true only when a click listener
                                        // ran, and the most recent id passed to the callback must
                                        // be this bubble's own member.
                                        check(child.performClick() &&
                                                member.equals(invited.get(invited.size() - 1)),
                                            "Numbered chip tap selected another member");
                                        memberTargets.add(child);
                                    }
                                }

                                // Equal sets mean every group member got a bubble, completed
                                // members included, and that no bubble is missing.
                                check(touched.equals(group.keySet()),
                                    "The aligned circle grid must expose every member, including completed members");
                                checkNoOverlap(memberTargets);
                                checkGridAlignment(memberTargets, orbit.columns);
                                checkExpandedGrid(memberTargets, orbit);
                                // Above 10 members the header must exist, run the all-members
                                // action when tapped, mention the successful count, and sit
                                // entirely above every member circle.
                                if (capacity > 10) {
                                    check(moreControl != null &&
                                            moreControl.performClick() &&
                                            listedAfterTap.equals(new ArrayList<>(group.keySet())),
                                        "Header action must expose all members");
                                    check(moreControl instanceof TextView &&
                                            ((TextView) moreControl).getText().toString()
                                                .contains("دعوت موفق"),
                                        "Header must show compact successful invitation count");
                                    for (View member : memberTargets) {
                                        check(moreControl.getBottom() <= member.getTop(),
                                            "Member grid collides with its compact header");
                                    }
                                } else {
                                    check(moreControl == null,
                                        "Ten-member grid does not need a second grid control");
                                }

                                // After setExpired(true), member 0 is completed whenever completed
                                // > 0, because index 0 < completed, so its content description
                                // must still carry the successful label.
                                orbit.setExpired(true);
                                // Status after the deadline is checked through the action label.
                                View completedMember = orbit.findViewWithTag("ui-member-0");
                                if (completed > 0) {
                                    check(completedMember.getContentDescription().toString()
                                            .contains("دعوت موفق"),
                                        "Completed invitations must stay green after the deadline");
                                }
                                orbit.setAnimationsEnabled(false);
                            } finally {
                                // The bitmap is recycled in finally, so its memory is released
                                // across all 300 cases even when a check throws mid-case.
                                bitmap.recycle();
                            }
                        }
                    }
                }
            }
        }
        // The two stage-map sweeps run once, after all orbit cases pass, on the same thread.
        checkJourneys(baseContext);
        checkCompressedStageMaps(baseContext);
    }

    /**
     * Sweeps 2 font scales × 2 widths × 4 heights × 3 capacities, 48 journeys, each with no
     * invitations and 0 completed. It checks the hub, the placement of the scripture panel, the
     * canonical curve geometry, and that tapping each node reaches the stage callback.
     */
    private static void checkJourneys(Context baseContext) throws Exception {
        for (float fontScale : new float[]{1f, 1.3f}) {
            Configuration configuration = new Configuration(
                baseContext.getResources().getConfiguration());
            configuration.fontScale = fontScale;
            Context context = baseContext.createConfigurationContext(configuration);
            for (int width : new int[]{320, 360}) {
                for (int height : new int[]{400, 416, 468, 492}) {
                    for (int capacity : new int[]{10, 50, 100}) {
                        Map<String, String> group = new LinkedHashMap<>();
                        for (int index = 0; index < capacity; index++) {
                            group.put("ui-member-" + index, "همراه نمونه " + index);
                        }
                        List<String> ids = new ArrayList<>(group.keySet());
                        List<String> invited = new ArrayList<>();
                        // One-element arrays let the lambdas record the selected stage and the
                        // reward taps, because Java lambdas capture only effectively final locals.
                        int[] selectedStage = {-1};
                        int[] rewardTaps = {0};
                        StageTwoJourney journey = new StageTwoJourney(
                            context, ids, group, java.util.Collections.emptyMap(),
                            "ui-member-0", 0, capacity, invited::add,
                            stage -> selectedStage[0] = stage,
                            () -> rewardTaps[0]++);
                        float density = context.getResources().getDisplayMetrics().density;
                        int widthPixels = Math.round(width * density);
                        int heightPixels = Math.round(height * density);
                        journey.measure(exact(widthPixels), exact(heightPixels));
                        journey.layout(0, 0, widthPixels, heightPixels);
                        Bitmap bitmap = Bitmap.createBitmap(
                            widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
                        try {
                            // The draw only has to complete; the bitmap is freed at once, and
                            // checkCanonicalStageMap renders its own bitmaps for pixel comparison.
                            journey.draw(new android.graphics.Canvas(bitmap));
                        } finally {
                            bitmap.recycle();
                        }

                        check(journey.stages.embeddedJourney &&
                                journey.stages.hubRadius > 0,
                            "Personal invitation hub must be visible");
                        // The member panel must start at least 206 + 10 dp from the top, less 1 px
                        // for rounding. At density 2 its top must be at least 412 + 19 = 431 px.
                        int labelClearance = Math.round(206 * density);
                        check(journey.memberPanel.getTop() - labelClearance >= 10 * density - 1,
                            "Visible stage path and captions need space above all member circles");
                        check(journey.memberPanel instanceof QuranVersePanel,
                            "Home rectangle must contain the shared scripture panel");
                        // The band is 56 dp. At density 2 and 400 dp, the 800 px viewport splits
                        // into a 688 px stage map and a 112 px panel that starts right at the
                        // map's bottom, spans the full width and ends at the viewport bottom.
                        float bandHeight = 56 * density;
                        check(journey.stages.getHeight() ==
                                heightPixels - Math.round(bandHeight) &&
                                journey.memberPanel.getTop() ==
                                    journey.stages.getHeight() &&
                                journey.memberPanel.getWidth() == widthPixels &&
                                journey.memberPanel.getHeight() == Math.round(bandHeight) &&
                                journey.memberPanel.getBottom() == heightPixels,
                            "Scripture band must have the shared height and fit completely above the mission/footer");

                        checkCanonicalStageMap(context, journey.stages,
                            widthPixels, density);

                        // Each node centre gets a synthetic down and up sent through the whole
                        // journey, so any overlaying child that consumes the touch would leave
                        // selectedStage unchanged and fail the check.
                        for (int stage = 0; stage < StageMap.STEPS.length; stage++) {
                            float x = journey.stages.nodeX[stage];
                            float y = journey.stages.nodeY[stage];
                            long now = SystemClock.uptimeMillis();
                            MotionEvent down = MotionEvent.obtain(now, now,
                                MotionEvent.ACTION_DOWN, x, y, 0);
                            MotionEvent up = MotionEvent.obtain(now, now + 1,
                                MotionEvent.ACTION_UP, x, y, 0);
                            try {
                                journey.dispatchTouchEvent(down);
                                journey.dispatchTouchEvent(up);
                            } finally {
                                // Events from MotionEvent.obtain are recycled in finally, so they
                                // return to the pool even when dispatch throws.
                                down.recycle();
                                up.recycle();
                            }
                            check(selectedStage[0] == StageMap.STEPS[stage],
                                "A member overlay blocks a semicircle stage node");
                        }

                    }
                }
            }
        }
    }

    /**
     * The embedded map must keep the first stage's semicircle geometry and,
     * outside the hub, paint exactly like a standalone map. Stages 1-6, embedded
     * or standalone, must keep that geometry and a visible hub.
     */
    private static void checkCanonicalStageMap(Context context, StageMap embedded,
            int width, float density) throws Exception {
        // All three maps share the embedded map's laid-out height and the given width, so their
        // coordinates and pixels are directly comparable.
        int height = embedded.getHeight();
        // standalone is built with stage 2 and singleStage with stage 1. Both reuse the embedded
        // map's reasons and ignore taps.
        StageMap standalone = new StageMap(context, 2, embedded.reasons,
            progress -> {});
        StageMap singleStage = new StageMap(context, 1, embedded.reasons,
            progress -> {});
        standalone.setAnimationsEnabled(false);
        singleStage.setAnimationsEnabled(false);
        embedded.setAnimationsEnabled(false);
        standalone.measure(exact(width), exact(height));
        standalone.layout(0, 0, width, height);
        singleStage.measure(exact(width), exact(height));
        singleStage.layout(0, 0, width, height);
        Bitmap standaloneBitmap = Bitmap.createBitmap(
            width, height, Bitmap.Config.ARGB_8888);
        Bitmap embeddedBitmap = Bitmap.createBitmap(
            width, height, Bitmap.Config.ARGB_8888);
        Bitmap referenceBitmap = Bitmap.createBitmap(
            width, height, Bitmap.Config.ARGB_8888);
        try {
            standalone.draw(new android.graphics.Canvas(standaloneBitmap));
            embedded.draw(new android.graphics.Canvas(embeddedBitmap));
            singleStage.draw(new android.graphics.Canvas(referenceBitmap));
            // Each embedded node must lie within .01 px of the matching stage-1 node.
            for (int step = 0; step < StageMap.STEPS.length; step++) {
                check(Math.abs(embedded.nodeX[step] - singleStage.nodeX[step]) < .01f
                        && Math.abs(embedded.nodeY[step] - singleStage.nodeY[step]) < .01f,
                    "Embedded curve must have exactly the first stage's geometry");
            }
            // Pixels are sampled about every 2 dp on both axes, never less than 1 px; at density 2
            // every fourth column of every fourth row is compared.
            int step = Math.max(1, Math.round(2 * density));
            // A square, not a circle, of half-side hubRadius + 10 dp around the standalone hub is
            // skipped. Every other sampled pixel must be identical between the stage-2 standalone
            // map and the embedded map.
            float skipRadius = standalone.hubRadius + 10 * density;
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    if (Math.abs(x - standalone.hubX) <= skipRadius &&
                            Math.abs(y - standalone.hubY) <= skipRadius) continue;
                    check(standaloneBitmap.getPixel(x, y) ==
                            embeddedBitmap.getPixel(x, y),
                        "Embedded stage numbers, labels, halos or curve changed from the canonical StageMap");
                }
            }
            // Stages 1–6, each in standalone and embedded mode, give 12 maps. Each must reproduce
            // the stage-1 node positions and keep a positive hub radius.
            for (int stage = 1; stage <= 6; stage++) {
                for (boolean embeddedLayout : new boolean[]{false, true}) {
                    StageMap progression = new StageMap(context, stage,
                        embedded.reasons, progress -> {});
                    progression.setEmbeddedJourney(embeddedLayout);
                    progression.setAnimationsEnabled(false);
                    progression.measure(exact(width), exact(height));
                    progression.layout(0, 0, width, height);
                    // The shared reference bitmap is cleared before each reuse, so nothing from an
                    // earlier drawing remains on it.
                    referenceBitmap.eraseColor(Color.TRANSPARENT);
                    progression.draw(new android.graphics.Canvas(referenceBitmap));
                    for (int node = 0; node < StageMap.STEPS.length; node++) {
                        check(Math.abs(progression.nodeX[node] -
                                    singleStage.nodeX[node]) < .01f &&
                                Math.abs(progression.nodeY[node] -
                                    singleStage.nodeY[node]) < .01f,
                            "Stage " + stage +
                                " changed the first stage's canonical semicircle geometry");
                    }
                    check(progression.hubRadius > 0,
                        "Central hub must remain visible in every layout");
                }
            }
        } finally {
            standaloneBitmap.recycle();
            embeddedBitmap.recycle();
            referenceBitmap.recycle();
        }
    }

    /**
     * Stage maps in viewports other than 254 dp high must keep the canonical
     * node geometry (only shifted vertically), keep touch targets, status
     * labels and the hub inside the viewport, and never rescale the drawing.
     */
    private static void checkCompressedStageMaps(Context context) throws Exception {
        // These five reason strings, the first of them empty, are handed unchanged to every map
        // built in this method.
        String[] reasons = new String[]{
            "", "گروه تکمیل نشده",
            "دعوت\u200cها تکمیل نشده", "پاسخ\u200cهای مالی تکمیل نشده",
            "پاسخ\u200cهای مالی تکمیل نشده"
        };
        for (float fontScale : new float[]{1.0f, 1.3f}) {
            Configuration configuration = new Configuration(
                context.getResources().getConfiguration());
            configuration.fontScale = fontScale;
            Context fontContext = context.createConfigurationContext(configuration);
            float density = fontContext.getResources().getDisplayMetrics().density;
            for (int widthDp : new int[]{320, 360}) {
                int widthPx = Math.round(widthDp * density);
                // mapHeight keeps the fractional pixel height of the 254 dp reference, while
                // mapHeightPx is what the views are laid out with.
                float mapHeight = 254 * density;
                int mapHeightPx = Math.round(mapHeight);
                // The stage-1 map at reference height gives the baseline node coordinates for
                // every stage and height below. Its bitmap is drawn and freed at once, and only
                // its node arrays are used afterwards.
                StageMap complete = new StageMap(fontContext, 1, reasons, progress -> {});
                complete.setAnimationsEnabled(false);
                complete.measure(exact(widthPx), exact(mapHeightPx));
                complete.layout(0, 0, widthPx, mapHeightPx);
                Bitmap reference = Bitmap.createBitmap(
                    widthPx, mapHeightPx, Bitmap.Config.ARGB_8888);
                try {
                    complete.draw(new android.graphics.Canvas(reference));
                } finally {
                    reference.recycle();
                }
                // For each stage, model is the same stage at reference height, and its bitmap
                // completeBitmap is the pixel baseline for that stage's compressed variants.
                for (int stage = 1; stage <= 6; stage++) {
                    StageMap model = new StageMap(
                        fontContext, stage, reasons, progress -> {});
                    model.setAnimationsEnabled(false);
                    model.measure(exact(widthPx), exact(mapHeightPx));
                    model.layout(0, 0, widthPx, mapHeightPx);
                    Bitmap completeBitmap = Bitmap.createBitmap(
                        widthPx, mapHeightPx, Bitmap.Config.ARGB_8888);
                    try {
                        model.draw(new android.graphics.Canvas(completeBitmap));
                        // Heights 210 and 220 lie below the reference, 254 matches it, and 280
                        // lies above it.
                        for (int heightDp : new int[]{210, 220, 254, 280}) {
                        int heightPx = Math.round(heightDp * density);
                        int[] clickedStage = {-1};
                        StageMap compressed = new StageMap(fontContext, stage,
                            reasons, progress -> clickedStage[0] = progress);
                        compressed.setAnimationsEnabled(false);
                        compressed.measure(exact(widthPx), exact(heightPx));
                        compressed.layout(0, 0, widthPx, heightPx);
                        Bitmap compressedBitmap = Bitmap.createBitmap(
                            widthPx, heightPx, Bitmap.Config.ARGB_8888);
                        try {
                            compressed.draw(new android.graphics.Canvas(compressedBitmap));
                            // The map is centred vertically on its 254 dp reference. At 280 dp the
                            // offset is (280 - 254) / 2 = 13 dp, so every node must sit 13 dp
                            // lower. At 210 dp the offset is -22 dp, and it is clamped to 0, so
                            // the nodes keep their canonical y and are never squeezed upward.
                            // The reference map's own offset, a fraction of a pixel where 254 dp
                            // is not a whole pixel count, is taken off.
                            float verticalOffset = (heightPx - mapHeight) * .5f;
                            // At density 2.625, 254 dp is 666.75 px, and the reference map is laid
                            // out at 667 px, giving its own offset .125 px. At 280 dp (735 px),
                            // expectedTop is (735 − 666.75) / 2 − .125 = 34 px.
                            float expectedTop = Math.max(0, verticalOffset)
                                - Math.max(0, (mapHeightPx - mapHeight) * .5f);
                            String description = "stage=" + stage +
                                ", heightDp=" + heightDp +
                                ", widthDp=" + widthDp +
                                ", fontScale=" + fontScale;
                            for (int step = 0; step < StageMap.STEPS.length; step++) {
                                check(Math.abs(compressed.nodeX[step] -
                                            complete.nodeX[step]) < .01f &&
                                        Math.abs(compressed.nodeY[step] -
                                            complete.nodeY[step] - expectedTop) < .01f,
                                    "Compressed stage viewport changed canonical node geometry: " +
                                        description + ", node=" + step);
                                // A 24 dp square half-width around each node, a 48 dp target, must
                                // fit wholly inside the viewport.
                                float touchRadius = 24 * density;
                                check(compressed.nodeX[step] - touchRadius >= 0 &&
                                        compressed.nodeX[step] + touchRadius <= widthPx &&
                                        compressed.nodeY[step] - touchRadius >= 0 &&
                                        compressed.nodeY[step] + touchRadius <= heightPx,
                                    "Compressed stage node touch target is clipped: " +
                                        description + ", node=" + step);
                                // The label paint uses the app font at 8.5 dp. The status baseline
                                // sits 53 dp below the current stage's node and 46 dp below the
                                // others, and baseline plus descent must stay within the height
                                // plus 1 px. At density 2, a current node at y 300 has its
                                // baseline at 406.
                                android.graphics.Paint labelPaint = new android.graphics.Paint(
                                    android.graphics.Paint.ANTI_ALIAS_FLAG);
                                labelPaint.setTypeface(AppTypography.font(fontContext, false));
                                labelPaint.setTextSize(8.5f * density);
                                float status = compressed.nodeY[step] +
                                    (StageMap.STEPS[step] == stage ? 53 : 46) * density;
                                check(status + labelPaint.getFontMetrics().descent <=
                                        heightPx + 1,
                                    "Compressed stage status label is clipped: " +
                                        description + ", node=" + step);
                                // A tap at each node centre must reach the progress callback with
                                // that node's STEPS value; a hub or overlay that consumed it would
                                // leave a stale value.
                                long now = SystemClock.uptimeMillis();
                                MotionEvent down = MotionEvent.obtain(now, now,
                                    MotionEvent.ACTION_DOWN, compressed.nodeX[step],
                                    compressed.nodeY[step], 0);
                                MotionEvent up = MotionEvent.obtain(now, now + 1,
                                    MotionEvent.ACTION_UP, compressed.nodeX[step],
                                    compressed.nodeY[step], 0);
                                try {
                                    compressed.dispatchTouchEvent(down);
                                    compressed.dispatchTouchEvent(up);
                                } finally {
                                    down.recycle();
                                    up.recycle();
                                }
                                check(clickedStage[0] == StageMap.STEPS[step],
                                    "Progress hub blocked a canonical stage node: " +
                                        description + ", node=" + step);
                            }
                            // The hub plus a 10 dp margin must fit vertically, allowing 1 px at
                            // the bottom.
                            check(compressed.hubRadius > 0 &&
                                    compressed.hubY - compressed.hubRadius - 10 * density >= 0 &&
                                    compressed.hubY + compressed.hubRadius + 10 * density <=
                                        heightPx + 1,
                                "Compressed progress hub is clipped: " + description);
                            // Pixels are compared only when the centring shift is effectively
                            // zero: at 210 and 220 dp, where it clamps to 0, and at 254 dp only
                            // when rounding leaves under .01 px. At 280 dp the shifted drawing
                            // would not line up with the baseline.
                            if (verticalOffset < .01f) {
                                int sampleStep = Math.max(
                                    1, Math.round(2 * density));
                                // Squares around both hubs are skipped, because the two hubs may
                                // differ in size or position, while the curve and labels outside
                                // them must match exactly.
                                float modelClear = model.hubRadius + 10 * density;
                                float compressedClear = compressed.hubRadius + 10 * density;
                                for (int y = 0; y < heightPx; y += sampleStep) {
                                    for (int x = 0; x < widthPx; x += sampleStep) {
                                        boolean protectedHub =
                                            Math.abs(x - model.hubX) <= modelClear &&
                                                Math.abs(y - model.hubY) <= modelClear;
                                        protectedHub = protectedHub ||
                                            Math.abs(x - compressed.hubX) <= compressedClear &&
                                                Math.abs(y - compressed.hubY) <= compressedClear;
                                        if (protectedHub) continue;
                                        check(completeBitmap.getPixel(x, y) ==
                                                compressedBitmap.getPixel(x, y),
                                            "Compressed viewport rescaled the semicircle or its stage labels: " +
                                                description + ", pixel=" + x + "," + y);
                                    }
                                }
                            }
                        } finally {
                            compressedBitmap.recycle();
                        }
                        }
                    } finally {
                        completeBitmap.recycle();
                    }
                }
            }
        }
    }

    /**
     * An EXACTLY spec makes measure give the view precisely this many pixels.
     */
    private static int exact(int pixels) {
        return View.MeasureSpec.makeMeasureSpec(pixels, View.MeasureSpec.EXACTLY);
    }

    /**
     * Shifts each ASCII digit up by a fixed 1728 code points and keeps every other character, so
     * "12" becomes two shifted characters; bubble labels are compared against this form.
     */
    private static String digits(String text) {
        StringBuilder result = new StringBuilder();
        for (char ch : text.toCharArray()) {
            result.append(ch >= '0' && ch <= '9' ? (char) (ch + 1728) : ch);
        }
        return result.toString();
    }

    /**
     * Child bounds are relative to the orbit and must lie within 0..width and 0..height; the
     * message adds the tag, the bounds and the caller's diagnostics.
     */
    private static void checkBounds(View child, int width, int height,
            String diagnostics) throws Exception {
        check(child.getLeft() >= 0 && child.getTop() >= 0 &&
                child.getRight() <= width && child.getBottom() <= height,
            "Orbit native control is clipped: tag=" + child.getTag() +
                ", bounds=" + child.getLeft() + "," + child.getTop() + "," +
                child.getRight() + "," + child.getBottom() + ", viewport=" +
                width + "x" + height + ", " + diagnostics);
    }

    /**
     * Compares every pair once, n(n−1)/2 pairs, which is 4950 for 100 members. Each target counts
     * as a circle of diameter min(width, height), and the distance between centres plus 1 px must
     * reach the sum of the radii. Two 40 px circles pass with centres 39 px apart and fail at 38.
     */
    private static void checkNoOverlap(List<View> targets) throws Exception {
        for (int index = 0; index < targets.size(); index++) {
            View target = targets.get(index);
            for (int prior = 0; prior < index; prior++) {
                View other = targets.get(prior);
                double dx = (target.getLeft() + target.getRight() -
                    other.getLeft() - other.getRight()) * .5;
                double dy = (target.getTop() + target.getBottom() -
                    other.getTop() - other.getBottom()) * .5;
                double separation = Math.min(target.getWidth(), target.getHeight()) * .5 +
                    Math.min(other.getWidth(), other.getHeight()) * .5;
                check(Math.hypot(dx, dy) + 1 >= separation,
                    "Actual numbered circular controls overlap");
            }
        }
    }

    /**
     * Targets are in child order, and index % columns gives the column. Within a row, each target
     * shares the previous one's top and lies wholly to its left, so rows fill right to left. From
     * the second row on, each shares the left edge of the target one row up and starts at or below
     * its bottom. With 4 columns, index 5 is checked against 4 and 1.
     */
    private static void checkGridAlignment(
            List<View> targets, int columns) throws Exception {
        for (int index = 0; index < targets.size(); index++) {
            View target = targets.get(index);
            int column = index % columns;
            if (column > 0) {
                View previous = targets.get(index - 1);
                check(target.getTop() == previous.getTop() &&
                        target.getRight() <= previous.getLeft(),
                    "Member circles must follow regular RTL rows");
            }
            if (index >= columns) {
                View above = targets.get(index - columns);
                check(target.getLeft() == above.getLeft() &&
                        target.getTop() >= above.getBottom(),
                    "Member circle columns must stay aligned");
            }
        }
    }

    /**
     * The first circle's right edge, the left edge of the first row's last circle and the last
     * circle's bottom must each lie within 1 px of the padded content edge. With 3 targets and 5
     * columns, the first row ends at index 2.
     */
    private static void checkExpandedGrid(
            List<View> targets, InvitationOrbit orbit) throws Exception {
        if (targets.isEmpty()) return;
        View first = targets.get(0);
        View lastInFirstRow = targets.get(Math.min(
            targets.size(), orbit.columns) - 1);
        check(Math.abs(first.getRight() -
                (orbit.getWidth() - orbit.getPaddingRight())) <= 1 &&
                Math.abs(lastInFirstRow.getLeft() -
                    orbit.getPaddingLeft()) <= 1,
            "Member grid must use the full available width");
        View last = targets.get(targets.size() - 1);
        check(Math.abs(last.getBottom() -
                (orbit.getHeight() - orbit.getPaddingBottom())) <= 1,
            "Member grid must use the remaining height below the semicircle");
    }

    /**
     * Only exact ARGB matches count, so anti-aliased edge pixels do not help; at least 4 must
     * match. The bounds must lie inside the bitmap, otherwise getPixels throws
     * IllegalArgumentException.
     */
    private static void checkRenderedColor(
            Bitmap bitmap, Rect bounds, int expected) throws Exception {
        // Counts pixels inside bounds that exactly equal the expected ARGB value.
        int count = 0;
        // One bulk read: a getPixel call per pixel is slow enough under Robolectric to outlast the
        // 30 s limit of run.
        int[] pixels = new int[bounds.width() * bounds.height()];
        // A stride equal to the width fills the array row by row with no gaps.
        bitmap.getPixels(pixels, 0, bounds.width(), bounds.left, bounds.top, bounds.width(),
            bounds.height());
        for (int pixel : pixels) {
            if (pixel == expected) count++;
        }
        check(count >= 4, "Actual invitation status outline has the wrong green/orange/red color");
    }

    /**
     * Walks the whole subtree: every TextView must lie vertically within its direct parent's
     * height, and a view that is not a ViewGroup ends the walk at once.
     */
    private static void checkTextClipping(View view) throws Exception {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof TextView) {
                check(child.getTop() >= 0 && child.getBottom() <= group.getHeight(),
                    "Number is vertically clipped");
            }
            checkTextClipping(child);
        }
    }

    /**
     * Throws a plain Exception carrying the message; nothing here catches it, so the first failed
     * rule ends run.
     */
    private static void check(boolean condition, String message) throws Exception {
        if (!condition) throw new Exception(message);
    }

    /**
     * Only the static methods are used; the private constructor blocks instances.
     */
    private InvitationOrbitTests() {}
}
