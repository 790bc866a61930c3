/*
 * Drives individual settings screens through PreferenceActivity and checks what they write to the
 * "prefs" file and what they start. open picks the screen by item index and screen returns its
 * preference fragment. tap imitates a row tap and enter uses it to fill and confirm the edit
 * dialog. Numeric fields must reject values out of range, including one too large for an int.
 * Other tests cover the theme restart, the developer mode unlock, and the advertisement screen,
 * which binds to the stub billing service.
 */
package com.solsavia.headphoneconnect.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.Spinner;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.Idle;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.start.StartActivity;
import com.solsavia.headphoneconnect.main.start.StartCommand;
import com.solsavia.headphoneconnect.settings.about.AboutScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The General, Connect, Disconnect, App dialog, Other and Advertisement screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PreferenceScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the screens under test write to; each assertion reads the stored string or boolean
     * back from here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    private static PreferenceActivity open(int index) {
        return Robolectric.buildActivity(PreferenceActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_INDEX, index)).setup().get();
    }

    /**
     * The screen's preference fragment is registered under PreferenceActivity.TAG.
     */
    private static PreferenceFragment screen(PreferenceActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(PreferenceActivity.TAG);
    }

    /**
     * A key with no preference gives null and fails the test at the listener check.
     */
    private static void tap(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        // The switch is flipped before the listener runs, so the listener sees the new state, as
        // it would after a real tap.
        if (preference instanceof SwitchPreference)
            ((SwitchPreference) preference).setChecked(!((SwitchPreference) preference).isChecked());
        if (preference.getOnPreferenceClickListener() != null)
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Runs work the tap posted, such as a dialog being shown, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row, types the value into the edit dialog and presses OK. */
    private static void enter(PreferenceFragment screen, String key, String value) {
        tap(screen, key);
        // Relies on the tap having shown an AlertDialog that holds the edit field; the latest
        // dialog is taken.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.extra_dialog_edit_edit_value)).setText(value);
        // The positive button is where the value is checked and either stored or refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalRestartsOnAThemeAndBoundsTheSuggestions() {
        PreferenceActivity activity = open(Settings.ITEM_GENERAL);
        PreferenceFragment screen = screen(activity);
        // Values above 10, zero, empty, and 99999999999, which is beyond the int maximum of
        // 2147483647. Each must leave the default in place.
        for (String outOfBounds : new String[]{"11", "0", "", "99999999999"}) {
            enter(screen, Settings.GENERAL_KEY_SUGGESTIONS_COUNT, outOfBounds);
            assertEquals(Settings.GENERAL_DEFAULT_SUGGESTIONS_COUNT, prefs.getString(Settings.GENERAL_KEY_SUGGESTIONS_COUNT, null));
        }
        // Ten is the highest count accepted.
        enter(screen, Settings.GENERAL_KEY_SUGGESTIONS_COUNT, "10");
        assertEquals("10", prefs.getString(Settings.GENERAL_KEY_SUGGESTIONS_COUNT, null));

        tap(screen, Settings.GENERAL_KEY_START_ON_BOOT);
        assertTrue(prefs.getBoolean(Settings.GENERAL_KEY_START_ON_BOOT, false));

        // The theme shown, chosen again, changes nothing; another is stored, then restarts the app
        Spinner theme = (Spinner) screen.getView().findViewById(R.id.extra_preference_spinner);
        // Position 0 is the theme already shown, so no restart may be started.
        theme.getOnItemSelectedListener().onItemSelected(theme, null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Position 1 is stored as the string "1" and restarts through the start activity with the
        // theme reason.
        theme.getOnItemSelectedListener().onItemSelected(theme, null, 1, 1);
        assertEquals("1", prefs.getString(Settings.GENERAL_KEY_THEME, null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(SettingsActivity.RESTART_VALUE_THEME, restart.getIntExtra(SettingsActivity.RESTART_EXTRA, -1));
    }

    @Test
    public void connectAndDisconnectKeepTheirDelaysInBounds() {
        for (String screenKey : new String[]{"connect", "disconnect"}) {
            // Both screens share one rule set; their keys differ only by the screen name, as in
            // "pref_connect_delay".
            PreferenceFragment screen = screen(open(screenKey.equals("connect") ? Settings.ITEM_CONNECT : Settings.ITEM_DISCONNECT));
            String delay = "pref_" + screenKey + "_delay";
            for (String outOfBounds : new String[]{"61", "99999999999"}) {
                enter(screen, delay, outOfBounds);
                // Read with a default of "0", so a refused value must leave the field unset or at
                // "0".
                assertEquals("0", prefs.getString(delay, "0"));
            }
            // Sixty is the top of the accepted range.
            enter(screen, delay, "60");
            assertEquals("60", prefs.getString(delay, null));
            // The volume level row is enabled exactly when the volume switch is on.
            assertEquals(prefs.getBoolean("pref_" + screenKey + "_volume", false), screen.findPreference("pref_" + screenKey + "_volume_level_int").isEnabled());
            tap(screen, "pref_" + screenKey + "_volume");
            assertTrue(screen.findPreference("pref_" + screenKey + "_volume_level_int").isEnabled());
        }
    }

    @Test
    public void eventDialogLookFollowsThePrefsAfterARestart() {
        // Stopped and started once after setup so the screen goes through onStart again before the
        // prefs change.
        PreferenceFragment screen = screen(Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(app, PreferenceActivity.class).putExtra(PreferenceActivity.EXTRA_INDEX, Settings.ITEM_APP_DIALOG))
                .setup().stop().start().get());
        // Written while the screen is running; the switches below must show these values without
        // the screen being reopened.
        prefs.edit().putBoolean(Settings.EVENT_KEY_FULL_SCREEN, false).putBoolean(Settings.EVENT_KEY_BORDER, true).commit();
        assertFalse(((SwitchPreference) screen.findPreference(Settings.EVENT_KEY_FULL_SCREEN)).isChecked());
        assertTrue(((SwitchPreference) screen.findPreference(Settings.EVENT_KEY_BORDER)).isChecked());
    }

    @Test
    public void otherUnlocksDeveloperModeAfterSevenTapsAndAConfirmation() {
        PreferenceFragment screen = screen(open(Settings.ITEM_OTHER));
        Preference developerMode = screen.findPreference(Settings.OTHER_KEY_DEVELOPER_MODE);
        // Developer mode stays disabled until the info row has been tapped enough times.
        assertFalse(developerMode.isEnabled());
        // Seven taps unlock it; the developer flag is stored and the row is enabled.
        for (int i = 0; i < 7; i++)
            tap(screen, Settings.OTHER_KEY_INFO);
        assertTrue(prefs.getBoolean(Settings.OTHER_KEY_DEVELOPER, false));
        assertTrue(developerMode.isEnabled());

        tap(screen, Settings.OTHER_KEY_DEVELOPER_MODE);
        // The static flag stays off until the confirmation dialog is accepted.
        assertFalse(MainApplication.DEVELOPER_MODE);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(Settings.OTHER_KEY_DEVELOPER_MODE, false));
        assertTrue(MainApplication.DEVELOPER_MODE);

        tap(screen, Settings.OTHER_KEY_ANALYTICS);
        assertEquals(prefs.getBoolean(Settings.OTHER_KEY_ANALYTICS, true), MainApplication.ANALYTIC_LOGGING);
        // Analytics starts on, so one tap turns it off and the static flag must follow the stored
        // value.
        assertFalse(MainApplication.ANALYTIC_LOGGING);
    }

    @Test
    public void advertisementOffersThePurchaseWhileUnpaidAndReportsTheAdsSwitch() throws Exception {
        // Binds the billing library to the stub billing service so the screen sees billing as
        // supported.
        StartCommand.installPlayStore(app);
        PreferenceActivity activity = open(Settings.ITEM_ADVERTISEMENT);
        final PreferenceFragment screen = screen(activity);
        // The prompt row appears only after the billing query completes, so the test polls for it.
        Idle.until(() -> screen.findPreference(Settings.ADVERTISEMENT_KEY_PROMPT) != null);
        assertNotNull(screen.findPreference(Settings.ADVERTISEMENT_KEY_PROMPT));
        // billing is supported, so no snackbar says otherwise; the store refuses the purchase
        assertNull(AboutScreensTest.snackbar(activity));
        tap(screen, Settings.ADVERTISEMENT_KEY_PROMPT);
        // The purchase is refused, so no purchase activity starts and a setup error snackbar is
        // shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.market_snackbar_message_error_setup), AboutScreensTest.snackbar(activity));

        prefs.edit().putBoolean(Settings.ADVERTISEMENT_KEY_STATUS, false).commit();
        activity.finish();
        // Turning the ads status off and finishing must report result_update_advertisement to the
        // caller.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("result_update_advertisement", false));
    }
}
