/*
 * Builds the smart cover card for one message from a SmartNotiViewerData: the constructor inflates
 * the layout once, then setViewer fills the date and body and loadHeader fills the name, number
 * and photo. An SMS body is shown as it is. An MMS is loaded from its content URI through
 * PduPersister. A notification indication shows a new-message text with its subject and expiry. A
 * send request or retrieve confirmation is turned into a SlideshowModel and handed to a thumbnail
 * presenter, which gets this view as its SlideViewInterface. Of those callbacks only
 * setText(CharSequence) writes to the screen, putting the stored subject ahead of the text. reset
 * swaps in new data and reuses the inflated layout.
 */
package com.almero.app.mms.smartcover;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.Presenter;
import com.almero.app.mms.ui.PresenterFactory;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.viewer.MmsImageSpan;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.SmileyParser;

import java.util.Map;

public class SmartNotiView extends SmartView implements SlideViewInterface {

	/**
	 * Static and public, so every instance shares it; when the data reports its own image,
	 * loadHeader leaves it alone and shows whatever bitmap was stored here last.
	 */
	public static Bitmap avatar = null;
	/**
	 * Content URI of the MMS row; it is set only on the MMS path of setViewer.
	 */
	private Uri mUri;
	private SmartNotiViewerData mViewerData;
	/**
	 * Looked up in setViewer, which must run before present, setText, reset or clear can use it.
	 */
	private TextView mBodyTextView;
	
	/**
	 * setViewer must run before loadHeader, because loadHeader looks up its views in mView, which
	 * setViewer inflates.
	 */
	public SmartNotiView(Context context, SmartNotiViewerData smartReadViewerData) {
		super(context);
		this.mViewerData = smartReadViewerData;
		
		setViewer();
		loadHeader();
	}
	
	/**
	 * Inflates only while mView is null, so a later call from reset refills the existing layout.
	 * Returns false only when mView is still null after that step.
	 */
	private boolean setViewer() {
		
		if(mView == null) {
			// Passing this as the root attaches the layout to this LinearLayout, and the returned
			// view is that root.
			mView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.smart_noti_view, this);
			mNoti_scrollView = (ScrollView)mView.findViewById(R.id.noti_scrollView);
		}
		
		if(mView != null) {
			
			TextView mDateView	= (TextView)	mView.findViewById(R.id.view_date);
			ImageView mmsIcon	= (ImageView) 	mView.findViewById(R.id.mms_icon);
			
			mDateView.setText(MessageUtils.getFormatedMessageDate(mContext, mViewerData.getDate().longValue(), true, true));

			if(mViewerData != null) {
				
				mBodyTextView = (TextView)mView.findViewById(R.id.noti_message);
				
				if(!mViewerData.getMsgType().equalsIgnoreCase("sms") && mViewerData.getId() != -1) {
					// from mms
					mmsIcon.setVisibility(View.VISIBLE);
					mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mViewerData.getId());
					present(mUri);
				} else {
					// from sms
					
					String body = mViewerData.getBody();			
					// A null body is shown as empty text.
					if (body == null) {
						body = "";
					}
					
					// Under low memory, the body is followed by a blank line and the memory-full
					// notice.
					if(MemoryUtil.isLowMemory()) {
						mBodyTextView.setText(String.format("%s\n\n%s", body, mContext.getString(R.string.str_memory_full_5)));
					} else {
						mBodyTextView.setText(body);
					}

					mmsIcon.setVisibility(View.GONE);
				}
			}
				
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The parameter hides the field of the same name. Outside the notification case, the body text
	 * comes only from later presenter callbacks.
	 */
	public void present(Uri mUri) {
		
		Presenter presenter = null;
		if(mUri != null) {
			
			// Hides carriage-return characters in the body.
			mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			
			// URIs whose text lacks "mms" are ignored and nothing is drawn.
			if(mUri.toString().contains("mms")) {
				
				PduPersister persister = PduPersister.getPduPersister(mContext);
				SlideshowModel slideShow;
				
				try {
					
					GenericPdu pdu = persister.load(mUri);
					
					int msgType = pdu.getMessageType();
					// This PDU carries only the headers, so the body shows the new-message text
					// built here, and the method returns without a presenter.
					if(msgType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
						NotificationInd nInd = (NotificationInd) pdu;
						EncodedStringValue v = nInd.getSubject();
                    	String subject = null;
                    	if (v != null) {
                            subject = v.getString();
                    	}
                        // Expiry is converted from seconds to milliseconds, e.g. 600 becomes
                        // 600000; 0 stays 0, and formatMessage then leaves out the expiry line.
                        Long expiry_time = (nInd.getExpiry() * 1000L);
                    	CharSequence formattedMessage = formatMessage(subject, expiry_time);
                    	
                    	mBodyTextView.setText(formattedMessage);
                    	
                    	return;
					} else if(msgType == PduHeaders.MESSAGE_TYPE_SEND_REQ ||
							msgType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
						// Both types are multimedia PDUs with a body. The subject is saved in
						// mViewerData so that setText can put it ahead of the text the presenter
						// supplies.
						slideShow = SlideshowModel.createFromPduBody(mContext, ((MultimediaMessagePdu)pdu).getBody());
						EncodedStringValue v = ((MultimediaMessagePdu)pdu).getSubject();
                    	String subject = null;
                    	if (v != null) {
                            subject = v.getString();
                    	}
                    	mViewerData.setSubject(subject);
					} else {
						// Any other message type goes to the catch below and ends without drawing.
						throw new MmsException();
					}

					// With no slideshow there is nothing to present, so the body keeps its earlier
					// text.
					if(slideShow == null) {
						return;
					}
				}
				catch(MmsException e) {
					
					// A load failure is only printed, and the body keeps its earlier text.
					e.printStackTrace();
					
					return;
				}
				
				// The presenter is looked up by name and gets this view as the target of its
				// callbacks.
				presenter = PresenterFactory.getPresenter("MmsThumbnailPresenter", mContext, this, slideShow);
				presenter.present();
			}
		}
	}
	
	/**
	 * Builds the new-message heading, a blank line, an optional subject line and an optional
	 * expiry line. For example, subject "Hi" with expiry 0 gives the heading, a blank line and the
	 * inline subject holding "Hi", with no expiry part.
	 */
	private CharSequence formatMessage(String subject, long expiry) {
		
		SpannableStringBuilder buf = new SpannableStringBuilder();
        boolean hasSubject = !TextUtils.isEmpty(subject);
        
        buf.append(mContext.getString(R.string.noti_newmsg));
        buf.append("\n\n");
        
        if (hasSubject) {
            SmileyParser parser = SmileyParser.getInstance();
            CharSequence smilizedSubject = parser.addSmileySpans(subject);
            // TextUtils.replace swaps the "%s" in the template for the subject and keeps its
            // smiley spans, which formatting it as a plain String would lose.
            buf.append(TextUtils.replace(
                    getResources().getString(R.string.inline_subject),
                    new String[] { "%s" },
                    new CharSequence[] { smilizedSubject }));
            buf.append("\n");
        }

        if (expiry > 0) {
            // The expiry label gets a line break as its argument, and the formatted time is
            // appended after it.
            buf.append(mContext.getString(R.string.expire_on, "\n"));
            buf.append(MessageUtils.formatTimeStampString(mContext, expiry, true));
        }
        
		return buf;
	}
	
	private void loadHeader() {
		
		TextView mName	  = (TextView)	mView.findViewById(R.id.contactName);
		TextView mAddress = (TextView)	mView.findViewById(R.id.contactNumber);
		ImageView photo   = (ImageView) mView.findViewById(R.id.contactPhoto);
		String name 	  = mViewerData.getName();
		String address    = mViewerData.getAddress();
		
		// Empty values become a single space so that the header fields keep some text.
		if(TextUtils.isEmpty(name))
			name = " ";
		
		if(TextUtils.isEmpty(address))
			address = " ";
		
		if(!mViewerData.hasImage())	{
			// Compares the raw address, not the blanked copy, with this resource string; a match
			// selects a dedicated drawable instead of the default thumbnail.
			if(mContext.getString(R.string.str_kpas_title_name).equals(mViewerData.getAddress()))
			{
				avatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.smart_flip_sos_message_2);
			}
			else
			{
				BitmapDrawable temp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01);
				avatar = temp.getBitmap();
			}
		}
		if(avatar != null) {
			photo.setImageBitmap(avatar);
		}
		
		mName.setText(name);		
		
		// When name and address match, e.g. both "12345" or both blanked to " ", the second line
		// shows a blank instead of repeating the value.
		if(!name.equals(address)) {
			mAddress.setText(address);
		} else {
			mAddress.setText(" ");
		}
	}
	
	/**
	 * Removes image spans from the old body, and only when the old data was MMS. It then swaps in
	 * the new data and refills the view, which is already inflated.
	 */
	public void reset(SmartNotiViewerData smartNotiViewerData) {
		Log.e("SmartNotiView", "reset(viewerData)");
		if(mViewerData != null) {
			if("mms".equalsIgnoreCase(mViewerData.getMsgType())) {
				// ~ mBodyTextView 's Span remove ~ //
				if(mBodyTextView != null) {
					// getEditableText returns null when the view's text is not editable, so this
					// step is skipped then.
					Editable imageText = mBodyTextView.getEditableText();
					if(imageText != null) {
						MmsImageSpan[] imageSpan = imageText.getSpans(0, imageText.length(), MmsImageSpan.class);
						for(MmsImageSpan tempSpan : imageSpan) {
							imageText.removeSpan(tempSpan);
						}
					}
				}
			}
		}

		mViewerData = smartNotiViewerData;
		setViewer(); 
		loadHeader();
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void setGifAnimateImage(Uri image) {
		
	}

	@Override
	public void setImage(String name, Bitmap bitmap) {
		
	}

	@Override
	public void setText(String name, String text) {
		
	}

	@Override
	public void setImageRegionFit(String fit) {
		
	}
	
	@Override
	public void setVisibility(boolean visible) {
		
	}

	/**
	 * Puts the subject stored by present ahead of the text that arrives through this callback.
	 */
	@Override
	public void setText(CharSequence text) {
		mBodyTextView.setText(formatMessage(mViewerData.getSubject(), text));
	}

	@Override
	public void setTextVisibility(boolean visible) {
		
	}

	@Override
	public void setVideo(String name, Uri video) {
		
	}

	public void setImageVisibility(boolean visible, String uri) {
		
	}

	public void setVideoVisibility(boolean visible) {
		
	}

	public void stopAudio() {
		
	}

	public void stopVideo() {
		
	}

	public void setVideoThumbnail(String name, Bitmap bitmap) {
		
	}

	public void setAudio(Uri audio, String name, Map<String, ?> extras) {
		
	}

	public void startAudio() {
		
	}

	public void seekAudio(int seekTo) {
		
	}

	public void startVideo() {
		
	}

	public void pauseAudio() {
		
	}

	public void pauseVideo() {
		
	}

	@Override
	public boolean isSlideViewMode() {
		return false;
	}

	public void seekVideo(int seekTo) {
		
	}

	@Override
	protected void processRead() {

	}

	/**
	 * Removes image spans from the body whatever the message type, then lets the base class detach
	 * the listener and recycle the views.
	 */
	@Override
	protected void clear() {
		
		if(mBodyTextView != null) {
			Editable imageText = mBodyTextView.getEditableText();
			if(imageText != null) {
				MmsImageSpan[] imageSpan = imageText.getSpans(0, imageText.length(), MmsImageSpan.class);
				for(MmsImageSpan tempSpan : imageSpan) {
					imageText.removeSpan(tempSpan);
				}
			}
		}
		
		super.clear();
	}

	@Override
	protected Object getViewerData() {
		return mViewerData;
	}
	
	/**
	 * Gives the inline subject and a blank line ahead of the body, or the body alone when the
	 * subject is empty; for example subject null and body "Hello" gives just "Hello".
	 */
	private CharSequence formatMessage(String subject, CharSequence body) {
		
		SpannableStringBuilder buf = new SpannableStringBuilder();
        boolean hasSubject = !TextUtils.isEmpty(subject);
        
        if (hasSubject) {
            SmileyParser parser = SmileyParser.getInstance();
            CharSequence smilizedSubject = parser.addSmileySpans(subject);
            buf.append(TextUtils.replace(
                    getResources().getString(R.string.inline_subject),
                    new String[] { "%s" },
                    new CharSequence[] { smilizedSubject }));
            buf.append("\n\n");
        }

        buf.append(body);
        
		return buf;
	}    
}
