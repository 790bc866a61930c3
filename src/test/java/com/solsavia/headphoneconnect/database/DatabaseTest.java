package com.solsavia.headphoneconnect.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.solsavia.headphoneconnect.app.AppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Database database;

    @Before
    public void open() {
        database = new Database(RuntimeEnvironment.getApplication());
        database.open();
    }

    private static AppItem app(String name, String pname) {
        AppItem item = new AppItem();
        item.setAppName(name);
        item.setPackagename(pname);
        return item;
    }

    @Test
    public void storesAndListsAnAppOncePerTable() {
        assertTrue(database.addApp(app("Music", "org.music"), Database.CONNECT_TABLE));
        assertFalse(database.addApp(app("Music", "org.music"), Database.CONNECT_TABLE));

        List<AppItem> apps = database.getAllApps(Database.CONNECT_TABLE);
        assertEquals(1, apps.size());
        assertEquals("org.music", apps.get(0).getPackagename());
        assertEquals("Music", apps.get(0).getAppName());
        assertTrue(database.getAllApps(Database.DISCONNECT_TABLE).isEmpty());
    }
}
