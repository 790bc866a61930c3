// Stand-in for the ColorPickerPreference library (net.margaritov.preference.colorpicker): a
// Preference that persists an int ARGB colour. A click opens a plain dialog to enter the colour as
// #AARRGGBB (or #RRGGBB) with a live swatch; the change listener gets the new colour as an Integer.
// An XML android:defaultValue may be "#AARRGGBB", a decimal or 0x hex int, or a colour resource.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ColorPickerPreference extends android.preference.Preference {

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Formats a colour as "#AARRGGBB". */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String text = a.getString(index);
        if (text == null)
            return Color.BLACK;
        text = text.trim();
        return text.startsWith("#") ? Color.parseColor(text) : Long.decode(text).intValue();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedInt(value);
        } else if (defaultValue != null) {
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }

    @Override
    protected void onClick() {
        final View swatch = new View(getContext());
        swatch.setBackgroundColor(value);
        final EditText input = new EditText(getContext());
        input.setSingleLine();
        input.setText(convertToARGB(value));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Integer color = parse(s.toString());
                if (color != null)
                    swatch.setBackgroundColor(color);
            }
        });
        int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setPadding(size / 2, size / 4, size / 2, 0);
        layout.addView(swatch, new LinearLayout.LayoutParams(size, size));
        layout.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Integer color = parse(input.getText().toString());
                        if (color != null && callChangeListener(color)) {
                            value = color;
                            persistInt(color);
                            notifyChanged();
                        }
                    }
                })
                .show();
    }

    /** The colour written as #RRGGBB or #AARRGGBB, or null when the text is no colour. */
    private static Integer parse(String text) {
        try {
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
