/*
 * Holds the app's fixed UI text templates, whose placeholders are names wrapped in braces,
 * together with a registry of them and helpers that work with them. Callers pair placeholder names
 * with values through values and pass the map to format to fill a template. validate checks an
 * edited replacement for a registered template so that format can still fill every placeholder,
 * and known decides which texts get that check.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UiTextTemplates {
    /**
     * Placeholders are written as {name}; format looks them up by the name alone, without the
     * braces.
     */
    static final String PDF_WAIT = "مأموریت انجام شد؛ دریافت برگهٔ تازه تا {زمان دریافت} دیگر باز می‌شود."
            + "\nدسترسی به فایل‌های قبلی باز است.";
    static final String SAVED_PDF = "{نام فایل}\n{زمان ذخیره}";
    static final String PRINT_COOLDOWN = "مأموریت انجام شد.\nزمان دریافت دوباره: {زمان}"
            + "\nمشاهده، اشتراک و چاپ فایل قبلی همیشه باز است.";
    static final String COOLDOWN = "مأموریت انجام شد.\nزمان دریافت دوباره: {زمان}";

    static final String LOCK_MEMBERS = "این قدم هنوز فعال نشده است.\nاول گروه خودتان را کامل کنید؛ هنوز"
            + " {باقیمانده} همراه دیگر لازم است.";
    static final String LOCK_INVITES = "این قدم هنوز فعال نشده است.\nاول دعوت سرگروه همهٔ اعضا باید موفق"
            + " شود؛ {دعوت} از {ظرفیت} دعوت ثبت شده است.";

    static final String NEXT_MEMBERS = "اول گروهتان را کامل کنید؛ هنوز {باقیمانده} نفر مانده";
    static final String NEXT_INVITES = "دعوت سرگروه را کامل کنید؛ {باقیمانده} دعوت مانده";
    static final String NEXT_PLEDGES = "اول مبلغ همراهی را اعلام کنید؛ {باقیمانده} پاسخ مانده";

    static final String STEP = "قدم {قدم} از ۴ · {وضعیت}";
    static final String STEP_LOCKED = "قدم {قدم} از ۴ · نگاهی به قدم بعدی";
    static final String STEP_CURRENT = "قدم {قدم} از ۴ · الان اینجایید";
    static final String STEP_DONE = "قدم {قدم} از ۴ · انجام شده";

    static final String MARKER = "{شماره مرحله}";
    static final String GROUP_SPACE = "هنوز {جای خالی} جای خالی دارید";
    static final String GROUP_SEAT = "{شماره جایگاه}";
    static final String GROUP_COUNT = "{اعضا} از {ظرفیت} نفر";
    static final String MEMBERS = "{اعضا} نفر از {ظرفیت} نفر همراه شده‌اند؛ خودتان هم حساب شده‌اید.";
    static final String REMAINING = "{جای خالی}";
    static final String PEOPLE = "{کل همراهان}";
    static final String MONEY = "{مبلغ همراهی}";
    static final String PLEDGE = "{نیت ثبت‌شده}";
    static final String READY = "{آماده‌های حرکت}";
    static final String DOLLAR_TICK = "{درجه دلار}";
    static final String DOLLAR_SELECTED = "$\u202f{مبلغ انتخابی}";
    static final String NEWS_COUNTER = "{شماره خبر} / {تعداد خبر}";

    static final String BT_AGE_SECONDS = "{ثانیه} ثانیه پیش";
    static final String BT_AGE_MINUTES = "{دقیقه} دقیقه پیش";
    static final String BT_AGE_HOURS = "{ساعت} ساعت پیش";
    static final String DOWNLOAD = "دریافت خودکار بستهٔ میزبانی · {درصد}٪";

    static final String BT_RADIO = "بلوتوث: {وضعیت بلوتوث}  ·  ارتباط برنامه: {وضعیت ارتباط}";
    static final String BT_BYTES = "ارسال: {کیلوبایت ارسالی} KB  ·  دریافت: {کیلوبایت دریافتی} KB";
    static final String BT_CONNECTIONS = "{اتصال فعال}";
    static final String BT_EXCHANGES = "{تبادل موفق}";
    static final String BT_SENT = "{بسته ارسالی}";
    static final String BT_RECEIVED = "{بسته دریافتی}";
    static final String BT_LAST = "آخرین تبادل: {زمان تبادل}";
    static final String BT_HINTS =
            "در حال اتصال: {در انتظار}  ·  گوشی شناخته‌شده: {گوشی شناخته‌شده}"
                    + "\nمسیر آمادهٔ انتقال: {مسیر انتقال}  ·  ثبت تازه: {ثبت تازه}";

    /**
     * Membership is by exact string equality, so edited text is recognised only when it matches a
     * template character for character. One entry is a literal with no named constant.
     */
    static final Set<String> SOURCES = new HashSet<>(Arrays.asList(
            PDF_WAIT, SAVED_PDF, PRINT_COOLDOWN, COOLDOWN,
            LOCK_MEMBERS, LOCK_INVITES, NEXT_MEMBERS, NEXT_INVITES, NEXT_PLEDGES,
            STEP, STEP_LOCKED, STEP_CURRENT, STEP_DONE,
            MARKER, GROUP_SPACE, GROUP_SEAT, GROUP_COUNT, MEMBERS, "دعوت موفق شما: {دعوت موفق} نفر",
            REMAINING, PEOPLE, MONEY, PLEDGE, READY,
            DOLLAR_TICK, DOLLAR_SELECTED, NEWS_COUNTER,
            BT_AGE_SECONDS, BT_AGE_MINUTES, BT_AGE_HOURS, DOWNLOAD,
            BT_RADIO, BT_BYTES, BT_CONNECTIONS, BT_EXCHANGES,
            BT_SENT, BT_RECEIVED, BT_LAST, BT_HINTS));

    static boolean known(String source) {
        return SOURCES.contains(source);
    }

    /**
     * Pairs consecutive arguments as key then value; an odd trailing item is dropped. For example,
     * values("a","1","b") gives {a=1}. A repeated key keeps its first position but takes the later
     * value.
     */
    static Map<String, String> values(String... items) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < items.length; i += 2) {
            values.put(items[i], items[i + 1]);
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Replaces every occurrence of each {key} in map insertion order. Placeholders with no
     * matching key stay unchanged. A value that contains a later key's {key} is replaced as well,
     * and a null value makes String.replace throw NullPointerException.
     */
    static String format(String template, Map<String, String> values) {
        String text = template;
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("{" + value.getKey() + "}", value.getValue());
        }
        return text;
    }

    // Each placeholder of a known template must appear exactly once in the edited text.
    static void validate(String template, String text) throws IOException {
        // Texts outside SOURCES are accepted without any check.
        if (!known(template)) {
            return;
        }
        // Matches a brace, one or more non-brace characters and a closing brace. group() returns
        // the whole match including the braces, so indexOf later searches for the literal
        // placeholder.
        Matcher matcher = Pattern.compile("\\{([^{}]+)\\}").matcher(template);
        // A set, so a placeholder that appears twice in the template is checked only once.
        Set<String> placeholders = new HashSet<>();
        while (matcher.find()) {
            placeholders.add(matcher.group());
        }
        for (String placeholder : placeholders) {
            int first = text.indexOf(placeholder);
            // The second search starts just past the first hit. For text "{x} {x}", first is 0 and
            // the search from 3 finds 4, so it throws. Missing placeholders throw too.
            if (first < 0 || text.indexOf(placeholder, first + placeholder.length()) >= 0) {
                throw new IOException("عبارت " + placeholder
                        + " را یک بار نگه دارید؛ عدد واقعی خودکار جای آن نمایش داده می‌شود.");
            }
        }
    }
}
