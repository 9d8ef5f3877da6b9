/*
 * Builds the individual-path home as one vertical right-to-left column whose children are added in
 * screen order: header, step timeline, introduction, the step's own content and buttons, the hero
 * scene, then the verse band. The constructor resolves the requested step once into selectedStage
 * and its position, and every later helper reads those together with the shared participation
 * state to pick texts, cards and buttons. Taps never change this screen; they go to the owner
 * through Actions, which builds the next screen.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Home of the individual path: the page-221 header, the four-step timeline, the selected step's
 * introduction and content, the hero scene with the campaign numbers and the news card, and the
 * scripture band, on the animated globe-and-flag background.
 */
final class IndividualJourneyScreen extends LinearLayout {
    /** What the owner does for a tap; stage is a step value of JourneyTimeline203.STEPS. */
    interface Actions {
        /** Shows another step. */
        void choose(int stage);
        /** Runs the step's own action: join (1), flyer (2), pledge (3), readiness choice (5). */
        void act(int stage);
        void withdrawReadiness();
    }

    final MainActivity owner;
    final Context c;
    final Actions actions;
    final IndividualParticipation.State state;
    /** Step value 1, 2, 3 or 5. */
    final int selectedStage;
    /** Step position 1..4, shown as "قدم n از ۴". */
    final int selected;
    /**
     * Kept in a field so the motion started in the constructor can go on updating its phase.
     */
    final GlobeFlagBackground background;

    IndividualJourneyScreen(MainActivity owner, IndividualParticipation.State state, int selectedStage,
            Actions actions) {
        super(owner);
        this.owner = owner;
        this.c = owner;
        this.state = state;
        this.actions = actions;
        // A selectedStage not found in STEPS leaves position at 1, so the first step is shown.
        // With steps 1, 2, 3 and 5, a request for stage 4 shows stage 1. selectedStage is then
        // reread from STEPS, so it is always a real step value.
        int position = 1;
        for (int i = 0; i < JourneyTimeline203.STEPS.length; i++)
            if (JourneyTimeline203.STEPS[i] == selectedStage) position = i + 1;
        this.selected = position;
        this.selectedStage = JourneyTimeline203.STEPS[position - 1];
        setTag("individual-journey");
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(d(14), d(10), d(14), d(18));
        background = new GlobeFlagBackground(c, StageAppearance.colors(this.selectedStage),
                StageMap.accentForStage(this.selectedStage));
        // Steps 2, 3 and 5 have their own halo on the globe.
        if (this.selectedStage == 1) background.clearJourneyHalo220();
        else background.useJourneyHalo220(this.selectedStage);
        setBackground(background);
        // CommunityMotion is given this view, 32000 ms and background::setPhase, so the
        // background's phase is driven from there rather than set on this screen.
        new CommunityMotion(this, 32000L, background::setPhase);
        CommunityTheme.preserveDesign(this);

        // The second argument of add is the top margin in dp, so these calls set both order and
        // spacing. step() must run between the introduction and the scene because it appends its
        // views at that point.
        add(JourneyPage221.header(this), 0);
        add(new JourneyTimeline203(c, state.actualStage, this.selectedStage, actions::choose), 8);
        add(JourneyPage221.introduction(this, JourneyTimeline203.NAMES[selected - 1], progress(), explanation()), 12);
        step();
        add(scene(), 16);
        QuranVersePanel verse = new QuranVersePanel(c, this.selectedStage);
        LayoutParams band = new LayoutParams(LayoutParams.MATCH_PARENT, d(QuranVersePanel.DEFAULT_HEIGHT_DP));
        band.topMargin = d(14);
        addView(verse, band);
    }

    private boolean registered() { return state.joined; }

    private String progress() {
        // Compares the viewed step with the user's actual step. Later steps read as not yet active
        // and earlier ones as done; only the current step shows state.status.
        if (selectedStage > state.actualStage) return "هنوز فعال نشده؛ ابتدا قدم‌های قبلی را انجام دهید.";
        if (selectedStage < state.actualStage) return "این قدم انجام شده است.";
        return "قدم فعلی شما · " + state.status;
    }

    private String explanation() {
        switch (selectedStage) {
            case 1: return "با ورود به همراهی، حضور شما در شمار همراهان ثبت می‌شود. سوابق روی همین گوشی نگه داشته می‌شود.";
            case 2: return "برگهٔ فراخوان را دریافت کنید، چاپ کنید و بین مردم پخش کنید تا افراد تازه با برنامه آشنا شوند.";
            case 3: return "مبلغی را که آمادهٔ همراهی با آن هستید اعلام کنید؛ این فقط اعلام نیت است و پولی جابه‌جا نمی‌شود.";
            // The readiness step has no fixed text: JourneyHubState221.missing builds it from
            // which of registration, invitation and pledge are still outstanding.
            default: return JourneyHubState221.missing(registered(), state.invitationCompleted, state.pledged);
        }
    }

    /** The selected step's own content and action. */
    private void step() {
        LinearLayout actionsColumn = column();
        if (selectedStage == 1) {
            add(JourneyPage221.card(this, "همراهی از همین گوشی",
                    "همراهان شمارش می‌شوند، نه اطلاعات شخصی. هر گوشی یک همراه است و ثبت‌ها بدون اینترنت هم با بلوتوث جابه‌جا می‌شوند."), 14);
            // The join button is offered only before joining; once joined, step 1 shows the card
            // alone.
            if (!state.joined) MissionGuideChrome.action(actionsColumn, "ورود به همراهی", 0xFF7FE7B5, () -> actions.act(1));
        } else if (selectedStage == 2) {
            add(JourneyPage221.process(this), 14);
            // The flyer and pledge buttons appear only once the user's actual step has reached
            // them, so a future step shows its facts without an action. The pledge label switches
            // to editing once state.pledged is set.
            if (state.actualStage >= 2)
                MissionGuideChrome.action(actionsColumn, "دریافت فایل PDF برگهٔ فراخوان", 0xFF98CDFF, () -> actions.act(2));
        } else if (selectedStage == 3) {
            add(JourneyPage221.pledgeFacts(this), 14);
            if (state.actualStage >= 3)
                MissionGuideChrome.action(actionsColumn, state.pledged ? "ویرایش مبلغ نیت" : "ثبت مبلغ نیت", 0xFFCABDFB, () -> actions.act(3));
        } else if (JourneyHubState221.ready(registered(), state.invitationCompleted, state.pledged, state.readyJoined)
                || owner.textLab != null) {
            add(NativeNewsroom226.wrap(this, article()), 14);
        } else if (JourneyHubState221.eligible(registered(), state.invitationCompleted, state.pledged)) {
            MissionGuideChrome.action(actionsColumn, "تصمیم دربارهٔ پیوستن به آمادهٔ حرکت", 0xFFFFC36B, () -> actions.act(5));
        }
        // Skipping an empty column avoids a stray 4 dp gap when no button applies.
        if (actionsColumn.getChildCount() > 0) add(actionsColumn, 4);
    }

    /** The article NativeNewsroom226 restyles: it keeps only the tagged feed. */
    private LinearLayout article() {
        LinearLayout article = column();
        Ledger ledger = owner.inboxLedger();
        // The feed gets suppliers rather than lists, so it can reread messages and the pin target
        // from this ledger itself. It marks a message read by its id.
        article.addView(new NewsFeed240(c, () -> CharityAnnouncements.messages(c, ledger),
                () -> NewsPin240.state(c, ledger, ArabicLocale.enabled()).target,
                message -> CharityAnnouncements.markRead(c, message.id),
                owner.readinessNewsTarget241), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return article;
    }

    /** Hero image with the campaign numbers and the latest-news card. */
    private View scene() {
        GlobalCampaignSummary summary = GlobalCampaignSummary.load(c);
        // Without a loaded global summary the numbers fall back to this user's state:
        // state.totalCents fills the pending slot, and actual cents and group count are 0.
        CampaignStats statistics = summary == null
                ? new CampaignStats(c, 0, state.totalCents, state.memberCount, 0, false, () -> { })
                : new CampaignStats(c, summary.actualCents, summary.pendingCents, summary.memberCount,
                        summary.groupCount, false, () -> { });
        List<CharityAnnouncements.Message> messages = CharityAnnouncements.messages(c, owner.inboxLedger());
        int unread = 0;
        // The unread count goes to the card's badge. The card's title is the first message in the
        // list, or null when there is none.
        for (CharityAnnouncements.Message message : messages) if (!message.read) unread++;
        FooterNewsCard news = new FooterNewsCard(c, null, messages.isEmpty() ? null : messages.get(0).title,
                unread, () -> actions.choose(5));
        news.setMinimumHeight(d(88));
        return new JourneyScene203(c, new CommunityHeroImage(c), statistics, news);
    }

    private void add(View view, int topDp) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = d(topDp);
        addView(view, params);
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(VERTICAL);
        column.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        return column;
    }

    int d(int dp) {
        // Converts dp to pixels, rounded to nearest; at density 2.75, 14 dp is 38.5 and becomes 39
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Compact label: centred, at most two lines. */
    TextView label(String text, int sp, int color, boolean bold) {
        TextView view = OrganizationChrome.label(c, text, sp, color, bold);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** Reading text: right-aligned and wrapping to any number of lines. */
    TextView reading(String text, int sp, int color, boolean bold) {
        TextView view = OrganizationChrome.label(c, text, sp, color, bold);
        // Clears line limits, ellipsis and horizontal scrolling on the shared label so long
        // explanations wrap in full.
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setTextDirection(TEXT_DIRECTION_RTL);
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        return view;
    }

    /** A stroke of 0 draws no border. */
    Drawable shape(int fill, int stroke, int radiusDp) {
        return CommunityWorkflowChrome.plate(c, fill, stroke, radiusDp);
    }

    static String persian(int number) {
        return JourneyTimeline203.persian(number);
    }

    /** Removes view from its parent; null and parentless views are ignored. */
    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
