/*
 * Sends boot-completed broadcasts to the real application under Robolectric and reads the shadow's
 * started-service queue. It checks that HeadphoneService starts only once pref_start_on_boot is
 * set, and that another preference alone starts nothing.
 */
package com.solsavia.headphoneconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solsavia.headphoneconnect.headphone.HeadphoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceOnlyWithStartOnBoot() {
        Application application = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the receiver sees the value as soon as the broadcast is
        // handled.
        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_disconnect", true).commit();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the queued broadcast on the main looper before the started-service queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedService());

        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_start_on_boot", true).commit();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HeadphoneService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
