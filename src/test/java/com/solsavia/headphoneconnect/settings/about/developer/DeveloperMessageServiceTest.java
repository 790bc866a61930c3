package com.solsavia.headphoneconnect.settings.about.developer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Job 30: a developer push message is stored in "prefs", where the main screen shows it once. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperMessageServiceTest {

    @Test
    public void pushMessageIsStoredAsStringsInPrefs() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "News");
        data.put("message", "Version 2 is out");
        data.put("payload", DeveloperMessageItem.PAYLOAD_UPDATE);
        data.put("id", "7");
        Robolectric.buildService(DeveloperMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals("News", prefs.getString("pref_message_from_developer_title", ""));
        assertEquals("Version 2 is out", prefs.getString("pref_messege_from_developer_message", ""));
        assertEquals(DeveloperMessageItem.PAYLOAD_UPDATE, prefs.getString("pref_message_from_developer_payload", ""));
        assertEquals("7", prefs.getString("pref_message_from_developer_id", ""));
    }
}
