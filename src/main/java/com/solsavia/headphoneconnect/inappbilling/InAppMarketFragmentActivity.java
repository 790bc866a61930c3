package com.solsavia.headphoneconnect.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solsavia.headphoneconnect.main.Advertisement;
import com.solsavia.headphoneconnect.settings.PreferenceActivity;
import com.solsavia.headphoneconnect.settings.Settings;

/**
 * The purchase screen of the older version: the settings screen opened on the advertisement
 * item, where the ad-free purchase is sold.
 */
public class InAppMarketFragmentActivity extends PreferenceActivity {

	/**
	 * Preference file holding the purchases the older version reads: "comp" (ad free) and
	 * "sumto" (disconnect lists).
	 */
	public static final String MARKET_PREF_NAME = "market";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EXTRA_INDEX, Settings.ITEM_ADVERTISEMENT);
		super.onCreate(savedInstanceState);
	}

	public static SharedPreferences getMarketPreference(Context context) {
		final SharedPreferences market = context.getSharedPreferences(MARKET_PREF_NAME, Context.MODE_PRIVATE);
		// "comp" follows the ad-free purchase that the advertisement settings record.
		final boolean adFree = Advertisement.isAdFreePurchased(context);
		if (market.getBoolean("comp", false) != adFree) {
			market.edit().putBoolean("comp", adFree).commit();
		}
		return market;
	}
}
