package com.solsavia.headphoneconnect.extras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Spinner;

import com.solsavia.headphoneconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpinnerPreferenceTest {

    public static class Screen extends PreferenceFragment {}

    @Test
    public void onlyAChangedChoiceReachesTheListenerAfterItIsStored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Screen fragment = new Screen();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        final SpinnerPreference theme = new SpinnerPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "pref_theme")
                .addAttribute(android.R.attr.defaultValue, "1")
                .addAttribute(android.R.attr.entries, "@array/pref_theme_entries")
                .addAttribute(android.R.attr.entryValues, "@array/pref_theme_values")
                .build());
        final List<String> stored = new ArrayList<>();
        theme.setOnItemSelectedListener(new SpinnerPreference.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String item) {
                stored.add(position + " " + theme.getSharedPreferences().getString("pref_theme", null));
            }
        });
        screen.addPreference(theme);
        fragment.setPreferenceScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();

        Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.extra_preference_spinner);
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored.size());

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2 2]", stored.toString());
    }
}
