/*
 * Shows charity announcements as a paged, right-to-left list of cards inside an enclosing
 * ScrollView and reports each card once it is actually on screen. refresh pulls messages from the
 * supplier, deduplicates them and orders them with the pinned one first. It rebuilds the cards
 * only when a SHA-256 key of the content changes. Around a rebuild, the first visible card's
 * screen offset is captured and restored, or a requested first message is scrolled into view.
 * checkVisible runs before each draw and on focus gain, passing unread, undelivered, visible
 * messages to the opened callback.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class NewsFeed240 extends LinearLayout {
    /**
     * Sets both the number of cards added per press of the more button and the minimum page size.
     */
    private static final int PAGE = 8;
    private final Supplier<List<CharityAnnouncements.Message>> source;
    private final Supplier<String> pinnedId;
    private final Consumer<CharityAnnouncements.Message> opened;
    /**
     * Maps message id to rendered card in display order; every render rebuilds it, and
     * checkVisible, anchor and restore read it.
     */
    private final LinkedHashMap<String, NewsCard> cards = new LinkedHashMap<>();
    /**
     * Ids already passed to opened during this view's lifetime, so a card is reported once even
     * before its message is marked read.
     */
    private final Set<String> delivered = new HashSet<>();
    private List<CharityAnnouncements.Message> messages = Collections.emptyList();
    /**
     * A Base64 SHA-256 key is never empty, so the first refresh always renders.
     */
    private String content = "";
    private int shown = PAGE;
    private String initialId;
    private boolean refreshing;
    private boolean checkingVisibility;
    private ViewTreeObserver observer;
    private final ViewTreeObserver.OnPreDrawListener visibility = () -> {
        checkVisible();
        return true;
    };

    NewsFeed240(Context ctx, Supplier<List<CharityAnnouncements.Message>> source,
                Supplier<String> pinned, Consumer<CharityAnnouncements.Message> opened, String first) {
        super(ctx);
        if (source == null) throw new IllegalArgumentException("News source required");
        this.source = source;
        pinnedId = pinned;
        this.opened = opened;
        initialId = first == null ? "" : first;
        setOrientation(VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setTag("news-feed240");
        setPadding(dp(12), dp(6), dp(12), dp(12));
        refresh();
    }

    /**
     * A nested call returns at once. The flag is cleared in finally so that an exception can't
     * block later refreshes. A null pin supplier counts as no pin.
     */
    void refresh() {
        if (refreshing) return;
        refreshing = true;
        try {
            String pin = pinnedId == null ? "" : pinnedId.get();
            List<CharityAnnouncements.Message> ordered = ordered(source.get(), pin);
            String effective = effectivePin(ordered, pin);
            String key = contentKey(ordered, effective);
            // Unchanged content keeps the existing cards and scroll position and only rechecks
            // visibility after the current frame.
            if (key.equals(content)) {
                post(this::checkVisible);
                return;
            }
            // The anchor must be taken before render replaces the cards it measures.
            Anchor anchor = anchor();
            messages = ordered;
            shown = initialLimit(shown, ordered, initialId);
            content = key;
            render(effective);
            // Copied and cleared so that only this refresh reveals it. The reveal or restore is
            // posted so that it runs after the new cards are laid out.
            String first = initialId;
            initialId = "";
            post(() -> {
                if (!first.isEmpty()) reveal(first);
                else restore(anchor);
                checkVisible();
            });
        } finally {
            refreshing = false;
        }
    }

    /**
     * Keeps the first message per id, skipping null items and null or empty ids. It sorts newest
     * first, breaking ties by descending id, then moves the pinned message to the front. Example:
     * a@5, b@9, c@9 sorts to c, b, a, and pinning a gives a, c, b. With unique ids the sort is
     * total, so the HashMap's order never shows.
     */
    static List<CharityAnnouncements.Message> ordered(List<CharityAnnouncements.Message> input, String pinned) {
        Map<String, CharityAnnouncements.Message> unique = new HashMap<>();
        if (input != null) for (CharityAnnouncements.Message item : input) {
            if (item == null || item.id == null || item.id.isEmpty()) continue;
            unique.putIfAbsent(item.id, item);
        }
        List<CharityAnnouncements.Message> result = new ArrayList<>(unique.values());
        result.sort((a, b) -> {
            int time = Long.compare(b.time, a.time);
            return time == 0 ? b.id.compareTo(a.id) : time;
        });
        if (pinned != null && !pinned.isEmpty()) for (int index = 0; index < result.size(); index++) {
            if (pinned.equals(result.get(index).id)) {
                result.add(0, result.remove(index));
                break;
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The pin counts only if it leads the list, so a pinned id absent from the messages yields the
     * empty string and no card is styled as pinned.
     */
    static String effectivePin(List<CharityAnnouncements.Message> ordered, String pinned) {
        return pinned == null || pinned.isEmpty() || ordered.isEmpty() || !pinned.equals(ordered.get(0).id) ? "" : pinned;
    }

    /**
     * Adds one page and caps at the total, clamping negatives to 0 and working in long so that a
     * value near Integer.MAX_VALUE can't overflow. With 20 messages, 8 becomes 16 and 16 becomes
     * 20.
     */
    static int nextLimit(int shown, int total) {
        int start = (int) Math.min(Math.max(0L, total), Math.max(0L, (long) shown) + PAGE);
        return start;
    }

    /**
     * Keeps the current count, at least PAGE and at most the list size, then widens it to include
     * the requested message. With 30 messages, shown at 8 and the request at index 19, the result
     * is 20.
     */
    static int initialLimit(int shown, List<CharityAnnouncements.Message> ordered, String requested) {
        int limit = Math.min(ordered.size(), Math.max(PAGE, shown));
        if (requested == null || requested.isEmpty()) return limit;
        for (int index = 0; index < ordered.size(); index++) {
            if (requested.equals(ordered.get(index).id)) {
                return Math.max(limit, index + 1);
            }
        }
        return limit;
    }

    /**
     * Hashes the pin, then each message's id, time, title and text in list order, so any change of
     * order, content or pin changes the key. The read flag is not hashed, so marking a message
     * read alone causes no rebuild.
     */
    static String contentKey(List<CharityAnnouncements.Message> messages, String pinned) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            field(digest, pinned);
            for (CharityAnnouncements.Message message : messages) {
                field(digest, message.id);
                field(digest, Long.toString(message.time));
                field(digest, message.title);
                field(digest, message.text);
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Prefixes each value with its UTF-8 byte count and a colon so that adjacent fields can't run
     * together: "ab","c" hashes as 2:ab1:c, unlike "a","bc" as 1:a2:bc. Null hashes like the empty
     * string.
     */
    private static void field(MessageDigest digest, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) ':');
        digest.update(bytes);
    }

    /**
     * The card map is cleared together with the views, so it never refers to a removed view.
     */
    private void render(String pinned) {
        removeAllViews();
        cards.clear();
        if (messages.isEmpty()) {
            TextView empty = label(words("هنوز خبری دریافت نشده است.", "لم تصل أخبار بعد."), 15, 0xFFCADBE5, false);
            empty.setTag("news-feed240-empty");
            empty.setPadding(dp(12), dp(26), dp(12), dp(26));
            addView(empty, new LayoutParams(-1, -2));
            return;
        }
        int visible = Math.min(shown, messages.size());
        for (int index = 0; index < visible; index++) {
            CharityAnnouncements.Message message = messages.get(index);
            LinearLayout card = card(message, message.id.equals(pinned));
            cards.put(message.id, new NewsCard(message, card));
            LayoutParams params = new LayoutParams(-1, -2);
            params.bottomMargin = dp(12);
            addView(card, params);
        }
        // The more button appears only while some messages are hidden. Pressing it re-renders one
        // page larger and keeps the first visible card where it was.
        if (visible < messages.size()) {
            Button more = new Button(getContext());
            more.setTag("news-feed240-more");
            more.setText(words("مشاهدهٔ بیشتر", "عرض المزيد"));
            more.setTextSize(14);
            more.setAllCaps(false);
            more.setTextColor(0xFFDDF5EE);
            more.setTypeface(AppTypography.font(getContext(), true));
            more.setMinHeight(dp(48));
            more.setBackground(shape(0xFF143B46, 0xAA5B9D98, 16));
            more.setOnClickListener(view -> {
                Anchor anchor = anchor();
                shown = nextLimit(shown, messages.size());
                render(effectivePin(messages, pinned));
                post(() -> {
                    restore(anchor);
                    checkVisible();
                });
            });
            addView(more, new LayoutParams(-1, -2));
        }
        UiTextWindows.apply(this);
    }

    /**
     * Pinned cards get their own colours, a label and extra space above the date. Title and body
     * are selectable so their text can be copied.
     */
    private LinearLayout card(CharityAnnouncements.Message message, boolean pinned) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setTag(pinned ? "news-feed240-pinned" : "news-feed240-card");
        card.setPadding(dp(16), dp(16), dp(16), dp(18));
        card.setBackground(shape(pinned ? 0xFF123D43 : 0xFF102B3B, pinned ? 0xFFC8DDA5 : 0x99517A8B, 20));
        if (pinned) {
            TextView pin = label(words("خبر پین‌شده", "خبر مثبّت"), 12, 0xFFDFEAB7, true);
            pin.setTag("news-feed240-pin-label");
            card.addView(pin, new LayoutParams(-1, -2));
        }
        TextView date = label("", 11, 0xFFB0CFD5, false);
        date.setTag("news-feed240-date");
        UiTextWindows.liveFont(date, "زمان خبر در فهرست اخبار");
        ArabicText.raw(date, date(message.time));
        date.setPadding(0, dp(pinned ? 8 : 0), 0, dp(9));
        card.addView(date, new LayoutParams(-1, -2));
        TextView title = label("", 18, 0xFFFFE9BE, true);
        title.setTag("news-feed240-title");
        UiTextWindows.liveFont(title, "عنوان خبر در سابقهٔ اخبار");
        ArabicText.raw(title, message.title);
        title.setTextIsSelectable(true);
        title.setLineSpacing(dp(2), 1.18f);
        card.addView(title, new LayoutParams(-1, -2));
        TextView body = label("", 16, 0xFFE9F2F5, false);
        body.setTag("news-feed240-body");
        UiTextWindows.liveFont(body, "متن خبر در سابقهٔ اخبار");
        ArabicText.raw(body, message.text);
        body.setTextIsSelectable(true);
        body.setPadding(0, dp(12), 0, 0);
        body.setLineSpacing(dp(3), 1.32f);
        card.addView(body, new LayoutParams(-1, -2));
        return card;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(AppTypography.font(getContext(), bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT | Gravity.TOP);
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private String words(String fa, String ar) {
        return ArabicLocale.enabled() ? ar : fa;
    }

    private String date(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                new Locale(ArabicLocale.enabled() ? "ar" : "fa")).format(new Date(time));
    }

    /**
     * Rounds density-scaled pixels: 12 dp at density 2.75 gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A card counts as read only while it is attached, shown and in a focused window, with a
     * non-empty visible rectangle.
     */
    static boolean visibleForRead(boolean attached, boolean feedShown, boolean hasWindow,
                                  boolean globalVisible, Rect bounds) {
        return attached && feedShown && hasWindow && globalVisible
                && bounds != null && bounds.width() > 0 && bounds.height() > 0;
    }

    /**
     * The flag makes a nested call from opened return at once. The loop walks a copy because a
     * render triggered meanwhile clears cards, and attachment and focus are rechecked per card.
     * The id is recorded before the callback so that the card is never reported twice.
     */
    private void checkVisible() {
        if (checkingVisibility || opened == null || !isAttachedToWindow() || !isShown() || !hasWindowFocus()) return;
        checkingVisibility = true;
        try {
            for (NewsCard card : new ArrayList<>(cards.values())) {
                if (!isAttachedToWindow() || !isShown() || !hasWindowFocus()) return;
                if (card.message.read || delivered.contains(card.message.id)) continue;
                Rect bounds = new Rect();
                boolean global = card.view.getGlobalVisibleRect(bounds);
                if (!visibleForRead(card.view.isAttachedToWindow(), card.view.isShown(),
                        card.view.hasWindowFocus(), global, bounds)) continue;
                delivered.add(card.message.id);
                opened.accept(card.message);
            }
        } finally {
            checkingVisibility = false;
        }
    }

    private ScrollView parentScroll() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Finds the first card in display order with any part on screen and records its top relative
     * to the scroll view's top. It returns null when there is no scrolling parent or no visible
     * card.
     */
    private Anchor anchor() {
        ScrollView scroll = parentScroll();
        if (scroll == null) return null;
        int[] scrollLocation = new int[2];
        scroll.getLocationOnScreen(scrollLocation);
        for (NewsCard card : cards.values()) {
            Rect rect = new Rect();
            if (!card.view.getGlobalVisibleRect(rect)) continue;
            int[] cardLocation = new int[2];
            card.view.getLocationOnScreen(cardLocation);
            return new Anchor(scroll, card.message.id, cardLocation[1] - scrollLocation[1]);
        }
        return null;
    }

    /**
     * Scrolls by the card's drift from the recorded offset: anchored at 40 px and now at 100 px,
     * it scrolls by 60. Does nothing if the feed now sits in another ScrollView or the card is no
     * longer rendered.
     */
    private void restore(Anchor anchor) {
        if (anchor == null || !isAttachedToWindow() || parentScroll() != anchor.scroll) return;
        NewsCard card = cards.get(anchor.id);
        if (card == null) return;
        int[] scrollLocation = new int[2];
        int[] cardLocation = new int[2];
        anchor.scroll.getLocationOnScreen(scrollLocation);
        card.view.getLocationOnScreen(cardLocation);
        anchor.scroll.scrollBy(0, cardLocation[1] - scrollLocation[1] - anchor.offset);
    }

    /**
     * Requests only the card's top, at most one scroll-view height and at least 1 px, so a tall
     * card shows its start.
     */
    private void reveal(String id) {
        NewsCard card = cards.get(id);
        ScrollView scroll = parentScroll();
        if (card == null || scroll == null || !isAttachedToWindow()) return;
        Rect rectangle = new Rect(0, 0, card.view.getWidth(), Math.min(card.view.getHeight(), Math.max(1, scroll.getHeight())));
        card.view.requestRectangleOnScreen(rectangle, false);
    }

    /**
     * The pre-draw listener rechecks visibility on every frame, which covers scrolling; it returns
     * true so that drawing goes ahead.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observer = getViewTreeObserver();
        observer.addOnPreDrawListener(visibility);
        post(this::checkVisible);
    }

    /**
     * Removes the listener from the observer saved on attach, since the current one may differ; a
     * dead observer is skipped.
     */
    @Override protected void onDetachedFromWindow() {
        if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(visibility);
        observer = null;
        super.onDetachedFromWindow();
    }

    /**
     * checkVisible needs window focus, so gaining focus re-runs the check.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) post(this::checkVisible);
    }

    /**
     * Scroll view, card id and vertical screen offset, captured before a rebuild.
     */
    private static final class Anchor {
        final ScrollView scroll;
        final String id;
        final int offset;
        Anchor(ScrollView scroll, String id, int offset) {
            this.scroll = scroll;
            this.id = id;
            this.offset = offset;
        }
    }

    private static final class NewsCard {
        final CharityAnnouncements.Message message;
        final View view;
        NewsCard(CharityAnnouncements.Message message, View view) {
            this.message = message;
            this.view = view;
        }
    }
}
