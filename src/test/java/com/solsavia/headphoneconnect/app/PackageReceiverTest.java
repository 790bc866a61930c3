/*
 * Drives PackageReceiver with explicit package-added and package-removed broadcasts against the
 * real database and an open picker. An install should put exactly one entry, with the app's label,
 * into the cached app table and into the picker's rows, with no transaction error. A removal
 * should clear the package from the cached table and from all four user lists and leave the shared
 * database open.
 */
package com.solsavia.headphoneconnect.app;

import static com.solsavia.headphoneconnect.app.Apps.install;
import static com.solsavia.headphoneconnect.app.Apps.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.select.AppSelectActivity;
import com.solsavia.headphoneconnect.app.select.AppSelectFragment;

import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {

    @Test
    public void installUpdatesTheCachedListAndRemovalEveryList() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Database database = ((MainApplication) application).getDatabase();
        // Opens the application's shared database so the test can read and seed tables directly.
        database.open();

        // an open picker shows the app installed while it is open
        AppSelectActivity picker = Apps.openPicker("connect");
        // a failed database write comes back as an error, or as failed items at the end
        final List<String> errors = new ArrayList<>();
        IntentFilter transactions = new IntentFilter(AppTransaction.BROADCAST_ACTION_END);
        transactions.addAction(AppTransaction.BROADCAST_ACTION_ERROR);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<AppItem> failed = intent.getParcelableArrayListExtra(AppTransaction.BROADCAST_EXTRA_FAILED_ITEMS);
                // An intent with no failed-items list, or with a non-empty one, counts as an
                // error; only an END with an empty list passes.
                if (failed == null || !failed.isEmpty()) errors.add(intent.getAction());
            }
        }, transactions);
        install("Music Box", "org.example.music", false, true);
        // Robolectric registers the manifest's receiver without its data scheme, so the broadcasts name it
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.music"), application, PackageReceiver.class));
        runServices();
        AppItem music = new AppItem();
        music.setPackagename("org.example.music");
        List<AppItem> cached = database.getAllApps(Database.APP_TABLE);
        // AppItem equality goes by package, so frequency counts every cached entry for
        // org.example.music whatever its name. A count of one means the install added no
        // duplicate.
        assertEquals(1, Collections.frequency(cached, music));
        // The probe holds only a package, so the stored entry is fetched to check the label taken
        // from the package manager.
        music = cached.get(cached.indexOf(music));
        assertEquals("Music Box", music.getAppName());
        assertTrue(errors.isEmpty());
        RecyclerView rows = (RecyclerView) picker.findViewById(R.id.app_select_fragment_recycler);
        // contains also matches by package, which confirms that the open picker received the new
        // app.
        assertTrue(((AppSelectFragment.ItemAdapter) rows.getAdapter()).getItems().contains(music));

        String[] lists = {Database.CONNECT_TABLE, Database.DISCONNECT_TABLE, Database.CONNECT_BLACKLIST_TABLE, Database.DISCONNECT_BLACKLIST_TABLE};
        // Seeds every user list directly so the removal has to clear each of them.
        for (String list : lists) database.addApp(music, list);
        // The package leaves the package manager before the broadcast, as on a real uninstall.
        shadowOf(application.getPackageManager()).removePackage("org.example.music");
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.music"), application, PackageReceiver.class));
        runServices();
        assertFalse(database.containsApp("org.example.music", Database.APP_TABLE));
        for (String list : lists) assertFalse(list, database.containsApp("org.example.music", list));
        // The shared helper stays open for the other users
        assertTrue(database.isOpen());
    }
}
