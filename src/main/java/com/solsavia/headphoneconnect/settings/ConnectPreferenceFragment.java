/*
 * Shows the connect-side settings screen, backed by the private "prefs" SharedPreferences file,
 * and keeps its widgets, the headphone background service and the host activity in step with the
 * stored values. onCreate points the preference manager at that file, inflates the preference XML,
 * and registers the fragment as a preference-change listener plus two local broadcast receivers;
 * onDestroy undoes all three. When a key in "prefs" changes, onSharedPreferenceChanged mirrors the
 * new value into its widget, and the master switch also starts or stops HeadphoneService. The
 * delay is edited in an EditDialog whose result returns as a local broadcast tagged with delayKey,
 * is range-checked, then saved.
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
 * Use the {@link ConnectPreferenceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectPreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = ConnectPreferenceFragment.class.getSimpleName();

    private SharedPreferences configPrefs;
    /**
     * The same "prefs" file the PreferenceManager is pointed at in onCreate, so values written by
     * the widgets are the ones this fragment reads and listens to.
     */
    private SharedPreferences sharedPrefs;
    private MainApplication app;
    /**
     * Captured in onCreate. It is cast to PreferenceActivity for snackbars and UI refreshes, so
     * this fragment must be hosted by that activity or those casts throw ClassCastException.
     */
    private Activity activity;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tag given to the delay EditDialog. delayReceiver handles only broadcasts carrying this tag,
     * which keeps the disconnect fragment's dialog results out of this screen.
     */
    private final String delayKey = "connect_delay";
    /**
     * Sent as the "tag" extra to HeadphoneEventService. errorReceiver handles only error
     * broadcasts whose extra matches this value.
     */
    private final String eventKey = "connect_event";

    public ConnectPreferenceFragment() {}

    public static ConnectPreferenceFragment newInstance() {
        return new ConnectPreferenceFragment();
    }

    /**
     * Called after any key in "prefs" changes, whether a widget or other code wrote it, and copies
     * the stored value back into its widget. Keys not listed here are ignored. Each getBoolean
     * default matches the fallback used elsewhere, so a missing key shows the same state.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        switch (s) {
            case "pref_connect":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));

                // Both flags are read because one HeadphoneService serves connect and disconnect,
                // so turning this switch off must not stop it while disconnect is still on.
                boolean enabledConnect = sharedPrefs.getBoolean("pref_connect", false);
                boolean enabledDisconnect = sharedPrefs.getBoolean("pref_disconnect", false);

                Intent serviceIntent = new Intent(activity, HeadphoneService.class);
                // The service is stopped only when both switches are off. For example, connect
                // false and disconnect true takes the else branch, and startService is called
                // again for the already running service.
                if (!enabledConnect && !enabledDisconnect) {
                    activity.stopService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }

                ((PreferenceActivity) activity).setUpdateUi();
                break;
            case "pref_connect_bluetooth":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_connect_usb_audio":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, true));
                break;
            case "pref_connect_usb_video":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_connect_volume_override_too_loud":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_connect_screen_off":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, true));
                break;
            case "pref_connect_bluetooth_automobile":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            case "pref_connect_single_default":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, true));
                break;
            // The volume level setting is usable only while this switch is on. onViewCreated sets
            // its first state because this listener runs only on changes.
            case "pref_connect_volume":
                boolean enabled = sharedPreferences.getBoolean(s, false);
                ((SwitchPreference) findPreference(s)).setChecked(enabled);

                findPreference("pref_connect_volume_level_int")
                        .setEnabled(sharedPrefs.getBoolean("pref_connect_volume", false));
                break;
            case "pref_connect_volume_panel":
                ((SwitchPreference) findPreference(s)).setChecked(sharedPreferences.getBoolean(s, false));
                break;
            // The delay is stored as the raw entered string, with "0" as the default, and shown
            // unchanged in the TextPreference.
            case "pref_connect_delay":
                ((TextPreference) findPreference(s)).setText(sharedPreferences.getString(s, "0"));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_preference_connect, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The show-connect item asks HeadphoneEventService to act on the connect table and connect
     * blacklist. Action 0 is the connect value, and the disconnect fragment sends 1. Other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case R.id.settings_menu_item_show_connect:
                Intent intent = new Intent(activity, HeadphoneEventService.class);
                intent.putExtra("action", 0);
                intent.putExtra("blacklist_table", "connect_blacklist");
                intent.putExtra("table", "connect");
                // eventKey is passed through so the service's error broadcasts can be matched to
                // this fragment by errorReceiver.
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
     * Preparation order matters: the preference manager must be renamed to "prefs" before
     * addPreferencesFromResource, or the inflated widgets would read and write the default
     * preferences file that sharedPrefs does not watch.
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
        addPreferencesFromResource(R.xml.settings_preference_connect);

        // Registration made here is paired with onDestroy, which removes the listener and both
        // receivers before super.onDestroy.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Both action names are shared with the disconnect fragment. The receivers tell the two
        // fragments apart by the tag values, not by the filter.
        IntentFilter filter = new IntentFilter("com.solsavia.headphoneconnect.extras.EditDialog.BROADCAST_ACTION_ERROR");
        localBroadcastManager.registerReceiver(delayReceiver, filter);

        filter = new IntentFilter("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION");
        localBroadcastManager.registerReceiver(errorReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the first enabled state of the volume level setting from the stored switch, with
        // false when the key is missing.
        findPreference("pref_connect_volume_level_int")
                .setEnabled(sharedPrefs.getBoolean("pref_connect_volume", false));

        findPreference("pref_connect_delay")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The dialog opens with the stored delay, default "0", and the fragment
                        // tag delayKey. Its entered value returns as a broadcast caught by
                        // delayReceiver, not as a direct callback.
                        EditDialog.newInstance(getString(R.string.settings_connect_pref_delay_title),
                                getString(R.string.settings_dialog_message_connect_delay),
                                sharedPrefs.getString("pref_connect_delay", "0"),
                                delayKey, getString(R.string.main_utils_seconds), true)
                                .show(getChildFragmentManager(), delayKey);
                        return true;
                    }
                });
    }

    /**
     * Validates a delay entered in the EditDialog and saves it only when it is in range. An empty
     * value or an out-of-range value shows a snackbar and leaves the stored delay unchanged.
     */
    private BroadcastReceiver delayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Only event 1 with this fragment's tag and the EditDialog action is handled. A
            // missing extras bundle is ignored.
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
                    // The parsed number is used only for the bounds check, and the raw string is
                    // what gets stored.
                    int iValue = Settings.parseEnteredNumber(sValue);

                    int maxVal = getResources()
                            .getInteger(R.integer.settings_connect_delay_max);
                    int minVal = getResources()
                            .getInteger(R.integer.settings_connect_delay_min);
                    // Both limits are inclusive and come from integer resources. If the max
                    // resource were 60, "60" would be saved and "61" would show the out-of-bounds
                    // message containing "61".
                    if (iValue > maxVal || iValue < minVal) {
                        Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
                                String.format(getString(R.string.settings_snackbar_message_value_out_of_bounds), sValue),
                                Snackbar.LENGTH_SHORT)
                                .show();
                    } else {
                        // apply also fires onSharedPreferenceChanged for "pref_connect_delay",
                        // which sets the same text again. Setting it here updates the summary
                        // without waiting for that callback.
                        sharedPrefs.edit().putString("pref_connect_delay", sValue).apply();
                        ((TextPreference) findPreference("pref_connect_delay")).setText(sValue);
                    }
                }
            }
        }
    };

    /**
     * Turns error codes from the event broadcast into snackbars: 1 shows the empty message and 2
     * the error message. Other codes, and broadcasts whose action-named extra is not eventKey, are
     * ignored.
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
     * Unregisters before super.onDestroy so no callback reaches the fragment after its activity
     * has gone.
     */
    @Override
    public void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        localBroadcastManager.unregisterReceiver(delayReceiver);
        localBroadcastManager.unregisterReceiver(errorReceiver);

        super.onDestroy();
    }
}
