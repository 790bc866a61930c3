/*
 * Tests three rules the settings depend on, without any screens. The stored theme value maps to a
 * night mode. restoreDefaultPrefs either fills in missing defaults or resets a file completely.
 * AboutParser turns the about XML into items and keeps what it read before an error.
 */
package com.solsavia.headphoneconnect.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.headphoneconnect.settings.about.AboutItem;
import com.solsavia.headphoneconnect.settings.about.AboutParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/** The rules the settings rest on: night mode, default values, the about lists' parser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nightModeFollowsTheSystemUnlessForced() {
        SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The delegate is set to yes first, so a follow-system result for theme "0" cannot come
        // from the delegate's own setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        prefs.edit().putString(Settings.GENERAL_KEY_THEME, "0").commit();
        // Theme "0" follows the system, "1" forces night and "2" forces day.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, Settings.getNightMode(prefs));
        prefs.edit().putString(Settings.GENERAL_KEY_THEME, "1").commit();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Settings.getNightMode(prefs));
        prefs.edit().putString(Settings.GENERAL_KEY_THEME, "2").commit();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, Settings.getNightMode(prefs));
    }

    @Test
    public void defaultsFillEveryFileAndAResetDropsStaleValues() {
        SharedPreferences first = app.getSharedPreferences("first", Context.MODE_PRIVATE);
        SharedPreferences second = app.getSharedPreferences("second", Context.MODE_PRIVATE);
        first.edit().putString(Settings.CONNECT_KEY_DELAY, "5").putString("stale", "x").commit();
        // With reset false, existing values stay and missing defaults are added: the first file
        // keeps "5" and the empty second file gets the default delay.
        Settings.restoreDefaultPrefs(app, first, "first", false);
        Settings.restoreDefaultPrefs(app, second, "second", false);
        assertEquals("5", first.getString(Settings.CONNECT_KEY_DELAY, null));
        assertTrue(first.contains("pref_scary_terry"));
        assertTrue(second.contains("pref_scary_terry"));
        assertEquals(Settings.CONNECT_DEFAULT_DELAY, second.getString(Settings.CONNECT_KEY_DELAY, null));

        // With reset true, every value returns to its default and keys that are not defaults, such
        // as "stale", are removed.
        Settings.restoreDefaultPrefs(app, first, "first", true);
        assertEquals(Settings.CONNECT_DEFAULT_DELAY, first.getString(Settings.CONNECT_KEY_DELAY, null));
        assertFalse(first.contains("stale"));
    }

    /**
     * Parses an XML string into a new list so each call starts empty.
     */
    private ArrayList<AboutItem> parse(String xml) throws Exception {
        ArrayList<AboutItem> items = new ArrayList<>();
        new AboutParser(app).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), items);
        return items;
    }

    @Test
    public void aboutParserReadsHeadersReleasesLibrariesAndKeepsWhatPrecedesAnError() throws Exception {
        // A header, a changelog and a library give one item each; empty attributes still produce
        // items.
        ArrayList<AboutItem> items = parse("<About><Header title=\"News\" intent=\"\"/>"
                + "<Changelog date=\"2017\" summary=\"\" link=\"\" version=\"1.2.3\"><Change>a</Change><Change>b</Change></Changelog>"
                + "<Library title=\"Lib\" author=\"Me\" link=\"http://lib\" copyright=\"(c)\" license=\"MIT\"/></About>");
        assertEquals(3, items.size());
        assertTrue(items.get(0).getIsHeader());
        assertEquals("1.2.3", items.get(1).getExtras().get(AboutParser.ATTRIBUTE_VERSION));
        // Each Change becomes a line starting with "- ", joined by newlines: a and b give "- a\n-
        // b".
        assertEquals("- a\n- b", items.get(1).getSubTitle());
        assertEquals("http://lib", items.get(2).getExtras().get(AboutParser.ATTRIBUTE_LINK));
        assertEquals("MIT", items.get(2).getExtras().get(AboutParser.ATTRIBUTE_LICENSE));

        // The input is cut off inside the second Faq; parse returns without throwing and keeps the
        // one Faq that was complete.
        assertEquals(1, parse("<Faqs><Faq question=\"Q\" answer=\"A\"/><Faq question=").size());
    }
}
