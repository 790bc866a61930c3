package com.solsavia.headphoneconnect;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;

import com.solsavia.headphoneconnect.data.AppInfo;
import com.solsavia.headphoneconnect.data.DatabaseHandler;

import java.util.ArrayList;

/**
 * Opens the app chooser dialog when headphones are plugged in or unplugged. Bluetooth adapter on
 * and off can stand in for connect and disconnect. Settings come from the named "mainsharedpref"
 * file, not the default preferences.
 */
public class HeadphoneReceiver extends BroadcastReceiver {
	
	private SharedPreferences prefs;

	private final String TAG = HeadphoneReceiver.class.getSimpleName();
	
	private ActivityManager mActivityManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		//load shared pref for main app
		prefs = context.getSharedPreferences("com.solsavia.headphoneconnect.mainsharedpref",Context.MODE_PRIVATE);
		
		// Only the final STATE_ON and STATE_OFF values act. The turning-on and turning-off states,
		// and a missing extra (-1), are ignored.
		if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	         if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
	            onBluetoothConnect(context);
	        } else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
	            onBluetoothDisconnect(context);
	         }
		}
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
		  //We do not want initial sticky broadcast
			if(!isInitialStickyBroadcast()){
				// Per the platform extra, 0 means unplugged and 1 means plugged. Any other value
				// is ignored.
				switch (intent.getIntExtra("state", -1)){
				case 0:
					onDisconnect(context);
					break;
				case 1:
					onConnect(context);
					break;
				default:
					break;
				}
			}
		}
	}
	
	public void onConnect(final Context context){
		//saves pre volume level
		AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// The music volume is saved on every connect, even when the connect feature is
			// switched off.
			context.getSharedPreferences("com.solsavia.headphoneconnect.mainsharedpref",Context.MODE_PRIVATE).edit()
			.putInt("connect_volume_last_level", audio.getStreamVolume(AudioManager.STREAM_MUSIC)).commit();
		// If the blacklist is on and the foreground app is listed, the method returns before any
		// dialog is scheduled. A null package name skips the check, so the dialog still shows.
		if(prefs.getBoolean("connect", false)){
			//If blacklist is turned on
			if(prefs.getBoolean("connect_blacklist", false)){
				//get database object
				DatabaseHandler appDatabase = new DatabaseHandler(context);
				appDatabase.open();
				//get current package name
				String packageName = getCurrentForgroundPackageName(context);
				//Check to ensure that ForegroundPackage is not null
				if(packageName != null){
					ArrayList<AppInfo> blackList = appDatabase.getAllApps(HeadphoneConnect.BLACKLIST_CONNECT);
					for(int i = 0; i < blackList.size(); i++){
						if(blackList.get(i).pname.equals(packageName)){
							return;
						}
					}
				}
			}
			//if not in blacklist start dialog
			Handler handler = new Handler(); 
		    // The delay setting is in seconds, converted to milliseconds: a setting of 3 becomes
		    // 3000 ms. The Handler posts to the looper of the thread running onReceive.
		    handler.postDelayed(new Runnable() { 
		         public void run() {
					Intent i = new Intent(context.getApplicationContext(), ShowAppDialog.class);
					i.putExtra("com.solsavia.headphoneconnect.ShowAppDialog.APPS", HeadphoneConnect.CONNECT);
					// NEW_TASK is required because the activity is started from a non-Activity
					// context.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					context.startActivity(i);
		         } 
		    }, prefs.getInt("connect_delay", 0) * 1000); 
		}
	}
	
	public void onDisconnect(final Context context){
		if(prefs.getBoolean("disconnect", false)){
			//If blacklist is turned on
			if(prefs.getBoolean("disconnect_blacklist", false)){
				//get database object
				DatabaseHandler appDatabase = new DatabaseHandler(context);
				appDatabase.open();
				//get current package name
				String packageName = getCurrentForgroundPackageName(context);
				//Check to ensure that ForegroundPackage is not null
				if(packageName != null){
					ArrayList<AppInfo> blackList = appDatabase.getAllApps(HeadphoneConnect.BLACKLIST_DISCONNECT);
					for(int i = 0; i < blackList.size(); i++){
						if(blackList.get(i).pname.equals(packageName)){
							return;
						}
					}
				}
			}
			//if not in blacklist start dialog
			Handler handler = new Handler(); 
		    // Mirrors onConnect, using the disconnect settings and blacklist. Unlike onConnect, no
		    // volume is saved here.
		    handler.postDelayed(new Runnable() { 
		         public void run() {
		        		Intent i = new Intent(context.getApplicationContext(), ShowAppDialog.class);
		        		i.putExtra("com.solsavia.headphoneconnect.ShowAppDialog.APPS", HeadphoneConnect.DISCONNECT);
		        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        		context.startActivity(i);
		         } 
		    }, prefs.getInt("disconnect_delay", 0) * 1000); 
		}
	}
	
	public void onBluetoothConnect(Context context){
		if(prefs.getBoolean("bluetooth_connected", false)){
			//Call onConnect Intent
			onConnect(context);
		}
	}
	
	public void onBluetoothDisconnect(Context context){
		if(prefs.getBoolean("bluetooth_disconnected", false)){
			 //Call onDisconnect Intent
			onDisconnect(context);
		}
	}
	
	public String getCurrentForgroundPackageName(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// get event source
	    ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
	    PackageManager pm = context.getPackageManager();
	    String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
	    String packageName = null;
	    // The package must resolve through PackageManager. If it is unknown, null is returned and
	    // callers then skip the blacklist check.
	    try {
	        PackageInfo foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName,0);
	        packageName=foregroundAppPackageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			//Unknown package, no name returned
		}
	    return packageName;
	}
}
