/*
 * A ScrollView that reports each size change to one registered notifier after its normal size
 * handling runs.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {

	private static final String TAG = "ScrollViewEx.java";
	private scrollViewExNotifier mNotifier = null;
	
	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* for notice to ScrollView's Size Changed */
	public interface scrollViewExNotifier {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	/**
	 * Replaces any earlier notifier; passing null stops the notifications.
	 */
	public void setNotifier(scrollViewExNotifier notifier){
		mNotifier = notifier;
	}
	
	/**
	 * The base class runs first, so the notifier sees the view after its own size handling.
	 */
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		if(mNotifier != null){
			mNotifier.onSizeChanged(w, h, oldw, oldh);
		}
	};
}
