/*
 * Applies a batch of add, delete, update or move operations on app rows in a named database table
 * on a worker thread and reports progress through local broadcasts. onHandleIntent reads the event
 * code, caller tag, table name and item list from the intent extras, sends a START broadcast,
 * applies each item through the application's shared Database, then sends an END broadcast with
 * the items that succeeded and those that failed. Missing or invalid extras produce an ERROR
 * broadcast with the extras code; an exception during database work produces an ERROR with the
 * database code and no END.
 */
package com.solsavia.headphoneconnect.app;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;

import java.util.ArrayList;

public class AppTransaction extends IntentService {
    public static final String TAG = AppTransaction.class.getSimpleName();

    public static final String BROADCAST_ACTION_START = "com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START";
    public static final String BROADCAST_ACTION_ERROR = "com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION";
    public static final String BROADCAST_ACTION_END = "com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END";

    public static final int BROADCAST_EVENT_VALUE_ADD = 0;
    public static final int BROADCAST_EVENT_VALUE_DELETE = 1;
    public static final int BROADCAST_EVENT_VALUE_UPDATE = 2;
    public static final int BROADCAST_EVENT_VALUE_MOVE = 3;

    public static final int BROADCAST_ERROR_VALUE_DATABASE = 1;
    public static final int BROADCAST_ERROR_VALUE_NONE = 0;
    public static final int BROADCAST_ERROR_VALUE_EXTRAS = 2;

    /**
     * Keys shared by the request intent and the broadcasts; the error code travels under the
     * literal key "error".
     */
    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final String BROADCAST_EXTRA_TAG = "tag";
    public static final String BROADCAST_EXTRA_TABLE = "table";
    public static final String BROADCAST_EXTRA_ITEMS = "items";
    public static final String BROADCAST_EXTRA_FAILED_ITEMS = "failed_items";

    /**
     * Reassigned per handled intent; event, tag, table and items keep the previous intent's values
     * until overwritten.
     */
    private ArrayList<AppItem> items;
    private ArrayList<AppItem> failedItems;
    private MainApplication application;
    private Database database;

    private int event;
    private String tag;
    private int error;
    private String table;
    private Bundle extras;
    private SharedPreferences prefs;
    private SharedPreferences config;
    private LocalBroadcastManager broadcastManager;

    public AppTransaction(String name) {
        super(name);
    }

    public AppTransaction(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        config = getSharedPreferences("config", MODE_PRIVATE);
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        application = (MainApplication) getApplication();
        database = application.getDatabase();
        // Obtained before the extras check so sendExtraError always has a manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        failedItems = new ArrayList<>();
        extras = intent.getExtras();

        if (extras == null) {
            sendExtraError();
            return;
        }

        event = extras.getInt(BROADCAST_EVENT_EXTRA, -1);
        // tag falls back to this class's TAG when absent; table has no default, and a null table
        // is rejected below.
        tag = extras.getString(BROADCAST_EXTRA_TAG, TAG);
        table = extras.getString(BROADCAST_EXTRA_TABLE, null);
        items = extras.getParcelableArrayList(BROADCAST_EXTRA_ITEMS);

        if (items == null || items.isEmpty() || table == null || event == -1){
            sendExtraError();
            return;
        }

        error = BROADCAST_ERROR_VALUE_NONE;

        Intent startIntent = new Intent(BROADCAST_ACTION_START);
        startIntent.putExtra(BROADCAST_EVENT_EXTRA, event);
        startIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
        startIntent.putExtra(BROADCAST_EXTRA_TABLE, table);
        // A separate list is sent so later removals from items cannot change the START payload.
        startIntent.putExtra(BROADCAST_EXTRA_ITEMS, new ArrayList<>(items));
        broadcastManager.sendBroadcast(startIntent);

        try {
            if (!database.isOpen()) database.open();

            // An event outside these four codes runs no operation, and END then reports every item
            // as succeeded.
            switch (event){
                case BROADCAST_EVENT_VALUE_ADD:
                    // On failure the item moves to failedItems and a is decremented so the element
                    // shifted into slot a is not skipped. Example: items A, B, C with B failing
                    // removes B at a=1, resets a to 0, and the next pass checks C at a=1.
                    for(int a = 0; a < items.size(); a++){
                        if (!database.addApp(items.get(a), table)) {
                            failedItems.add(items.remove(a));
                            a--;
                            Log.d(TAG, "failed to add");
                        } else {
                            Log.d(TAG, "added");
                        }
                    }
                    break;

                case BROADCAST_EVENT_VALUE_DELETE:
                    for(int a = 0; a < items.size(); a++){
                        if (!database.deleteApp(items.get(a).getPackagename(), table)) {
                            failedItems.add(items.remove(a));
                            a--;
                            Log.d(TAG, "failed to delete");
                        } else {
                            Log.d(TAG, "deleted");
                        }
                    }
                    break;

                case BROADCAST_EVENT_VALUE_UPDATE:
                case BROADCAST_EVENT_VALUE_MOVE:
                    for(int a = 0; a < items.size(); a++){
                        // A row count of zero from updateApp counts as failure; update and move
                        // share this path.
                        if (database.updateApp(items.get(a), table) == 0) {
                            failedItems.add(items.remove(a));
                            a--;
                            Log.d(TAG, "failed to update or moves");
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            MainLog.logException(this, TAG, e);
            error = BROADCAST_ERROR_VALUE_DATABASE;
            Intent errorIntent = new Intent(BROADCAST_ACTION_ERROR);
            errorIntent.putExtra("error", error);
            errorIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
            errorIntent.putExtra(BROADCAST_EXTRA_TABLE, table);
            broadcastManager.sendBroadcast(errorIntent);
            return;
        }

        Intent endIntent = new Intent(BROADCAST_ACTION_END);
        endIntent.putExtra(BROADCAST_EVENT_EXTRA, event);
        endIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
        // error is always the none code here, because the only place that changes it returns
        // before this point.
        endIntent.putExtra("error", error);
        endIntent.putExtra(BROADCAST_EXTRA_TABLE, table);
        endIntent.putExtra(BROADCAST_EXTRA_ITEMS, items);
        endIntent.putExtra(BROADCAST_EXTRA_FAILED_ITEMS, failedItems);
        broadcastManager.sendBroadcast(endIntent);
    }

    /**
     * When called before tag and table are read from extras, on a fresh instance both are sent
     * as null.
     */
    public void sendExtraError() {
        error = BROADCAST_ERROR_VALUE_EXTRAS;
        Intent errorIntent = new Intent(BROADCAST_ACTION_ERROR);
        errorIntent.putExtra("error", error);
        errorIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
        errorIntent.putExtra(BROADCAST_EXTRA_TABLE, table);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
