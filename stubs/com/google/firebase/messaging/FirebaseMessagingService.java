// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose subclass
// handles a push message in onMessageReceived. No push server reaches these machines; a message
// arrives only when code or a test calls onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
