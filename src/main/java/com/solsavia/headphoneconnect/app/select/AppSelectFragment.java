/*
 * Lists every launchable installed app so the user can tick which ones belong to one database
 * table, given by the "main_table" argument and defaulting to "connect", and keeps those ticks in
 * step with the database. A TaskFragment kept under TASK_TAG runs the listener's doInBackground.
 * That method either rescans the PackageManager into the "all_apps" table or reads that table
 * back, marks the items already stored in the selected table, flags recommended ones and hands a
 * sorted list back through setData. onPostExecute stores that list in allItems and then builds the
 * ItemAdapter or animates it. Taps and check-all send intents to AppTransaction, whose local
 * broadcasts return to actionReceiver to apply or roll back each change in both allItems and the
 * adapter. Search text, the display dialog and the suggestion service also arrive through
 * listeners and broadcasts, and each re-runs getFilteredItems over allItems.
 */
package com.solsavia.headphoneconnect.app.select;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppDividerDecoration;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.AppTransaction;
import com.solsavia.headphoneconnect.app.AppUtils;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.extras.FastScrollerViewProvider;
import com.solsavia.headphoneconnect.extras.TaskContainer;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.settings.Settings;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own SearchView listener, so every query edit, close or suggestion tap feeds
 * straight into searchQuery and the adapter filter.
 */
public class AppSelectFragment extends Fragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener,  SearchView.OnSuggestionListener {

    private static final String logTag = AppSelectFragment.class.getSimpleName();
    public static final String TASK_TAG = "task_items";
    /**
     * searchQuery is null when search is closed and "" when the box is open but empty;
     * getFilteredItems treats both as a match-all query. queryTag is a per-instance value taken
     * from the creation time and sent with every suggestion request.
     */
    private String searchQuery, queryTag;
    /**
     * Restored from saved state and read once in onCreateOptionsMenu to decide whether the
     * restored query keeps focus.
     */
    private boolean searchFocused;
    /**
     * The full, unfiltered list from the task, headers excluded. The adapter shows a filtered copy
     * that holds the same AppItem objects, so a change to an item's state is seen in both lists.
     */
    private ArrayList<AppItem> allItems;
    private TaskFragment taskFragment;
    /**
     * Filled lazily by getPackageManager and reused for every package looked up during a rescan.
     */
    private PackageManager cachedPackageManager;

    private RecyclerView recycler;
    private RecyclerView.LayoutManager layoutManager;
    private ItemAdapter adapter;
    private FastScroller fastScroller;

    private TaskContainer taskContainer;
    private AppDividerDecoration dividerDecoration;
    private SearchView searchView;
    private SimpleCursorAdapter suggestionAdapter;
    private MainApplication application;

    private LocalBroadcastManager broadcastManager;
    private SharedPreferences configPrefs, prefs;
    private Activity activity;

    private Database database;
    /**
     * The largest selection index among checked items. Each newly checked item gets the next
     * value, so stored items keep the order in which they were picked. For example, stored indices
     * 1, 4 and 2 give 4, and the next tap assigns 5. doInBackground recalculates it from scratch,
     * and unchecking everything sets it to -1 so the next check gets 0.
     */
    private int highestIndex;
    /**
     * The database table whose membership the checkboxes represent; it is sent with every
     * AppTransaction intent and compared with the table named in incoming broadcasts.
     */
    private String table;

    private final String keyHighestIndex = "highest_index";
    private final String keyItems = "items";
    private final String keyLoading = "loading";
    /**
     * Mode used for both the "config" and "prefs" SharedPreferences files.
     */
    private final int mode = Activity.MODE_PRIVATE;
    private final String keySearchQuery = "search_query";
    private final String keySearchFocus = "search_focus";
    /**
     * Column name shared by the suggestion MatrixCursor built in suggestionReceiver and by the
     * suggestionAdapter's from-column, so the two must stay identical.
     */
    public final String SEARCH_KEY_NAME = "search_name";

    /**
     * Android recreates fragments through this public no-argument constructor; arguments have to
     * travel in the Bundle, as newInstance(String) does.
     */
    public AppSelectFragment() {

    }

    public static AppSelectFragment newInstance() {
        return new AppSelectFragment();
    }

    /**
     * Stores the table under "main_table", which onCreate reads back; without arguments onCreate
     * falls back to "connect".
     */
    public static AppSelectFragment newInstance(String table) {
        AppSelectFragment fragment = new AppSelectFragment();
        Bundle args = new Bundle();
        args.putString("main_table", table);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never run and searchView, which
        // onSaveInstanceState dereferences, would never be created.
        setHasOptionsMenu(true);

        activity = getActivity();
        configPrefs = activity.getSharedPreferences("config", mode);
        prefs = activity.getSharedPreferences("prefs", mode);
        application = (MainApplication) activity.getApplication();

        Bundle args = getArguments();

        if (args != null) {
            table = args.getString("main_table");
        }

        if (table == null) {
            table = "connect";
        }

        broadcastManager = LocalBroadcastManager.getInstance(activity);
        database = application.getDatabase();
        // The creation time makes the tag differ for each fragment instance; it travels with every
        // suggestion request.
        queryTag = String.valueOf(System.currentTimeMillis());

        FragmentManager fragmentManager = getActivity().getFragmentManager();

        // On a fresh start any leftover TaskFragment under TASK_TAG is replaced with a new one. On
        // recreation the existing one is looked up instead, so a load that is still running keeps
        // going and its result is not lost.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment toRemove = fragmentManager.findFragmentByTag(TASK_TAG);

            if (toRemove != null) {
                fragmentTransaction.remove(toRemove);
            }

            taskFragment = TaskFragment.newInstance();
            fragmentTransaction.add(taskFragment, TASK_TAG);

            fragmentTransaction.commit();
        }
        else {
            taskFragment = (TaskFragment) fragmentManager.findFragmentByTag(TASK_TAG);
            // Search state saved in onSaveInstanceState is restored here, before the adapter is
            // built, so getFilteredItems already applies the old query.
            searchQuery = savedInstanceState.getString(keySearchQuery, null);
            searchFocused = savedInstanceState.getBoolean(keySearchFocus, false);
        }

        // The previous fragment instance cleared its listener in onDestroy, so the listener has to
        // be attached again before any callback can reach this instance.
        taskFragment.setTaskListener(mItemsTaskListener);

        // If the task already finished, for example across a rotation, the adapter is built now
        // from the stored result so that onViewCreated can attach it at once.
        if (taskFragment.isSuccessful()) {
            allItems = (ArrayList<AppItem>)taskFragment.getData().get(0);
            adapter = new ItemAdapter(getFilteredItems());
        }

        // All three receivers are registered here and unregistered in onDestroy, so broadcasts are
        // handled for the whole life of the fragment, even while no view exists.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION");
        actionFilter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START");
        actionFilter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END");
        broadcastManager.registerReceiver(actionReceiver, actionFilter);

        IntentFilter displayFilter = new IntentFilter();
        displayFilter.addAction("com.solsavia.headphoneconnect.app.select.AppSelectDisplay.BROADCAST_EVENT_ACTION");
        broadcastManager.registerReceiver(displayReceiver, displayFilter);

        IntentFilter searchFilter = new IntentFilter();
        searchFilter.addAction("com.solsavia.headphoneconnect.app.select.AppSuggestionService.BROADCAST_EVENT_ACTION");
        broadcastManager.registerReceiver(suggestionReceiver, searchFilter);
    }

    /**
     * Returns the activity's PackageManager and caches it after the first call; getActivity must
     * be non-null at that time.
     */
    public PackageManager getPackageManager() {
        if ( cachedPackageManager == null ) {
            cachedPackageManager = getActivity().getPackageManager();
        }

        return cachedPackageManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_select_fragment, container, false);

        recycler = (RecyclerView)view.findViewById(R.id.app_select_fragment_recycler);
        fastScroller = (FastScroller)view.findViewById(R.id.app_select_fragment_fast_scroller);

        // Display preferences are stored as strings and parsed to ints; a non-numeric value would
        // throw NumberFormatException here.
        int sort = Integer.parseInt(prefs.getString("pref_select_sort", "0"));
        int view_mode = Integer.parseInt(prefs.getString("pref_select_view", "0"));

        dividerDecoration = new AppDividerDecoration(activity, view_mode, sort, R.drawable.app_select_divider);
        // The TaskContainer switches the given content container between loading, error and
        // content states; every state change in this class goes through it.
        taskContainer = new TaskContainer(getActivity(), inflater, (ViewGroup) view, (ViewGroup) view.findViewById(R.id.app_select_fragment_task_content_container));

        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // The retry button clears pref_data_loaded, so the next doInBackground rescans installed
        // packages instead of reading the cached "all_apps" table.
        taskContainer.setErrorButtonText(getString(R.string.main_utils_retry));
        taskContainer.setLoadingText(getString(R.string.extra_task_title_loading));
        taskContainer.setErrorButtonClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                configPrefs.edit().putBoolean("pref_data_loaded", false).apply();
                taskFragment.doTask();
            }
        });

        // The layout manager is set before the adapter is attached. Its span lookup reads the
        // adapter field at call time, so it keeps working when the adapter is replaced later.
        setRecyclerManager();
        recycler.addItemDecoration(dividerDecoration);
        fastScroller.setViewProvider(new FastScrollerViewProvider());

        // The adapter exists only when the task had already finished in onCreate; otherwise
        // onPostExecute attaches it later.
        if (adapter != null) {
            setItemAdapterToRecycler();
        }

        // While a load is still running the loading state is shown again. The last progress text
        // saved under keyLoading, normally the most recent app name, is put back so the message
        // does not reset.
        if (taskFragment.isRunning() && !taskFragment.isSuccessful()) {
            ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(false);
            taskContainer.switchToLoading();

            if (savedInstanceState != null && savedInstanceState.containsKey(keyLoading)) {
                taskContainer.setLoadingText(String.format(getString(R.string.app_select_task_title_loading), savedInstanceState.getString(keyLoading)));
            }
        }
    }

    /**
     * Attaches the adapter and fast scroller, then shows either the "no apps" state without a
     * retry button or the content. The adapter must be non-null.
     */
    public void setItemAdapterToRecycler() {
        recycler.setAdapter(adapter);
        fastScroller.setRecyclerView(recycler);

        if (adapter.isEmpty()) {
            ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(false);
            taskContainer.setErrorTitle(getString(R.string.app_select_task_title_no_apps_search));
            taskContainer.setErrorSubtitle(getString(R.string.app_select_task_subtitle_no_apps_search));
            taskContainer.setErrorImageResource(R.drawable.extra_task_empty);

            taskContainer.setShowingErrorButton(false);
            taskContainer.switchToError();
        }
        else {
            ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(true);
            taskContainer.switchToContent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the task is idle, a finished successful load is delivered through onPostExecute at
        // most once. Anything else, such as never started, failed or reset data, starts a new
        // load. A running task is left alone.
        if (!taskFragment.isRunning()) {
            if (taskFragment.isSuccessful() && allItems != null) {
                if (!taskFragment.hasCalledPostExecute()) {
                    taskFragment.onPostExecute();
                }
            }
            else {
                taskFragment.doTask();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(keySearchQuery, searchQuery);
        // searchView comes from onCreateOptionsMenu; its focus is saved so that a restored query
        // does not reopen the keyboard unless it had focus before.
        outState.putBoolean(keySearchFocus, searchView.hasFocus());

        // The visible loading text is kept so that onViewCreated can show the same progress after
        // recreation.
        if (taskFragment.isRunning()) {
            outState.putString(keyLoading, taskContainer.getLoadingText().getText().toString());
        }

        super.onSaveInstanceState(outState);
    }

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is stored even when no adapter exists yet, so the first adapter built in
        // onPostExecute is already filtered by it.
        searchQuery = query;

        if (adapter != null) {
            // The list animates to the new filter and scrolls to the top, because the previous
            // scroll position means nothing after filtering.
            adapter.animateTo(getFilteredItems());
            recycler.scrollToPosition(0);
            ((AppSelectActivity)getActivity()).expandAppBar(true, true);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchQuery = newText;

        if (adapter != null) {
            // Suggestions are optional. The service gets the query and this instance's tag, and
            // its answer arrives later through suggestionReceiver.
            if (prefs.getBoolean("pref_general_suggestions", false)) {
                Intent intent = new Intent(activity, AppSuggestionService.class);
                intent.putExtra("query", searchQuery);
                intent.putExtra("tag", queryTag);
                activity.startService(intent);
            }

            adapter.animateTo(getFilteredItems());
            recycler.scrollToPosition(0);
            ((AppSelectActivity)getActivity()).expandAppBar(true, true);
        }

        return true;
    }

    @Override
    public boolean onClose() {
        // Clears the stored query. Returning false lets the SearchView handle the close itself.
        searchQuery = null;
        return false;
    }

    @Override
    public void onDestroy() {
        // Detaching the listener keeps the TaskFragment from calling into this fragment after it
        // is destroyed; the next instance attaches its own listener in onCreate.
        taskFragment.setTaskListener(null);

        broadcastManager.unregisterReceiver(actionReceiver);
        broadcastManager.unregisterReceiver(displayReceiver);
        broadcastManager.unregisterReceiver(suggestionReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // The adapter row is a cursor positioned on the clicked suggestion. The name is read by
        // the SEARCH_KEY_NAME column, and any failure is logged and leaves name null so that no
        // query is set.
        Cursor cur = (Cursor) suggestionAdapter.getItem(position);
        String name = null;

        try {
            name = cur.getString(cur.getColumnIndex(SEARCH_KEY_NAME));
        } catch (Exception e) {
            MainLog.logException(getActivity(), logTag, e);
        }

        if(name != null) {
            // Passing true submits the query, so onQueryTextSubmit filters the list right away.
            searchView.setQuery(name, true);
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_select_fragment, menu);

        MenuItem item = menu.findItem(R.id.app_menu_item_search);
        searchView = (SearchView)item.getActionView();

        // search_src_text is the AppCompat SearchView's text field; if it is found, its suggestion
        // drop-down gets the app's background colour.
        SearchView.SearchAutoComplete auto = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);

        if (auto != null) {
            auto.setDropDownBackgroundResource(R.color.app_select_suggestion_text_title_background);
        }

        String[] cursorFrom = new String[] {SEARCH_KEY_NAME};
        int[] cursorTo = new int[] {android.R.id.text1};

        // The adapter starts with no cursor; suggestionReceiver supplies each new cursor through
        // changeCursor.
        suggestionAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, cursorFrom, cursorTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // A non-null query means search was open before recreation, so the box is expanded and
        // refilled without submitting. Focus is cleared unless it had focus when state was saved.
        if (searchQuery != null) {
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, false);

            if (!searchFocused) {
                searchView.clearFocus();
            }
        }
        else {
            searchView.setIconified(true);
        }

        int options = searchView.getImeOptions();
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen extracted editor from covering the list in
        // landscape, so results stay visible while typing.
        searchView.setImeOptions(options|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(this);
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opening the search box turns a null query into "", which marks search as open so
                // that the expanded state survives recreation.
                if (searchQuery == null) {
                    searchQuery = "";
                }
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Picks the layout from pref_select_view. A value of 0 or 1 gives a GridLayoutManager with the
     * list or grid column count, 2 gives a vertical staggered gallery with padding, and any other
     * value keeps the previous manager.
     */
    public void setRecyclerManager() {
        int view = Integer.parseInt(prefs.getString("pref_select_view", "0"));
        // Padding stays 0 outside gallery mode, so switching away from the gallery also removes
        // its padding.
        int padding = 0;

        if (view == Settings.SELECT_ENTRIES_VIEW_LIST) {
            final int spanCount = getResources().getInteger(R.integer.app_select_fragment_list_recycler_column);

            layoutManager = new GridLayoutManager(getActivity(), spanCount);
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    // Header rows take the full row width and apps take one cell. With a span
                    // count of 3, a header returns 3 and an app returns 1. The adapter must be set
                    // whenever layout happens.
                    return adapter.getItem(position).isHeader() ? spanCount : 1;
                }
            });
        } else if (view == Settings.SELECT_ENTRIES_VIEW_GRID) {
            final int spanCount = getResources().getInteger(R.integer.app_select_fragment_grid_recycler_column);

            layoutManager = new GridLayoutManager(getActivity(), spanCount);
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    return adapter.getItem(position).isHeader() ? spanCount : 1;
                }
            });
        } else if (view == Settings.SELECT_ENTRIES_VIEW_GALLERY) {
            padding = getResources().getDimensionPixelOffset(R.dimen.app_select_fragment_gallery_recycler_padding);
            int spanCount = getResources().getInteger(R.integer.app_select_fragment_gallery_recycler_column);

            // Staggered layouts have no span lookup, so header rows take one column in gallery
            // mode.
            layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        }

        recycler.setPadding(padding, padding, padding, padding);
        recycler.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // Both check commands work on the currently visible, filtered items only and do
            // nothing before the list has loaded.
            case R.id.app_menu_item_check_all:

                if (adapter != null) {
                    adapter.checkAll(true);
                }

                return true;

            case R.id.app_menu_item_uncheck_all:

                if (adapter != null) {
                    adapter.checkAll(false);
                }

                return true;

            // Same as the retry button: clearing the flag forces a full package rescan.
            case R.id.app_menu_item_reload:
                configPrefs.edit().putBoolean("pref_data_loaded", false).apply();
                taskFragment.doTask();

                return true;

            case R.id.app_menu_item_display:
                // The display dialog reports its changes back through displayReceiver rather than
                // through a return value.
                AppSelectDisplay appSelectDisplay = AppSelectDisplay.newInstance();
                appSelectDisplay.show(((AppSelectActivity)getActivity()).getSupportFragmentManager(), appSelectDisplay.getTag());

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An item matches when the lowercased, trimmed query is a substring of its lowercased app name
     * or package name. System apps are dropped when pref_app_select_system is false, and header
     * rows are skipped so that headers can be built again. For example, " Mail " becomes "mail"
     * and matches "Mail Client" or "com.example.mail".
     */
    private ArrayList<AppItem> getFilteredItems() {
        final String query;
        if (searchQuery == null)
            query = "";
        else
            query = searchQuery.toLowerCase().trim();

        boolean showSystem = prefs.getBoolean("pref_app_select_system", true);
        ArrayList<AppItem> filteredModelList = new ArrayList<>();
        // Headers are added only when at least one match is recommended; otherwise the list is a
        // plain sorted list.
        boolean needHeaders = false;

        for(AppItem item : allItems) {
            if (!item.isHeader()) {
                String name = item.getAppName().toLowerCase();
                String packageName = item.getPackagename().toLowerCase();

                if ((name.contains(query) || packageName.contains(query)) && (showSystem || !item.isSystem())) {
                    filteredModelList.add(item);

                    if (item.isRecommended()) {
                        needHeaders = true;
                    }
                }
            }
        }

        // Sorting uses AppItem's natural order. addHeaders assumes that this order puts
        // recommended items before the others.
        Collections.sort(filteredModelList);

        if(needHeaders) {
            addHeaders(filteredModelList);
        }

        return filteredModelList;
    }

    /**
     * Puts the recommended header at position 0 and the "other" header before the first
     * non-recommended app. Example: [R1, R2, O1] becomes [H, R1, R2, O1]. The scan skips H, passes
     * R1 and R2, finds O1 at 3 and inserts there, giving [H, R1, R2, H2, O1]. If every item is
     * recommended, only the first header is added.
     */
    public void addHeaders(ArrayList<AppItem> list) {
        AppItem header = new AppItem();
        header.setHeader(true);
        header.setAppName(getString(R.string.app_select_header_recommended));
        list.add(0, header);

        for (int i = 0; i < list.size(); i++) {
            AppItem item = list.get(i);

            if (!item.isHeader() && !item.isRecommended()) {
                header = new AppItem();
                header.setHeader(true);
                header.setAppName(getString(R.string.app_select_header_other));
                list.add(i, header);

                // Stopping here prevents the shifted list from being scanned again, which would
                // insert more headers.
                break;
            }
        }
    }

    /**
     * Handles AppTransaction broadcasts. START applies a change right away, and END with failed
     * items rolls that change back. Every change goes to both allItems, which feeds later filters,
     * and the adapter, which drives the visible rows.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Before the first load finishes there is nothing to update; the next load reads the
            // database state directly.
            if (adapter == null) {
                return;
            }

            Bundle extras = intent.getExtras();

            if (extras != null) {
                String action = intent.getAction();

                if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION".equals(action)) {
                    Toast.makeText(activity, R.string.app_toast_message_error_from_database, Toast.LENGTH_SHORT).show();
                }
                else {
                    String receivedTable = extras.getString("table");
                    ArrayList<AppItem> items = extras.getParcelableArrayList("items");
                    ArrayList<AppItem> failedItems = extras.getParcelableArrayList("failed_items");

                    if (items != null) {
                        int event = extras.getInt("event");

                        // For the "all_apps" table, events 0, 1 and 2 add, remove or update
                        // entries. At END each failure is undone with the opposite operation:
                        // added items are removed again and removed items are added back.
                        if ("all_apps".equals(receivedTable)) {

                            if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START".equals(action)) {
                                switch (event) {
                                    case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
                                        AppUtils.addItemsToList(allItems, items);
                                        adapter.addItems(items);

                                        break;

                                    case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
                                        AppUtils.removeItemsFromList(allItems, items);
                                        adapter.removeItems(items);

                                        break;

                                    case AppTransaction.BROADCAST_EVENT_VALUE_UPDATE:
                                        AppUtils.updateItems(allItems, items);
                                        adapter.updateItems(items);

                                        break;
                                }
                            }
                            else if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END".equals(action)) {
                                if (failedItems != null && !failedItems.isEmpty()) {
                                    switch (event) {
                                        case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
                                            AppUtils.removeItemsFromList(allItems, failedItems);
                                            adapter.removeItems(failedItems);

                                            break;

                                        case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
                                            AppUtils.addItemsToList(allItems, failedItems);
                                            adapter.addItems(failedItems);

                                            break;

                                        case AppTransaction.BROADCAST_EVENT_VALUE_UPDATE:
                                            AppUtils.updateItems(allItems, failedItems);
                                            adapter.updateItems(failedItems);

                                            break;
                                    }
                                }
                            }
                        }
                        else if(table.equals(receivedTable)) {
                            if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START".equals(action)) {
                                switch (event) {
                                    case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
                                        for (AppItem item : items) {
                                            item.setChecked(true);
                                        }

                                        break;

                                    case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
                                        for (AppItem item : items) {
                                            item.setChecked(false);
                                        }

                                        break;
                                }

                                AppUtils.updateItems(allItems, items);
                                adapter.updateItems(items);
                            }
                            else if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END".equals(action)) {
                                // A failed write flips those items back to their old checked state
                                // and tells the user with a toast.
                                if (failedItems != null && !failedItems.isEmpty()) {
                                    switch (event) {
                                        case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
                                            for (AppItem item : failedItems) {
                                                item.setChecked(false);
                                            }

                                            break;

                                        case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
                                            for (AppItem item : failedItems) {
                                                item.setChecked(true);
                                            }

                                            break;
                                    }

                                    AppUtils.updateItems(allItems, failedItems);
                                    adapter.updateItems(failedItems);

                                    Toast.makeText(activity, getString(R.string.app_toast_message_error_from_database), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Reacts to the display dialog. Event 0 only filters again. Events 1 and 2 re-apply sort and
     * direction to every item, then re-filter and redraw. Events 3 and 4 rebuild the layout
     * manager and divider for the chosen view mode.
     */
    private BroadcastReceiver displayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras == null || adapter == null) {
                return;
            }

            String action = intent.getAction();

            if ("com.solsavia.headphoneconnect.app.select.AppSelectDisplay.BROADCAST_EVENT_ACTION".equals(action)) {
                int event = extras.getInt("event");

                switch (event) {
                    case AppSelectDisplay.BROADCAST_EVENT_VALUE_SYSTEM:
                        adapter.animateTo(getFilteredItems());

                        break;

                    case AppSelectDisplay.BROADCAST_EVENT_VALUE_SORT:
                    case AppSelectDisplay.BROADCAST_EVENT_VALUE_DIRECTION:
                        int sort = Integer.parseInt(prefs.getString("pref_select_sort", "0"));
                        int direction = Integer.parseInt(prefs.getString("pref_select_direction", "0"));

                        // Sort settings are written into allItems because refreshDisplay builds
                        // its new list from allItems through getFilteredItems.
                        for (AppItem item : allItems) {
                            item.setSort(sort);
                            item.setDirection(direction);
                        }

                        adapter.refreshDisplay();
                        // After re-sorting, the old scroll position no longer points at the same
                        // items, so the list returns to the top.
                        recycler.scrollToPosition(0);

                        break;

                    case AppSelectDisplay.BROADCAST_EVENT_VALUE_VIEW:
                    case AppSelectDisplay.BROADCAST_EVENT_VALUE_DETAILS:
                        int view = Integer.parseInt(prefs.getString("pref_select_view", "0"));
                        dividerDecoration.setView(view);

                        // A new layout manager is needed because the view mode decides the manager
                        // type and column count; refreshDisplay then updates the view types used
                        // for the rows.
                        setRecyclerManager();
                        adapter.refreshDisplay();

                        break;
                }
            }

        }
    };

    /**
     * Turns the suggestion service's string list into a cursor for the SearchView drop-down. An
     * empty or missing list leaves the previous suggestions in place.
     */
    private BroadcastReceiver suggestionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter == null) {
                return;
            }

            Bundle extras = intent.getExtras();

            if (extras == null) {
                return;
            }

            String action = intent.getAction();

            if ("com.solsavia.headphoneconnect.app.select.AppSuggestionService.BROADCAST_EVENT_ACTION".equals(action)) {
                ArrayList<String> suggestions = extras.getStringArrayList("items");

                if (suggestions != null && suggestionAdapter != null && !suggestions.isEmpty()) {
                    // CursorAdapter requires an _id column, so every row carries its position as
                    // _ID next to the name under SEARCH_KEY_NAME.
                    MatrixCursor matrixCursor = new MatrixCursor(new String[] {BaseColumns._ID, SEARCH_KEY_NAME });

                    for (int i = 0; i < suggestions.size(); i++) {
                        matrixCursor.addRow(new Object[]{i, suggestions.get(i)});
                    }

                    try {
                        // changeCursor replaces the adapter's cursor and closes the previous one;
                        // failures are only logged.
                        suggestionAdapter.changeCursor(matrixCursor);
                    } catch (Exception e) {
                        MainLog.logException(activity, logTag, e);
                    }
                }
            }
        }
    };

    /**
     * Callbacks run by the TaskFragment. doInBackground builds the list, and onPostExecute turns
     * its result into adapter state.
     */
    public TaskFragment.TaskListener mItemsTaskListener = new TaskFragment.TaskListener() {

        @Override
        public void onPreExecute() {
            // Only a full rescan drops the current list and shows the loading screen. A reload
            // from the cached table keeps the current rows visible, and onPostExecute animates to
            // the new result.
            if (!configPrefs.getBoolean("pref_data_loaded", false)) {
                adapter = null;
                allItems = null;
                taskFragment.resetData();

                ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(false);
                ((AppSelectActivity)getActivity()).expandAppBar(true, true);

                taskContainer.switchToLoading();
            }
        }

        @Override
        public void onProgressUpdate(String progress) {
            // The progress string is the app name published for each package during a rescan,
            // inserted into the loading title.
            taskContainer.setLoadingText(String.format(getString(R.string.app_select_task_title_loading), progress));
        }

        @Override
        public void onCancelled() {

        }

        // Returns 1 when cancelled, 0 when no apps were found and 2 on success with the list
        // stored in the TaskFragment's data under key 0.
        @Override
        public int doInBackground() {
            // Result returned when the task gets canceled
            int result = 1;
            ArrayList<AppItem> modifiedInstalledApps = new ArrayList<>();
            HashMap<Integer, Object> data = new HashMap<>();

            // The database is opened on demand before any query.
            if (!database.isOpen()) {
                database.open();
            }

            // The rows already in the selected table. contains and indexOf below rely on AppItem
            // equality to match them with freshly built items.
            ArrayList<AppItem> currentItems = database.getAllApps(table);
            AppItem item;
            boolean wasInstalled;
            int loadErrors;

            // Reset highestIndex, it is recalculated from the stored items
            highestIndex = 0;
            loadErrors = 0;

            // A rescan empties "all_apps" and inserts every launchable installed package again, so
            // the cached table always mirrors the last full scan.
            if (!configPrefs.getBoolean("pref_data_loaded", false)) {
                database.deleteAllApps("all_apps");
                List<PackageInfo> pkgs = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

                for (int i = 0; i < pkgs.size(); i++) {
                    // Cancellation is checked once per package, so a long scan stops within one
                    // package.
                    if (taskFragment.isCanceled()) {
                        return result;
                    }

                    try {
                        item = AppUtils.getInstalledAppInfo(activity, prefs, getPackageManager(), pkgs.get(i));

                        // Packages without a launch intent are skipped, and so are packages for
                        // which no item could be built, so only apps with a launcher entry appear.
                        if (item != null && getPackageManager().getLaunchIntentForPackage(item.getPackagename()) != null) {
                            taskFragment.publishProgress(item.getAppName());

                            // wasInstalled tells whether the app is already in the selected table
                            wasInstalled = currentItems.contains(item);

                            database.addApp(item, "all_apps");
                            // The checked state and the stored selection index are taken from the
                            // selected table, so existing picks keep their order. highestIndex
                            // ends as the largest stored index, so new picks continue after it.
                            item.setChecked(wasInstalled);

                            if (wasInstalled) {
                                item.setIndex(currentItems.get(currentItems.indexOf(item)).getIndex());

                                if (item.getIndex() > highestIndex) {
                                    highestIndex = item.getIndex();
                                }
                            }

                            modifiedInstalledApps.add(item);
                        }
                    } catch (Exception e) {
                        MainLog.logException(activity, logTag, e);
                        loadErrors++;
                    }
                }

                // Marks the data as loaded once the scan is done, so later loads read "all_apps"
                // instead of rescanning. loadErrors counts the packages that failed and is
                // compared with half the package count; 10 packages give a threshold of 5.
                if (loadErrors < (pkgs.size() / 2)) {
                    configPrefs.edit().putBoolean("pref_data_loaded", true).apply();
                }
            }
            else {
                // Cached path: the stored apps are marked against the selected table in the same
                // way, without touching the PackageManager.
                modifiedInstalledApps = database.getAllApps("all_apps");

                for (AppItem entry : modifiedInstalledApps) {
                    wasInstalled = currentItems.contains(entry);
                    entry.setChecked(wasInstalled);

                    if (wasInstalled) {
                        entry.setIndex(currentItems.get(currentItems.indexOf(entry)).getIndex());

                        if (entry.getIndex() > highestIndex) {
                            highestIndex = entry.getIndex();
                        }
                    }
                }
            }

            if (modifiedInstalledApps.isEmpty()) {
                result = 0;
            }
            else {
                // An app is recommended when its lowercased package name or app name contains one
                // of the table's keywords. wasInstalled is reused here as the match flag.
                ArrayList<String> keywords = AppUtils.getRecommendedKeyWords(table);
                AppItem current;

                int sort = Integer.parseInt(prefs.getString("pref_select_sort", "0"));
                int direction = Integer.parseInt(prefs.getString("pref_select_direction", "0"));

                for (int i = 0; i < modifiedInstalledApps.size(); i++) {
                    current = modifiedInstalledApps.get(i);
                    wasInstalled = false;
                    // Every item carries the current sort and direction before sorting;
                    // refreshDisplay and displayReceiver set the same fields when the preference
                    // changes.
                    current.setSort(sort);
                    current.setDirection(direction);

                    for (String key : keywords) {
                        if (current.getPackagename().toLowerCase().contains(key) || current.getAppName().toLowerCase().contains(key)) {
                            wasInstalled = true;
                            break;
                        }
                    }

                    current.setRecommended(wasInstalled);
                }

                Collections.sort(modifiedInstalledApps);
                // Key 0 is where onCreate and onPostExecute read the list back with
                // getData().get(0).
                data.put(0, modifiedInstalledApps);
                taskFragment.setData(data);
                result = 2;
            }

            return result;
        }

        @Override
        public void onPostExecute() {
            // A failed load shows an error with a retry button and drops both the data and the
            // adapter, so onStart will start the task again.
            if (!taskFragment.isSuccessful()) {
                ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(false);
                taskContainer.setErrorTitle(getString(R.string.app_select_task_title_unable_get_apps));
                taskContainer.setErrorSubtitle(getString(R.string.app_select_task_subtitle_unable_get_apps));
                taskContainer.setErrorImageResource(R.drawable.extra_task_fail);

                taskContainer.setShowingErrorButton(true);
                taskContainer.switchToError();
                allItems = null;
                adapter = null;
            }
            else {
                allItems = (ArrayList<AppItem>)taskFragment.getData().get(0);

                // The first successful load builds and attaches the adapter. Later loads animate
                // the existing adapter to the new filtered list so the current rows are not torn
                // down.
                if (adapter == null) {
                    adapter = new ItemAdapter(getFilteredItems());
                    setItemAdapterToRecycler();
                }
                else {
                    adapter.animateTo(getFilteredItems());
                }
            }
        }
    };

    /**
     * Holds the filtered rows currently shown and the display preferences read from prefs. It also
     * gives the fast scroller its bubble text, and it sends the user's check changes to
     * AppTransaction.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionTitleProvider {

        public ArrayList<AppItem> items;
        public DateFormat dateFormat;
        public boolean details, system;
        public int sort, direction, view;

        public ItemAdapter(ArrayList<AppItem> mItems) {
            // Create new list and copy items
            items = new ArrayList<>(mItems);
            dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            details = prefs.getBoolean("pref_select_details", true);
            system = prefs.getBoolean("pref_app_select_system", true);
            sort = Integer.parseInt(prefs.getString("pref_select_sort", "0"));
            direction = Integer.parseInt(prefs.getString("pref_select_direction", "0"));
            view = Integer.parseInt(prefs.getString("pref_select_view", "0"));
        }

        public ArrayList<AppItem> getItems() {
            return items;
        }

        /**
         * Re-reads every display preference, then replaces the rows with a fresh filter of
         * allItems and rebinds everything. The view field changes getItemViewType, which is why a
         * view-mode change calls this method.
         */
        public void refreshDisplay() {
            details = prefs.getBoolean("pref_select_details", true);
            system = prefs.getBoolean("pref_app_select_system", true);
            sort = Integer.parseInt(prefs.getString("pref_select_sort", "0"));
            direction = Integer.parseInt(prefs.getString("pref_select_direction", "0"));
            view = Integer.parseInt(prefs.getString("pref_select_view", "0"));

            for (AppItem item : items) {
                item.setSort(sort);
                item.setDirection(direction);
            }

            items = getFilteredItems();
            notifyDataSetChanged();
        }

        public boolean isAtLeastOneItemChecked() {
            for (AppItem app : items) {
                if (app.isChecked()) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            // Types 0, 1 and 2 are list, grid and gallery rows; any other type, which in practice
            // is 3 for headers, gets the header layout.
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_select_list_item, parent, false);
                return new ListItemViewHolder(v);
            } else if (viewType == 2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_select_gallery_item, parent, false);
                return new GalleryItemViewHolder(v);
            } else if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_select_grid_item, parent, false);
                return new GridItemViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_select_header, parent, false);
                return new HeaderViewHolder(v);
            }
        }

        public AppItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {

            if (h instanceof ListItemViewHolder) {
                ((ListItemViewHolder)h).bind(getItem(p));
            } else if (h instanceof GridItemViewHolder) {
                ((GridItemViewHolder)h).bind(getItem(p));
            } else if (h instanceof GalleryItemViewHolder) {
                ((GalleryItemViewHolder)h).bind(getItem(p));
            } else if (h instanceof HeaderViewHolder) {
                ((HeaderViewHolder)h).bind(getItem(p));
            }
        }

        @Override
        public int getItemViewType(int pos) {
            // Header rows always report type 3; app rows use the view preference read when the
            // adapter was built or last refreshed.
            return items.get(pos).isHeader() ? 3 : view;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The checkbox still shows the state before the tap. Unchecked means add the item to the
         * table with the next index, event 0, and checked means remove it, event 1. The checkbox
         * itself changes later, when actionReceiver gets the START broadcast. Example: with
         * highestIndex at 4, the item gets index 5.
         */
        public void onItemClick(AppItem item, CheckBox box, int pos) {
            Intent intent = new Intent(activity, AppTransaction.class);

            // Set the item to the database and add the index if it got checked
            if (!box.isChecked()) {
                // Increment count to use unique identifier per item
                highestIndex++;

                // Add the index
                item.setIndex(highestIndex);
                intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_ADD);
            }
            // Remove the item from the database
            else {
                intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_DELETE);
            }

            intent.putExtra("table", table);
            intent.putExtra("items", AppUtils.getItemAsArrayList(item));
            activity.startService(intent);
            ((AppSelectActivity)getActivity()).setFloatingActionButtonShowing(false);
        }

        /**
         * Finds the row by AppItem equality and redraws only that row; an item that is not shown
         * is ignored.
         */
        public void setItemChecked(AppItem item, boolean checked) {
            int index = items.indexOf(item);

            if (index != -1) {
                items.get(index).setChecked(checked);
                notifyItemChanged(index);
            }
        }

        @Override
        public String getSectionTitle(int p) {
            String text;

            // The bubble text follows the sort. Sort 0 uses the first letter of the app name, 1
            // the first letter of the package name, 2 the formatted size and 3 the formatted date.
            // Any other value falls back to the name, and header rows show their label's first
            // letter.
            switch (sort) {
                case Settings.SELECT_ENTRIES_SORT_NAME:
                    text = items.get(p).getAppName().substring(0, 1).toUpperCase();

                    break;

                case Settings.SELECT_ENTRIES_SORT_PACKAGE:
                    text = items.get(p).getPackagename().substring(0,1).toUpperCase();

                    break;

                case Settings.SELECT_ENTRIES_SORT_SIZE:
                    text = Formatter.formatFileSize(getActivity(), items.get(p).getSize());

                    break;

                case Settings.SELECT_ENTRIES_SORT_TIME:
                    text = dateFormat.format(new Date(items.get(p).getTime()));

                    break;

                default:
                    text = items.get(p).getAppName().substring(0, 1).toUpperCase();
            }

            return text;
        }

        /**
         * Only visible app rows, headers skipped, whose state differs are changed locally, and only
         * those are sent; checked ones each get a fresh index. The rows are redrawn when the START
         * broadcast comes back through updateItems.
         */
        public void checkAll(boolean value) {
            ArrayList<AppItem> modifiedItems = new ArrayList<>();

            // Collect the items whose checked state changes
            for (int i = 0; i < items.size(); i++) {
                AppItem item = items.get(i);

                if (!item.isHeader() && item.isChecked() != value) {
                    item.setChecked(value);

                    if (value) {
                        // Increment count to use unique identifier per item
                        highestIndex++;

                        // Add the index
                        items.get(i).setIndex(highestIndex);
                    }

                    modifiedItems.add(item);
                }
            }

            // Each item checked here gets its own increasing index, in list order. Three newly
            // checked items after highestIndex 4 get 5, 6 and 7.
            if (value) {
                // Add all items
                Intent intent = new Intent(activity, AppTransaction.class);
                intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_ADD);
                intent.putExtra("table", table);
                intent.putExtra("items", modifiedItems);

                activity.startService(intent);
            } else {
                // Reset index so a new item start with 0
                highestIndex = -1;

                // Unselect all items
                Intent intent = new Intent(activity, AppTransaction.class);
                intent.putExtra("event", AppTransaction.BROADCAST_EVENT_VALUE_DELETE);
                intent.putExtra("table", table);
                intent.putExtra("items", modifiedItems);

                activity.startService(intent);
            }
        }

        public int getCheckedCount() {
            int checkedAmount = 0;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked()) {
                    checkedAmount++;
                }
            }

            return checkedAmount;
        }

        /**
         * Replaces the rows outright, with no item animations, and picks the "no apps" state when
         * the result is empty.
         */
        public void setItems(ArrayList<AppItem> mItems) {
            items = mItems;
            notifyDataSetChanged();

            if (items.isEmpty()) {
                ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(false);
                ((AppSelectActivity)getActivity()).expandAppBar(true, true);
                taskContainer.setErrorTitle(getString(R.string.app_select_task_title_no_apps_search));
                taskContainer.setErrorSubtitle(getString(R.string.app_select_task_subtitle_no_apps_search));
                taskContainer.setErrorImageResource(R.drawable.extra_task_empty);

                taskContainer.setShowingErrorButton(false);
                taskContainer.switchToError();
            } else {
                ((AppSelectActivity)getActivity()).setFloatingActionButtonVisible(true);
                taskContainer.switchToContent();
            }
        }

        /**
         * Moves the shown rows to a new list with item animations. When either side is empty it
         * swaps the list in one step, which also updates the empty state. Otherwise it removes,
         * inserts, then moves, in that order. Example: [A, B, C] to [C, D, A] removes B to give
         * [A, C], inserts D to give [A, D, C], then moves rows from the end to give [C, D, A].
         */
        public void animateTo(ArrayList<AppItem> models) {
            for(AppItem model : models) {
                Log.d(logTag, model.getAppName() + model.isRecommended());
            }

            if (models.isEmpty() || items.isEmpty()) {
                setItems(models);
            }
            else {
                removeMissing(models);
                insertNew(models);
                moveToNewOrder(models);
            }
        }

        private void removeMissing(final List<AppItem> models) {

            // Walking backwards keeps the remaining indices valid after each removal.
            for (int i = items.size() - 1; i >= 0; i--) {
                AppItem model = items.get(i);

                if (!models.contains(model)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        private void moveToNewOrder(final List<AppItem> models) {

            // Each target item is placed from the back of the list, so items already placed behind
            // it do not shift again.
            for (int toPosition = models.size() - 1; toPosition >= 0; toPosition--) {
                final AppItem target = models.get(toPosition);

                final int fromPosition = items.indexOf(target);

                if (fromPosition >= 0 && fromPosition != toPosition) {
                    final AppItem model = items.remove(fromPosition);
                    items.add(toPosition, model);
                    notifyItemMoved(fromPosition, toPosition);
                }
            }
        }

        /**
         * Removal has already happened, so insertion at the target index i lines the new rows up
         * with the final order before the move pass.
         */
        private void insertNew(final List<AppItem> models) {
            final int size = models.size();

            for (int i = 0; i < size; i++) {
                final AppItem model = models.get(i);

                if (!items.contains(model)) {
                    items.add(i, model);
                    notifyItemInserted(i);
                }
            }
        }

        /**
         * Inserts each item where binary search places it, so the rows must already be in
         * AppItem's sort order. A negative result -(p+1) is turned into insertion point p; -3, for
         * example, becomes 2.
         */
        public void addItems(ArrayList<AppItem> newItems) {
            boolean itemsWhereEmpty = items.isEmpty();

            for (int i = 0; i < newItems.size(); i++) {
                AppItem app = newItems.get(i);

                int pos = Collections.binarySearch(items, app);

                if (pos < 0) {
                    pos = -pos - 1;
                }

                items.add(pos, app);
                notifyItemInserted(pos);
            }

            // Going from no rows to some rows has to leave the empty state explicitly; other paths
            // handle this in setItems.
            if (itemsWhereEmpty) {
                taskContainer.switchToContent();
            }
        }

        public void updateItems(ArrayList<AppItem> updatedItems) {

            for (int i = 0; i < updatedItems.size(); i++) {
                updateItem(updatedItems.get(i));
            }
        }

        /**
         * The new values are copied into the matching existing object, so allItems, which shares
         * it, sees the same data, and only that row is redrawn.
         */
        public void updateItem(AppItem item) {
            int index = items.indexOf(item);

            if (index != -1) {
                items.get(index).copy(item);
                notifyItemChanged(index);
            }
        }

        /**
         * Items that are not shown are skipped. An emptied list switches to the empty state.
         */
        public void removeItems(ArrayList<AppItem> removedItems) {

            for (int i = 0; i < removedItems.size(); i++) {
                AppItem app = removedItems.get(i);
                int index = items.indexOf(app);

                if (index != -1) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }

            if (items.isEmpty()) {
                ((AppSelectActivity)getActivity()).expandAppBar(true, true);
                taskContainer.setErrorTitle(getString(R.string.headphone_task_title_empty));
                taskContainer.setErrorSubtitle(getString(R.string.headphone_task_subtitle_empty));
                taskContainer.setErrorImageResource(R.drawable.extra_task_empty);

                taskContainer.switchToError();
            }
        }

        /**
         * Grid cell showing only the title, icon and checkbox; it keeps the bound AppItem so a
         * click can report it.
         */
        public class GridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppItem item;
            public CheckBox check;
            public View foreground, self;
            public TextView title;
            public ImageView icon;

            public GridItemViewHolder(View v) {
                super(v);

                self = v;
                foreground = self.findViewById(R.id.app_select_grid_item_foreground);
                title = (TextView)self.findViewById(R.id.app_select_grid_item_title);
                icon = (ImageView)self.findViewById(R.id.icon);
                check = (CheckBox)self.findViewById(R.id.app_select_grid_item_check);

                self.setOnClickListener(this);
            }

            public void bind(AppItem i) {
                item = i;

                title.setText(item.getAppName());
                foreground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main_transparent));
                // The checkbox mirrors the stored state and is never changed by the tap itself;
                // onItemClick reads it to choose between add and remove.
                check.setChecked(item.isChecked());

                // Picasso loads the launcher icon through a custom URI scheme built from the
                // package name and shows the stub drawable if loading fails.
                Picasso.with(activity).load("app_launcher_request_handler://" + item.getPackagename()).error(R.drawable.extra_task_stub).into(icon);
            }

            @Override
            public void onClick(View v) {
                ItemAdapter.this.onItemClick(item, check, getAdapterPosition());
            }
        }

        /**
         * Gallery card with an optional package-name subtitle; only the card container reacts to
         * clicks.
         */
        public class GalleryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppItem item;
            public CheckBox check;
            public View foreground, self;
            public ImageView icon;
            public TextView title, subtitle;

            public GalleryItemViewHolder(View v) {
                super(v);

                self = v;
                foreground = self.findViewById(R.id.app_select_gallery_item_foreground);
                title = (TextView)self.findViewById(R.id.app_select_gallery_item_title);
                subtitle = (TextView)self.findViewById(R.id.app_select_gallery_item_subtitle);
                icon = (ImageView)self.findViewById(R.id.icon);
                check = (CheckBox)self.findViewById(R.id.app_select_gallery_item_check);

                self.findViewById(R.id.app_select_gallery_item_card_container).setOnClickListener(this);
            }

            public void bind(AppItem i) {
                item = i;

                title.setText(item.getAppName());

                // The subtitle is hidden with GONE rather than left blank, so cards shrink when
                // details are off.
                if (details) {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(item.getPackagename());
                }
                else {
                    subtitle.setVisibility(View.GONE);
                }

                foreground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main_transparent));
                check.setChecked(item.isChecked());

                Picasso.with(activity).load("app_launcher_request_handler://" + item.getPackagename()).error(R.drawable.extra_task_stub).into(icon);
            }

            @Override
            public void onClick(View v) {
                ItemAdapter.this.onItemClick(item, check, getAdapterPosition());
            }

        }

        /**
         * List row showing the title, icon and checkbox, plus the package name when the details
         * preference is on.
         */
        public class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppItem item;
            public CheckBox check;
            public View foreground, self;
            public ImageView icon;
            public TextView time, title, subtitle, version;

            public ListItemViewHolder(View v) {
                super(v);

                self = v;
                foreground = self.findViewById(R.id.app_select_list_item_foreground);
                subtitle = (TextView) self.findViewById(R.id.app_select_list_item_subtitle);
                title = (TextView) self.findViewById(R.id.app_select_list_item_title);
                icon = (ImageView)self.findViewById(R.id.icon);
                time = (TextView) self.findViewById(R.id.app_select_list_item_time);
                version = (TextView) self.findViewById(R.id.app_select_list_item_version);
                check = (CheckBox) self.findViewById(R.id.app_select_list_item_check);

                self.setOnClickListener(this);
            }

            public void bind(AppItem i) {
                item = i;

                // details is read from the adapter so that refreshDisplay can switch it for every
                // row at once.
                if (ItemAdapter.this.details) {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(item.getPackagename());
                }
                else {
                    subtitle.setVisibility(View.GONE);
                }

                foreground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main_transparent));
                title.setText(item.getAppName());
                check.setChecked(item.isChecked());

                Picasso.with(activity).load("app_launcher_request_handler://" + item.getPackagename()).error(R.drawable.extra_task_stub).into(icon);
            }

            @Override
            public void onClick(View v) {
                ItemAdapter.this.onItemClick(item, check, getAdapterPosition());
            }
        }

        /**
         * Holder for a header row bound directly to a string label.
         */
        public class HeaderItemViewHolder extends RecyclerView.ViewHolder {

            public String header;
            public View self;
            public TextView title;

            public HeaderItemViewHolder(View v) {
                super(v);

                self = v;
                title = (TextView)self.findViewById(R.id.app_select_header_text_title);
            }

            public void bind(String h) {
                header = h;
                title.setText(header);
            }
        }

        /**
         * Header rows are AppItems flagged as headers, and their app name holds the label text set
         * by addHeaders.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public AppItem item;
            public View self;
            public TextView title;

            public HeaderViewHolder(View v) {
                super(v);

                self = v;
                title = (TextView)self.findViewById(R.id.app_select_header_text_title);
            }

            public void bind(AppItem item) {
                this.item = item;
                title.setText(this.item.getAppName());
            }
        }
    }
}
