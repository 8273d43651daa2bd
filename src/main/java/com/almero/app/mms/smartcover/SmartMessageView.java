/*
 * SmartMessageView shows one SMS or MMS on the smart cover. Both constructors store the viewer
 * data first. They then call setViewer, which inflates the layout and fills the date and body, and
 * then loadHeader, which reads the inflated view to fill the sender's name, number, avatar and
 * call button. For an SMS the body is the stored snippet. For an MMS, present loads the PDU: a
 * notification shows its subject and expiry, and a retrieved or sent message becomes a slideshow
 * whose thumbnail presenter calls back into this view, where only setText(CharSequence) changes
 * the display. The message URI built in setViewer is shared with processRead, which later checks
 * the read flag on a background thread and broadcasts a mark-read request when the message is
 * unread.
 */
package com.almero.app.mms.smartcover;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.transaction.SkySendMsgReceiver;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.Presenter;
import com.almero.app.mms.ui.PresenterFactory;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.viewer.MmsImageSpan;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SmileyParser;

import java.util.Map;

public class SmartMessageView extends SmartView implements SlideViewInterface {
	
	/**
	 * Supplies the date, type, id, snippet, address and sub type. It is assigned in both
	 * constructors before setViewer and loadHeader read it.
	 */
	private SmartCoverViewerData mViewerData;
	/**
	 * Looked up in setViewer. present, setText and clear all write through it, so they rely on
	 * setViewer having run first.
	 */
	private TextView mBodyTextView;
	/**
	 * Provider URI of this message: the SMS or MMS content URI with the row id appended.
	 * processRead reads it later from a worker thread.
	 */
	private Uri mUri;
	
	
	/**
	 * The setup order matters: mViewerData must be set before setViewer, and setViewer must
	 * inflate mView before loadHeader looks up the header widgets in it.
	 */
	public SmartMessageView(Context context, SmartCoverViewerData viewerData,
			int changedSizeLand, boolean isUseHDIcon, int volteVendor, boolean isVolte) {
		super(context, isUseHDIcon ,volteVendor, isVolte);
		mViewerData = viewerData;
		setViewer(changedSizeLand);
		loadHeader();
	}
	
	/**
	 * Uses the superclass's context-only constructor and passes -1 as the landscape size.
	 */
	public SmartMessageView(Context context, SmartCoverViewerData viewerData ) {
		super(context);
		mViewerData = viewerData;
		setViewer(-1);
		loadHeader();
	}
	
	/**
	 * Inflates the layout only while mView is null, attaching it to this view, so repeated calls
	 * reuse the same widgets. Returns true whenever a view exists.
	 */
	private boolean setViewer(int changedSizeLand){
		if(mView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			mView = inflater.inflate(R.layout.smart_message_view, this);
			mNoti_scrollView = (ScrollView) mView.findViewById(R.id.noti_scrollView);
		}
		
		if (mView != null) { 
			TextView mDateView = (TextView) mView.findViewById(R.id.view_date);
			mDateView.setText(MessageUtils.getFormatedMessageDate(mContext, mViewerData.getDate(), true, true)); 
		
			if (mViewerData != null) { 
				mBodyTextView = (TextView) mView.findViewById(R.id.noti_message);
				// The type check ignores case, so "SMS" and "sms" both take this branch. Any other
				// type string is treated as MMS.
				if (mViewerData.getMsgType().equalsIgnoreCase("sms") ) { 
					String body = mViewerData.getSnippet();
					mUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mViewerData.getId());
					// A null snippet becomes empty. For example, with low memory and snippet "Hi",
					// the body reads "Hi", a blank line, then the memory-full note.
					if( body == null){
						body = "";
					}
					
					if(MemoryUtil.isLowMemory()){
						mBodyTextView.setText(String.format("%s\n\n%s", body, mContext.getString(R.string.str_memory_full_5)));
					}else{
						mBodyTextView.setText(body);
					}
				} else {
					// For MMS the body is not the snippet: the icon is shown, and present fills
					// the text from the stored PDU.
					ImageView mmsIcon = (ImageView)mView.findViewById(R.id.mms_icon);
					mmsIcon.setVisibility(View.VISIBLE);
					mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mViewerData.getId());
					present(mUri);
				} 
			} 
			return true; 
		} 
		return false; 
	}
	
	/**
	 * Does nothing for a null URI. Otherwise it loads the PDU and either writes the notification
	 * text directly or hands a slideshow to the thumbnail presenter.
	 */
	public void present(Uri uri) {
		if( uri == null ) {
			return;
		}
		
		// Carriage returns in any text set later are hidden when displayed.
		mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		
		// Only URIs whose text contains "mms" are loaded, which the MMS content URI does. An SMS
		// provider URI leaves the body untouched.
		if (uri.toString().contains("mms")) {
			PduPersister p = PduPersister.getPduPersister(mContext);
			SlideshowModel slideShow = null;
			try {
				GenericPdu pdu = p.load(uri);
				
				int type = pdu.getMessageType();
				
				// A notification has no body yet, so only subject and expiry are shown. Expiry is
				// in seconds: 3600 becomes 3600000 ms, and 0 stays 0, which makes formatMessage
				// omit the expiry line.
				if (type == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
					NotificationInd nInd = (NotificationInd) pdu;
					
					EncodedStringValue v = nInd.getSubject();
					String subject = (v != null) ? v.getString() : null;
					Long expiry = nInd.getExpiry() * 1000L;
					CharSequence formatedMessage = formatMessage(subject, expiry);
					mBodyTextView.setText(formatedMessage);
					return;
					
				} else if (type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF || 
						 type == PduHeaders.MESSAGE_TYPE_SEND_REQ) {

					// Only retrieved and outgoing messages have a body to build a slideshow from.
					// A null slideshow leaves the body as it is.
					slideShow = SlideshowModel.createFromPduBody(mContext, ((MultimediaMessagePdu) pdu).getBody());
					if (slideShow == null)
						return;
				
				} else {
					// Any other message type is routed to the catch below, which logs and returns
					// without changing the body.
					throw new MmsException();
				}
				
				// The presenter calls back this view through SlideViewInterface. Most of those
				// callbacks are empty here, so in effect only its text arrives, via
				// setText(CharSequence).
				Presenter presenter = PresenterFactory.getPresenter("MmsThumbnailPresenter", mContext, this, slideShow);
				presenter.present();
				
			} catch (MmsException e) {
				e.printStackTrace();
				return;
			}
			
		}
	}
	
	/**
	 * Builds the notification text: the new-message heading and a blank line, then the subject,
	 * then the expiry. The subject gets smiley spans and replaces "%s" in the inline_subject
	 * template; TextUtils.replace keeps those spans. The expiry line appears only when expire is
	 * above 0.
	 */
	private CharSequence formatMessage(String subject, long expire) {
		SpannableStringBuilder buf = new SpannableStringBuilder();
		
		boolean hasSubject = !TextUtils.isEmpty(subject);
		buf.append(mContext.getString(R.string.noti_newmsg)+"\n\n");
		if (hasSubject) {
			SmileyParser parser = SmileyParser.getInstance();
			CharSequence subjectSmileytext = parser.addSmileySpans(subject);
			buf.append(TextUtils.replace(getResources().getString(R.string.inline_subject), new String[] { "%s" },
					new CharSequence[] { subjectSmileytext }));
			buf.append("\n");
		}
		
		
		if( expire > 0 ) {
			buf.append(mContext.getString(R.string.expire_on, "\n"));
			buf.append(MessageUtils.formatTimeStampString(mContext, expire, true));
		}
		
		return buf;
	}
	
	/**
	 * Three outcomes. With no address, the call button is hidden and a no-reply placeholder is
	 * shown. With a failed lookup, an empty first number or a KPAS address, the call button is
	 * hidden and either the KPAS title and icon or the no-reply placeholder is shown. Otherwise
	 * the first contact fills the header and the call button.
	 */
	private void loadHeader() {
		TextView mNameView = (TextView) mView.findViewById(R.id.contactName);
    	TextView mNumberView = (TextView) mView.findViewById(R.id.contactNumber);
    	
    	ImageView mContactView = (ImageView) mView.findViewById(R.id.contactPhoto);
    	ImageButton mCallView = (ImageButton) mView.findViewById(R.id.callIcon);
    	mCallView.setFocusable(false);	
    	if(!TextUtils.isEmpty(mViewerData.getAddress())){
    		mCallView.setBackgroundResource(getCallIcon());	
    		ContactList contactList = ContactList.getByNumbers(mViewerData.getAddress(), false);
			if( contactList == null || contactList.size() <= 0 || 
				TextUtils.isEmpty(contactList.get(0).getNumber()) ||
				contactList.containsKPASAddress() ) {
				mCallView.setVisibility(View.GONE);
				if(contactList.containsKPASAddress()){
					mNameView.setText(R.string.str_kpas_title_name);
		    		mContactView.setImageDrawable(getResources().getDrawable(R.drawable.smart_flip_sos_message_2));
				}else{
					mNameView.setText(R.string.str_list_no_reply_num);
					mContactView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
				}
				
			} else {
				Contact contact = contactList.get(0);
				Drawable avatarDrawable = contact.getAvatar(mContext, getResources().getDrawable(MsgboxUtil.getRankImage(contact)));
				String name;
				String number = " ";
				// A saved contact shows its name over its number. An unsaved one shows its number
				// as the name and keeps a single space on the number line.
				if (contact.existsInDatabase()) {
					name = contact.getName();
					number = contact.getNumber();
				} else {
					name = contact.getNumber();
				}
				
				mNameView.setText(name);
				mNumberView.setText(number);
				
				mContactView.setImageDrawable(avatarDrawable);
				
				// Captured as a final local so the click listener can dial it later.
				final String callNumber = contact.getNumber();
				
				// Starts a privileged call to a tel URI, then broadcasts the interrupt-call action
				// with tMode false. FLAG_ACTIVITY_NEW_TASK lets the call start even when mContext
				// is not an Activity.
				mCallView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						boolean vCallMode = mIsVolte;
						boolean tCallMode = false;
						// On single-LTE builds, roaming decides the VoLTE mode; otherwise the
						// inherited mIsVolte value is kept. The result is logged.
						if(FeatureConfig.isSingleLTE()) {
							if(TelephonyManager.getDefault().isNetworkRoaming()){ vCallMode = false; }else{ vCallMode = true; }  
						}
						Log.w("SmartMessageView", "placeVoLTECall : "+vCallMode);

						if(FeatureConfig.isSKTCallModeModel()) {
						}
						
						Intent vCallIntent = null;
						
						if(vCallMode) {
							vCallIntent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", callNumber, null));
						}else{
							vCallIntent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", callNumber, null));
						}
						
						vCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						mContext.startActivity(vCallIntent);		
		
			        	Intent intent = new Intent("com.almero.app.mms.smartcover.interrupt.call");
						intent.putExtra("tMode", tCallMode);
						mContext.sendBroadcast(intent);
					}
				});
				
	        	
	        	// With a secure lock pattern the call button is hidden, even though its listener
	        	// is already set.
	        	if (isLockPatternSecure()) {
	        		mCallView.setVisibility(View.GONE);
	        	}
			}
    	} else {
			mCallView.setVisibility(View.GONE);
			mNameView.setText(R.string.str_list_no_reply_num);
			mContactView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
    	}
	}
	
	@Override
	public void clear() {
		if (mBodyTextView != null) {
			Editable text = mBodyTextView.getEditableText();
			if(text != null){
				MmsImageSpan[] spans = text.getSpans(0,
									text.length(),
									MmsImageSpan.class);
				for (MmsImageSpan span : spans) {
					text.removeSpan(span);
				}
			}
		}
		
		super.clear();
	}

	/**
	 * The SlideViewInterface callbacks below are empty, so media pushed by the presenter is not
	 * shown. Only setText(CharSequence) and isSlideViewMode have effects.
	 */
	@Override
	public void reset() {
		
	}

	@Override
	public void setVisibility(boolean visible) {
		
	}

	@Override
	public void setGifAnimateImage(Uri uri) {
	  
	}
	
	@Override
	public void setImageRegionFit(String fit) {
		
	}

	@Override
	public void setImageVisibility(boolean visible, String path) {
	
	}

	@Override
	public void setVideo(String name, Uri video) {
	
	}

	@Override
	public void setVideoVisibility(boolean visible) {
	   
	}

	@Override
	public void startVideo() {
	   
	}

	@Override
	public void stopVideo() {
	 
	}

	@Override
	public void pauseVideo() {
      
	}

	@Override
	public void seekVideo(int position) {
	
	}

	@Override
	public void startAudio() {
	 
	}

	@Override
	public void stopAudio() {
       
	}

	@Override
	public void pauseAudio() {
	
	}

	@Override
	public void seekAudio(int position) {
	    
	}

	@Override
	public void setText(String name, String text) {
	 
	}

	@Override
	public void setText(CharSequence text) {
			// Ignores the presenter's layout and rebuilds the body: the snippet is decoded as
			// UTF-8, formatted for its sub type, placed in the inline_subject template, and
			// followed by a blank line and the presenter's text.
			Integer sndtype = mViewerData.getSubMsgType();
			// 106 is the UTF-8 charset id
			String body = MessageUtils.extractEncString(mViewerData.getSnippet(), CharacterSets.UTF_8);
			body = MsgboxUtil.getFormatedSnippet(mContext, body, sndtype);
			mBodyTextView.setText(formatMessage(body,text));
	}

	@Override
	public void setTextVisibility(boolean visible) {
	
	}

	@Override
	public boolean isSlideViewMode() {
		// Reports non-slide mode to the presenter.
		return false;
	}

	@Override
	public void setImage(String name, Bitmap bitmap) {
		
	}

	@Override
	public void setVideoThumbnail(String name, Bitmap bitmap) {
		
	}

	@Override
	public void setAudio(Uri audio, String name, Map<String, ?> extras) {
		
	}

	@Override
	protected void processRead() {
		 // The provider query and the broadcasts run on a new thread so they stay off the UI
		 // thread.
		 Runnable processRunnable = new Runnable(){
		        public void run() {
					 boolean unreadMsg =   unreadMsg(mContext, mUri);
					 Log.d("SmartMessageView","unread : " + unreadMsg);
				 
	    			if(unreadMsg){
				        // The explicit broadcast to SkySendMsgReceiver carries data "rnum:1" and a
				        // one-element "rUris" array holding this message's URI.
				        final Uri uriQuery = Uri.parse("rnum:"+1);
				        final Intent markAllAsSeen = new Intent("com.almero.app.mms.READ_MESSAGE_ACTION",uriQuery);  
				        markAllAsSeen.setClass(mContext, SkySendMsgReceiver.class);
				        final String[] UriArray = {mUri.toString()};
				        markAllAsSeen.putExtra("rUris", UriArray);
				        mContext.sendBroadcast(markAllAsSeen);
				        
				        // Asks for the cover's notification popup for this same URI to be closed
				        // once it has been marked read.
				        Intent intent = new Intent("com.almero.app.mms.action.CLOSE_NOTI_POPUP_FOR_SMART_COVER");
				        intent.putExtra("uri", mUri);
				        mContext.sendBroadcast(intent);
	    			}

		        }
		    };
		    new Thread(processRunnable).start();
	}

	@Override
	protected Object getViewerData() {
		return mViewerData;
	}
	
	/**
	 * Reads the "read" column of the row at the URI. It returns true only when a row exists and
	 * its value is not 1, so read 0 gives true. A null cursor is logged, and both that case and
	 * zero rows give false.
	 */
	private boolean unreadMsg( Context context, Uri uri ) {
		final String[] PROJECTION = new String[] {
				"read"
		};
		final String SELECTION = null;
		final String[] SELECTION_ARGS = null;
		
		boolean unreadMsg = false;
		Cursor c = SqliteWrapper.query(
				context,
				context.getContentResolver(),
				uri,
				PROJECTION,
				SELECTION,
				SELECTION_ARGS,
				null);

		if( c != null ) {
			if( 0 == c.getCount() ) {
				unreadMsg = false;
				c.close();
			} else {
				c.moveToFirst();
				if(1 == c.getInt(0))
					unreadMsg = false;
				else
					unreadMsg = true;
				c.close();
			}
		}
		else
		{
			Log.e("SmartMessageView" , "unreadMSG Cursor null");
		}
	
		return unreadMsg;
	}
	/**
	 * Exposes the thread id from the viewer data.
	 */
	public Long getThreadId(){
		return mViewerData.getThreadId();
	}
	
	/**
	 * Overload used by setText. A non-empty body is smiley-spanned, put in the inline_subject
	 * template and followed by a blank line; the second argument is always appended. For example,
	 * body "Hi" and text "X" give the template with "Hi", two newlines, then "X".
	 */
	private CharSequence formatMessage(String body,CharSequence subject) {
		SpannableStringBuilder buf = new SpannableStringBuilder();
		
		boolean hasSubject = !TextUtils.isEmpty(body);
		if (hasSubject) {
			SmileyParser parser = SmileyParser.getInstance();
			CharSequence subjectSmileytext = parser.addSmileySpans(body);
			buf.append(TextUtils.replace(getResources().getString(R.string.inline_subject), new String[] { "%s" },
					new CharSequence[] { subjectSmileytext }));
			buf.append("\n\n");
		}
		
		
		
		buf.append(subject);
		
		return buf;
	}
	
	
	
}
