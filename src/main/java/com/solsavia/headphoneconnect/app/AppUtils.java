/*
 * Static helpers that turn installed packages into AppItem records and keep in-memory AppItem
 * lists in step. getInstalledAppInfo reads the label, package name, APK size, install time,
 * version and system flag. It takes the install time from the package manager and falls back to
 * the APK file's modification time. List helpers add, replace and remove items by AppItem
 * equality, and icon helpers build bitmaps, returning null when they cannot.
 */
package com.solsavia.headphoneconnect.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import com.solsavia.headphoneconnect.main.MainLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AppUtils {

	public static final String TAG = AppUtils.class.getSimpleName();

	/**
	 * Prepares an AppItem as ArrayList, to be transferred to the AppTransaction
	 * @param appItem The AppItem. Can not be null
	 * @return The ArrayList containing the AppItem
	 */
	public static ArrayList<AppItem> getItemAsArrayList(AppItem appItem) {
		ArrayList<AppItem> appList = new ArrayList<>();
		appList.add(appItem);
		return appList;
	}

	/**
	 * Returns the keywords recommended for the given table
	 */
	public static ArrayList<String> getRecommendedKeyWords(String table) {
		ArrayList<String> keyWords = new ArrayList<>();
		// Since "connect" falls through, it gets its eight media words plus "launcher", nine in
		// all; "disconnect" gets only "launcher", and blacklist or unknown tables get an empty
		// list.
		switch (table) {
			case "connect":
				keyWords.add("music");
				keyWords.add("video");
				keyWords.add("pandora");
				keyWords.add("audio");
				keyWords.add("spotify");
				keyWords.add("youtube");
				keyWords.add("media");
				keyWords.add("headphones");
				// falls through
			case "disconnect":
				keyWords.add("launcher");
				break;
			case "connect_blacklist":
			case "disconnect_blacklist":
			default:
				break;
		}
		return keyWords;
	}

	/**
	 * Loads the launcher icon of the given package as a bitmap
	 */
	public static Bitmap getLauncherFromPackageManager(Context context, PackageManager packageManager, String packageName) {
		Bitmap bitmap = null;
		try {
			Drawable applicationIcon = packageManager.getApplicationIcon(packageName);
			// Only bitmap and adaptive icons are converted; any other drawable gives null, as does
			// an unknown package once its exception is logged.
			if (applicationIcon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) applicationIcon).getBitmap();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && applicationIcon instanceof AdaptiveIconDrawable) {
				// Adaptive icons are drawn as background and foreground layers into a new bitmap
				Drawable[] layers = {((AdaptiveIconDrawable) applicationIcon).getBackground(),
						((AdaptiveIconDrawable) applicationIcon).getForeground()};
				LayerDrawable layerDrawable = new LayerDrawable(layers);
				bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// Bounds start empty, so without this call draw would paint nothing; here the
				// layers cover the whole bitmap.
				layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				layerDrawable.draw(canvas);
			} else {
				bitmap = null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			MainLog.logException(context, TAG, e);
		}
		return bitmap;
	}

	public static Bitmap getBitmapFromByteArray(byte[] bytes) {
		Bitmap bitmap = null;
		try {
			// A null array throws here and is caught, so it also yields null.
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			// Returns null if the bytes can not be decoded
		}
		return bitmap;
	}

	public static AppItem getInstalledAppInfo(Context context, SharedPreferences prefs, PackageManager packageManager,
			String packageName) {
		AppItem appItem;
		try {
			appItem = getInstalledAppInfo(context, prefs, packageManager, packageManager.getPackageInfo(packageName, 0));
		} catch (Exception e) {
			MainLog.logException(context, TAG, e);
			appItem = null;
		}
		return appItem;
	}

	public static Date getInstallTime(PackageManager packageManager, ApplicationInfo applicationInfo) {
		// Both lookups always run because arguments are evaluated first, but the package manager's
		// first install time wins whenever it is available.
		return firstNonNull(installTimeFromPackageManager(packageManager, applicationInfo), apkUpdateTime(applicationInfo));
	}

	public static Date installTimeFromPackageManager(PackageManager packageManager, ApplicationInfo applicationInfo) {
		Date installDate = null;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
			// The field is read by reflection, so its absence surfaces as a caught exception.
			long installTime = PackageInfo.class.getField("firstInstallTime").getLong(packageInfo);
			installDate = new Date(installTime);
		} catch (Exception e) {
			// Returns null if the install time is not available
		}
		return installDate;
	}

	public static Date apkUpdateTime(ApplicationInfo applicationInfo) {
		File apkFile = new File(applicationInfo.sourceDir);
		// A missing APK gives null rather than the zero time that lastModified reports for it.
		return apkFile.exists() ? new Date(apkFile.lastModified()) : null;
	}

	public static Date firstNonNull(Date... dates) {
		for (Date date : dates) {
			if (date != null) {
				return date;
			}
		}
		return null;
	}

	public static void addItemsToList(ArrayList<AppItem> items, ArrayList<AppItem> addItems) {
		items.addAll(addItems);
		// Re-sorting with AppItem's natural order means added items need not arrive sorted or at
		// any particular position.
		Collections.sort(items);
	}

	/**
	 * Replaces the items that are already in the list with their updated versions
	 */
	public static void updateItems(ArrayList<AppItem> items, ArrayList<AppItem> updateItems) {
		for (int i = 0; i < updateItems.size(); i++) {
			// indexOf matches by AppItem.equals; a match is replaced in place so list order is
			// kept, and updates with no match are ignored.
			int index = items.indexOf(updateItems.get(i));
			if (index != -1) {
				items.remove(index);
				items.add(index, updateItems.get(i));
			}
		}
	}

	public static void removeItemsFromList(ArrayList<AppItem> items, ArrayList<AppItem> removeItems) {
		// removeAll drops every item equal to any in removeItems, not just the first occurrence.
		items.removeAll(removeItems);
	}

	public static AppItem getInstalledAppInfo(Context context, SharedPreferences prefs, PackageManager packageManager,
			PackageInfo packageInfo) {
		AppItem appItem;
		try {
			appItem = new AppItem();
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			appItem.setAppName(applicationInfo.loadLabel(packageManager).toString());
			appItem.setPackagename(applicationInfo.packageName);
			appItem.setSize(new File(applicationInfo.sourceDir).length());
			// If neither install time source yields a date, getTime throws on null and the catch
			// returns null for the whole item.
			appItem.setTime(getInstallTime(packageManager, applicationInfo).getTime());
			appItem.setVersionCode(packageInfo.versionCode);
			if (packageInfo.versionName != null) {
				appItem.setVersionName(packageInfo.versionName.trim());
			}
			// A source path such as /system/app/Example.apk marks a system app, while one under
			// /data/app does not.
			appItem.setSystem(applicationInfo.sourceDir.contains("/system"));
		} catch (Exception e) {
			MainLog.logException(context, TAG, e);
			appItem = null;
		}
		return appItem;
	}

}
