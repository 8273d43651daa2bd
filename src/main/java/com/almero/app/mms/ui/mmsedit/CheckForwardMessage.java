package com.almero.app.mms.ui.mmsedit;

import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;

/**
 * Tells whether a message loaded for forwarding or editing fits the editor as it is, so it can be
 * attached whole; when it does not, the caller lets the user pick its parts instead.
 */
public class CheckForwardMessage {

	private SlideshowModel mSlideshowModel;

	public CheckForwardMessage(SlideshowModel slideshowModel) {
		mSlideshowModel = slideshowModel;
	}

	public void setSlideshowModel(SlideshowModel slideshowModel) {
		mSlideshowModel = slideshowModel;
	}

	/**
	 * For the span editor, which keeps no slides: the media counts per type, the total content
	 * count and the media size must be within the limits.
	 */
	public boolean checkMessageByContent() {
		if (mSlideshowModel == null) {
			return false;
		}
		return checkContents();
	}

	/**
	 * For the slide editor: as checkMessageByContent, and besides, the slide count must be within
	 * the slide limit and every slide must hold a combination one slide can show (at most one
	 * image, one sound and one video, and a video alone).
	 */
	public boolean checkMessageBySlide() {
		if (mSlideshowModel == null) {
			return false;
		}

		int maxSlide = MmsConfig.getXMaxSlideNumber();
		if (maxSlide > 0 && mSlideshowModel.size() > maxSlide) {
			return false;
		}

		for (int i = 0; i < mSlideshowModel.size(); i++) {
			if (!checkSlide(mSlideshowModel.get(i))) {
				return false;
			}
		}
		return checkContents();
	}

	private boolean checkSlide(SlideModel slide) {
		int image = 0;
		int video = 0;
		int audio = 0;
		for (MediaModel media : slide) {
			if (media instanceof ImageModel) {
				image++;
			} else if (media instanceof VideoModel) {
				video++;
			} else if (media instanceof AudioModel) {
				audio++;
			}
		}
		if (image > 1 || video > 1 || audio > 1) {
			return false;
		}
		// a video shares its slide with no image and no sound
		return video == 0 || (image == 0 && audio == 0);
	}

	private boolean checkContents() {
		int image = 0;
		int video = 0;
		int audio = 0;
		int vcard = 0;
		int vcalendar = 0;
		int mediaSize = 0;

		for (int i = 0; i < mSlideshowModel.size(); i++) {
			for (MediaModel media : mSlideshowModel.get(i)) {
				if (media instanceof ImageModel) {
					image++;
				} else if (media instanceof VideoModel) {
					video++;
				} else if (media instanceof AudioModel) {
					audio++;
				} else if (media instanceof VCardModel) {
					vcard++;
				} else if (media instanceof VCalendarModel) {
					vcalendar++;
				} else {
					continue;
				}
				mediaSize += media.getMediaSize();
			}
		}

		return image <= MmsConfig.getXMaxImageNumber()
				&& video <= MmsConfig.getXMaxVideoNumber()
				&& audio <= MmsConfig.getXMaxAudioNumber()
				&& vcard <= MmsConfig.getXMaxVCardNumber()
				&& vcalendar <= MmsConfig.getXMaxVCalendarNumber()
				&& (image + video + audio) <= MmsConfig.getXMaxContentNumber()
				&& mediaSize <= MmsConfig.getMaxMediaSize();
	}
}
