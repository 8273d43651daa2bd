/*
 * Hosts a SkyWheelSortingPicker in an AlertDialog with confirm and cancel buttons. It passes the
 * chosen main and sub types to an OnSortSetListener only when confirm is pressed and the choice
 * differs from the values preset through setMainPicker and setSubPicker. Live changes from the
 * picker are ignored. Sub-label updates still flow through the OnMainChangedListener handed on by
 * setOnMainChangedListener.
 */
package com.almero.app.mms.ui.msgbox.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.app.mms.R;

public class SkyWheelSortingPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
              SkyWheelSortingPicker.OnSortChangedListener {

    private final SkyWheelSortingPicker mSortPicker;
    private final OnSortSetListener mCallback;

    /**
     * Baseline values recorded by the setMainPicker and setSubPicker methods. tryNotifyTimeSet
     * compares the picker's current types against them to decide whether to notify.
     */
    private int mMainValue = 0;
    private int mSubValue = 0;
    
    static public interface OnSortSetListener {
    	/**
         * @param view The view associated with this listener.
         * @param mainType The current main type.
         * @param subType The current sub type.
         */
         void onSortSet(SkyWheelSortingPicker view, int mainType, int subType);
    }

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     */
    public SkyWheelSortingPickerDialog(Context context,
               OnSortSetListener callBack) {
        // A theme of 0 lets AlertDialog use its default theme.
        this(context, 0, callBack);
    }
    

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     */
    public SkyWheelSortingPickerDialog(Context context,
                int theme, OnSortSetListener callBack) {
        super(context, theme);
        Context themeContext = context;
        mCallback = callBack;
        setIcon(0);

        setTitle(themeContext.getString(R.string.str_sort));
        setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getText(R.string.str_confirm), this);
        // Cancel has no listener, so onClick below runs only for the confirm button.
        setButton(DialogInterface.BUTTON_NEGATIVE, themeContext.getText(R.string.str_cancel), (OnClickListener) null);

        LayoutInflater inflater =
            (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.scrolling_sorting_picker_dialog, null);
        setView(view);

        mSortPicker = (SkyWheelSortingPicker) view.findViewById(R.id.sortingPicker);

        // Replaces the picker's no-op default with this dialog's empty handler, so changes are
        // only read back on confirm.
        mSortPicker.setOnSortChangedListener(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(1026, 919);
    }

    public void onClick(DialogInterface dialog, int which) {
        tryNotifyTimeSet();
        dismiss();
    }

    public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {
        // Changes are reported only when the dialog is confirmed.
    }

    /**
     * Try to tell the listener that user has done their thing.
     */
    private void tryNotifyTimeSet() {
        if (mCallback != null) {
            mSortPicker.clearFocus();
            // Example: with main 1 and sub 0 preset, turning main to 2 resets sub to 0 and
            // confirming reports (2, 0). Returning to (1, 0) before confirming reports nothing.
            if ((mMainValue != mSortPicker.getCurrentMainType()) ||
            		(mSubValue != mSortPicker.getCurrentSubType())) {
            	mCallback.onSortSet(mSortPicker, mSortPicker.getCurrentMainType(), mSortPicker.getCurrentSubType());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSortPicker.clearFocus();
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void setMainPicker(int value, String[] displayedValues) {
    	// The wheel range runs from 0 to the label count minus one, so four labels give values 0
    	// to 3, and value must index one of them.
    	mSortPicker.setMainPicker(value, 0, displayedValues.length - 1, displayedValues);
    	mMainValue = value;
    }

    public void setMainPicker(int value) {
    	mSortPicker.setMainPicker(value);
    	mMainValue = value;
    }

    public void setSubPicker(int value, String[] displayedValues) {
    	// Same range rule as the main wheel, here for the sub labels.
    	mSortPicker.setSubPicker(value, 0, displayedValues.length - 1, displayedValues);
    	mSubValue = value;
    }

    public void setSubPicker(int value) {
    	mSortPicker.setSubPicker(value);
    	mSubValue = value;
    }
    
    /**
     * Set a OnMainChangedListener for listening main type selections.
     *
     * @param changedListener the OnMainChangedListener.
     */
    public void setOnMainChangedListener(
    			SkyWheelSortingPickerHelper.OnMainChangedListener changedListener) {
        mSortPicker.setOnMainChangedListener(changedListener);
    }

}
