/*
 * Hosts the settings screen: it attaches a single SettingsFragment, reacts to a restart code
 * carried by the launching intent, and gathers three pending-update flags that it hands back to
 * its caller when it finishes. The flags start false. They are switched on through setUpdateUi,
 * setUpdateItems and setUpdateAdvertisement, or by results that PreferenceActivity returns under
 * request code 2, and they are never switched off. They survive recreation through the saved
 * instance state. finish reports them with RESULT_FIRST_USER, but only when at least one is true, and
 * the fragment anchors its Snackbars on the layout that getCoordinatorLayout returns.
 */
package com.solsavia.headphoneconnect.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Intent extra read in onCreate; its int value picks one of the RESTART_VALUE_* cases, and a
     * launch without it falls to -1, which matches no case.
     */
    public final static String RESTART_EXTRA = "restart_settings";
    public final static String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Restart codes sent under RESTART_EXTRA. SettingsFragment sends DEFAULTS after a restore that
     * changed the night mode, and IMPORT after a successful import.
     */
    public final static int RESTART_VALUE_DEFAULTS = 0;
    public final static int RESTART_VALUE_THEME = 1;
    public final static int RESTART_VALUE_IMPORT = 2;
    public final static int RESTART_VALUE_SHORTCUT = 3;

    /**
     * Keys for the pending flags in the saved instance state only; the result intent built in
     * finish uses its own result_update_* keys.
     */
    public final String UPDATE_KEY_UI = "update_ui";
    public final String UPDATE_KEY_ITEMS = "update_items";
    public final String UPDATE_KEY_ADVERTISEMENT = "update_advertisement";

    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private Toolbar toolbar;
    private SettingsFragment settingsFragment;
    private CoordinatorLayout coordinatorLayout;
    private MainApplication mainApplication;

    /**
     * Flags telling the caller what to refresh once this screen closes; each one only ever goes
     * from false to true.
     */
    private boolean pendingUiUpdate;
    private boolean pendingItemsUpdate;
    private boolean pendingAdvertisementUpdate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_acitivty);

        //
        // Set up the application class
        //

        mainApplication = (MainApplication) getApplication();

        //
        // Get the Shared Preferences
        //

        configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);

        //
        // Get the user preferences
        //

        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        //
        // Get the CoordinatorLayout
        //

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.settings_activity);

        //
        // Check the intent and set the proper extra
        //

        int restartCode = -1;
        // restartCode stays -1 when the intent has no extras or no RESTART_EXTRA, so the switch below
        // does nothing on a plain launch, nor when the activity is recreated.
        Bundle extra = getIntent().getExtras();

        if (extra != null && savedInstanceState == null)
        {
            restartCode = extra.getInt(RESTART_EXTRA, -1);
        }

        //
        // Check the saved instance state for the pending update
        //

        if (savedInstanceState != null)
        {
            // Reading the flags back after a rotation or recreation keeps requests made earlier,
            // which finish would otherwise never report.
            pendingAdvertisementUpdate = savedInstanceState.getBoolean(UPDATE_KEY_ADVERTISEMENT);
            pendingUiUpdate = savedInstanceState.getBoolean(UPDATE_KEY_UI);
            pendingItemsUpdate = savedInstanceState.getBoolean(UPDATE_KEY_ITEMS);
        }

        else
        {
            pendingAdvertisementUpdate = false;
            pendingUiUpdate = false;
            pendingItemsUpdate = false;
        }

        //
        // Deal with the Toolbar
        //

        toolbar = (Toolbar) findViewById(R.id.settings_activity_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //
        // Setup the SettingsFragment
        //

        settingsFragment = (SettingsFragment) getFragmentManager()
                .findFragmentByTag(TAG);

        // After recreation the FragmentManager has already restored the fragment under TAG, so a
        // new one is added only on first creation; adding it every time would stack a second copy
        // in the container.
        if (settingsFragment == null)
        {
            settingsFragment = SettingsFragment.newInstance();

            getFragmentManager().beginTransaction().replace(R.id.settings_activity_container,
                    settingsFragment, TAG).commit();
        }

        //
        // Deal with the restart code
        //

        switch (restartCode)
        {
            case RESTART_VALUE_DEFAULTS:
            {
                Snackbar.make(coordinatorLayout, R.string.settings_snackbar_message_default_settings_restored, Snackbar.LENGTH_SHORT).show();
                break;
            }

            // Reopens PreferenceActivity at ITEM_GENERAL with request code 2, the same pairing
            // SettingsFragment uses for item clicks, so its result arrives in onActivityResult
            // like any other preference edit.
            case RESTART_VALUE_THEME:
            {
                Intent preferenceIntent = new Intent(this, PreferenceActivity.class);
                preferenceIntent.putExtra("prference_index", Settings.ITEM_GENERAL);
                startActivityForResult(preferenceIntent, 2);

                break;
            }

            case RESTART_VALUE_IMPORT:
            {
                Snackbar.make(coordinatorLayout, getString(R.string.settings_snackbar_message_import_restored), Snackbar.LENGTH_SHORT).show();
                break;
            }
        }
    }

    //
    // Set the various booleans for updating
    //

    public void setUpdateUi()
    {
        pendingUiUpdate = true;
    }

    public void setUpdateItems()
    {
        pendingItemsUpdate = true;
    }

    public void setUpdateAdvertisement()
    {
        pendingAdvertisementUpdate = true;
    }

    /**
     * The three flags are written under the UPDATE_KEY_* keys that onCreate reads back when
     * savedInstanceState is not null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //
        // Save the booleans for updating
        //

        outState.putBoolean(UPDATE_KEY_ADVERTISEMENT, pendingAdvertisementUpdate);
        outState.putBoolean(UPDATE_KEY_UI, pendingUiUpdate);
        outState.putBoolean(UPDATE_KEY_ITEMS, pendingItemsUpdate);

        super.onSaveInstanceState(outState);
    }

    //
    // Send off the settings before finishing
    //

    @Override
    public void finish()
    {
        //
        // Send the prefs that the user was in
        //

        Settings.sendPrefAnalyticEvent(this, prefs);

        //
        // Deal with exit UI
        //

        if (pendingItemsUpdate || pendingUiUpdate || pendingAdvertisementUpdate)
        {
            // Runs when any flag is true. For example, with only pendingUiUpdate set, the caller
            // gets RESULT_FIRST_USER with result_update_ui true and the other two false. With none
            // set, setResult is never called and the caller sees the default cancelled result.
            Intent returnIntent = new Intent();
            Bundle resultBundle = new Bundle();

            //
            // Put the values
            //

            resultBundle.putBoolean("result_update_items", pendingItemsUpdate);
            resultBundle.putBoolean("result_update_ui", pendingUiUpdate);
            resultBundle.putBoolean("result_update_advertisement", pendingAdvertisementUpdate);

            //
            // Add the extras and set the result
            //

            returnIntent.putExtras(resultBundle);
            setResult(RESULT_FIRST_USER, returnIntent);
        }

        //
        // Continue
        //

        super.finish();
    }

    // ------------------------ Menu Stuff ------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.settings_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Finishes like Back, so the result built in finish reaches the caller.
                finish();
                return true;
            }

            // Opens the system app-details screen for this package; the data URI has the form
            // package:<package name>.
            case R.id.settings_menu_item_manager:
            {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                intent.setData(uri);

                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles results from PreferenceActivity that arrive with request 2 and RESULT_FIRST_USER. Each
     * true extra switches on the matching flag, and a false one leaves an earlier true in place,
     * so several edits add up until finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2 && resultCode == RESULT_FIRST_USER)
        {
            Bundle resultBundle = data.getExtras();

            if (data.getExtras() != null)
            {
                if (resultBundle.getBoolean("result_update_advertisement"))
                {
                    pendingAdvertisementUpdate = true;
                }

                if (resultBundle.getBoolean("result_update_ui"))
                {
                    pendingUiUpdate = true;
                }

                if (resultBundle.getBoolean("result_update_items"))
                {
                    pendingItemsUpdate = true;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------ Getter / Setter Stuff ------------------------

    //
    // Return the CoordinatorLayout
    //

    public CoordinatorLayout getCoordinatorLayout()
    {
        // SettingsFragment casts its host to this class to reach this layout as the anchor for
        // every Snackbar it shows.
        return coordinatorLayout;
    }
}
