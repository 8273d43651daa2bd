/*
 * Stand-in for com.almero.widget.SkyWheelDatePickerDialog, the OEM date picker dialog. It is the
 * stock android.app.DatePickerDialog (title, OK and Cancel buttons) showing a SkyWheelDatePicker,
 * and reports the date to its own listener type, which receives that picker.
 */
package com.almero.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class SkyWheelDatePickerDialog extends DatePickerDialog {
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    /** Told the date the user set, when OK is pressed. */
    public interface OnDateSetListener {
        /** monthOfYear counts from 0, as in Calendar. */
        void onDateSet(SkyWheelDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final SkyWheelDatePicker mWheelPicker;
    private final OnDateSetListener mCallBack;

    /**
     * Opens on year/monthOfYear/dayOfMonth (monthOfYear from 0). callBack may be null.
     */
    public SkyWheelDatePickerDialog(Context context, OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth) {
        super(context, 0, null, year, monthOfYear, dayOfMonth);
        mCallBack = callBack;
        mWheelPicker = new SkyWheelDatePicker(getContext());
        mWheelPicker.init(year, monthOfYear, dayOfMonth, null);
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
                mCallBack.onDateSet(mWheelPicker, mWheelPicker.getYear(),
                        mWheelPicker.getMonth(), mWheelPicker.getDayOfMonth());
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
        state.putInt(YEAR, mWheelPicker.getYear());
        state.putInt(MONTH, mWheelPicker.getMonth());
        state.putInt(DAY, mWheelPicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWheelPicker.init(savedInstanceState.getInt(YEAR), savedInstanceState.getInt(MONTH),
                savedInstanceState.getInt(DAY), null);
    }
}
