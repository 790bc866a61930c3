package com.solsavia.headphoneconnect.settings.about.developer;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives a push message and saves its data as a developer message in "prefs" for the app to
 * show. The data keys are title, subtitle, message, payload, type and id.
 */
public class DeveloperMessageService extends FirebaseMessagingService {
    public static final String TAG = DeveloperMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The same "prefs" file the dialog clears and reads; every value is a String.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        Map<String, String> data = remoteMessage.getData();
        SharedPreferences.Editor editor = prefs.edit();
        // The key spells "messege", the same as the one the dialog clears.
        editor.putString("pref_messege_from_developer_message", data.get("message"));
        editor.putString("pref_message_from_developer_subtitle", data.get("subtitle"));
        editor.putString("pref_message_from_developer_title", data.get("title"));
        editor.putString("pref_message_from_developer_payload", data.get("payload"));
        editor.putString("pref_message_from_developer_type", data.get("type"));
        editor.putString("pref_message_from_developer_id", data.get("id"));
        editor.apply();
    }
}
