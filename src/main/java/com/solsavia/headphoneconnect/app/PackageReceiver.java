/*
 * Turns package install, update and removal broadcasts into a single event code plus package name
 * and starts PackageService with them.
 */
package com.solsavia.headphoneconnect.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PackageReceiver extends BroadcastReceiver {

	public static final String TAG = PackageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Without a data URI there is no package name to report.
		if(intent.getData() == null) {
			return;
		}

		Intent packageIntent;
		Bundle receiverExtras;
		String packageName;
		String action;
		// Stays -1 for any other action, and PackageService rejects -1 as an extras error.
		int broadcastEvent = -1;
		String intentString = intent.getDataString();

		receiverExtras = intent.getExtras();
		// The data string has the form package:name, so everything after the first colon is the
		// name, e.g. "com.example.app" from "package:com.example.app".
		packageName = intentString.substring(intentString.indexOf(":")+1, intentString.length());
		action = intent.getAction();

		if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// An update of an installed package comes with the android.intent.extra.REPLACING extra
			if(receiverExtras != null && receiverExtras.getBoolean(Intent.EXTRA_REPLACING, false)) {
				broadcastEvent = PackageService.BROADCAST_EVENT_VALUE_REPLACE;
			} else {
				broadcastEvent = PackageService.BROADCAST_EVENT_VALUE_ADDED;
			}
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// A removal that is part of an update is handled by the PACKAGE_ADDED case
			if(receiverExtras != null && receiverExtras.getBoolean(Intent.EXTRA_REPLACING, false)) {
				return;
			} else {
				broadcastEvent = PackageService.BROADCAST_EVENT_VALUE_REMOVED;
			}
		}

		packageIntent = new Intent(context, PackageService.class);
		packageIntent.putExtra(PackageService.BROADCAST_EVENT_EXTRA, broadcastEvent);
		packageIntent.putExtra(PackageService.BROADCAST_EXTRA_PACKAGE_NAME, packageName);
		context.startService(packageIntent);

	}


}
