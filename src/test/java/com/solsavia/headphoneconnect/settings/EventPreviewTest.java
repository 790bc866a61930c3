/*
 * Tests the menu items that preview the headphone event from the connect, disconnect and app
 * dialog settings screens. A menu click starts the event service; runEvent takes that service
 * intent, runs it on the test thread, drains the main looper and returns the activity it started.
 * Apps are added per table with HeadphoneServiceTest.addApp, so connect has entries and disconnect
 * has none. That choice decides between the event dialog and the empty-list snackbar.
 */
package com.solsavia.headphoneconnect.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.event.AppEventActivity;
import com.solsavia.headphoneconnect.headphone.HeadphoneServiceTest;
import com.solsavia.headphoneconnect.headphone.event.HeadphoneEventService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventPreviewTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Opens the settings screen for one item index through EXTRA_INDEX, taken through create,
     * start and resume.
     */
    private PreferenceActivity open(int item) {
        return Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(application, PreferenceActivity.class).putExtra(PreferenceActivity.EXTRA_INDEX, item)).setup().get();
    }

    /** Runs the event service that a menu started; returns the activity it started. */
    private Intent runEvent() {
        // Expects a menu click to have started the service already; otherwise this is null and the
        // next line fails the test.
        Intent event = shadowOf(application).getNextStartedService();
        // The default is true, so this passes only when the extra is present and set to false.
        assertEquals(false, event.getBooleanExtra("delay", true));
        // handleIntent runs the service's work synchronously on the test thread instead of on its
        // worker.
        Robolectric.buildIntentService(HeadphoneEventService.class, event).create().handleIntent();
        // Runs whatever the service posted to the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void connectAndDisconnectMenusShowTheEventOrTheEmptyMessage() {
        HeadphoneServiceTest.addApp("connect", "org.music");
        HeadphoneServiceTest.addApp("connect", "org.radio");
        PreferenceActivity connect = open(Settings.ITEM_CONNECT);
        shadowOf(connect).clickMenuItem(R.id.settings_menu_item_show_connect);
        Intent dialog = runEvent();
        assertEquals(AppEventActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("connect", dialog.getStringExtra("table"));

        PreferenceActivity disconnect = open(Settings.ITEM_DISCONNECT);
        shadowOf(disconnect).clickMenuItem(R.id.settings_menu_item_show_disconnect);
        // The disconnect table is empty, so the result is a snackbar on the screen that sent the
        // event, not a started activity.
        runEvent();
        assertEquals(application.getString(R.string.app_snackbar_message_empty),
                ((TextView) disconnect.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void appDialogSettingsPreviewTheDialogInItsLookAndReportAnEmptyList() throws Exception {
        HeadphoneServiceTest.addApp("connect", "org.music");
        // Written before the screen opens so the preview is built with this look: not full screen,
        // with a border and this background colour.
        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean(Settings.EVENT_KEY_FULL_SCREEN, false)
                .putBoolean(Settings.EVENT_KEY_BORDER, true).putInt(Settings.EVENT_KEY_BACKGROUND, 0xFF336699).commit();
        PreferenceActivity activity = open(Settings.ITEM_APP_DIALOG);
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_show_connect);
        // Lets the fragment transaction for the preview commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is a child fragment of the screen's fragment, tagged by the table it shows.
        DialogFragment preview = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PreferenceActivity")
                .getChildFragmentManager().findFragmentByTag("connect_event");
        assertTrue(preview.getShowsDialog() && preview.getDialog().isShowing());
        assertEquals(R.style.AppDialogTheme, preview.getTheme());
        assertEquals(0xFF336699, ((ColorDrawable) preview.getView().getBackground()).getColor());

        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_show_disconnect);
        // The snackbar appears only after asynchronous work, so the test polls for its view rather
        // than idling once.
        com.solsavia.headphoneconnect.main.Idle.until(() -> activity.findViewById(R.id.snackbar_text) != null);
        // Showing the disconnect event removes the connect preview that was open.
        assertFalse(preview.isAdded());
        assertEquals(application.getString(R.string.app_snackbar_message_empty),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }
}
