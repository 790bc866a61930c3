/*
 * Robolectric tests of MainActivity and its start screens. They cover drawer navigation across the
 * four lists, reloading the list on a settings result, reopening settings from a restart reason,
 * the one-time developer message and its https fallback, back handling with an exit prompt, and
 * the ad banner with and without a network. Most tests start the activity through start(), which
 * always passes restart_reason -1. Settings live in the "prefs" and "config" SharedPreferences of
 * the shared application.
 */
package com.solsavia.headphoneconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.headphone.HeadphoneFragment;
import com.solsavia.headphoneconnect.main.navigation.Navigation;
import com.solsavia.headphoneconnect.main.start.SplashActivity;
import com.solsavia.headphoneconnect.settings.SettingsActivity;
import com.solsavia.headphoneconnect.settings.about.developer.DeveloperMessageDialog;
import com.solsavia.headphoneconnect.settings.about.developer.DeveloperMessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // restart_reason is set explicitly; the value 2 is expected to reopen settings, as
        // restartReasonReopensTheSettings shows.
        return Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class).putExtra("restart_reason", -1)).setup().get();
    }

    private static HeadphoneFragment list(MainActivity activity) {
        // The list is always found by the "headphone" tag, so after a drawer switch this returns
        // the replacing fragment.
        return (HeadphoneFragment) activity.getFragmentManager().findFragmentByTag("headphone");
    }

    @Test
    public void drawerSwitchesBetweenTheFourLists() {
        MainActivity activity = start();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.navigation_fragment_recycler);
        // The visit order ends on 0, so every list is reached, including a switch back to the
        // first one.
        for (int index : new int[]{1, 2, 3, 0}) {
            // row 0 is the banner
            drawer.findViewHolderForAdapterPosition(index + 1).itemView.performClick();
            // Drawer clicks only schedule fragment transactions; without running them, the old
            // fragment would still be found.
            activity.getFragmentManager().executePendingTransactions();
            assertEquals(Navigation.getDatabaseTableForIndex(index), list(activity).getDatabaseTable());
            assertEquals(Navigation.getNameForItem(activity, index), activity.getSupportActionBar().getTitle());
            // The chosen index is persisted in "config"; the default -1 exposes a missing write.
            assertEquals(index, application.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("pref_navigation_index", -1));
        }
    }

    @Test
    public void settingsResultReloadsTheList() throws Exception {
        final MainActivity activity = start();
        activity.openSettings();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        AppItem item = new AppItem();
        item.setAppName("Music");
        item.setPackagename("org.music");
        ((MainApplication) application).getDatabase().addApp(item, "connect");
        // Request code 1 with result_update_items true is the result that must trigger the reload.
        shadowOf(activity).receiveResult(settings, 1, new Intent().putExtra("result_update_items", true));
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.headphone_fragment_recycler);
        Idle.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 1);
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void restartReasonReopensTheSettings() {
        Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class).putExtra("restart_reason", 2)).setup();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra("restart_settings", -1));
    }

    @Test
    public void storedDeveloperMessageIsShownOnce() {
        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("pref_message_from_developer", "1")
                .putString("pref_messege_from_developer_message", "Hello")
                .putString("pref_message_from_developer_payload", DeveloperMessageItem.PAYLOAD_UPDATE).commit();
        // The dialog is expected right after setup, built from the three stored message values.
        DeveloperMessageDialog shown = (DeveloperMessageDialog) start().getFragmentManager().findFragmentByTag(DeveloperMessageDialog.TAG);
        assertNotNull(shown);
        shadowOf(Looper.getMainLooper()).idle();

        // With no store app, the update is downloaded over https from a browser
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, https);
        // With activity checking on, startActivity fails unless some activity resolves the intent,
        // so the https filter above must match.
        shadowOf(application).checkActivities(true);
        ((android.app.AlertDialog) shown.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https", shadowOf(application).getNextStartedActivity().getData().getScheme());
        // Checking is turned off again so that starting a second activity is not affected; that
        // second start must show no dialog.
        shadowOf(application).checkActivities(false);
        assertNull(start().getFragmentManager().findFragmentByTag(DeveloperMessageDialog.TAG));
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() throws Exception {
        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_confirm_exit", true).commit();
        MainActivity activity = start();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.main_activity_drawer);
        // Opened without animation, so the drawer is open at once and the first back press has to
        // close it.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        Idle.until(() -> {
            drawer.computeScroll(); // a frame of the closing drawer
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // The drawer is closed and pref_confirm_exit is true, so this back press shows a
        // confirmation instead of finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Only the positive button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdServedHidesTheBannerAndTheSplashCloses() throws Exception {
        MainActivity online = start();
        final FrameLayout container = (FrameLayout) online.findViewById(R.id.main_activity_ad_container);
        // Online, the container holds one child, the banner view, and is hidden once no ad is
        // served.
        assertEquals(1, container.getChildCount());
        Idle.until(() -> container.getVisibility() == View.GONE);
        assertEquals(View.GONE, container.getVisibility());

        // a splash rotated while it waits closes too
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().recreate().get();
        Idle.until(splash::isFinishing);
        assertTrue(splash.isFinishing());

        // A null active network makes the device offline, so the banner is never added and the
        // container is hidden from the start.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = start();
        FrameLayout offlineContainer = (FrameLayout) offline.findViewById(R.id.main_activity_ad_container);
        assertEquals(0, offlineContainer.getChildCount());
        assertEquals(View.GONE, offlineContainer.getVisibility());
    }
}
