package com.solsavia.headphoneconnect.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.preference.DialogPreference;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A preference that picks a date in a dialog and stores it as a "yyyy-MM-dd" string under its key
 * (default preferences). Readers get it back through getDateFor / getDateForString.
 */
public class DatePreference extends DialogPreference {

	private static final String FORMAT = "yyyy-MM-dd";
	private static final String DEFAULT_DATE = "1990-01-01";

	private DatePicker mPicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new DatePicker(getContext());
		return mPicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		final Calendar date = getDateFor(getSharedPreferences(), getKey());
		mPicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			final Calendar date = Calendar.getInstance();
			date.clear();
			date.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
			final String value = new SimpleDateFormat(FORMAT, Locale.US).format(date.getTime());
			if (callChangeListener(value)) {
				persistString(value);
				setSummary(getDateForString(getSharedPreferences(), getKey()));
			}
		}
	}

	/**
	 * @return the stored date, or the default date when none is stored
	 */
	public static Calendar getDateFor(SharedPreferences prefs, String key) {
		final Calendar date = Calendar.getInstance();
		try {
			date.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(prefs.getString(key, DEFAULT_DATE)));
		} catch (ParseException e) {
			date.clear();
			date.set(1990, Calendar.JANUARY, 1);
		}
		return date;
	}

	/**
	 * @return the stored date in the user's medium date format
	 */
	public static String getDateForString(SharedPreferences prefs, String key) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(getDateFor(prefs, key).getTime());
	}
}
