/*
 * Lets the user pick a time of day in a 24-hour TimePicker dialog and stores it as a string of
 * minutes after midnight, e.g. "450" for 07:30. onSetInitialValue splits the stored number into
 * hours and minutes, the dialog is filled from them, and on OK the picked values are joined back
 * into minutes and saved.
 */
package com.fentarel.flux;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimePreference extends DialogPreference  {
	private int hours, minutes;
	private TimePicker picker;
	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setPositiveButtonText(ctxt.getString(android.R.string.ok));
		setNegativeButtonText(ctxt.getString(android.R.string.cancel));
	}
	@Override
	public CharSequence getSummary() {
		// The minutes become epoch milliseconds formatted in GMT, so the summary shows the stored
		// time of day whatever the device zone: 450 gives 27,000,000 ms, shown as 7:30 AM or 07:30
		// per locale.
		Date t = new Date((hours * 60 + minutes) * 60 * 1000);
		DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(t);
	}
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// setHour and setMinute exist only from API 23; older releases use the deprecated
		// equivalents.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			//noinspection deprecation
			picker.setCurrentHour(hours);
			//noinspection deprecation
			picker.setCurrentMinute(minutes);
		} else {
			picker.setHour(hours);
			picker.setMinute(minutes);
		}
	}
	@Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		picker.setIs24HourView(true);
		return(picker);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				hours = picker.getCurrentHour();
				minutes = picker.getCurrentMinute();
			} else {
				hours = picker.getHour();
				minutes = picker.getMinute();
			}

			String newval = String.valueOf(hours * 60 + minutes);
			// A listener may veto the value, in which case nothing is persisted.
			if (callChangeListener(newval)) {
				persistString(newval);
			}
		}
	}
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		String time;
		if (restore) {
			if (defaultValue==null) {
				time = getPersistedString("450");
			} else {
				time = getPersistedString(defaultValue.toString());
			}

		} else {
			time = defaultValue.toString();
		}
		int totalMinutes = Integer.parseInt(time);
		hours  = totalMinutes / 60;
		minutes = totalMinutes % 60;
	}
}
