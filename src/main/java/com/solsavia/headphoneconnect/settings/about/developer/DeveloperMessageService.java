package com.solsavia.headphoneconnect.settings.about.developer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.start.StartActivity;
import com.solsavia.headphoneconnect.settings.Settings;

import java.util.Map;

/**
 * Receives a push message and saves its data as a developer message in "prefs" for the app to
 * show, or posts it as a notification when "Notification" is chosen. The data keys are title,
 * subtitle, message, payload, type and id.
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

        if (String.valueOf(Settings.OTHER_DEVELOPER_ENTRIES_MESSAGE_SYSTEM).equals(prefs.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_STATUS, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_STATUS))) {
            // A tap opens the app through its start
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, StartActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(TAG, 0, new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.headphone_notification)
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("message"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
