/*
 * Shows the event dialog settings from a fixed preference layout and lets the user preview the
 * connect and disconnect event dialogs from the options menu. The preference manager is bound to
 * the "prefs" file before the layout is inflated. While the fragment is started, it listens on
 * that file to keep three switches in step with the stored values, and it receives error
 * broadcasts from the preview dialogs. Each preview first broadcasts a close action, then shows a
 * new AppEventFragment under a tag that the error receiver later matches.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.solsavia.headphoneconnect.app.event.AppEventFragment;
import com.solsavia.headphoneconnect.main.MainApplication;

public class AppDialogPreferenceFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = AppDialogPreferenceFragment.class.getSimpleName();

    private MainApplication application;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private Activity activity;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Fragment tags for the two preview dialogs. eventErrorReceiver only shows errors whose extra
     * holds one of these two values.
     */
    public final String CONNECT_TAG_EVENT = "connect_event";
    public final String DISCONNECT_TAG_EVENT = "disconnect_event";

    public static AppDialogPreferenceFragment newInstance() {
        return new AppDialogPreferenceFragment();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Re-reads the changed value into its switch, so the screen follows writes made elsewhere
        // to the same file. The defaults differ: title and full screen fall back to true, border
        // to false. Other keys are ignored.
        switch (key) {
            case "pref_show_title":
                SwitchPreference showTitlePref = (SwitchPreference) findPreference(key);
                showTitlePref.setChecked(sharedPreferences.getBoolean(key, true));
                break;
            case "pref_full_screen":
                SwitchPreference showFullScreenPref = (SwitchPreference) findPreference(key);
                showFullScreenPref.setChecked(sharedPreferences.getBoolean(key, true));
                break;
            case "pref_border":
                SwitchPreference showBorderPref = (SwitchPreference) findPreference(key);
                showBorderPref.setChecked(sharedPreferences.getBoolean(key, false));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        application = (MainApplication) activity.getApplication();

        setHasOptionsMenu(true);

        // Set before addPreferencesFromResource, so the inflated switches read and write the same
        // "prefs" file the listener watches.
        PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName("prefs");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings_preference_event);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.settings_preference_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;

        switch (item.getItemId()) {
            case R.id.settings_menu_item_show_connect:
                // The close action is broadcast first, and then a new connect preview is shown
                // under CONNECT_TAG_EVENT. The disconnect case below does the same with its own
                // argument and tag.
                Intent closeConnectIntent = new Intent("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ACTION_CLOSE");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(closeConnectIntent);

                AppEventFragment.newInstance("connect").show(getChildFragmentManager(), CONNECT_TAG_EVENT);
                result = true;
                break;
            case R.id.settings_menu_item_show_disconnect:
                Intent closeDisconnectIntent = new Intent("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ACTION_CLOSE");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(closeDisconnectIntent);

                AppEventFragment.newInstance("disconnect").show(getChildFragmentManager(), DISCONNECT_TAG_EVENT);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The listener is also removed in onStop, so by this point it is normally already
        // unregistered.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Pairs with registration in onStart, so the listener and receiver are only active while
        // the fragment is started.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        localBroadcastManager.unregisterReceiver(eventErrorReceiver);
        super.onStop();
    }

    @Override
    public void onStart() {
        // Registered before super.onStart and undone in onStop, so preference changes and preview
        // errors are only handled while the screen is started.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The same action string is checked again inside the receiver before any snackbar is
        // shown.
        IntentFilter eventFilter = new IntentFilter("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION");
        localBroadcastManager.registerReceiver(eventErrorReceiver, eventFilter);

        super.onStart();
    }

    private BroadcastReceiver eventErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tag is read from the extra named after the error action itself, and it must
            // match one of the two event tags. The "error" int then picks the message: 1 shows the
            // empty message and 2 the error message. A value of 0 (what getInt returns when the
            // key is absent) or any other value shows nothing.
            if (context != null && intent != null) {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    String tag = extras.getString("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION");
                    if (CONNECT_TAG_EVENT.equals(tag) || DISCONNECT_TAG_EVENT.equals(tag)) {
                        if ("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION".equals(intent.getAction())) {
                            int error = extras.getInt("error");
                            if (error == 1) {
                                // getActivity is used instead of the cached field. The receiver
                                // only runs between onStart and onStop, while the fragment is
                                // attached to its host.
                                View coordinator = ((PreferenceActivity)getActivity()).getCoordinator();
                                Snackbar snackbar = Snackbar.make(coordinator, getString(R.string.app_snackbar_message_empty), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            } else if (error == 2) {
                                View coordinator = ((PreferenceActivity)getActivity()).getCoordinator();
                                Snackbar snackbar = Snackbar.make(coordinator, getString(R.string.app_snackbar_message_error), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }
                        }
                    }
                }
            }
        }
    };

}
