/*
 * Lets the user resend an SMS that failed for some of its recipients. init reads the message row
 * named by the intent's data URI, splits its semicolon separated addresses and comma separated
 * send results, and lists only the recipients whose result is "1". The confirm button checks
 * airplane mode and SIM state, shows a progress popup and asynchronously moves the row to the
 * outbox through SendQueryHandler. When that update completes, the handler hands the URI, sender,
 * pending recipients, body, results and already-sent count to a sender service chosen by model,
 * then closes the activity. init fills the fields the handler later reads, so it must run before
 * any resend.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.util.Vector;

/**
 * Show the SMS that Sent failed.
 * It only activate when sent failed.
 * 
 */

public class SmsSentFailedListActivity extends Activity {
	
    private static final String TAG = "SmsSendFailedListActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    
    /**
     * Token shared by startUpdate, cancelOperation and onUpdateComplete, so the completion
     * callback can tell this update apart.
     */
    private static final int SEND_MESSAGE = 10;

    private ConfirmButtonEF78 mConfirmButton;

	private ProgressDialog mLoadingDlog = null;
	private ProgressDialog mSavingDlog = null;

	private Uri mUri = null;
	private String mFrom = null;
	/**
	 * Recipients still to resend, in address order; only these are listed on screen and passed to
	 * the service.
	 */
	private Vector<String> mDestNums;
	private String [] mDests = null;
	private String mDestAddress = null;
	private String mBody = null;
	private int mOption;
	
	private String mResult = null;
	/**
	 * Index-aligned with mDests, one entry per recipient; "1" marks a recipient to resend.
	 */
	private String [] mSentResults = null;
	
	private LinearLayout mllList = null;
	private SendQueryHandler mSendQueryHandler;
	
	/**
	 * Number of recipients whose result is not "1"; for results "1,0,1" it ends as 1.
	 */
	private int mSentAlready = 0;

	/**
	 * When false, procReSending returns before showing the popup or touching the row.
	 */
	private boolean mSendKeyState = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_sentfailed_list_activity);
		mSendQueryHandler = new SendQueryHandler(getContentResolver());		
		setHeader();
		
		mConfirmButton = new ConfirmButtonEF78(findViewById(R.id.confirm_button_layout));
		mConfirmButton.setConfirmClickListener(doneListener);
		
		// init may call finish when the URI or address is missing, but onCreate still returns
		// normally after it.
		init(getIntent());
	}
    
	private View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			procReSending();
		}
	};
	
	/**
	 * Checks airplane mode first, then an absent SIM; each shows a toast and sends nothing, and a
	 * null mUri also does nothing.
	 */
	private void procReSending(){
		// ResendButton Process
		if (SystemHelpers.getAirPlaneMode()) {
			Toast.makeText(getBaseContext(), R.string.tstoast_airplain,
					Toast.LENGTH_SHORT).show();
			
		} else if (SystemHelpers.isSimStateABSENT()) {
			Toast.makeText(getBaseContext(), R.string.str_sim_read_error,
					Toast.LENGTH_SHORT).show();
			
		} else {
			if(mUri != null){
				// Disable ImageButton - Sending Key
				if(!mSendKeyState){
				    if (DEBUG) {
                        Log.e(TAG, "return : Send Key -> Disable");
				    }
					return;
				}
				
				// 1> Show a Wait Dialog
				showProgDlgMsg(R.string.str_sending_message);
				
				// 2> Update the message Content -> setType(MessageType.OUTBOX);
				SmsDataHeader mData = new SmsDataHeader();
				// Marks the row as outbox with extra box type 4 and a fresh timestamp, so it
				// leaves its failed state before the service resends it.
				mData.setType(Telephony.Sms.MESSAGE_TYPE_OUTBOX);
				mData.setExtraBoxType(4);
				mData.setDate(System.currentTimeMillis());
				
				ContentValues values = SmsDataHeader.makeContentValue(mData);
				if(values != null){
					// Tries to drop an update still queued from an earlier tap, so repeated taps
					// do not each start the service.
					mSendQueryHandler.cancelOperation(SEND_MESSAGE);
					// Runs off the UI thread; the service is started only from onUpdateComplete,
					// not here.
					mSendQueryHandler.startUpdate(SEND_MESSAGE, null, mUri, values, null, null);
				}			
			}
		}	
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	@Override
	protected void onResume() {
        super.onResume();
    }

	public void onBackPressed() {
	    if(mDests.length > 0 )
	    {
	    }
	    
	    finish();
	    
	    super.onBackPressed();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Go back to Message list
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
	
	protected void deleteMessage(){
		// A negative delete result is only logged; the activity carries on either way.
		if (SqliteWrapper.delete(getBaseContext(), getContentResolver(), mUri, null, null) < 0) {
		    if (DEBUG) {
                Log.e(TAG, "deleteMessage: failed to delete message : " + mUri);
		    }
		}
	}
		
	private void setHeader(){
		NomalActionBar mActionBar = new NomalActionBar(this, this.getActionBar());
		mActionBar.setActionbar();
		mActionBar.setTitle(getResources().getString(R.string.str_sent_failed));
	}
	
	private void init(Intent intent){

		mDestNums = new Vector<String>();
		mUri = intent.getData();
		if (mUri == null) {
		    if (DEBUG) {
                Log.e(TAG, "Fail to init SMSSentFailedList Message");
		    }
			finish();
		} else {
			// Only the first row is read; if the cursor is empty or reading throws, mDestAddress
			// stays null and the activity finishes below.
			Cursor c = getContentResolver().query(mUri, null, null, null, null);
			try {
				if ((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					
					SmsDataHeader mData = new SmsDataHeader(c);
					mFrom = mData.getSenderAddress();
					// Falls back to the device's own number when the row has no sender address.
					if ( TextUtils.isEmpty(mFrom) ){
						mFrom = SystemHelpers.getPhoneNumber();
					}
					
					mBody = mData.getBody();
					mDestAddress = mData.getAddress();
					mResult = mData.getSendResult();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());

			} finally {
				if(c != null)
					c.close();
			}
			
			if (mDestAddress == null) {
				finish();
				return;
			}

			// For example "A;B;C" gives three destinations, matched by position against the send
			// results.
			mDests = mDestAddress.split(";");
			
			/*	The send result holds one comma separated entry per recipient.
			 *  Recipients marked "1" are resent, the others count as already sent.
			 *  Without a stored result every recipient is resent.
			 */
			
			if(TextUtils.isEmpty(mResult)){
			    mSentResults = new String[mDests.length];
			    
			    for ( int i=0; i <mDests.length; i++ ){
			        mSentResults[i] = "1";
			    }
			}
			else{
			    // With addresses "A;B;C" and results "1,0,1", A and C are resent and B is counted
			    // as already sent.
			    mSentResults = mResult.split(",");
			}

			for ( int i=0; i <mDests.length; i++ ){
				// Indexed by destination position, so the stored result must have at least as many
				// entries as there are destinations.
				if ( mSentResults[i].equals("1") ) {
					// A blank address marked "1" is skipped: it is neither listed nor counted as
					// already sent.
					if (mDests[i].trim().length() >= 1){
						mDestNums.add(mDests[i]);
					}
				} else {
					mSentAlready++;
				}
			}
			
			mllList = (LinearLayout)findViewById(R.id.sms_sentfailed_list);
			
			// One inflated row per pending recipient, in the same order they will be sent.
			for( int i=0; i<mDestNums.size(); i++){
				View v = createNewList(mDestNums.get(i));
				mllList.addView(v);
			}
		}		
	}

    private View createNewList( String str ){

        // Inflated without a parent, so the caller adds the view to the list itself.
        View vList = LayoutInflater.from(this).inflate(R.layout.sms_sentfailed_list, null);

	    TextView tvText = (TextView)vList.findViewById(R.id.sendfailed_listtext);
    	tvText.setText(str);

	    return vList;
    }

	private void showProgDlgMsg(int ids) {
		// Dismisses any earlier popup first, so only one loading popup is tracked at a time.
		closeProgDlgMsg();
		mLoadingDlog = MessageProgressPopup.showProgressPopup(this, getString(R.string.str_send) ,getString(ids));
	}

	protected void showSaveDlgMsg(boolean bShowing) {
		closeSavingDlogMsg();
		if (bShowing) {
			// Passing false only closes an open saving popup without showing a new one.
			mSavingDlog = MessageProgressPopup.showProgressPopup(this, MessageProgressPopup.SUB_TYPE_MOVE);
		}
	}

	private void closeProgDlgMsg() {
		if (mLoadingDlog != null)
			mLoadingDlog.dismiss();
		mLoadingDlog = null;
	}

	protected void closeSavingDlogMsg() {
		if (mSavingDlog != null) {
			mSavingDlog.dismiss();
			mSavingDlog = null;
		}
	}
	
	/**
     * A dedicated Handler class that manages the operation of sending message.
     */
    private final class SendQueryHandler extends AsyncQueryHandler {
        public SendQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }
        
        @Override
        protected void onUpdateComplete(int token, Object cookie, int result){
        	// Handles only SEND_MESSAGE and starts the service whatever row count the update
        	// reports.
        	switch( token ) {
        	case SEND_MESSAGE :
        		closeProgDlgMsg();
        		
        		Intent intentService = null;
    			// LG models get the LGT-specific sender service; all others use SmsSenderService.
    			if(FeatureConfig.isLGModel()){
    				intentService = new Intent(SmsSentFailedListActivity.this, SmsSenderServiceforLGT.class);
    			}else{ 
    				intentService = new Intent(SmsSentFailedListActivity.this, SmsSenderService.class);
    			}
        		intentService.setData(mUri);
        		intentService.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, mFrom);
        		
        		// The Vector is copied into an array because the extra is sent as a String array.
        		String [] destTmp = new String [mDestNums.size()];
        		mDestNums.toArray(destTmp);
        		intentService.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, destTmp);
        		
        		intentService.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, mBody);
        		intentService.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, mOption);
        		// The full result list and the already-sent count travel with the pending
        		// recipients, not just the recipients being resent.
        		intentService.putExtra(SmsSendConstants.SMS_SEND_EXTRA_SEND_RESULT, mSentResults);
        		intentService.putExtra(SmsSendConstants.SMS_SEND_EXTRA_SENT_ALREADY, mSentAlready);        		
        		SmsSentFailedListActivity.this.startService(intentService);        		
        		// Finishing here ends the screen once sending is handed to the service.
        		SmsSentFailedListActivity.this.finish();
        		break;
        	}        	
        }
    };

}
