package com.almero.app.mms.ui.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.mmsedit.drawable.DrawableInterface;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.cache.ItemLoadedCallback;
import com.almero.app.mms.util.cache.ThumbnailManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * An image of a message body, drawn in a frame on its U+FFFC placeholder, that opens in a viewer
 * when tapped. The base of the other media spans of the viewer (sound, video, vCard, vCalendar,
 * attachment): a subclass makes mImageDrawble in makeDrawable and frames it with
 * getFramedDrawable. In the detailed viewer a pressed span is drawn with a highlighted frame.
 */
public class MmsImageSpan extends ImageSpan {
	private static final String TAG = "MmsImageSpan";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	private static final int FRAME_COLOR = 0xffd9d9d9;
	private static final int VCARD_BACKGROUND_COLOR = 0xfffafafa;

	protected Context mContext;
	protected Uri mContentUri;
	/** The size the content is drawn at, in pixels. */
	protected int nWidthDip;
	protected int nHeightDip;
	/** The content itself, with its bounds set. */
	protected Drawable mImageDrawble;
	/** The framed content, as drawn. */
	protected Drawable mDrawable;
	/** The framed content as drawn while pressed. */
	protected Drawable mSelectedDrawable;
	/** The drawable last handed to drawing; cleared when the state or content changes. */
	protected WeakReference<Drawable> mSelectDrawableRef;
	/** True in the detailed viewer, where a pressed span is highlighted. */
	protected boolean mIsDetailed = true;
	/** True while the content is an icon from the resources rather than the media itself. */
	protected boolean bFromResource = false;
	/** The caller's callback for a thumbnail loaded in the background. */
	protected ItemLoadedCallback mItemLoadedCallback;

	private boolean mSelected = false;
	private final int mFrameWidth;

	private final ItemLoadedCallback<ThumbnailManager.ImageLoaded> mImageLoadedCallback =
			new ItemLoadedCallback<ThumbnailManager.ImageLoaded>() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemLoaded(ThumbnailManager.ImageLoaded result, Throwable exception) {
			if (result != null && result.mBitmap != null) {
				setDrawable(result.mBitmap);
			}
			if (mItemLoadedCallback != null) {
				mItemLoadedCallback.onItemLoaded(result, exception);
			}
		}
	};

	/**
	 * For subclasses: they set the size and call makeDrawable themselves.
	 */
	public MmsImageSpan(Context context, Uri uri) {
		super(context, uri, ImageSpan.ALIGN_BOTTOM);
		mContext = context;
		mContentUri = uri;
		mFrameWidth = context.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_focused_width);
	}

	/**
	 * An image decoded now from uri, at most width pixels wide.
	 */
	public MmsImageSpan(Context context, Uri uri, Integer width, boolean isDetailed) {
		this(context, uri);
		mIsDetailed = isDetailed;
		nWidthDip = width;
		makeDrawable();
	}

	/**
	 * An image whose thumbnail loads in the background: a placeholder is drawn until it arrives,
	 * then imageLoadedCallback is told (to redraw the text).
	 */
	public MmsImageSpan(Context context, MediaModel model, Integer width, boolean isDetailed,
			ItemLoadedCallback imageLoadedCallback) {
		this(context, model.getUri());
		mIsDetailed = isDetailed;
		nWidthDip = width;
		mItemLoadedCallback = imageLoadedCallback;
		initDrawable(model, false, mImageLoadedCallback);
	}

	/**
	 * Decodes the image to fit nWidthDip; an image that cannot be read shows the broken-image
	 * icon.
	 */
	public void makeDrawable() {
		ImageUtil img = new ImageUtil(mContext);
		Bitmap bitmap = null;
		if (mContentUri != null) {
			try {
				bitmap = img.resizeImageInside(mContentUri, nWidthDip > 0 ? Integer.valueOf(nWidthDip) : null, null);
			} catch (IOException e) {
				Log.e(TAG, "makeDrawable: cannot read " + mContentUri, e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "makeDrawable: out of memory for " + mContentUri);
			}
		}

		if (bitmap != null) {
			nWidthDip = bitmap.getWidth();
			nHeightDip = bitmap.getHeight();
			mImageDrawble = new BitmapDrawable(mContext.getResources(), bitmap);
			mImageDrawble.setBounds(0, 0, nWidthDip, nHeightDip);
			bFromResource = false;
		} else {
			mImageDrawble = img.getXboxIcon();
			bFromResource = true;
		}
		getFramedDrawable();
	}

	/**
	 * Shows a placeholder (the video icon, or the missing-picture icon) and asks the thumbnail
	 * cache for the model's thumbnail; callback gets it when it is ready.
	 */
	@SuppressWarnings("unchecked")
	protected void initDrawable(MediaModel model, boolean isVideo,
			ItemLoadedCallback<ThumbnailManager.ImageLoaded> callback) {
		ImageUtil img = new ImageUtil(mContext);
		if (isVideo) {
			mImageDrawble = img.getVideoIcon();
		} else {
			mImageDrawble = mContext.getResources().getDrawable(R.drawable.ic_missing_thumbnail_picture);
			mImageDrawble.setBounds(0, 0, mImageDrawble.getIntrinsicWidth(), mImageDrawble.getIntrinsicHeight());
		}
		bFromResource = true;
		getFramedDrawable();

		if (isVideo && model instanceof VideoModel) {
			((VideoModel) model).loadThumbnailBitmap(callback);
		} else if (model instanceof ImageModel) {
			((ImageModel) model).loadThumbnailBitmap(callback);
		}
	}

	/**
	 * Shows a loaded bitmap, scaled down to nWidthDip when that is set and the bitmap is wider.
	 */
	public void setDrawable(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (nWidthDip > 0 && width > nWidthDip && width > 0) {
			height = height * nWidthDip / width;
			width = nWidthDip;
		}
		nWidthDip = width;
		nHeightDip = height;
		mImageDrawble = new BitmapDrawable(mContext.getResources(), bitmap);
		mImageDrawble.setBounds(0, 0, width, height);
		bFromResource = false;
		getFramedDrawable();
	}

	/**
	 * Frames mImageDrawble: a thin frame around it, highlighted in the pressed version.
	 */
	public void getFramedDrawable() {
		mDrawable = frame(FRAME_COLOR, 0);
		mSelectedDrawable = frame(DrawableInterface.CONTENT_OBJECT_BORDER_COLOR, 0);
		mSelectDrawableRef = null;
	}

	/**
	 * Frames an icon (vCard, vCalendar) on a light background, which the icon's transparent parts
	 * let through.
	 */
	public void getFramedDrawableForVcard() {
		mDrawable = frame(FRAME_COLOR, VCARD_BACKGROUND_COLOR);
		mSelectedDrawable = frame(DrawableInterface.CONTENT_OBJECT_BORDER_COLOR, VCARD_BACKGROUND_COLOR);
		mSelectDrawableRef = null;
	}

	private Drawable frame(int frameColor, int backgroundColor) {
		if (mImageDrawble == null) {
			return null;
		}
		Rect content = mImageDrawble.getBounds();
		int width = content.width();
		int height = content.height();
		if (width <= 0 || height <= 0) {
			width = Math.max(mImageDrawble.getIntrinsicWidth(), 1);
			height = Math.max(mImageDrawble.getIntrinsicHeight(), 1);
		}

		Drawable[] layers;
		if (backgroundColor != 0) {
			layers = new Drawable[] { new ColorDrawable(frameColor), new ColorDrawable(backgroundColor), mImageDrawble };
		} else {
			layers = new Drawable[] { new ColorDrawable(frameColor), mImageDrawble };
		}
		LayerDrawable framed = new LayerDrawable(layers);
		for (int i = 1; i < layers.length; i++) {
			framed.setLayerInset(i, mFrameWidth, mFrameWidth, mFrameWidth, mFrameWidth);
		}
		framed.setBounds(0, 0, width + mFrameWidth * 2, height + mFrameWidth * 2);
		return framed;
	}

	public void setSelected(boolean selected) {
		if (mSelected != selected) {
			mSelected = selected;
			mSelectDrawableRef = null;
		}
	}

	@Override
	public Drawable getDrawable() {
		if (mSelected && mSelectedDrawable != null) {
			return mSelectedDrawable;
		}
		return (mDrawable != null) ? mDrawable : mImageDrawble;
	}

	private Drawable getCachedDrawable() {
		Drawable d = (mSelectDrawableRef != null) ? mSelectDrawableRef.get() : null;
		if (d == null) {
			d = getDrawable();
			mSelectDrawableRef = new WeakReference<Drawable>(d);
		}
		return d;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		return measureDrawable(getCachedDrawable(), fm);
	}

	/**
	 * The width of a span drawn as d standing on the baseline, with fm (when given) set to its
	 * height above the baseline; 0 without a drawable.
	 */
	public static int measureDrawable(Drawable d, Paint.FontMetricsInt fm) {
		if (d == null) {
			return 0;
		}
		Rect rect = d.getBounds();
		if (fm != null) {
			fm.ascent = -rect.bottom;
			fm.descent = 0;
			fm.top = fm.ascent;
			fm.bottom = 0;
		}
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
			int top, int y, int bottom, Paint paint) {
		Drawable d = getCachedDrawable();
		if (d == null) {
			return;
		}
		canvas.save();
		canvas.translate(x, bottom - d.getBounds().bottom);
		d.draw(canvas);
		canvas.restore();
	}

	/**
	 * Press highlights the span (detailed viewer only) and release opens it.
	 */
	public boolean onTouchEvent(View widget, MotionEvent event) {
		boolean processed = true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mIsDetailed) setSelected(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsDetailed) setSelected(false);
				break;
			case MotionEvent.ACTION_UP:
				if (mIsDetailed) setSelected(false);
				onClick(widget);
				break;
			default:
				processed = false;
		}

		if (mIsDetailed) widget.invalidate();
		return processed;
	}

	/**
	 * Opens the content in a viewer, typed as its provider names it (an image by default).
	 */
	public void onClick(View widget) {
		if (mContentUri == null) {
			return;
		}
		String type = mContext.getContentResolver().getType(mContentUri);
		if (type == null) {
			type = "image/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(mContentUri, type);
		if (type.startsWith("image/")) {
			intent.putExtra("gallery_photoview", "callby_message");
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (DEBUG) Log.w(TAG, "onClick: no viewer for " + type);
		}
	}
}
