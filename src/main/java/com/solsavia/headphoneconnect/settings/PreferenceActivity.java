/*
 * Hosts one settings fragment, chosen by the EXTRA_INDEX extra, in a screen with a toolbar and a
 * coordinator layout that the fragments use for snackbars. Fragments call setUpdateUi,
 * setUpdateItems or setUpdateAdvertisement when their changes need the calling screen to refresh.
 * These flags survive recreation through the saved state and are returned from finish with result
 * code 1. onActivityResult first hands results to the billing processor of the developer or
 * advertisement fragment when one of them is shown.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.settings.about.developer.DeveloperFragment;

public class PreferenceActivity extends AppCompatActivity{

    public static final String TAG = PreferenceActivity.class.getSimpleName();

    /**
     * Intent extra holding the settings index; Settings.ITEM_DEVELOPER is used when the extra or
     * the whole bundle is missing.
     */
    public static final String EXTRA_INDEX  = "prference_index";

    private SharedPreferences configPrefs;
    private SharedPreferences prefs;

    private MainApplication application;

    private Toolbar toolbar;

    private CoordinatorLayout coordinator;

    private Fragment currentFragment;

    /**
     * These flags are only ever set to true, by the setUpdate methods or by restoring saved state,
     * and are never cleared while the activity lives.
     */
    private boolean updateUi;
    private boolean updateItems;
    private boolean updateAdvertisement;

    public final String UPDATE_KEY_UI = "update_ui";
    public final String UPDATE_KEY_ITEMS = "update_items";
    public final String UPDATE_KEY_ADVERTISEMENT = "update_advertisement";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Set content view.
        setContentView(R.layout.settings_preference_activity);

        //Set variables.
        application = (MainApplication)getApplication();
        configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        //Get views.
        coordinator = (CoordinatorLayout)findViewById(R.id.settings_preference_activity);
        toolbar = (Toolbar)findViewById(R.id.settings_preference_activity_toolbar);

        // Restores flags raised before a configuration change, so the result built in finish still
        // reports them.
        if(savedInstanceState != null){
            updateAdvertisement = savedInstanceState.getBoolean(UPDATE_KEY_ADVERTISEMENT);
            updateUi = savedInstanceState.getBoolean(UPDATE_KEY_UI);
            updateItems = savedInstanceState.getBoolean(UPDATE_KEY_ITEMS);

        } else {
            updateAdvertisement = false;
            updateUi = false;
            updateItems = false;
        }

        setSupportActionBar(toolbar);

        final Bundle bundle = getIntent().getExtras();

        final int extraIndex;

        if(bundle != null){
            extraIndex = bundle.getInt(EXTRA_INDEX, Settings.ITEM_DEVELOPER);

        } else {
            extraIndex = Settings.ITEM_DEVELOPER;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //Start fragment transaction.
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // After recreation the framework restores the fragment under TAG, so a new one is created
        // only when none is found. Otherwise the commit below carries no operations.
        currentFragment = getFragmentManager().findFragmentByTag(TAG);

        //Create fragment if null.
        if(currentFragment == null){
            // Settings maps the index to a fragment instance, and replace puts it in the container
            // under TAG.
            currentFragment = Settings.getFragmentForId(extraIndex);
            fragmentTransaction.replace(R.id.settings_preference_activity_container, currentFragment, TAG);
        }

        //Commit fragment transaction.
        fragmentTransaction.commit();

        //Set the header title.
        setHeaderTitle(extraIndex);
    }

    public void setUpdateUi(){
        updateUi = true;
    }

    public void setUpdateItems(){
        updateItems = true;
    }

    public void setUpdateAdvertisement(){
        updateAdvertisement = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        //Optional handling of in-app payment results.
        if(currentFragment instanceof DeveloperFragment && ((DeveloperFragment)currentFragment).getBillingProcessor() != null){
            if(!((DeveloperFragment)currentFragment).getBillingProcessor().handleActivityResult(requestCode, resultCode, data)){
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if(currentFragment instanceof AdvertisementPreferenceFragment && ((AdvertisementPreferenceFragment)currentFragment).getBillingProcessor() != null){
            if(!((AdvertisementPreferenceFragment)currentFragment).getBillingProcessor().handleActivityResult(requestCode, resultCode, data)){
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Handle non-billing related activity result here...
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void setHeaderTitle(int index){
        final String title = Settings.getTitleForId(this, index);

        getSupportActionBar().setTitle(title);
    }

    @Override
    public void finish(){
        // A result is set only when at least one flag is true; otherwise the caller gets the
        // default result.
        if(updateItems || updateUi || updateAdvertisement){
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putBoolean("result_update_items", updateItems);
            bundle.putBoolean("result_update_ui", updateUi);
            bundle.putBoolean("result_update_advertisement", updateAdvertisement);

            intent.putExtras(bundle);
            // Result code 1 with three boolean extras. For example, changing pref_banner alone
            // returns result_update_ui true and the other two false.
            setResult(RESULT_FIRST_USER, intent);
        }
        super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(UPDATE_KEY_ADVERTISEMENT, updateAdvertisement);
        outState.putBoolean(UPDATE_KEY_UI, updateUi);
        outState.putBoolean(UPDATE_KEY_ITEMS, updateItems);
        super.onSaveInstanceState(outState);
    }

    public CoordinatorLayout getCoordinator(){
        return coordinator;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnValue;

        switch(item.getItemId()){
            case android.R.id.home: {
                // Home finishes like Back, so the result built in finish reaches the caller.
                finish();
                returnValue = true;
            } break;

            default: {
                returnValue = super.onOptionsItemSelected(item);
            } break;
        }

        return returnValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
