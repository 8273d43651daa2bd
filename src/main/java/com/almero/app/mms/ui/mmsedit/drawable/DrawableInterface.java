/*
 * Base for slide images of a given size. createDrawable asks the subclass for the normal image and
 * then derives a focused image from it. updateDrawable frees both bitmaps and rebuilds them at a
 * new size. Both stored drawables are expected to be BitmapDrawable, since recycleDrawable and
 * makeFocusedDrawable cast them.
 */
package com.almero.app.mms.ui.mmsedit.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.almero.app.mms.R;
import com.almero.app.mms.util.ImageUtil;

public abstract class DrawableInterface {

	protected Uri mMediaUri;
	protected Context mContext;
	protected Drawable mNormalDrawable;
	protected Drawable mFocusedDrawable;
	protected int mWidth;
	protected int mHeight;
	
	protected final int FOCUSED_BORDER_WIDTH;
	public static final int CONTENT_OBJECT_BORDER_COLOR = 0xff00b3d3;
	
	public DrawableInterface(Context context, Uri mediaUri, int width, int height) {
		mContext = context;
		mWidth = width;
		mHeight = height;
		mMediaUri = mediaUri;
		FOCUSED_BORDER_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_focused_width);
	}
	
	public void createDrawable() {
		// The normal image must be built first, because makeFocusedDrawable copies pixels from it.
		mNormalDrawable = makeNormalDrawable();
		mFocusedDrawable = makeFocusedDrawable();
	}

	public Drawable getNomalDrawable() {
		return mNormalDrawable;
	}
	
	public Drawable getFocusedDrawable() {
		return mFocusedDrawable;
	}
	
	public void recycleDrawable() {
		if (mNormalDrawable != null) {
			ImageUtil.clearBitmap((BitmapDrawable)mNormalDrawable);
		} 
		// Nulled after clearing, so a repeated call skips the clear.
		mNormalDrawable = null;
		
		if (mFocusedDrawable != null) {
			ImageUtil.clearBitmap((BitmapDrawable)mFocusedDrawable);
		} 
		mFocusedDrawable = null;
	}
	
	public void updateDrawable(int width, int height) {
		recycleDrawable();
		
		mWidth = width;
		mHeight = height;
		
		createDrawable();
	}
	
	protected Drawable makeFocusedDrawable() {
		Bitmap focusedBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(CONTENT_OBJECT_BORDER_COLOR);
		// Inner area inset by the border width; e.g. 100 by 80 with a border of 4 gives (4, 4, 96,
		// 76).
		Rect dst = new Rect(FOCUSED_BORDER_WIDTH, FOCUSED_BORDER_WIDTH, mWidth - FOCUSED_BORDER_WIDTH, mHeight - FOCUSED_BORDER_WIDTH);
		Canvas focusedCanvas = new Canvas(focusedBitmap);
		// The whole bitmap is first filled with the border color; copying the normal image's inner
		// area over it leaves only a frame of that color.
		focusedCanvas.drawRect(0, 0, focusedBitmap.getWidth(), focusedBitmap.getHeight(), paint);
		
		Drawable normalDrawable = getNomalDrawable();
		if (normalDrawable != null) {
			Bitmap bitmap = ((BitmapDrawable)normalDrawable).getBitmap();
			focusedCanvas.drawBitmap(bitmap, dst, dst, paint);	
		} 
	
		Drawable focuseDrawable = new BitmapDrawable(mContext.getResources(), focusedBitmap);
		focuseDrawable.setBounds(0, 0, mWidth, mHeight);
		return focuseDrawable;
	}
	
	protected abstract Drawable makeNormalDrawable();
}
