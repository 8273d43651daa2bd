/*
 * Stand-in for com.almero.widget.SkyWheelDatePicker, the OEM wheel date picker. Built on the
 * stock android.widget.DatePicker in its spinner (wheel) mode.
 */
package com.almero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

public class SkyWheelDatePicker extends DatePicker {

    public SkyWheelDatePicker(Context context) {
        this(context, null);
    }

    /**
     * No default style is applied, so the picker takes DatePicker's default mode, the spinners,
     * whatever the theme's date picker style is; attributes given in a layout still apply.
     */
    public SkyWheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        setSpinnersShown(true);
        setCalendarViewShown(false);
    }
}
