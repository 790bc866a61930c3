/*
 * Shows the app-selection settings screen, listening to the "prefs" preferences. Changes to
 * the view, sort or direction keys raise the host PreferenceActivity's UI update flag. Changes to
 * the system-apps and details keys are copied back into their switches, which default to checked.
 * The listener is registered in onCreate after the XML is loaded and removed in onDestroy.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.view.View;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;

public class SelectPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static final String TAG = SelectPreferenceFragment.class.getSimpleName();

    public Activity mActivity;

    public SharedPreferences mConfig;
    public SharedPreferences mPrefs;
    public MainApplication mApplication;

    public static SelectPreferenceFragment newInstance(){
        return new SelectPreferenceFragment();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // The three cases fall through to one call, and the cast requires a PreferenceActivity
        // host.
        switch(key){
            case "pref_select_view":
            case "pref_select_sort":
            case "pref_select_direction":
                ((PreferenceActivity) getActivity()).setUpdateUi();
                break;

            case "pref_app_select_system":
                ((SwitchPreference)findPreference(key)).setChecked(sharedPreferences.getBoolean(key, true));
                break;

            case "pref_select_details":
                ((SwitchPreference)findPreference(key)).setChecked(sharedPreferences.getBoolean(key, true));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Set preferences name and mode.
        final PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName("prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        //Set variables.
        mActivity = getActivity();
        mConfig = mActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
        mPrefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mApplication = (MainApplication)mActivity.getApplication();

        //Disable options menus.
        setHasOptionsMenu(false);

        addPreferencesFromResource(R.xml.settings_preference_select);

        //Register on change listener.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy(){
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

    }
}
