/*
 * Tests the Firebase messaging service by calling onMessageReceived and onNewToken directly on a
 * service built by Robolectric. Each message must post exactly one new notification. That
 * notification is found by comparing the notification manager's list before and after the message.
 * Its channel, icon and texts are read from the notification itself. Where a tap leads is read
 * from the intent saved in its content PendingIntent, either from the intent's explicit component
 * or by resolving the intent against the manifest. Firebase's provider runs before each test and
 * its instances are cleared after, so each test starts with a new default app.
 */
package com.veldenia.royalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's clock is Robolectric's, which the tests move on between messages
@Config(instrumentedPackages = "com.veldenia.royalchat")
public class MessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RoyalChatFirebaseMessagingService service;

    @Before
    public void setUp() {
        // Android starts Firebase's provider with the app
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // create runs the service's onCreate, so it is ready to receive messages.
        service = Robolectric.buildService(RoyalChatFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Removes the default app that setUp's provider created, so the next setUp can create it
        // again.
        FirebaseApp.clearInstancesForTest();
    }

    /** Hands the message to the service and gives back the notification it posted. */
    private Notification receive(RemoteMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        service.onMessageReceived(message);
        List<Notification> after = shadowOf(manager).getAllNotifications();
        // Earlier notifications stay in the list, so the difference is what this message added.
        after.removeAll(before);
        assertEquals(1, after.size());
        // Notification ids come from the clock: the next message comes later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return after.get(0);
    }

    private static RemoteMessage data(String url) {
        // A data-only message with title, body and url keys. The sender address is only what the
        // builder requires.
        return new RemoteMessage.Builder("match@fcm.googleapis.com")
                .addData("title", "Kick-off").addData("body", "The match starts now").addData("url", url).build();
    }

    private Intent tapOf(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent wraps, so the tap target can be
        // checked without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String screenFor(Intent intent) {
        // A NullPointerException here means no activity in the manifest accepts the intent.
        return context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void dataMessagePostsAMatchAlert() {
        Notification alert = receive(data("https://webapp.example/rooms/5"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting the alert also created its channel.
        assertNotNull(manager.getNotificationChannel("royalchat_match_alerts_v21"));
        assertEquals("royalchat_match_alerts_v21", alert.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, alert.getSmallIcon().getResId());
        assertEquals("Kick-off", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The match starts now", alert.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationPayloadThenDefaultsFillTheTexts() {
        Bundle payload = new Bundle();
        // The gcm.n keys place a notification payload in the message bundle, so the title and body
        // come from it rather than from data keys.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Half-time");
        payload.putString("gcm.n.body", "1 - 0");
        Notification fromPayload = receive(new RemoteMessage(payload));
        assertEquals("Half-time", fromPayload.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 - 0", fromPayload.extras.getString(Notification.EXTRA_TEXT));

        // A message with neither data nor a payload gets the app's default title and text, and a
        // tap that resolves to TVPlayerActivity.
        Notification empty = receive(new RemoteMessage.Builder("match@fcm.googleapis.com").build());
        assertEquals("RoyalChat TV", empty.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("اضغط لمشاهدة البث المباشر", empty.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TVPlayerActivity.class.getName(), screenFor(tapOf(empty)));
    }

    @Test
    public void tapOpensTheLinkedScreen() {
        // Both the open-tv link on the app host and the royalchat scheme link become an explicit
        // TvPlayerActivity intent with the TV action.
        for (String link : new String[]{"https://webapp.example/open-tv", "royalchat://tv/live"}) {
            Intent tap = tapOf(receive(data(link)));
            assertEquals("com.veldenia.royalchat.TV", tap.getAction());
            assertEquals(TvPlayerActivity.class.getName(), tap.getComponent().getClassName());
        }
        // A tv link on the service host with a url parameter resolves through the manifest to
        // TVPlayerActivity. Any other app link resolves to MainActivity.
        assertEquals(TVPlayerActivity.class.getName(),
                screenFor(tapOf(receive(data("https://tv-service.example/tv?url=https://tv-service.example/live/x.m3u8")))));
        assertEquals(MainActivity.class.getName(), screenFor(tapOf(receive(data("https://webapp.example/rooms/5")))));
    }

    @Test
    public void newTokenIsSavedAndTheTopicRequested() {
        service.onNewToken("device-token-1");

        SharedPreferences fcm = context.getSharedPreferences("royalchat_fcm", Context.MODE_PRIVATE);
        assertEquals("device-token-1", fcm.getString("token", null));
        assertEquals("royalchat_all", fcm.getString("topic", null));
        // Only the presence of updatedAt is checked, since its value is a clock reading.
        assertTrue(fcm.contains("updatedAt"));
    }
}
