package com.solsavia.headphoneconnect.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.solsavia.headphoneconnect.extras.ObscuredSharedPreferences;

/**
 * The purchase screen of the first generation.
 */
public class InAppMarketFragmentActivity extends AppCompatActivity {

	/**
	 * Preference file holding the purchases the first generation reads: "comp" (ad free) and
	 * "sumto" (disconnect lists).
	 */
	public static final String MARKET_PREF_NAME = "market";

	public static SharedPreferences getMarketPreference(Context context) {
		final SharedPreferences market = context.getSharedPreferences(MARKET_PREF_NAME, Context.MODE_PRIVATE);
		// "comp" follows the ad-free purchase that the advertisement settings record.
		final boolean adFree = new ObscuredSharedPreferences(context,
				context.getSharedPreferences("birdperson", Context.MODE_PRIVATE)).getBoolean("morty", false);
		if (market.getBoolean("comp", false) != adFree) {
			market.edit().putBoolean("comp", adFree).commit();
		}
		return market;
	}
}
