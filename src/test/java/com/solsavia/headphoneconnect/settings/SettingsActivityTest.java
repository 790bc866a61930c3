/*
 * Drives the settings hub: its grid of item cards, its menu, and the results it passes back.
 * Before each test, a fresh hub is opened with the billing bind made to fail. items walks the
 * header list and each header's inner grid to collect every card in order. receiver registers a
 * fake target so share and mail intents resolve. confirm accepts the latest dialog. The tests
 * cover opening every category, restoring defaults, export and import, the system app page and the
 * support mail.
 */
package com.solsavia.headphoneconnect.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.FileUtils;
import com.solsavia.headphoneconnect.main.start.IntroActivity;
import com.solsavia.headphoneconnect.main.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The settings hub, its menu and its help items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    /**
     * Replaced before each test by openHub, so no test sees another's hub.
     */
    private SettingsActivity hub;

    @Before
    public void openHub() {
        // No Play Store on this machine: the billing service cannot be bound
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The item cards of every header, in the order shown. */
    private List<SettingsFragment.HeaderAdapter.SettingsItemAdapter.SettingsItemViewHolder> items() {
        List<SettingsFragment.HeaderAdapter.SettingsItemAdapter.SettingsItemViewHolder> items = new ArrayList<>();
        RecyclerView headers = (RecyclerView) hub.findViewById(R.id.settings_fragment_recycler);
        for (int h = 0; h < headers.getAdapter().getItemCount(); h++) {
            RecyclerView grid = (RecyclerView) headers.findViewHolderForAdapterPosition(h).itemView.findViewById(R.id.settings_header_recycler);
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
                items.add((SettingsFragment.HeaderAdapter.SettingsItemAdapter.SettingsItemViewHolder) grid.findViewHolderForAdapterPosition(i));
        }
        return items;
    }

    /**
     * Registers a resolvable activity for the action so the hub's intent has somewhere to go.
     * ACTION_SENDTO is matched by its data URI; other actions are matched by MIME type.
     */
    private void receiver(String action, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.receiver";
        info.activityInfo.name = "org.receiver.Receiver";
        Intent intent = new Intent(action);
        if (action.equals(Intent.ACTION_SENDTO)) intent.setData(Uri.parse(type)); else intent.setType(type);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted before the test reads its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hubOpensEachCategoryAndReturnsTheRefreshFlags() {
        int screens = 0;
        for (SettingsFragment.HeaderAdapter.SettingsItemAdapter.SettingsItemViewHolder holder : items()) {
            int id = holder.item.getId();
            // Mail is skipped because it needs a registered receiver; the support mail test covers
            // it.
            if (id == Settings.ITEM_EMAIL)
                continue;
            holder.itemView.performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            // The intro card starts IntroActivity directly rather than a settings screen.
            if (id == Settings.ITEM_INTRO) {
                assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
                continue;
            }
            PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, next).setup().get();
            // Each other card must open the fragment and title that Settings maps to its id.
            assertEquals(Settings.getFragmentForId(id).getClass(), screen.getFragmentManager().findFragmentByTag(PreferenceActivity.TAG).getClass());
            assertEquals(Settings.getTitleForId(app, id), screen.getSupportActionBar().getTitle());
            screens++;
        }
        // Counts only the cards that opened a settings screen, so email and intro are excluded.
        assertEquals(11, screens);

        // Rebinding a header keeps one divider decoration on its grid
        RecyclerView headers = (RecyclerView) hub.findViewById(R.id.settings_fragment_recycler);
        RecyclerView.ViewHolder header = headers.findViewHolderForAdapterPosition(0);
        headers.getAdapter().bindViewHolder(header, 0);
        // Reads the grid's private decoration list by reflection; binding again must not add a
        // second divider.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(header.itemView.findViewById(R.id.settings_header_recycler), "mItemDecorations")).size());

        // The picker's sort asks the main screen to refresh its look; Up returns that
        PreferenceActivity select = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(app, PreferenceActivity.class).putExtra(PreferenceActivity.EXTRA_INDEX, Settings.ITEM_APP_SELECT)).setup().get();
        // A changed sort key is what makes the picker ask for a UI refresh.
        prefs.edit().putString(Settings.SELECT_KEY_SORT, "1").commit();
        // Up finishes the picker with result code 1.
        select.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(select.isFinishing());
        assertEquals(1, shadowOf(select).getResultCode());
        // Hands the picker's result to the hub, which must pass a code of 1 and result_update_ui
        // on when it closes with Up.
        shadowOf(hub).receiveResult(new Intent(hub, PreferenceActivity.class), 1, shadowOf(select).getResultIntent());
        hub.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(1, shadowOf(hub).getResultCode());
        assertTrue(shadowOf(hub).getResultIntent().getBooleanExtra("result_update_ui", false));
    }

    @Test
    public void restoringDefaultsResetsValuesAndRestartsOnAThemeChange() {
        // Both values differ from their defaults, so restoring defaults resets the delay and,
        // because the theme changes, restarts the app.
        prefs.edit().putString(Settings.CONNECT_KEY_DELAY, "9").putString(Settings.GENERAL_KEY_THEME, "1").commit();
        shadowOf(hub).clickMenuItem(R.id.settings_menu_item_default);
        confirm();
        assertEquals(Settings.CONNECT_DEFAULT_DELAY, prefs.getString(Settings.CONNECT_KEY_DELAY, null));
        Intent restart = shadowOf(hub).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(SettingsActivity.RESTART_VALUE_DEFAULTS, restart.getIntExtra(SettingsActivity.RESTART_EXTRA, -1));

        // A theme restart reopens General once, not again when the hub is recreated
        ActivityController<SettingsActivity> themed = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.RESTART_EXTRA, SettingsActivity.RESTART_VALUE_THEME)).setup();
        // The restart extra makes the new hub start a settings screen immediately.
        assertEquals(PreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        themed.recreate();
        // After recreation the extra must not open the screen a second time.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void exportSharesAFileThatImportRestores() throws Exception {
        // Without a share target the export intent would not resolve.
        receiver(Intent.ACTION_SEND, "text/plain");
        prefs.edit().putString(Settings.CONNECT_KEY_DELAY, "7").commit();
        shadowOf(hub).clickMenuItem(R.id.settings_menu_item_export);
        Intent share = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        // The exported file is stored under files/export, with the file name from the shared
        // content URI.
        File exported = new File(app.getFilesDir(), "export/" + new File(shared.getPath()).getName());
        String text = FileUtils.readfileToString(exported);
        // The export holds preference keys, including one left at its default, not only changed
        // values.
        assertTrue(text.contains("pref_scary_terry"));
        assertTrue(text.contains(Settings.GENERAL_KEY_THEME));

        // The exported file, picked back as a content:// document, is restored
        prefs.edit().putString(Settings.CONNECT_KEY_DELAY, "30").commit();
        Uri picked = Uri.parse("content://org.documents/document/42");
        // The picked document's contents are the exported text, served through the content
        // resolver.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(text.getBytes("UTF-8")));
        shadowOf(hub).clickMenuItem(R.id.settings_menu_item_import);
        Intent pick = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the picked URI as if the document picker had finished with OK.
        shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent restart = shadowOf(hub).getNextStartedActivity();
        // A successful import restarts the app with the import reason, and the delay from the file
        // is back in prefs.
        assertEquals(SettingsActivity.RESTART_VALUE_IMPORT, restart.getIntExtra(SettingsActivity.RESTART_EXTRA, -1));
        assertEquals("7", app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(Settings.CONNECT_KEY_DELAY, null));
    }

    @Test
    public void appInfoOpensTheSystemPageOfThisApp() {
        shadowOf(hub).clickMenuItem(R.id.settings_menu_item_manager);
        Intent info = shadowOf(hub).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The system page is addressed by a package URI built from this app's package name.
        assertEquals("package:" + app.getPackageName(), info.getDataString());
    }

    @Test
    public void supportEmailCarriesTheDeviceInfo() {
        // Registers a mail client so the support mail intent resolves.
        receiver(Intent.ACTION_SENDTO, "mailto:feedback@support.example");
        for (SettingsFragment.HeaderAdapter.SettingsItemAdapter.SettingsItemViewHolder holder : items())
            if (holder.item.getId() == Settings.ITEM_EMAIL)
                holder.itemView.performClick();
        Intent mail = shadowOf(hub).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body must include the device model line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: " + android.os.Build.MODEL));
    }
}
