/*
 * Robolectric tests that open PreferenceActivity on each about screen by its Settings index and
 * check what each screen shows and starts. Shared helpers open the activity with the index extra,
 * wait for a screen's RecyclerView adapter, read an item's title from a laid-out view holder, and
 * read the current snackbar text after idling the main looper. The changelog test runs a local
 * HttpServer whose reply the test changes between two update checks. The developer test makes
 * AsyncTasks run at once before billing starts. The h2000dp qualifier gives a tall screen, so the
 * list items the tests read are laid out and have view holders.
 */
package com.solsavia.headphoneconnect.settings.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.Idle;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.main.start.StartCommand;
import com.solsavia.headphoneconnect.settings.PreferenceActivity;
import com.solsavia.headphoneconnect.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Changelog and update check, developer page, FAQ, third-party licences. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AboutScreensTest {

    /**
     * Robolectric's application, used to reach the config SharedPreferences and the package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity with the screen index in PreferenceActivity.EXTRA_INDEX and runs
     * setup(), which takes it through create, start, resume and visible, so its views exist when
     * this returns.
     */
    private static PreferenceActivity open(int index) {
        return Robolectric.buildActivity(PreferenceActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_INDEX, index)).setup().get();
    }

    /** The loaded list of an about screen. */
    private static RecyclerView list(PreferenceActivity activity) throws Exception {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.about_fragment_recycler);
        // The adapter may be set after setup, so this waits through Idle.until until the recycler
        // has one; callers then read its item count or its holders.
        Idle.until(() -> recycler.getAdapter() != null);
        return recycler;
    }

    private static String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, and that
        // null throws here, so the position asked for must be on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.about_item_text_title)).getText().toString();
    }

    public static String snackbar(PreferenceActivity activity) {
        // Idling the main looper first runs posted work, so a snackbar shown by a pending message
        // is on screen before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.getCoordinator().findViewById(android.support.design.R.id.snackbar_text);
        // Null when the coordinator holds no snackbar text view, which the tests treat as no
        // snackbar shown.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void changelogListsReleasesAndChecksTheServerForAnUpdate() throws Exception {
        // Held in a one-element array so the server's lambda, which needs an effectively final
        // variable, reads whatever version the test stores later: 9.0.0 for the first check and
        // the installed versionName for the second.
        final String[] version = {"9.0.0"};
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort();
        // backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/changelog.xml", exchange -> {
            // The reply is one changelog entry whose version attribute is built from version[0] at
            // request time, not when the context is created.
            byte[] body = ("<Changelogs><Changelog date=\"2030-01-01\" summary=\"\" link=\"\" version=\"" + version[0]
                    + "\"><Change>More</Change></Changelog></Changelogs>").getBytes("UTF-8");
            // Status 200 with the exact body length makes this a fixed-length response, which the
            // stream closed below completes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // commit() writes synchronously, so the update-server URL with the chosen port is in
        // config before the activity opens; the test expects the update check to use it.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(MainUtils.CONFIG_KEY_UPDATE_SERVER,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/changelog.xml").commit();
        try {
            final PreferenceActivity activity = open(Settings.ITEM_CHANGELOG);
            RecyclerView releases = list(activity);
            assertTrue(releases.getAdapter().getItemCount() > 0);

            // The first check receives version 9.0.0, and the test expects it to add the child
            // fragment tagged update_task_tag to the changelog fragment.
            shadowOf(activity).clickMenuItem(R.id.about_menu_item_check_for_update);
            // The about screen is the fragment that PreferenceActivity adds under its TAG.
            final Fragment changelog = activity.getFragmentManager().findFragmentByTag(PreferenceActivity.TAG);
            Idle.until(() -> changelog.getChildFragmentManager().findFragmentByTag("update_task_tag") != null);
            assertNotNull(changelog.getChildFragmentManager().findFragmentByTag("update_task_tag"));

            // From here the server answers with the installed versionName, so the second check is
            // expected to show the no-new-updates snackbar instead.
            version[0] = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            shadowOf(activity).clickMenuItem(R.id.about_menu_item_check_for_update);
            // snackbar() idles the looper on each poll, so this waits until the check's result is
            // on screen.
            Idle.until(() -> snackbar(activity) != null);
            assertEquals(activity.getString(R.string.about_snackbar_text_no_new_updates_avaliable), snackbar(activity));
        } finally {
            // stop(0) closes at once without waiting for open exchanges; it sits in finally so the
            // port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void developerPageOpensLinksAndPagesAndDonationsStayUnpaid() throws Exception {
        // The billing library's start-up task runs at once, so billing is ready once the looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartCommand.installPlayStore(app);
        final PreferenceActivity activity = open(Settings.ITEM_DEVELOPER);
        activity.findViewById(R.id.about_developer_fragment_image_website).performClick();
        // getNextStartedActivity removes the intent it returns, so this website intent is gone
        // before the donation check below.
        assertEquals("http://www.appmaker.example", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.about_menu_item_privacy_policy);
        Fragment developer = activity.getFragmentManager().findFragmentByTag(PreferenceActivity.TAG);
        // Runs the child transaction that the privacy-policy menu item queued, so the count of
        // exactly one child fragment is taken after it is added.
        developer.getChildFragmentManager().executePendingTransactions();
        assertEquals(1, developer.getChildFragmentManager().getFragments().size());

        // billing is supported, so no snackbar says otherwise; the store refuses the donation
        assertNull(snackbar(activity));
        activity.findViewById(R.id.about_developer_fragment_text_beer).performClick();
        // The website intent was already taken, so null here means the tap on the beer text
        // started no activity; its only result is the setup-error snackbar.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.market_snackbar_message_error_setup), snackbar(activity));
    }

    @Test
    public void faqListsItsQuestions() throws Exception {
        RecyclerView faq = list(open(Settings.ITEM_FAQ));
        // The list must hold more than ten items, and position 1 is read through title(), so it
        // must be laid out.
        assertTrue(faq.getAdapter().getItemCount() > 10);
        assertEquals("What does Headphone Connect do?", title(faq, 1));
    }

    @Test
    public void thirdPartyListsTheLibrariesAndOpensTheirLinks() throws Exception {
        PreferenceActivity activity = open(Settings.ITEM_THIRD_PARTY);
        RecyclerView libraries = list(activity);
        // Exactly seven entries are expected, with Picasso at position 2, whose subtitle must
        // contain its licence name.
        assertEquals(7, libraries.getAdapter().getItemCount());
        assertEquals("Picasso", title(libraries, 2));
        TextView licence = (TextView) libraries.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.about_item_text_subtitle);
        assertTrue(licence.getText().toString().contains("Apache License, Version 2.0"));

        // Clicking the entry's card view, not the holder's root, is what the test expects to start
        // the view intent for the library's project page.
        libraries.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.about_item_container_card).performClick();
        assertEquals("https://square.github.io/picasso/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
