package com.solsavia.headphoneconnect.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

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
		return context.getSharedPreferences(MARKET_PREF_NAME, Context.MODE_PRIVATE);
	}
}
