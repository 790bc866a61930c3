/*
 * Shows one list of apps chosen by a navigation index, with a drawer fragment that switches lists,
 * a floating add button whose clicks go to the list fragment, and an optional banner. onCreate
 * reads the index from the "config" preferences and either reuses the fragments restored after
 * recreation or builds them. On a fresh start it either opens the settings for a restart reason or
 * shows a stored developer message. The settings screen reports what it changed through its result
 * extras, and onActivityResult applies those changes to the fragments and the banner. The live
 * toolbar action mode is held in a field that the back button and drawer navigation finish.
 */
package com.solsavia.headphoneconnect.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.ConfirmExitDialog;
import com.solsavia.headphoneconnect.headphone.HeadphoneFragment;
import com.solsavia.headphoneconnect.main.navigation.Navigation;
import com.solsavia.headphoneconnect.main.navigation.NavigationFragment;
import com.solsavia.headphoneconnect.main.navigation.NavigationItem;
import com.solsavia.headphoneconnect.settings.Settings;
import com.solsavia.headphoneconnect.settings.SettingsActivity;
import com.solsavia.headphoneconnect.settings.about.developer.DeveloperMessageDialog;
import com.solsavia.headphoneconnect.settings.about.developer.DeveloperMessageItem;
import com.tjeannin.apprate.AppRate;

/**
 * Main activity
 *
 *      Shows one list of apps, the drawer that switches between the lists, and the button that
 *      adds apps to the shown list
 */

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Read only on a fresh start in onCreate, where -1 (the default) means no restart; any other
     * value is passed on to SettingsActivity unchanged.
     */
    public static final String EXTRA_RESTART_REASON = "restart_reason";
    /**
     * Both settings launches use this code, and onActivityResult only acts on results that carry
     * it.
     */
    public static final int REQUEST_SETTINGS = 1;
    /**
     * Tags let onCreate find the fragments the system restored, and replacing the list under the
     * same tag keeps that lookup pointing at the current list.
     */
    private static final String TAG_NAVIGATION = "navigation", TAG_HEADPHONE = "headphone";

    /**
     * "config" holds app state such as the navigation index, and "prefs" holds the user settings
     * read here: ads, app rate, confirm exit and the developer message.
     */
    private SharedPreferences configPreferences, prefsPreferences;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private CoordinatorLayout coordinator;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private FloatingActionButton addButton;
    /**
     * Null whenever initBanner decided not to show a banner, so every lifecycle call checks it
     * first.
     */
    private AdView adView;
    /**
     * Set by startToolbarActionMode and cleared only through setActionModeToNull, so it is
     * non-null while a selection mode covers the toolbar.
     */
    private ActionMode actionMode;

    private NavigationFragment navigationFragment;
    /**
     * Replaced on each drawer navigation; the add button listener reads this field at click time,
     * so it always reaches the list currently shown.
     */
    private HeadphoneFragment headphoneFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // instantiate member preferences
        configPreferences = getSharedPreferences("config", MODE_PRIVATE);
        prefsPreferences = getSharedPreferences("prefs", MODE_PRIVATE);

        // instantiate UI elements
        drawerLayout = (DrawerLayout) findViewById(R.id.main_activity_drawer);
        coordinator = (CoordinatorLayout) findViewById(R.id.main_activity_coordinator);
        appBar = (AppBarLayout) findViewById(R.id.main_activity_app_bar);
        toolbar = (Toolbar) findViewById(R.id.main_activity_toolbar);
        addButton = (FloatingActionButton) findViewById(R.id.main_activity_add_fob);

        // set toolbar as app bar, with the drawer toggle on it
        setSupportActionBar(toolbar);
        // Registered as a drawer listener so the toolbar icon follows the drawer as it slides;
        // onPostCreate then syncs its starting state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // the list shown is the stored navigation index (a shortcut or the drawer sets it)
        int index = configPreferences.getInt(Settings.CONFIG_KEY_NAVIGATION_INDEX, Navigation.ITEM_CONNECT);
        // With no stored index the connect list is shown, and the title and both fragments are
        // derived from this same index.
        getSupportActionBar().setTitle(Navigation.getNameForItem(this, index));

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // fragments restored after recreation are reused as they are
        navigationFragment = (NavigationFragment) fragmentManager.findFragmentByTag(TAG_NAVIGATION);
        // A restored drawer fragment keeps its own state, so a new one is only built when none was
        // found by its tag.
        if(navigationFragment == null) {
            navigationFragment = NavigationFragment.newInstance(index);
            transaction.replace(R.id.main_activity_navigation_container, navigationFragment, TAG_NAVIGATION);
        }
        headphoneFragment = (HeadphoneFragment) fragmentManager.findFragmentByTag(TAG_HEADPHONE);
        if(headphoneFragment == null) {
            headphoneFragment = HeadphoneFragment.newInstance(Navigation.getDatabaseTableForIndex(index), Navigation.getNameForItem(this, index));
            transaction.replace(R.id.main_activity_fragment_container, headphoneFragment, TAG_HEADPHONE);
        }
        // Committed even when both fragments were restored and nothing was added.
        transaction.commit();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headphoneFragment.onFloatingActionButtonClicked();
            }
        });

        // initialize banner ad container
        adView = Advertisement.initBanner((FrameLayout) findViewById(R.id.main_activity_ad_container), this, prefsPreferences, "ca-app-pub-0000000000000000/0000000000");

        // savedInstanceState is null only on the first creation, so a rotation does not repeat the
        // settings redirect, the developer message or the rate prompt.
        if(savedInstanceState == null) {
            // StartActivity passes the reason the app was restarted from the settings
            int restartReason = getIntent().getIntExtra(EXTRA_RESTART_REASON, -1);
            // For example, a restart reason of 2 opens the settings with that reason and skips the
            // developer message on this launch; -1 shows the message instead.
            if(restartReason != -1) {
                Intent settings = new Intent(this, SettingsActivity.class);
                settings.putExtra(SettingsActivity.RESTART_EXTRA, restartReason);
                startActivityForResult(settings, REQUEST_SETTINGS);
            } else {
                showDeveloperMessage();
            }

            // The rate prompt of the Other settings waits for at least 5 days and 4 launches
            if(prefsPreferences.getBoolean(Settings.OTHER_KEY_APP_RATE, Settings.OTHER_DEFAULT_SHOW_APP_RATE))
                new AppRate(this).setMinDaysUntilPrompt(5).setMinLaunchesUntilPrompt(4).setShowIfAppHasCrashed(false).init();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Shows the message DeveloperMessageService stored, when messages are shown in the app; the
     * dialog clears it, so it is shown once
     */
    private void showDeveloperMessage() {
        String message = prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_MESSAGE, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_MESSAGE);
        String status = prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_STATUS, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_STATUS);
        // An empty message shows nothing, and the stored status must equal the in-app entry
        // written as a string, so messages set to other delivery modes are not shown here.
        if(message.length() > 0 && String.valueOf(Settings.OTHER_DEVELOPER_ENTRIES_MESSAGE_IN_APP).equals(status)) {
            DeveloperMessageDialog.newInstance(new DeveloperMessageItem(
                    prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_TITLE, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_TITLE),
                    prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_SUBTITLE, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_SUBTITLE),
                    message,
                    prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_ID, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_ID),
                    prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_PAYLOAD, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_PAYLOAD),
                    prefsPreferences.getString(Settings.CONFIG_DEVELOPER_MESSAGE_KEY_TYPE, Settings.CONFIG_DEVELOPER_MESSAGE_DEFAULT_TYPE),
                    new Bundle())).show(getFragmentManager(), DeveloperMessageDialog.TAG);
        }
    }

    /**
     * Shows the list of the clicked drawer item; the drawer has already stored the index
     */
    public void onNavigationItemClicked(NavigationItem item, int index) {
        // A selection mode left open would act on the old list after it is replaced.
        if(actionMode != null) actionMode.finish();
        String name = Navigation.getNameForItem(this, index);
        // Each click builds a fresh list fragment instead of reusing the old one.
        headphoneFragment = HeadphoneFragment.newInstance(Navigation.getDatabaseTableForIndex(index), name);
        getFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment_container, headphoneFragment, TAG_HEADPHONE)
                .commit();
        getSupportActionBar().setTitle(name);
        // The previous list may have left the app bar collapsed or the button hidden, so both are
        // reset for the new list.
        expandAppBar(true, true);
        setFloatingActionButtonShowing(true);
    }

    public void openSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Applies what SettingsActivity reports it changed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER with extras counts; a cancelled return such as the back button
        // leaves everything unchanged, and a flag missing from the bundle reads as false.
        if(requestCode == REQUEST_SETTINGS && resultCode == RESULT_FIRST_USER && data != null && data.getExtras() != null) {
            Bundle resultBundle = data.getExtras();
            // The items flag reloads only the list, while the ui flag refreshes both fragments.
            if(resultBundle.getBoolean("result_update_items"))
                headphoneFragment.refreshFromItems();
            if(resultBundle.getBoolean("result_update_ui")) {
                navigationFragment.refreshFromSettings();
                headphoneFragment.refreshFromSettings();
            }
            if(resultBundle.getBoolean("result_update_advertisement")) {
                // The old banner is destroyed before its replacement is built; initBanner also
                // empties the container, so two banners never stack.
                if(adView != null) Advertisement.endBanner(adView);
                adView = Advertisement.initBanner((FrameLayout) findViewById(R.id.main_activity_ad_container), this, prefsPreferences, "ca-app-pub-0000000000000000/0000000000");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Show or hide the floating action button
     *
     * @param showing Whether to show the fob
     */
    public void setFloatingActionButtonShowing(boolean showing) {
        if(showing) addButton.show();
        else addButton.hide();
    }

    /**
     * Expand the app bar
     *
     * @param expand Whether to expand or collapse the app bar
     * @param animate Whether to animate the transition or not
     */
    public void expandAppBar(boolean expand, boolean animate) {
        appBar.setExpanded(expand, animate);
    }

    /**
     * Get the coordinator
     *
     * @return Coordinator
     */
    public CoordinatorLayout getCoordinator() {
        return coordinator;
    }

    /**
     * Starts an action mode over the toolbar and keeps it until setActionModeToNull
     */
    public ActionMode startToolbarActionMode(ActionMode.Callback callback) {
        // The returned mode is also kept so that back and navigation can finish it.
        actionMode = toolbar.startActionMode(callback);
        return actionMode;
    }

    public void setActionModeToNull() {
        actionMode = null;
    }

    @Override
    public void onBackPressed() {
        // Each press handles only the first case that applies: close the drawer, then end the
        // selection mode, then ask to confirm the exit, and only then leave.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if(actionMode != null) {
            actionMode.finish();
        } else if(prefsPreferences.getBoolean(Settings.OTHER_KEY_CONFIRM_EXIT, false)) {
            // The activity is not finished here; closing is left to the dialog.
            ConfirmExitDialog.showConfirmExit(this, prefsPreferences);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // adView is null when initBanner shows no banner
        if(adView != null) Advertisement.endBanner(adView);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the banner's work while the screen is in the background; onResume restarts it.
        if(adView != null) Advertisement.pauseBanner(adView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(adView != null) Advertisement.resumeBanner(adView);
        super.onResume();
    }
}
