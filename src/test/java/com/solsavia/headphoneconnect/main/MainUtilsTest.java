package com.solsavia.headphoneconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solsavia.headphoneconnect.settings.about.AboutItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void versionOnServerIsTheNewestReleaseOrNullWhenUnreachable() throws Exception {
        final byte[] changelog = ("<Changelogs>"
                + "<Changelog date=\"2017-06-01\" summary=\"Faster\" link=\"http://localhost/new.apk\" version=\"2.1.0\"><Change>Speed</Change></Changelog>"
                + "<Changelog date=\"2017-01-01\" summary=\"First\" link=\"http://localhost/old.apk\" version=\"2.0.0\"><Change>Start</Change></Changelog>"
                + "</Changelogs>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/changelog.xml", exchange -> {
            exchange.sendResponseHeaders(200, changelog.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(changelog);
            }
        });
        server.start();
        SharedPreferences config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            config.edit().putString(MainUtils.CONFIG_KEY_UPDATE_SERVER, "http://127.0.0.1:" + server.getAddress().getPort() + "/changelog.xml").commit();
            AboutItem release = MainUtils.getVersionOnServer(activity);
            assertEquals("2.1.0", release.getExtras().get("version"));
            assertEquals("2017-06-01", release.getTitle());
            assertTrue(release.getSubTitle().startsWith("Faster"));
            assertEquals("http://localhost/new.apk", release.getIntent());

            config.edit().putString(MainUtils.CONFIG_KEY_UPDATE_SERVER, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.xml").commit();
            assertNull(MainUtils.getVersionOnServer(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void browserSettingPicksTheCustomTabOrTheExternalBrowser() {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("pref_browser", "0").commit();
        MainUtils.openUrlInBrowser(activity, prefs, "http://localhost/page");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        prefs.edit().putString("pref_browser", "1").commit();
        MainUtils.openUrlInBrowser(activity, prefs, "http://localhost/page");
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
