package com.solsavia.headphoneconnect.headphone.event;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.event.AppEventActivity;
import com.solsavia.headphoneconnect.app.event.AppEventFragment;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.extras.PermissionUtils;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;

import java.util.ArrayList;

/**
 * Runs one connect (action 0) or disconnect (action 1) event: waits the event's delay, skips the
 * event while an app of its blacklist table is in front, sets the music volume, then launches the
 * single app of the table or shows the table's apps in an AppEventActivity. An empty table or a
 * database failure is reported with AppEventFragment's error broadcast, keyed by the caller's tag.
 */
public class HeadphoneEventService extends IntentService {
    public static final String TAG = HeadphoneEventService.class.getSimpleName();

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_TABLE = "table";
    public static final String EXTRA_BLACKLIST_TABLE = "blacklist_table";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_DELAY = "delay";

    public HeadphoneEventService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Every setting of an event is named after it: pref_connect_* or pref_disconnect_*
        String event = extras.getInt(EXTRA_ACTION, 0) == 0 ? "pref_connect" : "pref_disconnect";
        String table = extras.getString(EXTRA_TABLE, "connect");
        String tag = extras.getString(EXTRA_TAG, TAG);

        if (extras.getBoolean(EXTRA_DELAY, false)) {
            SystemClock.sleep(Integer.parseInt(prefs.getString(event + "_delay", "0")) * 1000L);
        }

        Database database = ((MainApplication) getApplication()).getDatabase();
        ArrayList<AppItem> items;
        try {
            if (!database.isOpen()) database.open();

            String foreground = PermissionUtils.hasUsagePermission(this) ? getForegroundPackageName() : null;
            if (foreground != null && database.containsApp(foreground, extras.getString(EXTRA_BLACKLIST_TABLE, table + "_blacklist"))) {
                return;
            }
            items = database.getAllApps(table);
        } catch (Exception e) {
            MainLog.logException(this, TAG, e);
            sendErrorBroadcast(tag, AppEventFragment.BROADCAST_ERROR_VALUE_DATABASE);
            return;
        }

        if (prefs.getBoolean(event + "_volume", false)) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            int level = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (prefs.getInt(event + "_volume_level_int", 50) / 100.0));
            // A quieter volume is raised to the level; a louder one comes down only with the override
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) <= level || prefs.getBoolean(event + "_volume_override_too_loud", false)) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, level,
                        prefs.getBoolean(event + "_volume_panel", false) ? AudioManager.FLAG_SHOW_UI : 0);
            }
        }

        if (items.isEmpty()) {
            sendErrorBroadcast(tag, AppEventFragment.BROADCAST_ERROR_VALUE_ARGUMENTS);
            return;
        }

        Intent launch = null;
        if (items.size() == 1 && prefs.getBoolean(event + "_single_default", true)) {
            launch = getPackageManager().getLaunchIntentForPackage(items.get(0).getPackagename());
        }
        // Several apps, or one whose launch intent is gone, are shown in the event dialog
        if (launch == null) {
            launch = new Intent(this, AppEventActivity.class);
            launch.putExtra(AppEventActivity.EXTRA_TABLE, table);
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
    }

    /**
     * The error broadcast the settings screens wait for; they find their own event by the tag.
     */
    private void sendErrorBroadcast(String tag, int error) {
        Intent intent = new Intent(AppEventFragment.BROADCAST_ERROR_ACTION);
        intent.putExtra(AppEventFragment.BROADCAST_ERROR_EXTRA, error);
        intent.putExtra(AppEventFragment.BROADCAST_ERROR_ACTION, tag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The package of the app in front: the last one moved to the foreground within a day, from
     * the usage statistics. Before Lollipop the running tasks still tell it.
     */
    private String getForegroundPackageName() {
        String packageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usage = (UsageStatsManager) getSystemService("usagestats");
            long now = System.currentTimeMillis();
            UsageEvents events = usage.queryEvents(now - 24 * 60 * 60 * 1000L, now);
            UsageEvents.Event e = new UsageEvents.Event();
            while (events.getNextEvent(e)) {
                if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = e.getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        return packageName;
    }
}
