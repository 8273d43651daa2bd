/*
 * Builds the slide image for a picture: a white box with a frame drawable, over which the image at
 * the media URI is drawn after being resized to fit, or a missing-picture placeholder when it
 * can't be loaded.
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
import com.almero.app.mms.util.ImageUtil;

import java.io.IOException;

public class ImageDrawable extends DrawableInterface {

	public ImageDrawable(Context context, Uri mediaUri, int width, int height) {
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
		Drawable bgImg = mContext.getResources().getDrawable(R.drawable.thumbnail_frame_list_dark);
		bgImg.setBounds(0, 0, mWidth, mHeight);
		bgImg.draw(nomalCanvas);
		
		Drawable imgDrawable;
		ImageUtil img = new ImageUtil(mContext);
		Bitmap bitmap = null;
		try {
			bitmap = img.resizeImageInside(mMediaUri, Integer.valueOf(mWidth), Integer.valueOf(mHeight));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (bitmap != null) {
			imgDrawable = img.getDrawable(bitmap);
		} else {
			imgDrawable = mContext.getResources().getDrawable(R.drawable.ic_missing_thumbnail_picture);
		}
		
		// Stretched over the whole box, whatever the loaded image's own proportions.
		imgDrawable.setBounds(0, 0, mWidth, mHeight);
		imgDrawable.draw(nomalCanvas);
		
		if (bitmap != null) {
			// The pixels now live in nomalBitmap, so the loaded bitmap is no longer needed.
			bitmap.recycle();
		}
		
		Drawable drawable = new BitmapDrawable(mContext.getResources(), nomalBitmap);
		drawable.setBounds(0, 0, mWidth, mHeight);
		return drawable;
	}

}
