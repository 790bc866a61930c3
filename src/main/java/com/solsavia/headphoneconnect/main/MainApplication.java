package com.solsavia.headphoneconnect.main;

import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solsavia.headphoneconnect.HeadphoneConnect;
import com.solsavia.headphoneconnect.app.PackageManagerRequestHandler;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.settings.Settings;
import com.squareup.picasso.Picasso;

/**
 * Application object. It extends HeadphoneConnect so casts to either class hold.
 * ANALYTIC_LOGGING is inherited.
 */
public class MainApplication extends HeadphoneConnect {

    public static final String TAG = MainApplication.class.getSimpleName();

    public static boolean DEVELOPER_MODE = false;

    private Database database;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        DEVELOPER_MODE = prefs.getBoolean(Settings.OTHER_KEY_DEVELOPER_MODE, Settings.OTHER_DEFAULT_DEVELOPER_MODE);
        ANALYTIC_LOGGING = prefs.getBoolean(Settings.OTHER_KEY_ANALYTICS, true);

        // Icons load through Picasso as app_launcher_request_handler://<package>
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .addRequestHandler(new PackageManagerRequestHandler(this)).build());
        } catch (IllegalStateException e) {
            // Already installed in this process
        }

        boolean playService = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        if (config.getBoolean(Settings.CONFIG_KEY_PLAY_SERVICE, !playService) != playService)
            config.edit().putBoolean(Settings.CONFIG_KEY_PLAY_SERVICE, playService).apply();
    }

    /**
     * One database helper for the whole process, created on first use; worker threads share it.
     */
    public synchronized Database getDatabase() {
        if (database == null)
            database = new Database(this);
        return database;
    }
}
