/*
 * Covers HeadphoneService and the events its receivers start. The fragment switch must store
 * pref_connect and start or stop the service. Creating the service must post a foreground
 * notification. A headset plug, an A2DP connection or an attached USB audio device must each start
 * a HeadphoneEventService. runEvent runs that service by hand and returns the activity it started,
 * either the AppEventActivity dialog or a package's launcher activity. The lists and the "prefs"
 * settings persist in the shared application for the length of a test, and addApp is also used by
 * HeadphoneEventServiceTest.
 */
package com.solsavia.headphoneconnect.headphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.app.AppItem;
import com.solsavia.headphoneconnect.app.event.AppEventActivity;
import com.solsavia.headphoneconnect.database.Database;
import com.solsavia.headphoneconnect.headphone.event.HeadphoneEventService;
import com.solsavia.headphoneconnect.main.Idle;
import com.solsavia.headphoneconnect.main.MainActivity;
import com.solsavia.headphoneconnect.main.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = application.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    /** Stores an app in a list and gives it a launcher activity. */
    public static void addApp(String table, String pname) {
        // Opens the app's own database if needed, so this can be called before any activity or
        // service has opened it.
        Database database = ((MainApplication) RuntimeEnvironment.getApplication()).getDatabase();
        if (!database.isOpen()) database.open();
        AppItem item = new AppItem();
        item.setAppName(pname);
        item.setPackagename(pname);
        // The new app's index is the current row count, so apps land in call order; a second call
        // for "connect" gets index 1.
        item.setIndex(database.getAllApps(table).size());
        database.addApp(item, table);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pname;
        info.activityInfo.name = pname + ".Main";
        // Registers a launcher activity for the package, so a launch intent can be resolved for it
        // and the started activity carries this package name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pname), info);
    }

    /** Runs the event service the receiver started, if any; returns the activity it started. */
    private Intent runEvent() {
        Intent event = shadowOf(application).getNextStartedService();
        // Null here means the receiver started nothing, for example when the screen-off setting
        // blocks the event, and callers assert on that null.
        if (event == null) return null;
        assertEquals(HeadphoneEventService.class.getName(), event.getComponent().getClassName());
        Robolectric.buildIntentService(HeadphoneEventService.class, event).create().handleIntent();
        // This is null when the event service started no activity.
        return shadowOf(application).getNextStartedActivity();
    }

    private Intent plug(int state) throws Exception {
        // For ACTION_HEADSET_PLUG, "state" 1 means plugged and 0 means unplugged.
        application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // The condition is true at once, so the wait loop never runs; only the final idle of the
        // main looper happens, which delivers the broadcast to the registered receivers.
        Idle.until(() -> true);
        return runEvent();
    }

    @Test
    public void switchStartsAndStopsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadphoneFragment fragment = (HeadphoneFragment) activity.getFragmentManager().findFragmentByTag("headphone");
        // Services started while the activity was set up are cleared, so the next started service
        // is the one the switch caused.
        shadowOf(application).clearStartedServices();

        fragment.onSwitchCheckChanged(true);
        assertTrue(prefs.getBoolean("pref_connect", false));
        assertEquals(HeadphoneService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        fragment.onSwitchCheckChanged(false);
        assertEquals(HeadphoneService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void plugShowsTheDialogAndTapLaunchesUnplugRunsDisconnect() throws Exception {
        prefs.edit().putBoolean("pref_connect", true).putBoolean("pref_disconnect", true).commit();
        addApp("connect", "org.music");
        addApp("connect", "org.radio");
        addApp("disconnect", "org.notes");
        // The service is only created, not started; the foreground notification is expected from
        // creation alone.
        HeadphoneService service = Robolectric.buildService(HeadphoneService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // With two apps in "connect", the event asks through the dialog instead of launching an
        // app.
        Intent dialog = plug(1);
        assertEquals(AppEventActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("connect", dialog.getStringExtra("table"));

        AppEventActivity activity = Robolectric.buildActivity(AppEventActivity.class, dialog).setup().get();
        final RecyclerView[] recycler = new RecyclerView[1];
        // The dialog's list fills asynchronously; the one-element array lets the lambda hand the
        // recycler it found back to the test.
        Idle.until(() -> {
            android.app.DialogFragment shown = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(AppEventActivity.TAG);
            recycler[0] = shown.getDialog().findViewById(R.id.app_dialog_recycler);
            return recycler[0].getChildCount() == 2;
        });
        // Row 0 is org.music because addApp gave it index 0.
        recycler[0].getChildAt(0).performClick();
        assertEquals("org.music", shadowOf(application).getNextStartedActivity().getComponent().getPackageName());

        // the disconnect list holds one app, launched without a dialog
        assertEquals("org.notes", plug(0).getComponent().getPackageName());

        // with the screen off, only events whose screen-off setting is on run
        prefs.edit().putBoolean("pref_disconnect_screen_off", false).commit();
        // Besides the setting, the PowerManager is made non-interactive, so the event must be
        // suppressed and plug returns null.
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertNull(plug(0));
    }

    @Test
    public void bluetoothAudioDeviceTriggersUnlessACarKitIsExcluded() throws Exception {
        prefs.edit().putBoolean("pref_connect", true).putBoolean("pref_connect_bluetooth", true).commit();
        addApp("connect", "org.music");
        Robolectric.buildService(HeadphoneService.class).create();
        // The device starts with no Bluetooth class set, and that connection is expected to start
        // the connect event.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);

        application.sendBroadcast(connected);
        Idle.until(() -> true);
        assertEquals("org.music", runEvent().getComponent().getPackageName());

        // BluetoothClass is built through its int constructor by reflection and given the car
        // audio device class; the same broadcast must then start nothing.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)));
        application.sendBroadcast(connected);
        Idle.until(() -> true);
        // This reads the service queue directly rather than through runEvent, so the test checks
        // that no event service was started at all.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void usbAudioDeviceTriggersTheConnectEvent() throws Exception {
        prefs.edit().putBoolean("pref_connect", true).commit();
        addApp("connect", "org.music");
        Robolectric.buildService(HeadphoneService.class).create();
        // The device has a single configuration with a single interface of USB_CLASS_AUDIO, which
        // is the part the attach broadcast is expected to react to.
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "i", UsbConstants.USB_CLASS_AUDIO, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false)
                .build((IUsbSerialReader) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null));

        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Idle.until(() -> true);
        assertEquals("org.music", runEvent().getComponent().getPackageName());
    }
}
