package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.viewer.BubbleLinkMethod;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MessageLinkify;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.cache.ItemLoadedCallback;
import com.almero.app.mms.util.cache.ThumbnailManager;

import java.util.ArrayList;

/**
 * The content of an MMS in a message bubble: every part of every slide in order, texts as text
 * (with the search highlight and links), images and videos as thumbnails, sounds, vCards and
 * vCalendars by icon and name. A tap on a part reports its kind ("img", "video", "audio",
 * "vcard", "vcalendar") and URI to the listener; a long press, and a tap on a text, go to the
 * bubble.
 */
public class MmsAttachmentView extends LinearLayout {
	private static final String TAG = "MmsAttachmentView";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	public static final String TYPE_IMAGE = "img";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_VCARD = "vcard";
	public static final String TYPE_VCALENDAR = "vcalendar";

	public interface OnAttachmentClickListener {
		void onAttachmentClick(String type, Uri uri);
	}

	private final LayoutInflater mInflater;
	private final int mDividerHeight;
	private int mTextColor = 0;
	private boolean mHasTextColor = false;
	private String mHighlight;
	private OnAttachmentClickListener mListener;
	/** Models whose thumbnails may still be loading for this view. */
	private final ArrayList<MediaModel> mLoadingModels = new ArrayList<MediaModel>();
	private final ArrayList<TextView> mTextViews = new ArrayList<TextView>();

	public MmsAttachmentView(Context context) {
		this(context, null);
	}

	public MmsAttachmentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MmsAttachmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MmsAttachmentView, defStyle, 0);
		mDividerHeight = a.getDimensionPixelSize(R.styleable.MmsAttachmentView_dividerHeight, 0);
		int direction = a.getInt(R.styleable.MmsAttachmentView_direction, 0);
		a.recycle();

		setOrientation(direction == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	/**
	 * The colour of the texts and names, for those shown now and those bound later.
	 */
	public void setTextColor(int color) {
		mTextColor = color;
		mHasTextColor = true;
		for (TextView view : mTextViews) {
			view.setTextColor(color);
		}
	}

	/**
	 * The search term marked in the texts bound after this call; null or empty marks nothing.
	 */
	public void setHighlight(String highlight) {
		mHighlight = highlight;
	}

	public void bindAttachment(SlideshowModel slideshow, OnAttachmentClickListener listener) {
		bindAttachment(slideshow, listener, false);
	}

	/**
	 * Shows the slideshow's parts in place of what was shown. A null listener leaves the parts
	 * untappable. In preview (the message is not sent yet) texts carry no links.
	 */
	public void bindAttachment(SlideshowModel slideshow, OnAttachmentClickListener listener, boolean isPreview) {
		deleteAllAttachments();
		mListener = listener;
		if (slideshow == null) {
			return;
		}

		for (SlideModel slide : slideshow) {
			for (MediaModel media : slide) {
				View item = null;
				if (media instanceof TextModel) {
					item = bindText((TextModel) media, isPreview);
				} else if (media instanceof ImageModel) {
					item = bindThumbnail(media, R.layout.mms_attachment_image_view, TYPE_IMAGE);
				} else if (media instanceof VideoModel) {
					item = bindThumbnail(media, R.layout.mms_attachment_video_view, TYPE_VIDEO);
				} else if (media instanceof AudioModel) {
					item = bindFile(media, R.drawable.msg_ic_add_music, TYPE_AUDIO);
				} else if (media instanceof VCardModel) {
					item = bindFile(media, R.drawable.vcard_thumbnail_icon_s, TYPE_VCARD);
				} else if (media instanceof VCalendarModel) {
					item = bindFile(media, R.drawable.vcalender_thumbnail_icon_s, TYPE_VCALENDAR);
				} else if (DEBUG) {
					Log.w(TAG, "bindAttachment: no view for " + media);
				}

				if (item != null) {
					addItem(item);
				}
			}
		}
		setEnabled(isEnabled());
	}

	private void addItem(View item) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (getChildCount() > 0) {
			if (getOrientation() == LinearLayout.VERTICAL) {
				lp.topMargin = mDividerHeight;
			} else {
				lp.leftMargin = mDividerHeight;
			}
		}
		addView(item, lp);
	}

	private View bindText(TextModel model, boolean isPreview) {
		String text = model.getText();
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		TextView view = (TextView) mInflater.inflate(R.layout.mms_attachment_text_view, this, false);
		CharSequence shown = StringUtils.highligntToMmsText(getContext(), text, mHighlight, 0);
		if (isPreview) {
			view.setText(shown);
		} else {
			view.setText(MessageLinkify.SkyMmsAddLinks(shown));
			view.setMovementMethod(BubbleLinkMethod.getInstance());
			// a tap beside the links, or a long press, is the bubble's, as on the body text
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performBubbleClick();
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return performBubbleLongClick();
				}
			});
		}
		applyTextColor(view);
		return view;
	}

	/**
	 * An image or video: a placeholder until the thumbnail cache hands over the thumbnail.
	 */
	@SuppressWarnings("unchecked")
	private View bindThumbnail(final MediaModel model, int layoutId, String type) {
		View item = mInflater.inflate(layoutId, this, false);
		final ImageView preview = (ImageView) item.findViewById(R.id.attach_preview);
		preview.setTag(model);

		ItemLoadedCallback<ThumbnailManager.ImageLoaded> callback =
				new ItemLoadedCallback<ThumbnailManager.ImageLoaded>() {
			@Override
			public void onItemLoaded(ThumbnailManager.ImageLoaded result, Throwable exception) {
				// the row may show another message by now
				if (preview.getTag() != model) {
					return;
				}
				if (result != null && result.mBitmap != null) {
					preview.setImageBitmap(result.mBitmap);
				} else if (exception != null && DEBUG) {
					Log.w(TAG, "thumbnail of " + model.getUri() + " : " + exception);
				}
			}
		};
		mLoadingModels.add(model);
		if (model instanceof ImageModel) {
			((ImageModel) model).loadThumbnailBitmap(callback);
		} else if (model instanceof VideoModel) {
			((VideoModel) model).loadThumbnailBitmap(callback);
		}

		setItemListeners(item, type, model.getUri());
		return item;
	}

	/**
	 * A part shown by icon and name: the vCard's contact name, else the file name, else the
	 * source.
	 */
	private View bindFile(MediaModel model, int iconResId, String type) {
		View item = mInflater.inflate(R.layout.mms_attachment_view, this, false);
		((ImageView) item.findViewById(R.id.attach_icon)).setImageResource(iconResId);

		String name = null;
		if (model instanceof VCardModel) {
			name = ((VCardModel) model).getName();
		}
		if (TextUtils.isEmpty(name)) {
			name = model.getName();
		}
		if (TextUtils.isEmpty(name)) {
			name = model.getSrc();
		}
		TextView nameView = (TextView) item.findViewById(R.id.attach_text_view);
		nameView.setText(name);
		applyTextColor(nameView);

		setItemListeners(item, type, model.getUri());
		return item;
	}

	private void applyTextColor(TextView view) {
		mTextViews.add(view);
		if (mHasTextColor) {
			view.setTextColor(mTextColor);
		}
	}

	private void setItemListeners(View item, final String type, final Uri uri) {
		if (mListener == null) {
			return;
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onAttachmentClick(type, uri);
				}
			}
		});
		item.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return performBubbleLongClick();
			}
		});
	}

	/**
	 * Hands a long press on a part to the nearest long-clickable view around this one (the
	 * bubble, whose long press opens the message menu).
	 */
	private boolean performBubbleLongClick() {
		ViewParent parent = getParent();
		while (parent instanceof View) {
			View view = (View) parent;
			if (view.isLongClickable()) {
				return view.performLongClick();
			}
			parent = view.getParent();
		}
		return false;
	}

	/**
	 * Hands a tap on a text part to the nearest view around this one that has a click listener.
	 */
	private void performBubbleClick() {
		ViewParent parent = getParent();
		while (parent instanceof View) {
			View view = (View) parent;
			if (view.hasOnClickListeners()) {
				view.callOnClick();
				return;
			}
			parent = view.getParent();
		}
	}

	/**
	 * Removes every part shown and stops their thumbnail loads.
	 */
	public void deleteAllAttachments() {
		for (MediaModel model : mLoadingModels) {
			if (model instanceof ImageModel) {
				((ImageModel) model).cancelThumbnailLoading();
			} else if (model instanceof VideoModel) {
				((VideoModel) model).cancelThumbnailLoading();
			}
		}
		mLoadingModels.clear();
		mTextViews.clear();
		for (int i = 0; i < getChildCount(); i++) {
			View preview = getChildAt(i).findViewById(R.id.attach_preview);
			if (preview != null) {
				preview.setTag(null);
			}
		}
		removeAllViews();
		mListener = null;
	}

	/**
	 * A disabled view (choice mode, preview) lets no part be tapped.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
}
