/*
 * Shows a new-message alert as a dialog over this activity and closes itself when the user or a
 * broadcast dismisses it. The message fields come from the launching intent's extras in
 * setMessageDataFromIntent. onResume builds the dialog only when bCreateNewPopup is set. setViewer
 * fills a reusable view with the date and body; MMS content is loaded through PduPersister and a
 * thumbnail presenter, which calls back into setText. procFinishRoutine undoes what onCreate
 * registered and is guarded to run once, though onPause, onStop and onDestroy may each call it.
 */
package com.almero.app.mms.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.ImmediatelyReplyActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.PresenterFactory;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MmsUtil;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.SmileyParser;

import java.util.Map;

public class MessageNotificationAlertPopup extends Activity 
		implements SlideViewInterface, Contact.UpdateListener 
{
	private static final String TAG 		= "MessageNotificationAlertPopup";
    private static final boolean DEBUG 		= FeatureConfig.isLoggable();
	
    /**
     * Both close actions are registered as not exported in onCreate, so only broadcasts from
     * within this app reach the receivers.
     */
    public static final String INTENT_ACTION_CLOSE_NOTI_POPUP = "com.almero.app.mms.action.CLOSE_NOTI_POPUP";
    public static final String INTENT_ACTION_CLOSE_NOTI_POPUP_FOR_SMART_COVER = "com.almero.app.mms.action.CLOSE_NOTI_POPUP_FOR_SMART_COVER";
    
    /**
     * Extra keys read by setMessageDataFromIntent; INTENT_URI holds a parcelable Uri, and
     * INTENT_ADDRESS and INTENT_URI are also passed on to the reply screen.
     */
    public static final String INTENT_MSG_TYPE		= "msg_type";
    public static final String INTENT_DATE			= "date";
    public static final String INTENT_BODY 			= "body";
    public static final String INTENT_ADDRESS 		= "address";
    public static final String INTENT_THREAD_ID 	= "thread_id";
    public static final String INTENT_URI 			= "uri";
    
    /**
     * Together with the next thirteen constants, these are the fourteen words that
     * checkVoice_confirm accepts.
     */
    public static final String VOICELIST_CONCIRM	= "보기";
    public static final String VOICELIST_CONCIRM_1	= "확인";
    public static final String VOICELIST_CONCIRM_2	= "열기";
    public static final String VOICELIST_CONCIRM_3	= "답장";
    public static final String VOICELIST_CONCIRM_4	= "메시지보기";
    public static final String VOICELIST_CONCIRM_5	= "메시지확인";
    
    public static final String VOICELIST_CONCIRM_6	= "메시지";
    public static final String VOICELIST_CONCIRM_7	= "메세지";
    public static final String VOICELIST_CONCIRM_8	= "메시지전송";
    public static final String VOICELIST_CONCIRM_9	= "메세지전송";
    public static final String VOICELIST_CONCIRM_10	= "메시지보내기";
    public static final String VOICELIST_CONCIRM_11	= "메세지보내기";
    
    public static final String VOICELIST_CONCIRM_12	= "메시지로보내";
    public static final String VOICELIST_CONCIRM_13	= "메세지로보내";
    
    public static final String VOICELIST_CLOSE 	= "닫기";
    public static final String VOICELIST_CLOSE_1 = "취소";
    
    public static final String VOICELIST_REPLY		= "필기답장";
    
    /**
     * Null when no dialog exists; cleared by procFinishRoutine and by a locale or font-scale
     * change so the next build starts fresh.
     */
    private AlertDialog mNewDialog  		= null;	
    /**
     * Copy of the configuration that onConfigurationChanged diffs against, then overwrites with
     * each new configuration.
     */
    private Configuration mConfiguration   	= null;

	/**
	 * Message time from the intent, in seconds for MMS and in milliseconds otherwise; setViewer
	 * converts it before formatting.
	 */
	private Long mDate 		= (long)0;
	private String mBody	= null;
	private Long mThreadId 	= (long)0;
	private Uri mUri		= null;
	private String mMsgType	= null;
	/**
	 * Null when the message has no address; onUpdate compares contact updates against it.
	 */
	private Contact mContact	= null;
	/**
	 * After lookup this holds the display name used as the dialog title, not the raw number.
	 */
	private String mAddress	= null;
	/**
	 * Raw sender number for replies, or null when the intent had no address.
	 */
	private String mReplyNumber = null;
	/**
	 * True when the body was replaced by the placeholder text, which makes setViewer show it as
	 * plain text even for MMS.
	 */
	private Boolean bSecretBody = false;
    
	private View mView			= null;
	private ScrollView mNoti_scrollView	= null;
	private TextView mBodyTextView 		= null;

    private boolean mIsSlideViewMode 	= true;
    /**
     * Makes procFinishRoutine a no-op after its first run.
     */
    private boolean bDoneFihishRoutine 	= false;
    private boolean bDate24HourFormat 	= false;
    /**
     * Set by onCreate, onNewIntent or a 24-hour setting change, and cleared once onResume has
     * rebuilt the popup.
     */
    private boolean bCreateNewPopup 	= false;
    
	/**
	 * Returns true when svoice equals any of the fourteen confirm words; a null argument throws
	 * NullPointerException.
	 */
	private boolean checkVoice_confirm(String svoice){
		
		if( svoice.equals(VOICELIST_CONCIRM) ||
				svoice.equals(VOICELIST_CONCIRM_1) ||
				svoice.equals(VOICELIST_CONCIRM_2) ||
				svoice.equals(VOICELIST_CONCIRM_3) ||
				svoice.equals(VOICELIST_CONCIRM_4) ||
				svoice.equals(VOICELIST_CONCIRM_5) ||
				svoice.equals(VOICELIST_CONCIRM_6) ||
				svoice.equals(VOICELIST_CONCIRM_7) ||
				svoice.equals(VOICELIST_CONCIRM_8) ||
				svoice.equals(VOICELIST_CONCIRM_9) ||
				svoice.equals(VOICELIST_CONCIRM_10) ||
				svoice.equals(VOICELIST_CONCIRM_11) ||
				svoice.equals(VOICELIST_CONCIRM_12) ||
				svoice.equals(VOICELIST_CONCIRM_13)){
			
			return true;
		}
		else	{
			return false;
		}
	}

	/**
	 * Back finishes the activity; returning false for any other key lets the dialog handle it
	 * normally.
	 */
	private class notiPopupKeyListener implements DialogInterface.OnKeyListener{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if( keyCode == KeyEvent.KEYCODE_BACK )
			{
				finish();
				return true;
			}
			else
			{
				return false;
			}
		}		
	}
	
	private class closeClickListener implements DialogInterface.OnClickListener	{
		public void onClick(DialogInterface dialog, int whichButton) {
			FinishExe();
		}
	}

	private class replyListener implements DialogInterface.OnClickListener	{
		public void onClick(DialogInterface dialog, int which) {
			replyExe();			
		}
	}

	private class confirmClickListener implements DialogInterface.OnClickListener	{
		public void onClick(DialogInterface dialog, int whichButton) {
			confirmExe();
		}
	}
	
    /**
     * True only when both URIs are non-null and equal, so a broadcast without a URI never closes
     * the popup.
     */
    private boolean isCurrentMessageAlreadyRead(Uri uri)
    {
    	boolean bConfirm = false;
    	
    	if (uri != null && mUri != null)
    	{
	    	if (uri.equals(mUri))
	    	{
	    		Log.w(TAG, "uri.equals(mUri) = true");
	    		
	    		bConfirm = true;
	    	}
    	}
    	
    	return bConfirm;
    }
    
	/**
	 * Registration happens before the call-state check so that an early finish still has matching
	 * registrations for procFinishRoutine to undo in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// 연락처 업데이트의 listener로 사용하여 현재 등록되여야 함
		Contact.addListener(this);
						
		// 팝업 창 활성화 조건 발생시 팝업 닫아버리기
		IntentFilter mIntentFilter = new IntentFilter((INTENT_ACTION_CLOSE_NOTI_POPUP));
		registerReceiver(mCloseNotiPopupReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		
		IntentFilter mIntentFilter1 = new IntentFilter(INTENT_ACTION_CLOSE_NOTI_POPUP_FOR_SMART_COVER);
		registerReceiver(mCloseNotiPopupForSmartCoverReceiver, mIntentFilter1, Context.RECEIVER_NOT_EXPORTED);

		// A copy is taken because the live configuration object would already reflect the change
		// when diffed later.
		mConfiguration = new Configuration( getResources().getConfiguration() );

	    // 24시간 형식인지 오전/오후 형식인지
	    bDate24HourFormat 	= DateFormat.is24HourFormat(this);
	    // The popup itself is built in onResume, not here.
	    bCreateNewPopup	= true;

	    // 통화 중이면 팝업을 닫음
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    int callState = telephonyManager.getCallState();
	    // Any ringing or off-hook state finishes at once; an activity finished in onCreate goes
	    // straight to onDestroy without onResume.
	    if (callState != TelephonyManager.CALL_STATE_IDLE) 
	    {
	    	finish();
	    }
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Replacing the intent lets onResume read the new message's extras through getIntent.
		setIntent(intent);

	    bDate24HourFormat 	= DateFormat.is24HourFormat(this);
	    bCreateNewPopup	= true;
	}

    @Override
    public void onResume() 
    {
    	super.onResume();
  	
		// When no rebuild is already pending, a 24-hour setting changed while paused still forces
		// one so the date text is reformatted.
		if (!bCreateNewPopup)
		{
		    boolean bCurrbDate24HourFormat = DateFormat.is24HourFormat(this);
		    if (bDate24HourFormat != bCurrbDate24HourFormat)
		    {
			    bCreateNewPopup 	= true;
			    bDate24HourFormat	= bCurrbDate24HourFormat;
		    }
		}

		if (bCreateNewPopup)
		{
			procMessageNotiPopup(getIntent());
			
			bCreateNewPopup = false;
		}
        // The dialog hidden in onPause is shown again; a null dialog means the build failed, so
        // the activity closes.
        if (mNewDialog != null)
        {
        	mNewDialog.show();
        	Intent intent = new Intent("com.almero.app.lvengine.appcreate");
    		intent.putExtra("appnum", 12);
    		sendBroadcast(intent);
        }
        else
        {
        	finish();
        }        	
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    	
        // Hidden rather than dismissed so onResume can show the same dialog again.
        if (mNewDialog != null) 
        {
            mNewDialog.hide();
        }
        
        // Cleanup runs as soon as finishing is known, ahead of onDestroy.
        if (isFinishing()) {
        	procFinishRoutine();
        }
    }

	@Override
	public void onStop() 
	{
		super.onStop();

		Intent intent = new Intent("com.almero.app.lvengine.appdestroy");
        intent.putExtra("appnum", 4);
        sendBroadcast(intent);

        if (isFinishing()) {
        	procFinishRoutine();
        }
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Always called here; the guard flag turns it into a no-op if onPause or onStop already
		// ran it.
		procFinishRoutine();
	}

	/**
	 * The flag matters because unregistering a receiver twice throws IllegalArgumentException.
	 */
	private void procFinishRoutine()
	{
		if (!bDoneFihishRoutine)
		{
			if (mNewDialog != null && mNewDialog.isShowing()) {
				mNewDialog.dismiss();
			}
			
			Contact.removeListener(this);
			
			// 팝업 창 닫음 조건 발생시 팝업 닫아버리기 해제
			unregisterReceiver(mCloseNotiPopupReceiver);	
			unregisterReceiver(mCloseNotiPopupForSmartCoverReceiver);
	
			// The decor view and the popup view are both recycled before the references are
			// dropped.
			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			RecycleUtils.recursiveRecycle(mView);
			
			mNewDialog = null;
			mView = null;
			
		    System.gc();
		    
		    bDoneFihishRoutine = true;
		}
	}

	private void procMessageNotiPopup(Intent intent)
	{
		if (intent != null)
		{
			if (!setMessageDataFromIntent(intent))
			{
				finish();
			}
			else
			{
    			createMessageNotiPopup();
			}
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * Accepts a message only when the type, a non-zero date, a non-zero thread id and the URI are
	 * all present; for example, a missing date reads as 0 and the popup closes.
	 */
	private boolean setMessageDataFromIntent(Intent intent)
	{
		if (intent != null)
		{
	        mMsgType 		= intent.getStringExtra( INTENT_MSG_TYPE ); 
			mDate 			= intent.getLongExtra( INTENT_DATE, 0 ); 
			mBody 			= intent.getStringExtra( INTENT_BODY );
			mAddress 		= intent.getStringExtra( INTENT_ADDRESS ); 
	        mThreadId		= intent.getLongExtra( INTENT_THREAD_ID, 0 );
	        mUri			= intent.getParcelableExtra( INTENT_URI );
	        
	        if (mMsgType != null &&
	        	mDate != 0 && mThreadId != 0 && mUri != null)
	        {
	        	// With no sender, the title becomes a no-reply placeholder and reply stays
	        	// disabled through the null mReplyNumber.
	        	if (TextUtils.isEmpty(mAddress))
	        	{
	        		mContact	= null;
	        		mAddress	= getString( R.string.str_list_no_reply_num );
	        		mReplyNumber= null;
	        	}
	        	else
	        	{
	        		mReplyNumber= mAddress;
	        		
	        		// The raw number is kept in mReplyNumber before mAddress is overwritten with
	        		// the contact name.
	        		mContact	= Contact.get(mAddress, false);

	        		mAddress	= mContact.getName();
	        	}
	        	
	        	bSecretBody	= false;
	        	
	        	// When display-on-receive is off, the real body is replaced by a generic
	        	// new-message text and marked secret.
	        	if (!SettingEnvPersister.getMsgDisplayInRcv())
	        	{
	        		mBody 		= getString( R.string.noti_newmsg );
	        		
	        		bSecretBody	= true;
	        	}
	        	
	        	// An empty body, such as an MMS without text, falls back to a default message
	        	// string.
	        	if (TextUtils.isEmpty(mBody))
	        	{
	        		mBody 		= getString( R.string.str_list_default_msg );
	        	}

	        	return true;
    		}
    		else
    		{
    			return false;
    		}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Re-fetches localized placeholder strings after a locale change; the title is reset only when
	 * it was the no-reply placeholder, meaning no reply number but a non-empty address.
	 */
	private void checkNotiData()
	{
		if (TextUtils.isEmpty(mReplyNumber) && !TextUtils.isEmpty(mAddress))
		{
			mAddress = getString( R.string.str_list_no_reply_num );
		}

		if (!SettingEnvPersister.getMsgDisplayInRcv())
		{
			mBody	= getString( R.string.noti_newmsg );
		}
	}
	
	/**
	 * setViewer refreshes mView in place, so an already-showing dialog only needs its title
	 * updated; otherwise any stale dialog is dismissed and a new one is built.
	 */
	private void createMessageNotiPopup()
	{		
        if ( !setViewer() )
        {
            finish();
        }
        else
        {
        	if (mNewDialog != null && mNewDialog.isShowing())
        	{
        		mNewDialog.setTitle(mAddress);
        		
        		if (SettingEnvPersister.getMsgDisplayInRcv() && mReplyNumber != null)
        		{
		            Button mReplyButton = mNewDialog.getButton( AlertDialog.BUTTON_NEUTRAL ); // 가운데 버튼(버튼2) 
		            mReplyButton.setVisibility(View.GONE);
        		}
        		else
        		{
		            Button mReplyButton = mNewDialog.getButton( AlertDialog.BUTTON_NEUTRAL ); // 가운데 버튼(버튼2) 
		            mReplyButton.setVisibility(View.GONE);
        		}
        	}
        	else
        	{
            	if (mNewDialog != null)
            	{
            		mNewDialog.dismiss();
            	}
            	// A view can have only one parent, so mView is detached from the old dialog before
            	// setView would attach it again.
            	if (mView.getParent() != null)
            	{
            		((ViewGroup) mView.getParent()).removeView(mView);
            	}
            	// Negative closes, possibly marking the message read; positive opens the
            	// conversation; show() both displays the dialog and returns it.
            	mNewDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        		.setTitle(mAddress)
        		.setView(mView)
        		.setNegativeButton( R.string.str_noti_close, new closeClickListener() )
        		.setPositiveButton( R.string.str_noti_view, new confirmClickListener() )
        		.setOnKeyListener( new notiPopupKeyListener() )
        		.show();
        		
            	// Outside touches are ignored, so only the buttons or the back key close the
            	// popup.
            	mNewDialog.setCanceledOnTouchOutside(false);        		
	            
            	if (SettingEnvPersister.getMsgDisplayInRcv() && mReplyNumber != null)
            	{
		            Button mReplyButton = mNewDialog.getButton( AlertDialog.BUTTON_NEUTRAL ); // 가운데 버튼(버튼2) 
		            mReplyButton.setVisibility(View.GONE);
            	}
            	else
            	{
		            Button mReplyButton = mNewDialog.getButton( AlertDialog.BUTTON_NEUTRAL ); // 가운데 버튼(버튼2) 
		            mReplyButton.setVisibility(View.GONE);
            	}
        	}
        }
	}
	
	/**
	 * The layout is inflated once and reused across rebuilds until a configuration change clears
	 * mView; returns false only if mView is still null.
	 */
	private boolean setViewer()
	{
		boolean mResult	= false;		
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);

		if( mView == null )
		{
	        mView = mLayoutInflater.inflate(R.layout.notify_popup_mms_viewer_new, null );
			mNoti_scrollView = (ScrollView)mView.findViewById(R.id.noti_scrollView);

			if( !FeatureConfig.isVoiceRecognitionRemoved() )
			{
			}
		}
		
		if( mView != null )
		{
				TextView mDateView = (TextView)mView.findViewById( R.id.view_date );
				long dateMillis = mDate;
				
				// MMS 날짜는 초 단위이므로 밀리초로 변환
				if(mMsgType !=null && mMsgType.equalsIgnoreCase("mms"))
				{
					// For example, an MMS date of 120 becomes 120000 ms before formatting.
					dateMillis *= 1000L;
				}
				mDateView.setText( MessageUtils.getFormatedMessageDate(this, dateMillis, true, true) );
				
				// Secret bodies and SMS are plain text; when memory is low a warning follows after
				// a blank line. Other types are rendered from the stored message by present.
				if (bSecretBody || (mMsgType != null && mMsgType.equalsIgnoreCase("sms")))
				{
		        	TextView mBodyView = (TextView)mView.findViewById(R.id.noti_message);
		        	if (MemoryUtil.isLowMemory())
		        		mBodyView.setText( String.format("%s\n\n%s", mBody, getString( R.string.str_memory_full_5 )) );
		        	else
		        		mBodyView.setText( mBody );
				}
				else
				{
					// Must be assigned before present, since present and setText(CharSequence)
					// both write to it.
					mBodyTextView = (TextView)mView.findViewById(R.id.noti_message);
					
					present(mUri);					
				}
	        	
	            mResult = true; 
		}
		
		return mResult;
	}	
	

	/**
	 * Confirms the notification for the whole thread, found from mThreadId, and then closes.
	 */
	public void confirmExe(){
		if (mNewDialog != null) {
			mNewDialog.hide();
		}
	       	    	
    	Uri uri = Conversation.getUri(mThreadId);
    	MmsUtil.ConfirmNotification( getApplicationContext(), uri, null );

		finish();
	}

	/**
	 * Sends an explicit broadcast carrying the current message URI in a one-element rUris array;
	 * mUri is non-null here because the dialog exists only after setMessageDataFromIntent accepted
	 * it.
	 */
	private void readConfirmMessage() {
		Uri writeUri = Uri.parse("rnum:1");
		Intent intent = new Intent("com.almero.app.mms.READ_MESSAGE_ACTION", writeUri);
		intent.setClass(this, SkySendMsgReceiver.class);
		String[] uriArr = {mUri.toString()};
		intent.putExtra("rUris", uriArr);  				
		sendBroadcast(intent);
	}
	
	/**
	 * When the read-in-popup setting is on, closing also marks the message read.
	 */
	public void FinishExe()	{		
		boolean checkRead = SettingEnvPersister.getReadInPopup();
		if(checkRead){
			readConfirmMessage();
		}
		finish();
	}

	/**
	 * Passes the raw number, not the display name; FLAG_ACTIVITY_NEW_TASK is needed because the
	 * start uses the application context.
	 */
	public void replyExe(){
		Intent intent = new Intent(getApplicationContext(), ImmediatelyReplyActivity.class);
		intent.putExtra(INTENT_ADDRESS, mReplyNumber);
		intent.putExtra(INTENT_URI, mUri);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(intent);
		
		finish();
	}


	
	private BroadcastReceiver mCloseNotiPopupReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null)
            {
           		if (intent.getAction().equals(INTENT_ACTION_CLOSE_NOTI_POPUP))
           		{
           			finish();           			           			
           		}
            }
        }
	};

	/**
	 * Closes only when the broadcast names the message shown here, so alerts for other messages
	 * stay open.
	 */
	private BroadcastReceiver mCloseNotiPopupForSmartCoverReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null)
            {
           		if (intent.getAction().equals(INTENT_ACTION_CLOSE_NOTI_POPUP_FOR_SMART_COVER))
           		{
           			Uri uri = intent.getParcelableExtra( INTENT_URI );
           			
           			if (isCurrentMessageAlreadyRead(uri))
           			{
           				finish();           			           			
           			}
           		}
            }
        }
	};

	/**
	 * Reads the x_auth column and returns true only when the first row's value is 1; a null URI,
	 * null cursor or empty result gives false, and the cursor is closed once obtained.
	 */
	private boolean isSafeMms(Uri msg_uri) {
		Cursor cursor = null;
		
		boolean bSafe = false;

		if (msg_uri != null) {
					
			cursor = SqliteWrapper.query( this, this.getContentResolver(), msg_uri, new String[] {"x_auth"}, null, null, null );

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					if (cursor.getInt(0) == 1)
					{
						bSafe = true;
					}
					else
					{
						bSafe = false;
					}
				}
				
				cursor.close();
			}
		}

		return bSafe;
	}

    /**
     * Only URIs whose text contains "mms" are rendered; a load failure or an unhandled message
     * type raises MmsException, which is caught and printed, leaving the body view unset.
     */
    public void present(Uri uri )
    {
		if( uri != null)
		{
			if (DEBUG)
			{
				Log.v("MessageNotificationAlertPopup", "present uri :" + uri.toString());
			}
		}
		else
		{
			return;
		}
		
		
		// Carriage return characters in the body are hidden.
		mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		
		mIsSlideViewMode = SettingEnvPersister.getMmsSlideMode();
			
			if(uri != null)
			{
				String mStrUri = uri.toString();
				
				if(mStrUri.contains("mms"))
				{
				
					PduPersister persister = PduPersister.getPduPersister(this);
	
					try {
						GenericPdu pdu = persister.load(uri);
	
						switch (pdu.getMessageType()) {
						case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {
							NotificationInd nInd = (NotificationInd) pdu;
	
							EncodedStringValue subjectValue = nInd.getSubject();								
							String subjectText = (subjectValue == null) ? null : subjectValue.getString();
							// Expiry arrives in seconds and is scaled to milliseconds, e.g. 3600
							// becomes 3600000.
							Long expiry = nInd.getExpiry() * 1000L;
							
							CharSequence cs = formatMessage(subjectText, expiry);
							mBodyTextView.setText(cs);	
							
							return;
						}
	
						case PduHeaders.MESSAGE_TYPE_SEND_REQ:
						case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF: {
							// Build slide show presenter
							MultimediaMessagePdu mmPdu = (MultimediaMessagePdu) pdu;
							SlideshowModel slideShow = SlideshowModel.createFromPduBody(this, mmPdu.getBody());
	
							if (slideShow == null) {								
								return;
							}
							
							// The presenter fills the popup through this activity's
							// SlideViewInterface callbacks, of which only setText(CharSequence)
							// shows anything.
							PresenterFactory.getPresenter("MmsThumbnailPresenter", this, this, slideShow).present();
							break;
						}
						
						default:
							throw new MmsException();
						}
	
					} catch (MmsException e) {
						e.printStackTrace();
					}
				}
				
			}
    }
    
	/**
	 * The long argument is the expiry time in milliseconds from present; the text is the
	 * new-message line, a blank line, an optional subject line and, only when it is positive, the
	 * expiry time.
	 */
	private CharSequence formatMessage(String subject, long msgSize) {		
		SpannableStringBuilder buf = new SpannableStringBuilder();
		boolean hasSubject = !TextUtils.isEmpty(subject);
		
		String sText = getString(R.string.noti_newmsg);     
		buf.append(sText).append("\n\n");
		 
		if(hasSubject)
		{
	    	SmileyParser parser = SmileyParser.getInstance();    	
	    	CharSequence smilizedSubject = parser.addSmileySpans( subject );	    	
	    	// TextUtils.replace keeps the smiley spans in the subject, which String.format would
	    	// flatten to plain text.
	    	CharSequence strSubject = TextUtils.replace(getResources().getString(R.string.inline_subject),
	    			new String[] { "%s" },
	    		    new CharSequence[] { smilizedSubject });
			buf.append(strSubject).append("\n");
		}

		if (msgSize > 0) {
			buf.append(	getString(R.string.expire_on, "\n") );
			buf.append(MessageUtils.formatTimeStampString(this, msgSize, true));
		}

		return buf;
	}
    
    /**
     * Puts the subject, followed by a blank line, above the body; setText passes mBody as the
     * subject, so the intent's body text appears above the slide text.
     */
    private CharSequence formatMessage(String subject, CharSequence body) {
        SpannableStringBuilder buf = new SpannableStringBuilder();

        boolean hasSubject = !TextUtils.isEmpty(subject);
        
        if (hasSubject) {
	    	SmileyParser parser = SmileyParser.getInstance();    	
	    	CharSequence smilizedSubject = parser.addSmileySpans( subject );
	    	
        	CharSequence strSubject = TextUtils.replace(getResources().getString(R.string.inline_subject),
        	    		new String[] { "%s" },
        	    		    new CharSequence[] { smilizedSubject });					
        	buf.append(strSubject);
            buf.append("\n\n");
        }

        buf.append(body);

        return buf;
    }
    
    /**
     * Fixed size reported to the presenter, as is getHeight.
     */
    public int getWidth() {
        return 400;
    }
    
    public int getHeight() {
        return 400;
    }

	/**
	 * This and the other empty callbacks ignore media, since the popup shows only text.
	 */
	public void reset() {
	}

	public void setVisibility(boolean visible) {
	}

	public void setImage(String name, Bitmap bitmap) {
	}

	public void setGifAnimateImage(Uri uri) { 
	}

    public void setImageRegionFit(String fit) {
    }

	public void setImageVisibility(boolean visible, String contentType) {
	}

	public void setVideo(String name, Uri video) {
	}

	public void setVideoVisibility(boolean visible) {
	}

	public void startVideo() {
	}

	public void stopVideo() {
	}

	public void pauseVideo() {
	}

	public void seekVideo(int seekTo) {
	}

	public void setAudio(Uri audio, String name, Map<String, ?> extras) {
	}

	public void startAudio() {
	}

	public void stopAudio() {
	}

	public void pauseAudio() {
	}

	public void seekAudio(int seekTo) {
	}

	public void setText(String name, String text) {
	}
	
	public void setText(CharSequence text) {
        mBodyTextView.setText(formatMessage(mBody, text));
	}
	
	public void setTextVisibility(boolean vis) {
	}

    public boolean isSlideViewMode() {
        return mIsSlideViewMode;
    }
    
    /**
     * Contact updates may arrive off the UI thread, so the work is posted to it; when the dialog
     * is not showing, the new name is still stored and used at the next build.
     */
    public void onUpdate(final Contact updated) {
    	runOnUiThread(new Runnable() {
			public void run() {
				if (updated == null || mContact == null) {
					return;
				}
		
				if (updated.equals(mContact)) {
					// We've got an update for the contact associated with the
					// current popup. Update the title consequently.
					mAddress	= updated.getName();	
	    			
					if (mNewDialog != null && mNewDialog.isShowing())
					{
						mNewDialog.setTitle(mAddress);
					}
				}
			}
		});
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// diff returns a bit mask, so a case matches only when exactly one of the two bits
    	// changed; a mask with any other bit set skips the rebuild.
    	int mConfDiff = mConfiguration.diff(newConfig);
    	switch( mConfDiff )
    	{
    		case ActivityInfo.CONFIG_LOCALE :
    		case ActivityInfo.CONFIG_FONT_SCALE : 
    			    			
    			if (mNewDialog != null && mNewDialog.isShowing())
    			{
    				mNewDialog.dismiss();
    			}
    	    	
    			// Dropping mView makes setViewer inflate again with the new resources.
    			RecycleUtils.recursiveRecycle( mView );
    			mView = null;
    			
    			mNewDialog = null;

    	    	if (mConfDiff == ActivityInfo.CONFIG_LOCALE)
    	    	{
    	    		checkNotiData();
    	    	}

    			createMessageNotiPopup(); 
    			
    			break;
    	}
    	
    	// Updated on every change, handled or not, so the next diff is against the latest
    	// configuration.
    	mConfiguration.setTo(newConfig);
    }
        
    public void setVideoThumbnail(String text, Bitmap bitmap) {
    }
}
