/*
 * Shared Robolectric helpers for the app tests. install fakes apps in the shadow package manager,
 * and openPicker builds the picker and waits for its first background load. idle advances the main
 * looper, and runServices plays out the chain of intent services the code under test starts, with
 * the broadcasts between them.
 */
package com.solsavia.headphoneconnect.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.solsavia.headphoneconnect.app.select.AppSelectActivity;
import com.solsavia.headphoneconnect.app.select.AppSelectFragment;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.Idle;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helpers: fake installed apps, the picker, and a run of the services the app starts */
public class Apps {

    public static void install(String name, String packageName, boolean system, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        // The system flag changes only the source directory path; every other field is the same
        // for both kinds of install.
        info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + packageName + ".apk";
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        // Without this the package is installed but has no MAIN/LAUNCHER activity. AppSelectTest
        // installs Helper this way and expects it to stay out of the picker.
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The shadow attaches intent filters only to activities it already knows, so the
            // activity is added first.
            packageManager.addActivityIfNotPresent(main);
            packageManager.addIntentFilterForActivity(main, filter);
        }
    }

    /** Opens the picker for a list, as the add button does, once its first load is done */
    public static AppSelectActivity openPicker(String table) throws Exception {
        AppSelectActivity picker = Robolectric.buildActivity(AppSelectActivity.class, new Intent().putExtra("table", table)).setup().get();
        final TaskFragment load = (TaskFragment) picker.getFragmentManager().findFragmentByTag(AppSelectFragment.TASK_TAG);
        Idle.until(() -> !load.isRunning());
        idle();
        return picker;
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of fake clock time, such as posted
        // broadcasts and UI updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs each started service in turn, as the system would, with the broadcasts it sends */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        idle();
        Intent intent;
        // The queue is polled again after each run, so services started by a service are run too,
        // until none is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            idle();
        }
    }
}
