package com.solsavia.headphoneconnect.app;

import static com.solsavia.headphoneconnect.app.Apps.install;
import static com.solsavia.headphoneconnect.app.Apps.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.MainApplication;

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
        database.open();

        install("Music Box", "org.example.music", false, true);
        // Robolectric registers the manifest's receiver without its data scheme, so the broadcasts name it
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.music"), application, PackageReceiver.class));
        runServices();
        assertEquals(1, database.getAllApps(Database.APP_TABLE).size());
        AppItem music = database.getAllApps(Database.APP_TABLE).get(0);
        assertEquals("Music Box", music.getAppName());

        String[] lists = {Database.CONNECT_TABLE, Database.DISCONNECT_TABLE, Database.CONNECT_BLACKLIST_TABLE, Database.DISCONNECT_BLACKLIST_TABLE};
        for (String list : lists) database.addApp(music, list);
        shadowOf(application.getPackageManager()).removePackage("org.example.music");
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.music"), application, PackageReceiver.class));
        runServices();
        assertFalse(database.containsApp("org.example.music", Database.APP_TABLE));
        for (String list : lists) assertFalse(list, database.containsApp("org.example.music", list));
        // The shared helper stays open for the other users
        assertTrue(database.isOpen());
    }
}
