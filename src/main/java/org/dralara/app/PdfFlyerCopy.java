/*
 * Lists every editable text field of the two-sided flyer with its page, default text and font size
 * limits, and reads the published values back. Texts come from UiTextUpdates patches keyed by the
 * prefixed field id, falling back to the bundled default, and sizes come from UiFontUpdates,
 * falling back to the field's default size. snapshot gathers all fields into an immutable Snapshot
 * that the PDF writer and its layout check read, and with derives edited copies.
 */
package org.dralara.app;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogue of the editable texts of the A5 flyer. Each field is published as an ordinary UI text
 * under "@pdf-flyer-v1:" + id, and its size under the matching font control.
 */
final class PdfFlyerCopy {
    static final String PREFIX = "@pdf-flyer-v1:";

    static final class Field {
        /**
         * id also selects the layout box and style in PublicInvitationPdf, so it must keep the
         * "header.", "front." or "back." prefix and the stepN.text, stepN.number, title, intro and
         * footer forms; maxChars caps text length there and defaultSize applies when no size is
         * published.
         */
        final String id, label, defaultText;
        /** 0 front (citizens), 1 back (programmers), -1 shared by both sides. */
        final int page, defaultSize, minSize, maxSize, maxChars;
        Field(String id, int page, String label, String defaultText, int defaultSize, int minSize, int maxSize,
              int maxChars) {
            this.id = id; this.page = page; this.label = label; this.defaultText = defaultText;
            this.defaultSize = defaultSize; this.minSize = minSize; this.maxSize = maxSize; this.maxChars = maxChars;
        }
    }

    /** Immutable texts and sizes (sp, printed as pt) of every field. */
    static final class Snapshot {
        private final Map<String, String> texts;
        private final Map<String, Integer> sizes;
        private Snapshot(Map<String, String> texts, Map<String, Integer> sizes) {
            // The maps are wrapped read-only and with always copies them first, so an existing
            // Snapshot never changes.
            this.texts = Collections.unmodifiableMap(texts); this.sizes = Collections.unmodifiableMap(sizes);
        }
        /**
         * The id must be a catalogue field and text non-null, otherwise it throws; sizeSp is
         * stored as given.
         */
        Snapshot with(String id, String text, int sizeSp) {
            if (field(id) == null || text == null) throw new IllegalArgumentException("Unknown flyer field");
            Map<String, String> t = new LinkedHashMap<>(texts); Map<String, Integer> s = new LinkedHashMap<>(sizes);
            t.put(id, text); s.put(id, sizeSp);
            return new Snapshot(t, s);
        }
        String text(String id) { return texts.get(id); }
        /**
         * A field with no size entry reads as 0, which checkLayout treats as incomplete copy.
         */
        int size(String id) { Integer v = sizes.get(id); return v == null ? 0 : v; }
    }

    /**
     * This order is the order in which checkLayout measures and the PDF draws the fields; page -1
     * fields appear on both sides.
     */
    private static final List<Field> FIELDS = Collections.unmodifiableList(Arrays.asList(
            new Field("header.name", -1, "نام برنامه (بالای هر دو رو)", "زنجیرهٔ اتحاد", 18, 12, 26, 40),
            new Field("header.date", -1, "تاریخ برگه", "تاریخ دریافت: {تاریخ}", 10, 8, 14, 60),
            new Field("front.title", 0, "عنوان روی برگه", "مأموریت شهروندی", 22, 14, 30, 60),
            new Field("front.intro", 0, "مقدمهٔ روی برگه",
                    "با یک گوشی و چند دقیقه وقت، شما هم حلقه‌ای از این زنجیره می‌شوید.", 12, 9, 18, 300),
            new Field("front.step1.number", 0, "شمارهٔ قدم ۱ روی برگه", "۱", 14, 10, 20, 4),
            new Field("front.step1.text", 0, "قدم ۱ روی برگه",
                    "کد پایین برگه را با دوربین گوشی بخوانید و برنامه را نصب کنید.", 11, 8, 16, 200),
            new Field("front.step2.number", 0, "شمارهٔ قدم ۲ روی برگه", "۲", 14, 10, 20, 4),
            new Field("front.step2.text", 0, "قدم ۲ روی برگه",
                    "با دعوت یک آشنا به گروه بپیوندید یا گروه تازه‌ای بسازید.", 11, 8, 16, 200),
            new Field("front.step3.number", 0, "شمارهٔ قدم ۳ روی برگه", "۳", 14, 10, 20, 4),
            new Field("front.step3.text", 0, "قدم ۳ روی برگه",
                    "برنامه یا همین برگه را برای دوستان و همسایگان بفرستید.", 11, 8, 16, 200),
            new Field("front.step4.number", 0, "شمارهٔ قدم ۴ روی برگه", "۴", 14, 10, 20, 4),
            new Field("front.step4.text", 0, "قدم ۴ روی برگه",
                    "اخبار گروه را دنبال کنید و برای روز حرکت آماده بمانید.", 11, 8, 16, 200),
            new Field("front.footer", 0, "عنوان کد نصب روی برگه", "برای نصب، این کد را بخوانید", 12, 9, 16, 80),
            new Field("back.title", 1, "عنوان پشت برگه", "مأموریت برنامه‌نویسان", 22, 14, 30, 60),
            new Field("back.intro", 1, "مقدمهٔ پشت برگه",
                    "اگر برنامه‌نویس یا مدیر سرور هستید، مسیر رسیدن برنامه به مردم را شما باز نگه می‌دارید.", 12, 9, 18, 300),
            new Field("back.step1.number", 1, "شمارهٔ قدم ۱ پشت برگه", "۱", 14, 10, 20, 4),
            new Field("back.step1.text", 1, "قدم ۱ پشت برگه",
                    "بستهٔ میزبانی را از داخل برنامه دریافت کنید.", 11, 8, 16, 200),
            new Field("back.step2.number", 1, "شمارهٔ قدم ۲ پشت برگه", "۲", 14, 10, 20, 4),
            new Field("back.step2.text", 1, "قدم ۲ پشت برگه",
                    "آن را روی یک میزبان وب با HTTPS بارگذاری کنید.", 11, 8, 16, 200),
            new Field("back.step3.number", 1, "شمارهٔ قدم ۳ پشت برگه", "۳", 14, 10, 20, 4),
            new Field("back.step3.text", 1, "قدم ۳ پشت برگه",
                    "نشانی میزبان را در برنامه ثبت کنید تا گوشی‌ها از آن استفاده کنند.", 11, 8, 16, 200),
            new Field("back.step4.number", 1, "شمارهٔ قدم ۴ پشت برگه", "۴", 14, 10, 20, 4),
            new Field("back.step4.text", 1, "قدم ۴ پشت برگه",
                    "میزبان را روشن نگه دارید و نشانی آن را به برنامه‌نویسان دیگر بدهید.", 11, 8, 16, 200),
            new Field("back.footer", 1, "عنوان کد نصب پشت برگه", "برنامه را از این نشانی دریافت کنید", 12, 9, 16, 80)));

    private PdfFlyerCopy() {}

    static List<Field> fields() { return FIELDS; }

    private static Field field(String id) {
        // Linear search over the fixed list; an unknown id gives null.
        for (Field f : FIELDS) if (f.id.equals(id)) return f;
        return null;
    }

    /** Accepts the plain key and its Arabic text form; null when the source is no flyer field. */
    static Field bySource(String source) {
        // The source is canonicalised first so both accepted forms reach one key; a null key, a
        // key without the prefix, or an unknown id after it all give null.
        String key = ArControl.canonical(source);
        return key != null && key.startsWith(PREFIX) ? field(key.substring(PREFIX.length())) : null;
    }

    static String source(String id) { return PREFIX + id; }

    /** The published text, else the bundled original default (as the Arabic editor shows it). */
    static String text(Context context, String id) {
        // The patch map is keyed by UiTextUpdates.key of the ArControl.source form of the field's
        // source key; a published patch wins over the default.
        UiTextUpdates.Patch patch = UiTextUpdates.current(context)
                .get(UiTextUpdates.key(ArControl.source(source(id))));
        return patch != null ? patch.value : ArabicTextLaboratory.defaultValue(source(id));
    }

    static int fontSize(Context context, String id) {
        Field f = field(id);
        // A size of 0 from UiFontUpdates means nothing is published, so the field default applies;
        // e.g. front.title with no published size gives 22.
        int size = UiFontUpdates.size(context, source(id));
        return size == 0 ? f.defaultSize : size;
    }

    static Snapshot snapshot(Context context) {
        // The Arabic catalogue is initialised before any field text is looked up.
        ArabicCatalog.initialize(context);
        // Starting from defaults gives every field an entry; each is then replaced by its
        // published text and size.
        Snapshot s = defaults();
        for (Field f : FIELDS) s = s.with(f.id, text(context, f.id), fontSize(context, f.id));
        return s;
    }

    static Snapshot defaults() {
        Map<String, String> texts = new LinkedHashMap<>(); Map<String, Integer> sizes = new LinkedHashMap<>();
        // Texts pass through ArabicCatalog.originalDefault, while sizes are the plain field
        // defaults.
        for (Field f : FIELDS) { texts.put(f.id, ArabicCatalog.originalDefault(f.defaultText)); sizes.put(f.id, f.defaultSize); }
        return new Snapshot(texts, sizes);
    }
}
