/*
 * Shows the disconnect-side settings screen and syncs it with the private "prefs"
 * SharedPreferences file, the shared HeadphoneService and the host PreferenceActivity. onCreate
 * binds the preference manager to "prefs", inflates the XML, and registers a change listener and
 * two local broadcast receivers that onDestroy removes. onSharedPreferenceChanged copies stored
 * values into widgets and, for the master switch, starts or stops the service depending on both
 * master flags. The delay is entered in an EditDialog and arrives via a broadcast tagged with
 * delayKey, is bounds-checked against resources and saved. The menu asks HeadphoneEventService for
 * disconnect events, and its error broadcasts tagged with eventKey become snackbars.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.EditDialog;
import com.solsavia.headphoneconnect.extras.TextPreference;
import com.solsavia.headphoneconnect.headphone.HeadphoneService;
import com.solsavia.headphoneconnect.headphone.event.HeadphoneEventService;
import com.solsavia.headphoneconnect.main.MainApplication;

/**
 * A simple {@link PreferenceFragment} subclass.
 * Use the {@link DisconnectPreferenceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DisconnectPreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = DisconnectPreferenceFragment.class.getSimpleName();

    private SharedPreferences configPrefs;
    /**
     * Points at the "prefs" file that the PreferenceManager is also given in onCreate, so widget
     * edits and this listener work on one store.
     */
    private SharedPreferences sharedPrefs;
    private MainApplication app;
    /**
     * Set in onCreate and cast to PreferenceActivity for snackbars and setUpdateUi. Hosting the
     * fragment in another activity would make those casts throw.
     */
    private Activity activity;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Dialog tag that delayReceiver requires, which keeps results from the connect screen's delay
     * dialog out of this one.
     */
    private final String delayKey = "disconnect_delay";
    /**
     * Tag sent to HeadphoneEventService. Only error broadcasts carrying it are shown by
     * errorReceiver.
     */
    private final String eventKey = "disconnect_event";

    public DisconnectPreferenceFragment() {}

    public static DisconnectPreferenceFragment newInstance() {
        return new DisconnectPreferenceFragment();
    }

    /**
     * Runs after any write to "prefs" and reflects the stored value in the matching widget.
     * Unlisted keys fall through untouched. The getBoolean defaults decide what a missing key
     * shows, for example true for the screen-off and single-default switches.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        switch (s) {
            case "pref_disconnect":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));

                // Both master flags are read because the one HeadphoneService backs connect and
                // disconnect handling.
                boolean enabledConnect = sharedPrefs.getBoolean("pref_connect", false);
                boolean enabledDisconnect = sharedPrefs.getBoolean("pref_disconnect", false);
                
                Intent serviceIntent = new Intent(activity, HeadphoneService.class);
                // The service stops only when both flags are false. With disconnect true,
                // startService is called even if the service is already running.
                if (!enabledConnect && !enabledDisconnect) {
                    activity.stopService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }

                ((PreferenceActivity) activity).setUpdateUi();
                break;
            case "pref_disconnect_bluetooth":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_disconnect_volume_override_too_loud":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_disconnect_screen_off":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, true));
                break;
            case "pref_disconnect_bluetooth_automobile":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_disconnect_single_default":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, true));
                break;
            // The volume level setting is enabled exactly when this switch is on. Its first state
            // is set in onViewCreated, since this callback fires only on changes.
            case "pref_disconnect_volume":
                boolean enabled = sharedPreferences.getBoolean(s, false);
                ((SwitchPreference) findPreference(s)).setChecked(enabled);
                findPreference("pref_disconnect_volume_level_int").setEnabled(enabled);
                break;
            case "pref_connect_usb_audio":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, true));
                break;
            case "pref_connect_usb_video":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_disconnect_volume_panel":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            // The delay is kept as the entered string, with "0" as the default, and shown as is in
            // the TextPreference.
            case "pref_disconnect_delay":
                ((TextPreference) findPreference(s)).setText(sharedPreferences.getString(s, "0"));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_preference_disconnect, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The show-disconnect item starts HeadphoneEventService with action 1, the disconnect table
     * and the disconnect blacklist. The connect screen sends action 0. Unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case R.id.settings_menu_item_show_disconnect:
                Intent intent = new Intent(activity, HeadphoneEventService.class);
                intent.putExtra("action", 1);
                intent.putExtra("blacklist_table", "disconnect_blacklist");
                intent.putExtra("table", "disconnect");
                // Carries eventKey so the service's error broadcasts can be routed back to this
                // fragment's errorReceiver.
                intent.putExtra("tag", eventKey);
                intent.putExtra("delay", false);
                activity.startService(intent);

                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    /**
     * "prefs" must be set on the preference manager before addPreferencesFromResource, otherwise
     * the widgets would persist to the default file that sharedPrefs neither reads nor watches.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName("prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        activity = getActivity();
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        sharedPrefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        app = (MainApplication) activity.getApplication();

        setHasOptionsMenu(true);
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        addPreferencesFromResource(R.xml.settings_preference_disconnect);

        // Paired with the unregister calls in onDestroy.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // The connect fragment registers the same two actions, so each receiver filters further by
        // its own tag.
        IntentFilter filter = new IntentFilter("com.solsavia.headphoneconnect.extras.EditDialog.BROADCAST_ACTION_ERROR");
        localBroadcastManager.registerReceiver(delayReceiver, filter);

        filter = new IntentFilter("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION");
        localBroadcastManager.registerReceiver(errorReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First enabled state of the volume level setting, taken from the stored switch with false
        // as the default.
        findPreference("pref_disconnect_volume_level_int")
                .setEnabled(sharedPrefs.getBoolean("pref_disconnect_volume", false));

        findPreference("pref_disconnect_delay")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the dialog with the stored delay, default "0", and fragment tag
                        // delayKey. The entered value comes back through delayReceiver.
                        EditDialog.newInstance(getString(R.string.settings_connect_pref_delay_title),
                                getString(R.string.settings_dialog_message_connect_delay),
                                sharedPrefs.getString("pref_disconnect_delay", "0"),
                                delayKey, getString(R.string.main_utils_seconds), true)
                                .show(getChildFragmentManager(), delayKey);
                        return true;
                    }
                });
    }

    /**
     * Checks and stores a delay entered in the EditDialog. An empty or out-of-range entry only
     * shows a snackbar, so the previous delay stays in effect.
     */
    private BroadcastReceiver delayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Handles only event 1 with this fragment's tag and the EditDialog action. Broadcasts
            // without extras are skipped.
            if (extras != null && delayKey.equals(extras.getString("tag"))
                    && "com.solsavia.headphoneconnect.extras.EditDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())
                    && extras.getInt("event") == 1) {
                String sValue = extras.getString("value", "");
                if (sValue.isEmpty()) {
                    Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
                            getString(R.string.settings_snackbar_message_value_empty),
                            Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    // The parsed value serves only the range test, while the original string is
                    // what gets saved.
                    int iValue = Settings.parseEnteredNumber(sValue);

                    int maxVal = getResources()
                            .getInteger(R.integer.settings_disconnect_delay_max);
                    int minVal = getResources()
                            .getInteger(R.integer.settings_disconnect_delay_min);
                    // The min and max integer resources are inclusive limits. If min were 0, "-1"
                    // would be rejected and the snackbar would quote "-1".
                    if (iValue > maxVal || iValue < minVal) {
                        Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
                                String.format(getString(R.string.settings_snackbar_message_value_out_of_bounds), sValue),
                                Snackbar.LENGTH_SHORT)
                                .show();
                    } else {
                        // apply triggers onSharedPreferenceChanged for this key, which repeats the
                        // setText. The direct call updates the summary at once.
                        sharedPrefs.edit().putString("pref_disconnect_delay", sValue).apply();
                        ((TextPreference) findPreference("pref_disconnect_delay")).setText(sValue);
                    }

                }
            }
        }
    };

    /**
     * Maps error 1 to the empty message and error 2 to the error message. Other codes, or
     * broadcasts whose action-named extra is not eventKey, show nothing.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && eventKey.equals(extras.getString("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION"))
                    && "com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION".equals(intent.getAction())) {
                int error = extras.getInt("error");
                if (error == 1) {
                    Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
                            getString(R.string.app_snackbar_message_empty), Snackbar.LENGTH_SHORT)
                            .show();
                } else if (error == 2) {
                    Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
                            getString(R.string.app_snackbar_message_error), Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    /**
     * The listener and both receivers are removed before super.onDestroy, so none of them runs
     * against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        localBroadcastManager.unregisterReceiver(delayReceiver);
        localBroadcastManager.unregisterReceiver(errorReceiver);

        super.onDestroy();
    }
}
