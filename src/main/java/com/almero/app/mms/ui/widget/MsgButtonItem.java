package com.almero.app.mms.ui.widget;

import android.view.View;

/**
 * One button of a MsgButtonLayout as its users see it: a mode number that tells the click
 * listener which action the button stands for, its label and its view.
 */
public interface MsgButtonItem {

	/**
	 * Told which button was tapped; the item's mode tells the action.
	 */
	public interface OnBtnClickListener {
		public void onClick(MsgButtonItem item);
	}

	public void setMode(int mode);

	public int getMode();

	/**
	 * Takes effect when the layout's show() runs.
	 */
	public void setText(String text);

	/**
	 * The Button or ImageButton inflated for this item.
	 */
	public View getView();
}
