/*
 * Routes each app launch: counts the open, records the version, stores a navigation index passed
 * by a launcher shortcut and works out a settings restart reason, then starts MainActivity and,
 * after it, either the intro on the very first open or the splash screen. It finishes itself at
 * once, so it never stays in the back stack.
 */
package com.solsavia.headphoneconnect.main.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.headphoneconnect.main.MainActivity;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.main.navigation.Navigation;
import com.solsavia.headphoneconnect.settings.Settings;

public class StartActivity extends Activity {

    public static final String TAG = StartActivity.class.getSimpleName();

    public static final String EXTRA_RESTART = "restart_settings";
    public static final String EXTRA_NAVIGATION_INDEX = "navigation_index";

    private SharedPreferences config, prefs;
    private MainApplication application;
    private ShortcutManager shortcutManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        config = getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
        application = (MainApplication) getApplication();

        // Applied before any other activity starts so all of them use the stored night mode.
        AppCompatDelegate.setDefaultNightMode(Settings.getNightMode(prefs));

        // ShortcutManager exists only from API 25; below that it stays null, and its one use is
        // guarded by the same check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            shortcutManager = getSystemService(ShortcutManager.class);

        int currentVersionCode = MainUtils.getCurrentVersionCode(this);
        int appOpens = config.getInt("pref_app_opens", 0);
        boolean versionHasChanged = config.getInt("pref_version_number", -1) != currentVersionCode;
        int restartSettingsReason = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // A shortcut's item index is stored as the selection the navigation adapter reads when
            // it is built without an explicit index.
            if(extras.containsKey(EXTRA_NAVIGATION_INDEX)){

                int navigationIndex = extras.getInt(EXTRA_NAVIGATION_INDEX);

                config.edit().putInt("pref_navigation_index", navigationIndex).apply();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){

                    String shortcut = Navigation.getShortcutForNavigationIndex(navigationIndex);
                    shortcutManager.reportShortcutUsed(shortcut);

                }
            }

            // Stays -1, meaning no restart, when the extra is absent.
            restartSettingsReason = extras.getInt(EXTRA_RESTART, restartSettingsReason);

        }

        String action = getIntent().getAction();

        // Opening from the system's network usage or app preferences entry forces reason 3,
        // overriding any extra.
        if(Intent.ACTION_MANAGE_NETWORK_USAGE.equals(action) || Intent.ACTION_APPLICATION_PREFERENCES.equals(action))
            restartSettingsReason = 3;

        // The very first open makes appOpens 1, which selects the intro below.
        appOpens++;
        config.edit().putInt("pref_app_opens", appOpens).apply();
        if (versionHasChanged) {

            config.edit().putInt("pref_version_number", currentVersionCode).apply();
        }

        Intent main_intent = new Intent(this, MainActivity.class);
        // MainActivity is started first so the intro or splash opens after it and leaves it in
        // view when they finish.
        main_intent.putExtra("restart_reason", restartSettingsReason);
        startActivity(main_intent);

        if (appOpens == 1) {
            Intent intro_intent = new Intent(this, IntroActivity.class);
            startActivity(intro_intent);
        } else if (restartSettingsReason == -1) {
            Intent splash_intent = new Intent(this, SplashActivity.class);
            startActivity(splash_intent);
        }

        finish();
    }

}
