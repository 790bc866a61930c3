/*
 * Checks that MainUtils.openUrlInBrowser follows pref_browser. The value "0" must give a custom
 * tab intent carrying the customtabs session extra. The value "1" must give a plain view intent
 * without that extra.
 */
package com.solsavia.headphoneconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void browserSettingPicksTheCustomTabOrTheExternalBrowser() {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("pref_browser", "0").commit();
        MainUtils.openUrlInBrowser(activity, prefs, "http://localhost/page");
        // The custom tab is recognised by the session extra on the started view intent.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        prefs.edit().putString("pref_browser", "1").commit();
        MainUtils.openUrlInBrowser(activity, prefs, "http://localhost/page");
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
