/*
 * Calendar variant of the contact slide image that only swaps the center icon.
 */
package com.almero.app.mms.ui.mmsedit.drawable;

import android.content.Context;
import android.net.Uri;

import com.almero.app.mms.R;

public class VCalendarDrawable extends VCardDrawable {

	public VCalendarDrawable(Context context, Uri mediaUri, int width, int height) {
		this(context, mediaUri, width, height, null, 0);
	}
	
	public VCalendarDrawable(Context context, Uri mediaUri, int width, int height, String title, long size) {
		super(context, mediaUri, width, height, title, size);
		
		// Overrides the superclass icon id; the id is read only later, when the image is built.
		mDrawableId = R.drawable.talk_ic_add_receive_calendar;
	}

}
