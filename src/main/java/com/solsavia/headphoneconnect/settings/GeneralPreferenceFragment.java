/*
 * Shows the general settings screen, stored in the "prefs" file, and tells the host
 * PreferenceActivity when a change means the UI needs refreshing. Changes to the banner and
 * suggestion keys arrive through onSharedPreferenceChanged. Picking a theme restarts the app from
 * StartActivity. The suggestions-maximum row opens an EditDialog, and its result comes back later
 * as a local broadcast that suggestionsReceiver checks against resource bounds before storing it.
 * The change listener and the receiver are registered in onCreate and removed in onDestroy, so
 * both are active for the fragment's whole lifetime.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Toast;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.EditDialog;
import com.solsavia.headphoneconnect.extras.SpinnerPreference;
import com.solsavia.headphoneconnect.extras.TextPreference;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.start.StartActivity;

public class GeneralPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static final String TAG = GeneralPreferenceFragment.class.getSimpleName();

    private Activity activity;

    private SharedPreferences configPrefs;
    private SharedPreferences prefs;

    private MainApplication application;

    private LocalBroadcastManager broadcastManager;

    /**
     * Passed to EditDialog as its fragment tag and as its result tag; the receiver compares the
     * broadcast's "tag" extra with it and handles only this dialog's results.
     */
    private final String suggestionsMaxKey = "suggestions_max";

    public static GeneralPreferenceFragment newInstance(){
        return new GeneralPreferenceFragment();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // All three keys only raise the host's UI update flag, and any other key is ignored. The
        // cast requires the fragment to be hosted by PreferenceActivity.
        switch(key){
            case "pref_banner":
                ((PreferenceActivity)activity).setUpdateUi();
                break;
            case "pref_general_suggestions":
                ((PreferenceActivity)activity).setUpdateUi();
                break;
            case "pref_general_suggestions_max":
                ((PreferenceActivity)activity).setUpdateUi();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Set preferences name and mode.
        final PreferenceManager preferenceManager = getPreferenceManager();
        // Pointing the manager at "prefs" makes the XML preferences read and write the same file
        // that the prefs field listens to. Edits made on this screen therefore reach
        // onSharedPreferenceChanged.
        preferenceManager.setSharedPreferencesName("prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        //Set variables.
        activity = getActivity();
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication)activity.getApplication();

        //Disable options menus.
        setHasOptionsMenu(false);

        //Set variables.
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        //Set preferences xml.
        addPreferencesFromResource(R.xml.settings_preference_general);

        //Set change listener and broadcast receiver/filter.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The action string must match the one checked in suggestionsReceiver. Registering through
        // LocalBroadcastManager limits delivery to broadcasts sent inside this app.
        IntentFilter broadcastActionError = new IntentFilter("com.solsavia.headphoneconnect.extras.EditDialog.BROADCAST_ACTION_ERROR");
        broadcastManager.registerReceiver(suggestionsReceiver, broadcastActionError);
    }

    @Override
    public void onDestroy(){
        // Pairs with the two registrations in onCreate. Without it, the preferences file and the
        // broadcast manager would keep calling into a destroyed fragment.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        broadcastManager.unregisterReceiver(suggestionsReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // The banner option is disabled while night mode is forced on. The check runs only when
        // the view is created.
        findPreference("pref_banner").setEnabled(Settings.getNightMode(prefs) != AppCompatDelegate.MODE_NIGHT_YES);

        ((SpinnerPreference)findPreference("pref_theme")).setOnItemSelectedListener(new SpinnerPreference.OnItemSelectedListener(){
            @Override
            public void onItemSelected(int position, String item){
                //Restart start activity to apply theme.
                activity.finishAffinity();
                // finishAffinity first closes the activities in this task. StartActivity is then
                // launched with the extra "restart_settings" set to 1.
                final Intent startIntent = new Intent(activity, StartActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent.putExtra("restart_settings", 1);
                startActivity(startIntent);
            }
        });


        // Opens the system app-details page for this package and shows a short toast as it does
        // so.
        findPreference("pref_hide_notification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override public boolean onPreferenceClick(Preference preference){
                final Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null));
                Toast.makeText(activity, R.string.settings_toast_message_hide_notifications, Toast.LENGTH_SHORT).show();
                startActivity(intent);
                return true;
            }
        });

        findPreference("pref_general_suggestions_max").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference){
                // Seeds the dialog with the stored value, or "2" when none is saved. No value
                // comes back here; the entered text arrives later in suggestionsReceiver.
                final EditDialog editDialog = EditDialog.newInstance(getString(R.string.settings_general_suggestions_pref_status_title),
                                                                     getString(R.string.settings_dialog_message_suggestion_max),
                                                                     prefs.getString("pref_general_suggestions_max", "2"),
                                                                     suggestionsMaxKey,
                                                                     getString(R.string.settings_general_suggestions_pref_status_title),
                                                                     true);
                editDialog.show(getChildFragmentManager(), suggestionsMaxKey);
                return true;
            }
        });
    }

    /**
     * Each guard below returns early. Only a broadcast that has extras, this fragment's tag and
     * the EditDialog error action reaches the switch.
     */
    private BroadcastReceiver suggestionsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(context == null || intent == null){
                return;
            }

            final Bundle bundle = intent.getExtras();

            if(bundle == null){
                return;
            }

            if(!suggestionsMaxKey.equals(bundle.getString("tag"))){
                return;
            }

            if(!"com.solsavia.headphoneconnect.extras.EditDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())){
                return;
            }

            // Event 1 carries the entered text in "value"; every other event number is ignored.
            switch(bundle.getInt("event")){
                case 1: {
                    final String enteredText = bundle.getString("value", "");

                    // An empty entry is rejected with a snackbar on the host's coordinator, and
                    // nothing is stored.
                    if(enteredText.isEmpty()){
                        Snackbar.make(((PreferenceActivity)getActivity()).getCoordinator(), getString(R.string.settings_snackbar_message_value_empty), Snackbar.LENGTH_SHORT).show();

                    } else {
                        final int value = Settings.parseEnteredNumber(enteredText);
                        final int valueMax = getResources().getInteger(R.integer.settings_general_suggestions_max);
                        final int valueMin = getResources().getInteger(R.integer.settings_general_suggestions_min);

                        // Both bounds are inclusive and come from integer resources. For example,
                        // with a minimum of 1 and a maximum of 5, "5" is saved, while "6" shows
                        // the out-of-bounds snackbar containing the entered text.
                        if(value > valueMax || value < valueMin){
                            Snackbar.make(((PreferenceActivity)getActivity()).getCoordinator(), String.format(getString(R.string.settings_snackbar_message_value_out_of_bounds), enteredText), Snackbar.LENGTH_SHORT).show();

                        } else {
                            // Writing the value fires onSharedPreferenceChanged for this key,
                            // which raises the UI update flag. setText then shows the new value in
                            // the row.
                            prefs.edit().putString("pref_general_suggestions_max", enteredText).apply();
                            final TextPreference textPreference = (TextPreference)findPreference("pref_general_suggestions_max");
                            textPreference.setText(enteredText);
                        }
                    }
                } break;
            }
        }
    };

    
}
