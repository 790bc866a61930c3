/*
 * Checks the real Database on a fresh instance per test. Deletes from the all-apps table reach
 * every list, while deletes from one list stay in that list. Suggestions match name or package
 * without case, list each name once, honour the maximum preference and can hide system apps.
 */
package com.solsavia.headphoneconnect.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solsavia.headphoneconnect.app.AppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
    public void deletingFromAllAppsRemovesFromEveryTableAndFromOneTableOnlyThere() {
        String[] tables = {Database.CONNECT_TABLE, Database.DISCONNECT_TABLE, Database.CONNECT_BLACKLIST_TABLE,
                Database.DISCONNECT_BLACKLIST_TABLE, Database.APP_TABLE};
        for (String table : tables) assertTrue(database.addApp(app("Music", "org.music"), table));

        assertTrue(database.deleteApp("org.music", Database.CONNECT_TABLE));
        assertFalse(database.containsApp("org.music", Database.CONNECT_TABLE));
        assertTrue(database.containsApp("org.music", Database.DISCONNECT_TABLE));

        assertTrue(database.deleteApp("org.music", Database.APP_TABLE));
        for (String table : tables) assertFalse(table, database.containsApp("org.music", table));
        // A second delete finds nothing and returns false.
        assertFalse(database.deleteApp("org.music", Database.APP_TABLE));
    }

    @Test
    public void suggestionsMatchNameOrPackageOnceEachUpToTheMaximumAndHideSystemApps() {
        AppItem system = app("Music System", "android.sound");
        system.setSystem(true);
        database.addApp(system, Database.APP_TABLE);
        database.addApp(app("Music", "org.music"), Database.APP_TABLE);
        // A second app named Music, under another package, tests that a name is suggested only
        // once.
        database.addApp(app("Music", "org.music.copy"), Database.APP_TABLE);
        database.addApp(app("Player", "org.music.player"), Database.APP_TABLE);
        database.addApp(app("Notes", "org.notes"), Database.APP_TABLE);

        // With default preferences the system app is included and only two names come back, though
        // Player also matches through its package org.music.player.
        assertEquals(Arrays.asList("Music System", "Music"), database.getSuggestions("music"));

        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_app_select_system", false).putString("pref_general_suggestions_max", "5").commit();
        // After system apps are hidden and the maximum is raised to 5, the uppercase query still
        // matches. Player appears through its package, and Notes never matches.
        assertEquals(Arrays.asList("Music", "Player"), database.getSuggestions("MUSIC"));
    }
}
