package com.almero.app.mms.ui.mmsedit;

import android.content.Context;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.UnsupportContentTypeException;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ContentRestriction;
import com.almero.app.mms.model.ContentRestrictionFactory;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;

/**
 * Decides whether a media item may be attached to a message: its content type must be one the
 * carrier's content restriction allows for its kind, and a sound must not play longer than
 * allowed.
 */
public class AttachSupportedContent {

	private AttachSupportedContent() {
	}

	/**
	 * Throws UnsupportContentTypeException (a ContentRestrictionException) for a type the carrier
	 * refuses, AudioPlayTimeException for a sound that is too long, and MmsException for a null
	 * model or a kind of media that cannot be attached at all.
	 */
	public static void checkSupportedMedia(Context context, MediaModel model)
			throws MmsException, ContentRestrictionException {
		if (model == null) {
			throw new MmsException("No media to check");
		}

		ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
		String contentType = model.getContentType();

		if (model instanceof TextModel) {
			return;
		} else if (model instanceof ImageModel) {
			cr.checkImageContentType(contentType);
		} else if (model instanceof VideoModel) {
			cr.checkVideoContentType(contentType);
		} else if (model instanceof AudioModel) {
			cr.checkAudioContentType(contentType);
			cr.checkAudioPlaytime(model.getDuration());
		} else if (model instanceof VCardModel) {
			cr.checkVCardContentType(contentType);
		} else if (model instanceof VCalendarModel) {
			if (contentType == null) {
				throw new ContentRestrictionException("Null content type to be check");
			}
			if (!ContentType.TEXT_VCALENDAR.equalsIgnoreCase(contentType)) {
				throw new UnsupportContentTypeException("Unsupported vCalendar content type : " + contentType);
			}
		} else {
			throw new MmsException("Unsupported media : " + model.getClass().getName());
		}
	}
}
