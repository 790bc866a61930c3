package com.solsavia.headphoneconnect.app.select;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.MainApplication;

import java.util.ArrayList;

/**
 * App suggestion service
 *
 *      Looks up app suggestions for a query in the database and broadcasts them
 */

public class AppSuggestionService extends IntentService {


    public static final String TAG = AppSuggestionService.class.getSimpleName();

    private SharedPreferences configPreferences, prefsPreferences;
    private MainApplication application;
    private Database database;
    private LocalBroadcastManager broadcastManager;
    private ArrayList<String> suggestions;
    private String tag, query;
    private int errorCode;
    private Bundle extras;

    public static final String BROADCAST_ACTION_ERROR = "com.solsavia.headphoneconnect.app.select.AppSuggestionService.BROADCAST_ERROR_ACTION";
    public static final String BROADCAST_ERROR_EXTRA = "error";
    public static final int BROADCAST_ERROR_VALUE_NONE = 0, BROADCAST_ERROR_VALUE_DATABASE = 1, BROADCAST_ERROR_VALUE_EXTRAS = 2;

    public static final String BROADCAST_ACTION_QUERY = "com.solsavia.headphoneconnect.app.select.AppSuggestionService.BROADCAST_EVENT_ACTION";
    public static final String BROADCAST_EXTRA_TAG = "tag";
    public static final String BROADCAST_EXTRA_QUERY = "query";
    public static final String BROADCAST_EXTRA_ITEMS = "items";

    /**
     * Constructor for app suggestion service that sets name
     *
     * @param name Name of service
     */
    public AppSuggestionService(String name) {
        super(name);
    }

    /**
     * Default constructor for app suggestion service that sets name to TAG
     */
    public AppSuggestionService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the database query does
     * not block the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        configPreferences = getSharedPreferences("config", MODE_PRIVATE);
        prefsPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
        application = (MainApplication) getApplication();

        database = application.getDatabase();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // get intent extras
        extras = intent.getExtras();
        if(extras != null) {
            // if they aren't null, then instantiate variables
            tag = extras.getString(BROADCAST_EXTRA_TAG, TAG);
            query = extras.getString(BROADCAST_EXTRA_QUERY);
            errorCode = BROADCAST_ERROR_VALUE_NONE;

            // validate extras
            if(tag != null && query != null && !query.isEmpty()) {
                // if database isn't open, then open it
                if(!database.isOpen()) database.open();

                // retrieve app suggestions for query from the database
                suggestions = database.getSuggestions(query);

                // create new intent to broadcast query data
                Intent broadcastIntent = new Intent(BROADCAST_ACTION_QUERY);
                broadcastIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
                broadcastIntent.putExtra(BROADCAST_EXTRA_QUERY, query);
                // The query is echoed back with its results so a receiver can discard answers for
                // text the user has since changed.
                broadcastIntent.putExtra(BROADCAST_EXTRA_ITEMS, suggestions);

                // send the new intent
                broadcastManager.sendBroadcast(broadcastIntent);
            } else sendExtraError();
        } else sendExtraError();
    }

    /**
     * The tag here is whatever was read from the current intent, or the value left from an earlier
     * intent when this one had no extras, since fields persist between calls.
     */
    public void sendExtraError() {
        errorCode = BROADCAST_ERROR_VALUE_EXTRAS;
        Intent extraErrorIntent = new Intent(BROADCAST_ACTION_ERROR);
        extraErrorIntent.putExtra(BROADCAST_ERROR_EXTRA, errorCode);
        extraErrorIntent.putExtra(BROADCAST_EXTRA_TAG, tag);
        broadcastManager.sendBroadcast(extraErrorIntent);
    }
}
