package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A setting row that opens something when tapped: a main text, and a sub text once one is set.
 */
public class SettingDescribeView extends SettingLayout {

	public SettingDescribeView(Context context) {
		this(context, null);
	}

	public SettingDescribeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingDescribeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows only the main text and sets the row's click listener. Returns the row, so a caller can
	 * configure and hide it in one statement.
	 */
	public View setDescibeView(String mainstr, View.OnClickListener listener) {
		setVisibility(View.GONE, View.GONE, View.GONE, View.GONE);
		mCheckBox.setVisibility(View.GONE);
		mMainTextView.setText(mainstr);
		mRelativeLayout.setOnClickListener(listener);

		return mView;
	}
}
