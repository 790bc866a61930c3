/*
 * Shows the miscellaneous settings screen: an info row with the app-open count and version, a
 * developer-message list, and analytics, beta-testing and developer-mode entries.
 * onSharedPreferenceChanged copies changes into static MainApplication flags or into the list
 * summary. The developer-mode switch stays disabled until the info row is tapped seven times in
 * quick succession, which stores the "developer" flag. Turning the switch on afterwards goes
 * through a confirmation dialog.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainUtils;

public class OtherPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static final String TAG = OtherPreferenceFragment.class.getSimpleName();

    public Activity mActivity;

    public SharedPreferences mConfig;
    public SharedPreferences mPrefs;
    public MainApplication mApplication;

    /**
     * Together with lastClickTime, counts the current run of quick taps on the info row.
     */
    private long clickCount;
    private long lastClickTime;

    public static OtherPreferenceFragment newInstance(){
        return new OtherPreferenceFragment();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        switch(key){
            case "pref_developer_mode":
                // Mirrors the switch into a static flag on MainApplication, defaulting to off;
                // analytics below defaults to on.
                MainApplication.DEVELOPER_MODE = sharedPreferences.getBoolean(key, false);
                break;

            case "pref_analytics":
                MainApplication.ANALYTIC_LOGGING = sharedPreferences.getBoolean(key, true);
                break;

            case "pref_message_from_developer":
                // Updates the summary to the label of the newly chosen entry, matching what
                // onViewCreated sets at start.
                final ListPreference listPreference = (ListPreference)findPreference(key);
                listPreference.setSummary(listPreference.getEntry());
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

        //Set variables.
        mActivity = getActivity();
        mApplication = (MainApplication)mActivity.getApplication();

        //Set preferences xml.
        addPreferencesFromResource(R.xml.settings_preference_other);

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

        // The summary has three lines joined by newlines: the open count from the config file (0
        // if absent), the version name, then the version code.
        final String optSummary = String.format(getString(R.string.settings_other_pref_info_opens),   String.valueOf(mConfig.getInt("pref_app_opens", 0))) + "\n" +
                                  String.format(getString(R.string.settings_other_pref_info_version_name), MainUtils.getCurrentVersionName(mActivity));
        final String verSummary = optSummary + "\n" + String.format(getString(R.string.settings_other_pref_info_version_code), String.valueOf(MainUtils.getCurrentVersionCode(mActivity)));

        findPreference("pref_other_info").setSummary(verSummary);

        //Message from developer summary.
        findPreference("pref_message_from_developer").setSummary(((ListPreference)findPreference("pref_message_from_developer")).getEntry());

        //Developer mode status.
        findPreference("pref_developer_mode").setEnabled(mPrefs.getBoolean("developer", false));
        // The switch is enabled only while "developer" is true.
        findPreference("pref_developer_mode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(final Preference preference){
                // If the stored value is on when this listener runs, the switch is set back off.
                // Only the dialog's positive button turns it on again, along with a snackbar.
                if(mPrefs.getBoolean("pref_developer_mode", false)){
                    //Switch is turned on...
                    ((SwitchPreference)preference).setChecked(false);
                    MainUtils.promptDialog(mActivity, getString(R.string.settings_dialog_message_developer_mode),
                            getString(R.string.settings_dialog_title_developer_mode))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i){
                                    Snackbar.make(((PreferenceActivity)mActivity).getCoordinator(), R.string.settings_snackbar_message_developer_mode_enabled, Snackbar.LENGTH_SHORT).show();
                                    ((SwitchPreference)preference).setChecked(true);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                // Cancel leaves the switch off.
                                @Override public void onClick(DialogInterface dialogInterface, int i){ }
                            }).show();
                }
                return true;
            }
        });

        findPreference("pref_beta_testers").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference){
                // Opens the testing page for this package through MainUtils, which is also given
                // the preferences.
                MainUtils.openUrlInBrowser(mActivity, mPrefs, "https://play.google.com/apps/testing/" + mActivity.getPackageName());
                return true;
            }
        });

        findPreference("pref_other_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference){
                // A tap within one second of the previous one continues the run; a slower tap
                // restarts the count at 1. Example: taps at 0, 0.5, 1.0, 1.5, 2.0, 2.5 and 3.0 s
                // reach clickCount 7 on the seventh tap.
                if (System.currentTimeMillis() - lastClickTime < 1000)
                {
                    lastClickTime = System.currentTimeMillis();
                    // Once "developer" is already set, every quick tap shows a toast. The count
                    // keeps rising past 7, so the new-developer toast appears at most once per
                    // run.
                    if (mPrefs.getBoolean("developer", false))
                        Toast.makeText(getActivity(), R.string.settings_toast_message_already_developer, Toast.LENGTH_SHORT).show();
                    clickCount++;
                    if(clickCount == 7)
                    {
                        Toast.makeText(getActivity(), R.string.settings_toast_message_new_developer, Toast.LENGTH_SHORT).show();
                        // Stores the flag and then enables the developer-mode switch straight
                        // away, without waiting for the view to be recreated.
                        mPrefs.edit().putBoolean("developer", true).apply();
                        findPreference("pref_developer_mode").setEnabled(mPrefs.getBoolean("developer", false));
                    }
                }
                else
                {
                    lastClickTime = System.currentTimeMillis();
                    clickCount = 1;
                }
                return true;
            }
        });


    }
}
