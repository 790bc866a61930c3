/*
 * Lists the launchable installed apps so the user can tick which of them belong to the list named
 * by the "type" extra, and saves each tick to the app database at once. A background scan of the
 * package manager fills a master list, mBackupAppList. refresh() builds the visible mAppList from
 * it by search text, the "system_apps" preference and the "app_sort" mode, then gives a copy to
 * the adapter. mGetInstalledApps is non-null from the start of a scan until refresh() runs, and
 * search, sort and system-app changes redraw only when it is null. Both lists are kept across
 * recreation through the saved state unless a scan was pending, in which case the scan starts
 * again.
 */
package com.solsavia.headphoneconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavia.headphoneconnect.data.AppInfo;
import com.solsavia.headphoneconnect.data.DatabaseHandler;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SelectAppsFragmentActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, OnRefreshListener {

	private final String TAG = SelectAppsFragmentActivity.class.getSimpleName();
	/**
	 * Visible list after search, system filter and sort; row positions in the ListView index into
	 * it, because the adapter gets a copy of it made after sorting.
	 */
	private ArrayList<AppInfo> mAppList;
	/**
	 * Master list of every scanned app; it is never filtered, so each refresh() rebuilds the
	 * visible list from it.
	 */
	private ArrayList<AppInfo> mBackupAppList;
	private EfficientAdapter mAdapter;
	private ListView mListView;
	private MenuItem mReloadApps;
	private LinearLayout mErrorLayout;
	private LinearLayout mSelectLayout;
	private LinearLayout mProgressLayout;
	private TextView mErrorText;
	private TextView mLoadingText;
	private ImageView mErrorImage;
	/**
	 * The pending scan, or null when idle; callers check it so that redraws and new scans don't
	 * start while a scan is running.
	 */
	private GetInstalledApps mGetInstalledApps;
	private PackageManager pm;
	private SearchView mSearchView;
	private String mSearchQuery;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Whether a scan also shows the pull-to-refresh bar; false for the first load and true for
	 * user-started reloads.
	 */
	private boolean mShowActionbarLoad;
	private DatabaseHandler mAppDatabase;
	/**
	 * List identifier from the launching intent; it picks the subtitle and is passed to every
	 * database lookup, add and delete.
	 */
	private int mType;
	private MenuItem mSytemApps;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppDatabase = ((HeadphoneConnect) getApplication()).getAppDatabase();

		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		mType = getIntent().getExtras().getInt("type");
		getSupportActionBar().setSubtitle(getTitleForType());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.select_apps_fragment_activity);

		// The search box is built in code and placed at the right of the action bar as its custom
		// view, not as a menu item.
		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getString(R.string.search_for_apps));
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
		LinearLayout layout = new LinearLayout(getSupportActionBar().getThemedContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(mSearchView);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(layout, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		mLoadingText = (TextView) findViewById(R.id.loading_text);
		mErrorLayout = (LinearLayout) findViewById(R.id.error_container);
		mSelectLayout = (LinearLayout) findViewById(R.id.select_container);
		mProgressLayout = (LinearLayout) findViewById(R.id.progress_container);
		mErrorText = (TextView) findViewById(R.id.error_text);
		mErrorImage = (ImageView) findViewById(R.id.error_image);
		mListView = (ListView) findViewById(R.id.list_view);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The row's checkbox is toggled first, and its new state then becomes the model
				// value.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checked);
				checkBox.setChecked(!checkBox.isChecked());
				mAppList.get(pos).checked = checkBox.isChecked();
				// ArrayList.clone() copies only references, so the two lists usually share AppInfo
				// objects; if they hold separate objects for the same app, this match by package
				// name keeps the master copy in step.
				for (int i = 0; i < mBackupAppList.size(); i++) {
					if (mAppList.get(pos).pname.equalsIgnoreCase(mBackupAppList.get(i).pname)) {
						mBackupAppList.get(i).checked = checkBox.isChecked();
						break;
					}
				}

				// One add or delete task per click writes the change straight to the database
				// under mType; its result is not acted on.
				if (mAppList.get(pos).checked)
					new AddApp().execute(mAppList.get(pos));
				else
					new DeleteApp().execute(mAppList.get(pos));
			}

		});

		mAdapter = new EfficientAdapter(this);
		mListView.setAdapter(mAdapter);

		mAdView = (AdView) findViewById(R.id.adView);
		HeadphoneConnect.initAds(mAdView, this);

		ActionBarPullToRefresh.from(this)
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);

		// A missing "was_loading" key reads as false, so the lists are restored; if a scan was
		// pending, a fresh scan runs instead.
		if (savedInstanceState != null && !savedInstanceState.getBoolean("was_loading")) {
			mAppList = savedInstanceState.getParcelableArrayList("list");

			mBackupAppList = savedInstanceState.getParcelableArrayList("backup");
			mSearchView.setIconified(savedInstanceState.getBoolean("search"));
			// refresh() redraws from the restored lists and also marks the screen idle.
			refresh();
		} else {
			mShowActionbarLoad = false;
			mGetInstalledApps = new GetInstalledApps();
			mGetInstalledApps.execute();
		}
	}

	/**
	 * Maps mType to a subtitle; an unknown type yields an empty string.
	 */
	public String getTitleForType() {
		String title = "";
		switch (mType) {
			case HeadphoneConnect.CONNECT:
				title = getString(R.string.headphones_connected);
				break;
			case HeadphoneConnect.DISCONNECT:
				title = getString(R.string.headphones_disconnected);
				break;
			case HeadphoneConnect.BLACKLIST_CONNECT:
				title = getString(R.string.connect_black_list);
				break;
			case HeadphoneConnect.BLACKLIST_DISCONNECT:
				title = getString(R.string.disconnect_black_list);
				break;
			default:
				break;
		}
		return title;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search and clears its text; only a second press leaves the
		// screen.
		if (!mSearchView.isIconified()) {
			mSearchView.setQuery("", false);
			mSearchView.setIconified(true);
		} else {
			super.onBackPressed();

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("list", mAppList);
		outState.putParcelableArrayList("backup", mBackupAppList);
		outState.putBoolean("search", mSearchView.isIconified());
		// Save if app was in loading state
		outState.putBoolean("was_loading", mGetInstalledApps != null);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the mode from the "app_sort" preference, which is stored as a string, so a non-numeric
	 * value would throw. Unless the mode is -1, it is stamped into every item before
	 * Collections.sort uses AppInfo's own ordering.
	 */
	private void sortApps(ArrayList<AppInfo> apps) {
		int which = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("app_sort", "0"));
		if (which != -1)
			for (int i = 0; i < apps.size(); i++)
				apps.get(i).sort = which;
		Collections.sort(apps);
	}

	/**
	 * Clearing mGetInstalledApps first marks the screen idle; every caller that finishes or
	 * replaces a scan relies on this.
	 */
	public void refresh() {

		mGetInstalledApps = null;
		if (mBackupAppList != null && !mBackupAppList.isEmpty()) {
			// The search is a case-insensitive substring match on the app name; for example, "map"
			// matches "Maps" but not a package name alone.
			if (mSearchQuery != null && mSearchQuery.length() > 0) {
				if (mAppList == null)
					mAppList = new ArrayList<AppInfo>();
				mAppList.clear();
				for (int i = 0; i < mBackupAppList.size(); i++) {
					if (mBackupAppList.get(i).appname.toLowerCase().contains(mSearchQuery.toLowerCase())) {
						mAppList.add(mBackupAppList.get(i));
					}
				}
			} else {
				// Without a query, the visible list is a new list holding the same AppInfo
				// objects, so the removals below never touch the master list.
				mAppList = (ArrayList) mBackupAppList.clone();
			}

			// Check for system apps
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("system_apps", true))
				for (int i = 0; i < mAppList.size(); i++)
					if (mAppList.get(i).isSystem) {
						mAppList.remove(i);
						i--;
					}

			// An empty result here means filtering removed everything ("no apps found"), unlike
			// the outer else branch, where nothing was loaded at all.
			if (mAppList.isEmpty()) {
				mErrorLayout.setVisibility(View.VISIBLE);
				mSelectLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				mErrorText.setText(getString(R.string.no_apps_found));
				mErrorImage.setImageResource(R.drawable.ic_error);
			} else {

				sortApps(mAppList);
				mAdapter.setApps(mAppList);
				mAdapter.notifyDataSetChanged();
				mErrorLayout.setVisibility(View.GONE);
				mSelectLayout.setVisibility(View.VISIBLE);
				mProgressLayout.setVisibility(View.GONE);

			}

			// Removes the spinning reload view that onPreExecute or onCreateOptionsMenu set during
			// a scan.
			if (mReloadApps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mReloadApps.setActionView(null);
			}

			if (mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshComplete();
			}

		} else {
			mErrorLayout.setVisibility(View.VISIBLE);
			mSelectLayout.setVisibility(View.GONE);
			mProgressLayout.setVisibility(View.GONE);
			mErrorText.setText(getString(R.string.unable_to_load_apps));
			mErrorImage.setImageResource(R.drawable.ic_error);
		}
	}

	/**
	 * Checks only the visible list, so ticked apps hidden by search or the system filter are not
	 * seen.
	 */
	public boolean isOneChecked() {
		for (int i = 0; i < mAppList.size(); i++) {
			if (mAppList.get(i).checked) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts ticks in the visible list only, with the same limit as isOneChecked().
	 */
	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < mAppList.size(); i++) {
			if (mAppList.get(i).checked) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Prefers the package's first install time and falls back to the APK file's modification time;
	 * it returns null only if both fail.
	 */
	public Date getInstallTime(PackageManager packageManager, String packageName) {
		return firstNonNull(installTimeFromPackageManager(packageManager, packageName),
				apkUpdateTime(packageManager, packageName));
	}

	/**
	 * Uses the APK's last-modified time; an unknown package or a missing file gives null.
	 */
	private Date apkUpdateTime(PackageManager packageManager, String packageName) {
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			File apkFile = new File(info.sourceDir);
			return apkFile.exists() ? new Date(apkFile.lastModified()) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the first non-null argument in order, or null if every argument is null or none are
	 * given.
	 */
	private Date firstNonNull(Date... variants) {
		for (Date date : variants)
			if (date != null)
				return date;
		return null;
	}

	/**
	 * The field is found by name through reflection, so any failure, including its absence, ends
	 * in the catch and gives null.
	 */
	private Date installTimeFromPackageManager(PackageManager packageManager, String packageName) {
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			Field field = PackageInfo.class.getField("firstInstallTime");
			long timestamp = field.getLong(info);
			return new Date(timestamp);
		} catch (Exception e) {
			// Retrieving timestamp from the package info failed
			return null;
		}
	}

	@Override
	public PackageManager getPackageManager() {
		if (pm == null)
			pm = super.getPackageManager();
		return pm;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt after invalidateOptionsMenu(), so this restores the system-app tick,
		// the chosen sort item and the reload spinner each time.
		getMenuInflater().inflate(R.menu.select_apps_menu, menu);
		mReloadApps = menu.findItem(R.id.action_reload_apps);

		mSytemApps = menu.findItem(R.id.action_system_apps);
		mSytemApps.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("system_apps", true));
		mSytemApps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The value returned by the trailing isChecked() is discarded; the toggle itself
				// is what matters.
				mSytemApps.setChecked(!mSytemApps.isChecked()).isChecked();
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(SelectAppsFragmentActivity.this).edit();
				prefs.putBoolean("system_apps", mSytemApps.isChecked()).commit();
				// When idle with loaded data, the view is rebuilt from the master list; when idle
				// without data, a scan starts; during a scan, only the preference is saved, and
				// the scan's final refresh() applies it.
				if (mBackupAppList != null && !mBackupAppList.isEmpty() && mGetInstalledApps == null) {
					mAppList = (ArrayList) mBackupAppList.clone();
					refresh();
				} else if (mGetInstalledApps == null) {
					mShowActionbarLoad = true;
					mGetInstalledApps = new GetInstalledApps();
					mGetInstalledApps.execute();
				}
				return true;
			}
		});

		// The sort group exists only in some menu layouts; when present, the item for the saved
		// mode is checked.
		if (menu.findItem(R.id.action_sort_holder) != null)
			menu.findItem(findSortId(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("app_sort", "0")))).setChecked(true);

		// A menu created during a scan shows the reload spinner at once.
		if (mGetInstalledApps != null && mReloadApps != null) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mReloadApps.setActionView(R.layout.refresh_action_view);
			} 
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Maps sort mode 0 to 5 to its menu item; any other value, including -1, falls back to name
	 * ascending.
	 */
	public int findSortId(int i) {
		int returnId = R.id.action_sort_name_asc;
		switch (i) {
			case 0:
				returnId = R.id.action_sort_name_asc;
				break;
			case 1:
				returnId = R.id.action_sort_name_des;
				break;
			case 2:
				returnId = R.id.action_sort_date_asc;
				break;
			case 3:
				returnId = R.id.action_sort_date_des;
				break;
			case 4:
				returnId = R.id.action_sort_size_asc;
				break;
			case 5:
				returnId = R.id.action_sort_size_des;
				break;
		}
		return returnId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each sort item passes the same index that findSortId maps back to it, which keeps the
		// preference and the checked item consistent.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_reload_apps:
				if (mGetInstalledApps == null) {
					mShowActionbarLoad = true;
					mGetInstalledApps = new GetInstalledApps();
					mGetInstalledApps.execute();
				}
				break;
			case R.id.action_sort:
				showSortDialog();
				break;
			case R.id.action_sort_name_asc:
				setSortMethod(0);
				break;
			case R.id.action_sort_name_des:
				setSortMethod(1);
				break;
			case R.id.action_sort_date_asc:
				setSortMethod(2);
				break;
			case R.id.action_sort_date_des:
				setSortMethod(3);
				break;
			case R.id.action_sort_size_asc:
				setSortMethod(4);
				break;
			case R.id.action_sort_size_des:
				setSortMethod(5);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The mode is stored as a string because every reader uses getString; invalidateOptionsMenu()
	 * then moves the check mark to the new item.
	 */
	public void setSortMethod(int i) {
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		pref.putString("app_sort", "" + i);
		pref.commit();
		invalidateOptionsMenu();
		if (mGetInstalledApps == null)
			refresh();
	}

	@Override
	public boolean onClose() {
		if (mGetInstalledApps == null) {
			mSearchQuery = null;
			refresh();
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Ad and Play services handling is delegated to the application class; mAdView is
		// null-checked before each call.
		if (mAdView != null) {
			HeadphoneConnect.resumeAd(mAdView);
		}
		HeadphoneConnect.checkPlayServices(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			HeadphoneConnect.pauseAd(mAdView);
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// The result is always OK, so the caller is notified whenever the user leaves, not only
		// after a change. It is set before finishing, which hands it on.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			HeadphoneConnect.endAd(mAdView);
		}
		super.onDestroy();
	}

	/**
	 * Scans installed packages off the main thread and shows progress; onPostExecute hands the
	 * result to refresh(), which ends the loading state.
	 */
	private class GetInstalledApps extends AsyncTask<Void, String, ArrayList<AppInfo>> {

		@Override
		protected void onPreExecute() {
			mLoadingText.setText(R.string.loading_app_list);
			mErrorLayout.setVisibility(View.GONE);
			mSelectLayout.setVisibility(View.GONE);
			mProgressLayout.setVisibility(View.VISIBLE);
			if (mReloadApps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mReloadApps.setActionView(R.layout.refresh_action_view);
			}
			// The pull-to-refresh bar is shown only for user-started scans, not for the first
			// load.
			if (mShowActionbarLoad)
				mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		protected ArrayList<AppInfo> doInBackground(Void... arg0) {

			// The shared database handle is opened for the scan and closed at the end; execute()
			// runs AsyncTasks one at a time on API 11 and later, so these open and close pairs do
			// not overlap with those of AddApp or DeleteApp there.
			if (!mAppDatabase.isOpen())
				mAppDatabase.open();

			ArrayList<AppInfo> apps = new ArrayList<>();
			DateFormat datef = android.text.format.DateFormat.getDateFormat(SelectAppsFragmentActivity.this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectAppsFragmentActivity.this);

			PackageManager pm = getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);

			for (int i = 0; i < packs.size(); i++) {
				PackageInfo p = packs.get(i);
				// Only packages with a launcher intent are listed; services and libraries without
				// one are skipped.
				if (pm.getLaunchIntentForPackage(p.packageName) != null) {
					String name = p.applicationInfo.loadLabel(getPackageManager()).toString();
					publishProgress(new String[] { name });
					AppInfo newInfo = new AppInfo();
					newInfo.appname = name;
					newInfo.pname = p.packageName;
					// An app counts as system when its APK path contains "/system".
					newInfo.isSystem = (p.applicationInfo.sourceDir.contains("/system"));

					// An icon that is no bitmap, such as an adaptive or vector icon, is drawn into one
					Drawable appIcon = p.applicationInfo.loadIcon(getPackageManager());
					if (appIcon instanceof BitmapDrawable) {
						newInfo.icon = (BitmapDrawable) appIcon;
					} else {
						// Math.max(1, …) guards against drawables that report -1 for no intrinsic
						// size, since a bitmap needs a positive width and height.
						Bitmap bitmap = Bitmap.createBitmap(Math.max(1, appIcon.getIntrinsicWidth()), Math.max(1, appIcon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						appIcon.draw(canvas);
						newInfo.icon = new BitmapDrawable(getResources(), bitmap);
					}

					// The time in milliseconds is kept for date sorting, and the locale's short
					// date format gives the shown text.
					long time = getInstallTime(pm, newInfo.pname).getTime();
					newInfo.date = datef.format(time);
					newInfo.time = time;

					newInfo.sort = Integer.parseInt(prefs.getString("app_sort", "0"));
					// The size is the APK file's length in bytes, formatted for display (for
					// example "1.23 MB"); data and cache are not included.
					newInfo.size = new File(p.applicationInfo.sourceDir).length();
					newInfo.sizeString = Formatter.formatFileSize(SelectAppsFragmentActivity.this, newInfo.size);
					newInfo.isMain = false;
					// The tick shows whether the database already lists this app under mType.
					newInfo.checked = mAppDatabase.contains(newInfo, mType);
					apps.add(newInfo);
				}
			}

			mAppDatabase.close();
			return apps;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
			// The two lists are separate ArrayLists that share the same AppInfo objects.
			if (result != null) {
				mAppList = (ArrayList) result.clone();
				mBackupAppList = (ArrayList) mAppList.clone();
			} else {
				mAppList = null;
				mBackupAppList = null;
			}
			refresh();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows each app name as it is scanned, so the loading text changes once per listed
			// app.
			mLoadingText.setText("Loading " + values[0] + " ...");
		}

	}

	/**
	 * The dialog preselects the saved mode; a choice is written to "app_sort" and redrawn unless a
	 * scan is pending, whose final refresh() applies it.
	 */
	public void showSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items;
		String title;
		items = getResources().getStringArray(R.array.pref_app_sort_list_titles);
		title = getString(R.string.app_sort);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("app_sort", "0")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(SelectAppsFragmentActivity.this).edit();
						pref.putString("app_sort", "" + item);
						pref.commit();
						if (mGetInstalledApps == null)
							refresh();
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mSearchQuery = newText;
		if (mGetInstalledApps == null)
			refresh();
		return true;
	}

	/**
	 * Adds one app to the database under mType on a background thread; success and failure lead to
	 * the same outcome.
	 */
	private class AddApp extends AsyncTask<AppInfo, Integer, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(AppInfo... appInfo) {
			if (!mAppDatabase.isOpen()) {
				mAppDatabase.open();
			}
			boolean result = mAppDatabase.addApp(appInfo[0], mType);
			mAppDatabase.close();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null) {
				if (result) {
					// Success
				} else {
					// Fail
				}
			}
		}
	};

	/**
	 * Removes one app from the database under mType on a background thread; the result is not
	 * acted on.
	 */
	private class DeleteApp extends AsyncTask<AppInfo, Integer, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(AppInfo... appInfo) {
			if (!mAppDatabase.isOpen()) {
				mAppDatabase.open();
			}
			boolean result = mAppDatabase.deleteApp(appInfo[0], mType);

			mAppDatabase.close();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null) {
				if (result) {
					// Success
				} else {
					// Fail
				}
			}
		}
	};

	@SuppressLint("InflateParams") 
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<AppInfo> mAdapterApps;

		public EfficientAdapter(Context _context) {
			mInflater = LayoutInflater.from(_context);
			mContext = _context;
			mAdapterApps = new ArrayList<AppInfo>();
		}

		public void setApps(ArrayList<AppInfo> apps) {
			mAdapterApps = (ArrayList) apps.clone();
		}

		public int getCount() {
			return mAdapterApps == null ? 0 : mAdapterApps.size();
		}

		/**
		 * Returns the position, not the AppInfo; the click handler reads the app from mAppList
		 * instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflated rows keep their child views in a ViewHolder tag; every field is rebound
			// below, so a recycled row never shows another app's data.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.app_list_item, null);

				holder = new ViewHolder();

				holder.appPackage = (TextView) convertView.findViewById(R.id.app_package);
				holder.appName = (TextView) convertView.findViewById(R.id.app_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.appDate = (TextView) convertView.findViewById(R.id.app_date);
				holder.check = (CheckBox) convertView.findViewById(R.id.checked);
				holder.appSize = (TextView) convertView.findViewById(R.id.app_size);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.appPackage.setText(mAdapterApps.get(position).pname);
			holder.appName.setText(mAdapterApps.get(position).appname);
			// The icon is set as the ImageView's background, not its image content.
			holder.icon.setBackgroundDrawable((mAdapterApps.get(position).icon));
			holder.appDate.setText(mAdapterApps.get(position).date);
			holder.check.setChecked(mAdapterApps.get(position).checked);
			holder.appSize.setText(mAdapterApps.get(position).sizeString);

			return convertView;
		}

		class ViewHolder {
			TextView appPackage;
			TextView appName;
			public ImageView icon;
			TextView appDate;
			TextView appSize;
			public CheckBox check;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		if (mGetInstalledApps == null) {
			mShowActionbarLoad = true;
			mGetInstalledApps = new GetInstalledApps();
			mGetInstalledApps.execute();
		}

	}
}
