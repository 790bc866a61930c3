/*
 * Robolectric test that delivers a push-message map directly to
 * DeveloperMessageService.onMessageReceived and checks what the service leaves behind. The first
 * delivery, with the status preference at its default, must store the title, message, payload and
 * id as strings in the prefs file and post nothing. The test then stores the system-notification
 * status in the same file and delivers the same map to a new service instance. That instance must
 * post exactly one notification with the same title and text and a content intent for
 * StartActivity.
 */
package com.solsavia.headphoneconnect.settings.about.developer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.solsavia.headphoneconnect.main.start.StartActivity;
import com.solsavia.headphoneconnect.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A developer push message is stored in "prefs", where the main screen shows it once,
 *  or posted as a notification when that is chosen. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperMessageServiceTest {

    @Test
    public void pushMessageIsStoredAsStringsInPrefs() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "News");
        data.put("message", "Version 2 is out");
        data.put("payload", DeveloperMessageItem.PAYLOAD_UPDATE);
        data.put("id", "7");
        // buildService(...).create() runs the service's onCreate before the message is handed in.
        Robolectric.buildService(DeveloperMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals("News", prefs.getString("pref_message_from_developer_title", ""));
        assertEquals("Version 2 is out", prefs.getString("pref_messege_from_developer_message", ""));
        assertEquals(DeveloperMessageItem.PAYLOAD_UPDATE, prefs.getString("pref_message_from_developer_payload", ""));
        // The id is sent as the string 7 and read back with getString, so it is stored as a
        // string, not parsed to a number.
        assertEquals("7", prefs.getString("pref_message_from_developer_id", ""));
        // "None", the default, posts no notification
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // with "Notification" chosen it is posted, and a tap opens the app
        prefs.edit().putString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_STATUS, String.valueOf(Settings.OTHER_DEVELOPER_ENTRIES_MESSAGE_SYSTEM)).commit();
        Robolectric.buildService(DeveloperMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle());
        assertEquals("Version 2 is out", shadowOf(notification).getContentText());
        // contentIntent is a PendingIntent; its saved intent names StartActivity as the component,
        // so tapping the notification opens that activity.
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
