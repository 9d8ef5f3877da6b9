/*
 * Decides whether announcement notifications can reach the user with sound. It checks app-level
 * permission and enablement, then the notification channels in a fixed order, then the device's
 * ringer mode, notification volume and do-not-disturb filter. The small static decision methods
 * hold the rules on plain values, and the context-based methods read system services and feed
 * those values in. enabled() combines the three checks.
 */
package org.dralara.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

/** Checks whether announcement notifications can be delivered audibly. */
public final class NotificationAccess {
    public static final String EXPLANATION =
            "برای ادامهٔ مراحل، اعلان‌های فوری و آژیر را فعال کنید. بدون این دسترسی‌ها ادامهٔ کار بسته است."
            + " صدای اعلان را روشن و حالت بی‌صدا و مزاحم نشوید را خاموش کنید.";

    private NotificationAccess() {
    }

    /**
     * An alert tier passes only if its channel exists, has at least high importance, has a sound
     * and is not blocked; for example, a default-importance channel with a sound still fails.
     */
    static boolean alertDecision(boolean exists, int importance, boolean hasSound, boolean blocked) {
        return exists && importance >= NotificationManager.IMPORTANCE_HIGH
                && hasSound && !blocked;
    }

    static boolean channelDecision(boolean exists, int importance, boolean blocked) {
        // A missing channel passes here, unlike in alertDecision; an existing one fails when its
        // importance is none or it is blocked.
        return !exists || (importance != NotificationManager.IMPORTANCE_NONE && !blocked);
    }

    static boolean decision(boolean appEnabled, boolean channelsReady, boolean fullChannelReady,
                            boolean soundReady) {
        // True only when all four readiness flags are true.
        return appEnabled && channelsReady && fullChannelReady && soundReady;
    }

    static boolean soundDecision(int ringerMode, int notificationVolume, int interruptionFilter) {
        // Sound counts as ready only in normal ringer mode with a notification volume above 0 and
        // the interruption filter letting everything through; vibrate or silent mode, volume 0, or
        // any do-not-disturb filter fails.
        return ringerMode == AudioManager.RINGER_MODE_NORMAL && notificationVolume > 0
                && interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    private static boolean channelEnabled(NotificationManager manager, String id) {
        NotificationChannel channel = manager.getNotificationChannel(id);
        if (channel == null) return true;
        boolean blocked = false;
        // Group blocking is read only from API 28, where NotificationChannelGroup.isBlocked
        // exists; on older versions only the channel's importance counts.
        if (Build.VERSION.SDK_INT >= 28 && channel.getGroup() != null) {
            NotificationChannelGroup group = manager
                    .getNotificationChannelGroup(channel.getGroup());
            blocked = group != null && group.isBlocked();
        }
        return channelDecision(true, channel.getImportance(), blocked);
    }

    static boolean appEnabled(Context context) {
        if (context == null) return false;
        try {
            // The POST_NOTIFICATIONS runtime permission exists from API 33; earlier versions skip
            // it and rely on areNotificationsEnabled alone.
            boolean permitted = Build.VERSION.SDK_INT < 33
                    || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            return permitted && ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Returns the first channel that blocks delivery: the passive and invitation channels, then the five alert tiers; null when none does. */
    static String blockingChannel(Context context) {
        // Channels are ensured first, since a missing alert-tier channel below counts as blocking.
        CharityAnnouncements.ensureChannels(context);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager a fixed alert channel id is returned, so callers still
        // see a blocker instead of null.
        if (manager == null) return "charity-announcements-alert-v2-3";
        for (String id : new String[]{"charity-announcements",
                "invitation-obligations"}) {
            if (!channelEnabled(manager, id)) return id;
        }
        for (int tier = 1; tier <= 5; tier++) {
            String id = CharityAnnouncements.alertChannel(tier);
            // Each tier must pass alertDecision, and the inverted channelEnabled result is passed
            // in as its blocked flag, so a blocked group or none importance also fails the tier.
            NotificationChannel channel = manager.getNotificationChannel(id);
            boolean ready = alertDecision(channel != null,
                    channel == null ? NotificationManager.IMPORTANCE_NONE
                            : channel.getImportance(),
                    channel != null && channel.getSound() != null,
                    !channelEnabled(manager, id));
            if (!ready) return id;
        }
        return null;
    }

    static boolean soundReady(Context context) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            return audio != null && manager != null && soundDecision(audio.getRingerMode(),
                    audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                    manager.getCurrentInterruptionFilter());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean enabled(Context context) {
        try {
            // Checks short-circuit in order: app permission first, then channels, then device
            // sound.
            return context != null && appEnabled(context)
                    && blockingChannel(context) == null && soundReady(context);
        } catch (RuntimeException ignored) {
            // Fails closed when a system service throws.
            return false;
        }
    }
}
