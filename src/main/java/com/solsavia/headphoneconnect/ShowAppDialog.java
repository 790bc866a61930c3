/*
 * Started with an APPS_KEY type and shows a dialog of stored apps for connect (0) or disconnect
 * (1), or the connect list when opened from settings (4). For 0 and 1 it may first set the music
 * stream volume from the default preferences. An empty list finishes the activity at once; exactly
 * one app with the matching single_default preference on launches that app directly instead of
 * showing AppDialog. The database is opened here and closed on every path once the apps are read.
 */
package com.solsavia.headphoneconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import com.solsavia.headphoneconnect.data.AppInfo;
import com.solsavia.headphoneconnect.data.DatabaseHandler;

import java.util.ArrayList;

public class ShowAppDialog extends FragmentActivity {

    public static final String TAG = ShowAppDialog.class.getSimpleName();
    
    /**
     * Intent extra holding the type: 0, 1 or 4.
     */
    public static final String APPS_KEY = "com.solsavia.headphoneconnect.ShowAppDialog.APPS";

    private DatabaseHandler mAppDatabase;
    
    private ArrayList<AppInfo> mApps;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        mAppDatabase = new DatabaseHandler(this);
        // Opened only when not already open, so a second open call is avoided.
        if (!mAppDatabase.isOpen()) {
            mAppDatabase.open();
        }
        
        // 4 = opened from settings, 0 = connect, 1 = disconnect
        int type = extras.getInt(APPS_KEY);
        // Type 4 skips the volume step and the single-app launch entirely.
        if (type == HeadphoneConnect.CONNECT_SETTINGS) {
            showDialogFromSettings();
        } else {
            if ((pref.getBoolean(type == HeadphoneConnect.CONNECT ? "connect_volume" : 
                "disconnect_volume", false))) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // Passed as the flags argument of setStreamVolume: FLAG_SHOW_UI when the matching
                // show-ui preference is on, 0 otherwise.
                int showNotification = 
                        (pref.getBoolean(type == HeadphoneConnect.CONNECT ? "connect_volume_show_ui" : 
                            "disconnect_volume_show_ui", false) ? AudioManager.FLAG_SHOW_UI : 0);

                if (type == HeadphoneConnect.CONNECT) {
                    // The connect level is a percentage scaled onto the stream's steps and
                    // truncated: with 15 steps the default 50 gives 15 * 0.5 = 7.5, cast to 7.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 
                            (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (pref.getInt("connect_volume_level", 50) / 100.0)),
                            showNotification);
                } else {
                    // Disconnect sets the level stored in MAIN_SHARED_PREF under
                    // connect_volume_last_level, default 7; this activity only reads that value.
                    SharedPreferences prefs = getSharedPreferences(MainActivity.MAIN_SHARED_PREF, 
                            Context.MODE_PRIVATE);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 
                            prefs.getInt("connect_volume_last_level", 7),
                            showNotification);
                }
            }
            mApps = mAppDatabase.getAllApps(type);

            // Nothing to offer, so the activity closes without showing anything.
            if (mApps.size() == 0) {
                mAppDatabase.close();
                finish();
            } else if (type == HeadphoneConnect.CONNECT && mApps.size() == 1 && 
                    pref.getBoolean("single_default", false)) {
                Intent appIntent = this.getPackageManager()
                        .getLaunchIntentForPackage(mApps.get(0).pname);
                // An uninstalled app, or one with no launcher entry, has no launch intent
                if (appIntent != null) startActivity(appIntent);
                mAppDatabase.close();
                finish();
            } else if (type == HeadphoneConnect.DISCONNECT && mApps.size() == 1 && 
                    pref.getBoolean("single_default_disconnect", false)) {
                Intent appIntent = this.getPackageManager()
                        .getLaunchIntentForPackage(mApps.get(0).pname);
                // An uninstalled app, or one with no launcher entry, has no launch intent
                if (appIntent != null) startActivity(appIntent);
                mAppDatabase.close();
                finish();
            } else {
                // The database is closed right after the dialog is shown; getApps still returns
                // the list already held in mApps.
                new AppDialog(this, mApps, type).show();
                mAppDatabase.close();
            }
        }
    }

    /**
     * Settings entry point; it always uses the connect list (type 0). Unlike the connect path it
     * shows a toast when the list is empty and never launches a single app directly.
     */
    public void showDialogFromSettings() {
        mApps = mAppDatabase.getAllApps(HeadphoneConnect.CONNECT);

        if (mApps.size() == 0) {
            Toast.makeText(this, getString(R.string.app_dialog_empty),
                    Toast.LENGTH_SHORT).show();
            mAppDatabase.close();
            finish();
        } else {
            new AppDialog(this, mApps, HeadphoneConnect.CONNECT).show();
            mAppDatabase.close();
        }
    }

    /**
     * Returns the list loaded in onCreate or showDialogFromSettings; null before either has run.
     */
    public ArrayList<AppInfo> getApps() {
        return mApps;
    }
}
