package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.almero.app.mms.R;

/**
 * Base of the settings rows: a main text with optional sub text, describe text, image, check box
 * or switch, a border under the row, and a list of dependent views that follow its enabled and
 * checked state. The row's views, texts, image and dependents are handled as in the lock screen's
 * row (LockSettingDropBoxView); this row adds the divider, the border and a vertical layout.
 */
public class SettingLayout extends LockSettingDropBoxView {
	protected View mDivider;
	protected View mBorder;

	public SettingLayout(Context context) {
		this(context, null);
	}

	public SettingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOrientation(LinearLayout.VERTICAL);
		mDivider = mView.findViewById(R.id.setting_divider);
		mBorder = mView.findViewById(R.id.setting_border);
	}

	/**
	 * Runs from the constructor, before a subclass's own fields are set. A layout given by an
	 * override must hold the ids looked up in the constructors. Inflating with this view as root
	 * returns this view, so mView is the row itself.
	 */
	@Override
	protected View setInflater() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.setting_layout, this);
	}

	/**
	 * Shows the line between the row's text and its switch, for rows whose body opens another
	 * screen while the switch toggles the value.
	 */
	public void setDividerVisible() {
		if (mDivider != null) {
			mDivider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Colours the line under the row with a colour resource; 0 removes the line.
	 */
	public void setBorder(int colorResId) {
		if (mBorder == null) {
			return;
		}
		if (colorResId == 0) {
			mBorder.setVisibility(View.GONE);
		} else {
			mBorder.setBackgroundColor(mContext.getResources().getColor(colorResId));
			mBorder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enables or disables the whole row; its texts follow so a disabled row is drawn dimmed.
	 */
	@Override
	public void setChildEnable(boolean enable) {
		super.setChildEnable(enable);
		mMainTextView.setEnabled(enable);
		mSubTextView.setEnabled(enable);
		mDescribeTextView.setEnabled(enable);
		mImageView.setEnabled(enable);
	}
}
