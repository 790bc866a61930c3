/*
 * Shows a list of about-screen entries, read from a raw XML resource chosen by a subclass, in a
 * grid where header entries fill a whole row. Loading runs through a TaskFragment kept in the
 * activity's fragment manager under a fixed tag. onCreate attaches or finds that fragment and sets
 * the listener, and onStart either starts the task or replays its finished result. The listener's
 * doInBackground parses the resource with AboutParser into the items field, and onPostExecute
 * wraps a copy of that list in an ItemAdapter and shows it, or switches the task container to its
 * error view, whose retry button reruns the task. Subclasses supply the resource, icons and click
 * handling through the abstract methods.
 */
package com.solsavia.headphoneconnect.settings.about;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.TaskContainer;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class AboutFragment extends Fragment {
    public static final String TAG = AboutFragment.class.getSimpleName();

    public Activity mActivity;
    public SharedPreferences mPrefs, mConfig;
    public MainApplication mApplication;
    public LocalBroadcastManager mBroadcastManager;

    /**
     * Tag under which the loading TaskFragment is stored in the activity's fragment manager, so a
     * re-created fragment finds the same task.
     */
    private final String itemsTaskTag = "task_items";
    /**
     * Bundle key that onCreate reads the item list from when it is restoring.
     */
    private final String itemsStateKey = "items";

    private ItemAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TaskContainer taskContainer;
    private TaskFragment taskFragment;
    /**
     * Parsed entries. doInBackground sets them only after a non-empty parse, and onPostExecute
     * clears them on failure. Each adapter gets a copy of this list, not the list itself.
     */
    private ArrayList<AboutItem> items;

    /**
     * Called at the end of every ItemViewHolder bind, after the title, subtitle and icon are set,
     * so a subclass can adjust the holder.
     */
    public abstract void prepViewHolder(ItemAdapter.ItemViewHolder holder);

    /**
     * Returning -1 hides the item's icon; any other value is used as its drawable resource.
     */
    public abstract int getImageResourceForAboutItem(AboutItem item);

    /**
     * Returning -1 hides the header's action image, as does a null or empty intent on the item.
     */
    public abstract int getImageResourceForAboutHeader(AboutItem item);

    /**
     * Called when a visible header action is tapped, with that header's item.
     */
    public abstract void onAboutHeaderActionClicked(AboutItem item);

    /**
     * Called when an item card is tapped, with the bound item and its adapter position at tap
     * time.
     */
    public abstract void onAboutItemClicked(AboutItem item, int position);

    /**
     * Raw resource id of the XML file that doInBackground parses.
     */
    public abstract int getAboutFragmentResource();


    //General methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mConfig = mActivity.getSharedPreferences("config", Activity.MODE_PRIVATE);
        mPrefs = mActivity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);

        mApplication = (MainApplication) mActivity.getApplication();
        mBroadcastManager = LocalBroadcastManager.getInstance(mActivity);

        FragmentManager fm = mActivity.getFragmentManager();
        // On first creation, any task fragment left under the same tag is removed and a fresh one
        // is added. On re-creation, the existing one is looked up and any saved items are
        // restored. Both paths leave taskFragment set.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag(itemsTaskTag);
            if (fragment != null)
                fragmentTransaction.remove(fragment);

            taskFragment = TaskFragment.newInstance();
            fragmentTransaction.add(taskFragment, itemsTaskTag);
            fragmentTransaction.commit();
        }
        else {
            if (savedInstanceState.containsKey(itemsStateKey))
                items = savedInstanceState.getParcelableArrayList(itemsStateKey);

            taskFragment = (TaskFragment) fm.findFragmentByTag(itemsTaskTag);
        }
        // The listener is attached on every creation so task callbacks reach this instance;
        // onDestroy detaches it.
        taskFragment.setTaskListener(mItemsTaskListener);

        layoutManager = new LinearLayoutManager(mActivity);

        // With restored items, the adapter is built right away, so onViewCreated can show the list
        // without waiting for the task.
        if (items != null)
            adapter = new ItemAdapter(new ArrayList<>(items));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.about_fragment_recycler);
        taskContainer = new TaskContainer(mActivity, inflater, (ViewGroup) rootView,
                (ViewGroup) rootView.findViewById(R.id.about_fragment_container_task));
        return rootView;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        taskContainer.setErrorButtonText(getString(R.string.main_utils_retry));
        taskContainer.setErrorTitle(getString(R.string.about_item_task_error_title));
        taskContainer.setErrorSubtitle(getString(R.string.about_item_task_error_subtitle));
        taskContainer.setErrorImageResource(R.drawable.extra_task_fail);
        taskContainer.setErrorButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskFragment.doTask();
            }
        });

        int columnCount = getResources().getInteger(R.integer.about_fragment_recycler_column);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItem(position).getIsHeader() ? columnCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // Without an adapter, the container is left as is until onPostExecute shows either the
        // list or the error.
        if (adapter != null)
            setAdapterToRecycler();
    }

    /**
     * Attaches the current adapter and switches the task container to its content view; both
     * onViewCreated and onPostExecute end here.
     */
    public void setAdapterToRecycler() {
        recyclerView.setAdapter(adapter);
        taskContainer.switchToContent();
    }

    @Override
    public void onDestroy() {
        taskFragment.setTaskListener(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing is done while the task is running. A finished, successful task with items whose
        // result hasn't been delivered gets onPostExecute called now. A failed or unfinished task,
        // or one that left no items, is started again.
        if (!taskFragment.isRunning()) {
            if (taskFragment.isSuccessful() && items != null) {
                if (!taskFragment.hasCalledPostExecute())
                    taskFragment.onPostExecute();
            }
            else
                taskFragment.doTask();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (items != null) {
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    //Task stuff
    public TaskFragment.TaskListener mItemsTaskListener = new TaskFragment.TaskListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public int doInBackground() {
            // Returns 0 on an exception or when nothing was parsed, and 2 when at least one item
            // was. The field is replaced only in the latter case.
            int result = 0;
            // This local list shadows the field, so the field is assigned through
            // AboutFragment.this only after a non-empty parse.
            ArrayList<AboutItem> items = new ArrayList<>();
            try {
                InputStream in = getResources().openRawResource(getAboutFragmentResource());
                AboutParser parser = new AboutParser(mActivity);
                parser.parse(in, items);
                in.close();
            }
            catch (Exception e) {
                MainLog.logException(mActivity, TAG, e);
                return result;
            }

            if (!items.isEmpty()) {
                AboutFragment.this.items = items;
                result = 2;
            }
            return result;
        }

        @Override
        public void onProgressUpdate(String message) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPostExecute() {
            // Failure clears both the adapter and the items, so the next onStart reruns the task.
            // Success builds the adapter from a copy of items and shows it.
            if (!taskFragment.isSuccessful()) {
                adapter = null;
                items = null;
                taskContainer.switchToError();
            }
            else {
                adapter = new ItemAdapter(new ArrayList<>(items));
                setAdapterToRecycler();
            }
        }
    };


    //Recycler stuff
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<AboutItem> items;

        public ItemAdapter(ArrayList<AboutItem> _items) {
            items = _items;
        }

        public ArrayList<AboutItem> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.about_item, parent, false);
                viewHolder = new ItemViewHolder(v);
            } else if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.about_header, parent, false);
                viewHolder = new HeaderViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding dispatches on the holder's class, which onCreateViewHolder chose from the
            // same view type.
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder vh = (ItemViewHolder) holder;
                vh.bind(getItem(position));
            }
            else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder hh = (HeaderViewHolder) holder;
                hh.bind(getItem(position));
            }
        }

        public AboutItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemViewType(int pos) {
            return (items.get(pos).getIsHeader()) ? 1 : 0;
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
         * Holder for non-header entries; a tap on its card reports the bound item.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public View self;
            public ImageView icon;
            public TextView title, subTitle;
            public AboutItem item;
            /**
             * Subtitle colours as inflated, kept so bind can restore them after a recycled holder
             * showed a multi-line subtitle in the content colour.
             */
            private ColorStateList subTitleColors;

            public ItemViewHolder(View v) {
                super(v);
                self = v;
                subTitle = (TextView) v.findViewById(R.id.about_item_text_subtitle);
                subTitleColors = subTitle.getTextColors();
                icon = (ImageView) v.findViewById(R.id.about_item_image_icon);
                title = (TextView) v.findViewById(R.id.about_item_text_title);

                self.findViewById(R.id.about_item_container_card).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                onAboutItemClicked(item, getAdapterPosition());
            }

            public void bind(AboutItem _item) {
                item = _item;

                title.setText(item.getTitle());
                subTitle.setText(item.getSubTitle());
                // The line count is known only after layout, so the check is posted. A subtitle
                // that wraps onto more than one line gets the content text colour, any other its
                // own.
                subTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (subTitle.getLineCount() > 1)
                            subTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.main_text_content));
                        else
                            subTitle.setTextColor(subTitleColors);
                    }
                });

                // A return of -1 means there is no icon, and the view is hidden; a recycled holder
                // shows it again for an item that has one.
                if (getImageResourceForAboutItem(item) != -1) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(getImageResourceForAboutItem(item));
                } else
                    icon.setVisibility(View.GONE);

                // Runs after the standard fields are set, so a subclass's changes take precedence
                // over them.
                prepViewHolder(this);
            }
        }

        /**
         * Holder for header rows: a title and an optional action image.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View self;
            public TextView title;
            public ImageView action;
            public AboutItem item;

            public HeaderViewHolder(View v) {
                super(v);
                self = v;
                title = (TextView) v.findViewById(R.id.about_header_text_title);
                action = (ImageView) v.findViewById(R.id.about_header_image_action);
            }

            public void bind(AboutItem _item) {
                item = _item;

                title.setText(item.getTitle());

                int resId = getImageResourceForAboutHeader(item);
                // The action image shows only when the resource is not -1 and the intent is
                // non-null and non-empty. Otherwise it is hidden, which also hides it on a
                // recycled holder.
                if (resId != -1 && item.getIntent() != null && !item.getIntent().isEmpty()) {
                    action.setImageResource(resId);
                    action.setVisibility(View.VISIBLE);
                    // The listener reads the holder's item field when tapped, so it reports
                    // whichever item is bound at that moment.
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAboutHeaderActionClicked(item);
                        }
                    });
                }
                else
                    action.setVisibility(View.GONE);
            }
        }
    }
}
