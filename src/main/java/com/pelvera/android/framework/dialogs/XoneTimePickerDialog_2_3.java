/*
 * Shows a time picker whose minute spinner moves in steps of nIncrement, so the spinner holds a
 * step index rather than a minute. The constructor turns the starting minute into an index.
 * onCreate finds the internal picker views by reflection, limits the spinner to one position per
 * step and labels each position. onTimeChanged turns the index back into a minute for the title
 * and writes the values back, using a flag to block the re-entrant calls this causes. onClick
 * reports index times increment to the callback.
 */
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

@SuppressWarnings("deprecation")
public class XoneTimePickerDialog_2_3 extends TimePickerDialog {
    private final OnTimeSetListener mCallback;
    private TimePicker mTimePicker;
    private final int nIncrement;

    private boolean mIsTimeChanging;

    public XoneTimePickerDialog_2_3(Context context, OnTimeSetListener callBack, int hour,
                                    int minute, boolean is24HourView, int increment) {
        // Integer division rounds down to a step: minute 40 with increment 15 becomes index 2,
        // which is shown as 30.
        super(context, callBack, hour, minute / increment, is24HourView);
        mCallback = callBack;
        nIncrement = increment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
            mTimePicker.clearFocus();
            // The spinner index becomes a minute again: index 3 with increment 15 reports 45.
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()*nIncrement);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Views are found through com.android.internal.R$id by reflection. If anything fails,
            // the error is printed and mTimePicker may stay null, which makes onClick do nothing.
            Class<?> clsKlass = Class.forName("com.android.internal.R$id");
            mTimePicker = (TimePicker) findViewById(clsKlass.getField("timePicker").getInt(null));
            final Field fMinute = clsKlass.getField("minute");

            NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(fMinute.getInt(null));
            if (mMinuteSpinner == null) {
                Utils.DebugLog("XoneAndroidFramework", "mMinuteSpinner == null");
                return;
            } else {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            		mMinuteSpinner.setMinValue(0);
                    // With increment 15 the range is indices 0 to 3, matching the four labels 00,
                    // 15, 30 and 45 built below.
                    mMinuteSpinner.setMaxValue((60 / nIncrement) - 1);
            	}
            }

            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += nIncrement) {
                displayedValues.add(String.format("%02d", i));
            }

            // Below Honeycomb neither the range nor the labels are applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        // setCurrentHour and setCurrentMinute below call onTimeChanged again; this flag stops that
        // nested call from redoing the work.
        if (mIsTimeChanging)
            return;

        mIsTimeChanging = true;
        try {
            int mCurrentMinute = minute * nIncrement;
            // A step product of 60 or more wraps to 0: index 4 with increment 15 gives 60, which
            // becomes 0, shown as "00".
            if (mCurrentMinute >= 60)
                mCurrentMinute = 0;

            view.setCurrentHour(hourOfDay);
            // The wrapped minute is turned back into an index, so the spinner stays in step with
            // the title.
            view.setCurrentMinute(mCurrentMinute / nIncrement);
            setTitle(String.format("%02d:%02d", hourOfDay, mCurrentMinute));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mIsTimeChanging = false;
        }
    }

    // Intentionally does nothing
    @Override
    protected void onStop() {
    }
}
