/*
 * Test screen that, when opened with the SmsFullTest action, fills the SMS provider with
 * MAX_SMS_NUM messages on a background thread, alternating inbox and sent rows that share one
 * random address. The start button checks free storage, disables itself and shows a horizontal
 * progress dialog. The worker posts progress through a main-thread Handler and finally dismisses
 * the dialog, whose dismiss listener re-enables the button and shows a saved toast. onCreateDialog
 * builds the dialog once and onPrepareDialog resets it on each showing.
 */
package com.almero.app.mms.testmenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.Toast;

public class SMSFullTest extends Activity {
	
	private Context context;	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();

		setContentView(R.layout.sms_full_test);

		Initialize();
		
        startButton = (Button) findViewById(R.id.FullTestStart);

        startButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Nothing starts when device storage is low; the button stays enabled.
				if (MemoryUtil.isDeviceStorageLowMemory()) {
					Toast.makeText(context, context.getString(R.string.lms_rcv_error_memody_title), TOAST_TIME).show();
					return;
				}
				
				// Stays disabled until the dialog's dismiss listener runs, so no second run can be
				// started from the button while one is inserting.
				startButton.setEnabled(false);
				
		    	showDialog(DIALOG_PROGRESS_BOX_FULL);
		    	
   	            new MessageFullTestThread(handler).start();
			}
        });
    }
	

	/* Action filter Initialize */
	private void Initialize() {
		String action = null;
		
		Intent intent =  this.getIntent();
		action = intent.getAction();
		
		// Any action other than android.intent.action.SmsFullTest, or none, closes the activity;
		// finish() only requests closing, so onCreate still goes on to wire the button.
		if ( action != null ) {
			
			if ( action.equals("android.intent.action.SmsFullTest") ) {
				Log.d("SmsFullTestActivity", "Normal case: action.SmsFullTest"); 
			} else {
				Log.d("SmsFullTestActivity", "action invalid! : " + action); 
				finish();
			}
			
		} else {
			Log.d("SmsFullTestActivity", "action is null case!"); 
			finish();
		}
	}
	
	/**
	 * Created while the activity is built, so it posts to that thread's looper, the main thread,
	 * where the dialog updates run.
	 */
	final Handler handler = new Handler() {
    };
    
    /* Progress dialog */
    private Button startButton;
	private ProgressDialog mProgressDialog;
	private final static int DIALOG_PROGRESS_BOX_FULL = 1;
	
	@Override
	protected Dialog onCreateDialog(int id) {

		// The single horizontal ProgressDialog is built on first request and reused; any id other
		// than DIALOG_PROGRESS_BOX_FULL returns null.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}

		switch(id) {
			case DIALOG_PROGRESS_BOX_FULL:
				mProgressDialog.setMessage("Saving...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface arg0) {
		            	startButton.setEnabled(true);
		            	Toast.makeText(context, context.getString(R.string.str_popup_msg_saved), TOAST_TIME).show();
		            }
		        });
				break;
			default:
				return null;
		}

		return mProgressDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch(id){
			case DIALOG_PROGRESS_BOX_FULL:
				// Reset on every showing so a repeated run starts from 0 out of MAX_SMS_NUM.
				mProgressDialog.setProgress(0);
				mProgressDialog.setMax(MAX_SMS_NUM);	// Set total size of Message
				break;
			default:
				if ( DEBUG ) Log.d("SMSFullTest", "onPrepareDialog() : Invalue id");
				break;
		}
	}
	
	/**
	 * Inserts MAX_SMS_NUM rows, posting the finished index after each, then posts the dialog
	 * dismissal; mIsFirst belongs to each thread, so each button press gets a fresh address.
	 */
	private class MessageFullTestThread extends Thread {
		boolean mIsFirst;
		String mThreadAddr;
		
    	int mCount;
        Handler mHandler;

        MessageFullTestThread(Handler h) {
            mHandler = h;
        }

        public void run() {
        	for(mCount = 0; mCount < MAX_SMS_NUM ; ++mCount) {
        		FullMessage(mCount);
        		final int count = mCount;

				mHandler.post(new Runnable() {
					public void run() {
					  	mProgressDialog.setProgress(count);
					  	if ( DEBUG ) Log.d("SMSFullTest", "MessageFullTestThread()--["+ count +"]-inserted!!");
			        }
				});
        	}
        	mHandler.post(new Runnable() {
				public void run() {
					dismissDialog(DIALOG_PROGRESS_BOX_FULL);
					mProgressDialog.dismiss();
		        }
			});
        	
        	return;
        }
        
        private void FullMessage(int cur_count ) {
    		ContentResolver contentResolver = getContentResolver();

    		// The address is a leading 0 followed by addr + RandomAddr, where RandomAddr is
    		// 1..10000; e.g. RandomAddr 42 gives 01012340042.
    		long addr = 1012340000L; 
    		int RandomAddr = (int) (10000 * Math.random()) + 1;

    		ContentValues values = new ContentValues(); 
    		values.put("read", 0);
    		// the same address is used for every message of this run
    		if (!mIsFirst) {
    			mThreadAddr = "0" + Long.toString(RandomAddr+addr);
    			
    			mIsFirst = true;
    		}
    		values.put("address", mThreadAddr);
    		
    		
			// Even indices go to the inbox and odd ones to the sent box, so 200 rows give 100 of
			// each; x_ori_address is set only on inbox rows.
			if ( (cur_count % 2) == 0 ) { // inbox
				values.put("body", "In_Test_"+cur_count); 
				values.put("date", System.currentTimeMillis());

				values.put("x_ori_address", mThreadAddr);
				
				values.put("x_extra_boxtype", 1); // 1 : inbox type
				values.put("x_sub_msg_type", 1); // 1 : inbox type
				
				contentResolver.insert(CONTENT_URI_INBOX, values);
			} else { // sentbox
				values.put("body", "Sent_Test_"+cur_count);
				values.put("date", System.currentTimeMillis());
				
				values.put("x_extra_boxtype", 2); // 2 : sentbox type
				values.put("x_sub_msg_type", 0); // 0 : sentbox type
				
				contentResolver.insert(CONTENT_URI_SENTBOX, values);
				
			}    		    		
        }
    }
	
	
	/**
	 * Gates the debug logging in the worker and in onPrepareDialog.
	 */
	private static final boolean DEBUG = FeatureConfig.isLoggable();

    
	private final static int TOAST_TIME = 1000;		
	
	/* normal sms constant */
	public static final Uri CONTENT_URI_INBOX = Uri.parse("content://sms/inbox");
	public static final Uri CONTENT_URI_SENTBOX = Uri.parse("content://sms/sent");
		
	private final static int MAX_SMS_NUM = 200;

}
