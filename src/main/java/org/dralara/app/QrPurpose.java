/*
 * Each constant pairs a fixed title and explanation with its own invitation wording, and the share
 * methods turn a link into a message for that purpose. shareHtml builds a right-to-left HTML block
 * with the link as an anchor, shareStyled parses that block into styled text, and shareText gives
 * a plain-text version ending with the link.
 */
package org.dralara.app;

import android.text.Html;

enum QrPurpose {
    PAPER("QR ورود از برگه خیریه", "پس از نصب برنامه، این کد را برای انتخاب ظرفیت و ساخت گروه خودتان اسکن کنید. این کد ثابت و قابل استفاده برای افراد متعدد است؛ کد فعلی لینک دانلود برنامه نیست."),
    GROUP("QR تکمیل گروه", "این کد را آزادانه ارسال و بازفرستاده کنید. افراد تازه وارد همین گروه می\u200cشوند تا ظرفیت تکمیل شود؛ ارسال یا اسکن، کد را مصرف نمی\u200cکند."),
    PERSONAL("دعوت یک نفر", "این لینک را برای یک نفر تازه بفرستید تا برنامه را نصب کند و به جمع همراهان بپیوندد.");

    final String title;
    final String explanation;

    QrPurpose(String title, String explanation) {
        this.title = title;
        this.explanation = explanation;
    }

    CharSequence shareStyled(String link) {
        return Html.fromHtml(shareHtml(link), Html.FROM_HTML_MODE_LEGACY);
    }

    String shareHtml(String link) {
        // PAPER takes the last branch of each choice here, so a new constant would also get the
        // PAPER wording unless it is added to these tests.
        String headline = this == GROUP ? "شما برای عضویت در گروه زنجیره\u0654 اتحاد دعوت شده\u200cاید." : this == PERSONAL ? "شما به جمع همراهان میرزای حرم دعوت شده\u200cاید." : "دعوت به زنجیره\u0654 اتحاد";
        String action = this == GROUP ? "برای نصب و عضویت در همین گروه این لینک را لمس کنید" : this == PERSONAL ? "برای نصب برنامه و ورود با همین دعوت، این لینک را لمس کنید" : "دریافت برنامه و ادامه\u0654 دعوت";
        // Only the link is escaped, because it is the one caller-supplied value and it sits inside
        // the href attribute; headline and action are fixed strings.
        return "<div dir=\"rtl\"><p>" + ArabicText.text(headline) + "</p>" +
                "<p><a href=\"" + Html.escapeHtml(link) + "\">" + ArabicText.text(action) + "</a></p></div>";
    }

    String shareText(String link) {
        if (this == GROUP) {
            return ArabicText.text("شما برای عضویت در گروه زنجیره\u0654 اتحاد دعوت شده\u200cاید.\nبرای نصب برنامه و پیوستن به همین گروه، لینک زیر را لمس کنید:\n") + link;
        }
        if (this == PERSONAL) {
            return ArabicText.text("شما به جمع همراهان میرزای حرم دعوت شده\u200cاید.\nبرای نصب برنامه و ورود با همین دعوت، لینک زیر را لمس کنید:\n") + link;
        }
        // In every branch the link is appended outside ArabicText.text, so the URL is not passed
        // through it; PAPER, the only constant reaching here, leads with its title.
        return ArabicText.text(title) +
                ArabicText.text("\nبرنامه را از لینک زیر دریافت کنید و ادامه\u0654 دعوت را بزنید:\n") + link;
    }
}
