package org.dralara.app;

/**
 * Readiness messages that only appear in rare states (damaged or full readiness storage, a changed
 * readiness authority). The lab lists them so they can be edited without provoking those states.
 */
final class ReadinessLabSamples243 {
    static final String[] COPIES = {
            "سوابق آمادگی معتبر یا کامل نیست؛ داده‌ها حفظ شدند.",
            "ظرفیت آمادگی پر شده است؛ سوابق قبلی حذف نشدند.",
            "ظرفیت شماره انتخاب آمادگی پر شده است؛ سوابق حفظ شدند.",
            "مرجع آمادگی تغییر کرده است؛ سوابق پیشین حفظ شدند."
    };

    private ReadinessLabSamples243() {}
}
