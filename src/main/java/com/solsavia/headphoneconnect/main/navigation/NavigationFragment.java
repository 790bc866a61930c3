/*
 * Shows the navigation drawer: a RecyclerView of the four Navigation items, optionally preceded by
 * a banner row, plus a settings button. onCreate builds the adapter with either the index passed
 * in its arguments or the stored selection, onCreateView finds the views, and onViewCreated
 * attaches the adapter and click handling, so the adapter exists before the view does. Clicks are
 * reported to the host, which must be a MainActivity, and the adapter keeps and persists the
 * selected item index. refreshFromSettings needs the view, and setSelectedIndex the adapter, so
 * neither may run before those steps.
 */
package com.solsavia.headphoneconnect.main.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainActivity;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.settings.Settings;

import java.util.ArrayList;

public class NavigationFragment extends Fragment {

    public static final String TAG = NavigationFragment.class.getSimpleName();
    /**
     * Bundle key for the initially selected item; when absent, or when the value is -1, the stored
     * selection is used instead.
     */
    public static final String ARGUMENT_INDEX = "index";

    private Activity activity;
    private SharedPreferences config, prefs;
    private MainApplication application;

    private RecyclerView recyclerView;
    private NavigationAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout settingsContainer;

    public NavigationFragment() {
    }

    /**
     * Preselects the given item index, one of the Navigation item constants, instead of the stored
     * one.
     */
    public static NavigationFragment newInstance(int index) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    public static NavigationFragment newInstance() {
        NavigationFragment fragment = new NavigationFragment();
        return fragment;
    }

    /**
     * Rebuilds the item list and the adapter so titles and the banner flag are read again from
     * preferences; recyclerView is only set in onCreateView, so this must run after it. The new
     * adapter takes its selection from the stored index, not from the previous adapter.
     */
    public void refreshFromSettings() {

        adapter = new NavigationAdapter(Navigation.createNavigationListItems(activity));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = getActivity();
        config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        layoutManager = new LinearLayoutManager(activity);
        // -1 marks that no index was given, so newInstance() without arguments falls back to the
        // constructor that reads the stored selection.
        int index = -1;
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt(ARGUMENT_INDEX, args.getInt(ARGUMENT_INDEX, index));
        }
        if (index != -1)
            adapter = new NavigationAdapter(Navigation.createNavigationListItems(activity), index);
        else
            adapter = new NavigationAdapter(Navigation.createNavigationListItems(activity));
    }

    /**
     * Delegates to the adapter, which redraws the old and new rows and persists the index; the
     * adapter is only built in onCreate.
     */
    public void setSelectedIndex(int index) {

        adapter.setSelectedIndex(index);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.navigation_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.navigation_fragment_recycler);
        settingsContainer = (LinearLayout) rootView.findViewById(R.id.navigation_fragment_button_container_settings);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Attaches the layout manager and adapter that onCreate already built.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The activity is cast to MainActivity, so any other host fails with a ClassCastException
        // on click.
        settingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity) activity).openSettings();
                ((MainActivity) activity).closeDrawer();

            }
        });
    }

    /**
     * Positions in the RecyclerView are shifted by one while showBanner is true, because row 0 is
     * then the banner; indices into items and selectedIndex are always unshifted, and each method
     * converts between the two. Example: with the banner shown, adapter position 3 is item index
     * 2.
     */
    private class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<NavigationItem> items;

        /**
         * True only when the banner preference is on and night mode is not forced on; read once,
         * when the adapter is built.
         */
        private boolean showBanner;
        /**
         * Unshifted item index of the highlighted row.
         */
        private int selectedIndex;

        public NavigationAdapter(ArrayList<NavigationItem> items) {
            this.items = items;
            showBanner = prefs.getBoolean("pref_banner", true);
            if (Settings.getNightMode(prefs) == AppCompatDelegate.MODE_NIGHT_YES)
                showBanner = false;
            selectedIndex = config.getInt("pref_navigation_index", Navigation.ITEM_CONNECT);
        }

        public NavigationAdapter(ArrayList<NavigationItem> items, int index) {
            this.items = items;
            showBanner = prefs.getBoolean("pref_banner", true);
            if (Settings.getNightMode(prefs) == AppCompatDelegate.MODE_NIGHT_YES)
                showBanner = false;
            selectedIndex = index;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;
            // Type 2 is a navigation row and type 1 the banner, matching getItemViewType; any
            // other type would return null.
            if (viewType == 2) {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_item, parent, false);
                viewHolder = new NavigationItemViewHolder(v);

            }else if(viewType == 1){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_banner, parent, false);
                viewHolder = new BannerViewHolder(v);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof NavigationItemViewHolder) {

                // Converts the adapter position to an item index, e.g. position 1 with the banner
                // shown maps to items[0].
                int adjustedPosition = showBanner ? position - 1 : position;
                NavigationItem item = this.getItem(adjustedPosition);
                ((NavigationItemViewHolder) holder).bind(item);
            }else{
                ((BannerViewHolder)holder).bind();
            }
        }

        public NavigationItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {

            // Only position 0 can be the banner, and only while showBanner holds.
            if (showBanner && position == 0)
                return 1;
            else
                return 2;

        }

        @Override
        public long getItemId(int position) {
            // The id is the shifted position, so the same item gets a different id depending on
            // whether the banner is shown.
            return position;
        }

        @Override
        public int getItemCount() {
            // Example: four items plus the banner give five rows.
            int itemCount = items.size();
            if(showBanner)//accommodate for extra banner view
                itemCount += 1;
            return itemCount;
        }

        /**
         * Receives an unshifted item index. The drawer closes on every click, but MainActivity is
         * only told when a different item is picked, and only after the selection has been
         * updated, so the callback sees the new index.
         */
        public void handleItemClick(NavigationItem item, int position) {

            //if clicked item was selected, do nothing except close the drawer
            //else set filter and update selected item
            ((MainActivity) activity).closeDrawer();
            if (position != selectedIndex) {

                setSelectedIndex(position);

                ((MainActivity) activity).onNavigationItemClicked(item, selectedIndex);
            }

        }


        public void setSelectedIndex(int selectedIndex) {

            // Both the old and the new row are redrawn so the indicator moves; with the banner
            // each index gets +1, e.g. moving from item 0 to item 2 refreshes rows 1 and 3.
            int lastSelectedIndex = this.selectedIndex;
            this.selectedIndex = selectedIndex;
            if (showBanner) {
                notifyItemChanged(lastSelectedIndex + 1);//account for banner
                notifyItemChanged(this.selectedIndex + 1);//account for banner
            } else {
                notifyItemChanged(lastSelectedIndex);
                notifyItemChanged(this.selectedIndex);
            }
            // Persists the choice in the "config" store; apply() writes in the background without
            // blocking the click.
            config.edit().putInt("pref_navigation_index", selectedIndex).apply();
        }

        /**
         * Holds one row's views and its bound item; the whole row is the click target.
         */
        public class NavigationItemViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public View self;
            public TextView title;
            public ImageView icon;
            public View indicator;

            public NavigationItem item;

            public NavigationItemViewHolder(View v) {

                super(v);
                self = v;
                title = (TextView) v.findViewById(R.id.navigation_item_text_title);
                icon = (ImageView) v.findViewById(R.id.icon);
                indicator = v.findViewById(R.id.navigation_item_indicator);

                self.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                // getAdapterPosition gives the row's current position, which is shifted back to an
                // item index before handling.
                int clickedPos = getAdapterPosition();
                int adjustedPos = showBanner ? clickedPos - 1 : clickedPos;//account for banner adjustment
                handleItemClick(item, adjustedPos);

            }

            public void bind(NavigationItem item) {

                // Kept so onClick can pass the item along without looking it up again.
                this.item = item;

                title.setText(item.getTitle());
                icon.setImageResource(item.getIcon());

                // Works out the row's own item index the same way onClick does, and shows the
                // indicator only on the selected one.
                int adapterPos = getAdapterPosition();
                int adjustedPos = showBanner ? adapterPos - 1 : adapterPos;//account for banner adjustment

                indicator.setVisibility(adjustedPos == selectedIndex ? View.VISIBLE : View.GONE);
            }

        }

        /**
         * The banner row carries no data; its content comes entirely from its layout, so bind does
         * nothing.
         */
        private class BannerViewHolder extends RecyclerView.ViewHolder{

            private View view;

            public BannerViewHolder(View view) {
                super(view);
                this.view = view;
            }

            public void bind(){

            }
        }

    }
}
