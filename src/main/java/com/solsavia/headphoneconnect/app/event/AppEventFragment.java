package com.solsavia.headphoneconnect.app.event;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.AppTransaction;
import com.solsavia.headphoneconnect.app.AppUtils;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.extras.TaskContainer;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.settings.Settings;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog specific to showing app items in an event
 */
public class AppEventFragment extends DialogFragment {

	/** A tag identifying this class */
	public static final String TAG = AppEventFragment.class.getSimpleName();
	
	/** An action that closes this dialog when broadcast locally */
	public static final String BROADCAST_ACTION_CLOSE = "com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ACTION_CLOSE";
	
	/** The action of the broadcast sent when this dialog fails to show its items */
	public static final String BROADCAST_ERROR_ACTION = "com.solsavia.headphoneconnect.app.event.AppEventFragment.BROADCAST_ERROR_ACTION";
	
	/** The key of the extra sent with the {@link #BROADCAST_ERROR_ACTION} describing the error */
	public static final String BROADCAST_ERROR_EXTRA = "error";
	
	/** The value of the {@link #BROADCAST_ERROR_EXTRA} indicating no error */
	public static final int BROADCAST_ERROR_VALUE_NONE = 0;
	
	/** The value of the {@link #BROADCAST_ERROR_EXTRA} indicating that the arguments were missing or no items were found */
	public static final int BROADCAST_ERROR_VALUE_ARGUMENTS = 1;

	/** The value of the {@link #BROADCAST_ERROR_EXTRA} indicating there was an error in the database */
	public static final int BROADCAST_ERROR_VALUE_DATABASE = 2;
	
	/** A key to put the items to bundle */
	public static final String KEY_ITEMS = "main_items";
	
	/*
	 * Arguments required to construct a new an AppEventFragment. These need
	 * to match the key/values being passed in and key/value's specified when 
	 * putting them in the Bundle in newInstance.
	 */
	
	/** The key to the table argument that is required to show all the data */
	public static final String ARGUMENT_TABLE = "main_table";
	
	/** The tag of the task fragment that loads the items */
	public final String TAG_TASK = "task";
	
	private Database database;
	
	/** The preferences containing certain configurations */
	private SharedPreferences configPrefs;
	
	/** The preferences of the dialog */
	private SharedPreferences prefs;
	
	private MainApplication application;
	
	/** the activity this fragment will be displayed on */
	private Activity activity;

	/** the recycler view that will show all the apps that have been used for a certain event */
	private RecyclerView recycler;
	
	/** The adapter to bind the contents to the Recycler view */
	private ItemAdapter adapter;
	
	/** The layout manager which determines which format the recycler will display */
	private GridLayoutManager layoutManager;
	
	/** The table which indicates the events to display */
	private String table;
	
	/** The arraylist of items to add to the recycler */
	private ArrayList<AppItem> items;
	
	private TaskFragment taskFragment;
	
	/** A broadcast manager to send and receive local broadcasts */
	private LocalBroadcastManager broadcastManager;
	
	/** Switches the dialog between the loading screen and its content */
	private TaskContainer taskContainer;
	
	// preferences
	
	/** The default is translucent black */
	private int dialogColor;
	
	/** The default is white */
	private int titleColor;
	
	/** The color shown behind an item while it is pressed */
	private int backgroundColor;
	
	/** The default is true */
	private boolean showTitle;
	
	/**
	 * Constructs a new instance of this fragment with all parameters required to display contents
	 * in a dialog.
	 *
	 * @param dbtable the table in the database where contents are stored
	 */
	public static AppEventFragment newInstance(String dbtable) {
		AppEventFragment frag = new AppEventFragment();
		
		Bundle args = new Bundle();
		args.putString(ARGUMENT_TABLE, dbtable); // the table
		frag.setArguments(args);
		return frag;
	}
	
	public AppEventFragment() {
		super();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel is turned into a full dismiss so the onDismiss handling always runs.
		dismiss();
	}
	
	/**
	 * When this dialog is hosted by an AppEventActivity, that activity exists only to show it, so
	 * it finishes with the dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (activity instanceof AppEventActivity) {
			activity.finish();
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity(); // the activity this fragment is running on
		configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		application = (MainApplication) activity.getApplication();
		
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		Bundle args = getArguments(); // gets the arguments used to initialize the dialog
		
		if (args == null) {
			sendArgumentsErrorBroadcast();
			dismiss();
			return;
		}
		
		table = args.getString(ARGUMENT_TABLE);
		
		// A stored value overrides each default color; the defaults are packed ARGB ints.
		backgroundColor = prefs.getInt("pref_app_background_color", Settings.EVENT_ITEM_DEFAULT_BACKGROUND); // the app background color
		titleColor = prefs.getInt("pref_app_title_color", Settings.EVENT_ITEM_DEFAULT_TITLE); // the app color
		dialogColor = prefs.getInt("pref_app_dialog_color", Settings.EVENT_DEFAULT_BACKGROUND); // the app dialog color
		showTitle = prefs.getBoolean("pref_show_title", true); // whether to show the title
		
		// Full screen takes precedence over the border setting. The border preference is only read
		// when full screen is off.
		if (prefs.getBoolean("pref_full_screen", true)) {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogFullScreenTheme);
		} else if (prefs.getBoolean("pref_border", false)) {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogNoBorderTheme);
		}
		
		database = application.getDatabase();
		setCancelable(true);
		
		FragmentManager manager = activity.getFragmentManager();
		
		// On a first creation any task fragment left under the same tag is replaced, so results
		// from an earlier dialog are never delivered here. After recreation the retained one is
		// reused.
		if (savedInstanceState == null) { // replace any old task fragment with a new one
			FragmentTransaction ft = manager.beginTransaction();
			
			Fragment frag = manager.findFragmentByTag(TAG_TASK);
			if (frag != null) {
				ft.remove(frag);
			}
			taskFragment = TaskFragment.newInstance();
			ft.add(taskFragment, TAG_TASK);
			ft.commit();
		} else {
			taskFragment = (TaskFragment) manager.findFragmentByTag(TAG_TASK);
			
			// Restored items let the grid show again without reloading. onStart still consults the
			// task fragment's state.
			if (savedInstanceState.containsKey(KEY_ITEMS)) {
				items = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
			}
		}
		
		if (items != null) {
			// The adapter gets its own copy of the list, so its in-place edits do not alias the
			// list saved in onSaveInstanceState.
			adapter = new ItemAdapter(new ArrayList<>(this.items));
		}
		
		// The listener is an inner object of this instance, so it is reattached on every creation
		// and cleared in onDestroy.
		taskFragment.setTaskListener(mItemsTaskListener);
		
		layoutManager = new GridLayoutManager(activity, getResources().getInteger(R.integer.app_dialog_recycler_column));
		
		IntentFilter filter = new IntentFilter(BROADCAST_ACTION_CLOSE);
		LocalBroadcastManager.getInstance(activity).registerReceiver(closeReceiver, filter);
		
		filter = new IntentFilter();
		filter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START");
		filter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION");
		filter.addAction("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END");
		broadcastManager.registerReceiver(transactionReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		broadcastManager.unregisterReceiver(closeReceiver); // unregister the close receiver when this is destroyed
		broadcastManager.unregisterReceiver(transactionReceiver);
		if (taskFragment != null) {
			taskFragment.setTaskListener(null);
		}
		
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.app_event_dialog, container);
		recycler = (RecyclerView) layout.findViewById(R.id.app_dialog_recycler);
		taskContainer = new TaskContainer(activity, inflater, (ViewGroup) layout, (ViewGroup) layout.findViewById(R.id.app_dialog_task_content_container));
		getDialog().setCanceledOnTouchOutside(true);
		
		return layout;
	}
	
	public void sendArgumentsErrorBroadcast() {
		Intent intent = new Intent(BROADCAST_ERROR_ACTION);
		intent.putExtra(BROADCAST_ERROR_EXTRA, BROADCAST_ERROR_VALUE_ARGUMENTS);
		intent.putExtra(BROADCAST_ERROR_ACTION, getTag());
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		v.setBackgroundColor(dialogColor); // set the dialog color
		
		recycler.setLayoutManager(layoutManager); // the layout manager is responsible for displaying the items
		// The adapter exists here only if items were restored. Otherwise it is set later by
		// onPostExecute.
		if (adapter != null) {
			setAdapterToRecycler();
		}
	}
	
	/**
	 * Sets the adapter to the recycler and sets up the event listener for when
	 * the view is touched, upon which the view will be dismissed.
	 */
	public void setAdapterToRecycler() {
		this.recycler.setAdapter(adapter); // set the adapter to the recycler once the dialog is shown
		taskContainer.switchToContent();
		// The view can be missing when this runs before onCreateView or after the view is
		// destroyed. In that case tapping outside the items simply has no handler.
		if (this.getView() != null) {
			this.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Items are saved only after a successful load, so a recreated dialog can skip the loading
		// screen.
		if (items != null) {
			outState.putParcelableArrayList(KEY_ITEMS, items);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A task that is not running is started if it has not succeeded. If it succeeded while no
		// listener was attached, its post-execute step is replayed once.
		if (! taskFragment.isRunning()) {
			if (! taskFragment.isSuccessful()) {
				taskFragment.doTask();
			} else if (! taskFragment.hasCalledPostExecute()) {
				taskFragment.onPostExecute();
			}
		}
	}
	
	/** An adapter to display the app items */
	public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/** An arraylist as a backing data structure, since this class will need to manage the data */
		private ArrayList<AppItem> dataset;
		
		public ItemAdapter(ArrayList<AppItem> _dataset) {
			this.dataset = _dataset;
		}
		
		public ArrayList<AppItem> getItems() {
			return this.dataset;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_event_item, parent, false);
			return new AppItemViewHolder(v);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((AppItemViewHolder) holder).bind(this.dataset.get(position));
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable across insertions or removals.
			return position;
		}
		
		@Override
		public int getItemCount() {
			return dataset.size();
		}
		
		public AppItem getItem(int pos) {
			return dataset.get(pos);
		}
		
		public void updateItems(ArrayList<AppItem> items) {
			for (int i=0; i < items.size(); ++i)
				updateItem(items.get(i));
		}
		
		/** Updates an item if it already exists. If it does not, it simply discards the item */
		public void updateItem(AppItem item) {
			// indexOf relies on AppItem equality, so the passed item may be a different instance
			// from the one shown. The shown instance takes its values through copy, so the
			// adapter's references stay the same.
			int pos = this.dataset.indexOf(item);
			if (pos != -1) {
				this.dataset.get(pos).copy(item);
				this.notifyItemChanged(pos);
			}
		}
		
		/** Adds a collection of items to the list at the correct position */
		public void addItems(ArrayList<AppItem> items) {
			for (int i=0; i < items.size(); ++i) {
				
				// find where to add the item
				AppItem item = items.get(i);
				// Binary search only finds the right place while the dataset stays sorted by the
				// items' own ordering. The loader sorts items before building an adapter from
				// them.
				int j = Collections.binarySearch(this.dataset, item);
				if (j < 0) { // if it was not found
					// A negative binary search result encodes the insertion point as -(point) - 1,
					// so -4 becomes 3; the item then goes where it keeps the dataset in sort
					// order. A match inserts beside the equal element instead of replacing it.
					j = -j - 1;
				}
				
				this.dataset.add(j, item);
				this.notifyItemInserted(j);
			}
		}
		
		/** removes a collection of items from the list, if they exist */
		public void removeItems(ArrayList<AppItem> items) {
			for (int i=0; i < items.size(); ++i) {
				AppItem item = items.get(i);
				int j = this.dataset.indexOf(item);
				if (j != -1) {
					this.dataset.remove(j);
					this.notifyItemRemoved(j);
				}
			}
			
			// Removing the last item closes the dialog rather than leaving an empty grid. This
			// also happens when the removed items were never in the list, as long as the list ends
			// up empty.
			if (this.dataset.isEmpty()) {
				dismiss();
			}
		}
		
		/** Handles when an item has been clicked */
		public void onItemClicked(AppItemViewHolder holder, int pos) {
			// A package with no launchable activity gives a null intent; the user gets a toast
			// naming the app instead. The dialog closes in both cases.
			Intent launch = activity.getPackageManager().getLaunchIntentForPackage(holder.item.getPackagename());
			if (launch != null) {
				activity.startActivity(launch);
			} else {
				Toast.makeText(activity, String.format(getString(R.string.headphone_toast_message_no_launch_intent), holder.item.getAppName()), Toast.LENGTH_SHORT).show();
			}
			dismiss();
		}
		
		/** A view holder for a single app item */
		public class AppItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			/** The item containing all the data */
			public AppItem item;
			
			/** A reference to self */
			public View self;
			
			/** The title of the item */
			public TextView title;
			
			/** The icon of the item */
			public ImageView icon;
			
			/**
			 * Constructs a new instance of this view holder.
			 *
			 * @param v the main view defined in that layout
			 */
			public AppItemViewHolder(View v) {
				super(v);
				
				this.self = v;
				this.title = (TextView) v.findViewById(R.id.app_dialog_item_title);
				this.icon = (ImageView) v.findViewById(R.id.app_dialog_item_icon);
				
				// ensure that the view can respond to clicks
				self.setOnClickListener(this);
			}


			@Override
			public void onClick(View view) {
				// The adapter position can be NO_POSITION while a layout change is pending. The
				// click handler itself uses only the bound item.
				onItemClicked(this, getAdapterPosition());
			}
			
			/**
			 * Binds the item to this object to display it.
			 */
			public void bind(AppItem _item) {
				this.item = _item;
				
				if (showTitle) {
					this.title.setText(item.getAppName()); // set the title
					this.title.setTextColor(titleColor); // set the text color
					this.title.setVisibility(View.VISIBLE);
				} else {
					this.title.setVisibility(View.GONE);
				}
				
				// sets the background of the cell when pressed to the configured background color
				StateListDrawable d = new StateListDrawable();
				// The pressed state is added first because StateListDrawable uses the first
				// matching entry. The empty state set matches every state.
				d.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(backgroundColor)); // if pressed
				d.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT)); // if not pressed
				self.setBackground(d);
				
				// set the icon to be displayed
				Picasso.with(activity).load("app_launcher_request_handler://" + item.getPackagename()).error(R.drawable.extra_task_stub).into(this.icon);
			}
		}
	}
	
	/** A receiver that keeps the list in step with item transactions and reports their failures */
	private BroadcastReceiver transactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Until the loader has built the adapter, changes are dropped. The loader reads the
			// database afresh and will include them.
			if (adapter == null) return;
			
			Bundle extras = intent.getExtras();
			if (extras == null) return;
			
			String action = intent.getAction();
			
			if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ERROR_ACTION".equals(action)) {
				Toast.makeText(activity, R.string.app_toast_message_error_from_database, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String table = extras.getString("table");
			// Broadcasts for other tables are ignored. The table comes from the arguments, so it
			// is set whenever the adapter exists.
			if (! AppEventFragment.this.table.equals(table)) return;
			
			ArrayList<AppItem> items = extras.getParcelableArrayList("items");
			if (items == null) {
				return;
			}
			
			ArrayList<AppItem> failedItems = extras.getParcelableArrayList("failed_items");
			
			int event = extras.getInt("event");
			if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_START".equals(action)) { // update list
				
				// START applies the change right away, before the transaction finishes. Each case
				// changes both the fragment's saved list and the adapter's separate copy, so they
				// stay in step.
				switch (event) {
					case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
						AppUtils.addItemsToList(AppEventFragment.this.items, items);
						adapter.addItems(items);
						Collections.sort(items);
						break;
					
					case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
						AppUtils.removeItemsFromList(AppEventFragment.this.items, items);
						adapter.removeItems(items);
						break;
					
					case AppTransaction.BROADCAST_EVENT_VALUE_UPDATE:
						AppUtils.updateItems(AppEventFragment.this.items, items);
						adapter.updateItems(items);
				}
				
			} else if ("com.solsavia.headphoneconnect.app.AppTransaction.BROADCAST_ACTION_END".equals(action)){ // failed items were unable to be updated, notify the user
				
				if (failedItems == null || failedItems.isEmpty()) return;
				
				// The END broadcast undoes the START change for items that failed. An add (0) is
				// reverted by removing them, and a remove (1) by adding them back. Failed updates
				// (2) are only reported by the toast.
				switch (event) {
					case AppTransaction.BROADCAST_EVENT_VALUE_ADD:
						AppUtils.removeItemsFromList(AppEventFragment.this.items, failedItems);
						adapter.removeItems(failedItems);
						break;
					
					case AppTransaction.BROADCAST_EVENT_VALUE_DELETE:
						AppUtils.addItemsToList(AppEventFragment.this.items, failedItems);
						adapter.addItems(failedItems);
						break;
				}
				
				Toast.makeText(activity, getString(R.string.app_toast_message_error_from_database), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/** A receiver that will close the dialog when called */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_ACTION_CLOSE.equals(intent.getAction())) { // close the dialog
				dismiss();
			}
		}
	};
	
	public TaskFragment.TaskListener mItemsTaskListener = new TaskFragment.TaskListener() {
		@Override
		public int doInBackground() {
			int result;
			ArrayList<AppItem> items = null;
			
			try {
				if (! database.isOpen()) {
					database.open();
				}
				
				items = database.getAllApps(table);
				
				if (!items.isEmpty()) {
					
					// Every item gets the same sort mode before sorting, so compareTo orders them
					// consistently. The adapter's binary search depends on that order.
					for (int i = 0; i < items.size(); ++i) { // set the same sort mode on every item
						items.get(i).setSort(Settings.SELECT_ENTRIES_SORT_INDEX);
					}
					
					Collections.sort(items);
					// The sorted list becomes the fragment's list only when it is non-empty. On an
					// empty table or a failure, the previous value is kept.
					AppEventFragment.this.items = items;
					result = 2;
				} else {
					result = 10;
				}
			} catch (Exception e) {
				result = 0;
			}
			
			return result;
		}
		
		@Override
		public void onPreExecute() {
		
		}
		
		@Override
		public void onProgressUpdate(String progress) {
		
		}
		
		@Override
		public void onCancelled() {
			
		}
		
		@Override
		public void onPostExecute() {
			if (! taskFragment.isSuccessful()) {
				Intent intent = new Intent(BROADCAST_ERROR_ACTION);
				// A result of 10 (an empty table) is reported as an arguments error. Any other
				// unsuccessful result is reported as a database error.
				intent.putExtra(BROADCAST_ERROR_EXTRA, taskFragment.getResult() == 10
						? BROADCAST_ERROR_VALUE_ARGUMENTS : BROADCAST_ERROR_VALUE_DATABASE);
				intent.putExtra(BROADCAST_ERROR_ACTION, getTag());
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				// Clearing both makes the receivers ignore later transactions and stops a stale
				// list from being saved.
				adapter = null;
				items = null;
				
				dismiss();
			} else {
				adapter = new ItemAdapter(new ArrayList<>(items));
				setAdapterToRecycler();
			}
		}
	};
}
