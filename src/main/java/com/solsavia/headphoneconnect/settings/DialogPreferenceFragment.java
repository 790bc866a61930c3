/*
 * Shows the settings for the app-picker dialog and keeps their summaries current. onViewCreated
 * fills in the sort entry and the three colour summaries once. A listener registered in onStart
 * and removed in onStop refreshes the matching summary or checkbox whenever one of those keys
 * changes. The show_dialog entry opens ShowAppDialog in a new task.
 */
package com.solsavia.headphoneconnect.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.headphoneconnect.HeadphoneConnect;
import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.ShowAppDialog;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class DialogPreferenceFragment extends PreferenceFragment {
	
	private final String TAG = DialogPreferenceFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The false flag means defaults from pref_connect are applied only if they have not been
		// applied before, and values already saved are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_connect, false);
		addPreferencesFromResource(R.xml.pref_dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		((HeadphoneConnect)getActivity().getApplication()).setScreenView("Dialog Preference Page");
		// Paired with the unregister in onStop, so the listener is active only while the fragment
		// is started.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}
	
	/**
	 * Each branch looks up the preference for the changed key. The fallback colours match those in
	 * onViewCreated, so both paths show the same summary for an unset key.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("dialog_text_color")) {
				ColorPickerPreference colorPref = (ColorPickerPreference)findPreference(key);
				int color = sharedPreferences.getInt(key, 0xFF000000);
				// The summary shows the int colour as an ARGB string from ColorPickerPreference.
				colorPref.setSummary(ColorPickerPreference.convertToARGB(color));
			}else if (key.equals("dialog_selected_color")) {
				ColorPickerPreference colorPref = (ColorPickerPreference)findPreference(key);
				int color = sharedPreferences.getInt(key, 0xFF0001FF);
				colorPref.setSummary(ColorPickerPreference.convertToARGB(color));
			}else if (key.equals("dialog_background_color")) {
				ColorPickerPreference colorPref = (ColorPickerPreference)findPreference(key);
				int color = sharedPreferences.getInt(key, 0xFFD8D8D8);
				colorPref.setSummary(ColorPickerPreference.convertToARGB(color));
			}else if (key.equals("system_apps")) {
				CheckBoxPreference cbPref = (CheckBoxPreference)findPreference(key);
				boolean checked = sharedPreferences.getBoolean(key, true);
				// Syncs the checkbox with the stored value, defaulting to checked when the key is
				// missing.
				cbPref.setChecked(checked);
			}else if (key.equals("app_sort")) {
				ListPreference listPref = (ListPreference)findPreference(key);
				String selected = sharedPreferences.getString(key, "0");
				listPref.setValue(selected);
				// setValue updates the selection so getEntry returns the label for the new value,
				// which becomes the summary.
				listPref.setSummary(listPref.getEntry());
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Summaries are set once the view exists and read straight from stored values, so they are
		// correct on first display before any change event.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		((ListPreference)findPreference("app_sort")).setSummary(((ListPreference)findPreference("app_sort")).getEntry());
		((ColorPickerPreference)findPreference("dialog_text_color")).setSummary(ColorPickerPreference.convertToARGB(pref.getInt("dialog_text_color", 0xFF000000)));
		((ColorPickerPreference)findPreference("dialog_selected_color")).setSummary(ColorPickerPreference.convertToARGB(pref.getInt("dialog_selected_color", 0xFF0001FF)));
		((ColorPickerPreference)findPreference("dialog_background_color")).setSummary(ColorPickerPreference.convertToARGB(pref.getInt("dialog_background_color", 0xFFD8D8D8)));
		
		findPreference("show_dialog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity().getApplicationContext(), ShowAppDialog.class);
        		// The extra value CONNECT_SETTINGS selects which apps ShowAppDialog lists.
        		i.putExtra("com.solsavia.headphoneconnect.ShowAppDialog.APPS", HeadphoneConnect.CONNECT_SETTINGS);
        		// NEW_TASK together with MULTIPLE_TASK starts the dialog in a new task each time
        		// rather than reusing an existing one.
        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        		getActivity().startActivity(i);
				return true;
			}
		});
	}
}
