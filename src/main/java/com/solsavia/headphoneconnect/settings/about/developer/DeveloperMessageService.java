package com.solsavia.headphoneconnect.settings.about.developer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives a push message and saves a developer message in the default shared preferences for the
 * app to show.
 */
public class DeveloperMessageService extends FirebaseMessagingService {
    public static final String TAG = DeveloperMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These are the default preferences, not the "prefs" file the dialog clears and reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The key spells "messege", the same as the one the dialog clears.
        editor.putString("pref_messege_from_developer_message", "This is a message");
        editor.putString("pref_message_from_developer_subtitle", "This is a subtitle");
        editor.putString("pref_message_from_developer_title", "This is title");
        editor.putString("pref_message_from_developer_payload", DeveloperMessageItem.PAYLOAD_UPDATE);
        editor.putString("pref_message_from_developer_type", DeveloperMessageItem.PAYLOAD_UPDATE);
        // The id is saved as an int here, while the dialog writes a string under the same key;
        // reading it back with the other type fails.
        editor.putInt("pref_message_from_developer_id", 1);
        editor.apply();
    }
}
