/*
 * Shows a splash screen whose window background is picked by night mode, and hosts a headless
 * SplashFragment that decides when to close it. The fragment is added under TAG only when the
 * fragment manager holds none, so a recreated activity reuses the retained fragment instead of
 * starting a second wait.
 */
package com.solsavia.headphoneconnect.main.start;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.settings.Settings;

public class SplashActivity extends FragmentActivity {

    public static final String TAG = SplashActivity.class.getSimpleName();

    private SharedPreferences config, prefs;
    private MainApplication application;

    private SplashFragment splashFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        config = getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) getApplication();

        // No layout is set, so the window background is the whole splash image; the dark variant
        // is used only when night mode is forced on.
        if(Settings.getNightMode(prefs) == AppCompatDelegate.MODE_NIGHT_YES)
            getWindow().setBackgroundDrawableResource(R.drawable.start_splash_background_dark);
        else
            getWindow().setBackgroundDrawableResource(R.drawable.start_splash_background);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // SplashFragment retains its instance, so after a configuration change it is found here
        // under this activity's TAG.
        splashFragment = (SplashFragment) getFragmentManager().findFragmentByTag(TAG);

        if (splashFragment == null) {

            splashFragment = SplashFragment.newInstance();
            // Added without a container view because it shows nothing itself.
            fragmentTransaction.add(splashFragment, TAG);

        }

        // Committed in both cases; when the fragment already exists the transaction is empty.
        fragmentTransaction.commit();

    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        // Requests an RGBA_8888 window surface once the window exists, giving the background full
        // color depth.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }


}
