/*
 * Runs HeadphoneEventService directly with the extras a connect event carries, skipping the
 * receiver. It checks the single-app launch against the dialog, the blacklist check through usage
 * stats, the delay, and the volume level. connect() returns whatever activity the run started, or
 * null when none started.
 */
package com.solsavia.headphoneconnect.headphone.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;

import com.solsavia.headphoneconnect.app.event.AppEventActivity;
import com.solsavia.headphoneconnect.headphone.HeadphoneServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneEventServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = application.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    /** Runs the connect event as the receiver starts it; returns the activity it started. */
    private Intent connect(boolean delay) {
        // Extras a connect event carries: action 0, the app table, its blacklist table, a tag and
        // whether to apply the configured delay.
        Intent intent = new Intent(application, HeadphoneEventService.class)
                .putExtra("action", 0).putExtra("table", "connect").putExtra("blacklist_table", "connect_blacklist")
                .putExtra("tag", "connect_event").putExtra("delay", delay);
        Robolectric.buildIntentService(HeadphoneEventService.class, intent).create().handleIntent();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void singleAppIsLaunchedOnlyWithSingleDefault() {
        HeadphoneServiceTest.addApp("connect", "org.music");
        Intent launch = connect(false);
        assertEquals("org.music", launch.getComponent().getPackageName());
        // The launch must carry FLAG_ACTIVITY_NEW_TASK, since an activity started from a service
        // context needs a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // With single default off, even a single app goes through the AppEventActivity dialog.
        prefs.edit().putBoolean("pref_connect_single_default", false).commit();
        Intent dialog = connect(false);
        assertEquals(AppEventActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("connect", dialog.getStringExtra("table"));
    }

    @Test
    public void blacklistedAppInFrontSkipsTheEventWhenUsageAccessIsGranted() {
        HeadphoneServiceTest.addApp("connect", "org.music");
        HeadphoneServiceTest.addApp("connect_blacklist", "org.game");
        // org.game came to the foreground one second ago, so it counts as the app in front.
        shadowOf((UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent("org.game", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);

        // Without usage access the foreground app cannot be read, so the blacklist does not stop
        // the launch.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals("org.music", connect(false).getComponent().getPackageName());

        // With usage access granted, blacklisted org.game is seen in front and nothing is started.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertNull(connect(false));
    }

    @Test
    public void delayInSecondsAppliesOnlyToTheRealEvent() {
        // The delay is stored as a string of seconds, so "3" must cost 3000 ms of uptime when
        // applied.
        prefs.edit().putString("pref_connect_delay", "3").commit();
        long start = SystemClock.uptimeMillis();
        connect(false);
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
        start = SystemClock.uptimeMillis();
        connect(true);
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
    }

    @Test
    public void volumeIsAPercentOfTheDeviceMaximum() {
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // The maximum is 25 and the starting volume 3; with the volume setting off, the run leaves
        // 3 unchanged.
        shadowOf(audio).setStreamMaxVolume(25);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        connect(false);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 40 percent of a maximum of 25 gives 10.
        prefs.edit().putBoolean("pref_connect_volume", true).putInt("pref_connect_volume_level_int", 40).commit();
        connect(false);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a louder volume comes down to the level only with the override on
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        connect(false);
        // 20 is above the level of 10, so without the override it is left alone; with the override
        // it drops to 10.
        assertEquals(20, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        prefs.edit().putBoolean("pref_connect_volume_override_too_loud", true).commit();
        connect(false);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
