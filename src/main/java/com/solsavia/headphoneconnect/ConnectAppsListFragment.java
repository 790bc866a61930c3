/*
 * Shows and edits one stored list of apps, chosen by the type passed to newInstance. onCreate
 * reads the type and gets the database, onCreateView finds the views, and onActivityCreated
 * attaches the adapter and loads rows with FetchAppInfo, unless a saved list is restored.
 * refresh() shows exactly one of the loading, error and content containers. Dragging reorders the
 * list and swiping removes an item with an undo bar. After either change, saveIndex writes every
 * item's position back through its own background task. The header switch stores a boolean per
 * type and starts or stops HeadphoneService for the two main types.
 */
package com.solsavia.headphoneconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.headphoneconnect.data.AppInfo;
import com.solsavia.headphoneconnect.data.DatabaseHandler;
import com.solsavia.headphoneconnect.headphone.HeadphoneService;
import com.cocosw.undobar.UndoBarController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import org.jraf.android.backport.switchwidget.Switch;

public class ConnectAppsListFragment extends Fragment implements UndoBarController.AdvancedUndoListener
{

	/**
	 * This holds one of the four HeadphoneConnect list constants. It picks the title, the switch
	 * preference key and which database rows are read and written.
	 */
	private int						mType;
	private DatabaseHandler			mAppDatabase;
	/**
	 * This list holds the order shown on screen. It is null before a load or after a failed one,
	 * and the adapter keeps only a copy of it.
	 */
	private ArrayList<AppInfo>		mAppList;
	private EfficientAdapter		mAdapter;
	private DragSortListView		mDslv;
	private Switch					mSwitch;
	private TextView				mTitle;
	private LinearLayout			mErrorLayout;
	private LinearLayout			mContentLayout;
	private LinearLayout			mLoadingLayout;
	private TextView				mErrorText;

	/**
	 * The type goes into the arguments rather than a field, so it survives when the fragment is
	 * recreated. onCreate reads it back.
	 */
	public static ConnectAppsListFragment newInstance(int type)
	{
		ConnectAppsListFragment f = new ConnectAppsListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onPause() {
		super.onPause();
	    // This removes any visible undo bar when the screen pauses, so its undo cannot act after
	    // the user has left.
	    UndoBarController.clear(getActivity());
	}

	/**
	 * The index of every item is rewritten, not just the moved ones, and each item gets its own
	 * UpdateApp task. A list of 10 items queues 10 tasks, and each one opens and closes the
	 * database.
	 */
	public void saveIndex()
	{
		for (int i = 0; i < mAppList.size(); i++)
		{
			mAppList.get(i).index = i;
			new UpdateApp().execute(mAppList.get(i));
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.connect_data_fragment, container, false);
		mDslv = (DragSortListView) v.findViewById(R.id.app_list);
		mTitle = (TextView) v.findViewById(R.id.connected_title);
		mSwitch = (Switch) v.findViewById(R.id.connected_switch);
		mErrorText = (TextView) v.findViewById(R.id.error_text);
		mErrorLayout = (LinearLayout) v.findViewById(R.id.error_container);
		mContentLayout = (LinearLayout) v.findViewById(R.id.content_container);
		mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading_container);
		return v;
	}

	public String getTitleForType()
	{
		String title = "";
		switch (mType)
		{
			case HeadphoneConnect.CONNECT:
				title = getString(R.string.connect);
				break;
			case HeadphoneConnect.DISCONNECT:
				title = getString(R.string.disconnect);
				break;
			case HeadphoneConnect.BLACKLIST_CONNECT:
				title = getString(R.string.black_list);
				break;
			case HeadphoneConnect.BLACKLIST_DISCONNECT:
				title = getString(R.string.black_list);
				break;
		}
		return title;
	}

	/**
	 * These strings are both the switch preference keys and the names MainActivity and the switch
	 * listener read. Renaming one breaks the link between them.
	 */
	public String getPrefType()
	{
		String prefType = "";
		switch (mType)
		{
			case HeadphoneConnect.CONNECT:
				prefType = "connect";
				break;
			case HeadphoneConnect.DISCONNECT:
				prefType = "disconnect";
				break;
			case HeadphoneConnect.BLACKLIST_CONNECT:
				prefType = "connect_blacklist";
				break;
			case HeadphoneConnect.BLACKLIST_DISCONNECT:
				prefType = "disconnect_blacklist";
				break;
		}
		return prefType;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mTitle.setText(getTitleForType());

		// The stored state is set before the listener is attached, so this setChecked call does
		// not write the preference or start the service.
		mSwitch.setChecked(getActivity().getSharedPreferences("com.solsavia.headphoneconnect.mainsharedpref", Context.MODE_PRIVATE)
				.getBoolean(getPrefType(), false));

		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences sharedPref = getActivity().getSharedPreferences("com.solsavia.headphoneconnect.mainsharedpref",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor sharedPrefEditor = getActivity().getSharedPreferences("com.solsavia.headphoneconnect.mainsharedpref",
						Context.MODE_PRIVATE).edit();
				sharedPrefEditor.putBoolean(getPrefType(), isChecked);
				// The commit happens before the reads below, so the connect and disconnect values
				// they get include the one just written.
				sharedPrefEditor.commit();

				// Only the two main switches control the service, which should run while either is
				// on. For example, connect on and disconnect off starts it, and both off stops it.
				if (mType == HeadphoneConnect.CONNECT || mType == HeadphoneConnect.DISCONNECT)
				{
					boolean connect = sharedPref.getBoolean("connect", false);
					boolean disconnect = sharedPref.getBoolean("disconnect", false);
					Intent serviceIntent = new Intent(getActivity(), HeadphoneService.class);
					if (connect || disconnect)
					{
						getActivity().startService(serviceIntent);
					}
					else
					{
						getActivity().stopService(serviceIntent);
					}
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAppDatabase = ((HeadphoneConnect) getActivity().getApplication()).getAppDatabase();
		mType = this.getArguments().getInt("type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		mAdapter = new EfficientAdapter(getActivity());
		mDslv.setAdapter(mAdapter);
		// A list restored from the saved state skips the database read. A null entry, such as one
		// saved before a load finished, falls back to fetching.
		if (savedInstanceState != null)
		{
			mAppList = savedInstanceState.getParcelableArrayList("mAppList");
			if (mAppList == null)
			{
				new FetchAppInfo().execute();
			}
			else
			{
				refresh();
			}
		}
		else
		{
			new FetchAppInfo().execute();
		}
	}

	public void reload()
	{
		new FetchAppInfo().execute();
	}

	public void refresh()
	{
		// An empty list and a null list show different error texts, so "no apps chosen" and "load
		// failed" stay separate.
		if (mAppList != null && mAppList.isEmpty())
		{
			mErrorLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			mErrorText.setText(getString(R.string.apps_are_empty));
		}
		else if (mAppList == null)
		{
			mErrorLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			mErrorText.setText(getString(R.string.unable_to_load_apps));
		}
		else
		{
			mAdapter.setApps(mAppList);
			mAdapter.notifyDataSetChanged();
			mErrorLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// This needs AppInfo to be Parcelable. onActivityCreated reads the list back under the
		// same key.
		savedInstanceState.putParcelableArrayList("mAppList", mAppList);
	}

	private DragSortListView.DropListener		onDrop	= new DragSortListView.DropListener()
										{
											@Override
											public void drop(int from, int to)
											{
												// A drop on the same position does nothing. For
												// [A,B,C,D] with from = 0 and to = 2, removing A
												// gives [B,C,D], and adding it at 2 gives [B,C,A,D].
												if (from != to)
												{
													AppInfo item = mAppList.get(from);
													mAppList.remove(item);
													mAppList.add(to, item);
													saveIndex();
													mAdapter.setApps(mAppList);
													mAdapter.notifyDataSetChanged();
												}
											}
										};

	private DragSortListView.RemoveListener		onRemove	= new DragSortListView.RemoveListener()
										{
											@Override
											public void remove(int which)
											{
												// Action 0 marks a single removal. The item and its
												// position are saved before it is removed, so undo
												// can put it back. The database row is deleted right
												// away, and undo adds it again rather than the
												// delete being delayed.
												Bundle undoBundle = new Bundle();
												undoBundle.putInt("index", which);
												undoBundle.putInt("action", 0);
												undoBundle.putParcelable("item", mAppList.get(which));
												new DeleteApp().execute(mAppList.get(which));
												mAppList.remove(which);
												saveIndex();
												refresh();
												new UndoBarController.UndoBar(getActivity())
														.message(getString(R.string.app_removed))
														.listener(ConnectAppsListFragment.this)
														.token(undoBundle)
														.show();
											}
										};

	@Override
	public void onUndo(Parcelable token)
	{
		if (token != null)
		{
			// Action 1 restores a batch from the parallel lists positions and items, inserting
			// them in the stored order. The positions must be ascending for each item to land
			// where it was. Removing B at 1 and D at 3 from [A,B,C,D] leaves [A,C]; adding B at 1
			// gives [A,B,C], then D at 3 gives [A,B,C,D].
			switch (((Bundle) token).getInt("action"))
			{
				case 0:
					{
						AppInfo item = ((Bundle) token).getParcelable("item");
						// This re-inserts at the saved position. If the list has shrunk further
						// since then, the index can be past its end. The later items move back
						// down, so every index is stored again.
						mAppList.add(((Bundle) token).getInt("index"), item);
						new AddApp().execute(item);
						saveIndex();
						refresh();
						break;
					}
				case 1:
					{
						ArrayList<Integer> positions = ((Bundle) token).getIntegerArrayList("positions");
						ArrayList<AppInfo> items = ((Bundle) token).getParcelableArrayList("items");
						for (int i = 0; i < items.size(); i++)
						{
							items.get(i).checked = false;
							mAppList.add(positions.get(i), items.get(i));
						}
						new AddAllApps().execute(items);
						saveIndex();
						refresh();
						break;
					}
			}
		}
	}

	/**
	 * The delete has already been done when the item was removed, so there is nothing to finish
	 * when the bar hides or clears.
	 */
	@Override
	public void onHide(Parcelable token)
	{
	}

	@Override
	public void onClear(Parcelable[] tokens)
	{
	}

	/**
	 * onPreExecute shows the loading view on the UI thread. doInBackground opens the database if
	 * it is closed, reads the rows for mType, then closes it. onPostExecute stores the result and
	 * calls refresh, so a null result shows the load error.
	 */
	private class FetchAppInfo extends AsyncTask<String, Void, ArrayList<AppInfo>>
	{
		@Override
		protected ArrayList<AppInfo> doInBackground(String... params)
		{
			@SuppressWarnings("deprecation")
			boolean isOpen = mAppDatabase.isOpen();
			if (!isOpen)
			{
				mAppDatabase.open();
			}
			ArrayList<AppInfo> tempAppInfos = mAppDatabase.getAllApps(mType);
			mAppDatabase.close();
			return tempAppInfos;
		}

		@Override
		protected void onPostExecute(ArrayList<AppInfo> result)
		{
			mAppList = result;
			refresh();
		}

		@Override
		protected void onPreExecute()
		{
			mLoadingLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.GONE);
		}
	}

	private class UpdateApp extends AsyncTask<AppInfo, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(AppInfo... params)
		{
			boolean result = false;
			@SuppressWarnings("deprecation")
			boolean isOpen = mAppDatabase.isOpen();
			if (!isOpen)
			{
				mAppDatabase.open();
			}
			// The update counts as a success only when exactly one row changed.
			result = mAppDatabase.updateApp(params[0], mType) == 1 ? true : false;
			mAppDatabase.close();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
		}

		@Override
		protected void onPreExecute()
		{
		}
	}

	private class AddApp extends AsyncTask<AppInfo, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(AppInfo... params)
		{
			boolean result = false;
			@SuppressWarnings("deprecation")
			boolean isOpen = mAppDatabase.isOpen();
			if (!isOpen)
			{
				mAppDatabase.open();
			}
			result = mAppDatabase.addApp(params[0], mType);
			mAppDatabase.close();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
		}

		@Override
		protected void onPreExecute()
		{
		}
	}

	private class DeleteApp extends AsyncTask<AppInfo, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(AppInfo... params)
		{
			boolean result = false;
			@SuppressWarnings("deprecation")
			boolean isOpen = mAppDatabase.isOpen();
			if (!isOpen)
			{
				mAppDatabase.open();
			}
			result = mAppDatabase.deleteApp(params[0], mType);
			mAppDatabase.close();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
		}

		@Override
		protected void onPreExecute()
		{
		}
	}

	private class AddAllApps extends AsyncTask<ArrayList<AppInfo>, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(ArrayList<AppInfo>... params)
		{
			boolean result = false;
			@SuppressWarnings("deprecation")
			boolean isOpen = mAppDatabase.isOpen();
			if (!isOpen)
			{
				mAppDatabase.open();
			}
			int added = 0;
			for (int i = 0; i < params[0].size(); i++)
			{
				if (mAppDatabase.addApp(params[0].get(i), mType))
				{
					added++;
				}
			}
			// The batch succeeds only if every add succeeded. An empty list gives 0 == 0, which is
			// true.
			result = added == params[0].size() ? true : false;
			mAppDatabase.close();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
		}

		@Override
		protected void onPreExecute()
		{
		}
	}

	/**
	 * The adapter draws from its own copy of the list, so changes to mAppList show up only after
	 * setApps and notifyDataSetChanged.
	 */
	private class EfficientAdapter extends BaseAdapter
	{

		class ViewHolder
		{
			ImageView	icon;
			TextView	appName;
		}

		private LayoutInflater		mInflater;
		private ArrayList<AppInfo>	adapterApps;

		public EfficientAdapter(Context _context)
		{
			mInflater = LayoutInflater.from(_context);
		}

		@SuppressWarnings("unchecked")
		public void setApps(ArrayList<AppInfo> apps)
		{
			// ArrayList.clone makes a new list holding the same AppInfo objects, so changes to an
			// item are shared but reordering is not.
			adapterApps = (ArrayList<AppInfo>) apps.clone();
		}

		@Override
		public int getCount()
		{
			// Before the first setApps call there is no list, so the view shows zero rows.
			return adapterApps == null ? 0 : adapterApps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return adapterApps.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position is used as the row id, so ids change whenever items are moved or
			// removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, which skips the findViewById
			// lookups.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_handle_right, null);
				holder = new ViewHolder();
				holder.appName = (TextView) convertView.findViewById(R.id.app_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.appName.setText(adapterApps.get(position).appname);
			holder.icon.setImageDrawable(adapterApps.get(position).icon);

			return convertView;
		}

	}
}
