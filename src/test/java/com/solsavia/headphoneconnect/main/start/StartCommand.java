package com.solsavia.headphoneconnect.main.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): plays the device's part, with the Play Store's billing service from
 * stubs/, launches the app as a launcher does, lets the activities it starts come up, prints the
 * activity in front and saves a screenshot of it.
 * mvn -q test -Dtest=StartCommand -Dstart.screenshot=out.png [-Dstart.launches=2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

    /** Makes the billing library's bind reach the Play Store's billing service of stubs/ */
    public static void installPlayStore(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        installPlayStore(application);
        List<Activity> activities = new ArrayList<>();
        // Each launch is one tap on the launcher icon; the first open shows the intro
        for (int launch = Integer.getInteger("start.launches", 1); launch > 0; launch--) {
            // A later launch opens the app again after the user left it
            for (Activity activity : activities)
                activity.finish();
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Robolectric.buildActivity(StartActivity.class, intent).setup();
            // Robolectric hands back the last started first; they come up in the order started
            List<Intent> pending = new ArrayList<>();
            while (!pending.isEmpty() || shadowOf(application).peekNextStartedActivity() != null) {
                for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; )
                    pending.add(0, started);
                Intent started = pending.remove(0);
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, started).setup().get());
            }
            for (int wait = 0; wait < 40; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }

        Activity front = null;
        for (Activity activity : activities)
            if (!activity.isFinishing())
                front = activity;
        System.out.println("Activity in front: " + front.getClass().getName());

        View view = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screenshot", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
