/*
 * Stores an incoming SMS response as a row in the MMS notification provider and makes sure the
 * response-scheduling service is running to handle it. A caller gets the shared instance from
 * getManager and then calls addResponse. A successful insert leads to startService, which checks
 * the running-service list before starting anything.
 */
package com.almero.app.mms.util;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.provider.noti.MmsNotiField;
import com.almero.app.mms.transaction.IncomingResponseReceiver;
import com.almero.app.mms.transaction.IncomingResponseService;

import java.util.List;

public final class IncomingResponse {	
	private final Context mContext;
    private final static boolean DEBUG = FeatureConfig.isLoggable();
    private final String tag = "IncomingResponse";
	
	public static enum Responsecode_Type{
		RESPONSE_NONE,
		RESPONSE_YES,
		RESPONSE_NO	
	}
	
	private IncomingResponse(Context context) {
		mContext = context;
	}
	
	private static IncomingResponse sManager;
	
	
	/**
	 * Returns the cached instance, but builds a new one whenever the given context is not equal to
	 * the cached one, so only the context from the latest call is kept.
	 */
	public static IncomingResponse getManager(Context context) {
        
        if (sManager == null || !context.equals(sManager.mContext) ) {
            sManager = new IncomingResponse(context);
        }
	    return sManager;

	}
	
	/**
	 * The row holds msg_type "sms", the pid, read id, body and the current time in milliseconds.
	 * It returns true only when the insert returns a non-null uri, and only in that case is the
	 * service started.
	 */
	public boolean addResponse(int pid, int readId, String body){
	    boolean bAddResult = false;
		ContentValues value = new ContentValues();
	    value.put("msg_type", "sms");
		value.put("pid", pid);
		value.put("read_id", readId);
		value.put("msg_body", body);
		
		value.put("date", System.currentTimeMillis());
		
		Uri uri = mContext.getContentResolver().insert(MmsNotiField.MmsIncomingRes.CONTENT_URI, value);
		
		if(uri != null){
		    bAddResult = true;
			startService();
		}
		
		return bAddResult;
	}
	
	/**
	 * Sends the IRS_SCHEDULE action through IncomingResponseReceiver.beginStartingService, but
	 * only when no running service matches IncomingResponseService.
	 */
	public void startService(){
		if(!isServiceExisted()){
			Intent intent = new Intent();
			intent.setClass(mContext, IncomingResponseService.class);
			intent.setAction("com.almero.mms.intent.action.IRS_SCHEDULE");
			IncomingResponseReceiver.beginStartingService(mContext, intent);
		}
	}
	
	/**
	 * Compares each running service's class name with IncomingResponseService. It returns false
	 * when the manager or the list is null, or the list is empty. A null entry ends the scan with
	 * false, even if a match would come later.
	 */
	private boolean isServiceExisted(){
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null){
			List<ActivityManager.RunningServiceInfo> svcList = am.getRunningServices(Integer.MAX_VALUE);
			if(svcList != null){
				final int count = svcList.size();
				if(count > 0){
					for(int i=0;i < count; i++)
					{
						ActivityManager.RunningServiceInfo svc = svcList.get(i);
						if(svc == null){
							return false;
						}else{
							if(svc.service.getClassName().equals(IncomingResponseService.class.getName())){
								return true;
							}
						}						
					}
				}
			}
		}
		return false;
	}
	
}
