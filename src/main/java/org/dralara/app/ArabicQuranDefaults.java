/*
 * Supplies Arabic fallback texts for Quran stages 1, 2, 3 and 5. meaning returns a fixed Arabic
 * passage per stage, and defaultForSource maps a source string from QuranVerses to the matching
 * verse or meaning default.
 */
package org.dralara.app;

final class ArabicQuranDefaults {
    static final String NAME = "التفسير الميسر — مجمع الملك فهد لطباعة المصحف الشريف";

    private ArabicQuranDefaults() {
    }

    /**
     * Stages other than 1, 2, 3 and 5, including 4, yield empty text; each passage begins with a
     * bracketed number that is part of the returned text.
     */
    static String meaning(int stage) {
        switch (stage) {
            case 1:
                return "[103] وتمسَّكوا جميعاً بكتاب ربكم وهدي نبيكم، ولا تفعلوا ما يؤدي إلى فرقتكم. واذكروا نعمة جليلة أنعم الله بها عليكم: إذ كنتم -أيها المؤمنون- قبل الإسلام أعداء، فجمع الله قلوبكم على محبته ومحبة رسوله، وألقى في قلوبكم محبة بعضكم لبعض، فأصبحتم بفضله إخواناً متحابّين، وكنتم على حافَة نار جهنم، فهداكم الله بالإسلام ونجَّاكم من النار. وكما بَيَّن الله لكم معالم الإيمان الصحيح فكذلك يبيِّن لكم كل ما فيه صلاحكم؛ لتهتدوا إلى سبيل الرشاد، وتسلكوها، فلا تضلوا عنها.";
            case 2:
                return "[190] وقاتلوا -أيها المؤمنون- لنصرة دين الله الذين يقاتلونكم، ولا ترتكبوا المناهي من المُثْلة، والغُلول، وقَتْلِ من لا يحلُّ قتله من النساء والصبيان والشيوخ، ومَنْ في حكمهم. إن الله لا يحب الذين يجاوزون حدوده، فيستحلون ما حرَّم الله ورسوله -صلى الله عليه وسلم-.";
            case 3:
                return "[7] يا أيها الذين صدَّقوا الله ورسوله وعملوا بشرعه، إن تنصروا دين الله بالجهاد في سبيله، والحكم بكتابه، وامتثال أوامره، واجتناب نواهيه، ينصركم الله على أعدائكم، ويثبت أقدامكم عند القتال.";
            case 5:
                return "[39] كان المسلمون في أول أمرهم ممنوعين من قتال الكفار، مأمورين بالصبر على أذاهم، فلما بلغ أذى المشركين مداه، وخرج النبي -صلى الله عليه وسلم- من «مكة» مهاجراً إلى «المدينة»، وأصبح للإسلام قوة أَذِنَ الله للمسلمين في القتال؛ بسبب ما وقع عليهم من الظلم والعدوان، وإن الله تعالى قادر على نصرهم وإذلال عدوِّهم.";
            default:
                return "";
        }
    }

    /**
     * Checks stages in the order 1, 2, 3, 5 and, within each stage, tests the verse source before
     * the meaning source, returning the first hit; a source matching none gives empty text.
     */
    static String defaultForSource(String source) {
        int[] stages = {1, 2, 3, 5};
        for (int stage : stages) {
            if (QuranVerses.sourceForStage(stage).equals(source)) return QuranVerses.initial(stage);
            if (QuranVerses.meaningSourceForStage(stage).equals(source)) return meaning(stage);
        }
        return "";
    }
}
