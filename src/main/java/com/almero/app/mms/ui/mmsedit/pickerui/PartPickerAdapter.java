/*
 * Lists the parts of an MMS slideshow as checkable rows and keeps per-kind counts of the checked
 * ones, so rows of a kind can be greyed out once a limit is reached. Subclasses fill mItems;
 * getView binds each row and starts a thumbnail load for images and video. The CheckBoxListener
 * updates mSelectList and the counts, then calls updateList, which sets each ItemData.enable and
 * refreshes every holder already bound. Thumbnails are decoded on one background worker at a time,
 * stored in a soft-reference cache, and posted back through a Handler to the ImageView whose tag
 * still matches the loaded Uri.
 */
package com.almero.app.mms.ui.mmsedit.pickerui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.mmsedit.ContentsCount;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsMediaMetadataRetriever;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses supply the rows through setSlideshowModel and may override drawSlideBackgroundColor,
 * updateSlideCount and isEnablePart.
 */
public abstract class PartPickerAdapter extends BaseAdapter {

	private static final String TAG = "PduPartPickerAdapter";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	/**
	 * Prefixes matched case-insensitively against the start of a mime type to sort parts into
	 * image, video and audio.
	 */
	private static String IMAGE = "image/";
	private static String VIDEO = "video/";
	private static String AUDIO = "audio/";
	
	/**
	 * Keys passed to disableUnckecked and enableAll to choose which kind of part to act on.
	 */
	protected static final int IMAGE_TYPE = 10;
	protected static final int VIDEO_TYPE = 20;
	protected static final int AUDIO_TYPE = 30;
	protected static final int VCARD_TYPE = 40;
	protected static final int VCALENDAR_TYPE = 50;
	
	/**
	 * Rows in display order; getView indexes this list directly.
	 */
	protected ArrayList<ItemData> mItems = new ArrayList<ItemData>();
	/**
	 * Ids of the checked items; CheckBoxListener, setSelectList and disableUnckecked all test
	 * membership by id.
	 */
	protected ArrayList<String> mSelectList = new ArrayList<String>();
	/**
	 * Each holder bound so far, kept so updateList can restyle rows already on screen.
	 */
	protected ArrayList<ViewHolder> mViewList = new ArrayList<ViewHolder>();
	
	/**
	 * Checked item counts per kind, handed to mContentsCounter through the Attached callbacks.
	 */
	private int mImageCount;
	private int mVideoCount;
	private int mAudioCount;
	private int mVCardCount;
	private int mVCalendarCount;

	private Context mContext;
	private LayoutInflater mAdapterInflater;
	private final int mIconWidth;
	private final int mIconHeight;
	/**
	 * Thumbnails keyed by media Uri; soft references let the VM reclaim bitmaps under memory
	 * pressure, after which a lookup misses and the thumbnail is loaded again.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> imageCache;
	private ThumbnailLoder mThumbnailLoder;
	/**
	 * Handler() binds to the Looper of the thread that builds the adapter, so construction must
	 * happen on the UI thread for thumbnail posts to reach the views.
	 */
	private Handler mThumnailHandler = new Handler();
	
    /**
     * The counter reads the live count fields through these callbacks each time it is asked, so
     * nothing needs to be pushed into it when a count changes.
     */
    private ContentsCount mContentsCounter = new ContentsCount(
	        new ContentsCount.Attached() {

    		@Override
    		public int attachedImage() {
    			return mImageCount;
    		}

    		@Override
    		public int attachedVideo() {
    			return mVideoCount;
    		}

    		@Override
    		public int attachedAudio() {
    			return mAudioCount;
    		}

			@Override
			public int attachedVCard() {
				return mVCardCount;
			}

			@Override
			public int attachedVCalendar() {
				return mVCalendarCount;
			}

    		@Override
    		public int attachedTotal() {
    			// The total counts only images, video and audio; vCard and vCalendar selections
    			// are left out of it.
    			return (mImageCount + mVideoCount + mAudioCount);
    		}
    });

	public PartPickerAdapter(Context context) {
		mIconWidth = context.getResources().getDimensionPixelSize(R.dimen.picker_icon_width);
		mIconHeight = context.getResources().getDimensionPixelSize(R.dimen.picker_icon_height);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mAdapterInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageCache = new HashMap<Uri, SoftReference<Bitmap>>();
		mThumbnailLoder = new ThumbnailLoder();
	}

	public abstract void setSlideshowModel(SlideshowModel slideshow);

	public ArrayList<String> getSelectList() {
		return mSelectList;
	}

	/**
	 * A null or empty list leaves the current selection and counts untouched; otherwise the list
	 * is adopted and all five counts are rebuilt from mItems.
	 */
	public void setSelectList(ArrayList<String> selectList) {
		if(null != selectList && 0 != selectList.size()) {
			mSelectList = selectList;
			mImageCount = mVideoCount = mAudioCount = mVCardCount = mVCalendarCount = 0;
			for (ItemData item : mItems) {
				if (!mSelectList.contains(item.id)) {
					continue;
				}
				if(isImage(item.mimeType)) {
					mImageCount++;
				} else if(isVideo(item.mimeType)) {
					mVideoCount++;
				} else if(isAudio(item.mimeType)) {
					mAudioCount++;
				} else if(isVCard(item.mimeType)) {
					mVCardCount++;
				} else if(isVCalendar(item.mimeType)) {
					mVCalendarCount++;
				}
			}
		}
		// Runs in every case, so even an ignored list re-applies the enable rules.
		updateList();
	}

	@Override
	public int getCount() {
		return (null != mItems) ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (null != mItems) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A recycled convertView brings back its holder through the tag, but the child views are
	 * looked up again each time and the holder is pointed at the new item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemData itemData = mItems.get(position);
		ViewHolder holder;
		if (null == convertView) {
			convertView = mAdapterInflater.inflate(R.layout.pdupart_picker_group_2line, null);
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.data = itemData;
		holder.mainText = (TextView) convertView.findViewById(R.id.MainText);
		holder.mainIcon = (ImageView) convertView.findViewById(R.id.MainIcon);
		holder.subTextA = (TextView) convertView.findViewById(R.id.subtextA);
		holder.mCheck = (CheckBox) convertView.findViewById(R.id.Func_checkbox);
		
		holder.mainIcon.setMinimumHeight(mIconHeight);
		holder.mainIcon.setMinimumWidth(mIconWidth);
		holder.mainIcon.setMaxHeight(mIconHeight);
		holder.mainIcon.setMaxWidth(mIconWidth);
		holder.mainIcon.setAdjustViewBounds(true);
		holder.mainIcon.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
		holder.subTextA.setPadding(1, 0, 0, 0);
		holder.mCheck.setVisibility(View.VISIBLE);
		// The listener is attached before setChecked, so that call reaches this item's listener;
		// because the state matches mSelectList, its contains checks leave the list and counts
		// unchanged.
		holder.mCheck.setOnCheckedChangeListener(new CheckBoxListener(itemData));
		holder.mCheck.setChecked(mSelectList.contains(itemData.id));
		holder.mainText.setText(new String(itemData.id));
		holder.subTextA.setText(itemData.mimeType);
		
		// Shows a cached thumbnail or a type icon right away; a cache miss queues a background
		// load.
		displayThumbnail(itemData.mimeType, itemData.meidaUri, holder.mainIcon);
		
		if(isEnablePart(holder)) {
			holder.enableListItem(Boolean.TRUE);
		} else {
			holder.enableListItem(Boolean.FALSE);
		}
		// A recycled holder is the same object, so this check keeps mViewList from holding it
		// twice.
		if(!mViewList.contains(holder)) {
			mViewList.add(holder);
		}
		convertView.setTag(holder);
		drawSlideBackgroundColor(convertView, itemData.slideIndex);
		return convertView;
	}

	protected void drawSlideBackgroundColor(View view, int index) {
	};

	/**
	 * Shows a cached thumbnail for image and video parts, or a type icon
	 * while the thumbnail is loaded in the background.
	 */
	private void displayThumbnail(String mimeType, Uri mediaUri, ImageView icon) {
		Bitmap mBitmap = null;
		int rscId = R.drawable.ic_menu_edit;
		// The Uri tag marks which part this ImageView currently shows; DrawImageView compares
		// against it before drawing a late bitmap.
		icon.setTag(mediaUri);
		
		if (isVideo(mimeType)) {
			mBitmap = getVideoBitmap(mediaUri, icon);
			rscId = R.drawable.ic_menu_movie;
		} else if (isImage(mimeType)) {
			mBitmap = getImageBitmap(mediaUri, icon);
			rscId = R.drawable.ic_menu_picture;
		} else if (isAudio(mimeType)) {
			rscId = R.drawable.ic_menu_add_sound;
		} else if (isVCard(mimeType)) {
			rscId = R.drawable.vcard_thumbnail_icon_s;
		} else if (isVCalendar(mimeType)) {
			rscId = R.drawable.vcalender_thumbnail_icon_s;
		}

		if(mBitmap != null) {
			icon.setImageBitmap(mBitmap);
		} else {
			icon.setImageResource(rscId);
		}
	}
	
	private Bitmap getImageBitmap(Uri uri, ImageView view) {
		Bitmap bitmap = getCachedBitmap(uri);
		if(null == bitmap) {
			mThumbnailLoder.pushLoader(uri, view, ThumbnailLoder.LOAD_IMAGE);
		}
		return bitmap;
	}
	
	private Bitmap getVideoBitmap(Uri uri, ImageView view) {
		Bitmap bitmap = getCachedBitmap(uri);
		if(null == bitmap) {
			mThumbnailLoder.pushLoader(uri, view, ThumbnailLoder.LOAD_VIDEO);
		}
		return bitmap;
	}
	
	/**
	 * Returns null when there is no entry or the soft reference has been cleared; synchronized
	 * because the loader thread writes the same map.
	 */
	private synchronized Bitmap getCachedBitmap(Uri uri) {
		Bitmap bitmap = null;
		if(null != imageCache) {
			if(imageCache.containsKey(uri)) {
				SoftReference<Bitmap> ref = imageCache.get(uri);
				bitmap = ref.get();
				if(null == bitmap) {
					bitmap = null;
				}
			}
		} else {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * A new entry, or one whose reference was cleared, takes the given bitmap; if a live bitmap is
	 * already cached, the new one is recycled and the cached one kept.
	 */
	private synchronized void putBitmapInCache(Uri uri, Bitmap bitmap) {
		if(null != imageCache) {
			if(imageCache.containsKey(uri)) {
				SoftReference<Bitmap> ref = imageCache.get(uri);
				if(null == ref.get()) {
					imageCache.put(uri, new SoftReference<Bitmap>(bitmap));
				} else if(bitmap != null) {
					bitmap.recycle();
				}
			} else {
				imageCache.put(uri, new SoftReference<Bitmap>(bitmap));
			}
		}
	}

	/**
	 * Grabs a video frame, draws it scaled into an icon-sized RGB_565 bitmap and centres the video
	 * overlay drawable over it. When the retriever yields no frame the result stays null, so the
	 * row keeps its movie icon. The retriever is released in finally on every path.
	 */
	private Bitmap resizeViedoData(Uri imageURI) {
		MmsMediaMetadataRetriever retriever = new MmsMediaMetadataRetriever();
		Drawable img = null;
		Bitmap resizeImage = null ;
		try {
			retriever.setMode(MmsMediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
			retriever.setDataSource(mContext, imageURI);
			Bitmap bitmap = retriever.getThumbnail();
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_gallery_video_overlay);
				img = new BitmapDrawable(mContext.getResources(), bitmap);
				img.setBounds(0, 0, mIconWidth, mIconHeight);
			} else {
				resizeImage = Bitmap.createBitmap(mIconWidth, mIconHeight, Bitmap.Config.RGB_565);
				img = new BitmapDrawable(mContext.getResources(), bitmap);
				img.setBounds(0, 0, mIconWidth, mIconHeight);
				Canvas c = new Canvas(resizeImage);
				img.draw(c);
				Drawable d = mContext.getResources().getDrawable(R.drawable.ic_gallery_video_overlay);
				int imgWidth = d.getIntrinsicWidth();
				int imgHeight = d.getIntrinsicHeight();
				// Centring example: a 96-pixel-wide icon and a 48-pixel-wide overlay give left =
				// (96 - 48) / 2 = 24.
				int left = (resizeImage.getWidth() - imgWidth) / 2;
				int top = (resizeImage.getHeight() - imgHeight) / 2;
				Rect newBounds = new Rect(left, top, left + imgWidth, top
						+ imgHeight);
				d.setBounds(newBounds);
				d.draw(c);
				// The frame has already been drawn onto resizeImage, so the source bitmap is no
				// longer needed.
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			retriever.release();
		}
		return resizeImage;
	}
	
	/**
	 * Opens the Uri twice because the bounds-only decode consumes the first stream; the second
	 * stream feeds the sampled decode. A missing file on the first open yields null.
	 */
	private Bitmap resizeImageData(Uri imageURI) {
		int orgWidth;
		int orgHeight;
		Bitmap resizeImage = null;
		InputStream IS = null;
		boolean bError = false;
		if (imageURI != null) {
			try {
				IS = mContext.getContentResolver().openInputStream(imageURI);
			} catch (FileNotFoundException e) {
				if (DEBUG) {
				}
				bError = true;
			}

			if (!bError) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(IS, null, opt);
				orgWidth = opt.outWidth;
				orgHeight = opt.outHeight;
				if (null != IS) {
					try {
						IS.close();
					} catch (IOException e) {
					}
				}
				try {
					IS = mContext.getContentResolver().openInputStream(imageURI);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				resizeImage = getThumbnailBitmap(IS, orgWidth, orgHeight, mIconWidth, mIconHeight);
				if (null != IS) {
					try {
						IS.close();
					} catch (IOException e) {
						if (DEBUG) {
						}
					}
				}
			}
		}
		return resizeImage;
	}

	/**
	 * Decodes the stream with the smallest power-of-two sample size that
	 * fits the image into the requested size.
	 */
	private Bitmap getThumbnailBitmap(InputStream InputStream, int orgWidth, int orgHeight, int desWidth, int desHeight) {
		int sample = 1;
		int width = orgWidth;
		int height = orgHeight;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Example: a 1000x800 image and a 96x96 target step through sample 2, 4 and 8 to 16, where
		// 1000/16 = 62 and 800/16 = 50 both fit.
		while ((width / sample > desWidth) || (height / sample > desHeight)) {
			sample *= 2;
		}
		opt.inSampleSize = sample;
		opt.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel and keeps no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(InputStream, null, opt);
	}

	/**
	 * Prefixes the message with the thread id and the name of the method at index 3 of the current
	 * stack trace.
	 */
	protected static void log(String str) {
		Thread t = Thread.currentThread();
		long tid = t.getId();

		StackTraceElement st[] = t.getStackTrace();
		String methodName = st[3].getMethodName();

		str = "[" + tid + "] [" + methodName + "] " + str;
		Log.d(TAG, str);
	}
	
	/**
	 * Compares the first six characters of the mime type with "image/", ignoring case; null gives
	 * false.
	 */
	private boolean isImage(String mimeType) {
		boolean isImage = false;
		if(null != mimeType) {
			String type = mimeType.substring(0, IMAGE.length());
			if(type.equalsIgnoreCase(IMAGE)) {
				isImage = true;
			}
		}
		
		return isImage;
	}
	
	private boolean isVideo(String mimeType) {
		boolean isVideo = false;
		if(null != mimeType) {
			String type = mimeType.substring(0, VIDEO.length());
			if(type.equalsIgnoreCase(VIDEO)) {
				isVideo = true;
			}
		}
		
		return isVideo;
	}
	
	private boolean isAudio(String mimeType) {
		boolean isAudio = false;
		if(null != mimeType) {
			String type = mimeType.substring(0, AUDIO.length());
			if(type.equalsIgnoreCase(AUDIO)) {
				isAudio = true;
			}
		}
		
		return isAudio;
	}

	/**
	 * Only these whole mime strings count, compared without case.
	 */
	private boolean isVCard(String mimeType) {
		boolean isVCard = false;
		if (null != mimeType) {
			if (mimeType.equalsIgnoreCase("text/x-vCard")
					|| mimeType.equalsIgnoreCase("text/x-v_card")
					|| mimeType.equalsIgnoreCase("text/x-vcard")) {
				isVCard = true;
			}
		}
		return isVCard;
	}
	
	private boolean isVCalendar(String mimeType) {
		boolean isVCalendar = false;
		if (null != mimeType) {
			if (mimeType.equalsIgnoreCase("text/x-vCalendar")
					|| mimeType.equalsIgnoreCase("text/x-vcalendar")) {
				isVCalendar = true;
			}
		}
		return isVCalendar;
	}

	/**
	 * Turns off every item of the given kind that is not checked, so checked items stay enabled
	 * and can still be cleared.
	 */
	protected void disableUnckecked(int menuType) {
		for (ItemData item : mItems) {
			boolean isDisable = false;
			switch (menuType) {
			case IMAGE_TYPE:
				if(isImage(item.mimeType)) {
					isDisable = true;
				}
				break;
			case VIDEO_TYPE:
				if(isVideo(item.mimeType)) {
					isDisable = true;
				}
				break;
			case AUDIO_TYPE:
				if(isAudio(item.mimeType)) {
					isDisable = true;
				}
				break;
			case VCARD_TYPE:
				if(isVCard(item.mimeType)) {
					isDisable = true;
				}
				break;
			case VCALENDAR_TYPE:
				if(isVCalendar(item.mimeType)) {
					isDisable = true;
				}
				break;
			default:
				break;
			}
			if (isDisable && !mSelectList.contains(item.id)) {
				item.enable = Boolean.FALSE;
			}
		}
	}

	/**
	 * Turns on every item of the given kind, checked or not; other kinds are left as they are.
	 */
	protected void enableAll(int menuType) {
		for (ItemData item : mItems) {
			boolean isDisable = false;
			switch (menuType) {
			case IMAGE_TYPE:
				if(isImage(item.mimeType)) {
					isDisable = true;
				}
				break;
			case VIDEO_TYPE:
				if(isVideo(item.mimeType)) {
					isDisable = true;
				}
				break;
			case AUDIO_TYPE:
				if(isAudio(item.mimeType)) {
					isDisable = true;
				}
				break;
			case VCARD_TYPE:
				if(isVCard(item.mimeType)) {
					isDisable = true;
				}
				break;
			case VCALENDAR_TYPE:
				if(isVCalendar(item.mimeType)) {
					isDisable = true;
				}
				break;
			default:
				break;
			}
			if (isDisable) {
				item.enable = Boolean.TRUE;
			}
		}
	}

	protected void updateSlideCount() {
	};

	/**
	 * For each kind, a zero from the counter disables the unchecked items of that kind, and any
	 * other value enables all of them; the loop below then applies the flags to rows already
	 * bound.
	 */
	protected void updateList() {
		if (0 == mContentsCounter.enableImage()) {	
			disableUnckecked(IMAGE_TYPE);
		} else {
			enableAll(IMAGE_TYPE);
		}

		if (0 == mContentsCounter.enableVideo()) {	
			disableUnckecked(VIDEO_TYPE);
		} else {
			enableAll(VIDEO_TYPE);
		}
		
		if (0 == mContentsCounter.enableAudio()) {	
			disableUnckecked(AUDIO_TYPE);
		} else {
			enableAll(AUDIO_TYPE);
		}
		
		if (0 == mContentsCounter.enableVCard()) {	
			disableUnckecked(VCARD_TYPE);
		} else {
			enableAll(VCARD_TYPE);
		}
		
		if (0 == mContentsCounter.enableVCalendar()) {	
			disableUnckecked(VCALENDAR_TYPE);
		} else {
			enableAll(VCALENDAR_TYPE);
		}
		
		/*-update the view if view is already created- */
		for(ViewHolder holder : mViewList) {
			if(isEnablePart(holder)) {
				holder.enableListItem(Boolean.TRUE);
			} else {
				holder.enableListItem(Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Default rule reads only the item flag; overriding this changes both getView and the refresh
	 * in updateList.
	 */
	protected boolean isEnablePart(ViewHolder holder) {
		return holder.data.enable;
	}
	
	/**
	 * Tied to one ItemData; a recycled row gets a new listener in getView, so a check always
	 * updates the item currently shown.
	 */
	private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		protected ItemData mParent = null;

		public CheckBoxListener(ItemData item) {
			mParent = item;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (null != mParent) {
				String id = new String(mParent.id);
				String mimeType = new String(mParent.mimeType);

				if (isChecked) {
					// The contains guards keep the counts from drifting when the box is set to a
					// state the list already records, as happens when getView calls setChecked.
					if (false == mSelectList.contains(id)) {
						mSelectList.add(id);
						if(isImage(mimeType)) {
							mImageCount++;
						} else if(isVideo(mimeType)) { 
							mVideoCount++;
						} else if(isAudio(mimeType)) { 
							mAudioCount++;
						} else if(isVCard(mimeType)) { 
							mVCardCount++;
						} else if(isVCalendar(mimeType)) { 
							mVCalendarCount++;
						}
					}
				} else {
					if (true == mSelectList.contains(id)) {
						mSelectList.remove(id);
						if(isImage(mimeType)) {
							mImageCount--;
						} else if(isVideo(mimeType)) { 
							mVideoCount--;
						}  else if(isAudio(mimeType)) { 
							mAudioCount--;
						}  else if(isVCard(mimeType)) { 
							mVCardCount--;
						}  else if(isVCalendar(mimeType)) { 
							mVCalendarCount--;
						}
					}
				}
				if (DEBUG) {
					log("# select Id List");
					for (int i = 0; i < mSelectList.size(); i++) {
						log(mSelectList.get(i));
					}
				}
				// Counts are updated before both calls, so the slide count hook and the enable
				// rules see the new selection.
				updateSlideCount();
				updateList();
			}
		}

	}

	protected class ViewHolder {
		ItemData data;
		ImageView mainIcon;
		TextView mainText;
		TextView subTextA;
		CheckBox mCheck;
		
		/**
		 * Enables or disables the texts and checkbox; the icon is not touched.
		 */
		public void enableListItem(boolean status) {
			if(null != mainText) {
				mainText.setEnabled(status);
			}
			if(null != subTextA) {
				subTextA.setEnabled(status);
			}
			if(null != mCheck) {
				mCheck.setEnabled(status);
				mCheck.setClickable(status);
			}
		}
	}

	/**
	 * One row: part id (also the main text), mime type, slide index passed to
	 * drawSlideBackgroundColor, media Uri, and the enable flag set by updateList.
	 */
	protected class ItemData {
		String id;
		String mimeType;
		int slideIndex;
		Uri meidaUri;
		boolean enable = Boolean.TRUE;
	}
	
	/**
	 * Posted to the UI thread to put a loaded thumbnail on its view; mUri is set by the loader
	 * after construction.
	 */
	private class DrawImageView implements Runnable {
		private Bitmap mBitmap;
		private ImageView mView;
		private Uri mUri;

		public DrawImageView(Bitmap bitmap, ImageView view) {
			mBitmap = bitmap;
			mView = view;
		}

		@Override
		public void run() {
			// A recycled ImageView may now carry another Uri in its tag; the bitmap is drawn only
			// if the tag still equals the Uri that was loaded.
			if (null != mBitmap && null != mUri && mUri.equals(mView.getTag())) {
				mView.setImageBitmap(mBitmap);
			}
		}
	}
	
	/**
	 * FIFO queue of thumbnail requests served by at most one worker thread; the three collections
	 * are guarded by this object's lock.
	 */
	private class ThumbnailLoder {
		public static final int LOAD_IMAGE = 1;
		public static final int LOAD_VIDEO = 2;
		private ArrayList<Uri> loadKey;
		private HashMap<Uri, ImageView> loadView;
		private HashMap<Uri, Integer> loadType;
		
		public ThumbnailLoder() {
			loadKey = new ArrayList<Uri>();
			loadView = new HashMap<Uri, ImageView>();
			loadType = new HashMap<Uri, Integer>();
		}
		
		/**
		 * The same Uri can be queued more than once; the maps keep only the latest view and type
		 * for it.
		 */
		public synchronized void pushLoader(Uri uri, ImageView view, int type) {
			loadKey.add(uri);
			loadView.put(uri, view);
			loadType.put(uri, type);
			// A size of one means the queue was empty before this push, so no worker is running
			// and a new one is started.
			if(1 == loadKey.size()) {
				Thread thread = new Thread(new LoadRunnable());
				thread.start();
			}
		}
		
		private class LoadRunnable implements Runnable {

			@Override
			public void run() {
				boolean more = true;
				while(more) {
					Uri key;
					ImageView view;
					Integer type;
					synchronized (ThumbnailLoder.this) {
						key = loadKey.get(0);
						view = loadView.get(key);
						type = loadType.get(key);
					}
					// A repeat of an already handled Uri finds its map entries gone and is skipped
					// without decoding.
					if(null != key && null != view && null != type) {
						Bitmap bitmap = null;
						if(LOAD_IMAGE == type) {
							bitmap = resizeImageData(key);
						} else {
							bitmap = resizeViedoData(key);
						}
						// The result goes into the cache before being posted, so a later getView
						// for the same Uri can use it straight away.
						putBitmapInCache(key, bitmap);
						DrawImageView draw = new DrawImageView(bitmap, view);
						draw.mUri = key;
						mThumnailHandler.post(draw);
					}
					// The entry is removed and the queue checked under one lock, so a push that
					// finds the queue empty starts a new worker only after this one has stopped.
					synchronized (ThumbnailLoder.this) {
						loadKey.remove(0);
						loadView.remove(key);
						loadType.remove(key);
						more = !loadKey.isEmpty();
					}
				}
			}
		}
	}

}
