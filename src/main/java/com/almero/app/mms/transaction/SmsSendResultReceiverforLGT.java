package com.almero.app.mms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

/**
 * Like SmsSendResultReceiver, but missing extras or sender data are reported as EVENT_SEND_END with no
 * obj. On failure the result code also goes in arg1.
 */
public class SmsSendResultReceiverforLGT  extends BroadcastReceiver{
	private boolean DEBUG_USER = true;    
	private boolean 	DEBUG  = FeatureConfig.isLoggable();
	private static final String TAG = "SmsSendResultReceiverforLGT";
	
	private Handler mServiceHandler;
	private SmsSenderServiceforLGT.SmsSenderServiceData SenderData;  
	
	public void setHandler(Handler aHandler) {
		mServiceHandler = aHandler;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;            
			}
		
		Bundle bundle = intent.getExtras();
		
		// With no extras, only the EVENT_SEND_END message is posted and the result code is never examined.
		if(bundle == null)
		{
			Log.e(TAG, "Extras is Null");
			Message mse = new Message();
			// data set exception
			mse.what = SmsSendConstants.EVENT_SEND_END;
			mServiceHandler.sendMessage(mse);
		}
		else
		{
			SenderData = (SmsSenderServiceforLGT.SmsSenderServiceData)intent.getParcelableExtra(SmsSendConstants.SMS_SENDER_SERVICE_DATA);
			if(SenderData == null)
			{
				Log.e(TAG, "SenderData is Null");
				Message mse = new Message();
				// data set exception
				mse.what = SmsSendConstants.EVENT_SEND_END;
				mServiceHandler.sendMessage(mse);
				// Returning here means no EVENT_SEND_COMPLETE or EVENT_SEND_FAIL message is ever posted with a null obj.
				return;
			}
		
		

			switch (getResultCode()) {
			case Activity.RESULT_OK:
			    if(DEBUG)   Log.d(TAG, "RESULT_OK");
				Message mMessage = new Message();
				// send complete
				mMessage.what = SmsSendConstants.EVENT_SEND_COMPLETE;
				mMessage.obj = SenderData;
				mServiceHandler.sendMessage(mMessage);
				break;
			default:
				if(DEBUG)	Log.d(TAG, "EVENT_SEND_FAIL");
				Message mMessage1 = new Message();
				// send fail
				mMessage1.what = SmsSendConstants.EVENT_SEND_FAIL;

				// Passing the raw result code in arg1 lets the handler tell failure causes apart.
				int resultCode = getResultCode();
				mMessage1.arg1 = resultCode;
	                	if(DEBUG_USER)	Log.e(TAG,"resultCode = "+resultCode);
				mMessage1.obj = SenderData;
				mServiceHandler.sendMessage(mMessage1);
				break;
				}
			}
		}
	}
