package com.solsavia.headphoneconnect.settings.market;

/**
 * Google Play billing details shared by the screens that sell or accept donations.
 */
public class Market {
    public static final String TAG = Market.class.getSimpleName();

    /**
     * The app's Base64-encoded licence key from the Play Console, which the owner fills in before
     * a release. BillingProcessor uses it to verify purchase signatures; while it is empty, no
     * signature is checked. Purchases still come from Google Play alone.
     */
    private static final String API_KEY = "";

    public static String getApiKey() {
        return API_KEY;
    }
}
