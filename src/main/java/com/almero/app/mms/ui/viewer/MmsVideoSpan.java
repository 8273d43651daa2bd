/*
 * Shows a video as an inline thumbnail span that opens the video in a viewer when tapped. The
 * URI-based constructors decode one frame synchronously in makeDrawable, scale it to the target
 * width, and fall back to a video icon when no usable frame comes back. The MediaModel constructor
 * instead hands loading to initDrawable and gets the bitmap later through mSpanLoadedCallback,
 * which calls setDrawable. In detailed mode, touches toggle the selected state and redraw the
 * widget.
 */
package com.almero.app.mms.ui.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.util.ContentsUtil;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.MmsMediaMetadataRetriever;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.cache.ItemLoadedCallback;
import com.almero.app.mms.util.cache.ThumbnailManager;

import java.lang.ref.WeakReference;

public class MmsVideoSpan extends MmsImageSpan
{
	
	/**
	 * Uses the caller's width and height. Both must be set before makeDrawable, which scales the
	 * frame to nWidthDip and then replaces nHeightDip with the height it computes.
	 */
	public MmsVideoSpan(Context context, Uri uri, Integer pixel, Integer height, boolean isDetailed)
	{
		super(context, uri);
		mIsDetailed = isDetailed;
		nWidthDip = pixel;
		nHeightDip = height;
		makeDrawable();
	}

	/**
	 * Detailed spans default to 360 by 720 and others to 300 by 600. The height only stays in
	 * effect if makeDrawable falls back instead of scaling a frame.
	 */
	public MmsVideoSpan(Context context, Uri uri, boolean isDetailed)
	{
		super(context, uri);
		
		mIsDetailed = isDetailed;

		if(mIsDetailed) {
			nWidthDip = 360;
			nHeightDip = 720;
		} else {
			nWidthDip = 300;
			nHeightDip = 600;
		}

		makeDrawable();
	}

	public MmsVideoSpan(Context context, Uri uri)
	{
		this(context, uri, true);
	}

	/**
	 * Field initializers run after super returns, so mSpanLoadedCallback is already built when it
	 * is passed to initDrawable here.
	 */
	public MmsVideoSpan(Context context, MediaModel vodMod, boolean isVideo, ItemLoadedCallback imageLoadedCallback) {
		super(context, vodMod.getUri());
		mItemLoadedCallback = imageLoadedCallback;
		initDrawable(vodMod, isVideo, mSpanLoadedCallback);
	}
	/**
	 * Runs when the thumbnail arrives. It swaps in the new bitmap and forwards the result only
	 * when the constructor stored a non-null outer callback. The result must carry a bitmap,
	 * because setDrawable reads its size.
	 */
	private ItemLoadedCallback<ThumbnailManager.ImageLoaded> mSpanLoadedCallback = new ItemLoadedCallback<ThumbnailManager.ImageLoaded>() {
		@Override
		public void onItemLoaded(ThumbnailManager.ImageLoaded result, Throwable exception) {
			if (mItemLoadedCallback != null) {
				setDrawable(result.mBitmap);
				mItemLoadedCallback.onItemLoaded(result, exception);
			}
		}
	};
	@Override
	public void makeDrawable()
	{
		try
		{
			ImageUtil img = new ImageUtil(mContext);
			
			if (mContentUri != null)
			{
				
				MmsMediaMetadataRetriever retriever = new MmsMediaMetadataRetriever();
				try
				{
				
					retriever.setMode(MmsMediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
					retriever.setDataSource(mContext, mContentUri);
					
					Bitmap bitmap = retriever.getThumbnail();
					if(bitmap == null) {
						mImageDrawble = img.getVideoIcon();
						bFromResource = true;
					} else {
						try {
							// Keeps the aspect ratio with integer math, multiplying before
							// dividing: a 640 by 480 frame at width 300 gives 480 * 300 / 640 =
							// 225. A zero width throws ArithmeticException, which the catch below
							// turns into the video icon.
							int height = bitmap.getHeight() * nWidthDip / bitmap.getWidth();
							Bitmap vbitmap = img.makeupImage(bitmap, nWidthDip, height);
							nHeightDip = height;
							
							// The decoded frame is recycled once makeupImage has returned and is
							// not touched again.
							bitmap.recycle();
							
							mImageDrawble = new BitmapDrawable(mContext.getResources(), vbitmap);
							mImageDrawble.setBounds(0, 0, nWidthDip, height);
							
						} catch (OutOfMemoryError oome) {
							Toast.makeText(mContext, R.string.str_outofmemory, Toast.LENGTH_SHORT).show();
							mImageDrawble = img.getVideoIcon();
							bFromResource = true;
						} catch (Exception e) {
							mImageDrawble = img.getVideoIcon();
							bFromResource = true;
						}
					}
					
				}
				catch(Exception e)
				{
					// Any failure in setting the source or reading the frame leaves an empty
					// BitmapDrawable without setting bFromResource. The finally block still
					// releases the retriever.
					e.printStackTrace();
					
					mImageDrawble = new BitmapDrawable(mContext.getResources());
				}
				finally
				{
					retriever.release();
				}
			}
			else
				mImageDrawble = new BitmapDrawable(mContext.getResources());
			
			getFramedDrawable();
		}
		catch(Throwable t)
		{
			// Errors outside the inner catches, including those from getFramedDrawable, leave
			// through sneakyThrow, so makeDrawable needs no throws clause.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void setDrawable(Bitmap bitmap) {
		ImageUtil img = new ImageUtil(mContext);
		// The size comes from the loaded bitmap itself, not from the width given at construction.
		nWidthDip = bitmap.getWidth();
		nHeightDip = bitmap.getHeight();
						
		try {
			Bitmap vbitmap = img.makeupImage(bitmap, nWidthDip, nHeightDip);
			mImageDrawble = new BitmapDrawable(mContext.getResources(), vbitmap);
			mImageDrawble.setBounds(0, 0, nWidthDip, nHeightDip);
		} catch (OutOfMemoryError oome) {
			Toast.makeText(mContext, R.string.str_outofmemory, Toast.LENGTH_SHORT).show();
			mImageDrawble = img.getVideoIcon();
		} catch (Exception e) {
			mImageDrawble = img.getVideoIcon();
		}
		getFramedDrawable();
		// Taken after getFramedDrawable, so the weak reference sees mDrawable as it stands once
		// that call has run.
		mSelectDrawableRef = new WeakReference<>(mDrawable);
	}
	
	@Override
	public boolean onTouchEvent(View widget, MotionEvent event)
	{
		boolean bProcessed = true;
		
		// Down marks a detailed span selected, and up clears it and opens the video; cancel only
		// clears. Any other action returns false so the caller can handle it.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(mIsDetailed) setSelected(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			if(mIsDetailed) setSelected(false);
			break;
		case MotionEvent.ACTION_UP:
			if(mIsDetailed) setSelected(false);
			onClick(widget);
			break;
		default:
			bProcessed = false;
		}
		
		// A redraw is only needed in detailed mode, the only case where selection changes.
		if(mIsDetailed) widget.invalidate();
		return bProcessed;
	}

	@Override
	public void onClick(View widget)
	{
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The read grant lets the receiving viewer open the content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setData(mContentUri);
		
		String strTitle = ContentsUtil.getMediaTitle(mContext, mContentUri);
		if(strTitle != null)
			intent.putExtra("com.almero.app.video.content_title", strTitle);
		mContext.startActivity(intent);
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
