/*
 * Builds the slide image for a video: a white box over which a frame taken from the media URI is
 * stretched, with a play button centered on it, or a missing-video placeholder when no frame can
 * be read.
 */
package com.almero.app.mms.ui.mmsedit.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.almero.app.mms.R;
import com.almero.app.mms.util.ImageUtil;

public class VideoDrawable extends DrawableInterface {

	public VideoDrawable(Context context, Uri mediaUri, int width, int height) {
		super(context, mediaUri, width, height);
	}

	@Override
	protected Drawable makeNormalDrawable() {
		Drawable drawable;
		
		Bitmap nomalBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		Canvas nomalCanvas = new Canvas(nomalBitmap);
		nomalCanvas.drawRect(0, 0, nomalCanvas.getWidth(), nomalCanvas.getHeight(), paint);
		
		Bitmap bitmap;
		Drawable imgDrawable;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		ImageUtil img = new ImageUtil(mContext);
		bitmap = null;
		try {
			retriever.setDataSource(mContext, mMediaUri);
			// A negative time asks the retriever for any representative frame rather than one at a
			// given position.
			bitmap = retriever.getFrameAtTime(-1);
		} catch (OutOfMemoryError e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				// Released in finally so the retriever is freed on every path; a failure while
				// releasing is ignored.
				retriever.release();
			} catch (Exception e) {
			}
		}
		
		// Null here after a swallowed out-of-memory or runtime failure, or when the retriever
		// returns no frame.
		if (bitmap == null) {
			imgDrawable = mContext.getResources().getDrawable(R.drawable.ic_missing_thumbnail_video);
			imgDrawable.setBounds(0, 0, mWidth, mHeight);
			imgDrawable.draw(nomalCanvas);
		} else {
			imgDrawable = img.getDrawable(bitmap);
			imgDrawable.setBounds(0, 0, mWidth, mHeight);
			imgDrawable.draw(nomalCanvas);
			
			// Overlay the play button centered on the frame
			Drawable resDrawable = mContext.getResources().getDrawable(R.drawable.mms_contents_play_button);
			int overlayWidth = resDrawable.getIntrinsicWidth();
			int overlayHeight = resDrawable.getIntrinsicHeight();
			// Uses the button's intrinsic size, not the box size; e.g. a 120-wide box and a
			// 40-wide button give left 40.
			int left = (mWidth - overlayWidth)/2;
			int top = (mHeight - overlayHeight)/2;
			resDrawable.setBounds(left, top, left+overlayWidth, top+overlayHeight);
			resDrawable.draw(nomalCanvas);
		}
		
		drawable = new BitmapDrawable(mContext.getResources(), nomalBitmap);
		drawable.setBounds(0, 0, mWidth, mHeight);
		
		return drawable;
	}

}
