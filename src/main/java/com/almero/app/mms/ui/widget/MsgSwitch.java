/*
 * A Switch that keeps its current checked state through state restoration: the value read before
 * the restore is reapplied after it, and a new layout pass is requested.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Switch;

public class MsgSwitch extends Switch {

	public MsgSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		boolean checked = isChecked();
		super.onRestoreInstanceState(state);
		setChecked(checked);
		requestLayout();
	}

}
