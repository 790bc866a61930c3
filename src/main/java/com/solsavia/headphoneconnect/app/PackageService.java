/*
 * Handles one package event per intent on the IntentService worker thread and forwards it to
 * AppTransaction as an add, update or delete on the all_apps table. The event code and package
 * name come from PackageReceiver's extras, and missing or invalid ones are reported through a
 * local error broadcast. An added package is added outright. A removed one is deleted and then
 * passed to the same update step a replaced one uses, where the database decides between update
 * and add.
 */
package com.solsavia.headphoneconnect.app;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.MainApplication;

public class PackageService extends IntentService {

    public static final String TAG = PackageService.class.getSimpleName();

    public static final String BROADCAST_ERROR_EXTRA = "broadcast_error";
    public static final String BROADCAST_ERROR_ACTION = "com.solsavia.headphoneconnect.app.select.AppSuggestionService.BROADCAST_ERROR_ACTION";
    public static final int BROADCAST_ERROR_VALUE_NONE = 0;
    /**
     * The only error code that is sent, for missing or unusable extras.
     */
    public static final int BROADCAST_ERROR_VALUE_EXTRAS = 2;

    public static final String BROADCAST_EVENT_EXTRA = "broadcast_event";
    public static final int BROADCAST_EVENT_VALUE_ADDED = 1;
    public static final int BROADCAST_EVENT_VALUE_REMOVED = 2;
    /**
     * Replace is 0, so -1, not 0, marks a missing event when the extra is read.
     */
    public static final int BROADCAST_EVENT_VALUE_REPLACE = 0;
    public static final String BROADCAST_EXTRA_PACKAGE_NAME = "package_name";

    private MainApplication application;
    private Database database;
    private Bundle extras;
    private LocalBroadcastManager broadcastManager;
    private int errorCode;
    private String packageName;
    private int broadcastEvent;

    private SharedPreferences prefs;
    private SharedPreferences configPrefs;

    public PackageService(String name) {
        super(name);
    }

    public PackageService() {
        super(PackageService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All fields are reset on every intent; broadcastManager must be set here before
        // sendExtraError can run.
        configPrefs = getSharedPreferences("config", MODE_PRIVATE);
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        application = (MainApplication) getApplication();
        database = application.getDatabase();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Gets the extras from the Intent
        extras = intent.getExtras();

        // If the Intent doesn't contain extra information, reports the error and returns
        if(extras == null) {
            sendExtraError();
            return;
        }

        packageName = extras.getString(BROADCAST_EXTRA_PACKAGE_NAME);
        broadcastEvent = extras.getInt(BROADCAST_EVENT_EXTRA, -1);

        if(packageName == null || packageName.isEmpty() || broadcastEvent == -1) {
            sendExtraError();
            return;
        }

        switch(broadcastEvent) {

            case BROADCAST_EVENT_VALUE_REPLACE:
                // A replaced package needs no event-specific work and goes straight to the update
                // step below.
                break;

            case BROADCAST_EVENT_VALUE_ADDED:
                AppItem newApp = AppUtils.getInstalledAppInfo(this, prefs, getPackageManager(), packageName);
                // Adds the new application to the all apps table
                if(newApp != null) {
                    Intent dbIntent = new Intent(this, AppTransaction.class);
                    dbIntent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_ADD);
                    dbIntent.putExtra("table", "all_apps");
                    dbIntent.putExtra("items", AppUtils.getItemAsArrayList(newApp));
                    startService(dbIntent);
                }
                // Added once: the update step below would find it not yet stored and add it again
                return;

            case BROADCAST_EVENT_VALUE_REMOVED:
                // Only the package name is known once the package is gone, so the item sent for
                // deletion carries just that.
                AppItem removedApp = new AppItem();
                removedApp.setPackagename(packageName);
                Intent dbIntent = new Intent(this, AppTransaction.class);
                dbIntent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_DELETE);
                dbIntent.putExtra("table", "all_apps");
                dbIntent.putExtra("items", AppUtils.getItemAsArrayList(removedApp));
                startService(dbIntent);
                // Unlike an addition, a removal continues into the update step after the delete is
                // requested.
                break;

            default:
                // Unknown event codes end handling without sending anything.
                return;

        }

        // Updates the application in the all apps table, or adds it if it isn't there yet
        AppItem updateApp = AppUtils.getInstalledAppInfo(this, prefs, getPackageManager(), packageName);
        if(updateApp != null) {
            // The database is opened on demand because containsApp queries it directly from this
            // service.
            if(!database.isOpen()) {
                database.open();
            }
            Intent dbIntent = new Intent(this, AppTransaction.class);
            dbIntent.putExtra("items", AppUtils.getItemAsArrayList(updateApp));
            dbIntent.putExtra("table", "all_apps");
            // Whether the row already exists picks the transaction, so a replaced package not yet
            // stored is added instead of updated.
            if(database.containsApp(packageName, "all_apps")) {
                dbIntent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_UPDATE);
            } else {
                dbIntent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_ADD);
            }
            startService(dbIntent);
        }

    }

    public void sendExtraError() {
        // errorCode is always set to the extras error here; the broadcast goes only through
        // LocalBroadcastManager, so only receivers registered in this app get it.
        errorCode = BROADCAST_ERROR_VALUE_EXTRAS;
        Intent broadcastIntent = new Intent(BROADCAST_ERROR_ACTION);
        broadcastIntent.putExtra(BROADCAST_ERROR_EXTRA, errorCode);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
