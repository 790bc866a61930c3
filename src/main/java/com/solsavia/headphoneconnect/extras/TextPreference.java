package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that shows its stored String value as its summary. It opens nothing itself: the
 * screen's click listener asks for a new value, stores it and hands it to setText.
 */

public class TextPreference extends Preference {

    public static final String TAG = TextPreference.class.getSimpleName();

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

// ---------------------------------------------------------------------------------------------------------------------

    public void setText(String text) {
        setSummary(text);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The default is stored too, so the screens' reads of the key find what is shown
        String text = restorePersistedValue ? getPersistedString(null) : (String) defaultValue;
        if (!restorePersistedValue) persistString(text);
        setText(text);
    }
}
