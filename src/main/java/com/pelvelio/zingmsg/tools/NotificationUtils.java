/*
 * Creates the sounding and silent channels when constructed on API 26 and up, then builds
 * notifications from the given title, text and icon plus whatever the setters stored. build picks
 * the channel and priority from isSound, so the notification from getSilenceChannelNotification
 * always goes out quiet, and sendNotification posts an alert under an id the caller chooses.
 */
package com.pelvelio.zingmsg.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.service.ServiceConstants;

/**
 * Builds and posts the alert service's notifications: alerts on a channel with sound, and the
 * foreground notification (and alerts that must stay quiet) on a silent channel. The chained
 * setters apply to every notification built afterwards.
 */
public class NotificationUtils extends ContextWrapper {
    public static final String ALERT_CHANNEL_ID = "zingmsg_alert";
    public static final String SILENCE_CHANNEL_ID = "zingmsg_silence";

    private final NotificationManager manager;
    /**
     * For example, setOngoing(true) for the foreground notification also makes later alerts from
     * the same instance ongoing.
     */
    private boolean ongoing;
    private PendingIntent contentIntent;
    private CharSequence ticker;
    private Uri sound;
    private int priority = Notification.PRIORITY_DEFAULT;

    public NotificationUtils(Context base) {
        super(base);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; older versions take their sound and priority from the
        // builder alone.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel alert = new NotificationChannel(ALERT_CHANNEL_ID,
                    ServiceConstants.NEW_MSG_ALERT, NotificationManager.IMPORTANCE_DEFAULT);
            alert.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            NotificationChannel silence = new NotificationChannel(SILENCE_CHANNEL_ID,
                    ServiceConstants.BACK_GROUND_SERVICE, NotificationManager.IMPORTANCE_LOW);
            silence.setSound(null, null);
            // Creating a channel whose id already exists does not change its sound, so these
            // settings take effect only the first time.
            manager.createNotificationChannel(alert);
            manager.createNotificationChannel(silence);
        }
    }

    public NotificationUtils setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    public NotificationUtils setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public NotificationUtils setTicker(CharSequence ticker) {
        this.ticker = ticker;
        return this;
    }

    public NotificationUtils setSound(Uri sound) {
        this.sound = sound;
        return this;
    }

    public NotificationUtils setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The notification a foreground service shows: on the silent channel, no sound.
     */
    public Notification getSilenceChannelNotification() {
        return build(getString(R.string.app_name), ServiceConstants.BACK_GROUND_SERVICE,
                R.mipmap.ic_launcher, false);
    }

    public void sendNotification(int id, String title, String content, int icon, boolean isSound) {
        // Posting with an id already in use replaces that notification instead of adding another.
        manager.notify(id, build(title, content, icon, isSound));
    }

    private Notification build(String title, String content, int icon, boolean isSound) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, isSound ? ALERT_CHANNEL_ID : SILENCE_CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setPriority(isSound ? priority : Notification.PRIORITY_LOW);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (ticker != null) {
            builder.setTicker(ticker);
        }
        // The stored sound is used only for sounding notifications, and on API 26 and up the
        // channel's sound is played instead of the builder's.
        if (isSound && sound != null) {
            builder.setSound(sound);
        }
        return builder.build();
    }
}
