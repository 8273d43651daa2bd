package com.almero.app.mms.ui.widget;

/**
 * What a button row offers its owner for the button being configured: label, colour, image and
 * enabled state.
 */
public interface MsgButtonInterface {
	public void setText(String str);

	public void setTextColor(int color);

	public void setImage(int resId);

	public void setTxtBtnEnable(boolean enable);

	public void setImgBtnEnable(boolean enable);
}
