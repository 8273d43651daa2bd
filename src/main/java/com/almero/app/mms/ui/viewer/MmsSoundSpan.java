/*
 * An image span that shows audio content as a play-button icon. In detailed mode a touch toggles
 * the span's selected highlight and redraws the widget. On finger up it always opens the content
 * through an ACTION_VIEW intent, adding the media title as an extra when one is found. Each
 * constructor sets the size before calling makeDrawable.
 */
package com.almero.app.mms.ui.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.mms.R;
import com.almero.app.mms.util.ContentsUtil;

public class MmsSoundSpan extends MmsImageSpan {
	
	/**
	 * Used for both width and height when no size is given.
	 */
	private final int THUMB_NAIL_SIZE = 140;
	
	public MmsSoundSpan(Context context, Uri uri, Integer width, Integer height, boolean isDetailed) {
		super(context, uri);
		mIsDetailed = isDetailed;
		nWidthDip = width;
		nHeightDip = height;
		
		// Called after the size fields are set, because the drawable bounds come from them.
		makeDrawable();
	}
	
	public MmsSoundSpan(Context context, Uri uri, boolean isDetailed) {
		super(context, uri);
		mIsDetailed = isDetailed;
		nWidthDip = THUMB_NAIL_SIZE;
		nHeightDip = THUMB_NAIL_SIZE;
		makeDrawable();
	}
	
	public MmsSoundSpan(Context context, Uri uri) {
		// Defaults to detailed mode with the 140 by 140 size.
		this(context, uri, true);
	}

	@Override
	public void makeDrawable() {
		mImageDrawble = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.mms_contents_play_button_nor_bg);
		mImageDrawble.setBounds(0, 0, nWidthDip, nHeightDip);
		getFramedDrawable();
	}
	
	@Override
	public boolean onTouchEvent(View widget, MotionEvent event) {
		// DOWN, CANCEL and UP are reported as consumed. Any other action returns false.
		boolean ret = true;

		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			if (mIsDetailed) setSelected(true);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (mIsDetailed) setSelected(false);
		} else if (action == MotionEvent.ACTION_UP) {
			if (mIsDetailed) setSelected(false);
			onClick(widget);
		} else{
			ret = false;
		}
		// Redraws in detailed mode for every action so highlight changes become visible.
		if (mIsDetailed) widget.invalidate();
		return ret;
	}
	
	@Override
	public void onClick(View widget) {
		Intent intent =  new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// Lets the receiving app read the content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setData(mContentUri);
		String title = ContentsUtil.getMediaTitle(mContext, mContentUri);
		
		if(title != null){
			// The extra is added only when a title could be resolved; otherwise the intent carries
			// just the URI.
			intent.putExtra("com.almero.app.music.content_title", title);
		}
		mContext.startActivity(intent);
		
	}
}
