/*
 * Wraps a ListPopupWindow that the constructor makes modal, with a fixed width from a dimension, a
 * dark dropdown background and no input method. It feeds string rows to the popup through an
 * ArrayAdapter; callers set the anchor and the list, then call show().
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.almero.app.mms.R;

import java.util.ArrayList;

public class MsgListPopupWindow {
	private final int MAX_WINDOW_WIDTH;
	private Context mContext;
	private ArrayList<String> mList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;
	private ListPopupWindow mPopup = null;
	
	public MsgListPopupWindow(Context context) {
		mContext = context;
		MAX_WINDOW_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.msg_popup_width);
		mPopup = new ListPopupWindow(mContext);
		mPopup.setModal(true);
		mPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
		mPopup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dropdown_list_bg_dark));
		mPopup.setWidth(MAX_WINDOW_WIDTH);
		mPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
	}
	
	public MsgListPopupWindow(Context context, View anchorView) {
		this(context);
		mPopup.setAnchorView(anchorView);
	}
	
	/**
	 * The previous list object is emptied in place before the new one is adopted, so any other
	 * holder of that old list sees it empty.
	 */
	public void setAdapter(ArrayList<String> list) {
		if(mList != null){
			mList.clear();
			mList = null;
		}
		mList = list;
		setAdapter();
	}
	
	/**
	 * Builds a new adapter over the current mList, so calling it after mList is replaced rebinds
	 * the popup.
	 */
	public void setAdapter() {
		
		mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_activated_1, mList);
		mPopup.setAdapter(mAdapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mPopup.setOnItemClickListener(listener);
	}

	public ArrayAdapter<String> getAdapter() {
		return mAdapter;
	}

	public void setAnchorView(View view){
		mPopup.setAnchorView(view);
	}
	
	public void show() {
		mPopup.show();
	}
	
	public void dismiss() {
		mPopup.dismiss();
	}
	
	public ListPopupWindow getPopup() {
		return mPopup;
	}
	
	public void setWidth(int width) {
		mPopup.setWidth(width);
	}
	
	/**
	 * The popup's list view exists only once it is shown, so call this after show(); single choice
	 * mode lets the activated row layout mark the chosen position.
	 */
	public void setSelection(int position) {
		mPopup.getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mPopup.setSelection(position);
	}
}
