/*
 * Builds the urgent-news notification for a charity announcement. ReadinessAccess241 decides
 * whether access is allowed and supplies the message actually shown. That message feeds the title,
 * the text, the three custom layouts and the category. When access is not allowed, a single action
 * firing the same tap intent is added.
 */
package org.dralara.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

final class UrgentNotification {
    /**
     * large selects the expanded layout used for the big view; the collapsed and heads-up views
     * use the compact one.
     */
    static RemoteViews content(Context c, CharityAnnouncements.Message m, boolean large) {
        RemoteViews v = new RemoteViews(c.getPackageName(),
                large ? R.layout.urgent_notification_expanded : R.layout.urgent_notification);
        v.setTextViewText(R.id.urgent_title, ArabicText.trustedText(m.title));
        v.setTextViewText(R.id.urgent_text, ArabicText.trustedText(m.text));
        v.setContentDescription(R.id.urgent_pulse, ArabicText.text("علامت تعجب قرمز؛ اخبار فوری"));
        return v;
    }

    static Notification build(Context c, String channel, CharityAnnouncements.Message m, PendingIntent tap) {
        boolean allowed = ReadinessAccess241.allowed(c);
        CharityAnnouncements.Message shown = ReadinessAccess241.notification(c, m, !allowed);
        Drawable d = c.getDrawable(R.drawable.urgent_red_bright);
        // The bright drawable is rendered into a 96 by 96 pixel bitmap that serves as the large
        // icon.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 96, 96); d.draw(new Canvas(b));
        // setOnlyAlertOnce keeps updates to an already posted notification silent, and private
        // visibility hides its content on a secure lock screen. The category is alarm only when
        // the shown message has alert set.
        Notification.Builder n = new Notification.Builder(c, channel)
                .setSmallIcon(R.drawable.urgent_status).setLargeIcon(b)
                .setContentTitle(ArabicText.trustedText(shown.title))
                .setContentText(ArabicText.trustedText(shown.text))
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(content(c, shown, false))
                .setCustomBigContentView(content(c, shown, true))
                .setCustomHeadsUpContentView(content(c, shown, false))
                .setContentIntent(tap).setAutoCancel(true).setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX).setColor(0xFFF52F49)
                .setCategory(shown.alert ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // The label passes through UiTextUpdates.resolve, so a verified interface patch for that
        // source text can replace it.
        if (!allowed) n.addAction(new Notification.Action.Builder(null,
                UiTextUpdates.resolve(c, "می\u200cپیوندم"), tap).build());
        return n.build();
    }
}
