/*
 * Builds the slide image for audio content: a white box of the requested size with a music icon
 * drawn at its center, while the focused variant comes from the base class.
 */
package com.almero.app.mms.ui.mmsedit.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.almero.app.mms.R;

public class AudioDrawable extends DrawableInterface {

	/**
	 * Field initializers run after the superclass constructor, so mContext is already set here.
	 */
	private final int ICON_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_icon_size);
	
	public AudioDrawable(Context context, Uri mediaUri, int width, int height) {
		super(context, mediaUri, width, height);
	}

	@Override
	protected Drawable makeNormalDrawable() {
		Bitmap nomalBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		Canvas nomalCanvas = new Canvas(nomalBitmap);
		nomalCanvas.drawRect(0, 0, nomalCanvas.getWidth(), nomalCanvas.getHeight(), paint);
		Drawable imgDrawable = mContext.getResources().getDrawable(R.drawable.talk_ic_add_receive_music);
		// Example: a width of 100 and an icon size of 40 give left (100-40)/2 = 30.
		int left = (mWidth - ICON_SIZE)/2;
		int top = (mHeight - ICON_SIZE)/2;
		imgDrawable.setBounds(left, top, left+ICON_SIZE, top+ICON_SIZE);
		imgDrawable.draw(nomalCanvas);
		
		Drawable drawable = new BitmapDrawable(mContext.getResources(), nomalBitmap);
		drawable.setBounds(0, 0, mWidth, mHeight);
		return drawable;
	}

}
