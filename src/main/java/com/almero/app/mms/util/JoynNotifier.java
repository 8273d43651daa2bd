package com.almero.app.mms.util;

import android.content.Context;
import android.content.Intent;

import com.almero.app.mms.config.FeatureConfig;

public class JoynNotifier {
	private static final String TAG = "JoynNotifier";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	static final String SCHEME = "content://";
    StringBuilder mUris;
    String mAction;
	Context mContext;
	
	public static final String MMS = "mms"; 
	public static final String SMS = "sms";
	public static final String THREAD = "mms-sms";
	
	public static final String ACTION_READ = "android.intent.message.action.CONTENT_READ";
	public static final String ACTION_DELETE = "android.intent.message.action.CONTENT_DELETED";
	
	public JoynNotifier(Context context, String action) {
		mContext = context;
		mUris = new StringBuilder();
		mAction = action;
		
	}
	
	/**
	 * A separator goes in only before the second and later entries, so the string never starts or
	 * ends with "|".
	 */
	public JoynNotifier add(final String type, final long id) {
		if (mUris.length() > 0) {
			mUris.append("|");
		}
		
		mUris.append(SCHEME).append(type).append("/").append(id);
		
		return this;
	}
	
	public JoynNotifier addThread(final long id) {
		return add(THREAD, id);
	}
	
	public JoynNotifier addSms(final long id) {
		return add(SMS, id);
	}
	
	public JoynNotifier addMms(final long id) {
		return add(MMS, id);
	}
	
	/**
	 * Does nothing if no URI was added, so an empty notifier sends no broadcast.
	 */
	public void report() {
		if (mUris.length() > 0) {
			final Intent intent = new Intent(mAction);
			intent.putExtra(Intent.EXTRA_TEXT, mUris.toString()); 
            if(DEBUG){
                Log.d(TAG, intent.toString());
                Log.d(TAG, mUris.toString());
            }
            
			mContext.sendBroadcast(intent);
		}
	}

	
}
