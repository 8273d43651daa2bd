/*
 * Stand-in for com.almero.widget.SkyWheelTimePickerDialog, the OEM time picker dialog. It is the
 * stock android.app.TimePickerDialog (OK and Cancel buttons) showing a SkyWheelTimePicker, and
 * reports the time to its own listener type, which receives that picker.
 */
package com.almero.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class SkyWheelTimePickerDialog extends TimePickerDialog {
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String IS_24_HOUR = "is24hour";

    /** Told the time the user set, when OK is pressed. */
    public interface OnTimeSetListener {
        /** hourOfDay is 0 to 23 whichever way the picker shows hours. */
        void onTimeSet(SkyWheelTimePicker view, int hourOfDay, int minute);
    }

    private final SkyWheelTimePicker mWheelPicker;
    private final OnTimeSetListener mCallBack;

    /**
     * Opens on hourOfDay (0 to 23) and minute; is24HourView picks 24-hour or AM/PM wheels.
     * callBack may be null.
     */
    public SkyWheelTimePickerDialog(Context context, OnTimeSetListener callBack,
            int hourOfDay, int minute, boolean is24HourView) {
        super(context, 0, null, hourOfDay, minute, is24HourView);
        mCallBack = callBack;
        mWheelPicker = new SkyWheelTimePicker(getContext());
        mWheelPicker.setIs24HourView(is24HourView);
        mWheelPicker.setHour(hourOfDay);
        mWheelPicker.setMinute(minute);
        // Shown in place of the picker the stock dialog built.
        setView(mWheelPicker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case BUTTON_POSITIVE:
            if (mCallBack != null) {
                // Commits a value still being typed into a wheel.
                mWheelPicker.clearFocus();
                mCallBack.onTimeSet(mWheelPicker, mWheelPicker.getHour(), mWheelPicker.getMinute());
            }
            break;
        case BUTTON_NEGATIVE:
            cancel();
            break;
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mWheelPicker.getHour());
        state.putInt(MINUTE, mWheelPicker.getMinute());
        state.putBoolean(IS_24_HOUR, mWheelPicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWheelPicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mWheelPicker.setHour(savedInstanceState.getInt(HOUR));
        mWheelPicker.setMinute(savedInstanceState.getInt(MINUTE));
    }
}
