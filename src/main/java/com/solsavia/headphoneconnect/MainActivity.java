/*
 * Hosts the main screen: a navigation drawer fragment in menu_frame and a ConnectAppsListFragment
 * in content_frame, both built for the current list type (0 to 3, titled by getTitleForType).
 * NavigationFragment calls back into setNewFragment and navigationAction, which swap the content
 * fragment or open the settings, market, about and help screens. mSelected is the shared state: it
 * is saved across recreation, forced back to 0 for types 1 and 3 while the "sumto" market
 * preference is false, and passed to SelectAppsFragmentActivity. onStart and onStop start or stop
 * HeadphoneService from the "connect" and "disconnect" flags in MAIN_SHARED_PREF, and the ad view
 * follows the activity lifecycle.
 */
package com.solsavia.headphoneconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solsavia.aboutlib.AboutFragmentActivity;
import com.solsavia.headphoneconnect.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.headphoneconnect.headphone.HeadphoneService;
import com.solsavia.headphoneconnect.settings.SettingsActivity;
import com.solsavia.helplib.HelpFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    
    /**
     * Name of the private preferences file read here and in ShowAppDialog; it holds the first-run
     * prompt flag, the service flags "connect" and "disconnect", and connect_volume_last_level.
     */
    public static final String MAIN_SHARED_PREF = 
            "com.solsavia.headphoneconnect.mainsharedpref";
    
    /**
     * Null when the inflated layout has no drawer_layout; every use below checks for that, and
     * mDrawerToggle is only created when the drawer exists.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    
    private ConnectAppsListFragment mConnectAppsListFragment;
    
    private NavigationFragment mNavigationFragment;
    
    private AdView mAdView;
    
    /**
     * Request code for the settings screen; onActivityResult uses it to unregister the preference
     * listener that navigationAction registered. App selection uses request code 1.
     */
    private static final int SETTINGS_RESULT = 10;
    
    /**
     * Current list type, 0 to 3; it picks the action bar title and is handed to both fragments so
     * the drawer highlight and the shown list agree.
     */
    private int mSelected;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_activity);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            // The custom listener forwards every drawer event to mDrawerToggle so the toggle icon
            // follows the drawer.
            mDrawerLayout.setDrawerListener(new DrawerListener());

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mDrawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.START);

            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_open,
                    R.string.drawer_close);
        }
        
        SharedPreferences prefs = getSharedPreferences(MAIN_SHARED_PREF, 
                Context.MODE_PRIVATE);
        
        // Restores the type the user last viewed after rotation or process recreation; a fresh
        // launch starts at 0.
        if (savedInstanceState != null) {
            mSelected = savedInstanceState.getInt("mSelected");
        } else {
            mSelected = HeadphoneConnect.CONNECT; //Headphones connected
        }
        
        // While the "sumto" market preference is false, types 1 and 3 are not allowed, so a
        // restored 1 or 3 falls back to 0; NavigationFragment applies the same check on clicks.
        boolean disconnectEnabled = InAppMarketFragmentActivity.getMarketPreference(this)
                .getBoolean("sumto", false);
        if (!disconnectEnabled) {
            if (mSelected == 1 || mSelected == 3) {
                mSelected = 0;
            }
        }
        
        // Both fragments are built from the same mSelected and committed in one transaction.
        // replace, not add, keeps a recreated activity from stacking new fragments on top of the
        // restored ones.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        getSupportActionBar().setTitle(getTitleForType(mSelected));
        mConnectAppsListFragment = ConnectAppsListFragment.newInstance(mSelected);
        
        transaction.replace(R.id.content_frame, mConnectAppsListFragment);

        mNavigationFragment = NavigationFragment.newInstance(mSelected);
        transaction.replace(R.id.menu_frame, mNavigationFragment);

        transaction.commit();
        
        mAdView = (AdView) findViewById(R.id.adView);
        HeadphoneConnect.initAds(mAdView, this);
        
        // Only on a fresh launch, so rotation does not show the prompt again; the flag stays true
        // until the user picks the dialog's positive button.
        if (savedInstanceState == null) {
            boolean isFirstRun = prefs.getBoolean("show_notification_prompt", true);
            if (isFirstRun) {
                showNotificationPromt();
            }
        }
    }
    
    /**
     * Maps a list type to its action bar title; any value outside 0..3 yields an empty string.
     */
    public String getTitleForType(int type) {
        String ret = "";
        switch(type) {
        case HeadphoneConnect.CONNECT:
            ret = getString(R.string.headphones_connected);
            break;
        case HeadphoneConnect.DISCONNECT:
            ret = getString(R.string.headphones_disconnected);
            break;
        case HeadphoneConnect.BLACKLIST_CONNECT:
            ret = getString(R.string.connect_black_list);
            break;
        case HeadphoneConnect.BLACKLIST_DISCONNECT:
            ret = getString(R.string.disconnect_black_list);
            break;
        default:
            break;
        }
        
        return ret;
    }
    
    /**
     * Handles the drawer footer actions by view id. It returns true when the id was handled and
     * false for any other id.
     */
    public boolean navigationAction(int id) {
        boolean ret = true;
        
        switch (id) {
        case R.id.navigation_action_settings:
            
            // Registered before settings open and removed in onActivityResult when SETTINGS_RESULT
            // comes back, so ad, debug and analytics changes made there take effect at once.
            PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
            
            // Both branches start the same settings activity, and it reports back with
            // SETTINGS_RESULT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_RESULT);
            } else {
                startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_RESULT);
            }
            break;
        case R.id.navigation_action_in_app_market:
            
            startActivity(new Intent(this, InAppMarketFragmentActivity.class));
            break;
        case R.id.navigation_action_about:
        	// The about screen is set up entirely through extras: logging flag, data path, theme
        	// color, app name and icon resource ids.
        	Intent aboutIntent = new Intent(this, AboutFragmentActivity.class);
        	aboutIntent.putExtra("debug", HeadphoneConnect.DEBUG_LOGGING);
        	aboutIntent.putExtra("server_data_path", "http://appdata.example/mad/android/headphone_connect");
        	aboutIntent.putExtra("theme_color", getResources().getColor(R.color.app_theme_color));
        	aboutIntent.putExtra("app_name", getString(R.string.app_name));
        	aboutIntent.putExtra("download_icon", R.drawable.ic_download);
        	aboutIntent.putExtra("email_icon", R.drawable.ic_email);
        	aboutIntent.putExtra("web_icon", R.drawable.ic_website);
        	aboutIntent.putExtra("menu_icon", R.drawable.ic_license_link);
            startActivity(aboutIntent);
            break;
        case R.id.navigation_action_help:
        	Intent helpIntent = new Intent(this, HelpFragmentActivity.class);
        	helpIntent.putExtra("debug", HeadphoneConnect.DEBUG_LOGGING);
        	helpIntent.putExtra("server_data_path", "http://appdata.example/mad/android/headphone_connect");
        	helpIntent.putExtra("theme_color", getResources().getColor(R.color.app_theme_color));
        	helpIntent.putExtra("app_name", getString(R.string.app_name));
        	
        	// Three parallel lists, one entry per help page, where index i of each list belongs to
        	// page i: tablets (the isTablet resource) get three pages, phones get four.
        	ArrayList<String> helpTitleIds = new ArrayList<String>();
        	ArrayList<String> helpContentText = new ArrayList<String>();
        	ArrayList<String> helpContentIds = new ArrayList<String>();
        	if (getResources().getBoolean(R.bool.isTablet)) {
        		helpTitleIds.add("help_title_1");
            	helpTitleIds.add("help_title_2");
            	helpTitleIds.add("help_title_3");
            	helpContentText.add(getString(R.string.help_tab_1));
            	helpContentText.add(getString(R.string.help_tab_2));
            	helpContentText.add(getString(R.string.help_tab_3));
            	helpContentIds.add("help_tab_page_1.png");
            	helpContentIds.add("help_tab_page_2.png");
            	helpContentIds.add("help_tab_page_3.png");
        	} else {
            	helpTitleIds.add("help_title_1");
            	helpTitleIds.add("help_title_2");
            	helpTitleIds.add("help_title_3");
            	helpTitleIds.add("help_title_4");
            	helpContentText.add(getString(R.string.help_screen_1));
            	helpContentText.add(getString(R.string.help_screen_2));
            	helpContentText.add(getString(R.string.help_screen_3));
            	helpContentText.add(getString(R.string.help_screen_4));
            	helpContentIds.add("help_phone_page_1.png");
            	helpContentIds.add("help_phone_page_2.png");
            	helpContentIds.add("help_phone_page_3.png");
            	helpContentIds.add("help_phone_page_4.png");
        	}

        	helpIntent.putExtra("content_titles", helpTitleIds);
        	helpIntent.putExtra("titles_titles", helpContentText);
        	helpIntent.putExtra("content_ids", helpContentIds);
        	
        	startActivity(helpIntent);
        	
            break;
        default:
            ret = false;
            break;
        }
        
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        // The hardware menu key opens or closes the drawer instead of the options menu; without a
        // drawer the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && mDrawerLayout != null) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Called by NavigationFragment. -1 only closes the drawer (used when a locked type is
     * refused); any other value swaps in a new list fragment if it differs from mSelected, then
     * closes the drawer. Picking the current type again skips the transaction, so the list is not
     * rebuilt.
     */
    public void setNewFragment(int type) {
        if (type == -1) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } else {
            if (mSelected != type) {
                mSelected = type;
                getSupportActionBar().setTitle(getTitleForType(type));
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();   

                // Fade in and out for enter, exit, pop enter and pop exit.
                transaction.setCustomAnimations(android.R.anim.fade_in, 
                        android.R.anim.fade_out, android.R.anim.fade_in, 
                        android.R.anim.fade_out);
                
                mConnectAppsListFragment = ConnectAppsListFragment.newInstance(type);
                transaction.replace(R.id.content_frame, mConnectAppsListFragment);
                transaction.commit();
            }
            
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        }
    }
    
    /**
     * Positive button stores show_notification_prompt = false, so onCreate stops showing the
     * dialog. The negative button only dismisses it, so it comes back on the next fresh launch.
     */
    public void showNotificationPromt() { 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.on_going_notification);
        builder.setMessage(R.string.notification_prompt);

        builder.setPositiveButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences(MainActivity.MAIN_SHARED_PREF, 
                        Context.MODE_PRIVATE);
                prefs.edit().putBoolean("show_notification_prompt", false).commit();
            }
            
        });
        
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no-op
            }
            
        });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The drawer toggle gets first chance at the item, which is how the home button opens the
        // drawer; only unhandled items reach the switch.
        if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
            case R.id.action_select_connect_apps:
                // Request code 1 makes onActivityResult reload the list when the selection screen
                // returns; "type" tells that screen which list to edit.
                startActivityForResult(new Intent(this, SelectAppsFragmentActivity.class).putExtra("type", mSelected), 1);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The rate prompt waits for at least 5 days and 4 launches and is not shown after a crash.
        AppRate appRate = new AppRate(this)
        .setMinDaysUntilPrompt(5)
        .setMinLaunchesUntilPrompt(4)
        .setShowIfAppHasCrashed(false);
        appRate.init();

        // The service runs while connect or disconnect is enabled and is stopped otherwise. onStop
        // repeats the check, so a change made while the screen is visible is applied when the user
        // leaves.
        SharedPreferences prefs = getSharedPreferences(MainActivity.MAIN_SHARED_PREF, 
                Context.MODE_PRIVATE);
        boolean connect = prefs.getBoolean("connect", false);
        boolean disconnect = prefs.getBoolean("disconnect", false);

        Intent service = new Intent(this, HeadphoneService.class);
        if (connect || disconnect) {
            startService(service);
        } else {
            stopService(service);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences sp = getSharedPreferences(MainActivity.MAIN_SHARED_PREF, 
                Context.MODE_PRIVATE);
        boolean connect = sp.getBoolean("connect", false);
        boolean disconnect = sp.getBoolean("disconnect", false);

        Intent sIntent = new Intent(this, HeadphoneService.class);

        if (connect || disconnect) {
            startService(sIntent);
        } else {
            stopService(sIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to restore the list type.
        outState.putInt("mSelected", mSelected);

        // Always call the superclass implementation of this method.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            HeadphoneConnect.resumeAd(mAdView);
        }
        // Play Services are checked on every resume, not only at creation.
        HeadphoneConnect.checkPlayServices(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            HeadphoneConnect.pauseAd(mAdView);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            HeadphoneConnect.endAd(mAdView);
        }      
        super.onDestroy();
    }

    /**
     * Request code 1 reloads the list whatever the result code; SETTINGS_RESULT unregisters the
     * listener added in navigationAction. resultCode and data are not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // check request code
        if (requestCode == 1) {
            if (mConnectAppsListFragment != null) {
                mConnectAppsListFragment.reload();
            }
        } else if (requestCode == SETTINGS_RESULT) {
            PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle update its icon after rotation or other configuration changes.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after state restore so the toggle icon matches whether the drawer is open.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }
    
    /**
     * Registered in navigationAction and removed in onActivityResult. Ad keys rebuild the ad view;
     * "debug" and "analytics" update the static logging flags in HeadphoneConnect, which default
     * to false and true when the key is absent.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = 
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("advertisement") || key.equals("advertisement_birthday")
                    || key.equals("advertisement_gender")
                    || key.equals("use_advertisement_birthday")) {
                if (mAdView != null) {
                    HeadphoneConnect.initAds(mAdView, MainActivity.this);
                }
            } else {
                if (key.equals("debug")) {
                    HeadphoneConnect.DEBUG_LOGGING = sharedPreferences.getBoolean("debug", false);
                } else if (key.equals("analytics")) {
                    HeadphoneConnect.ANALYTIC_LOGGING = sharedPreferences.getBoolean(key, true);
                }
            }
        }
    };

    /**
     * Forwards each drawer callback to mDrawerToggle; each one checks it for null first.
     */
    private class DrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        }
    }
}
