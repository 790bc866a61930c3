/*
 * Drives the headphone list shown by MainActivity through Robolectric. Three apps are seeded into
 * the "connect" table, and the list is then dragged, swiped, restored from the snackbar,
 * recreated, extended through the app picker and dragged again. After each change, runTransaction
 * runs the AppTransaction service that the change started. The test then compares stored(), the
 * database order, with shown(), the adapter order. The database and the started-service queue
 * belong to the Robolectric application, so each runTransaction call takes exactly the next
 * started service and expects it to be an AppTransaction.
 */
package com.solsavia.headphoneconnect.headphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.Apps;
import com.solsavia.headphoneconnect.app.AppTransaction;
import com.solsavia.headphoneconnect.app.select.AppSelectActivity;
import com.solsavia.headphoneconnect.app.select.AppSelectFragment;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.Idle;
import com.solsavia.headphoneconnect.main.MainActivity;
import com.solsavia.headphoneconnect.main.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneFragmentTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The same Database instance the app uses, so rows seeded here are the ones MainActivity loads
     * and the rows AppTransaction writes are the ones stored() reads.
     */
    private final Database database = ((MainApplication) application).getDatabase();

    /** Runs the started transaction to its end here, then delivers its broadcasts: a poll from
     *  this thread could see its rows half written */
    private void runTransaction() {
        Intent intent = shadowOf(application).getNextStartedService();
        // If any other service is started before the transaction, this fails instead of silently
        // running the wrong intent.
        assertEquals(AppTransaction.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent synchronously on the test thread, so the rows are
        // complete when this returns.
        Robolectric.buildIntentService(AppTransaction.class, intent).create().handleIntent();
        Apps.idle();
    }

    private List<String> stored() {
        if (!database.isOpen()) database.open();
        List<String> names = new ArrayList<>();
        ArrayList<AppItem> items = database.getAllApps("connect");
        // Every item gets the same sort value, 4, before sorting, so Collections.sort compares all
        // rows by one rule; the result is the order the assertions hold against the list.
        for (AppItem item : items) item.setSort(4);
        java.util.Collections.sort(items);
        for (AppItem item : items) names.add(item.getAppName());
        return names;
    }

    private static List<String> shown(RecyclerView recycler) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's backing list rather than the laid-out children, so rows scrolled off
        // screen are counted too.
        for (AppItem item : ((HeadphoneFragment.HeadphoneAdapter) recycler.getAdapter()).getItems()) names.add(item.getAppName());
        return names;
    }

    /** Ticks the named app in the picker's list */
    private static void pick(AppSelectActivity picker, String name) throws Exception {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.app_select_fragment_recycler);
        List<AppItem> rows = ((AppSelectFragment.ItemAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < rows.size(); i++)
            if (name.equals(rows.get(i).getAppName())) {
                // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
                // the row is scrolled into view and the layout is let run before clicking.
                list.scrollToPosition(i);
                Apps.idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        // The loop has no break, so every row with a matching name is clicked before this runs
        // once.
        Apps.runServices();
    }

    @Test
    public void reorderRemoveAndUndoThroughTheList() throws Exception {
        database.open();
        String[] names = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < names.length; i++) {
            AppItem item = new AppItem();
            item.setAppName(names[i]);
            item.setPackagename("org." + names[i].toLowerCase());
            item.setIndex(i);
            // Indexes 0, 1 and 2 make the starting stored order Alpha, Beta, Gamma.
            database.addApp(item, "connect");
            Apps.install(names[i], item.getPackagename(), false, true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HeadphoneFragment fragment = (HeadphoneFragment) activity.getFragmentManager().findFragmentByTag("headphone");
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.headphone_fragment_recycler);
        // The list fills asynchronously, so the test waits for the adapter and all three child
        // views before asking for view holders.
        Idle.until(() -> recycler.getAdapter() != null && recycler.getChildCount() == 3);
        // The callback is an inner class and needs a fragment instance, so it is created from the
        // fragment rather than taken from the RecyclerView.
        HeadphoneFragment.HeadphoneItemTouchHelperCallback touch = fragment.new HeadphoneItemTouchHelperCallback();

        // drag the first row below the last
        touch.onMove(recycler, recycler.findViewHolderForAdapterPosition(0), recycler.findViewHolderForAdapterPosition(2));
        // Moving position 0 to 2 turns Alpha, Beta, Gamma into Beta, Gamma, Alpha, which the
        // change stores through a transaction.
        runTransaction();
        assertEquals(java.util.Arrays.asList("Beta", "Gamma", "Alpha"), stored());

        // swipe the first row away, then undo from the snackbar
        touch.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        // Row 0 is now Beta, so the swipe leaves Gamma, Alpha in both the database and the
        // adapter.
        runTransaction();
        assertEquals(java.util.Arrays.asList("Gamma", "Alpha"), stored());
        assertEquals(2, recycler.getAdapter().getItemCount());

        // Clicking the snackbar's action puts the swiped row back; only the counts are checked
        // here, and the order is checked after the rotation.
        activity.findViewById(R.id.snackbar_action).performClick();
        runTransaction();
        assertEquals(3, stored().size());
        assertEquals(3, recycler.getAdapter().getItemCount());

        // after a rotation the list keeps its rows, and each app picked shows once
        final RecyclerView rotated = (RecyclerView) controller.recreate().get().findViewById(R.id.headphone_fragment_recycler);
        Idle.until(() -> rotated.getAdapter() != null && rotated.getChildCount() == 3);
        // A new callback bound to the recreated fragment is needed; the earlier one would still
        // act on the old fragment.
        touch = ((HeadphoneFragment) controller.get().getFragmentManager().findFragmentByTag("headphone")).new HeadphoneItemTouchHelperCallback();

        // apps picked, the recommended one last, show and are stored in the picked order
        Apps.install("Notes", "org.example.notes", false, true);
        Apps.install("Music Box", "org.example.music", false, true);
        AppSelectActivity picker = Apps.openPicker("connect");
        // Picks happen in this order, so Notes is expected before Music Box, after the three
        // existing rows.
        pick(picker, "Notes");
        pick(picker, "Music Box");
        picker.finish();
        assertEquals(java.util.Arrays.asList("Beta", "Gamma", "Alpha", "Notes", "Music Box"), shown(rotated));
        assertEquals(shown(rotated), stored());

        // a drag stores the order shown
        rotated.scrollToPosition(4);
        Apps.idle();
        // Moving 4 onto 3 swaps the last two rows, so the expected order becomes Beta, Gamma,
        // Alpha, Music Box, Notes.
        touch.onMove(rotated, rotated.findViewHolderForAdapterPosition(4), rotated.findViewHolderForAdapterPosition(3));
        runTransaction();
        assertEquals(java.util.Arrays.asList("Beta", "Gamma", "Alpha", "Music Box", "Notes"), shown(rotated));
        assertEquals(shown(rotated), stored());
    }
}
