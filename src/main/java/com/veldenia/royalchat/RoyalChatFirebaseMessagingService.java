/*
 * Turns incoming Firebase Cloud Messaging messages into high-priority notifications and keeps the
 * device subscribed to a broadcast topic. onMessageReceived resolves the title, body and target
 * URL through firstNonBlank and passes them to showMatchNotification. That method creates the
 * channel, wakes the screen briefly, picks either the TV player or a view intent for the URL, and
 * posts the notification. onNewToken saves the fresh token and topic in private preferences before
 * subscribing. The channel id in createChannels must match the one given to the NotificationCompat
 * builder; on Android 8+ a notification sent to a channel that does not exist is not shown.
 */
package com.veldenia.royalchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RoyalChatFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Returns the first argument that is non-null and not only whitespace, trimmed. For example,
     * (null, "  ", " News ") gives "News". It returns an empty string when every argument is
     * blank, so callers pass a literal as the last value.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && value.trim().length() > 0) return value.trim();
        }
        return "";
    }

    private void createChannels() {
        // Notification channels exist only from API 26. On older versions the sound and priority
        // set on the builder in showMatchNotification apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // Creating a channel that already exists only updates its name and description.
        // Importance, sound, lights and vibration are fixed once the channel is created, so
        // changing them needs a new id here and in showMatchNotification.
        NotificationChannel match = new NotificationChannel(
            "royalchat_match_alerts_v21",
            "RoyalChat",
            NotificationManager.IMPORTANCE_HIGH
        );
        match.setDescription("تنبيهات RoyalChat");
        match.setSound(soundUri, audioAttributes);
        match.enableLights(true);
        match.setLightColor(Color.rgb(245, 158, 11));
        match.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds: no delay, 500 ms buzz, 200
        // ms pause, 500 ms buzz.
        match.setVibrationPattern(new long[]{0, 500, 200, 500});
        match.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(match);
    }

    private void showMatchNotification(String title, String body, String clickUrl) {
        // Runs on every message so the channel exists before notify is called; creating it again
        // has no further effect.
        createChannels();
        acquireWakeLockBriefly();

        Intent openIntent;
        // URLs containing /open-tv or starting with the app's tv scheme open the player screen
        // directly. Any other URL becomes an ACTION_VIEW intent limited to this app's package, so
        // it can only resolve to one of this app's activities.
        if (clickUrl != null && (clickUrl.contains("/open-tv") || clickUrl.startsWith("royalchat://tv"))) {
            openIntent = TvPlayerActivity.createIntent(this);
        } else {
            openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
            openIntent.setPackage(getPackageName());
        }
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the current time truncated to int, so each PendingIntent is distinct
        // and FLAG_UPDATE_CURRENT does not overwrite the target of an earlier notification that is
        // still shown. FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            (int) System.currentTimeMillis(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Sound and priority set here take effect on devices before API 26; on newer devices the
        // channel's settings are used.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "royalchat_match_alerts_v21")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setSound(alarm)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(Color.rgb(245, 158, 11))
            .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // A time-based id gives each message its own notification instead of replacing the
            // previous one. Two messages in the same millisecond would share an id, and the second
            // would replace the first.
            manager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    /**
     * Turns the screen on for up to 5000 ms so the alert is visible on a sleeping device; a timed
     * acquire releases itself. Any exception, such as a missing wake-lock permission, is swallowed
     * so the notification is still posted.
     */
    private void acquireWakeLockBriefly() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            PowerManager.WakeLock lock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "RoyalChat:MatchAlertWakeLock"
            );
            lock.acquire(5000);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();

        // Lookup order: data keys, then getNotification(), then a fixed default, so title, body and url are
        // never empty.
        String title = firstNonBlank(
            data.get("title"),
            data.get("notification_title"),
            data.get("headline"),
            message.getNotification() != null ? message.getNotification().getTitle() : null,
            "RoyalChat TV"
        );

        String body = firstNonBlank(
            data.get("body"),
            data.get("message"),
            data.get("notification_body"),
            message.getNotification() != null ? message.getNotification().getBody() : null,
            "اضغط لمشاهدة البث المباشر"
        );

        // Unlike title and body, the URL does not read the notification payload. The default
        // contains neither /open-tv nor the tv scheme, so it takes the ACTION_VIEW branch.
        String url = firstNonBlank(
            data.get("url"),
            data.get("link"),
            data.get("click_action"),
            "https://tv-service.example/tv"
        );

        showMatchNotification(title, body, url);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // apply() writes asynchronously. The topic name stored here must match the one passed to
        // subscribeToTopic() below.
        getSharedPreferences("royalchat_fcm", MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .putString("topic", "royalchat_all")
            .putLong("updatedAt", System.currentTimeMillis())
            .apply();
        // Subscription is repeated on every token refresh. A failure is only printed and is not
        // retried here.
        FirebaseMessaging.getInstance()
            .subscribeToTopic("royalchat_all")
            .addOnFailureListener(Throwable::printStackTrace);
    }
}
