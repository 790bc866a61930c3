/*
 * Shows an AppEventFragment dialog for the table named in the launching intent, defaulting to
 * "connect" when no table is given.
 */
package com.solsavia.headphoneconnect.app.event;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solsavia.headphoneconnect.main.MainApplication;

public class AppEventActivity extends FragmentActivity {

    public static final String TAG = AppEventActivity.class.getSimpleName();

    // Intent extras
    public static final String EXTRA_TABLE = "table";

    private MainApplication application;

    // Shared preferences
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;

    // Activity data
    private String table;
    private AppEventFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        configPrefs = getSharedPreferences("config", MODE_PRIVATE);
        application = (MainApplication) getApplication();

        // Gets the table from the intent, defaulting to the connect table
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            table = extras.getString(EXTRA_TABLE, "connect");
        } else {
            table = "connect";
        }

        // After a recreation the dialog is found again by TAG and reused, so a second copy is not
        // shown on top of it.
        fragment = (AppEventFragment) getFragmentManager().findFragmentByTag(TAG);
        if(fragment == null) {
            fragment = AppEventFragment.newInstance(table);
            fragment.show(getFragmentManager(), TAG);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this new intent, so its table is read instead of the
        // one from onCreate.
        setIntent(intent);
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            table = extras.getString(EXTRA_TABLE, "connect");
        } else {
            table = "connect";
        }

        // The old dialog is dismissed first when visible, then replaced by one for the new table
        // under the same tag.
        if(fragment.isVisible()) {
            fragment.dismiss();
        }

        fragment = AppEventFragment.newInstance(table);
        fragment.show(getFragmentManager(), TAG);

        super.onNewIntent(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations makes the activity close without a transition.
        overridePendingTransition(0, 0);
    }
}
