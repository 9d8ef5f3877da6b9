/*
 * Resolves the urgent-news text shown for a page. It picks the newest announcement aimed at that
 * page or at no specific page. If there is none, it falls back to a stored UI text keyed by the
 * page's source string, and it shows a placeholder when the result is blank. Scene 0 means all
 * pages and 1 to 4 are single pages; source rejects any other value, and title calls source first.
 */
package org.dralara.app;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

final class PageUrgentNews {
    static final String ALL_TITLE = "أخبار عاجلة — جميع الصفحات";

    static final int BLUE = 0xff429dff;

    static final int ALL_PAGES = 0;

    static int page(int scene) {
        // Clamps any scene into 1..4, with 5 also mapped to 4; for example 0 gives 1 and 9 gives
        // 4.
        return scene == 5 ? 4 : Math.max(1, Math.min(4, scene));
    }

    static String source(int scene) {
        if (scene == ALL_PAGES) return "متن اخبار فوری همهٔ صفحه‌ها";
        if (scene < 1 || scene > 4) throw new IllegalArgumentException("page");
        return "متن اخبار فوری صفحهٔ " + scene;
    }

    static String title(int scene) {
        // Rejects unknown pages.
        source(scene);
        return scene == ALL_PAGES ? ALL_TITLE : "أخبار عاجلة — الصفحة " + scene;
    }

    private static boolean specificTitle(String value) {
        for (int page = 1; page <= 4; page++) if (title(page).equals(value)) return true;
        return false;
    }

    static CharityAnnouncements.Message latest(List<CharityAnnouncements.Message> messages, int scene) {
        String requested = title(scene);
        CharityAnnouncements.Message selected = null;
        for (CharityAnnouncements.Message candidate : messages) {
            // A message is skipped only when it carries another page's specific title, so the
            // all-pages title and any unrecognised title apply to every scene. The newest time
            // wins, and equal times go to the lexicographically larger id.
            if (!requested.equals(candidate.title) && specificTitle(candidate.title))
                continue;
            if (selected == null || candidate.time > selected.time ||
                    (candidate.time == selected.time && candidate.id.compareTo(selected.id) > 0))
                selected = candidate;
        }
        return selected;
    }

    static CharityAnnouncements.Message latest(Context context, int scene) {
        try {
            return latest(CharityAnnouncements.messages(context, Ledger.active(context)), scene);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String text(Context context, int scene) {
        CharityAnnouncements.Message message = latest(context, scene);
        if (message != null) return message.text;
        String source = source(scene);
        return UiTextUpdates.revision(context, source) == 0 ? "" :
                UiTextUpdates.resolve(context, source);
    }

    static String display(Context context, int scene) {
        String text = text(context, scene);
        return text.trim().isEmpty() ? "هنوز متنی برای این صفحه ثبت نشده است." : text;
    }

    static void style(TextView text) {
        text.setTextColor(BLUE);
        float scale = text.getResources().getDisplayMetrics().density;
        // The shadow radius is 3 density-independent pixels, for example 6 px at density 2.
        text.setShadowLayer(3f * scale, 0f, 0f, 0xb03385ff);
        text.setTypeface(AppTypography.font(text.getContext(), true));
    }
}
