/*
 * Keeps a boolean flag, stored under OTA_STATUS in the private preferences file of the same name.
 * The flag is set to true on the locking-mode action, and on the hidden-code action when the
 * intent's data scheme matches. It is reset to false on the SIM-refresh action and after boot.
 * Each write runs on a new thread with commit, so the synchronous disk write happens off the
 * receiver's thread.
 */
package com.almero.app.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

public class OtaStatusReceiver extends BroadcastReceiver {

	private static final String TAG = "OTA";

	/**
	 * Gates every log call in this receiver.
	 */
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	public static final String OTA_STATUS = "pref_ota_status";
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if(intent != null) {
			String action = intent .getAction();
			
			if(action != null) {
				
				String scheme = null;
				// Without data the scheme stays null, and the hidden-code branch cannot match.
				if(intent.getData() != null) {
					scheme = intent.getData().getScheme();
				}
				if (DEBUG) Log.i(TAG, "OtaStatusReceiver!");
				
				if(action.equals("android.sky.intent.action.START_KTF_LOCKING_MODE")) {
					
					if (DEBUG) Log.i(TAG, "ACTION_START_KT_LOCKING_MODE! ");
		    		
		    		// The anonymous Runnable captures the context parameter, which the thread uses
		    		// after onReceive returns.
		    		Thread otaBlockThread = new Thread(new Runnable () { 
		    			
		    			@Override
		    			public void run() { 
		    				SharedPreferences prefs = 
		    					context.getSharedPreferences(OTA_STATUS, Context.MODE_PRIVATE);
		    				
		    				SharedPreferences.Editor edit = prefs.edit();
		    				edit.putBoolean(OTA_STATUS, true);
		    				edit.commit();
		    			} 
		    		} ); 
					
		    		otaBlockThread.start();
				}
				else if (action.equals("android.sky.intent.action.HIDDEN_CODE") && "*147359*682*".equals(scheme)) {
					if (DEBUG) Log.i(TAG, "HIDDEN_CODE_ACTION!");
		    		
		    		Thread otaBlockThread = new Thread(new Runnable () { 
		    			
		    			@Override
		    			public void run() { 
		    				SharedPreferences prefs = 
		    					context.getSharedPreferences(OTA_STATUS, Context.MODE_PRIVATE);
		    				
		    				SharedPreferences.Editor edit = prefs.edit();
		    				edit.putBoolean(OTA_STATUS, true);
		    				edit.commit();
		    			} 
		    		} ); 
					
		    		otaBlockThread.start();
				}
				else if (action.equals("android.sky.intent.action.KT_SUBS_SIM_REFRESH")) {
					if (DEBUG) Log.i(TAG, "ACTION_KT_SUBS_SIM_REFRESH!");
					
		    		Thread otaBlockThread = new Thread(new Runnable () { 
		    			
		    			@Override
		    			public void run() { 
		    				SharedPreferences prefs = 
		    					context.getSharedPreferences(OTA_STATUS, Context.MODE_PRIVATE);
		    				
		    				SharedPreferences.Editor edit = prefs.edit();
		    				edit.putBoolean(OTA_STATUS, false);
		    				edit.commit();
		    			} 
		    		} ); 
					
		    		otaBlockThread.start();
				}
				else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					if (DEBUG) Log.i(TAG, "ACTION_BOOT_COMPLETED");
					
		    		Thread otaBlockThread = new Thread(new Runnable () { 
		    			
		    			@Override
		    			public void run() { 
		    				SharedPreferences prefs = 
		    					context.getSharedPreferences(OTA_STATUS, Context.MODE_PRIVATE);
		    				
		    				SharedPreferences.Editor edit = prefs.edit();
		    				edit.putBoolean(OTA_STATUS, false);
		    				edit.commit();
		    			} 
		    		} ); 
					
		    		otaBlockThread.start();	
				}
			}
		}
	}
}
