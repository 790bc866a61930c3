/*
 * Stand-in for the support-v4 preference backport (android.support.v4.preference): a support
 * Fragment that shows a preference screen inflated from XML in a ListView. The platform keeps
 * PreferenceManager's constructor and inflater hidden, so they are reached by reflection.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            mPreferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create a PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        if (mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /**
     * Adds the preferences of an XML screen to the shown screen.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        try {
            final Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    android.content.Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // The inflated screen is only kept in this field; the backport also registers it with
            // the PreferenceManager through the hidden setPreferences and binds it by a posted
            // message, while this stub binds it at once when the list exists.
            mPreferenceScreen = (PreferenceScreen) inflate.invoke(mPreferenceManager, getActivity(), preferencesResId, mPreferenceScreen);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate preferences", e);
        }
        if (mList != null) {
            mPreferenceScreen.bind(mList);
        }
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }
}
