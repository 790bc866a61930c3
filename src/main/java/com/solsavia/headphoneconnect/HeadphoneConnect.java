package com.solsavia.headphoneconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.solsavia.headphoneconnect.data.DatabaseHandler;
import com.solsavia.headphoneconnect.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.headphoneconnect.settings.DatePreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Application object for the app. Static helpers below cast getApplicationContext() to this class,
 * so the manifest must name it, or a subclass of it, as the application. The static flags are
 * shared across the process and read by those helpers.
 */
public class HeadphoneConnect extends Application {
	
	private DatabaseHandler mAppDB;
	public static boolean DEBUG_LOGGING = true;
	
	public static boolean IS_AD_BLOCK_ENABLED = false;
	public static boolean ANALYTIC_LOGGING = true;
	
	/**
	 * Mode codes. They are passed to ShowAppDialog as the APPS extra and to
	 * DatabaseHandler.getAllApps to pick which list of packages to load.
	 */
	public final static int CONNECT = 0;
	public final static int DISCONNECT = 1;
	public final static int BLACKLIST_CONNECT = 2;
	public final static int BLACKLIST_DISCONNECT = 3;
	public final static int CONNECT_SETTINGS = 4;
	
	private static final String TAG = HeadphoneConnect.class.getSimpleName();
	/**
	 * Request code for the Play Services error dialog. The activity that called checkPlayServices
	 * gets it back in onActivityResult.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>(); 

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per process. getAppDatabase() hands out this same instance.
		mAppDB=new DatabaseHandler(this);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG_LOGGING = settings.getBoolean("debug", false);
		ANALYTIC_LOGGING = settings.getBoolean("analytics", true);
		// This runs after the two settings reads above, so its logging and analytics calls follow
		// the user's saved preferences.
		IS_AD_BLOCK_ENABLED = isAdBlockEnabled();
	}

	public DatabaseHandler getAppDatabase(){
		return mAppDB;
	}
	
	/**
	 * @return synchronized tracker for the current requested tracker
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		
		// Trackers are created lazily, once per name, then reused. The method is synchronized so
		// two threads asking for the same name at once don't both build one.
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if(trackerId == TrackerName.APP_TRACKER){
				t = analytics.newTracker("UA-XXXXXXXX-X");
			}else if(trackerId == TrackerName.GLOBAL_TRACKER){
				t = analytics.newTracker(R.xml.global_tracker);
			}else{
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	
	
	public enum TrackerName{
		APP_TRACKER,//Uniquely used by this app for app analytics
		GLOBAL_TRACKER,//Global analytics data
		ECOMMERCE_TRACKER//Transaction data
	}

	/**
	 * Registers screen
	 */
	public void setScreenView(String screenName) {
		// All send helpers do nothing while ANALYTIC_LOGGING is false, so callers never need to
		// check the flag themselves.
		if(ANALYTIC_LOGGING){
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName(screenName);
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	/**
	 * Sends local event data
	 */
	public void sendLocalAnalyticEvent(Map<String, String> event) {
		if(ANALYTIC_LOGGING){
			Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
			appTracker.send(event);
		}
	}
	
	/**
	 * Sends global event data
	 */
	public void sendGlobalAnalyticEvent(Map<String, String> event) {
		if(ANALYTIC_LOGGING){
			Tracker appTracker = getTracker(TrackerName.GLOBAL_TRACKER);
			appTracker.send(event);
		}
	}
	
	/**
	 * Sends ecommerce data
	 */
	public void sendECommerceEvent(Map<String, String> event) {
		if(ANALYTIC_LOGGING){
			Tracker appTracker = getTracker(TrackerName.ECOMMERCE_TRACKER);
			appTracker.send(event);
		}
	}
	
	/**
	 * Sends social data
	 */
	public void sendSocialAnalyticEvent(Map<String, String> event) {
		if(ANALYTIC_LOGGING){
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(event);
		}
	}
	
	/**
	 * Sends timing data
	 */
	public void sendTimingAnalyticEvent(Map<String, String> event) {
		if(ANALYTIC_LOGGING){
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(event);
		}
	}
	
	/**
	 * Sends exception data
	 */
	public void sendExceptionAnalyticEvent(Map<String, String> event) {
		if(ANALYTIC_LOGGING){
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(event);
		}
	}

	/**
	 * Reads the host file to see if we can find ad block information
	 * @return true if we are going to assume ad block if installed and enabled
	 */
	public boolean isAdBlockEnabled(){
		
		// The test is a case-sensitive substring match, line by line. The first matching line
		// stops the scan and returns true. A missing or unreadable file lands in the catch block
		// and counts as not blocked.
		try{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
			while ((line = in.readLine()) != null){
				// Both the global and the app tracker get the event, which matches the pattern of
				// every other event in this class.
				if(line.contains("admob") || line.contains("adsense")){
					in.close();
					if(DEBUG_LOGGING)
						Log.d(TAG, "Ad Block Enabled");
					//Google Analytics
					sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Ad Block Enabled")
							.setLabel("App Action")
							.build());
					sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Ad Block Enabled")
							.setLabel("App Action")
							.build());
					return true;
				}
			}
			in.close();
		}catch (Exception e) {
			if(DEBUG_LOGGING)
				Log.e(TAG, "",e);
			sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
					.setCategory("Application")
					.setAction("Unable To Read Host File")
					.setLabel("Error")
					.build());
			sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
					.setCategory("Application")
					.setAction("Unable To Read Host File")
					.setLabel("Error")
					.build());
		}
		
		return false;
	}
	
	/**
	 * Builds the footer of a support email. The seven leading blank lines leave room above the
	 * divider for the user's own text. The last line has no trailing newline.
	 */
	public String getDeviceInfoForSupportEmail(){
		StringBuilder message = new StringBuilder();
		message.append("\n");
		message.append("\n");
		message.append("\n");
		message.append("\n");
		message.append("\n");
		message.append("\n");
		message.append("\n");
		
		//BLOCK OFF
		message.append("======================");
		message.append("\n");		
		message.append("IsTablet: "+getResources().getBoolean(R.bool.isTablet) +"\n");
		// If the package lookup fails, the Version line is simply left out and the rest of the
		// report is still built.
		try {
			message.append("Version: "+getPackageManager().getPackageInfo(getPackageName(),0).versionName+"\n");
		} catch (PackageManager.NameNotFoundException e) {
			if(HeadphoneConnect.DEBUG_LOGGING)
				Log.e(TAG, "",e);			
		}
		message.append("OS Version: "+System.getProperty("os.version") +"\n");
		message.append("Device: "+Build.DEVICE +"\n");
		message.append("Model: "+Build.MODEL +"\n");
		message.append("Brand: "+Build.BRAND +"\n");
		message.append("Display: "+Build.DISPLAY +"\n");
		message.append("Hardware: "+Build.HARDWARE +"\n");
		message.append("Manufacturer: "+Build.MANUFACTURER +"\n");
		message.append("ID: "+Build.ID +"\n");
		message.append("Serial: "+Build.SERIAL +"\n");
		message.append("User: "+Build.USER +"\n");
		message.append("Host: "+Build.HOST +"\n");
		message.append("Product: "+Build.PRODUCT +"\n");
		message.append("Version Release: "+Build.VERSION.SDK_INT);
		//BLOCK OFF
		return message.toString();
	}

	/**
	 * Tells us if the network is available
	 * @return true if there is a connected network
	 */
	public static boolean isNetworkAvailable(Context c) {
		// A null active network, as with airplane mode or no connection, is treated the same as a
		// network that is not connected.
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		if(net != null && net.isConnected()) {
			//Google Analytics
			((HeadphoneConnect)c.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
					.setCategory("Application")
					.setAction("Network Check Offline")
					.setLabel("App Action")
					.build());
			((HeadphoneConnect)c.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
					.setCategory("Application")
					.setAction("Network Check Offline")
					.setLabel("App Action")
					.build());
			return true;
		}else{
			if(DEBUG_LOGGING)
				Log.d(TAG,"Network Check: Offline");
			return false;
		}
	}
	
	/**
	 * Adds an offline ad
	 */
	public static void addOfflineAd(AdView ad, final Context context){
		//Configure what is for offline ads
		if(context instanceof InAppMarketFragmentActivity){
			ad.setVisibility(View.GONE);
		}else{
			//Google Analytics
			((HeadphoneConnect)context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
					.setCategory("Application")
					.setAction("Offline Ad Request")
					.setLabel("App Action")
					.build());
			((HeadphoneConnect)context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
					.setCategory("Application")
					.setAction("Offline Ad Request")
					.setLabel("App Action")
					.build());
			//End Analytics
			if(DEBUG_LOGGING)
				Log.d(TAG, "Offline Ad Request");
			ad.setVisibility(View.VISIBLE);				
				
			LinearLayout offlineAd = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.offline_ad, null);
			offlineAd.setOnClickListener( new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					((HeadphoneConnect)context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Offline Ad Clicked")
							.setLabel("User Action")
							.build());
					((HeadphoneConnect)context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Offline Ad Clicked")
							.setLabel("User Action")
							.build());
					// Tapping the offline banner opens the purchase screen from the context that
					// owns the ad.
					context.startActivity(new Intent(context, InAppMarketFragmentActivity.class));	
				}
			});
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			LinearLayout.LayoutParams adlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ad.setLayoutParams(adlp);
			// The offline layout is added as a child inside the AdView, in place of the one an
			// earlier failure added. It fills the width and is centred.
			ad.removeView(ad.findViewWithTag(TAG));
			offlineAd.setTag(TAG);
			ad.addView(offlineAd,lp);
		}
	}
	
	/**
	 * Sets up the ad, its lifecycle and handles advertisement prefs for when the user is ad free or not.
	 * 
	 * @param ad AdView
	 */
	public static void initAds(final AdView ad, final Context context){
		// Three outcomes. Ad blocking detected or no network gives the offline banner. Purchased
		// with ads switched off hides the view. Otherwise a live ad is requested.
		if(!IS_AD_BLOCK_ENABLED && isNetworkAvailable(context)){
			final SharedPreferences market = InAppMarketFragmentActivity.getMarketPreference(context);
			boolean isAdFree = market.getBoolean("comp", false);
			final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			boolean adEnabled = preference.getBoolean("advertisement", true);
			// Hiding needs both the purchase flag "comp" and the user's advertisement setting
			// being off. Purchasing alone still shows ads until the user turns them off.
			if(isAdFree && !adEnabled){
				//Google Analytics
				((HeadphoneConnect)context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
						.setCategory("Application")
						.setAction("Ad Free Request")
						.setLabel("App Action")
						.build());
				((HeadphoneConnect)context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
						.setCategory("Application")
						.setAction("Ad Free Request")
						.setLabel("App Action")
						.build());
				if(DEBUG_LOGGING)
					Log.d(TAG, "Ad Free Request");
				//Ad free and ads turned off, so just hide
				ad.setVisibility(View.GONE);			
			}else{
			//Ads turned off without the ad free key: turn them back on
			if(!isAdFree && !adEnabled){
				//Google Analytics
				((HeadphoneConnect)context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
						.setCategory("Application")
						.setAction("Ad Request Without Key")
						.setLabel("App Action")
						.build());
				((HeadphoneConnect)context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
						.setCategory("Application")
						.setAction("Ad Request Without Key")
						.setLabel("App Action")
						.build());
				if(DEBUG_LOGGING)
					Log.d(TAG, "Ad Request Without Key");
				// Without a purchase the advertisement setting is forced back on, so the toggle
				// cannot remove ads for free. commit() writes synchronously before the ad request
				// is built.
				SharedPreferences.Editor preferenceEditor = preference.edit();
				preferenceEditor.putBoolean("advertisement", true);
				preferenceEditor.commit();
			}
			ad.setVisibility(View.VISIBLE);
			ad.setAdListener( new AdListener(){
				@Override
				public void onAdLoaded (){
					//Google Analytics
					((HeadphoneConnect)context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Ad Loaded")
							.setLabel("App Action")
							.build());
					((HeadphoneConnect)context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Ad Loaded")
							.setLabel("App Action")
							.build());
					if(DEBUG_LOGGING)
						Log.d(TAG, "Ad Loaded");					
				}
				@Override
				public void onAdFailedToLoad (int errorcode){
					//Google Analytics
					((HeadphoneConnect)context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Ad Failed To Load")
							.setLabel("Error")
							.build());
					((HeadphoneConnect)context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
							.setCategory("Application")
							.setAction("Ad Failed To Load")
							.setLabel("Error")
							.build());
					//End Analytics
					if(DEBUG_LOGGING)
						Log.d(TAG,"Error Cannot Load Ad");
					// On a load failure the same AdView falls back to the offline banner.
					addOfflineAd(ad, context);
				}
			});
			
			// Create an ad request.
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			
			// Start by adding test devices.
			adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			
			//True person can choose to use gender
			if(preference.getBoolean("use_advertisement_gender",false))
				adRequestBuilder.setGender(Integer.parseInt(preference.getString("advertisement_gender","0")));
			
			//True person can choose to use birthday/age
			if(preference.getBoolean("use_advertisement_birthday",false))
				adRequestBuilder.setBirthday(DatePreference.getDateFor(preference, "advertisement_birthday").getTime());
			
			// Initiate a generic request to load it with an ad.
			ad.loadAd(adRequestBuilder.build());
			}
		}else{
			addOfflineAd(ad, context);
		}
	}
	
	/**
	 * End lifecycle call
	 */
	public static void endAd(AdView ad){
		ad.destroy();
	}
	
	/**
	 * Pause lifecycle call
	 */
	public static void pauseAd(AdView ad){
		ad.pause();
	}
	
	/**
	 * Resume lifecycle call
	 */
	public static void resumeAd(AdView ad){
		ad.resume();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * the error is user recoverable, show the Play Services error dialog.
	 */
	public static boolean checkPlayServices(Activity activity) {
				
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Returns false for every non-success result, including when a recoverable dialog was
		// shown. Callers must not proceed until a later check succeeds.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				//Google Analytics
				((HeadphoneConnect)activity.getApplication()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder()
						.setCategory("Application")
						.setAction("Device Doe Not Support Google Play Service")
						.setLabel("Error")
						.build());
				((HeadphoneConnect)activity.getApplication()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
						.setCategory("Application")
						.setAction("Device Doe Not Support Google Play Service")
						.setLabel("Error")
						.build());
				//End Analytics
				if(DEBUG_LOGGING)
					Log.d(TAG, "This device does not support play services.");
			}
			return false;
		}
		return true;
	}

}
