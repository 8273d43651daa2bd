/*
 * Background service that draws a message card into a RemoteViews and sends it over a Messenger to
 * a separate cover service, found by resolving the BIND_SERVICE action. onCreate builds the views
 * and binds to that service. On cover models it also registers a receiver whose extras feed
 * notimsg_smartcover. Message codes in msg.what are 1 on connect, 2 for a content update, 5 on
 * destroy, and a STATE_* value for a visibility change; every bundle carries the views under the
 * same key. Views, Messenger and timers are static and shared with timer threads. Sends made while
 * mService is null are skipped without notice.
 */
package com.almero.app.mms.smartcover;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SmartCoverProvider extends Service {

    static final String TAG = "SMSSmartcover_Provider";
    private static final boolean LOG = true;
    public static final int STATE_IDLE = 1;
    public static final int STATE_INCOMING_CALL = 2;
    public static final int STATE_OUTGOING = 3;
    public static final int STATE_OFFHOOK = 4;
    /**
     * Replaced with a new instance on each notification; null between recycleRemoteViews and the
     * next rebuild.
     */
    private static RemoteViews mRemoteViews = null;
    private static Context mContext;
    private static ContentResolver mContentResolver;
    public static Messenger mService = null;
    private ServiceConnection mSrvConn;
    private static Timer mTimer = null;
    private static TimerTask mTimeTask = null;
    /**
     * When a notification passes mimage = true, whatever bitmap is already here is reused;
     * otherwise it is replaced by a default picture.
     */
    public static Bitmap avatar = null;
    private static String mNotiBody;
    private BroadcastReceiver mRequestReceiver;
    /**
     * Set only after bindService was actually called, so onDestroy unbinds only a connection that
     * was requested.
     */
    private boolean mBound = false;
    
    @Override
    public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
	 public void onCreate() {
		 super.onCreate();
		 if(LOG) Log.i(TAG, "onCreate mms");
		 mContext = getApplicationContext();
		 mContentResolver = getContentResolver();
		 mRemoteViews = new RemoteViews(this.getPackageName(), R.layout.smartcover_main);
		 initServiceConnection();
		 bindService();
		 // On other models mRequestReceiver stays null, which is why onDestroy checks it before
		 // unregistering.
		 if (FeatureConfig.isSmartCoverModel()) {
			 initRequestReceiver();    
		 }
	 }
    
    private void initRequestReceiver() {
    	mRequestReceiver = new BroadcastReceiver() {
    			
    			public void onReceive(Context context, Intent intent) {
    				String mName = intent.getStringExtra("name");
    				String mAddress = intent.getStringExtra("address");
    				String mMsg = intent.getStringExtra("msg");
    				boolean mImage = intent.getBooleanExtra("image", false);    				
    				notimsg_smartcover(mName, mAddress, mMsg, mImage);
    			}
    	};
    	IntentFilter filter = new IntentFilter("com.almero.app.mms.action.SMARTCOVER");
    	// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
    	registerReceiver(mRequestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    
	private void bindService() {
		Intent it = new Intent();
		it.setAction("com.almero.smartcover.BIND_SERVICE");
		// The action is resolved to a package so the bind intent is explicit, because recent
		// Android versions reject implicit service intents; if nothing resolves, mBound stays
		// false and no Messenger is ever set.
		ResolveInfo info = getPackageManager().resolveService(it, 0);
		if (info == null || info.serviceInfo == null) {
			Log.w(TAG, "bindService: no service found for action");
			return;
		}
		it.setPackage(info.serviceInfo.packageName);
		bindService(it, mSrvConn, Context.BIND_AUTO_CREATE);
		mBound = true;
	}
	
	static void recycleRemoteViews(){
		if(mRemoteViews != null){
			// Clears the view tree and drops the reference, so the next notification starts from a
			// fresh RemoteViews instead of piling new actions onto old ones.
			mRemoteViews.removeAllViews(mRemoteViews.getLayoutId());
			mRemoteViews = null;
		}
	}
    
	public static void notimsg_smartcover(String mPbinfo,String mNumber,String mBody,boolean mimage) {
    	// Empty fields become a single space so the equals calls below never see null and each
    	// text view gets some content.
    	if ( TextUtils.isEmpty(mPbinfo) ) mPbinfo = " ";
    	if ( TextUtils.isEmpty(mNumber) ) mNumber = " ";
    	if ( TextUtils.isEmpty(mBody) ) mBody = " ";
    	// The lock keeps a timer thread's visibility send from running while the views are being
    	// swapped for a new instance.
    	synchronized (SmartCoverProvider.class) {
    	recycleRemoteViews();
    	if(mRemoteViews == null) {
    		mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.smartcover_main);
    	}
    	}
    	
    	if(!mimage) {
    		// A sender number equal to the kpas title string gets the disaster icon; every other
    		// sender gets the default contact thumbnail.
    		if(mNumber.equals(mContext.getString(R.string.str_kpas_title_name))) {
    			avatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.message_disaster);
    		}else {
    			avatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_contact_list_default_01);
    		}
    	}
    	if (avatar != null) {
    		mRemoteViews.setImageViewBitmap(R.id.contactPhoto, avatar);
    	}    	
    	mNotiBody = mBody; 
    	mRemoteViews.setTextViewText(R.id.contactName, mPbinfo);
    	// The number line is blanked when it equals the name, for example an unsaved sender whose
    	// name field holds the number itself.
    	if ( !mPbinfo.equals(mNumber) ) {
    		mRemoteViews.setTextViewText(R.id.contactNumber, mNumber);
    	}else {
    		mRemoteViews.setTextViewText(R.id.contactNumber, " ");
    	}
    	// The generic new-message text goes in description2 and real body text in description;
    	// either branch restarts the 8-second timer.
    	if ( mBody.equals(mContext.getString(R.string.noti_newmsg)) ) {
    		mRemoteViews.setViewVisibility(R.id.description, View.GONE);
    		mRemoteViews.setViewVisibility(R.id.description2, View.VISIBLE);
    		mRemoteViews.setTextViewText(R.id.description2, mContext.getString(R.string.noti_newmsg));
    		setTimer();
    	}else {
    		mRemoteViews.setViewVisibility(R.id.description2, View.GONE);
    		mRemoteViews.setViewVisibility(R.id.description, View.VISIBLE);
    		mRemoteViews.setTextViewText(R.id.description, mNotiBody);
    		setTimer();
    	}
    	notifyDataChanged(mRemoteViews);
    }
	
	private void initServiceConnection() {
		
		mSrvConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName component) {
				if(LOG) Log.i(TAG,"onServiceDisconnected, component: " + component.toString());
				mService = null;
			}
			
			// On connect, the current views are sent with code 1, followed by a STATE_OFFHOOK
			// visibility message; mRemoteViews must not be null here.
			public void onServiceConnected(ComponentName component, IBinder binder) {
				mService = new Messenger(binder);
				if(LOG) Log.i(TAG, "onServiceConnected, component: " + component.toString() + " binder: " + binder+" "+ mService.getBinder() + " remoteViews: " + mRemoteViews);
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putParcelable("com.almero.smartcover.BUNDLE_REMOTE_VIEWS", mRemoteViews);
				msg.what = 1;
				msg.setData(bundle);
				
				try {
					mService.send(msg);
					if(msg != null){
						msg.recycle();
						msg = null;
					}
				} catch (RemoteException remoteException) {
					remoteException.printStackTrace();
				}
				changeVisibility(mRemoteViews.getPackage(),SmartCoverProvider.STATE_OFFHOOK);
			}

		};
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.w(TAG,"onTaskRemoved, rootIntent: " + rootIntent);
		super.onTaskRemoved(rootIntent);
		// Stops the service and starts it again, so swiping the task away does not end it.
		this.stopSelf();
		this.startService(new Intent(mContext,SmartCoverProvider.class));
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if(LOG) Log.i(TAG, "onStartCommand mms");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	 }

	@Override
	 public void onDestroy(){
		super.onDestroy(); 
		if(LOG) Log.i(TAG, "mms onDestroy");
		if(mService != null){
			 Message message = Message.obtain();
			 message.what = 5;
			 Bundle data = new Bundle();
			 data.putParcelable("com.almero.smartcover.BUNDLE_REMOTE_VIEWS", mRemoteViews);
			 message.setData(data);
			 try {
				 mService.send(message);
				if(message != null){
					message.recycle();
					message = null;
				}
			 } catch (RemoteException remoteException) {
				 Log.w(TAG,"Failed to send a message ", remoteException);
			 }
		 }
		 // Runs after the code-5 message so the views are sent before being discarded; the timer
		 // is cancelled so no pending task touches the null views.
		 recycleRemoteViews();
		 if(mTimer != null) {
			 mTimer.cancel();
			 mTimer = null;
		 }
		 mService = null;
		 if (mBound) {
			 unbindService(mSrvConn);
			 mBound = false;
		 }
		 if (mRequestReceiver != null) {
			 unregisterReceiver(mRequestReceiver);
		 }
	}

	/**
	 * Sends code 2 with the given views; the Message is recycled only after a successful send.
	 */
	public static void notifyDataChanged(RemoteViews rV){
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.almero.smartcover.BUNDLE_REMOTE_VIEWS", rV);
       	Message msg = Message.obtain();
       	msg.what = 2;
       	msg.setData(bundle);
		
		Log.w(TAG,"size= "+ bundle + " , " + msg.describeContents());
		if(mService != null){
			try {
			mService.send(msg);
			if(msg != null){
				msg.recycle();
				msg = null;
			}
			} catch (RemoteException remoteException) {
				Log.w(TAG,"Failed to send message. Service: " + mService);
				remoteException.printStackTrace();
			}
		}
	}
	
	/**
	 * The package name and views in the bundle both come from mRemoteViews, which must be
	 * non-null. The visible value becomes msg.what, so a STATE_* constant is the message code.
	 */
	public static void changeVisibility(String pkg, int visible){
		Bundle bundle = new Bundle();
		bundle.putString("com.almero.smartcover.BUNDLE_PACKAGE_NAME", mRemoteViews.getPackage());
		bundle.putParcelable("com.almero.smartcover.BUNDLE_REMOTE_VIEWS", mRemoteViews);
       	Message msg = Message.obtain();
       	msg.what = visible;
       	msg.setData(bundle);
       	
		if(mService != null){
			try {
			mService.send(msg);
			if(msg != null){
				msg.recycle();
				msg = null;
			}
			} catch (RemoteException remoteException) {
				Log.w(TAG,"Failed to send message. Service: " + mService);
				remoteException.printStackTrace();
			}
		}
	}
    
	/**
	 * Cancels any pending timer and task, then schedules one STATE_OFFHOOK visibility message 8000
	 * ms later; each new notification restarts the 8 seconds.
	 */
	public static void setTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimeTask != null) {
			mTimeTask.cancel();
			mTimeTask = null;
		}
		mTimeTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (SmartCoverProvider.class) {
					changeVisibility(mRemoteViews.getPackage(), SmartCoverProvider.STATE_OFFHOOK);
				}
			}
		};
		mTimer = new Timer();
		mTimer.schedule(mTimeTask, 8000);
	}

	/**
	 * After 2000 ms, puts mNotiBody into description, pushes the update, and chains setTimer,
	 * giving 10 seconds in total before the visibility message.
	 */
	public static void setBodyTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimeTask != null) {
			mTimeTask.cancel();
			mTimeTask = null;
		}
		mTimeTask = new TimerTask() {
			@Override
			public void run() {				
				mRemoteViews.setTextViewText(R.id.description, mNotiBody);
				notifyDataChanged(mRemoteViews);
				setTimer();
			}
		};

		mTimer = new Timer();
		mTimer.schedule(mTimeTask, 2000);
	}
}
