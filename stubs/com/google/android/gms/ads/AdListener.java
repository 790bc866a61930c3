// Stand-in for the Google Mobile Ads SDK's AdListener (Google Play services ads): the callbacks an
// AdView or InterstitialAd reports its load result through. The defaults do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
