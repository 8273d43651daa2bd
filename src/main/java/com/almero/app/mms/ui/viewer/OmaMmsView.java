/*
 * Turns an MMS slideshow into one styled CharSequence for a TextView. Each method walks the slides
 * in order and each media item inside a slide. Text is appended as is, while image, audio, video
 * and attachment items each become one U+FFFC object replacement character carrying the matching
 * span. The four methods differ in separators, span sizes, centering and the handling of vCard and
 * vCalendar items. Each returns a placeholder string when nothing was added.
 */
package com.almero.app.mms.ui.viewer;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;

import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.util.cache.ItemLoadedCallback;

import java.util.Iterator;

public class OmaMmsView
{
	/**
	 * Compact form: items are separated by a single newline, images get the given width, and
	 * attachments are skipped entirely.
	 */
	public static CharSequence getView(Context context, SlideshowModel slideshow, int width)
	{
		SpannableStringBuilder	strBuilder = new SpannableStringBuilder();
		Iterator<SlideModel>	iterator = slideshow.iterator();
				
		while (iterator.hasNext())
		{
			SlideModel	slide = iterator.next();
			
			for (MediaModel mediaModel : slide)
			{
				if (mediaModel.isText())
				{
					// A newline goes in only once something has been appended, so the result never
					// starts with a blank line.
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					TextModel	textModel = (TextModel)mediaModel;
					strBuilder.append(textModel.getText());
				}
				else if (mediaModel.isImage())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					// The span is attached to the single placeholder character appended below.
					// EXCLUSIVE_EXCLUSIVE keeps later appends at its end from widening it.
					MmsImageSpan	imageSpan = new MmsImageSpan(context, mediaModel.getUri(), Integer.valueOf(width), false);

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(imageSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isAudio())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					MmsSoundSpan	soundSpan = new MmsSoundSpan(context, mediaModel.getUri(), false);

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(soundSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isVideo())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					MmsVideoSpan	videoSpan = new MmsVideoSpan(context, mediaModel.getUri(), false);

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(videoSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		// The placeholder text only appears when the slideshow has no slides at all. Slides
		// holding only attachments or other unhandled media give an empty result.
		if (strBuilder.length() == 0 && slideshow.size() == 0)
			strBuilder.append(context.getString(R.string.str_list_no_content));
		
		return strBuilder;
	}

	/**
	 * Same layout as the static getView, but image and video spans are built from the MediaModel
	 * with imageLoadedCallback, so their pictures can arrive after the text is built. Unlike the
	 * other methods, this one needs an instance.
	 */
	public CharSequence getView(Context context, SlideshowModel slideshow, int width, ItemLoadedCallback imageLoadedCallback)
	{
		SpannableStringBuilder	strBuilder = new SpannableStringBuilder();
		Iterator<SlideModel>	iterator = slideshow.iterator();

		while (iterator.hasNext())
		{
			SlideModel	slide = iterator.next();

			for (MediaModel mediaModel : slide)
			{
				if (mediaModel.isText())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					TextModel	textModel = (TextModel)mediaModel;
					strBuilder.append(textModel.getText());
				}
				else if (mediaModel.isImage())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					MmsImageSpan	imageSpan = new MmsImageSpan(context, mediaModel, Integer.valueOf(width), false, imageLoadedCallback);

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(imageSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isAudio())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					MmsSoundSpan	soundSpan = new MmsSoundSpan(context, mediaModel.getUri(), false);

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(soundSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isVideo())
				{
					if (strBuilder.length() > 0)
						strBuilder.append("\n");

					// The video span is built through its MediaModel constructor, so its drawable
					// comes from initDrawable and later from setDrawable when the callback fires.
					MmsVideoSpan	videoSpan = new MmsVideoSpan(context, mediaModel, true, imageLoadedCallback);

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(videoSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		if (strBuilder.length() == 0 && slideshow.size() == 0)
			strBuilder.append(context.getString(R.string.str_list_no_content));

		return strBuilder;
	}

	/**
	 * Detailed form with full-size spans: images and videos stand on their own centered line,
	 * while text, audio and attachments follow each other with no separator.
	 */
	public static CharSequence getDetailedView(Context context, SlideshowModel slideshow, int width)
	{
		SpannableStringBuilder	  strBuilder = new SpannableStringBuilder();
		Iterator<SlideModel>	iterator = slideshow.iterator();
		
		boolean	hasVcard = false;
		boolean	hasVcalendar = false;
				
		while (iterator.hasNext())
		{
			SlideModel	slide = iterator.next();
			
			for (MediaModel mediaModel : slide)
			{
				if (mediaModel.isText())
				{
					TextModel	textModel = (TextModel)mediaModel;
					
					strBuilder.append(textModel.getText());
				}
				else if (mediaModel.isImage())
				{
					MmsImageSpan	imageSpan = new MmsImageSpan(context, mediaModel.getUri(), Integer.valueOf(width), true);
					int nStart = strBuilder.length();

					// A newline goes before the placeholder only when something precedes it.
					// nStart is then read again, so the span covers the placeholder and not the
					// newline.
					if(nStart != 0)
						strBuilder.append("\n");

					nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(imageSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Centering covers only the placeholder. The newline appended next closes that
					// line, so the content after it starts on a new one.
					strBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					strBuilder.append("\n");
				}
				else if (mediaModel.isAudio())
				{
					// Audio uses the two-argument MmsSoundSpan constructor here, while the compact
					// views pass false.
					MmsSoundSpan	soundSpan = new MmsSoundSpan(context, mediaModel.getUri());

					int nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(soundSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isVideo())
				{
					MmsVideoSpan	videoSpan = new MmsVideoSpan(context, mediaModel.getUri(), true);

					int nStart = strBuilder.length();
					if (nStart != 0)
						strBuilder.append("\n");

					nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(videoSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					strBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					strBuilder.append("\n");
				}
				else if (mediaModel.isAttachment())
				{
					// The two flags live outside the slide loop, so at most one vCard span and one
					// vCalendar span appear across the whole slideshow. Later ones hit continue
					// and are dropped.
					if(mediaModel instanceof VCardModel)
					{
						if(hasVcard) continue;

						MmsVcardSpan	vcardSpan = new MmsVcardSpan(context, mediaModel.getUri(), true);

						int nStart = strBuilder.length();
						strBuilder.append("\uFFFC");

						strBuilder.setSpan(vcardSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						hasVcard = true;
					}
					else if(mediaModel instanceof VCalendarModel)
					{
						if(hasVcalendar) continue;

						MmsVcalendarSpan	vcalendarSpan = new MmsVcalendarSpan(context, mediaModel.getUri(), true);

						int nStart = strBuilder.length();
						strBuilder.append("\uFFFC");

						strBuilder.setSpan(vcalendarSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						hasVcalendar = true;
					}
				}
			}
		}
		
		// Unlike getView, the placeholder text appears whenever nothing was appended, even if
		// slides exist.
		if (strBuilder.length() == 0)
			strBuilder.append(context.getString(R.string.str_list_no_content));
		
		return strBuilder;
	}

	/**
	 * Preview form: each item after the first starts on a new line, and span sizes come from
	 * dimension resources. All attachments collapse into a single attachment span plus a count
	 * label at the end.
	 */
	public static CharSequence getSmartView(Context context, SlideshowModel slideshow, int width)
	{
		SpannableStringBuilder	strBuilder = new SpannableStringBuilder();
		Iterator<SlideModel>	iterator = slideshow.iterator();
		
		boolean	hasVcard = false;
		boolean	hasVcalendar = false;
		int		nAttachedCount = 0;
				
		while (iterator.hasNext())
		{
			SlideModel	slide = iterator.next();
			
			for (MediaModel mediaModel : slide)
			{
				if (mediaModel.isText())
				{
					int nStart = strBuilder.length();
					if (nStart != 0)
						strBuilder.append("\n");
					
					TextModel	textModel = (TextModel)mediaModel;
					strBuilder.append(textModel.getText());
				}
				else if (mediaModel.isImage())
				{
					// Image width comes from the smart_image_width dimension rather than from a
					// parameter.
					MmsImageSpan	imageSpan = new MmsImageSpan(context, mediaModel.getUri(), 
							Integer.valueOf(context.getResources().getDimensionPixelSize(R.dimen.smart_image_width)), false);
					
					int nStart = strBuilder.length();
					if(nStart != 0)
						strBuilder.append("\n");

					nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(imageSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isAudio())
				{
						MmsSoundSpan	soundSpan = new MmsSoundSpan(context, mediaModel.getUri(),
							Integer.valueOf(context.getResources().getDimensionPixelSize(R.dimen.smart_audio_width)),
							Integer.valueOf(context.getResources().getDimensionPixelSize(R.dimen.smart_audio_height)), true);

					int nStart = strBuilder.length();
					if(nStart != 0)
						strBuilder.append("\n");

					nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(soundSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isVideo())
				{
					MmsVideoSpan	videoSpan = new MmsVideoSpan(context, mediaModel.getUri(),
							Integer.valueOf(context.getResources().getDimensionPixelSize(R.dimen.smart_video_width)),
							Integer.valueOf(context.getResources().getDimensionPixelSize(R.dimen.smart_video_height)), true);

					int nStart = strBuilder.length();
					if (nStart != 0)
						strBuilder.append("\n");

					nStart = strBuilder.length();
					strBuilder.append("\uFFFC");

					strBuilder.setSpan(videoSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (mediaModel.isAttachment())
				{
					// Only the first attachment, vCard or vCalendar, gets an MmsAttachSpan; the
					// rest only raise nAttachedCount. A repeated kind is skipped before the count,
					// so the count is at most 2. For example, vCard, vCard, vCalendar yields one
					// span for the first vCard, skips the second, and ends with a count of 2.
					if(mediaModel instanceof VCardModel)
					{
						if(hasVcard) continue;

						if(nAttachedCount == 0)
						{
							MmsAttachSpan	attachSpan = new MmsAttachSpan(context, mediaModel.getUri());

							int nStart = strBuilder.length();

							if(nStart != 0)
								strBuilder.append("\n");

							nStart = strBuilder.length();
							strBuilder.append("\uFFFC");

							strBuilder.setSpan(attachSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						nAttachedCount++;
						
						hasVcard = true;
					}
					else if(mediaModel instanceof VCalendarModel)
					{
						if(hasVcalendar) continue;
						
						if(nAttachedCount == 0)
						{
							MmsAttachSpan	attachSpan = new MmsAttachSpan(context, mediaModel.getUri());
	
							int nStart = strBuilder.length();
	
							if(nStart != 0)
								strBuilder.append("\n");
	
							nStart = strBuilder.length();
							strBuilder.append("\uFFFC");
	
							strBuilder.setSpan(attachSpan, nStart, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						nAttachedCount++;
						hasVcalendar = true;
					}
				}
			}
		}
		
		// After the last slide, the label gives the count of the attachments seen in all of them.
		// No newline is added before it.
		if(nAttachedCount > 0)
		{
			// The count fills the format argument of str_attach_file. The label is drawn in rgb(0,
			// 192, 255) at size 10, and the true flag makes AbsoluteSizeSpan read that size as
			// dip.
			String strAttachInfo  = String.format(context.getResources().getString(R.string.str_attach_file), nAttachedCount);
			SpannableStringBuilder attachInfo = new SpannableStringBuilder(strAttachInfo);
			attachInfo.setSpan(new ForegroundColorSpan(Color.rgb(0, 192, 255)), 0, attachInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			attachInfo.setSpan(new AbsoluteSizeSpan(10, true), 0, attachInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			strBuilder.append(attachInfo);
		}
		
		// Any appended item or label counts as content, so the placeholder text shows only when
		// nothing at all was appended.
		if (strBuilder.length() == 0)
			strBuilder.append(context.getString(R.string.str_list_no_content));
		
		return strBuilder;
	}
}
