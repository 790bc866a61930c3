/*
 * Checks, under Robolectric, which activities the start activity launches and in what order. On
 * first open, a launcher intent starts the main screen and then the intro. A later open starts the
 * main screen and then the splash, and the main screen's intent carries a restart reason. A
 * shortcut's navigation index decides which headphone list the main screen shows. The launch
 * helper runs the start activity and collects everything it started, and classes reduces those
 * intents to class names for comparison.
 */
package com.solsavia.headphoneconnect.main.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.solsavia.headphoneconnect.headphone.HeadphoneFragment;
import com.solsavia.headphoneconnect.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Sets up the start activity, then empties the application's started-activity queue. Each
     * intent is inserted at the front, so the list ends in start order: if main then intro were
     * started, the queue yields intro first and the list reads [main, intro].
     */
    private List<Intent> launch(Intent intent) {
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        List<Intent> started = new ArrayList<>();
        // The loop stops on null, so the queue is empty before the next launch reads it.
        for (Intent next; (next = shadowOf(application).getNextStartedActivity()) != null; )
            started.add(0, next); // handed back last first
        return started;
    }

    private static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    @Test
    public void firstOpenShowsTheIntroLaterOpensTheSplashOverTheMainScreen() {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(Arrays.asList(MainActivity.class.getName(), IntroActivity.class.getName()), classes(launch(launcher)));
        // The application state left by the first launch carries into this one, which is why the
        // splash replaces the intro.
        List<Intent> second = launch(launcher);
        assertEquals(Arrays.asList(MainActivity.class.getName(), SplashActivity.class.getName()), classes(second));
        // The extra is read with a default of 0, so -1 shows the start activity set it.
        assertEquals(-1, second.get(0).getIntExtra("restart_reason", 0));
    }

    @Test
    public void shortcutNavigationIndexPicksTheList() {
        Intent shortcut = new Intent(Intent.ACTION_VIEW).setClass(application, StartActivity.class).putExtra("navigation_index", 2);
        // The first started intent is the main screen's, and it carries the navigation choice on
        // to the main activity.
        Intent main = launch(shortcut).get(0);
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        HeadphoneFragment fragment = (HeadphoneFragment) activity.getFragmentManager().findFragmentByTag("headphone");
        assertEquals("connect_blacklist", fragment.getDatabaseTable());
        assertEquals(fragment.getName(), activity.getSupportActionBar().getTitle());
    }
}
