/*
 * Starts HeadphoneService when the broadcast arrives, but only if "pref_start_on_boot" is set and
 * at least one of "pref_connect" or "pref_disconnect" is set in the private "prefs" file. Every
 * flag defaults to false, so if nothing has been saved, nothing starts.
 */
package com.solsavia.headphoneconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solsavia.headphoneconnect.headphone.HeadphoneService;

public class BootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context _context, Intent _intent)
	{
		SharedPreferences sharedPref = _context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// The service is needed if either the connect or the disconnect switch is on.
		boolean disconnectEnabled = sharedPref.getBoolean("pref_disconnect", false);
		if (sharedPref.getBoolean("pref_start_on_boot", false)
				&& (sharedPref.getBoolean("pref_connect", false) || disconnectEnabled))
		{
			Intent serviceIntent = new Intent(_context, HeadphoneService.class);
			_context.startService(serviceIntent);
		}
	}
}
