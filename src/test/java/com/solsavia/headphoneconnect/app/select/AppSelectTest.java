/*
 * Exercises the app picker opened on the connect list against four fake installs: three launchable
 * apps, one of them the system app Clock, and Helper with no launcher activity. Helpers read the
 * rows the adapter holds and the packages stored in the connect table. Other helpers tap rows and
 * menu items, then run the services those actions start, so database writes finish before checks.
 * The tests cover ticking, search and suggestions, display options, bulk check and uncheck with a
 * rescan, and a rescan cancelled by a second reload.
 */
package com.solsavia.headphoneconnect.app.select;

import static com.solsavia.headphoneconnect.app.Apps.idle;
import static com.solsavia.headphoneconnect.app.Apps.install;
import static com.solsavia.headphoneconnect.app.Apps.runServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppDividerDecoration;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.AppUtils;
import com.solsavia.headphoneconnect.app.Apps;
import com.solsavia.headphoneconnect.app.PackageReceiver;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.Idle;
import com.solsavia.headphoneconnect.main.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AppSelectTest {

    private AppSelectActivity activity;
    private Database database;

    @Before
    public void openPicker() throws Exception {
        install("Music Box", "org.example.music", false, true);
        install("Notes", "org.example.a.notes", false, true);
        install("Clock", "org.example.clock", true, true);
        install("Helper", "org.example.helper", false, false);
        activity = Apps.openPicker("connect");
        database = ((MainApplication) activity.getApplication()).getDatabase();
    }

    /**
     * Waits for the picker's background load after a reload, then idles so its results reach the
     * adapter.
     */
    private void waitForLoad() throws Exception {
        TaskFragment task = (TaskFragment) activity.getFragmentManager().findFragmentByTag(AppSelectFragment.TASK_TAG);
        Idle.until(() -> !task.isRunning());
        idle();
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.app_select_fragment_recycler);
    }

    private AppSelectFragment.ItemAdapter adapter() {
        return (AppSelectFragment.ItemAdapter) recycler().getAdapter();
    }

    /** The app rows shown, in order */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Header rows are skipped, so only app names are compared.
        for (AppItem item : adapter().getItems()) if (!item.isHeader()) names.add(item.getAppName());
        return names;
    }

    private AppItem row(String name) {
        for (AppItem item : adapter().getItems()) if (name.equals(item.getAppName())) return item;
        throw new AssertionError(name + " not shown");
    }

    private List<String> stored() {
        List<String> packages = new ArrayList<>();
        // Reads the connect table, the list this picker was opened on, as package names.
        for (AppItem item : database.getAllApps("connect")) packages.add(item.getPackagename());
        return packages;
    }

    private void tap(String name) throws ClassNotFoundException {
        // RecyclerView holds view holders only for laid-out positions. The row is therefore
        // scrolled into view and the looper idled before its holder is looked up.
        recycler().scrollToPosition(adapter().getItems().indexOf(row(name)));
        idle();
        recycler().findViewHolderForAdapterPosition(adapter().getItems().indexOf(row(name))).itemView.performClick();
        // Runs any services the click started, so a database write it triggers is done before the
        // test reads the table.
        runServices();
    }

    private int dividerWidth() throws Exception {
        // Both fields are private, so the divider drawable is reached by reflection.
        Field decoration = AppSelectFragment.class.getDeclaredField("dividerDecoration"), divider = AppDividerDecoration.class.getDeclaredField("divider");
        decoration.setAccessible(true);
        divider.setAccessible(true);
        AppDividerDecoration drawn = (AppDividerDecoration) decoration.get(activity.getAppSelectFragment());
        // Drawing on a 1x1 bitmap lets the decoration compute its divider bounds for the current
        // layout; what it paints is not read.
        drawn.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), recycler(), null);
        return ((Drawable) divider.get(drawn)).getBounds().width();
    }

    private void menu(int id) throws ClassNotFoundException {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    @Test
    public void showsLaunchableAppsAndTickingSavesToTheList() throws Exception {
        assertTrue(shown().containsAll(asList("Music Box", "Notes", "Clock")));
        // Helper is installed without a launcher activity, so it is not listed.
        assertFalse(shown().contains("Helper"));

        tap("Notes");
        assertEquals(asList("org.example.a.notes"), stored());
        assertTrue(row("Notes").isChecked());

        tap("Notes");
        assertTrue(stored().isEmpty());
        assertFalse(row("Notes").isChecked());

        // An icon that is neither a bitmap nor adaptive gives no bitmap
        shadowOf(activity.getPackageManager()).setApplicationIcon("org.example.clock", new ColorDrawable(0xFF336699));
        assertNull(AppUtils.getLauncherFromPackageManager(activity, activity.getPackageManager(), "org.example.clock"));
    }

    @Test
    public void searchFiltersAndSuggestsOnlyWhenOn() throws Exception {
        SearchView search = activity.getAppSelectFragment().getSearchView();
        search.setIconified(false);
        search.setQuery("note", false);
        // With pref_general_suggestions unset, typing starts no service, and filtering alone
        // narrows the rows to Notes.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        assertEquals(asList("Notes"), shown());

        // Uninstalling the only app shown empties the list in the picker, its host
        shadowOf(activity.getPackageManager()).removePackage("org.example.a.notes");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.a.notes"), activity, PackageReceiver.class));
        runServices();
        assertTrue(shown().isEmpty());

        // Once suggestions are on, the cursor for "box" is read after runServices and holds the
        // single match, Music Box.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_general_suggestions", true).commit();
        search.setQuery("box", false);
        runServices();
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());

        // Choosing a suggestion fills the query with the app name and filters to it, without
        // closing the suggestions cursor.
        activity.getAppSelectFragment().onSuggestionClick(0);
        assertFalse(suggestions.isClosed());
        assertEquals("Music Box", search.getQuery().toString());
        assertEquals(asList("Music Box"), shown());
    }

    @Test
    public void displayOptionsChangeTheList() throws Exception {
        assertTrue(shown().indexOf("Clock") < shown().indexOf("Notes"));
        menu(R.id.app_menu_item_display);
        Dialog sheet = ((AppSelectDisplay) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();

        ((Spinner) sheet.findViewById(R.id.app_select_display_item_sort)).setSelection(1);
        idle();
        // Sort 1 orders by package: org.example.a.notes comes before org.example.clock because 'a'
        // sorts before 'c', the reverse of the name order.
        assertTrue(shown().indexOf("Notes") < shown().indexOf("Clock"));
        ((Spinner) sheet.findViewById(R.id.app_select_display_item_direction)).setSelection(1);
        idle();
        // Direction 1 reverses that package order again.
        assertTrue(shown().indexOf("Clock") < shown().indexOf("Notes"));
        ((Spinner) sheet.findViewById(R.id.app_select_display_item_view)).setSelection(1);
        idle();
        // In view 1 the divider spans the full width of the recycler.
        assertEquals(recycler().getWidth(), dividerWidth());
        ((Spinner) sheet.findViewById(R.id.app_select_display_item_view)).setSelection(2);
        idle();
        assertTrue(recycler().getLayoutManager() instanceof StaggeredGridLayoutManager);
        ((CompoundButton) sheet.findViewById(R.id.app_select_display_item_details)).toggle();
        idle();
        assertFalse(adapter().details);
        ((CompoundButton) sheet.findViewById(R.id.app_select_display_item_system)).toggle();
        idle();
        // Turning the system option off hides Clock, the only system app installed.
        assertFalse(shown().contains("Clock"));
    }

    @Test
    public void checkAllUncheckAllRescanWithRecommendedFirst() throws Exception {
        assertTrue(adapter().getItem(0).isHeader());
        // Music Box follows the header at position 0 ahead of Clock, which would come first by
        // name, so the recommended rows lead the list.
        assertEquals("Music Box", adapter().getItem(1).getAppName());

        // Unchecking all sends only the rows that were checked: none is rolled back to checked
        tap("Notes");
        menu(R.id.app_menu_item_uncheck_all);
        assertTrue(stored().isEmpty());
        for (AppItem item : adapter().getItems()) assertFalse(item.isChecked());

        // Checking all saves every app row and no header row
        menu(R.id.app_menu_item_check_all);
        assertEquals(shown().size(), stored().size());
        assertFalse(stored().contains(""));

        install("Radio", "org.example.radio", false, true);
        menu(R.id.app_menu_item_reload);
        waitForLoad();
        assertTrue(shown().contains("Radio"));
        // Notes was stored by check all, so it is still ticked after the rescan reloads the list.
        assertTrue(row("Notes").isChecked());
    }

    @Test
    public void aRescanCancelledByAnotherReloadLeavesNoPartialListCached() throws Exception {
        final CountDownLatch paused = new CountDownLatch(1), resume = new CountDownLatch(1);
        // The fragment's private database is swapped for a subclass that blocks inside addApp.
        Field field = AppSelectFragment.class.getDeclaredField("database");
        field.setAccessible(true);
        // The first rescan waits at its second app until the second reload has cancelled it
        field.set(activity.getAppSelectFragment(), new Database(activity) {
            int adds;

            @Override
            public boolean addApp(AppItem app, String table) {
                // adds counts calls from both rescans on this one object. Only the second call
                // blocks, so later adds by the second reload pass straight through.
                if (++adds == 2) {
                    paused.countDown();
                    try { resume.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
                return super.addApp(app, table);
            }
        });
        menu(R.id.app_menu_item_reload);
        // Returns once the first rescan is blocked in addApp. That rescan must run off the test
        // thread, or the menu call above would never return.
        paused.await();
        menu(R.id.app_menu_item_reload);
        // Released only after the second reload has started, so the first rescan finishes its add
        // after being cancelled.
        resume.countDown();
        waitForLoad();
        // All three launchable apps are shown, so the list comes from the completed second rescan,
        // not the cut-short first.
        assertTrue(shown().containsAll(asList("Music Box", "Notes", "Clock")));
    }
}
