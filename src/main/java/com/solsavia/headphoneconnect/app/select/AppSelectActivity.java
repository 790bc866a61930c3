package com.solsavia.headphoneconnect.app.select;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.Advertisement;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.navigation.Navigation;
import com.google.android.gms.ads.AdView;

/**
 * App select activity
 *
 *      Allows the user to select one or several apps from the device
 */

public class AppSelectActivity extends AppCompatActivity {

    public final String TAG = AppSelectActivity.class.getSimpleName();

    private SharedPreferences configPreferences, prefsPreferences;

    private MainApplication application;
    private CoordinatorLayout coordinator;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private FloatingActionButton saveButton;
    private AdView adView;

    private AppSelectFragment fragment;

    public static final String EXTRA_TABLE = "table", EXTRA_NAME = "name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_select_activity);

        // instantiate member preferences
        configPreferences = getSharedPreferences("config", MODE_PRIVATE);
        prefsPreferences = getSharedPreferences("prefs", MODE_PRIVATE);

        application = (MainApplication) getApplication();

        // create variables to hold intent extras
        final String name, table;

        // instantiate variables with extras from intent if they exist
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The extras bundle may exist without these keys, so each falls back to the first
            // navigation item's name and the "connect" table.
            name = extras.getString("name", Navigation.getNameForItem(this, 0));
            table = extras.getString("table", "connect");
        } else {
            // default to these if they don't exist
            name = Navigation.getNameForItem(this, 0);
            table = "connect";
        }

        // instantiate UI elements
        saveButton = (FloatingActionButton) findViewById(R.id.app_select_activity_save_fob);
        coordinator = (CoordinatorLayout) findViewById(R.id.app_select_activity_coordinator);
        appBar = (AppBarLayout) findViewById(R.id.app_select_activity_app_bar);
        toolbar = (Toolbar) findViewById(R.id.app_select_activity_toolbar);

        // set toolbar as app bar and set name as title
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setSubtitle(getString(R.string.app_select_activity_toolbar_sub_title));

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A fragment restored under TAG after recreation is reused as is, so the table extra is
        // only applied on first creation.
        fragment = (AppSelectFragment) getFragmentManager().findFragmentByTag(TAG);
        if(fragment == null) {
            fragment = AppSelectFragment.newInstance(table);
            // Committing an empty transaction is harmless when the fragment already exists, which
            // is why commit stays outside this branch.
            transaction.replace(R.id.app_select_fragment_container, fragment, TAG);
        }

        // Brought to the front so the fragment container added below it in the layout does not
        // draw over the button.
        saveButton.bringToFront();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // navigate up from the same task
                NavUtils.navigateUpFromSameTask(AppSelectActivity.this);
            }
        });

        transaction.commit();

        // initialize banner ad container
        adView = Advertisement.initBanner((FrameLayout) findViewById(R.id.app_select_activity_ad_container), this, prefsPreferences, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Set the floating action button visible or not visible
     *
     * @param visible Whether to make the fob visible or not
     */
    public void setFloatingActionButtonVisible(boolean visible) {
        // set visibility
        saveButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Show the floating action button
     *
     * @param showing Not used; the fob is always shown
     */
    public void setFloatingActionButtonShowing(boolean showing) {
        // The argument is ignored; this only calls show(), and visibility set to GONE by
        // setFloatingActionButtonVisible is a separate state.
        saveButton.show();
    }

    @Override
    protected void onDestroy() {
        // adView can be null when initBanner returns no banner, so every lifecycle call on it is
        // guarded.
        if(adView != null) Advertisement.endBanner(adView);
        super.onDestroy();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out;

        switch(item.getItemId()) {
            // navigate up from the same task
            case android.R.id.home:
                // Up is consumed here, so super never sees the home item.
                out = true;
                NavUtils.navigateUpFromSameTask(this);
                break;
            // default case
            default:
                out = super.onOptionsItemSelected(item);
        }

        return out;
    }

    /**
     * Get the AppSelectFragment
     *
     * @return AppSelectFragment
     */
    public AppSelectFragment getAppSelectFragment() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // gets the current search view
        SearchView searchView = fragment.getSearchView();
        // A non-iconified search view counts as open; back first collapses it and only a second
        // press leaves the activity.
        if(searchView != null && !searchView.isIconified()) {
            // if it is open, then close it
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        } else {
            // if it isn't open, then handle as a normal press
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if(adView != null) Advertisement.pauseBanner(adView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(adView != null) Advertisement.resumeBanner(adView);
        super.onResume();
    }
}
