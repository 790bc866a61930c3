/*
 * Runs the AppTransaction intent service directly with hand-built intents and captures what it
 * reports through the local broadcast manager. Each run must produce exactly one END or ERROR
 * broadcast. The tests check the error codes for bad extras and for a bad table, and how items
 * split into those written and those returned as failed.
 */
package com.solsavia.headphoneconnect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTransactionTest {

    /**
     * Filled by the receiver registered before each test and cleared at the start of every run.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(AppTransaction.BROADCAST_ACTION_ERROR);
        filter.addAction(AppTransaction.BROADCAST_ACTION_END);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    private Intent run(int event, String table, AppItem... items) {
        Intent intent = new Intent().putExtra("event", event).putExtra("table", table);
        // With no items the extra is left out entirely, which is the case the extras error covers.
        if (items.length > 0) intent.putExtra("items", new ArrayList<>(Arrays.asList(items)));
        sent.clear();
        Robolectric.buildIntentService(AppTransaction.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so the result reaches sent only
        // after this idle.
        Apps.idle();
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    private static AppItem app(String packageName) {
        AppItem item = new AppItem();
        item.setPackagename(packageName);
        return item;
    }

    @Test
    public void badExtrasAndDatabaseFailuresAreReportedAsErrors() {
        // Event 0 with a valid table but no items extra is reported as an ERROR with the extras
        // code, not as an empty END.
        Intent noItems = run(0, "connect");
        assertEquals(AppTransaction.BROADCAST_ACTION_ERROR, noItems.getAction());
        assertEquals(AppTransaction.BROADCAST_ERROR_VALUE_EXTRAS, noItems.getIntExtra("error", -1));

        // A table name the database lacks makes the write fail, and this is reported as the
        // database error.
        Intent noTable = run(0, "no_such_table", app("org.example.music"));
        assertEquals(AppTransaction.BROADCAST_ACTION_ERROR, noTable.getAction());
        assertEquals(AppTransaction.BROADCAST_ERROR_VALUE_DATABASE, noTable.getIntExtra("error", -1));
    }

    @Test
    public void itemsThatFailAreReturnedApartForRollback() {
        Database database = ((MainApplication) RuntimeEnvironment.getApplication()).getDatabase();
        database.open();
        // Storing music beforehand makes the second add of that package fail. The run therefore
        // ends with notes in items and music in failed_items, and still carries the none error
        // code.
        database.addApp(app("org.example.music"), "connect");

        Intent end = run(0, "connect", app("org.example.music"), app("org.example.notes"));
        assertEquals(AppTransaction.BROADCAST_ACTION_END, end.getAction());
        assertEquals(AppTransaction.BROADCAST_ERROR_VALUE_NONE, end.getIntExtra("error", -1));
        assertEquals("org.example.notes", ((AppItem) end.getParcelableArrayListExtra("items").get(0)).getPackagename());
        assertEquals("org.example.music", ((AppItem) end.getParcelableArrayListExtra("failed_items").get(0)).getPackagename());

        // Event 2 on a package the table never held returns that single item as failed.
        Intent missing = run(2, "connect", app("org.example.radio"));
        assertEquals(1, missing.getParcelableArrayListExtra("failed_items").size());
    }

    @Test
    public void itemsAndHeadersInAnIntentCarryNoFileDescriptors() {
        for (int i = 0; i < 16; i++) {
            assertFalse(new Intent().putExtra("items", AppUtils.getItemAsArrayList(app("org.example.music"))).hasFileDescriptors());
            assertFalse(new Intent().putExtra("header", new AppHeader("Recommended")).hasFileDescriptors());
        }
    }
}
