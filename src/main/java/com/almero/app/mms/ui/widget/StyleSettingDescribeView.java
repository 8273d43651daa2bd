package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.app.mms.R;

/**
 * The describe row of the chat style screen: the same row with a larger preview image at its
 * right (the chosen bubble background), from style_setting_layout.
 */
public class StyleSettingDescribeView extends SettingDescribeView {

	public StyleSettingDescribeView(Context context) {
		this(context, null);
	}

	public StyleSettingDescribeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StyleSettingDescribeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View setInflater() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.style_setting_layout, this);
	}
}
