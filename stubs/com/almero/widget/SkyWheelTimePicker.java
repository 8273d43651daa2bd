/*
 * Stand-in for com.almero.widget.SkyWheelTimePicker, the OEM wheel time picker. Built on the
 * stock android.widget.TimePicker in its spinner (wheel) mode.
 */
package com.almero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class SkyWheelTimePicker extends TimePicker {

    public SkyWheelTimePicker(Context context) {
        this(context, null);
    }

    /**
     * No default style is applied, so the picker takes TimePicker's default mode, the spinners,
     * whatever the theme's time picker style is; attributes given in a layout still apply.
     */
    public SkyWheelTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
    }
}
