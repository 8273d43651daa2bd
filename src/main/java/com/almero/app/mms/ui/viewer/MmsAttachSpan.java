/*
 * An image span that shows a fixed attached-file icon, sized from dimension resources.
 */
package com.almero.app.mms.ui.viewer;

import android.content.Context;
import android.net.Uri;

import com.almero.app.mms.R;

public class MmsAttachSpan extends MmsImageSpan{
	
	public MmsAttachSpan(Context context, Uri contentUri) {
		super(context, contentUri);
	
		// The size must be assigned before makeDrawable, which uses it as the icon bounds.
		nWidthDip = context.getResources().getDimensionPixelSize(R.dimen.smart_attach_width);
		nHeightDip = context.getResources().getDimensionPixelSize(R.dimen.smart_attach_height);
		
		makeDrawable();
	}
	
	@Override
	public void makeDrawable() {
		mImageDrawble = mContext.getResources().getDrawable(R.drawable.smart_flip_attached_file_icon);
		mImageDrawble.setBounds(0, 0, nWidthDip, nHeightDip);
		// The framed drawable is built only after the bounds are set.
		getFramedDrawable();
	}

}
