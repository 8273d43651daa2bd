/*
 * Receives the two reserve broadcasts and runs the matching ReserveManager call, refreshAlarm or
 * sendMessage, on a new thread, so database and send work stay off the receiver's thread. For
 * ACTION_RSV_SEND it first takes a partial wake lock, so the device stays awake while the send
 * thread starts.
 */
package com.almero.app.mms.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.almero.app.mms.config.FeatureConfig;

public class ReserveReceiver extends BroadcastReceiver {
    static final String TAG = "ReservedMsgReceiver";

	private static final boolean DEBUG = FeatureConfig.isLoggable();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals(ReserveManager.ACTION_RSV_REFRESH)) {
			new Thread( new RefreshRunnable(context) ).start();
		} else if (action.equals(ReserveManager.ACTION_RSV_SEND)) {
			if(DEBUG) Log.v(TAG, "ACTION_RSV_SEND: send reserved Message");

	    	PowerManager pm = (PowerManager)
	   			context.getSystemService(Context.POWER_SERVICE);
	    	PowerManager.WakeLock wl = pm.newWakeLock
	    			(PowerManager.PARTIAL_WAKE_LOCK, "RsvMsgManager");
	    	// The timeout releases the wake lock after 5000 ms; it is not released anywhere else.
	    	wl.acquire(5000);

	    	// The intent data is the message URI that enableRsvAlarm put on the alarm.
	    	new Thread( new SendRunnable(context, intent.getData()) ).start();
		}
	}

	/**
	 * Only forwards to the shared ReserveManager instance, whose synchronized methods keep
	 * concurrent sends and refreshes in order.
	 */
	private class SendRunnable implements Runnable {

		private Context mContext;
		private Uri mUri;

		public SendRunnable(Context context, Uri uri) {
			mContext = context;
			mUri = uri;
		}

		@Override
		public void run() {
			ReserveManager.getInstance(mContext).sendMessage(mUri);
		}
	}

	private class RefreshRunnable implements Runnable {

		private Context mContext;

		public RefreshRunnable(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			ReserveManager.getInstance(mContext).refreshAlarm();
		}
	}

}
