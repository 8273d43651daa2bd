/*
 * Shows one attachment of a ContentsData item on a detail page, choosing how to present it from
 * the content type of the URI at the stored position, and adds a size and date line. The factory
 * stores the data and position in the arguments bundle. onCreate reads them back and creates a
 * DetailedContentsImageLoader, and onCreateView inflates the layout and calls present. Still
 * images, video frames and audio artwork go through the loader: a cached bitmap is drawn at once,
 * otherwise the view is first set up with null and then set up again when the loader's callback
 * delivers the bitmap.
 */
package com.almero.app.mms.ui.contentbox;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.ContentsUtil;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DetailedContentsFragment extends Fragment {
	private static final String TAG = "DetailedContentsFragment";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	/**
	 * Per instance; each onCreate sets it to its own host activity.
	 */
	private Context mContext; 
	
	/**
	 * Size of the audio thumbnail. It is public because the loader creates its blank audio bitmap
	 * at this size, and setAudioThumbnail draws into that bitmap with the same bounds.
	 */
	public static final int THUMBNAIL_AUDIO_WIDTH = 200;
	public static final int THUMBNAIL_AUDIO_HEIGHT = 200;
	
	/**
	 * Size of the composed video thumbnail bitmap: the frame background fills it and the video
	 * frame is inset inside it.
	 */
	private static final int THUMBNAIL_VIDEO_WIDTH = 400;
	private static final int THUMBNAIL_VIDEO_HEIGHT = 300;
	
	/**
	 * Restored from the arguments in onCreate; mPosition selects which URI of the data item this
	 * page shows.
	 */
	private ContentsData mContentsdata;
	private int mPosition;
	
	private ScaleImageView mContentImage;
	private GifAnimatedView mAnimatedImage;
	private ImageView mContentVideo;
	private ImageButton mPlayBtn;
	
	private DetailedContentsImageLoader detailedContentsImageLoader;
	
	/**
	 * Only contentsData and position are kept, under the keys onCreate reads back; as fragment
	 * arguments they are restored when the fragment is re-created.
	 */
	public static DetailedContentsFragment newInstance(Context context, ContentsData contentsData, int position) {
		DetailedContentsFragment f = new DetailedContentsFragment();
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("content_data", contentsData);
		bundle.putInt("content_position", position);
		
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContentsdata = getArguments().getParcelable("content_data");
		mPosition = getArguments().getInt("content_position");
		
		detailedContentsImageLoader = new DetailedContentsImageLoader();
		// The cast throws ClassCastException unless the host activity is a DetailedContentsViewer.
		mContext = (DetailedContentsViewer) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays null when there is no data, so the fragment then has no view; a null URI gives the
		// inflated layout with nothing presented and no info line.
		View v = null;
		
		if(mContentsdata != null) {
			v = inflater.inflate(R.layout.detailed_contents_view, container, false);
			
			mContentImage = (ScaleImageView) v.findViewById(R.id.contents_imageView);
			mAnimatedImage = (GifAnimatedView) v.findViewById(R.id.contents_gifView);
			mContentVideo = (ImageView) v.findViewById(R.id.contents_videoView);
			mPlayBtn = (ImageButton) v.findViewById(R.id.btn_play);
			
			Uri uri = mContentsdata.getContentUri(mPosition);
			if(DEBUG) Log.i(TAG, "Uri = " + uri);
			
			if(uri != null) {
				present(uri);
				initializeInfoLayout(uri, v);
			}
		}
		
		return v;
	}
	
	private void initializeInfoLayout(Uri uri, View v) {
		TextView timeTextView = (TextView) v.findViewById(R.id.camera_contents_time);
		TextView sizeTextView = (TextView) v.findViewById(R.id.camera_contents_size);
        
		long file_size = mContentsdata.getContentSize(uri);
		long date = mContentsdata.getDate();
		
		// Integer division truncates: 1536 bytes shows as 1KB, and anything under 1024 bytes shows
		// as 0KB.
		sizeTextView.setText(new StringBuffer(Long.toString(file_size / 1024) + "KB").toString());

        timeTextView.setText(getCreateTime(date));
	}
	
	private String getCreateTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		
		// The pattern comes from a string resource, so it can differ per locale; formatting uses
		// the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat(mContext.getResources().getString(R.string.attachview_date_format));
		return format.format(c.getTime());
	}
	
	private void present(final Uri uri) {
		// A type with no case here leaves all four content views untouched.
		switch(mContentsdata.getContentType(uri)) {
			case ContentsData.IMAGES_CONTENTS:
				presentImageThumbnail(uri);
				break;
			case ContentsData.ANIMATED_IMAGES_CONTENTS:
				presentAnimatedImageThumbnail(uri);
				break;
			case ContentsData.VIDEO_CONTENTS:
				presentVideoThumbnail(uri);
				break;
			case ContentsData.AUDIO_CONTENTS:
				presentAudioThumbnail(uri);
				break;
		}
	}
	
	private void presentImageThumbnail(Uri uri) {
		// Returns the cached bitmap or null; on a miss the callback runs later, on this thread's
		// looper, with the loaded bitmap.
		Bitmap bitmap = detailedContentsImageLoader.asyncDetailedContentsImageLoader(mContext, uri, mContentsdata.getContentType(uri), new DetailedContentsImageLoader.DetailedContentsImageCallBack() {
						public void detailedContentsImageLoaded(Bitmap bt) {
							if(bt != null)
								setImageThunbnail(bt);
						}
					 }
				);

		// Called even with null so the view becomes visible right away; the callback fills in the
		// bitmap later.
		setImageThunbnail(bitmap);
	}
	
	private void presentAnimatedImageThumbnail(Uri uri) {
		// Animated images bypass the loader; the GifAnimatedView is given the URI directly.
		mAnimatedImage.setGifImageUri(uri);
		
		mAnimatedImage.setVisibility(View.VISIBLE);
		mAnimatedImage.invalidate();
	}
	
	private void presentVideoThumbnail(final Uri uri) {
		Bitmap bitmap = detailedContentsImageLoader.asyncDetailedContentsImageLoader(mContext, uri, mContentsdata.getContentType(uri), new DetailedContentsImageLoader.DetailedContentsImageCallBack() {
							public void detailedContentsImageLoaded(Bitmap bt) {
								setVideoThumbnail(bt, uri);
							}
					  	 }
					);
		
		// As with images, this draws now with the cached frame or null, and the callback draws
		// again once the frame has loaded.
		setVideoThumbnail(bitmap, uri);
	}
	
	private void presentAudioThumbnail(final Uri uri) {
		Bitmap bitmap = detailedContentsImageLoader.asyncDetailedContentsImageLoader(mContext, uri, mContentsdata.getContentType(uri), new DetailedContentsImageLoader.DetailedContentsImageCallBack() {
							public void detailedContentsImageLoaded(Bitmap bt) {
								setAudioThumbnail(bt, uri);
							}
						 }
					);

		setAudioThumbnail(bitmap, uri);
	}
	
	private void setImageThunbnail(Bitmap bitmap) {
		if(bitmap != null) {
			mContentImage.setImageBitmap(bitmap);
		}
		
		mContentImage.setVisibility(View.VISIBLE);
	}
	
	private void setVideoThumbnail(Bitmap bitmap, final Uri uri) {
		Drawable drawable = null;
		ImageUtil img = new ImageUtil(mContext);
		
		// The frame background covers the whole 400x300 bitmap, then the video frame is inset by
		// the padding on every side. For example, a padding of 6 px gives bounds 6,6 to 394,294.
		Bitmap thumbnailBitmap = Bitmap.createBitmap(THUMBNAIL_VIDEO_WIDTH, THUMBNAIL_VIDEO_HEIGHT, Bitmap.Config.ARGB_8888);
		
		if(thumbnailBitmap != null) {
			Canvas overlayCanvas = new Canvas(thumbnailBitmap);
			
			Drawable bgImg = mContext.getResources().getDrawable(R.drawable.thumbnail_frame_list_dark);
			
			bgImg.setBounds(0, 0, THUMBNAIL_VIDEO_WIDTH, THUMBNAIL_VIDEO_HEIGHT);
			bgImg.draw(overlayCanvas);
			
			int paddingSpace = ImageUtil.convertToPx(mContext, 3);
			
			Drawable imgDrawable = img.getDrawable(bitmap);
			
			imgDrawable.setBounds(paddingSpace, paddingSpace, THUMBNAIL_VIDEO_WIDTH - paddingSpace, THUMBNAIL_VIDEO_HEIGHT-paddingSpace);
			imgDrawable.draw(overlayCanvas);
			
			drawable = new BitmapDrawable(mContext.getResources(), thumbnailBitmap);
			drawable.setBounds(0, 0, THUMBNAIL_VIDEO_WIDTH, THUMBNAIL_VIDEO_HEIGHT);			
		}

		// The source bitmap may be held by the loader's cache, so it is left for the loader to
		// recycle.
		
		if(drawable == null) {
			// Fallback icon, used when no composed drawable was built.
			ImageUtil images = new ImageUtil(mContext);
			drawable = images.getVideoIcon();
		}
		
		mContentVideo.setImageDrawable(drawable);
		mContentVideo.setVisibility(View.VISIBLE);
		
		mPlayBtn.setVisibility(View.VISIBLE);
		// Replaces any listener set by an earlier call for the same URI.
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent videoIntent = new Intent(Intent.ACTION_VIEW);
				videoIntent.setData(uri);
				String title = ContentsUtil.getMediaTitle(mContext, uri);
				if(title != null)
					videoIntent.putExtra("com.almero.app.video.content_title", title);
				// FLAG_GRANT_READ_URI_PERMISSION lets the receiving player read a content URI this
				// app can access; the title extra is added only when a title is found.
				videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(videoIntent);
			}
		});
	}
	
	private void setAudioThumbnail(Bitmap bitmap, final Uri uri) {
		Drawable drawable = null;
		
		if(bitmap != null) {
			// Draws into the given bitmap itself, not a copy, so the bitmap the loader returned or
			// sent is changed in place.
			Canvas overlayCanvas = new Canvas(bitmap);
			
			Drawable bgImg = mContext.getResources().getDrawable(R.drawable.thumbnail_frame_list_dark);
			
			bgImg.setBounds(0, 0, THUMBNAIL_AUDIO_WIDTH, THUMBNAIL_AUDIO_HEIGHT);
			bgImg.draw(overlayCanvas);
			
			int paddingSpace = ImageUtil.convertToPx(mContext, 3);
			
			Drawable imgDrawable = mContext.getResources().getDrawable(R.drawable.mms_contents_play_button_nor_bg);
			
			imgDrawable.setBounds(paddingSpace, paddingSpace, THUMBNAIL_AUDIO_WIDTH - paddingSpace, THUMBNAIL_AUDIO_HEIGHT-paddingSpace);
			imgDrawable.draw(overlayCanvas);
			
			drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			drawable.setBounds(0, 0, THUMBNAIL_AUDIO_WIDTH, THUMBNAIL_AUDIO_HEIGHT);			
		
		} else {
			// Without a bitmap, the play button drawable alone is shown at the 200x200 bounds.
			drawable = mContext.getResources().getDrawable(R.drawable.mms_contents_play_button_nor_bg);
			drawable.setBounds(0, 0, THUMBNAIL_AUDIO_WIDTH, THUMBNAIL_AUDIO_HEIGHT);
		}
		
		// Audio uses the play button itself as the thumbnail, unlike video, which uses
		// mContentVideo.
		mPlayBtn.setImageDrawable(drawable);
		mPlayBtn.setVisibility(View.VISIBLE);
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent musicIntent = new Intent(Intent.ACTION_VIEW);
				musicIntent.setData(uri);
				String title = ContentsUtil.getMediaTitle(mContext, uri);
				if(title != null)
					musicIntent.putExtra("com.almero.app.music.content_title", title);
				musicIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(musicIntent);
			}
		});
	}
	
	/**
	 * Not a Fragment override: it runs only when the host calls it, and needs onCreateView to have
	 * set mContentImage first.
	 */
	public void onConfigurationChanged() {
		mContentImage.onConfigurationChanged();
	}
	
	/**
	 * Not Fragment.onDestroy, so it runs only when called directly; after it the loader has no
	 * cache, so later loads are no longer stored.
	 */
	public void onDestory() {
		detailedContentsImageLoader.clearImageCache();
	}
	
}
