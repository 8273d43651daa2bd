package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A setting row whose value is picked from a list: the main text names the setting and the sub
 * text shows the chosen value. A tap runs the caller's listener, which shows the list.
 */
public class SettingDropBoxView extends SettingLayout {

	public SettingDropBoxView(Context context) {
		this(context, null);
	}

	public SettingDropBoxView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingDropBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the main text and the sub text only. Returns the sub text view.
	 */
	public TextView setDropBoxView(String mainstr, String substr, View.OnClickListener listener) {
		setVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE);
		mCheckBox.setVisibility(View.GONE);
		mMainTextView.setText(mainstr);
		mSubTextView.setText(substr);
		mRelativeLayout.setOnClickListener(listener);

		return mSubTextView;
	}
}
