package com.solsavia.headphoneconnect;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;

import com.solsavia.headphoneconnect.headphone.event.HeadphoneEventService;

/**
 * Starts the connect or disconnect event when headphones are plugged in or unplugged. A Bluetooth
 * audio device and a USB audio or video device can stand in for them. Registered at run time by
 * headphone.HeadphoneService; settings come from the "prefs" file.
 */
public class HeadphoneReceiver extends BroadcastReceiver {
	
	private SharedPreferences prefs;

	private final String TAG = HeadphoneReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		//load shared pref for main app
		prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		// Only the final connected and disconnected states act. The connecting and disconnecting
		// states, and a missing extra (-1), are ignored.
		if(intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
	         BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	         if(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
	            onBluetoothConnect(context, device);
	        } else if(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED) {
	            onBluetoothDisconnect(context, device);
	         }
		}
		if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) && isUsbAudioVideo(intent)) {
			onConnect(context);
		}
		if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED) && isUsbAudioVideo(intent)) {
			onDisconnect(context);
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
		if(prefs.getBoolean("pref_connect", false)){
			startEvent(context, 0, "connect");
		}
	}
	
	public void onDisconnect(final Context context){
		if(prefs.getBoolean("pref_disconnect", false)){
			startEvent(context, 1, "disconnect");
		}
	}
	
	/**
	 * Starts the event with the extras the settings menus send, after its delay. With
	 * pref_*_screen_off false, the event runs only while the screen is on.
	 */
	public void startEvent(Context context, int action, String table){
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if(!prefs.getBoolean("pref_" + table + "_screen_off", true) && !power.isScreenOn()){
			return;
		}
		Intent i = new Intent(context, HeadphoneEventService.class);
		i.putExtra("action", action);
		i.putExtra("table", table);
		i.putExtra("blacklist_table", table + "_blacklist");
		i.putExtra("tag", TAG);
		i.putExtra("delay", true);
		context.startService(i);
	}
	
	public void onBluetoothConnect(Context context, BluetoothDevice device){
		if(prefs.getBoolean("pref_connect_bluetooth", false)
				&& (!isCarKit(device) || prefs.getBoolean("pref_connect_bluetooth_automobile", false))){
			//Call onConnect Intent
			onConnect(context);
		}
	}
	
	public void onBluetoothDisconnect(Context context, BluetoothDevice device){
		if(prefs.getBoolean("pref_disconnect_bluetooth", false)
				&& (!isCarKit(device) || prefs.getBoolean("pref_disconnect_bluetooth_automobile", false))){
			 //Call onDisconnect Intent
			onDisconnect(context);
		}
	}
	
	/** Car kits act only when the event's automobile setting is on. */
	public boolean isCarKit(BluetoothDevice device){
		BluetoothClass bluetoothClass = device == null ? null : device.getBluetoothClass();
		return bluetoothClass != null && bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO;
	}
	
	/** A USB device acts when it has an audio (pref_connect_usb_audio) or video (pref_connect_usb_video) interface. */
	public boolean isUsbAudioVideo(Intent intent){
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		for(int i = 0; device != null && i < device.getInterfaceCount(); i++){
			int usbClass = device.getInterface(i).getInterfaceClass();
			if((usbClass == UsbConstants.USB_CLASS_AUDIO && prefs.getBoolean("pref_connect_usb_audio", true))
					|| (usbClass == UsbConstants.USB_CLASS_VIDEO && prefs.getBoolean("pref_connect_usb_video", false))){
				return true;
			}
		}
		return false;
	}
}
