package com.almero.app.mms.ui.mmsedit;

import com.almero.app.mms.config.MmsConfig;

/**
 * Counts how many more items of each media type may still be attached, from the per-type limits
 * and the total content limit of MmsConfig and the counts its owner reports through Attached.
 * Images, video and audio share the total content limit; vCards and vCalendars have only their
 * own limits. No count is below 0.
 */
public class ContentsCount {

	/**
	 * The owner's current counts, read anew on every call.
	 */
	public interface Attached {
		int attachedImage();

		int attachedVideo();

		int attachedAudio();

		int attachedVCard();

		int attachedVCalendar();

		/**
		 * Attached items that count toward the total content limit.
		 */
		int attachedTotal();
	}

	private final Attached mAttached;

	public ContentsCount(Attached attached) {
		mAttached = attached;
	}

	public int enableImage() {
		return withinContentLimit(MmsConfig.getXMaxImageNumber() - mAttached.attachedImage());
	}

	public int enableVideo() {
		return withinContentLimit(MmsConfig.getXMaxVideoNumber() - mAttached.attachedVideo());
	}

	public int enableAudio() {
		return withinContentLimit(MmsConfig.getXMaxAudioNumber() - mAttached.attachedAudio());
	}

	public int enableVCard() {
		return Math.max(0, MmsConfig.getXMaxVCardNumber() - mAttached.attachedVCard());
	}

	public int enableVCalendar() {
		return Math.max(0, MmsConfig.getXMaxVCalendarNumber() - mAttached.attachedVCalendar());
	}

	/**
	 * Example: 4 images free of 10, but 18 of 20 contents used, gives 2.
	 */
	private int withinContentLimit(int freeOfType) {
		int freeContent = MmsConfig.getXMaxContentNumber() - mAttached.attachedTotal();
		return Math.max(0, Math.min(freeOfType, freeContent));
	}
}
