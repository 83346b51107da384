package com.pelvera.android.framework.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.pelvera.android.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Time picker whose minute spinner steps by nIncrement. The spinner holds an index, not a minute
 * value; a clock face (no minute spinner) holds the minute itself.
 */
public class XoneTimePickerDialog extends TimePickerDialog {
    private final OnTimeSetListener mCallback;
    private TimePicker mTimePicker;
    private NumberPicker mMinuteSpinner;
    private final int nIncrement;

    private boolean mIsTimeChanging;

    public XoneTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hour,
            int minute, boolean is24HourView, int increment) {
        // The starting minute is converted to a spinner index. With increment 15, minute 40 gives
        // index 2, shown as "30". The increment must be non-zero.
        super(context, theme, callBack, hour, minute / increment, is24HourView);
        mCallback = callBack;
        nIncrement = increment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
            mTimePicker.clearFocus();
            final int nMinute = getSteppedMinute(mTimePicker.getCurrentMinute());
            mCallback.onTimeSet(mTimePicker, (mTimePicker.getCurrentHour() + nMinute / 60) % 24, nMinute % 60);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Internal resource ids are looked up by reflection. On any failure the error is only
            // printed, the spinner keeps its default range, and mTimePicker may stay null, in
            // which case onClick reports nothing.
            Class<?> clsKlass = Class.forName("com.android.internal.R$id");
            mTimePicker = (TimePicker) findViewById(clsKlass.getField("timePicker").getInt(null));
            final Field fMinute = clsKlass.getField("minute");

            mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(fMinute.getInt(null));
            if (mMinuteSpinner == null) {
                Utils.DebugLog("XoneAndroidFramework", "mMinuteSpinner == null");
                return;
            } else {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            		mMinuteSpinner.setMinValue(0);
                    // With increment 15 the range is 0..3. The displayed-values list below must
                    // hold exactly 60 / nIncrement entries, which is only true when the increment
                    // divides 60.
                    mMinuteSpinner.setMaxValue((60 / nIncrement) - 1);
            	}
            }

            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += nIncrement) {
                displayedValues.add(String.format("%02d", i));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        // The flag stops nested calls from being processed while this one runs. The finally block
        // always clears it, even after an exception.
        if (mIsTimeChanging)
            return;

        mIsTimeChanging = true;
        try {
            final int nMinute = getSteppedMinute(minute);
            setTitle(String.format("%02d:%02d", (hourOfDay + nMinute / 60) % 24, nMinute % 60));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mIsTimeChanging = false;
        }
    }

    /** The minute as the picker holds it: the stepped spinner the step's index, a clock face the minute. */
    public int getPickerMinute(int minute) {
        create(); // the minute spinner is known once the dialog is made (a no-op after onCreate)
        return mMinuteSpinner != null ? minute / nIncrement : minute;
    }

    /**
     * The spinner holds the step's index: with increment 15, index 2 is minute 30. A clock face
     * gives the minute itself, rounded up to its step: 40 stays 40 with increment 20, 41 gives 60,
     * which the callers carry to :00 of the next hour.
     */
    private int getSteppedMinute(int minute) {
        return mMinuteSpinner != null ? minute * nIncrement
                : (minute / nIncrement * nIncrement) + ((minute % nIncrement > 0) ? nIncrement : 0);
    }

    // Intentionally does nothing
    @Override
    protected void onStop() {
    }
}
