/*
 * A Preference whose row shows a Spinner. The constructor reads the parallel entries and
 * entryValues arrays from XML. onSetInitialValue then sets value from storage or from the default.
 * Each onBindView builds a fresh adapter over the entries, selects the index of value, and
 * installs a listener that stores and reports new choices. A position indexes both arrays: entries
 * supply the labels, and entryValues supply what is stored.
 */
package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.solsavia.headphoneconnect.R;

import java.util.Arrays;

/**
 * A preference with a Spinner over its entries. It stores the String of the chosen entry value and
 * then tells its listener; the selection made when the row is shown tells nobody.
 */

public class SpinnerPreference extends Preference {

    public static final String TAG = SpinnerPreference.class.getSimpleName();

    // Sorted by attribute id, as obtainStyledAttributes needs
    private static final int[] ATTRIBUTES = {android.R.attr.entries, android.R.attr.entryValues};

// ---------------------------------------------------------------------------------------------------------------------

    private CharSequence[] entries, entryValues;
    /**
     * The stored entry value; null when nothing is persisted and there is no default.
     */
    private String value;
    private OnItemSelectedListener listener;
    /**
     * The Spinner of the most recently bound row; null until the first bind, which is why onClick
     * checks it.
     */
    private Spinner spinner;

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTES);
        // Indexes follow the order of ATTRIBUTES: 0 is entries, 1 is entryValues.
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();

        setWidgetLayoutResource(R.layout.extra_preference_spinner);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        spinner = (Spinner) view.findViewById(R.id.extra_preference_spinner);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf gives -1 for a null or unknown value, and the clamp then shows the first entry.
        // The false selects without animating.
        spinner.setSelection(Math.max(0, Arrays.asList(entryValues).indexOf(value)), false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps to the value array, not the label array, so the stored String
                // is the entry value.
                String selected = entryValues[position].toString();
                // The Spinner reports the selection it is shown with, and a re-selection of the
                // stored value changes nothing either
                if (selected.equals(value)) return;

                value = selected;
                // Persisting before the callback lets a listener that reads the preference see the
                // new value.
                persistString(selected);
                if (listener != null) listener.onItemSelected(position, selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onClick() {
        // A tap anywhere on the row opens the choices
        if (spinner != null) spinner.performClick();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The android:defaultValue attribute is taken as a String, matching what persistString
        // stores.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When there is nothing to restore, the default is also stored, so storage matches what
        // the Spinner shows.
        value = restorePersistedValue ? getPersistedString(null) : (String) defaultValue;
        if (!restorePersistedValue) persistString(value);
    }

// ---------------------------------------------------------------------------------------------------------------------

    public interface OnItemSelectedListener {
        /**
         * position is the index in both arrays; item is the chosen entry value.
         */
        void onItemSelected(int position, String item);
    }
}
