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
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.main.Idle;
import com.solsavia.headphoneconnect.main.MainActivity;
import com.solsavia.headphoneconnect.main.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneFragmentTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Database database = ((MainApplication) application).getDatabase();

    /** Runs the started transaction to its end here, then delivers its broadcasts: a poll from
     *  this thread could see its rows half written */
    private void runTransaction() {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(AppTransaction.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(AppTransaction.class, intent).create().handleIntent();
        Apps.idle();
    }

    private List<String> stored() {
        if (!database.isOpen()) database.open();
        List<String> names = new ArrayList<>();
        ArrayList<AppItem> items = database.getAllApps("connect");
        for (AppItem item : items) item.setSort(4);
        java.util.Collections.sort(items);
        for (AppItem item : items) names.add(item.getAppName());
        return names;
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
            database.addApp(item, "connect");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadphoneFragment fragment = (HeadphoneFragment) activity.getFragmentManager().findFragmentByTag("headphone");
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.headphone_fragment_recycler);
        Idle.until(() -> recycler.getAdapter() != null && recycler.getChildCount() == 3);
        HeadphoneFragment.HeadphoneItemTouchHelperCallback touch = fragment.new HeadphoneItemTouchHelperCallback();

        // drag the first row below the last
        touch.onMove(recycler, recycler.findViewHolderForAdapterPosition(0), recycler.findViewHolderForAdapterPosition(2));
        runTransaction();
        assertEquals(java.util.Arrays.asList("Beta", "Gamma", "Alpha"), stored());

        // swipe the first row away, then undo from the snackbar
        touch.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        runTransaction();
        assertEquals(java.util.Arrays.asList("Gamma", "Alpha"), stored());
        assertEquals(2, recycler.getAdapter().getItemCount());

        activity.findViewById(R.id.snackbar_action).performClick();
        runTransaction();
        assertEquals(3, stored().size());
        assertEquals(3, recycler.getAdapter().getItemCount());
    }
}
