package com.solsavia.headphoneconnect.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solsavia.headphoneconnect.extras.ObscuredSharedPreferences;
import com.solsavia.headphoneconnect.settings.Settings;

/**
 * AdMob helpers: the banner of a screen and the splash interstitial.
 */
public class Advertisement {

    public static final String TAG = Advertisement.class.getSimpleName();

    /**
     * Ads are shown unless the remove-ads purchase is owned and the user switched them off.
     */
    private static boolean isAdvertisementOn(Activity activity, SharedPreferences prefs) {
        return !isAdFreePurchased(activity) || prefs.getBoolean(Settings.ADVERTISEMENT_KEY_STATUS, true);
    }

    /**
     * The remove-ads purchase that AdvertisementPreferenceFragment records from the store.
     */
    public static boolean isAdFreePurchased(Context context) {
        return new ObscuredSharedPreferences(context,
                context.getSharedPreferences("birdperson", Context.MODE_PRIVATE)).getBoolean("morty", false);
    }

    /**
     * Puts a banner in the container and loads it.
     *
     * @return the banner, or null with the container hidden when no ad is to be shown
     */
    public static AdView initBanner(final FrameLayout container, Activity activity, SharedPreferences prefs, String adUnitId) {
        container.removeAllViews();
        if (!isAdvertisementOn(activity, prefs) || !MainUtils.isNetworkAvailable(activity)) {
            container.setVisibility(View.GONE);
            return null;
        }

        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }
        });
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        return adView;
    }

    public static void endBanner(AdView adView) {
        adView.destroy();
    }

    public static void pauseBanner(AdView adView) {
        adView.pause();
    }

    public static void resumeBanner(AdView adView) {
        adView.resume();
    }

    /**
     * Requests an interstitial; null when no ad is to be shown.
     */
    public static InterstitialAd buildInterstitial(Activity activity, AdListener listener, SharedPreferences prefs, String adUnitId) {
        if (!isAdvertisementOn(activity, prefs))
            return null;

        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        return interstitialAd;
    }
}
