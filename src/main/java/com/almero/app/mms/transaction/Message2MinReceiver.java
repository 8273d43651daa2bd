/*
 * Drives a two-minute follow-up alert through three broadcasts: SET arms a wakeup alarm two
 * minutes ahead, CANCEL removes it, and START, which that alarm sends, starts
 * MessagingNotificationAlertService with first_alert false. Each branch does its work on a new
 * thread so onReceive returns at once. getPendingIntent builds the same broadcast every time, so
 * set, cancel and the alarm all refer to one PendingIntent; action matching ignores case.
 */
package com.almero.app.mms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.almero.app.mms.util.Log;

public class Message2MinReceiver extends BroadcastReceiver{
	public static final String TAG = "Message2MinReceiver";

	public static final String INTENT_ACTION_START_2MIN_ALERT =
	    "com.almero.app.mms.action.START_2MIN_ALERT";

	public static final String INTENT_ACTION_CANCEL_2MIN_ALERT =
	    "com.almero.app.mms.action.CANCEL_2MIN_ALERT";

	public static final String INTENT_ACTION_SET_2MIN_ALERT =
	    "com.almero.app.mms.action.SET_2MIN_ALERT";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if( intent != null && !TextUtils.isEmpty( intent.getAction( ) ) ){						
			Log.d( TAG, "action: " + intent.getAction( ) );
			if( intent.getAction( ).equalsIgnoreCase( INTENT_ACTION_START_2MIN_ALERT ) ){
				PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE);					
				// Taken before onReceive returns, when the alarm's own hold on the CPU ends. It
				// releases itself after 5 s, which keeps the CPU awake while the service is started
				// from the thread.
				PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MSG-NOTI" );
				wakeLock.acquire( 5000 );
				new Thread( new Runnable( ) {				
					@Override
					public void run() {
						Log.d( TAG, "send alarm intent" );
						Intent i = new Intent( context, MessagingNotificationAlertService.class );
						i.setAction( "com.almero.app.mms.action.START_ALERT" );
						i.putExtra( "first_alert", false );					    					
						context.startService( i );
					}
				} ).start( );
			}else if( intent.getAction( ).equalsIgnoreCase( INTENT_ACTION_CANCEL_2MIN_ALERT ) ){
				new Thread( new Runnable( ) {				
					@Override
					public void run() {
						Log.d( TAG, "cancel 2min alert" );
					    cancle2MinAlert( context );
					}
				} ).start( );
			}else if( intent.getAction( ).equalsIgnoreCase( INTENT_ACTION_SET_2MIN_ALERT ) ){
				new Thread( new Runnable( ) {				
					@Override
					public void run() {
						Log.d( TAG, "set 2min alert" );
					    set2MinAlert( context );
					}
				} ).start( );
			}
		}
	}
	
	private void cancle2MinAlert( Context context ){							 
		AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE);
		// Both the PendingIntent and any alarm holding it are cancelled, so a pending START
		// broadcast is dropped.
		PendingIntent mPendingIntent = getPendingIntent( context );
		if( mPendingIntent != null ){
			mPendingIntent.cancel( );
		}
		am.cancel( mPendingIntent );									
	}

	private void set2MinAlert(Context context ) {
		 AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE);
		 PendingIntent mPendingIntent = getPendingIntent( context );
		 if( mPendingIntent != null ){
			 mPendingIntent.cancel( );
		 }
		 am.cancel( mPendingIntent );	 
		 // A fresh PendingIntent is made after the old one is cancelled, so this alarm replaces
		 // any earlier one. Example: set at 10:00:00 fires at 10:02:00 (2 × 60000 ms), waking the
		 // device.
		 am.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis( )+ ( 60000 * 2 ), getPendingIntent( context ) );
	}
	
	private PendingIntent getPendingIntent( Context context ){
		Intent mIntent = new Intent( "com.almero.app.mms.action.START_2MIN_ALERT" );												
		mIntent.setClass( context, Message2MinReceiver.class );
		// Same action, class and request code on each call, so all three callers get a matching
		// broadcast.
		return PendingIntent.getBroadcast( context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE );
	}
}
