/*
 * Builds a readable explanation of which group prerequisites are still unmet for the current stage
 * number. Each check adds a paragraph only when current has reached its threshold and a group
 * count is below capacity: members from stage 2, invites from 3 and pledges from 4. From stage 5 a
 * closing paragraph is always added. A null group returns a fixed instruction instead, and when no
 * paragraph was added a single fallback sentence is chosen by stage.
 */
package org.dralara.app;

final class StagePrerequisites {
    /**
     * Negative counts print as "0", so -3 gives "0".
     */
    static String n(int number) {
        return Integer.toString(Math.max(0, number));
    }

    static String explanation(Ledger.Group group, int current) {
        if (group == null) {
            return "ابتدا ظرفیت گروه شخصی خود را انتخاب و ساخت گروه را تأیید کنید؛ سپس همراهان را دعوت کنید.";
        }
        StringBuilder text = new StringBuilder();
        // Remaining members is capacity minus current size, so capacity 5 with 3 members prints 3,
        // 5 and 2. A size at or above capacity fails the check, so the difference is never
        // negative here.
        if (current >= 2 && group.members.size() < group.capacity) {
            text.append("ابتدا گروه فعلی را تکمیل کنید. اکنون ")
                    .append(n(group.members.size())).append(" نفر از ")
                    .append(n(group.capacity)).append(" نفر عضو هستند و ")
                    .append(n(group.capacity - group.members.size()))
                    .append(" همراه دیگر لازم است. به قدم اول برگردید و دکمهٔ دعوت همراه را بزنید. لینک دعوت را برای همراهان بفرستید؛ با ورود آن‌ها به همین گروه، شمارنده بیشتر می‌شود.\n\n");
        }
        if (current >= 3 && group.invites.size() < group.capacity) {
            text.append("در مرحلهٔ دوم، هر عضو باید یک نفر جدید را دعوت کند تا آن فرد گروه شخصی خودش را بسازد؛ این دعوت برای عضویت در گروه فعلی نیست. اکنون ")
                    .append(n(group.invites.size())).append(" دعوت موفق از ")
                    .append(n(group.capacity)).append(" دعوت ثبت شده است. شماره‌های ناتمام را در کادر اعضا بررسی کنید و دعوت‌های باقی‌مانده را کامل کنید.\n\n");
        }
        if (current >= 4 && group.pledges.size() < group.capacity) {
            text.append("در مرحلهٔ سوم، همهٔ اعضا باید پاسخ مالی بدهند: مبلغ نیت همراهی را ثبت کنند یا «تمایل به کمک مالی ندارم» را انتخاب کنند. اکنون ")
                    .append(n(group.pledges.size())).append(" پاسخ از ")
                    .append(n(group.capacity)).append(" پاسخ ثبت شده است؛ ثبت پاسخ با پرداخت واقعی متفاوت است.\n\n");
        }
        // Stage 5 and above adds this paragraph regardless of the counts, so the fallback below
        // can only run for stages under 5.
        if (current >= 5) {
            text.append("وقتی گروه کامل شد، دعوت سرگروه همهٔ اعضا موفق شد و همه پاسخ نیت پشتیبانی خود را ثبت کردند، قدم چهارم «آمادهٔ حرکت» فعال می‌شود. در آنجا اطلاعات فوری را دنبال می‌کنید و می‌توانید برنامه یا برگهٔ فراخوان را برای دیگران بفرستید.");
        }
        if (text.length() == 0) {
            // Stage 2 and stage 3 get their own sentences; every other stage, including 4 and
            // anything below 2, gets the last one.
            text.append(current == 2
                    ? "با تکمیل ظرفیت گروه، مرحلهٔ دعوت شخص جدید باز می‌شود."
                    : current == 3
                    ? "دعوت موفق همهٔ اعضا باید ثبت شود تا ثبت نیت مالی باز شود."
                    : "پس از ثبت پاسخ مالی همهٔ اعضا، اطلاعات فوری باز می‌شود.");
        }
        // Trimming drops the blank-line separator left after the last appended paragraph.
        return text.toString().trim();
    }
}
