/*
 * Builds the group-path home screen: a full-size ScrollView over an animated background, with one
 * vertical column that receives sections in a fixed order through add, each with its own top
 * margin. The group's stage sets the background colours, the step reached on the timeline, which
 * stage map is used and its lock reasons. selected chooses which step's explanation is shown and
 * whether the invitation path appears. Taps go back to the owner through Actions. The news card
 * counts unread messages from the device inbox ledger and shows the newest title, and the hero
 * image follows the scroll position.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Home of the group path, tagged "community-journey". Its own ScrollView, tagged
 * "community-content-viewport", holds one column of tagged sections (the anchors of
 * CommunityScrollState): the four-step timeline, the stage map with its scripture band, the
 * overview (group, numbers, guide, download pages), the invitation path, the owner's mission
 * views and the hero with the news card, over the animated globe-and-flag background.
 */
final class CommunityJourneyScreen extends FrameLayout {
    /** What the owner does for a tap. */
    interface Actions {
        /** Shows another step of CommunityTimeline.STEPS. */
        void choose(int step);
        /** A node of the stage map was tapped (StageMap.STEPS value). */
        void stage(int stage);
        void openNews();
    }

    /**
     * Text colour shared by every label built on this screen.
     */
    private static final int NAVY = 0xFF18303F;
    final Context c;
    final Ledger.Group group;
    /** Step value 1, 2, 3 or 5. */
    final int selected;
    /**
     * Kept in a field so its setPhase can be handed to CommunityMotion.
     */
    final GlobalHumanBackground background;
    final ScrollView scroll;
    final LinearLayout content;

    /**
     * selected is the timeline step being shown; ledger is the shown ledger (its member id marks
     * the own invitations). missions (InvitationOrbit, mission cards) may be null.
     */
    CommunityJourneyScreen(Context c, Ledger ledger, Ledger.Group group, int selected, Actions actions,
            View missions) {
        super(c);
        this.c = c;
        this.group = group;
        this.selected = selected;
        // Stage 3 marks step 3 as reached, while stages 4 and 6 both mark step 5.
        int stage = group.stage();
        // Group stage 4 and later all belong to the timeline's last step, "ready to move".
        int actual = stage >= 4 ? 5 : stage;
        setTag("community-journey");
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // A studio choice applies only when hosted by MainActivity; otherwise kind 0 gives the
        // globe and flag.
        ScenarioState studio = c instanceof MainActivity ? ((MainActivity) c).studioState() : null;
        background = background(c, studio == null ? 0 : studio.background, StageAppearance.colors(stage), StageMap.accentForStage(stage));
        setBackground(background);
        // CommunityMotion receives this view and the background's setPhase; the instance is not
        // kept in a field.
        new CommunityMotion(this, 32000L, background::setPhase);
        CommunityTheme.preserveDesign(this);

        scroll = new ScrollView(c);
        scroll.setTag("community-content-viewport");
        // Lets short content stretch to the full viewport height.
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content = column();
        content.setTag("community-content");
        content.setPadding(d(12), d(10), d(12), d(18));
        scroll.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The timeline gets both the reached step and the shown step.
        CommunityTimeline timeline = new CommunityTimeline(c, actual, selected, actions::choose);
        timeline.setTag("community-timeline");
        add(timeline, 0);
        // Stage 2 gets StageTwoJourney with no-op member and completion callbacks; every other
        // stage wraps a plain StageMap carrying the lock reasons.
        StageVerseJourney map = stage == 2
                ? new StageTwoJourney(c, group, ledger.me, member -> { }, actions::stage, () -> { })
                : new StageVerseJourney(c, new StageMap(c, stage, reasons(stage), actions::stage));
        map.setTag("community-stage-map");
        add(map, 10);

        GlobalCampaignSummary summary = GlobalCampaignSummary.load(c);
        // When no summary loads, numbers is null and the overview is built without figures.
        View numbers = summary == null ? null : new CampaignStats(c, summary.actualCents, summary.pendingCents,
                summary.memberCount, summary.groupCount, false, () -> { });
        CommunityOverviewPanel overview = new CommunityOverviewPanel(this, brand(), numbers,
                explanation(selected > actual ? selected : stage), support(), null);
        CommunityScrollHint hint = new CommunityScrollHint(c,
                () -> scroll.smoothScrollTo(0, Math.max(0, overview.getTop() - d(8))));
        add(hint, 6);
        add(overview, 8);
        // Shown while step 2 is selected or while the group is at stage 2 or earlier.
        if (selected == 2 || stage <= 2) add(new CommunityInvitationPath(this), 10);
        if (missions != null) {
            // An existing String tag is kept; other views get the default tag.
            if (!(missions.getTag() instanceof String)) missions.setTag("community-missions");
            // addView throws when the view already has a parent, so it is detached first.
            detach(missions);
            add(missions, 10);
        }

        // News comes from the device ledger, also while a demo or studio ledger is shown.
        Ledger inbox = c instanceof MainActivity ? ((MainActivity) c).inboxLedger() : ledger;
        List<CharityAnnouncements.Message> messages = CharityAnnouncements.messages(c, inbox);
        int unread = 0;
        for (CharityAnnouncements.Message message : messages) if (!message.read) unread++;
        // The list is sorted newest first, so index 0 supplies the newest title; the title is null
        // when there are no messages.
        FooterNewsCard news = new FooterNewsCard(c, null, messages.isEmpty() ? null : messages.get(0).title,
                unread, actions::openNews);
        news.setHistoryAction(actions::openNews);
        news.setMinimumHeight(d(88));
        CommunityHeroImage hero = new CommunityHeroImage(c);
        add(new CommunityHeroNewsPanel(c, hero, news, new QuranVersePanel(c, stage)), 12);
        // The hero's parallax follows this screen's own scroll position.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> hero.setScrollOffset(y));
    }

    /** Lock reasons of the five stage nodes; a reached stage has none. */
    private static String[] reasons(int stage) {
        // Index 0 is the first node, which never shows a reason.
        String[] texts = {"", "گروه تکمیل نشده", "دعوت‌ها تکمیل نشده", "پاسخ‌های مالی تکمیل نشده",
                "پاسخ‌های مالی تکمیل نشده"};
        // Clears every node up to the stage, so stage 2 leaves reasons only on nodes 3 to 5.
        for (int node = 0; node < texts.length; node++) if (node + 1 <= stage) texts[node] = "";
        return texts;
    }

    private View brand() {
        LinearLayout brand = column();
        brand.setTag("community-brand");
        // Member count and capacity are shown in Persian digits.
        brand.addView(label("گروه شما · " + persian(group.members.size()) + " از " + persian(group.capacity)
                + " همراه", 14, NAVY, true), new LinearLayout.LayoutParams(-1, -2));
        return brand;
    }

    private View explanation(int stage) {
        LinearLayout explanation = column();
        explanation.setTag("community-explanation");
        TextView text = label(StagePrerequisites.explanation(group, stage), 13, NAVY, false);
        text.setTag("community-top-explanation-text");
        explanation.addView(text, new LinearLayout.LayoutParams(-1, -2));
        return explanation;
    }

    /** The citizen and developer download pages; CommunityOverviewPanel restyles both. */
    private View support() {
        LinearLayout support = new LinearLayout(c);
        support.setTag("community-support");
        support.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        support.addView(action("community-publication", "نشر برنامه و برگهٔ فراخوان", true),
                new LinearLayout.LayoutParams(0, -2, 1));
        support.addView(action("community-developers", "مأموریت برنامه‌نویسان", false),
                new LinearLayout.LayoutParams(0, -2, 1));
        return support;
    }

    private View action(String tag, String text, boolean citizen) {
        LinearLayout action = column();
        action.setTag(tag);
        action.addView(label(text, 12, NAVY, true));
        action.setClickable(true);
        action.setFocusable(true);
        action.setContentDescription(ArabicText.text(text));
        action.setOnClickListener(view -> {
            // Opens only when the context is an Activity; citizen picks which of the two pages
            // opens.
            if (c instanceof Activity) PublicRescueFiles.open((Activity) c, citizen);
        });
        return action;
    }

    private void add(View section, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is given in dp and converted to px.
        params.topMargin = d(topDp);
        content.addView(section, params);
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        return column;
    }

    int d(float dp) {
        // Rounds to the nearest px, so 12 dp at density 2.0 gives 24 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Centred text that wraps; long values make the view taller. */
    TextView label(String text, int sp, int color, boolean bold) {
        TextView view = OrganizationChrome.label(c, text, sp, color, bold);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        // Removes ellipsizing, so long text wraps fully instead of being cut.
        view.setEllipsize((TextUtils.TruncateAt) null);
        return view;
    }

    /** A stroke of 0 draws no border. */
    Drawable shape(int fill, int stroke, int radiusDp) {
        return CommunityWorkflowChrome.plate(c, fill, stroke, radiusDp);
    }

    /** The studio's background choice; 0, the one every real group has, is the globe and flag. */
    static GlobalHumanBackground background(Context c, int kind, int[] colors, int accent) {
        // Any unknown kind falls back to the globe and flag.
        switch (kind) {
            case 1: return new IranFlagBackground(c, colors, accent);
            case 2: return new IranSceneBackground(c, colors, accent);
            case 3: return new NetworkFlagBackground(c, colors, accent);
            case 4: return new OrbitalFlagBackground(c, colors, accent);
            default: return new GlobeFlagBackground(c, colors, accent);
        }
    }

    static String persian(int number) {
        return JourneyTimeline203.persian(number);
    }

    /** Removes view from its parent; null and parentless views are ignored. */
    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
