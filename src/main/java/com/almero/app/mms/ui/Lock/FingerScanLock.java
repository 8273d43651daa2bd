/*
 * On models where FeatureConfig reports a bumper cover, this base lock activity runs an external
 * fingerprint verification service and reacts to its results. Window focus, pause, screen on/off
 * and several test or erase broadcasts start or stop the service through service intents. The
 * results come back through a Messenger that wraps mFingerServiceCbHandler. The static mStartFlag
 * records that a verification start was sent, so repeated starts are skipped and a stop request
 * goes out only after a start. A successful check stops the service and broadcasts
 * MMS_LOCK_SUCCESS, a user cancel finishes the activity, and any other result cancels the scan and
 * starts it again.
 */
package com.almero.app.mms.ui.Lock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.almero.app.mms.config.FeatureConfig;

public class FingerScanLock extends Activity {

	/**
	 * Read once when the class loads, so it does not change while the app runs.
	 */
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	private static String TAG = "FingerScanLock";
	
	protected MmsLockUtil mLockUtil;
    protected Context mContext;
	
    /**
     * onStartFingerScanService only starts a scan in PHASE_CHECK_LOCK or PHASE_CHECK_ENTRY_LOCK;
     * subclasses can change mLockState to block it.
     */
    public final static int PHASE_CHECK_LOCK          = 0;
    public final static int PHASE_INPUT_LOCK          = 1;
    public final static int PHASE_CONFIRM_LOCK        = 2;
    public final static int PHASE_CHECK_ENTRY_LOCK    = 3;
	public final static int PHASE_INPUTING_LOCK       = 4;
	
	public static final String MMS_LOCK_SUCCESS = "com.almero.app.mms.LOCK_SUCCESS";
	
	/**
	 * The verification action is used both to start the service and to stop it; the cancel action
	 * is sent as a start request.
	 */
	private final String ACTION_VERIFICATION = "btp.intent.action.verification";
	private final String ACTION_CANCEL = "btp.intent.action.cancel";
	
	protected FingerScanBroadcastReceiver mReceiver;
	
	@SuppressWarnings("unused")
	private static final String KEY_PROPERTY = "persist.finger.bumper.state";
	
	/**
	 * Because it is static, every instance in the process shares this value. A start sets it, and
	 * a stop, a cancel or onDestroy clears it.
	 */
	protected static boolean mStartFlag = false;	// 지문 AP Start
	public final String FINGERPRINT_ENROLL = "fingerscan_enroll";
	
	/**
	 * Codes the service sends back through the callback Messenger. Only PUBLISH_VERIFY leads to
	 * any action, with the result code in arg1.
	 */
	private final int PUBLISH_FINGER_PRESENT   = 4096;
	private final int PUBLISH_FINGER_SCANNING  = 4097;
	private final int PUBLISH_FINGER_SCANNED   = 4098;
	private final int PUBLISH_PROCESS     = 4099;
	private final int PUBLISH_VERIFY      = 4100;	// 지문 검증 결과
	private final int SUCCESS = 0;      				// 지문 인식 성공 
	private final int USER_CANCEL = 8;      			// 사용자 취소

	protected int mLockState = PHASE_CHECK_LOCK;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * callbacks run on that thread.
	 */
	protected Handler mFingerServiceCbHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	// On other models every message is ignored, even though the service is only started on
        	// bumper models.
        	if(!FeatureConfig.isBumperCoverModel()) {
    			return;
    		}
        	
        	if(DEBUG) {
        		 Log.e(TAG, "mFingerServiceCbHandler msg.what="+msg.what);	
        	}
            switch(msg.what)
            {
                case PUBLISH_FINGER_PRESENT :
                	if(DEBUG) Log.d(TAG, "finger print PUBLISH_FINGER_PRESENT ");
                    break;
                case PUBLISH_FINGER_SCANNING : 
                	if(DEBUG) Log.d(TAG, "finger print PUBLISH_FINGER_SCANNING ");
                    break;
                case PUBLISH_FINGER_SCANNED :
                	if(DEBUG) Log.d(TAG, "finger print PUBLISH_FINGER_SCANNED ");
                	break;
                case PUBLISH_PROCESS :
                	if(DEBUG) Log.d(TAG, "finger print PUBLISH_PROCESS ");
                	break;
            	case PUBLISH_VERIFY :
    				// For example, arg1 0 stops the service and broadcasts success, and arg1 8
    				// finishes the activity. Any other value, such as 3, sends a cancel that
    				// clears mStartFlag, so the restart right after it gets past the
    				// duplicate-start guard, provided the phase is still a check phase.
    				if(msg.arg1 == SUCCESS) {
    					if(DEBUG) Log.d(TAG, "finger print success ");
    					// Stopping first clears mStartFlag before the success broadcast goes out.
    					onStopFingerScanService();
    					
    					Intent intent = new Intent(MMS_LOCK_SUCCESS);
    		            sendBroadcast(intent);
                    } else if(msg.arg1 == USER_CANCEL) {
                    	setResult(RESULT_CANCELED);
                         finish();
                    } else {
                    	if(DEBUG) Log.d(TAG, "finger print FAIL ");
                    	onCancelFingerScanService();
                    	//실패시 AP 재시작 
                    	onStartFingerScanService();
                    }                   	
                    
                default :
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mLockUtil = MmsLockUtilFactory.createMmsLockUtil(this);        
        
        // The receiver is registered only under this condition, and onDestroy unregisters it under
        // the same condition, so the two calls always pair up.
        if( FeatureConfig.isBumperCoverModel() )
		{
        	mReceiver = new FingerScanBroadcastReceiver();	        
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.almero.app.fingerscan.bumper.test.on");
	        intentFilter.addAction("com.almero.app.fingerscan.bumper.test.off");
	        intentFilter.addAction("com.almero.intent.action.FINGERSCAN_ERASE_ALL");
	        intentFilter.addAction("com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER");
	        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
	        
	        // It is exported so that broadcasts from other apps, such as the test and erase
	        // actions, can reach it.
	        registerReceiver(mReceiver,intentFilter, Context.RECEIVER_EXPORTED);
		}
    }
      

    @Override
	protected void onDestroy() {		
		super.onDestroy();
		
		// Clears the shared flag, so a later activity can start a scan again.
		mStartFlag = false;

		if( FeatureConfig.isBumperCoverModel() )
		{
			unregisterReceiver(mReceiver);
		} 
	}


	@Override
	protected void onPause() {
        super.onPause();
    	
        if(DEBUG) {
			Log.d(TAG, "finger print onPause() ");
		}
        
        // These are the same conditions used to start the scan on focus gain, so a pause only
        // stops a scan that this activity could have started.
        if(FeatureConfig.isBumperCoverModel() && mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) 
        {
        	onStopFingerScanService();
        }
                
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();		
	}
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    if(DEBUG) 	Log.d(TAG, "finger print onResume() ");

	}
	
	
	@Override
	protected void onStop() {
	    super.onStop();
	    if(DEBUG)  Log.d(TAG, "finger print onStop() ");	
	}
	  
	
	 /** 지문 AP Start */
	protected void onStartFingerScanService() 
    {   	
    	// Outside the check phases, or on other models, the call does nothing and leaves
    	// mStartFlag unchanged.
    	if((mLockState == PHASE_CHECK_LOCK || mLockState == PHASE_CHECK_ENTRY_LOCK) && FeatureConfig.isBumperCoverModel())
        {
    		if(DEBUG) {
        		 Log.e(TAG, "onStartFingerScanService mStartFlag="+mStartFlag);	
        	}
    		
    		// Skips the start while a start is already recorded, so repeated focus or screen-on
    		// events do not send more start requests.
    		if(mStartFlag == false)
    		{
    			mStartFlag = true; 
    			
    			Intent intent = getFingerScanIntent(ACTION_VERIFICATION);
	    		// The service replies into mFingerServiceCbHandler through this Messenger.
	    		intent.putExtra("callbackMessenger", new Messenger(mFingerServiceCbHandler));
				startService(intent);
    		}
        }
    }
    /** 지문 AP  Stop */
    protected void onStopFingerScanService() 
    {   
    	  if(FeatureConfig.isBumperCoverModel()) 
          {   
    		// A stop request is sent only after a recorded start, but the flag is cleared either
    		// way.
    		if(mStartFlag == true)
    		{
    			Intent intent = getFingerScanIntent(ACTION_VERIFICATION);
				stopService(intent);
    		}
    		mStartFlag = false; 
          }
    }  
    
    
   /**
    * A service intent must name its service: the one that the device registers for the action.
    */
   private Intent getFingerScanIntent(String action) {
	   Intent intent = new Intent(action);
	   // resolveService returns null when no service handles the action; the intent is then
	   // returned without a component.
	   ResolveInfo service = getPackageManager().resolveService(intent, 0);
	   if (service != null) {
		   intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
	   }
	   return intent;
   }

   protected void onCancelFingerScanService() 
   {   
   	   if(FeatureConfig.isBumperCoverModel()) 
       {   
	    	// The cancel goes out as a start request. Clearing the flag lets the next
	    	// onStartFingerScanService send a new verification start.
	    	Intent intent = getFingerScanIntent(ACTION_CANCEL);
	    	startService(intent);
	    	    	        
        	mStartFlag = false; 
       }   	    
   }

   @Override
	public void onWindowFocusChanged(boolean hasFocus) {
	   super.onWindowFocusChanged(hasFocus);
	   if(DEBUG) {
		   Log.e(TAG, "onWindowFocusChanged  finger print hasFocus=" + hasFocus );
	   }
	   
	   if( FeatureConfig.isBumperCoverModel() )
	   {
		   // Gaining focus starts the scan and losing it stops the scan, in both cases only when a
		   // fingerprint is registered and the bumper is connected.
		   if(hasFocus == true ) {
			   if(mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
				   onStartFingerScanService(); 
			   }
		   } else {
			   if(mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
				   onStopFingerScanService();
			   }
		   }
	   }	   	   
	}
   
    protected void onScreenUpdate() {
		// Sent after test on/off and erase events so that other parts of the app can refresh their
		// display.
		Intent intent = new Intent("com.almero.intent.action.FINGERSCAN_SCREEN_UPDATE");
		sendBroadcast(intent);
    }
    
    
    /**
     * An inner class, so it calls the start, stop and update methods of its activity directly.
     */
    public class FingerScanBroadcastReceiver extends BroadcastReceiver{
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if(action.equals("com.almero.app.fingerscan.bumper.test.on"))
    		{
    			if(FeatureConfig.isBumperCoverModel()) 
          {
            	if(intent.getAction().equals("com.almero.app.fingerscan.bumper.test.on"))
            	{
            		// Test-on checks only that a fingerprint is registered, not that the bumper is
            		// connected as the screen-on branch does.
            		if(mLockUtil.bIsRegFingerPrint())
            		{
            			onStartFingerScanService();
	        			onScreenUpdate();
            		}
            	}    			
          }
            	
    		}
    		else if(action.equals("com.almero.app.fingerscan.bumper.test.off"))
    		{
    			if(FeatureConfig.isBumperCoverModel()) 
          {
            	if(intent.getAction().equals("com.almero.app.fingerscan.bumper.test.off"))
            	{
            		if(mLockUtil.bIsRegFingerPrint())
            		{
            			onStopFingerScanService();
            			onScreenUpdate();
            		}
            	}    			
          }
    		}
    		else if(action.equals("com.almero.intent.action.FINGERSCAN_ERASE_ALL")) 				//지문 등록 삭제   
    		{
    			if(FeatureConfig.isBumperCoverModel()) {
    				if (intent.getAction().equals("com.almero.intent.action.FINGERSCAN_ERASE_ALL")) {
        					// Erase events stop the scan whether or not a fingerprint is still
        					// registered.
        					onStopFingerScanService();
        					onScreenUpdate();
    				}
    			} 
    		}
    		else if(action.equals("com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER")) {
    			if(FeatureConfig.isBumperCoverModel()) 
          {
            	if(intent.getAction().equals("com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER"))
            	{
            		onStopFingerScanService();
    					onScreenUpdate();
            		
            	}    			
          }
            	
    		}
    		else if(action.equals(Intent.ACTION_SCREEN_OFF)) 
    		{
    			if(FeatureConfig.isBumperCoverModel() && mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) 
    			{    				
    				onStopFingerScanService();
    			}
    		}
    		else if(action.equals(Intent.ACTION_SCREEN_ON))
    		{    			
    			// Also requires window focus, so turning the screen on does not start a scan for a
    			// lock that is not in front.
    			if(FeatureConfig.isBumperCoverModel() && hasWindowFocus() && mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect())
           {
        			onStartFingerScanService();
           }    			
    		}
    	}
    	
    }
    
}
