/*
 * Receives incoming SMS and cell broadcast intents on a background handler thread, stores them
 * through the persister classes, and raises call log entries, notifications and popups for what it
 * stores. onStartCommand queues each intent with its start id to ServiceHandler, which dispatches
 * by action and then reports that start id back to SmsReceiver. Incoming SMS are parsed into
 * SmsMessageData and routed by message type to a broadcast, a side action or insertMessage, which
 * chooses between the class 0 path, replacing an existing row and storing a new row after a spam
 * check. Popup broadcasts are handed to two handlers bound to the main thread, while parsing and
 * database work stay on the worker thread. mPhoneType, set once in onCreate, is passed to the
 * parser and to each SMS row built for insertion.
 */
package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsCbMessage;
import android.telephony.SmsMessage;
import android.telephony.SmsMessageEx;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.trans.data.CellBroadcastMessage;
import com.almero.app.mms.trans.data.SmsMessageData;
import com.almero.app.mms.trans.lgt.data.DualNumberData;
import com.almero.app.mms.trans.lgt.data.SharedMessageData;
import com.almero.app.mms.ui.ClassZeroActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MmsCallLogUtil;
import com.almero.app.mms.util.MmsUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.Toast;

public class SmsReceiverService extends Service {
    private static final String TAG = "SmsReceiverService";
    private static final String TAG1 = "SmsReceiverServiceAlmero";
    /**
     * Verbose logs that print addresses, bodies and uris are written only when this is true; the
     * Log.e and Log.i calls are not gated by it.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    
    public static final String EXTRA_MESSAGE_SENT_SEND_NEXT ="SendNextMsg";
    public static final String MESSAGE_SENT_ACTION =
        "com.almero.app.mms.transaction.MESSAGE_SENT";

    public static final String ACTION_SEND_MESSAGE =
        "com.almero.app.mms.transaction.SEND_MESSAGE";
    
    /**
     * Only the _ID column is read from this projection; the match on original address and protocol
     * is done in the selection of replaceMessage.
     */
    private static final String[] REPLACE_PROJECTION = new String[] {
        Telephony.Sms._ID,                    // 0
        Telephony.Sms.ADDRESS,                // 1
        Telephony.Sms.PROTOCOL,               // 2
    };
    private static final int REPLACE_COLUMN_ID = 0;
    /**
     * What codes for the two main-thread handlers; each handler acts only on its own code and
     * ignores any other.
     */
    private static final int MSG_NOTI_POPUP = 1;
    private static final int CBSMSG_NOTI_POPUP = 3;
    
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    
    /**
     * Stays -1 until onCreate sets it; it is passed to SmsMessageData, to
     * SmsPersister.makeInsertValue and to ClassZeroActivity.
     */
    private int mPhoneType = -1;
    /**
     * Created when the service object is constructed, so it is bound to the main looper;
     * handleSmsReceived posts to it from the worker thread so the popup broadcast and the toast
     * run on the main thread.
     */
    public  Handler    mToastHandler   = new Handler()
    {
        public void handleMessage(Message msg) {
           switch(msg.what)
           {
              case MSG_NOTI_POPUP :
              {
                  SmsMessageData mSmsMessageData = (SmsMessageData) msg.obj;
                  if(mSmsMessageData != null){
                      // An ordered broadcast limited to this package carries what the receiver
                      // needs for the new-message popup: sender, date, formatted body, thread id
                      // and the stored row uri.
                      Intent NotiIntent = new Intent("com.almero.app.mms.action.NOTIFICATION");
                      NotiIntent.putExtra("msg_type", "sms");
                      NotiIntent.putExtra("address", mSmsMessageData.getAddress());
                      NotiIntent.putExtra("date", mSmsMessageData.getDate());
                      NotiIntent.putExtra("body", mSmsMessageData.getFormatedNotiBody());
                      NotiIntent.putExtra("thread_id", mSmsMessageData.getThreadId());
                      NotiIntent.putExtra("uri", mSmsMessageData.getUri());
                      NotiIntent.setPackage(getPackageName());
                      sendOrderedBroadcast(NotiIntent, null);
                  }
                  break;
                 
              }
           }
        }
     };
     
     /**
      * Same pattern for cell broadcasts, but no address is sent, only the delivery time, formatted
      * body and thread id.
      */
     public  Handler     mCBSNotiHandler   = new Handler()
     {
         public void handleMessage(Message msg) {
            switch(msg.what)
            {
               case CBSMSG_NOTI_POPUP :
               {
            	   CellBroadcastMessage cbm = (CellBroadcastMessage) msg.obj;
            	   if(cbm != null){
            		   Intent nIntent = new Intent("com.almero.app.mms.action.CBS_NOTIFICATION");
            		   nIntent.putExtra("date", cbm.getDeliveryTime());
        	    	   nIntent.putExtra("body", cbm.getFormatedNotiBody());
        	    	   nIntent.putExtra("thread_id", cbm.getThreadId());
        	    	   nIntent.setPackage(getPackageName());
                	   sendOrderedBroadcast(nIntent, null);
            	   }
                   break;
               }
            }
         }
     };
     
    @Override
    public void onCreate() {
        // All intents are handled one at a time on this background thread, so two messages are
        // never processed at once and database work stays off the main thread.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // On the LG vendor build the phone type is forced to CDMA unless the device is roaming;
        // when roaming, and on other builds, the radio's reported type is used.
        if(FeatureConfig.isLGVendor() && !(TelephonyManager.getDefault().isNetworkRoaming())){
            mPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
        }else{
            mPhoneType = TelephonyManager.getDefault().getPhoneType();
        }
        if(DEBUG) Log.d(TAG, "################ PhoneType : " + mPhoneType + " #################");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id travels in arg1 so the handler can report exactly this start once the
        // intent has been processed.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver pending intents.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread; messages still queued are discarded without
        // being handled.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null intent or an action not listed below is skipped, but finishStartingService is
            // still called at the end for every message.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String action = intent.getAction();
                // The error code defaults to 0 and is carried into the insert values and into the
                // class 0 activity.
                int error = intent.getIntExtra("errorCode", 0);

                // The standard deliver action and three vendor receive actions all share one
                // handling path.
                if ("android.provider.Telephony.SMS_DELIVER".equals(action) || "android.provider.Telephony.LGU_SMS_RECEIVED".equals(action) 
                	|| "android.provider.Telephony.KT_SMS_RECEIVED".equals(action) || "android.provider.Telephony.SKT_SMS_RECEIVED".equals(action)) {
                    handleSmsReceived(intent, error);
                } else if ("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED".equals(action) || "android.provider.Telephony.SMS_CB_RECEIVED".equals(action)) {
                    handleCbSmsReceived(intent, error);
                } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    handleBootCompleted();
                } else if ("com.almero.app.mms.action.SETTING_LGU_MESSAGE_NOTI_SOUND".equals(action)) {
                	handleSettingLGUMessageNotiSound(intent);
                }
            }
            SmsReceiver.finishStartingService(SmsReceiverService.this, serviceId);
        }
    }
    
    /**
     * Reads the body as SharedMessageData. Only app ids of at most 8 characters are accepted; cmd
     * 1 starts the app-manager service with the payload and returns null, so nothing is stored or
     * notified; cmd 0 stores the message normally; a null app id, a null cmd or any other cmd
     * returns null. Example: a 9-character app id with cmd 0 is dropped without a row.
     */
    private Uri procLguSharedMsg(SmsMessageData  smsMessageData, int error){
    	Uri nMessageUri = null;

    	if (((SharedMessageData)smsMessageData.getSmsMessageBody()).getAppId()!=null && ((SharedMessageData)smsMessageData.getSmsMessageBody()).getAppId().length()<=8) {
    		if (((SharedMessageData)smsMessageData.getSmsMessageBody()).getCmd()!=null) {
    			if (((SharedMessageData)smsMessageData.getSmsMessageBody()).getCmd()==1) {
    				Intent i = new Intent("android.lgt.action.APM_START_APP");
    				i.putExtra("tid", SmsMessageEx.getTeleService(smsMessageData.getSmsMessage()));            
    				i.putExtra("message", ((SharedMessageData)smsMessageData.getSmsMessageBody()).getSharedMessage());   
    				i.putExtra("cmd", ((SharedMessageData)smsMessageData.getSmsMessageBody()).getCmd());
    				i.putExtra("appId", ((SharedMessageData)smsMessageData.getSmsMessageBody()).getAppId());
    				i.putExtra("payload", ((SharedMessageData)smsMessageData.getSmsMessageBody()).getPayload());
    				startService(i);
    			}
    			else if (((SharedMessageData)smsMessageData.getSmsMessageBody()).getCmd()==0) {
    				nMessageUri = insertMessage(this, smsMessageData, error);
    			}
    		}
    	}
    	
    	return nMessageUri;
    }
    
    private Uri procLguDualNumberMsg(SmsMessageData  smsMessageData, int error){
    	
    	if(((DualNumberData)smsMessageData.getSmsMessageBody()).getMemberStatus() == 1)
    	{
    		if(TextUtils.isEmpty(((DualNumberData)smsMessageData.getSmsMessageBody()).getCTNNumber()) == false)
    		{
    			boolean retValue = InvokeClassPreload.setLine2Number(((DualNumberData)smsMessageData.getSmsMessageBody()).getCTNNumber());
    			if(DEBUG)Log.d(TAG, "[JOIN DUALNUMBER] RETVALUE = "+retValue + " / CTN = "+((DualNumberData)smsMessageData.getSmsMessageBody()).getCTNNumber() );
    		}
    	}
    	else if(((DualNumberData)smsMessageData.getSmsMessageBody()).getMemberStatus() == 0)
    	{
    		boolean retValue = InvokeClassPreload.setLine2Number("00000000000");
    		if(DEBUG)Log.d(TAG, "[DISJOIN DUALNUMBER] RETVALUE = "+retValue);
    	}
    	else
		{
			if(DEBUG)Log.e(TAG, "[DUALNUMBER] NOT VALID MESSAGE");
		}
    	
    	return insertMessage(this, smsMessageData, error);
    }
    
    /**
     * Forwards the teleservice id and raw body as a broadcast; the message is not stored and the
     * caller returns before any call log or notification.
     */
    private void procGpsOnMsg(SmsMessageData  smsMessageData){
		Intent intent = new Intent("android.lgt.action.APM_SMS_RECEIVED");
		intent.putExtra("tid", SmsMessageEx.getTeleService(smsMessageData.getSmsMessage()));
		intent.putExtra("body", smsMessageData.getSmsMessage().getMessageBody());
		sendBroadcast(intent);
    }

    /**
     * Broadcasts only the parsed body; as in the GPS case, nothing is stored.
     */
    private void procDmsMsg(SmsMessageData smsMessageData){
		Intent intent = new Intent("com.almero.app.apkmanager.action.DMS_SMS_RECEIVED");
		intent.putExtra("messageBody", smsMessageData.getSmsMessageBody().getBody());
		sendBroadcast(intent);
        if(DEBUG)Log.d(TAG, "Broadcast DMS SMS");
    }
    
    private void handleSmsReceived(Intent intent, int error) {
        // Yields one SmsMessage per PDU in the intent; SmsMessageData takes the whole array
        // together with the phone type.
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        SmsMessageData mSmsMessageData = new SmsMessageData(this, msgs, mPhoneType);

        // A message with no parsed body or message, or one flagged as a duplicate, is dropped
        // before anything is stored; the duplicate case is logged separately.
        if(mSmsMessageData.getSmsMessageBody() == null || mSmsMessageData.getSmsMessage() == null || mSmsMessageData.isDuplicateMessage()){
            if(mSmsMessageData.isDuplicateMessage()) Log.e(TAG, "Duplicate Message Error");
            else Log.e(TAG, "Message Parse Error");
            return ;
        }

        Log.i(TAG, "Sms Received.");
        
        if(DEBUG)
            Log.d(TAG, "MessageType : " + mSmsMessageData.getMessageType());
        
        Uri nMessageUri = null;
        // Types 2, 6 and 7 return here, so they get no call log, notification or recycling; types
        // 1 and 4 and all other types continue with whatever uri their handler returned, which may
        // be null.
        switch(mSmsMessageData.getMessageType()){
            case 1 :
                nMessageUri = procLguSharedMsg(mSmsMessageData, error);
                break;
            case 2 :  
            	MessageUtils.connectLGUFOTA(this.getBaseContext());
                return;
            case 4 :
                nMessageUri = procLguDualNumberMsg(mSmsMessageData, error);
                break;
            case 6 :
                procGpsOnMsg(mSmsMessageData);
                return;
            case 7 :
                procDmsMsg(mSmsMessageData);
                return;   
            default :
                nMessageUri = insertMessage(this, mSmsMessageData, error);
                break ;
        }

        if(DEBUG){
            if(nMessageUri != null) Log.d(TAG, "messageUri :" + nMessageUri);
            if(mSmsMessageData.getExtraBoxType() != null) Log.d(TAG, "extra_boxtype :" + mSmsMessageData.getExtraBoxType());
            if(mSmsMessageData.getSubMsgType() != null) Log.d(TAG, "sub_msg_type :" + mSmsMessageData.getSubMsgType());
            if(mSmsMessageData.getSmsMessage().getDisplayOriginatingAddress() != null) Log.d(TAG, "address :" + mSmsMessageData.getSmsMessage().getDisplayOriginatingAddress());
            if(mSmsMessageData.getSmsMessageBody() != null) Log.d(TAG, "body :" + mSmsMessageData.getSmsMessageBody());
        }
        
        // For a secret number on the secret build the uri is cleared, so the normal notification
        // block below is skipped; a secret notification is raised instead and a call log entry is
        // still saved.
        if(SecretManager.isSecretVersion() && SecretManager.isSecretNumber(this, mSmsMessageData.getSmsMessage().getDisplayOriginatingAddress()) == true)
        {
        	nMessageUri = null;
        	SecretNotification.blockingUpdateNewMessageIndicator(this, true, mSmsMessageData.getSmsMessage().getDisplayOriginatingAddress());
    		MmsCallLogUtil.getInstance(this).saveCallLog( mSmsMessageData.getAddress(), mSmsMessageData.getDate(),
    				                                       mSmsMessageData.getMsgType(),mSmsMessageData.getId(), CallLog.Calls.INCOMING_TYPE);
        }
        
        // Box type 101 marks a spam message
        if(nMessageUri != null && mSmsMessageData.getExtraBoxType() != null && mSmsMessageData.getExtraBoxType() != 101){
            // Runs only when a row was stored, a box type is known and it is not the spam box, so
            // spam rows, class 0 messages and any path that returned no uri leave no call log or
            // notification.
            MmsCallLogUtil.getInstance(this).saveCallLog( mSmsMessageData.getAddress(), mSmsMessageData.getDate(),
		                                               mSmsMessageData.getMsgType(),mSmsMessageData.getId(), CallLog.Calls.INCOMING_TYPE);

            MessagingNotification.blockingUpdateNewMessageIndicator(this, true, false);
            
            // With receive notification on, a popup is sent only if no full-screen app is on top,
            // the popup setting is on and the phone is idle; otherwise, if a full-screen app is on
            // top, a long toast is shown instead. Example: during a call with no full-screen app,
            // neither popup nor toast appears.
            if(SettingEnvPersister.getNotificationInRcv()){
                TelephonyManager telephonyManager =
                    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                boolean bFullScreenPackageOnTop = MmsUtil.isFullScreenPackageOnTop(this, telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE ? true : false);
                
                if ( !bFullScreenPackageOnTop && SettingEnvPersister.getPopupDisplayInRcv() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                	Message msg = new Message();
                    msg.what = MSG_NOTI_POPUP;
                    msg.obj = mSmsMessageData;
                    mToastHandler.sendMessage(msg);                	
                }else if(bFullScreenPackageOnTop){
                    mToastHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(SmsReceiverService.this, getString(R.string.noti_newmsg),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        
            // Skipped when replaceMessage updated an existing row instead of adding one. A
            // positive thread id limits recycling to that thread, otherwise recycling runs without
            // one; only sub message type 1 triggers the cloud change broadcast.
            if(!mSmsMessageData.getReplaceMessage()){
                if(mSmsMessageData.getThreadId() != null && mSmsMessageData.getThreadId() > 0){
                    MessageRecycler.startRecycler(this, mSmsMessageData.getThreadId());
                }else{
                    MessageRecycler.startRecycler(this);
                }
                              
                if(mSmsMessageData.getSubMsgType() == 1){
                    SmsPersister.smsDBChangedBroadCastForCloud(getBaseContext(), nMessageUri);
                }
            }
        }
    }
    
	/**
	 * Returns true only when the stored setting turns the hidden mode on and names this message
	 * id, and then also stores "id,text" for display. Example: a stored "1, 40960" splits into "1"
	 * and " 40960", trimmed to "40960", so a message with id 40960 matches and "40960,<text>" is
	 * saved; "0,40960" or a different id returns false and saves nothing.
	 */
	private boolean saveSetHiddenMenuKPAS(int MessageID, String MessageText) {
		
		boolean getSetFlag = true;
		
		String getHiddenMessageID = SettingEnvPersister.getHiddenMenuSetMessageIDInKPAS();
		Log.e(TAG, "getMessageID :" + getHiddenMessageID);
		
		// Format: "<flag>,<message id>", flag "1" means the hidden mode is on
		String[] mHiddenMessageID = getHiddenMessageID.split(",");
    	// Exactly two fields are required, so a setting with extra commas never matches.
    	if(mHiddenMessageID[0].equals("1") && mHiddenMessageID.length == 2){
    		
    		// Trimmed so a space after the comma still matches the id.
    		mHiddenMessageID[1] = mHiddenMessageID[1].trim();
    		
    		if(mHiddenMessageID[1].equals(String.valueOf(MessageID))){
    			getSetFlag = true;
    			
    			String setHiddenMessageText = String.format("%s,%s", MessageID, MessageText);
    			Log.e(TAG, "setHiddenMessageText :" + setHiddenMessageText); 
    			SettingEnvPersister.setHiddenMenuDisplayMessageTextInKPAS(setHiddenMessageText);
    		}else{
    			getSetFlag = false;
    		}
    	}else{
    		getSetFlag = false;
    	}
    	
    	return getSetFlag;
		
	}
    
    /**
     * Runs only when the LTE CBS feature is on. The hidden-menu check runs first and its result
     * can override the class filters below: a message whose class is neither zero nor one is kept
     * only on a hidden-id match, while class one messages are dropped whenever the popup setting
     * is off, even on a match.
     */
    private void handleCbSmsReceived(Intent intent, int error)
    {
    	boolean getSetFlag = false;
    	
    	if (!FeatureConfig.isEnableLteCBS()) {
            Log.e(TAG, "Not activated LTE CBS FEATURE!");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "received SMS_EMERGENCY_CB_RECEIVED_ACTION with no extras!");
            return;
        }

        // The cell broadcast is read from the "message" extra; a missing bundle or extra ends
        // handling with only a log line.
        SmsCbMessage message = (SmsCbMessage) extras.get("message");
        if (message == null) {
            Log.e(TAG, "received SMS_EMERGENCY_CB_RECEIVED_ACTION with no message extra");
            return;
        }  
        CellBroadcastMessage cbm = new CellBroadcastMessage(message);
        
        Log.e(TAG, "handleCbSmsReceived Message Identifier : " + cbm.getServiceCategory() 
        		+ ", Message Class: " + cbm.getCmasMessageClass() 
        		+ ", SerialNumber: " + cbm.getSerialNumber() 
        		+ ", body: " + cbm.getMessageBody());
        
        getSetFlag = saveSetHiddenMenuKPAS(cbm.getServiceCategory(), cbm.getMessageBody());
        
        if( SettingEnvPersister.getPopupDisplayInKPAS() == false &&
        		 CellBroadcastMessage.isKPASClassOneMessage(cbm.getCmasMessageClass())){
        	Log.e(TAG, "Message Class 1 set Receiving OFF !!! ");
        	return;
        }

        if( !CellBroadcastMessage.isKPASClassZeroMessage(cbm.getCmasMessageClass()) &&
        		 !CellBroadcastMessage.isKPASClassOneMessage(cbm.getCmasMessageClass()) ){
        	Log.e(TAG, "Invalid CmasMessageClass : " + cbm.getCmasMessageClass() + ", bSetHiddenMessageID: "+ getSetFlag);
        	if(!getSetFlag){
        		return;
        	}
        }

        // A hidden-id match in the range 0xA000 to 0xAFFF (40960 to 45055) with the popup setting
        // off is only logged: no row, call log or popup. Example: category 0xA010 (40976) matching
        // the hidden id is not stored while the setting is off, but is stored and popped up once
        // it is on.
        if(getSetFlag && cbm.getServiceCategory() >= 0xA000 && cbm.getServiceCategory() <= 0xAFFF
        		&& SettingEnvPersister.getPopupDisplayInKPAS() == false){
        	Log.e(TAG, "PLMN_Operator_Specific_Range!!! & Receiving OFF !!!");	
        }
        else if(cbm.checkDuplicateMessage()){
        	Log.e(TAG, "CBS Message is Duplicated ");
        }else{
            // When MemoryUtil reports invalid memory, recycling runs before the insert.
            if(MemoryUtil.isInvalidMemory()){
                MessageRecycler.startRecycler(this);
            }
            
            ContentValues values = SmsPersister.makeCBInsertValue(this, cbm, error);
            if(values != null){
                // Null insert values or a failed insert end handling with no call log or
                // notification.
                Uri messageUri = SmsPersister.insert(this, values);
                if(messageUri != null){
                    cbm.setCbMessageData(this, messageUri, values);
                    // The call log entry uses a fixed title string as its address instead of a
                    // sender number.
                    MmsCallLogUtil.getInstance(this).saveCallLog(getString(R.string.str_kpas_title_name), cbm.getDeliveryTime(),
                    		                                       cbm.getMsgType(), cbm.getId(), CallLog.Calls.INCOMING_TYPE);
                    // Notification and popup follow for class zero always, for class one only when
                    // the popup setting is on, and for any hidden-id match; other stored messages
                    // stay silent.
                    if (CellBroadcastMessage.isKPASClassZeroMessage(cbm.getCmasMessageClass())||
                    		( SettingEnvPersister.getPopupDisplayInKPAS() && CellBroadcastMessage.isKPASClassOneMessage(cbm.getCmasMessageClass()) )
                    		|| getSetFlag ){
                    	
						  TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				          boolean bFullScreenPackageOnTop = MmsUtil.isFullScreenPackageOnTop(this, telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE ? true : false);

						  // The indicator is updated on this worker thread before the popup is
						  // queued to the main-thread handler.
						  CBSMessagingNotification.blockingUpdateNewMessageIndicator(this, true);
						  		           
			              Message msg = new Message();
			              msg.what = CBSMSG_NOTI_POPUP;
			              msg.obj = cbm;
			              mCBSNotiHandler.sendMessage(msg);
                    }
                    else{
                    	Log.e(TAG, "Do not display CBS Message Noti-Popup!!! ");
                    }
                }
            }
        }
    }

    private void handleBootCompleted() {
    }
    
    /**
     * Class 0 messages are never stored here, so the returned uri is null: the KT build starts a
     * single alert, the outbound build shows ClassZeroActivity, and other builds do nothing.
     * Replace-type messages are matched against existing rows only on the outbound build;
     * elsewhere they are stored as new rows.
     */
    private Uri insertMessage(Context context, SmsMessageData smsMessageData, int error){
        Uri nMessageUri = null;
        if ((smsMessageData.getSmsMessage().getMessageClass() == SmsMessage.MessageClass.CLASS_0)) {
        	if(FeatureConfig.isKTVendor()){
                Intent intent = new Intent(context, MessagingNotificationAlertService.class);
                intent.setAction("com.almero.app.mms.action.START_ALERT");
                intent.putExtra("first_alert", true);
                intent.putExtra("only_one_alert", true);
                context.startService(intent);
        	} else if (FeatureConfig.isOutboundVendor()) {
        		// Display a popup for class 0 SMS
        		displayClassZeroMessage(context, smsMessageData.getSmsMessage(), error);
        	}            
        } else {
            if (smsMessageData.getSmsMessage().isReplace()) {
            	if (FeatureConfig.isOutboundVendor()) {
            		nMessageUri = replaceMessage(context, smsMessageData, error);
            	} else {
            		nMessageUri = storeMessage(context, smsMessageData, error);
            	}
            } else {
                nMessageUri = storeMessage(context, smsMessageData, error);
            }
        }
        
        return nMessageUri;
    } 

    /**
     * Looks in the inbox for rows with the same original address and protocol as the new message.
     * Exactly one match is updated in place and the data is flagged as a replacement; zero or
     * several matches, an update that changes no row, or an exception each fall back to storing a
     * new row. Example: two earlier messages from that address with the same protocol give a count
     * of 2, so a third row is added.
     */
    private Uri replaceMessage(Context context, SmsMessageData smsMessageData, int error) {
        Uri messageUri = null;
        ContentValues values = SmsPersister.makeInsertValue(context, smsMessageData, error, mPhoneType);
        if(values == null){
            return messageUri;
        }

        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("x_ori_address");
        mBuffer.append(" = ? AND ");
        mBuffer.append(Telephony.Sms.PROTOCOL);
        mBuffer.append(" = ?");
        String selection = mBuffer.toString();

        // The protocol value is read as an Integer and turned back into text for the selection
        // argument.
        String[] selectionArgs = new String[] {
            values.getAsString("x_ori_address"),
            Integer.toString(values.getAsInteger(Telephony.Sms.PROTOCOL))
        };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = SqliteWrapper.query(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, REPLACE_PROJECTION,
                selection, selectionArgs, null);
        
        try {
            if (cursor != null) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    long messageId = cursor.getLong(REPLACE_COLUMN_ID);
                    // The update targets the generic SMS uri with the row id found in the inbox.
                    messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                    
                    int nCount = SqliteWrapper.update(context, resolver, messageUri, values, null, null);
                    if (nCount > 0) {
                        smsMessageData.setReplaceMessage(true);
                    } else {
                        messageUri = storeMessage(context, smsMessageData, error);
                    }
                    // The finally block still closes the cursor on this early return.
                    return messageUri;
                }
            }
        } catch (Exception e) {
            if(e != null)
                Log.e(TAG, e.getMessage());
        }finally{
            if (cursor != null)
                cursor.close();
        }
        
        messageUri = storeMessage(context, smsMessageData, error);
        return messageUri;
    }
    
    /**
     * Builds insert values, marks them as spam box 101 or inbox 1, inserts, and returns the new
     * row uri; null values or a failed insert return null. After a successful insert,
     * smsMessageData is updated from the row uri and values, and a spam row also triggers a full
     * check of the spam box.
     */
    private Uri storeMessage(Context context, SmsMessageData smsMessageData, int error){
        Uri messageUri = null;
        
        boolean nIsSpamMsg = false;
        ContentValues values = SmsPersister.makeInsertValue(context, smsMessageData, error, mPhoneType);
        if(values == null){
            return messageUri;
        }
        
        // Box type 101 is the spam box, 1 the inbox
        nIsSpamMsg = isSpamMsg(context, values);
        if(nIsSpamMsg){
            values.put("x_extra_boxtype", Integer.valueOf(101));
        } else {
        	values.put("x_extra_boxtype", Integer.valueOf(1));
        }

        messageUri = SmsPersister.insert(context, values);
        if(messageUri != null) {
        	if(nIsSpamMsg){
        		MsgboxUtil.fullCheckSpamBox(context, true);
        	}
        	smsMessageData.setSmsMessageData(context, messageUri, values);

			if(FeatureConfig.isKTVendor())
			{
				SharedPreferences	Prefs = context.getSharedPreferences("pref_ota_status", Context.MODE_PRIVATE);
				if(DEBUG)Log.d("SMSRECEIVER", "@@@@ Prefs="+Prefs.getBoolean("pref_ota_status",false));

				// On the KT build, while the OTA status preference is true the row stays stored
				// but null is returned, so the caller raises no call log or notification for it.
				if(Prefs.getBoolean("pref_ota_status",false))
				{
					if(DEBUG)Log.d("SMSRECEIVER", "@@@@ uri = null");
					messageUri = null;
				}
			}
        }
        return messageUri;
    }

    
    /**
     * Returns false whenever spam blocking is off. Sub message types 302, 311 and 312 are never
     * treated as spam; for other types, callback-URL messages are reformatted before body and
     * address are matched by SpamManagePersister. An empty body or address is replaced with an
     * empty string so the matcher never receives null.
     */
    private boolean isSpamMsg(Context context, ContentValues values){
    	if(!SettingEnvPersister.getSpamMsgBlock()) return false;
    	
        boolean nIsSpamMsg = false;
    	int mSubMsgType = values.getAsInteger("x_sub_msg_type");
    	String mBody = values.getAsString(Telephony.Sms.BODY);
    	String mAddress = values.getAsString(Telephony.Sms.ADDRESS);
    	
    	if(TextUtils.isEmpty(mBody)) mBody = "";
    	if(TextUtils.isEmpty(mAddress)) mAddress = "";
    	
    	switch(mSubMsgType){
            case 302:
            case 311:
            case 312:
                nIsSpamMsg = false;
                break; 
                
            default:
                if(MsgboxUtil.isCallbackUrlMessage(this, mSubMsgType, mBody)){
                    mBody = MsgboxUtil.getFormatedMessage(this, mBody, mSubMsgType);
                }
                
                nIsSpamMsg = SpamManagePersister.isSpamMessage(context, mBody, mAddress);
                break;
        }
    	
        return nIsSpamMsg;
    }
    
    /**
     * Hands the raw PDU, phone type and error code to ClassZeroActivity; MULTIPLE_TASK lets a new
     * task start even when one for this activity already exists.
     */
    private void displayClassZeroMessage(Context context, SmsMessage sms, int error) {
        // Using NEW_TASK here is necessary because we're calling
        // startActivity() from outside the context of an Activity.
        Intent smsDialogIntent = new Intent(context, ClassZeroActivity.class)
                .putExtra("pdu", sms.getPdu())
                .putExtra("phone_type", mPhoneType)
                .putExtra("error", error)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        context.startActivity(smsDialogIntent);
    }
    
    /**
     * Acts only on the LG vendor build. The last path segment of the ringtone uri must be a
     * numeric media id, or it returns without changes; the id is then searched among internal
     * notification sounds under the sms_bell directory, counting rows to find its position.
     * Example: an id on the third row saves category 3, the uri, that row's file path and position
     * 2; an absent id leaves the settings unchanged.
     */
    private void handleSettingLGUMessageNotiSound(Intent intent) {
    	if(FeatureConfig.isLGVendor()){
	    	String mUri = intent.getStringExtra("ringtoneUri");
	    	if(TextUtils.isEmpty(mUri)) return;
	    	
	    	long mId = 0;
	    	try{
	    		mId = Long.valueOf(Uri.parse(mUri).getLastPathSegment()); 
	    	}catch (java.lang.NumberFormatException e){
	    		Log.e(TAG, e.getMessage());
	    		return;
	    	}
	    	
	        String[] mProjection = new String[] {
		            MediaStore.Audio.Media._ID,
		            MediaStore.Audio.Media.DATA
		    };
			StringBuffer	mSelection = new StringBuffer();
			mSelection.append(MediaStore.Audio.Media.IS_NOTIFICATION);
			mSelection.append(" = 1 AND ");
			mSelection.append(MediaStore.Audio.Media.DATA);
			mSelection.append(" like '/data/LGTContents/sms_bell/%'");
			Cursor	mCursor = null;
			
			try{   
	            mCursor = SqliteWrapper.query( getBaseContext(), getBaseContext().getContentResolver(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI, mProjection, mSelection.toString(), null, null);
	            if(mCursor != null && mCursor.moveToFirst()){
	            	int mPosition = 0;
		    		while (!mCursor.isAfterLast()) {
		    			if(mId == mCursor.getLong(0)){
		    				SettingEnvPersister.setCategotyAlarmBell(3);
		    				SettingEnvPersister.setLGUTypeAlarmBellUri(mUri);
		    				SettingEnvPersister.setTypeAlarmBell(mCursor.getString(1));
		    				SettingEnvPersister.setTypeAlarmBellPosition(mPosition);
		    				break;
		    			}
		    			
		    			// Leaves the loop after the last row so the position is not counted past
		    			// it.
		    			if(!mCursor.moveToNext()) break;
		    			mPosition++;
		    		}        	
	            }
			}catch (Exception e) {
	            if(e != null)
	                Log.e(TAG, e.getMessage());
	        }finally{
	            if(mCursor != null)
	                mCursor.close();
	        }
    	}
    }
}
