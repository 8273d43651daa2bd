package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base of the settings rows: a main text with optional sub text, describe text, image, check box
 * or switch, a border under the row, and a list of dependent views that follow its enabled and
 * checked state.
 */
public class SettingLayout extends LinearLayout {
	protected Context mContext;
	protected View mView;
	protected View mRelativeLayout;
	protected TextView mMainTextView;
	protected TextView mSubTextView;
	protected Switch mOnOffButton;
	protected CheckBox mCheckBox;
	protected TextView mDescribeTextView;
	protected ImageView mImageView;
	protected View mDivider;
	protected View mBorder;
	private ArrayList<View> mDependencyLayouts = null;

	public SettingLayout(Context context) {
		this(context, null);
	}

	public SettingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mView = setInflater();
		mRelativeLayout = mView.findViewById(R.id.setting_layout);
		mMainTextView = (TextView) mView.findViewById(R.id.setting_main_text);
		mSubTextView = (TextView) mView.findViewById(R.id.setting_sub_text);
		mOnOffButton = (Switch) mView.findViewById(R.id.setting_button);
		mDescribeTextView = (TextView) mView.findViewById(R.id.setting_describe);
		mImageView = (ImageView) mView.findViewById(R.id.setting_image);
		mCheckBox = (CheckBox) mView.findViewById(R.id.setting_checkbox);
		mDivider = mView.findViewById(R.id.setting_divider);
		mBorder = mView.findViewById(R.id.setting_border);
	}

	/**
	 * Runs from the constructor, before a subclass's own fields are set. A layout given by an
	 * override must hold the ids looked up in init(). Inflating with this view as root returns
	 * this view, so mView is the row itself.
	 */
	protected View setInflater() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.setting_layout, this);
	}

	public void setMainText(String str) {
		mMainTextView.setText(str);
	}

	/**
	 * Shows the sub text line if it was gone; an INVISIBLE line stays invisible.
	 */
	public void setSubText(String str) {
		if (mSubTextView.getVisibility() == View.GONE) {
			mSubTextView.setVisibility(View.VISIBLE);
		}
		mSubTextView.setText(str);
	}

	public void setDescribeText(String str) {
		if (mDescribeTextView.getVisibility() == View.GONE) {
			mDescribeTextView.setVisibility(View.VISIBLE);
		}
		mDescribeTextView.setText(str);
	}

	/**
	 * Visibility of the switch, sub text, describe text and image, in that order. Views missing
	 * from the layout are skipped.
	 */
	public void setVisibility(int onoff, int subtext, int describe, int image) {
		if (mOnOffButton != null) mOnOffButton.setVisibility(onoff);
		if (mSubTextView != null) mSubTextView.setVisibility(subtext);
		if (mDescribeTextView != null) mDescribeTextView.setVisibility(describe);
		if (mImageView != null) mImageView.setVisibility(image);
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
	 * Null views are ignored; the list is made on first use.
	 */
	public void addDependencyLayout(View v) {
		if (v != null) {
			if (mDependencyLayouts == null) {
				mDependencyLayouts = new ArrayList<View>();
			}
			mDependencyLayouts.add(v);
		}
	}

	public int getDependencyLayoutCount() {
		return (mDependencyLayouts != null) ? mDependencyLayouts.size() : 0;
	}

	public void setDependencyLayoutVisivility(boolean visible) {
		if (mDependencyLayouts != null) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			for (View view : mDependencyLayouts) {
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Enables or disables each dependent first. A dependent row that has dependents of its own
	 * then passes on its state: enabled only while it is itself enabled and checked.
	 */
	public void setDependencyLayoutEnable(boolean enable) {
		if (mDependencyLayouts != null && mDependencyLayouts.size() > 0) {
			ArrayList<SettingLayout> needEnableLayouts = null;
			Iterator<View> iterator = mDependencyLayouts.iterator();
			while (iterator.hasNext()) {
				View view = iterator.next();
				if (view instanceof SettingLayout) {
					SettingLayout settingLayout = (SettingLayout) view;
					settingLayout.setChildEnable(enable);
					if (settingLayout.getDependencyLayoutCount() != 0) {
						if (needEnableLayouts == null) {
							needEnableLayouts = new ArrayList<SettingLayout>();
						}
						needEnableLayouts.add(settingLayout);
					}
				} else {
					view.setEnabled(enable);
				}
			}

			if (needEnableLayouts != null) {
				for (SettingLayout settingLayout : needEnableLayouts) {
					boolean needEnable = settingLayout.isEnabled();
					if (needEnable) {
						needEnable = settingLayout.isChecked();
					}
					settingLayout.setDependencyLayoutEnable(needEnable);
				}
			}
		}
	}

	/**
	 * A row without a check box or switch counts as checked while it is enabled.
	 */
	public boolean isChecked() {
		return isEnabled();
	}

	/**
	 * Enables or disables the whole row; its texts follow so a disabled row is drawn dimmed.
	 */
	public void setChildEnable(boolean enable) {
		setEnabled(enable);
		mRelativeLayout.setEnabled(enable);
		mMainTextView.setEnabled(enable);
		mSubTextView.setEnabled(enable);
		mDescribeTextView.setEnabled(enable);
		mImageView.setEnabled(enable);
	}

	/**
	 * A resid of 0 hides the image. A null listener keeps any earlier click listener.
	 */
	public ImageView setDescibeImgView(int resid, View.OnClickListener listener) {
		if (resid != 0) {
			mImageView.setImageResource(resid);
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
		if (listener != null) {
			mImageView.setOnClickListener(listener);
		}
		return mImageView;
	}
}
