/*
 * Scrollable horizontal row that wraps its items in an inner LinearLayout and puts a 4-pixel grey
 * bar between neighbouring items. Items therefore sit at even child indices and bars at odd ones,
 * and the counting, lookup and index methods convert between item positions and child indices on
 * that basis.
 */
package com.almero.app.mms.ui.mmsedit.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalListView extends HorizontalScrollView {

	private LinearLayout mList;
	private Context mContext;
	
	public HorizontalListView(Context context) {
		super(context);
		initializeView(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}
	
	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeView(context);
	}

	private void initializeView(Context context) {
		mContext = context;
		
		mList = new LinearLayout(context);
		// Calls the scroll view's own addView, since the override below would add to mList
		// instead.
		super.addView(mList);
	}
	
	@Override
	public void addView(View child) {
		if (mList.getChildCount() > 0) {
			addBar();
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mList.addView(child, params);
	}

	private void addBar() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				4, LinearLayout.LayoutParams.MATCH_PARENT);
		View bar = new View(mContext);
		bar.setBackgroundColor(0xff656565);
		mList.addView(bar, params);
	}
	
	public int getCount() {
		int total = mList.getChildCount();
		// Example: three items give five children (item, bar, item, bar, item), and (5+1)/2 is 3.
		return (total + 1)/2;
	}
	
	public View getViewAt(int index) {
		return mList.getChildAt(index*2);
	}

	public void setEnableView(int index, boolean enable) {
		View view = getViewAt(index);
		
		view.setEnabled(enable);
	}
	
	public int indexOf(View view) {
		int index = -1;
		View child;
		
		for (int i = 0; i < mList.getChildCount(); i=i+2) {
			child = mList.getChildAt(i);
			if ((null != child) && (child.equals(view))) {
				index = i;
				break;
			}
		}
		
		if (-1 == index)
			return -1;
		// Child index 4 maps to item position 2.
		return index/2;
	}
	
	public void clear() {
		mList.removeAllViews();
	}
	
}
