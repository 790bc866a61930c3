/*
 * Keeps the splash up for a bounded time while an interstitial ad may load, then shows the ad if
 * it is ready and finishes the host activity. onCreate decides whether to request an ad and starts
 * AdWaitTask, which waits 0.5 s without an ad or up to 3 s with one; whichever comes first, the
 * wait ending or the ad loading, closes the splash. The started flag, true between onStart and
 * onStop, keeps the ad and the finish to times when the splash is visible; if the wait ends while
 * stopped, onStart finishes later.
 */
package com.solsavia.headphoneconnect.main.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solsavia.headphoneconnect.main.Advertisement;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class SplashFragment extends Fragment {

    private final String tag = SplashFragment.class.getSimpleName();

    private SharedPreferences config, prefs;
    private Activity activity;
    private MainApplication application;

    private InterstitialAd interstitialAd;
    private AdWaitTask adTask;
    /**
     * Milliseconds; the wait counts in 100 ms steps, so these are 5 and 30 steps.
     */
    private final long minDelay = 500, maxDelay = 3000;
    /**
     * Shared by the main-thread callbacks: timerElapsed lets onStart finish a splash whose wait
     * ended while it was stopped, and started holds back showing and finishing while it is not
     * visible.
     */
    private boolean timerElapsed, started;


    public SplashFragment() {
    }

    public static SplashFragment newInstance() {

        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retained so the wait task and the ad outlive activity recreation and SplashActivity
        // finds this same instance.
        setRetainInstance(true);

        activity = getActivity();
        config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        boolean showBanner = prefs.getBoolean("pref_advertisement", true);
        int incrementModule = 1;
        // With a modulus of 1 every remainder is 0, so this check always passes and only the ad
        // preference and the network decide.
        int appOpens = config.getInt("pref_app_opens", 0) % incrementModule;

        // interstitialAd stays null when no ad is requested, which both shortens the wait and
        // skips show().
        if (appOpens == 0 && showBanner && MainUtils.isNetworkAvailable(getActivity()))
            interstitialAd = Advertisement.buildInterstitial(getActivity(),
                    new SplashAdListener(), prefs, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        adTask = new AdWaitTask();
        adTask.execute();
    }

    @Override
    public void onStart() {

        super.onStart();
        started = true;
        if (timerElapsed) {
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {

        started = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Cancelling makes the wait loop exit at its next check, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so the splash is not finished from here.
        if (adTask != null)
            adTask.cancel(true);

        super.onDestroy();
    }

    private class AdWaitTask extends AsyncTask<Void, Void, Void> {

        private long startTime;

        private AdWaitTask() {

        }

        private boolean isRunning() {

            return getStatus().equals(Status.RUNNING);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // interstitialAd is set in onCreate before execute(), so the wait length is fixed for
            // this run.
            long pauseTime = interstitialAd == null ? minDelay : maxDelay;
            //wait for at least pause time or until task is cancelled
            long ellapsed = 0;
            // Checking isCancelled every 100 ms lets a cancel end the wait within one step; the
            // interrupt sent by cancel(true) is swallowed and the loop condition then exits.
            while (ellapsed < pauseTime && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                ellapsed += 100;
            }
            return null;

        }

        @Override
        protected void onPreExecute() {

            startTime = System.currentTimeMillis();
            timerElapsed = false;
        }

        @Override
        protected void onPostExecute(Void result) {

            // startTime now holds the elapsed wait in milliseconds; nothing here reads it
            // afterwards.
            startTime = System.currentTimeMillis() - startTime;
            timerElapsed = true;
            // Runs on the main thread; when not started, onStart shows the ad and finishes
            // instead.
            if (started) {
                if (interstitialAd != null && interstitialAd.isLoaded())
                    interstitialAd.show();
                if (getActivity() != null)
                    getActivity().finish();
            }

        }
    }

    public class SplashAdListener extends AdListener {

        @Override
        public void onAdLoaded() {

            // An ad that loads before the wait ends is shown at once, and the wait is cancelled so
            // onPostExecute does not show or finish a second time. When not started, nothing
            // happens here and the timer path shows the ad later if it is loaded.
            if (started) {

                interstitialAd.show();
                if (adTask != null && adTask.isRunning())
                    adTask.cancel(true);
                if (getActivity() != null)
                    getActivity().finish();
            }
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

        }


    }
}
