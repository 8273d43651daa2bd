package com.almero.app.mms.ui.widget;

import android.view.View;

/**
 * The data MsgButtonLayout keeps for each added button: label or image resource, mode, listener
 * and the inflated view. show() applies them to the view.
 */
public class MsgButtonItemProc implements MsgButtonItem {

	private String mText;
	private int mImageResId;
	private int mMode;
	private View mView;
	private OnBtnClickListener mListener;

	public MsgButtonItemProc(String text, OnBtnClickListener listener) {
		mText = text;
		mImageResId = 0;
		mListener = listener;
	}

	public MsgButtonItemProc(int imageResId, OnBtnClickListener listener) {
		mText = null;
		mImageResId = imageResId;
		mListener = listener;
	}

	@Override
	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public int getMode() {
		return mMode;
	}

	@Override
	public void setText(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * The image resource of an image button; 0 for a text button.
	 */
	public int getImage() {
		return mImageResId;
	}

	/**
	 * The enabled state the caller gave the item's view (getView().setEnabled), which show()
	 * keeps; true before a view is set.
	 */
	public boolean getEnable() {
		return mView == null || mView.isEnabled();
	}

	public void setView(View view) {
		mView = view;
	}

	@Override
	public View getView() {
		return mView;
	}

	public OnBtnClickListener getOnClickListener() {
		return mListener;
	}
}
