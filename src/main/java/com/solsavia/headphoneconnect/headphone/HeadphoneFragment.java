package com.solsavia.headphoneconnect.headphone;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.AppTransaction;
import com.solsavia.headphoneconnect.app.AppUtils;
import com.solsavia.headphoneconnect.app.event.AppEventActivity;
import com.solsavia.headphoneconnect.app.event.AppEventFragment;
import com.solsavia.headphoneconnect.app.select.AppSelectActivity;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.extras.PermissionUtils;
import com.solsavia.headphoneconnect.extras.TaskContainer;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.MainActivity;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.main.navigation.Navigation;
import com.solsavia.headphoneconnect.settings.PreferenceActivity;
import com.solsavia.headphoneconnect.settings.Settings;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeadphoneFragment extends Fragment implements ActionMode.Callback {

    /* Log cat tag */
    public static final String TAG = HeadphoneFragment.class.getSimpleName();

    /* Task fragment tag */
    public static final String TAG_TASK = "headphone_task_items";

    /* Key for items */
    public static final String KEY_ITEMS = "items";

    /* Saved state key for action mode state */
    public static final String KEY_ACTIONS = "actions";

    /* Tag used for app event fragment */
    public static final String EVENT_TAG = "app_dialog";

    /* Argument key for the table name used for database access */
    public static final String ARGUMENT_TABLE = "database_table";

    /* Argument key for the table display name */
    public static final String ARGUMENT_NAME = "database_table_name";

    /* Preferences for switch checked state */
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;

    /* MainApplication instance */
    private MainApplication application;

    /* Table name for database and intenal processes*/
    private String databaseTable;

    /* Table display name for end users */
    private String displayName;

    /* Switch view bound to action bar */
    private SwitchCompat switchView;

    /* Class instances */
    private Activity activity;
    private Database database;
    private ActionMode actionMode;
    private RecyclerView recycler;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper touchHelper;
    private HeadphoneAdapter adapter;
    private ArrayList<AppItem> items;
    private TaskContainer taskContainer;
    private LocalBroadcastManager broadcastManager;
    private TaskFragment taskFragment;

    /* Initial mode, set in the constructor */
    private final int initialMode;

    private BroadcastReceiver itemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter != null) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    /* Ensure correct table */
                    String table = bundle.getString("table");
                    // Broadcasts for other tables are ignored; "all_apps" broadcasts apply to
                    // every fragment, except for additions, which are handled below.
                    if(databaseTable.equals(table) || "all_apps".equals(table)) {
                        String action = intent.getAction();
                        // An error broadcast carries no item lists, so the receiver stops here
                        // after the toast.
                        if("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION".equals(action)) {
                            Toast.makeText(activity, R.string.app_toast_message_error_from_database, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ArrayList<AppItem> broadcastItems = bundle.getParcelableArrayList("items");
                        ArrayList<AppItem> failedItems = bundle.getParcelableArrayList("failed_items");
                        int event = bundle.getInt("event");

                        if("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START".equals(action)) {
                            // Event codes match those sent to AppTransaction: 0 add, 1 remove, 2
                            // update and refresh the rows, 3 index change from a drag. For 3 only
                            // the backing list is updated, because the adapter has already moved
                            // the rows.
                            switch(event) {
                                case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
                                    /* Ensure correct table, ignore table all selection */
                                    if(!"all_apps".equals(table)) {
                                        // Added rows sort by stored index, as the loaded ones do;
                                        // copies, because the picker keeps the rows it sent
                                        ArrayList<AppItem> added = new ArrayList<>();
                                        for(AppItem item : broadcastItems) {
                                            AppItem row = new AppItem();
                                            row.copy(item);
                                            row.setSort(Settings.SELECT_ENTRIES_SORT_INDEX);
                                            row.setRecommended(false);
                                            added.add(row);
                                        }
                                        AppUtils.addItemsToList(items, added);
                                        adapter.addItems(added);
                                    }
                                    break;
                                case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
                                    /* Removes items immediately, prior to end action */
                                    AppUtils.removeItemsFromList(items, broadcastItems);
                                    adapter.removeItems(broadcastItems);
                                    break;
                                case AppTransaction.BROADCAST_EVENT_VALUE_UPDATE:
                                    AppUtils.updateItems(items, broadcastItems);
                                    adapter.updateItems(broadcastItems);
                                    break;
                                case AppTransaction.BROADCAST_EVENT_VALUE_MOVE:
                                    AppUtils.updateItems(items, broadcastItems);
                                    break;
                            }
                        }
                        else if("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END".equals(action)) {
                            /* If database failed, apply reverse operations for failed items and print toast */
                            if(failedItems != null && !failedItems.isEmpty()) {
                                switch(event) {
                                    case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
                                        AppUtils.removeItemsFromList(items, failedItems);
                                        adapter.removeItems(failedItems);
                                        break;
                                    case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
                                        AppUtils.addItemsToList(items, failedItems);
                                        adapter.addItems(failedItems);
                                        break;
                                    case AppTransaction.BROADCAST_EVENT_VALUE_UPDATE:
                                        AppUtils.updateItems(items, failedItems);
                                        adapter.updateItems(failedItems);
                                        break;
                                    case AppTransaction.BROADCAST_EVENT_VALUE_MOVE:
                                        AppUtils.updateItems(items, failedItems);
                                        break;
                                }
                                Toast.makeText(activity, getString(R.string.headphone_toast_message_error_from_database), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    };

    /* Item task listener */
    public TaskFragment.TaskListener mItemTaskListener = new TaskFragment.TaskListener() {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(String result) {

        }

        @Override
        public int doInBackground() {
            HashMap<Integer, Object> map = new HashMap<>();
            ArrayList<AppItem> allItems;

            /* Open and query database */
            if(databaseTable.equals("connect_blacklist")
                    || databaseTable.equals("disconnect_blacklist")) {
                /* Prior to doing usage stats query (for these two tables), ensure we have permission to do so */
                if(!PermissionUtils.hasUsagePermission(activity)) {
                    return 1;
                }
            }

            /* Open databse if needed */
            if(!database.isOpen()) {
                database.open();
            }

            allItems = database.getAllApps(databaseTable);

            /* Multiple item sorting */
            for(AppItem item : allItems)
                item.setSort(Settings.SELECT_ENTRIES_SORT_INDEX);
            Collections.sort(allItems);

            /* Add to map and set */
            map.put(0, allItems);
            taskFragment.setData(map);

            /* Set result to post execute */
            return 2;
        }

        @Override
        public void onPostExecute() {
            /* Finish current action mode */
            if(actionMode != null)
                actionMode.finish();

            // On failure, adapter and items are cleared so the next successful load builds a new
            // adapter through setAdapterToRecycler.
            if(!taskFragment.isSuccessful()) {
                ((MainActivity)activity).expandAppBar(true, true);
                if(taskFragment.getResult() == 1) {
                    taskContainer.setErrorTitle(getString(R.string.headphone_task_title_usage_error));
                    taskContainer.setErrorSubtitle(getString(R.string.headphone_task_subtitle_usage_error));
                }
                else {
                    taskContainer.setErrorTitle(getString(R.string.headphone_task_title_error));
                    taskContainer.setErrorSubtitle(getString(R.string.headphone_task_subtitle_error));
                }
                taskContainer.setErrorImageResource(R.drawable.extra_task_empty);
                taskContainer.switchToError();
                adapter = null;
                items = null;
                taskFragment.resetData();
            }
            else {
                /* Get the ArrayList that was created */
                Map<Integer, Object> map = taskFragment.getData();
                items = (ArrayList<AppItem>)map.get(0);

                /* If we have no adapter, set adapter to new one */
                if(adapter == null) {
                    // The adapter gets its own copy, so rows added or removed in the adapter do
                    // not change the fragment's items list, which is updated separately through
                    // AppUtils.
                    adapter = new HeadphoneAdapter(new ArrayList<>(items));
                    setAdapterToRecycler();
                }
                /* Else, animate to new items */
                else {
                    adapter.animateTo(new ArrayList<>(items));
                }
            }
        }

        @Override
        public void onCancelled() {

        }
    };

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                String action = intent.getAction();
                if("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION".equals(action)) {
                    int error = bundle.getInt("error");
                    if(error == AppEventFragment.BROADCAST_ERROR_VALUE_ARGUMENTS) {
                        if(activity instanceof PreferenceActivity) {
                            Snackbar.make(((PreferenceActivity)activity).getCoordinator(), getString(R.string.app_snackbar_message_empty), Snackbar.LENGTH_SHORT).show();
                        }
                        else if(activity instanceof MainActivity) {
                            Snackbar.make(((MainActivity)activity).getCoordinator(), getString(R.string.app_snackbar_message_empty), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    else if(error == AppEventFragment.BROADCAST_ERROR_VALUE_DATABASE) {
                        if(activity instanceof PreferenceActivity) {
                            Snackbar.make(((PreferenceActivity)activity).getCoordinator(), getString(R.string.app_snackbar_message_error), Snackbar.LENGTH_SHORT).show();
                        }
                        else if(activity instanceof MainActivity) {
                            Snackbar.make(((MainActivity)activity).getCoordinator(), getString(R.string.app_snackbar_message_error), Snackbar.LENGTH_SHORT).show();
                        }
                        else if(activity instanceof AppEventActivity) {
                            Toast.makeText(activity, getString(R.string.app_snackbar_message_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Empty constructor used for Android framework
     */
    public HeadphoneFragment() {
        initialMode = 0;
    }

    /**
     * Creates new instance of fragment
     *
     * @param table The part of the table to display
     * @param name The display name of the table
     * @return HeadphoneFragment
     */
    public static HeadphoneFragment newInstance(String table, String name) {
        HeadphoneFragment fragment = new HeadphoneFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_TABLE, table);
        args.putString(ARGUMENT_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when fragment is created
     *
     * @param savedInstanceState The saved state, or null
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        /* Menu options in toolbar */
        setHasOptionsMenu(true);

        /* Obtain local manager for broadcasts */
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        /* Obtain database instance */
        database = application.getDatabase();

        /* Get selected table from  bundle */
        if (getArguments() != null) {
            databaseTable = getArguments().getString(ARGUMENT_TABLE, "connect");
            displayName = getArguments().getString(ARGUMENT_NAME, Navigation.getNameForItem(activity, Navigation.ITEM_CONNECT));
        }
        else {
            databaseTable = "connect";
            displayName = Navigation.getNameForItem(activity, Navigation.ITEM_CONNECT);
        }

        FragmentManager fm = activity.getFragmentManager();

        // On a fresh creation any old task fragment left under TAG_TASK is replaced; after a
        // configuration change the existing one is reused so its data and running state carry
        // over.
        if(savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();

            /* Remove previous task fragment if it exsists */
            Fragment fragment = fm.findFragmentByTag(TAG_TASK);

            if(fragment != null)
                ft.remove(fragment);

            /* Create and add new task */
            taskFragment = TaskFragment.newInstance();
            ft.add(taskFragment, TAG_TASK);
            ft.commit();
        }
        /* On rotation, find retained task fragment */
        else {
            taskFragment = (TaskFragment) fm.findFragmentByTag(TAG_TASK);
        }

        /* Where task fragment has data, load items into list and create adapter */
        if(taskFragment.isSuccessful()) {
            Map<Integer, Object> map = taskFragment.getData();
            items = (ArrayList<AppItem>) map.get(0);
            adapter = new HeadphoneAdapter(new ArrayList<>(items));
        }

        /* Always set task listener whenever it is needed */
        taskFragment.setTaskListener(mItemTaskListener);

        /* Register all local broadcasts from AppTransaction */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION");
        intentFilter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START");
        intentFilter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END");
        broadcastManager.registerReceiver(itemReceiver, intentFilter);

        /* Register error broadcast receiver */
        IntentFilter errorFilter = new IntentFilter("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION");
        broadcastManager.registerReceiver(errorReceiver, errorFilter);
    }

    public void refreshFromSettings() {
        if(switchView != null) {
            if(databaseTable.equals("connect")) {
                switchView.setChecked(prefs.getBoolean("pref_connect", false));
            }
            else if(databaseTable.equals("disconnect")) {
                switchView.setChecked(prefs.getBoolean("pref_disconnect", false));
            }
        }
    }

    public void refreshFromItems() {
        taskFragment.doTask();
    }

    /**
     * Inflates fragments respective view
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.headphone_fragment, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.headphone_fragment_recycler);

        HeadphoneItemTouchHelperCallback touchCallback = new HeadphoneItemTouchHelperCallback();

        /* Create task views and switch */
        taskContainer = new TaskContainer(
                activity,
                inflater,
                (ViewGroup) view,
                (ViewGroup) view.findViewById(R.id.headphone_fragment_task_container));

        /* Always create new LayoutManager instance*/
        layoutManager = new LinearLayoutManager(activity);

        /* Always create new ItemTouchHelper instance */
        touchHelper = new ItemTouchHelper(touchCallback);

        return view;
    }

    public void onFloatingActionButtonClicked() {
        /* Tables protected by usage access need the permission first */
        if(databaseTable.equals("connect_blacklist")
                || databaseTable.equals("disconnect_blacklist")) {
            if(!PermissionUtils.hasUsagePermission(activity)) {
                // The usage access settings screen only exists from Lollipop onward; on older
                // versions this button does nothing for blacklist tables.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Intent settings = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                        startActivity(settings);
                    } catch(Exception e) {
                        MainLog.logException(activity, TAG, e);

                        /* Exception has been caught, show snackbar onscreen */
                        Snackbar.make(
                                ((MainActivity)activity).getCoordinator(),
                                R.string.headphone_snackbar_message_no_usage_intent,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                Intent intent = new Intent(activity, AppSelectActivity.class);
                intent.putExtra("name", displayName);
                intent.putExtra("table", databaseTable);
                activity.startActivity(intent);
            }
        }
        else {
            Intent intent = new Intent(activity, AppSelectActivity.class);
            intent.putExtra("name", displayName);
            intent.putExtra("table", databaseTable);
            activity.startActivity(intent);
        }
    }

    /**
     * Called after onCreateView(..), used for attaching views and adapters
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        /* Hide error button */
        taskContainer.setShowingErrorButton(false);

        /* Attach layout manager */
        recycler.setLayoutManager(layoutManager);

        /* Attach touch helper */
        touchHelper.attachToRecyclerView(recycler);

        if(adapter != null) {
            setAdapterToRecycler();

            /* Re-add action states if needed on returning user */
            if(savedInstanceState != null) {
                if(savedInstanceState.getBoolean(KEY_ACTIONS, false))
                    refreshActionMode(adapter.getSelectedCount());
            }
        }
    }

    public void refreshActionMode(int selected) {
        // A count of zero finishes the action mode; onDestroyActionMode then clears selections and
        // sets actionMode to null.
        if(selected == 0) {
            if(actionMode != null) {
                actionMode.finish();
            }
        }
        else {
            /* Start action mode if needed */
            if(actionMode == null) {
                actionMode = ((MainActivity) activity).startToolbarActionMode(this);
            }

            /* Set selected number in title */
            if(selected > 1) {
                actionMode.setTitle(String.format(getString(R.string.headphone_action_mode_title_multiple), String.valueOf(selected)));
            }
            else {
                actionMode.setTitle(getString(R.string.headphone_action_mode_title));
            }
        }

    }

    /**
     * Called when fragment starts, used for starting task to load items list
     */
    @Override
    public void onStart() {
        super.onStart();

        // A new load is started only when no task is running and no data is held; with data
        // already present, post-execute is replayed once so the view is rebuilt.
        if(!taskFragment.isRunning()) {
            /* If data already exist, call onPostExecute so that we can re-observe contents */
            if(taskFragment.isSuccessful() && items != null) {
                if(!taskFragment.hasCalledPostExecute())
                    taskFragment.onPostExecute();
            }
            else {
                taskFragment.doTask();
            }
        }

    }

    /**
     * Method from ActionMode.Callback<p>Called on initial creation of long click action item</p>
     *
     * @param mode The ActionMode containing the menu
     * @param menu The menu which items will reside
     * @return True on completion
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.headphone_multi_item, menu);
        return true;
    }

    /**
     * Method from ActionMode.Callback<p>Called each time this mode action mode is invalidated</p>
     *
     * @param mode The ActionMode containing the menu
     * @param menu The menu which items will reside
     * @return False on completion
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public void setAdapterToRecycler() {
        recycler.setAdapter(adapter);

        /* Show empty task view, else show content task view */
        if(adapter.isEmpty()) {
            /* If we have no items in adapter, expand app bar and show empty view */
            ((MainActivity)activity).expandAppBar(true, true);
            taskContainer.setErrorTitle(getString(R.string.headphone_task_title_empty));
            taskContainer.setErrorSubtitle(getString(R.string.headphone_task_subtitle_empty));
            taskContainer.setErrorImageResource(R.drawable.extra_task_empty);
            taskContainer.switchToError();
        }
        else {
            taskContainer.switchToContent();
        }
    }

    /**
     * Called on initial creation of options menu
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.headphone_fragment, menu);

        // Only the "connect" and "disconnect" tables have an on/off switch and an event dialog;
        // the other tables hide both items.
        if(databaseTable.equals("connect") || databaseTable.equals("disconnect")) {
            /* Find item for app event dialog and set visible */
            menu.findItem(R.id.headphone_menu_item_event).setVisible(true);
            /* Find switch view and set visible */
            menu.findItem(R.id.headphone_menu_item_switch).setVisible(true);
            switchView = (SwitchCompat) menu.findItem(R.id.headphone_menu_item_switch).getActionView();

            /* Set checked from pref key */
            if(databaseTable.equals("connect")) {
                switchView.setChecked(prefs.getBoolean("pref_connect", false));
            }
            else if(databaseTable.equals("disconnect")) {
                switchView.setChecked(prefs.getBoolean("pref_disconnect", false));
            }

            /* Enable listener for checked changes made to switch */
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSwitchCheckChanged(isChecked);
                }
            });
        }
        else {
            /* Find item for app event dialog and set invisible */
            menu.findItem(R.id.headphone_menu_item_event).setVisible(false);
            /* Find switch view and set invisible */
            menu.findItem(R.id.headphone_menu_item_switch).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        taskFragment.setTaskListener(null);

        broadcastManager.unregisterReceiver(itemReceiver);
        broadcastManager.unregisterReceiver(errorReceiver);
        super.onDestroy();
    }

    public void onSwitchCheckChanged(boolean isChecked) {
        /* Set preference value */
        SharedPreferences.Editor editor = prefs.edit();

        if(databaseTable.equals("connect")) {
            editor.putBoolean("pref_connect", isChecked).apply();
        }
        else if(databaseTable.equals("disconnect")) {
            editor.putBoolean("pref_disconnect", isChecked).apply();
        }

        /* Retrieve prefs out again for final evaluation */
        boolean connectEnabled = prefs.getBoolean("pref_connect", false);
        boolean disconnectEnabled = prefs.getBoolean("pref_disconnect", false);

        /* Start or stop service from preference keys */
        Intent intent = new Intent(activity, HeadphoneService.class);

        if(connectEnabled || disconnectEnabled)
            activity.startService(intent);
        else
            activity.stopService(intent);

        /* Show snackbar on empty dialog */
        if(isChecked && items != null && items.isEmpty()) {
            Snackbar.make(((MainActivity) activity).getCoordinator(), R.string.headphone_snackbar_message_app_switch_true_but_dialog_is_empty, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the action mode is open so onViewCreated can restore it.
        outState.putBoolean(KEY_ACTIONS, actionMode != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        switch(item.getItemId()) {
            case R.id.headphone_menu_item_event:
                /* Only show dialog if we have completed loading and have adapter item contents */
                if(taskFragment.isSuccessful()) {
                    if(!adapter.isEmpty()) {
                        /* Close any pre-existing event fragment before showing a new one */
                        Intent intent = new Intent("com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ACTION_CLOSE");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                        AppEventFragment.newInstance(databaseTable).show(getChildFragmentManager(), EVENT_TAG);
                    }
                    else {
                        Snackbar.make(((MainActivity) activity).getCoordinator(), getString(R.string.headphone_snackbar_message_app_dialog_is_empty), Snackbar.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    public String getDatabaseTable() {
        return databaseTable;
    }

    public String getName() {
        return displayName;
    }

    /**
     * Method from ActionMode.Callback<p>Called when user exits the action mode</p>
     *
     * @param mode The current ActionMode
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Selections are cleared only when data is loaded, since the adapter may be null after a
        // failed load.
        if(taskFragment.isSuccessful())
            adapter.selectAll(false);
        actionMode = null;
        ((MainActivity)activity).setActionModeToNull();
    }

    /**
     * Method from ActionMode.Callback<p>Called when user clicks action item</p>
     *
     * @param mode The current ActionMode
     * @param item The item that was clicked
     * @return True if callback consumed the click, false if not
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean isConsumed = false;
        switch(item.getItemId()) {
            case R.id.headphone_menu_item_select_all:
                adapter.selectAll(true);
                isConsumed = true;
                break;
            case R.id.headphone_menu_item_select_inverted:
                adapter.selectInverted();
                isConsumed = true;
                break;
            case R.id.headphone_menu_item_delete:
                // Rows are not removed here; they go when AppTransaction broadcasts the start of
                // event 1, and the undo action sends the same items back as event 0.
                ArrayList<AppItem> selected = adapter.getSelectedItems();

                /* Do database transaction to remove selected items */
                Intent intent = new Intent(activity, AppTransaction.class);
                intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_DELETE);
                intent.putExtra("table", databaseTable);
                intent.putExtra("items", selected);
                activity.startService(intent);

                /* Show snackbar for possible undo */
                showItemRemovedSnackbar(selected);

                isConsumed = true;
                break;
        }
        return isConsumed;
    }

    public void showItemRemovedSnackbar(AppItem item) {
        showItemRemovedSnackbar(AppUtils.getItemAsArrayList(item));
    }

    public void showItemRemovedSnackbar(final ArrayList<AppItem> items) {
        String message;
        if(items.size() == 1) {
            message = String.format(getString(R.string.headphone_snackbar_message_deleted_single), items.get(0).getAppName());
        }
        else {
            message = String.format(getString(R.string.headphone_snackbar_messege_deleted_multiple), String.valueOf(items.size()));
        }
        Snackbar snackbar = Snackbar.make(((MainActivity) activity).getCoordinator(), message, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.main_utils_undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Re-add same item to table */
                Intent intent = new Intent(activity, AppTransaction.class);
                intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_ADD);
                intent.putExtra("table", databaseTable);
                intent.putExtra("items", items);
                activity.startService(intent);
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.main_snackbar_text_action));
        snackbar.show();
    }

    /**
     * Create adapter class for recyclerview and manage its contents
     */
    public class HeadphoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<AppItem> items;

        /**
         * Adapter constructor
         *
         * @param dataset The items used for this adapter
         */
        public HeadphoneAdapter(ArrayList<AppItem> dataset) {
            items = dataset;
        }

        /**
         * Get the items associated with this adapter
         *
         * @return An ArrayList of all the items used
         */
        public ArrayList<AppItem> getItems() {
            return items;
        }

        /**
         * Method from RecyclerView.Adapter on creation of view holder<p>Returns the ViewHolder associated with an inflated xml resource</p>
         *
         * @param parent The parent that holds this viewholder
         * @param viewType The type of layout
         * @return The viewholder panel view
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.headphone_item, parent, false);
            return new HeadphoneListItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((HeadphoneListItemViewHolder) holder).bind(getItem(position));
        }

        public AppItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * The number of items in a list
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Start drag when user clicks handle
         *
         * @param viewHolder
         */
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            touchHelper.startDrag(viewHolder);
        }

        /**
         * Select all items in list according to boolean value (i.e. true = all selected, false = all deselected)
         *
         * @param select Whether or not list will be selected or not
         */
        public void selectAll(boolean select) {
            int num = 0;

            for(int i = 0; i < items.size(); i++) {
                if(items.get(i).isSelected() != select) {
                    setSelected(i, select);
                }
            }

            // When deselecting, num stays 0, which finishes the action mode; when selecting, every
            // item is now selected, so the item count is the selected count.
            refreshActionMode(select ? getItemCount() : num);
        }

        public ArrayList<AppItem> getSelectedItems() {
            ArrayList<AppItem> selectedItems = new ArrayList<>();

            for(AppItem item : items) {
                if(item.isSelected())
                    selectedItems.add(item);
            }

            return selectedItems;
        }

        /**
         * Invert selected state of items in list
         */
        public void selectInverted() {
            int num = 0;

            for(int i = 0; i < items.size(); i++) {
                AppItem item = items.get(i);
                // The count is read after setSelected so it counts the new state of each item.
                setSelected(i, !item.isSelected());
                if(item.isSelected())
                    num++;
            }

            refreshActionMode(num);
        }

        public int getSelectedCount() {
            int count = 0;

            for(AppItem item : items) {
                count = item.isSelected() ? count + 1 : count;
            }

            return count;
        }

        /**
         * Set a specified item to selected mode, notifies adapter of change
         *
         * @param position The position of the item in the list
         * @param select Whether or not the item will be selected or deselected (i.e. true = selected)
         */
        public void setSelected(int position, boolean select) {
            items.get(position).setSelected(select);
            notifyItemChanged(position);
        }

        /**
         * Called when user clicks the item
         *
         * @param holder The ViewHolder that was clicked
         * @param position The position of item within the list
         */
        public void onItemClicked(HeadphoneListItemViewHolder holder, int position) {
            if(actionMode != null) {
                /* Reverse item state with each click */
                setSelected(position, !holder.item.isSelected());
                refreshActionMode(getSelectedCount());
            }
        }

        /**
         * Called when user long clicks the item<p>This method selects the item just clicked
         * and all items in between it and any pre-existing selected item(s)</p>
         *
         * @param item The item that was clicked
         * @param position The position of the new item within the list
         * @return True if this callback consumed the long click, false if not
         */
        public boolean onItemLongClick(AppItem item, int position) {
            /* Toggle the clicked item, preparing for upcoming calculation */
            setSelected(position, !item.isSelected());

            if(items.get(position).isSelected()) {
                int nextPos = -1;
                int prevPos = -1;

                /* Find next selected position */
                for(int i = position + 1; i < items.size(); i++) {
                    if(items.get(i).isSelected()) {
                        nextPos = i;
                        break;
                    }
                }

                /* Find previous selected position */
                for(int i = position - 1; i >= 0; i--) {
                    if(items.get(i).isSelected()) {
                        prevPos = i;
                        break;
                    }
                }

                // Picks the direction in which the range is filled. With nothing selected above,
                // fill downwards; with selections on both sides, the condition below decides;
                // otherwise fill upwards towards prevPos.
                boolean selectBelow = false;
                if(prevPos == -1 || nextPos != -1) {
                    /* There is no selection above, select below */
                    if(nextPos != -1 && prevPos == -1) {
                        selectBelow = true;
                    }
                    /* Selection below is closer, select below */
                    else if((prevPos - position) < (position - nextPos)) {
                        selectBelow = true;
                    }
                }

                if(!selectBelow) {
                    /* Select items from position up to previous position */
                    for(int i = position - 1; i > prevPos; i--) {
                        setSelected(i, true);
                    }
                }
                else {
                    /* Select items from position down to next position */
                    for(int i = position + 1; i < nextPos; i++) {
                        setSelected(i, true);
                    }
                }

            }

            refreshActionMode(getSelectedCount());
            return true;
        }

        /**
         * Replace all items to new list, update UI
         *
         * @param items The new and old items
         */
        public void updateItems(ArrayList<AppItem> items) {
            for(int i = 0; i < items.size(); i++) {
                updateItem(items.get(i));
            }
        }

        /**
         * Replace single item to new one, update UI
         *
         * @param item The new and old items
         */
        public void updateItem(AppItem item) {
            // Matching relies on AppItem equality, so the broadcast item finds the instance
            // already held in the list, whose fields are then copied over in place.
            int index = items.indexOf(item);
            if(index != -1) {
                items.get(index).copy(item);
                notifyItemChanged(index);
            }
        }

        /**
         * Removes list of items from current list, then notifies adapter
         *
         * @param removedItems The items to remove from the list
         */
        public void removeItems(ArrayList<AppItem> removedItems) {
            boolean needUpdateMode = false;

            for(int i = 0; i < removedItems.size(); i++) {
                AppItem item = removedItems.get(i);
                int itemIndex = items.indexOf(item);
                if(itemIndex != -1) {
                    items.remove(itemIndex);
                    notifyItemRemoved(itemIndex);

                    // The action mode title is refreshed only when a removed item was selected,
                    // since only then does the selected count change.
                    if(item.isSelected() && !needUpdateMode)
                        needUpdateMode = true;
                }
            }

            /* If no more items left, show empty view */
            if(items.isEmpty()) {
                ((MainActivity)activity).expandAppBar(true, true);
                taskContainer.setErrorTitle(getString(R.string.headphone_task_title_empty));
                taskContainer.setErrorSubtitle(getString(R.string.headphone_task_subtitle_empty));
                taskContainer.setErrorImageResource(R.drawable.extra_task_empty);
                taskContainer.switchToError();
            }

            /* Update action mode if needed */
            if(actionMode != null && needUpdateMode)
                refreshActionMode(getSelectedCount());

            /* Show floating action button */
            ((MainActivity)activity).setFloatingActionButtonShowing(true);
        }

        /**
         * Remove single item from list, update UI
         *
         * @param item The item to remove
         */
        public void removeItem(AppItem item) {
            removeItems(AppUtils.getItemAsArrayList(item));
        }

        /**
         * Swaps two items (i.e. their positions and index values) + update UI
         *
         * @param fromPos The position of the old item
         * @param toPos The desired position of the new item
         * @return The items whose index changed
         */
        public ArrayList<AppItem> moveItems(int fromPos, int toPos) {
            ArrayList<AppItem> results = new ArrayList<>();
            // Moves one step at a time with adjacent swaps so each notifyItemMoved describes a
            // single neighbour move; the stored index values are swapped along with the positions,
            // so every item passed keeps a consistent index for the database.
            if(fromPos < toPos) {
                for(int i = fromPos; i < toPos; i++) {
                    AppItem item1 = items.get(i);
                    AppItem item2 = items.get(i + 1);
                    int index = item1.getIndex();
                    item1.setIndex(item2.getIndex());
                    item2.setIndex(index);
                    Collections.swap(items, i, i + 1);
                    notifyItemMoved(i, i + 1);
                    // Each item is added once, even though the dragged item takes part in every
                    // swap. Example: moving 2 to 5 swaps (2,3), (3,4), (4,5) and returns four
                    // items.
                    if(!results.contains(item1))
                        results.add(item1);
                    if(!results.contains(item2))
                        results.add(item2);
                }
            }
            else {
                for(int i = fromPos; i > toPos; i--) {
                    AppItem item1 = items.get(i);
                    AppItem item2 = items.get(i - 1);
                    int index = item1.getIndex();
                    item1.setIndex(item2.getIndex());
                    item2.setIndex(index);
                    Collections.swap(items, i, i - 1);
                    notifyItemMoved(i, i - 1);
                    if(!results.contains(item1))
                        results.add(item1);
                    if(!results.contains(item2))
                        results.add(item2);
                }
            }
            return results;
        }

        /**
         * Completely replaces current items
         *
         * @param newItems The new set of items
         */
        public void setItems(ArrayList<AppItem> newItems) {
            items = newItems;
            notifyDataSetChanged();

            if(items.isEmpty()) {
                ((MainActivity)activity).expandAppBar(true, true);
                taskContainer.setErrorTitle(getString(R.string.headphone_task_title_empty));
                taskContainer.setErrorSubtitle(getString(R.string.headphone_task_subtitle_empty));
                taskContainer.setErrorImageResource(R.drawable.extra_task_empty);
                taskContainer.setShowingErrorButton(false);
                taskContainer.switchToError();
            }
            else {
                taskContainer.switchToContent();
            }
        }

        /**
         * Update current items to new set of items
         *
         * @param newItems The new set of items
         */
        public void animateTo(ArrayList<AppItem> newItems) {
            /* Simply set items when one of the lists is empty */
            if(newItems.isEmpty() || items.isEmpty())
                setItems(newItems);
            else {
                // Order matters: remove first, then insert, then reorder, so that each notify call
                // matches the list state the RecyclerView expects at that moment.
                removeMissing(newItems);
                insertMissing(newItems);
                reorderTo(newItems);
            }
        }

        /**
         * Iterates backwards so that removing index i does not shift the indexes still to be
         * visited; notifyItemRemoved is sent with the position at the time of removal.
         */
        private void removeMissing(List<AppItem> items) {
            for(int i = this.items.size() - 1; i >= 0; i--) {
                final AppItem item = this.items.get(i);
                if(!items.contains(item)) {
                    this.items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        /**
         * Walks the target list from the end so that each item placed at index i is not disturbed
         * by later moves to lower indexes; only items whose current position differs are moved,
         * one notifyItemMoved per move.
         */
        private void reorderTo(List<AppItem> items) {
            /* Move items to their new positions */
            for(int i = items.size() - 1; i >= 0; i--) {
                final AppItem item = items.get(i);
                int oldPosition = this.items.indexOf(item);
                if(oldPosition >= 0 && oldPosition != i) {
                    final AppItem oldItem = this.items.remove(oldPosition);
                    this.items.add(i, oldItem);
                    notifyItemMoved(oldPosition, i);
                }
            }
        }

        /**
         * Inserts at the item's index in the target list; this lines up only because removeMissing
         * has already run, so the current list is a subsequence of the target.
         */
        private void insertMissing(List<AppItem> items) {
            for(int i = 0, count = items.size(); i < count; i++) {
                final AppItem item = items.get(i);
                if(!this.items.contains(item)) {
                    this.items.add(i, item);
                    notifyItemInserted(i);
                }
            }
        }

        /**
         * Method used for adding a list of items
         *
         * @param items The items to add
         */
        public void addItems(ArrayList<AppItem> items) {
            boolean applied = false;
            boolean selectedFound = false;

            /* Was our list empty before we added this? */
            if(this.items.isEmpty()) {
                applied = true;
            }

            for(int i = 0; i < items.size(); i++) {
                AppItem item = items.get(i);
                if(item.isSelected() && !selectedFound)
                    selectedFound = true;

                // Binary search relies on the list already being in sort order; a miss returns
                // -(insertion point) - 1, so -pos - 1 recovers where the item belongs and each
                // insert keeps the order. Example: pos = -3 gives insertion index 2.
                int pos = Collections.binarySearch(this.items, item);
                if(pos < 0) {
                    pos = -pos - 1;
                }
                // The action mode is refreshed only if an added item arrives already selected, as
                // happens when an undo re-adds items that were selected when deleted.
                this.items.add(pos, item);
                notifyItemInserted(pos);
            }

            /* If we applied the list of items from being empty, apply content switch */
            if(applied) {
                taskContainer.switchToContent();
            }

            /* Update action mode if any of the items are selected */
            if(selectedFound) {
                refreshActionMode(getSelectedCount());
            }
        }

        /**
         * View holder for a single list item
         */
        public class HeadphoneListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            /* Item instance */
            public AppItem item;

            /* Instance of image views and text views */
            public View self;
            public View foreground;
            public ImageView handle;
            public TextView name;
            public ImageView icon;

            /**
             * ViewHolder constructor
             *
             * @param view Parent item view
             */
            public HeadphoneListItemViewHolder(View view) {
                super(view);

                /* Set up member variables and click listeners */
                self = view;
                foreground = view.findViewById(R.id.headphone_item_foreground);
                handle = (ImageView) view.findViewById(R.id.headphone_item_handle);
                name = (TextView) view.findViewById(R.id.headphone_item_text_title);
                icon = (ImageView) view.findViewById(R.id.icon);

                /* Set click listeners */
                self.setOnClickListener(this);
                self.setOnLongClickListener(this);

                /* Special drag helper for using handle */
                handle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                            onStartDrag(HeadphoneListItemViewHolder.this);
                        }
                        // Returning false lets the touch continue to the view while
                        // ItemTouchHelper takes over the drag started on ACTION_DOWN.
                        return false;
                    }
                });
            }

            /**
             * Called from onBindViewHolder on method within parent class (to stop nameing conflict)
             *
             * @param app The item for this position on list
             */
            public void bind(AppItem app) {
                item = app;
                name.setText(item.getAppName());

                if(!item.isSelected()) {
                    foreground.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_transparent));
                }
                else {
                    foreground.setBackgroundColor(ContextCompat.getColor(activity, R.color.headphone_item_foreground_selected));
                }

                Picasso.with(activity).
                        load("app_launcher_request_handler://" + item.getPackagename())
                        .error(R.drawable.extra_task_stub)
                        .into(icon);
            }

            /**
             * Called when the view is clicked by user
             *
             * @param view The item that was clicked
             */
            @Override
            public void onClick(View view) {
                onItemClicked(this, getAdapterPosition());
            }

            /**
             * Called when the view is long clicked by user
             *
             * @param view The item that was long clicked
             * @return True if this callback consumed the long click, false if not
             */
            @Override
            public boolean onLongClick(View view) {
                return onItemLongClick(item, getAdapterPosition());
            }
        }

    }

    public class HeadphoneItemTouchHelperCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        /**
         * Returns whether or not list view items can be swiped
         *
         * @return True if list view items can be swiped, false if not
         */
        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Returns the allowed drag (vertical) and swipe (horizontal) directions
         *
         * @param recyclerView
         * @param viewHolder
         * @return The movement flags for drag and swipe
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        /**
         * Move items when dragging to different positions
         *
         * @param recyclerView
         * @param viewHolder Old item
         * @param target Target to swap to
         * @return True on completion
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            /* Swap control */
            ArrayList<AppItem> results = adapter.moveItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());

            /* Save swapped indexes to the database */
            Intent intent = new Intent(activity, AppTransaction.class);
            intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_MOVE);
            intent.putExtra("table", databaseTable);
            intent.putExtra("items", results);
            activity.startService(intent);

            return true;
        }

        /**
         * Removes a single item from the list
         *
         * @param viewHolder The item to remove
         * @param swipeDir Not used, but the direction of the swipe
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // A swipe removes the item through AppTransaction; the row goes away when the start
            // broadcast comes back, and the snackbar offers an undo.
            AppItem item = adapter.getItem(viewHolder.getAdapterPosition());

            /* Do database transaction to remove the swiped item */
            Intent intent = new Intent(activity, AppTransaction.class);
            intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_DELETE);
            intent.putExtra("table", databaseTable);
            intent.putExtra("items", AppUtils.getItemAsArrayList(item));
            activity.startService(intent);

            /* Show snackbar for possible undo */
            showItemRemovedSnackbar(item);
        }

    }
}
