package com.almero.app.mms.ui.msgbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.almero.app.mms.R;

/**
 * One wheel of SkyWheelSortingPicker: the platform's scrolling number picker, whose values may be
 * shown as labels (setDisplayedValues). Its text field carries the id sortingpicker_input, by
 * which the sorting picker finds it, and changes are reported with this class as the source.
 */
public class SkyWheelSortingNumberPicker extends NumberPicker {

    /**
     * Told when the wheel's value changes.
     */
    public interface OnValueChangeListener {
        void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal);
    }

    public SkyWheelSortingNumberPicker(Context context) {
        super(context);
        init();
    }

    public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        EditText input = findInput(this);
        if (input != null) {
            input.setId(R.id.sortingpicker_input);
        }
    }

    private static EditText findInput(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            } else if (child instanceof ViewGroup) {
                EditText found = findInput((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A null listener stops the reports.
     */
    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        if (listener == null) {
            super.setOnValueChangedListener(null);
            return;
        }
        super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(SkyWheelSortingNumberPicker.this, oldVal, newVal);
            }
        });
    }
}
