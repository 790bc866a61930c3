/*
 * Builds the settings screen from XML resources and keeps it in step with stored values. onCreate
 * and onViewCreated each choose one of two resources by the "sumto" flag read from the market
 * preferences, then onViewCreated wires up the ad switch, the list preferences and the color
 * preferences. The "comp" flag from the same store gates the ad switch: while it is false, clicks
 * and releases open a purchase dialog. Summaries of the list and color preferences are set once
 * from the default shared preferences, then kept current by change listeners and by a
 * shared-preference listener registered between onStart and onStop. Bluetooth checkboxes are
 * unchecked and disabled when the device reports no adapter.
 */
package com.solsavia.headphoneconnect.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.inappbilling.InAppMarketFragmentActivity;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.jraf.android.backport.switchwidget.Switch;
import org.jraf.android.backport.switchwidget.SwitchPreference;

public class GingerbreadPreferenceFragment extends PreferenceFragment
{
	private final String TAG = GingerbreadPreferenceFragment.class.getSimpleName();
	private Preference mSwitch;
	private Preference mGender;
	private Preference mBirthday;
	public GingerbreadPreferenceFragment() {}
	
	/**
	 * Refreshes a color summary whenever one of the three color keys is written. The fallback
	 * colors match the ones used in onViewCreated, and any other key is ignored.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
		{
			if (key.equals("dialog_text_color"))
			{
				final ColorPickerPreference preference = (ColorPickerPreference)findPreference("dialog_text_color");
				preference.setSummary(ColorPickerPreference.convertToARGB(sharedPreferences.getInt("dialog_text_color", 0xff000000)));
			}
			else if (key.equals("dialog_selected_color"))
			{
				final ColorPickerPreference preference = (ColorPickerPreference)findPreference("dialog_selected_color");
				preference.setSummary(ColorPickerPreference.convertToARGB(sharedPreferences.getInt("dialog_selected_color", 0xff0001ff)));
			}
			else if (key.equals("dialog_background_color"))
			{
				final ColorPickerPreference preference = (ColorPickerPreference)findPreference("dialog_background_color");
				preference.setSummary(ColorPickerPreference.convertToARGB(sharedPreferences.getInt("dialog_background_color", 0xffd8d8d8)));
			}
		}
	};
	
	/**
	 * Creates the fragment with an empty argument Bundle, and nothing in this class reads it.
	 */
	public static GingerbreadPreferenceFragment newInstance()
	{
		final GingerbreadPreferenceFragment f = new GingerbreadPreferenceFragment();
		final Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The "sumto" flag chooses which header resource is added. In both branches the defaults
		// are taken from the full header resource.
		final SharedPreferences preferenceManager = InAppMarketFragmentActivity.getMarketPreference(getActivity());
		final boolean sumto = preferenceManager.getBoolean("sumto", false);
		
		if (sumto)
		{
			// Because readAgain is false, defaults are written only the first time, so values the
			// user has already set are kept.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_gingerbread_headers, false);
			addPreferencesFromResource(R.xml.pref_gingerbread_headers);
		}
		else
		{
			PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_gingerbread_headers, false);
			addPreferencesFromResource(R.xml.pref_gingerbread_headers_disconnect_disabled);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The listener is registered here and removed in onStop, so summaries are only refreshed
		// this way while the fragment is started.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// These lookups expect the keys to exist in the loaded header resource, and the casts
		// below fail if a key is missing or has another type.
		mSwitch = (SwitchPreference)findPreference("advertisement");
		mGender = findPreference("advertisement_gender");
		mBirthday = findPreference("advertisement_birthday");
		
		final SharedPreferences preferenceManager = InAppMarketFragmentActivity.getMarketPreference(getActivity());
		final boolean comp = preferenceManager.getBoolean("comp", false);
		// comp is read once here for the click listener. The touch listener below reads it again
		// on every event, so a purchase made later takes effect without rebuilding the view.
		if (!comp)
		{
	        mSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Returning true marks the click as handled.
					Settings.showPurchaseDialog(getActivity(), R.string.ad_free_purchase_dialog_title,
							R.string.ad_free_purchase_dialog_message);
                	return true;
				}
			});
		}
		
		
		((SwitchPreference)mSwitch).setOnBindListener(new SwitchPreference.OnBindViewListener() {
			
			@Override
			public void onBindView(Switch switchview)
			{
				// Swallow taps and drags on the switch until the ad-free upgrade is owned
				switchview.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						final SharedPreferences prefs = InAppMarketFragmentActivity.getMarketPreference(getActivity());
						final boolean comp = prefs.getBoolean("comp", false);
						// Only UP and MOVE are consumed when comp is false. DOWN returns false so
						// the switch still sees the press, but its own handler never receives the
						// release or drags.
						if (event.getAction() == MotionEvent.ACTION_UP)
						{
							if (!comp)
							{
								Settings.showPurchaseDialog(getActivity(), R.string.ad_free_purchase_dialog_title,
										R.string.ad_free_purchase_dialog_message);
	                        	return true;
							}
						}
						else if (event.getAction() == MotionEvent.ACTION_MOVE)
						{
							if (!comp)
							{
								return true;
							}
						}
						return false;
					}
				});
			}
		});
		
		// getEntry gives the display label of the stored value rather than the value itself.
		mGender.setSummary(((ListPreference)mGender).getEntry());
		mBirthday.setSummary(DatePreference.getDateForString(pref, "advertisement_birthday"));
		
		mGender.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			
			// The listener runs before the new value is stored, so setValue is called first, or
			// getEntry would still return the old label. Returning true then lets the framework
			// persist the same value.
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				((ListPreference)preference).setValue((String)newValue);
				((ListPreference)preference).setSummary(((ListPreference)preference).getEntry());
				return true;
			}
		});
		((ListPreference)findPreference("app_sort")).setSummary(((ListPreference)findPreference("app_sort")).getEntry());
        // Uses the same pattern as the gender list: store the value, then show its label.
        findPreference("app_sort").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				((ListPreference)preference).setValue((String)newValue);
				((ListPreference)preference).setSummary(((ListPreference)preference).getEntry());
				return true;
			}
		});
        
        ((ColorPickerPreference)findPreference("dialog_text_color")).setSummary(ColorPickerPreference.convertToARGB(pref.getInt("dialog_text_color", 0xff000000)));
        ((ColorPickerPreference)findPreference("dialog_selected_color")).setSummary(ColorPickerPreference.convertToARGB(pref.getInt("dialog_selected_color", 0xff0001ff)));
        ((ColorPickerPreference)findPreference("dialog_background_color")).setSummary(ColorPickerPreference.convertToARGB(pref.getInt("dialog_background_color", 0xffd8d8d8)));
        
        ((ColorPickerPreference)findPreference("dialog_text_color")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				// newValue is turned into a string and parsed back to an int. For black,
				// 0xff000000 is the int -16777216, so the text "-16777216" parses back to the same
				// color.
				preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
				return true;
			}
		});
        
        ((ColorPickerPreference)findPreference("dialog_selected_color")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
				return true;
			}
		});
        
        ((ColorPickerPreference)findPreference("dialog_background_color")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
				return true;
			}
		});
        
        // The same "sumto" flag is read again to append one of two disconnect resources after the
        // headers added in onCreate.
        final SharedPreferences preferenceManager2 = InAppMarketFragmentActivity.getMarketPreference(getActivity());
		final boolean sumto = preferenceManager2.getBoolean("sumto", false);
		
		if(sumto)
		{
			PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_disconnect, false);
			addPreferencesFromResource(R.xml.pref_disconnect);
		}
		else
		{
			PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_disconnect_not_enabled, false);
			addPreferencesFromResource(R.xml.pref_disconnect_not_enabled);
		}
		
		// The key may be absent from the appended resource, so it is checked for null before the
		// casts.
		if(findPreference("bluetooth_disconnected") != null)
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A null default adapter means the device has no Bluetooth, so this option is
			// unchecked and disabled.
			if (mBluetoothAdapter == null)
			{
				((CheckBoxPreference)findPreference("bluetooth_disconnected")).setChecked(false);
				((CheckBoxPreference)findPreference("bluetooth_disconnected")).setEnabled(false);
			}
		}
		// Applies the same handling to the connect-triggered option.
		if(findPreference("bluetooth_connected") != null)
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null)
			{
				((CheckBoxPreference)findPreference("bluetooth_connected")).setChecked(false);
				((CheckBoxPreference)findPreference("bluetooth_connected")).setEnabled(false);
			}
		}
	}
	
	public void restoreDefaultPreference()
	{
		return;
	}
	
}
