/*
 * Defines the editor that holds an MMS slideshow being composed: text editing, inserting, changing
 * and removing media by src or URI, adding and removing slides, per-kind media counts, durations,
 * and the size and text settings of the view. The nested listener receives slide and media click
 * events. The constants name slide content kinds and SMS user-data limits.
 */
package com.almero.app.mms.ui.mmsedit;

import android.net.Uri;

import com.google.android.mms.pdu.PduBody;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.RegionModel;
import com.almero.app.mms.model.SlideshowModel;

import java.util.ArrayList;

public interface MmsEdit {
	public void updateThumbnail(int count);
	public boolean isMms();
	public void cleanAllThumbnail();
	public void updateMediaModel(PduBody body);
	public void invalidate();
	/**
	 * Loads the given slideshow starting at index and reports by its return value whether it was
	 * loaded.
	 */
	public boolean loadSlideshowModel(SlideshowModel slideshow, int index);
	public boolean removeSlide(int indexToRemove);
	public void setFocus();
	public boolean hasFocus();
	public String getOnlyText();
	public void pasteText(CharSequence text);
	public void clearComposingText();
	public void changeText(CharSequence text);
	public void insertText(CharSequence text);
	public int getFocusedSlideIndex();
	public void setImeOptions(int imeActionEnter);
	public void setNotifier(EditNotifier notifier);
	public boolean checkContentsAppendFocusedSlide(int mimeType);
	public int getVCardCount();
	public int getVCalendarCount();
	public int getAudioCount();
	public void destroy();
	public void empty();
	public SlideshowModel makeSlideShowModel(boolean addSmil);
	public void initThumbnailSize(boolean fromEmptySlideShow);
	public void setEditActionListener(OnEditActionListener listener);
	public void removeMedia(Uri uri);
	public boolean appendSlide(boolean focusMove);
	/**
	 * Removes by src and returns a boolean result, unlike the URI overload above, which returns
	 * nothing.
	 */
	public boolean removeMedia(String src);
	public MediaModel getMediaModel(String src);
	/**
	 * Replaces the model whose src is changeMediaModelSrc, whereas insertMedia adds a new one.
	 */
	public void changeMedia(MediaModel mediaModel,
			String changeMediaModelSrc);
	public void insertMedia(MediaModel mediaModel);
	public int getVideoCount();
	public int getImageCount();
	public int getMediaCount();
	public int getMediaSize();
	public void setDuration(int index, int duration);
	public int getDuration(int slideNumber);
	public ArrayList<MediaModel> getMedias();
	public boolean enablePreviewSlideshow();
	public int getTotalSlideCount();
	public int getEnableSlideCount();
	public RegionModel getSlideshowRegion();
	public void setThumbnailSize(int width, int height);
	
	public void setMaxLength(int maxEditTextLength);
	public void setMaxHeight(int maxHeight);
	public void setMinLines(int defaultEditTextMinLines);
	public void setMinHeight(int minHeight);
	public void setHint(int composeBottomHint);
	public void setTextSize(int textUnit, float fontSize);
	
	
	/**
	 * The long-click event passes the media's src, URI and type string rather than the model
	 * itself.
	 */
	public interface OnEditActionListener {
		public void onSlideContextMenu(int slideNum);
		public void onMediaModelClickEvent(int slideNum, MediaModel model);
		public void onMediaModelLongClickEvent(String srcMedia, Uri uri,
				String type);

	}

	/**
	 * Each slide content kind has a distinct value from 0 to 7; VCALENDAR is 7 although it is
	 * listed after SLIDE.
	 */
	public static final int SLIDE_CONTENT_NONE = 0;
	public static final int SLIDE_CONTENT_TEXT = 1;
	public static final int SLIDE_CONTENT_IMAGE = 2;
	public static final int SLIDE_CONTENT_VIDEO = 3;
	public static final int SLIDE_CONTENT_AUDIO = 4;
	public static final int SLIDE_CONTENT_VCARD = 5;
	public static final int SLIDE_CONTENT_SLIDE = 6;
	public static final int SLIDE_CONTENT_VCALENDAR = 7;
	
	/**
	 * 140 bytes of user data hold 160 seven-bit septets, since 140 × 8 = 1120 bits and 1120 / 7 =
	 * 160.
	 */
	public static final int SMSMSG_MAX_USER_DATA_BYTES = 140;
	public static final int SMSMSG_MAX_USER_DATA_SEPTETS = 160;
}
