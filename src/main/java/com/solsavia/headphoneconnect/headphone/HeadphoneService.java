package com.solsavia.headphoneconnect.headphone;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.solsavia.headphoneconnect.HeadphoneReceiver;
import com.solsavia.headphoneconnect.R;

/**
 * Runs while "prefs" pref_connect or pref_disconnect is on. It registers the HeadphoneReceiver for
 * the headset plug, Bluetooth audio and USB device broadcasts, which reach only receivers
 * registered at run time, and stays in the foreground with an ongoing notification.
 */
public class HeadphoneService extends Service {
    public static final String TAG = HeadphoneService.class.getSimpleName();

    public static final int NOTIFICATION_ID = 1;

    private HeadphoneReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        receiver = new HeadphoneReceiver();
        registerReceiver(receiver, filter);

        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.headphone_notification)
                .setContentTitle(getString(R.string.main_label_name))
                .setContentText(getString(R.string.headphone_notification_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
