/*
 * Forwards smart-cover broadcasts to SmartCoverService, but only on cover models and only while
 * the phone has no call ringing or active. The notification action is forwarded with its
 * viewer_data parcel under the same key. The call/message-list action is forwarded with no extras.
 * Any other action is only logged.
 */
package com.almero.app.mms.smartcover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

public class SmartCoverReceiver extends BroadcastReceiver {

	private final String TAG = "SmartCoverReceiver";
	private final String ACTION_CALL_MESSAGE_LIST = "com.almero.smartcover.START_INDEPENDENT_APPS.Contact";
	private final String ACTION_LIST = "com.almero.app.mms.smartcover.list";
	private final String ACTION_VIEWER = "com.almero.app.mms.smartcover.messageviewer";
	private final String ACTION_NOTI = "com.almero.app.mms.action.SMARTCOVER";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,"SmartCoverReceiver onReceive");
		String action;
		TelephonyManager mTelephonyManager = null;
		
    	if (FeatureConfig.isSmartCoverModel()) {
    		Log.i(TAG,"intent.getAction() : " + intent.getAction());    		
    		action = intent.getAction();
        	mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	
        	// Only CALL_STATE_IDLE proceeds; ringing or off-hook states are logged as busy and the
        	// broadcast is dropped.
        	int callState = mTelephonyManager.getCallState();
        	if (callState == TelephonyManager.CALL_STATE_IDLE) {
        		Log.i(TAG,"CALL_STATE_IDLE");
        		if(action.equals(ACTION_NOTI)) {
        			Intent sendIntent = new Intent(context, SmartCoverService.class);
        			// The extra is cast to SmartNotiViewerData and re-attached under the same key;
        			// a missing extra is passed on as null.
        			SmartNotiViewerData viewerData = (SmartNotiViewerData)intent.getParcelableExtra("viewer_data");
        			sendIntent.putExtra("viewer_data", viewerData);
        			sendIntent.setAction(ACTION_NOTI);
        			context.startService(sendIntent);
        		}else if (action.equals(ACTION_CALL_MESSAGE_LIST)) {
        			Intent sendIntent = new Intent(context, SmartCoverService.class);
        			sendIntent.setAction(ACTION_CALL_MESSAGE_LIST);
        			context.startService(sendIntent);        			
        		}
        		

        	} else {
        		Log.i(TAG,"CALL_STATE_BUSY");
        	}
		}
	}
}
