/*
 * Routes launches of the messaging app to the right screen: each incoming intent is stored per
 * task, can be held behind a lock activity, then mapped by its action to an intent for a list,
 * chat, compose, search, settings or report activity. Static counters and the static intent map
 * are shared by all instances, so only the last instance to finish resets the session lock flag
 * and secret mode. The lock activity's result returns through onActivityResult, which replays the
 * stored intent. A focus-driven timer finishes this activity, and a broadcast carrying the lock's
 * unique key can close it early.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.Lock.MmsLockUtil;
import com.almero.app.mms.ui.Lock.MmsLockUtilFactory;
import com.almero.app.mms.ui.Lock.SettingLockCode;
import com.almero.app.mms.ui.msgbox.ConversationList;
import com.almero.app.mms.ui.msgbox.SearchboxListContainer;
import com.almero.app.mms.ui.settings.SettingEnvironment;
import com.almero.app.mms.util.EditUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

import java.util.HashMap;

public class EntryActivity extends Activity {
    private static String TAG = "com.almero.app.mms";
    /**
     * Log calls in this class are gated on this flag, read once from FeatureConfig at class load.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    /**
     * Request code checked in onActivityResult; a RESULT_OK under it replays the task's stored
     * intent.
     */
    private static final int REQUEST_LOCKCODE = 100;
    
    /**
     * Static map from task id to the latest intent received in that task, shared by all instances;
     * onActivityResult replays from it, and procFinishRoutine reads it and clears it when the last
     * instance finishes.
     */
    private static HashMap<Integer, Intent> mIntentList = new HashMap<Integer, Intent>();

    /**
     * Action strings compared case-insensitively in handleIntent to pick the target;
     * MMS_LOCK_CONFIRM also keeps the lock flag set in procFinishRoutine.
     */
    public static final String MMS_VIEW = "android.intent.action.MMS_VIEW";
    public static final String MESSAGE_NOTIFICATION = "com.almero.app.mms.MESSAGE_NOTIFICATION";
    public static final String MMS_REPORT_NOTIFICATION = "com.almero.app.mms.REPORT_NOTIFICATION";
    public static final String SEARCH_MESSAGE_VIEW = "com.almero.app.mms.SEARCHED_MESSAGE_VIEW";
    public static final String CALL_LOG = "com.almero.app.mms.CALLLOG";
    public static final String MMS_LOCK_CONFIRM = "com.almero.app.mms.MMS_LOCK_CONFIRM";
    public static final String MMS_LOCK_ACTIVITY_END = "com.almero.app.mms.MMS_LOCK_ACTIVITY_END";
    public static final String MMS_SETENVIRONMENT = "com.almero.app.mms.SETENVIRONMENT";
    public static final String CONTACTS_MULTI_SEND = "android.intent.action.ContactsMultiSend";
    private static boolean mFingerScanFlag = false;
    String ACTION_FINGERSCAN_VERIFY_RESULT = "com.almero.intent.action.FINGERSCAN_VERIFY_RESULT";
    String KEY_VERIFY_RESULT = "fingerscanVerifyResult";
    
    /**
     * Bundle key set by onSaveInstanceState; onCreate finds it on recreation and only schedules a
     * finish instead of routing again.
     */
    private final static String IS_ALREADY_CREATED = "is_already_created"; 

    /**
     * Live instance count across all tasks, raised in onCreate and lowered once per instance in
     * procFinishRoutine; reaching zero triggers the session reset.
     */
    private static int mInstanceCount = 0;

    /**
     * True while the lock activity is pending; onBackPressed ignores Back then, and
     * onActivityResult clears it.
     */
    private boolean mIsWait = false; 
    /**
     * Guards procFinishRoutine so that onPause, onStop and onDestroy together decrement the count
     * and unregister the receiver only once per instance.
     */
    private boolean bDoneFihishRoutine = false;
    
    /**
     * Captured in onCreate; handleIntent uses it to decide whether to open nothing or to finish
     * after forwarding.
     */
    private boolean bIsTaskRoot = false;
    
    private MmsLockUtil mLockUtil;
    /**
     * Zero means no message lock is configured; any other value is passed to
     * startSettingLockActivity.
     */
    private int mLockType = 0;
    /**
     * False until handleIntent persists true, so the lock is requested once per session until
     * procFinishRoutine resets it.
     */
    private boolean bMsgLockCheck = false;
    private boolean bSecretModeCheck = false;
    
    public EntryActivity() {
    }
    
    /**
     * Returns the static int widened to long; handleIntent compares it against 1.
     */
    public static long getInstanceCount() {
        return mInstanceCount;
    }
    
    /**
     * Sets the shared counter back to zero without touching the intent map or the per-instance
     * finish guards.
     */
    public static void initInstanceCount() {
        mInstanceCount = 0;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first so Back works again whatever the result.
        mIsWait = false;
        switch (requestCode) {
            case REQUEST_LOCKCODE:
            {
                if( resultCode == RESULT_OK) { 
                    if( DEBUG )
                        Log.d(TAG, "########### Lock Check Success");
                    // Replays the intent stored for this task, not the result data, so the launch
                    // that triggered the lock proceeds as if no lock had been shown.
                    handleIntent(mIntentList.get(getTaskId()));    
                }
            }  
            break ;
            // RESULT_VERIFY_OK is handled the same as RESULT_OK and replays the stored intent.
            // RESULT_OTHER_APP_FINGERSCAN_FAIL and cancellation only clear mIsWait.
            case SettingLockCode.RESULT_FOR_LOCK_CHECK_FINGERPRINT:
            {
                switch(resultCode) {
                    case SettingLockCode.RESULT_VERIFY_OK:   
                    case RESULT_OK:
                        if (DEBUG) Log.d(TAG, "########### Lock Check Success");
                        handleIntent(mIntentList.get(getTaskId()));

                        break; 
                    case SettingLockCode.RESULT_OTHER_APP_FINGERSCAN_FAIL:
                        if (DEBUG) Log.d(TAG, "########### Lock Check fail");
                        break;
                    case SettingLockCode.RESULT_OTHER_APP_FINGERSCAN_ETC:
                    case RESULT_CANCELED:
                        if (DEBUG) Log.d(TAG, "########### cancel ");
                        // falls through
                    default :
                        if (DEBUG) Log.d(TAG, "########### default: " + resultCode);
                        break;
                }
            }
            break;
            default: 
                // Unknown request codes go to the platform default.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /*
     * init 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if( DEBUG )
        {
            Log.d(TAG, "########### onCreate");
        }
        super.onCreate(savedInstanceState);
        // Stored before any lock check so onActivityResult can replay it; a later launch in the
        // same task overwrites the entry.
        mIntentList.put(getTaskId(), getIntent());
        bDoneFihishRoutine = false;
        bIsTaskRoot = isTaskRoot();

        // Counted before the FinishSelf exit, so the procFinishRoutine that runs on finish
        // decrements a matching increment.
        mInstanceCount++;
        IntentFilter lockStopStateFilter = new IntentFilter("com.almero.app.mms.MMS_LOCK_STOP_STATE");
        // Registered not exported, so only this app or the system can deliver to it;
        // procFinishRoutine unregisters it.
        registerReceiver(mLockStopReceiver, lockStopStateFilter, Context.RECEIVER_NOT_EXPORTED);
        if(SecretManager.isSecretVersion()){
            // In the secret build a FinishSelf extra closes the activity before any lock or
            // routing work, leaving mLockUtil null.
            boolean bFinish = getIntent().getBooleanExtra ("FinishSelf", false);
            if(bFinish){
                if(DEBUG) Log.e(TAG, "FinishSelf");
                finish();
                return;
            }
        }
        mLockUtil = MmsLockUtilFactory.createMmsLockUtil(this);
        mLockType = mLockUtil.getMmsLockType();
        bMsgLockCheck = mLockUtil.getMmsLockCheck();
        // Secret mode being active sets bSecretModeCheck, which skips the message lock below.
        if(SecretManager.loadSecretApp(getApplicationContext()) && mLockUtil.bIsSecretMode() ){
            bSecretModeCheck = true;
        }else{
            bSecretModeCheck = false;
        }
        mIsWait = false;
        //set boolean value on savedInstanceState when configuration has changed
        if (savedInstanceState != null && (savedInstanceState == null || savedInstanceState.getBoolean(IS_ALREADY_CREATED, false))) {
            mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_FINISH, FINISH_DELAY_TIME);
        } else if (mLockType != 0 && bMsgLockCheck == false && !bSecretModeCheck) {
	    // If the lock activity cannot be started the intent is routed at once; otherwise routing
	    // waits for onActivityResult.
	    if( mLockUtil.startSettingLockActivity(mLockType) == false ) {
	        handleIntent(getIntent());
	    } else {
	        mIsWait = true;
	    }
        } else {
            handleIntent(getIntent());
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // A pending self-finish from an earlier focus gain is cancelled so this instance stays
        // alive to route the new intent.
        if (mAsyncTrick.hasMessages(EVENT_ASYNC_FINISH)) {
            mAsyncTrick.removeMessages(EVENT_ASYNC_FINISH);
        }
        setIntent(intent);
        // setIntent comes first so getIntent returns the new intent, which replaces this task's
        // stored entry.
        mIntentList.put(getTaskId(), getIntent());
        if(SecretManager.isSecretVersion()){
            boolean bFinish = intent.getBooleanExtra ("FinishSelf", false);
            if(bFinish){
                if(DEBUG) Log.e(TAG, "FinishSelf");
                finish();
                return;
            }
        }
       
        // Null when onCreate returned early on FinishSelf.
        if( mLockUtil == null ) {
            mLockUtil = MmsLockUtilFactory.createMmsLockUtil(this);
        }
        
        // Lock state is read again because it may have changed since onCreate.
        mLockType = mLockUtil.getMmsLockType();
        bMsgLockCheck = mLockUtil.getMmsLockCheck();
        if(SecretManager.loadSecretApp(getApplicationContext()) && mLockUtil.bIsSecretMode()){
            bSecretModeCheck = true;
        }else{
            bSecretModeCheck = false;
        }
        if (mLockType != 0 && bMsgLockCheck == false && !bSecretModeCheck) {
            if( mLockUtil.startSettingLockActivity(mLockType) == false ) {
                handleIntent(getIntent());
            } else {
                mIsWait = true;
            }
        } else {
            handleIntent(getIntent());
        }
    }
    
    private void handleIntent(Intent intent)
    {
        if( DEBUG )
            Log.d(TAG, "handleIntent()");
        
        // The close-popup broadcast is sent before routing, whichever branch follows.
        Intent mCloseNotiPopupIntent = new Intent("com.almero.app.mms.action.CLOSE_NOTI_POPUP");
        sendBroadcast(mCloseNotiPopupIntent);
        
        if(bMsgLockCheck == false)
        {
            if( DEBUG )
                Log.d(TAG, "########### Lock Check Value Change To True");
            // Marks the lock as passed for the session, so later launches skip it until the last
            // instance finishes.
            SettingEnvPersister.setMsgLockCheck(true);
        }
        if(SecretManager.isSecretVersion()){
            //설정메뉴 접근 가능 
            if(SecretManager.isSecretMenuAccessible(this)){
                //시크릿 잠금화면이 한 번만 보여질 경우 : 시크릿모드 해제 
                if(!SecretManager.isDoubleLocked(this)){
                    SecretManager.setSecretMode(false);
                }
                SecretManager.makeRecentAppThumbnailSecret(this);
            }
            //설정메뉴 접근 제한 썸네일 변경 
            else{
                SecretManager.makeRecentAppThumbnailNormal(this);
            }
        }
        
        Intent mIntent = null;
        if(intent != null && intent.getAction() != null)
        {
            // The settings action starts SettingEnvironment directly and skips the attribute copy
            // and the finish check below.
            if (intent.getAction().equalsIgnoreCase(MMS_SETENVIRONMENT)) {
                Intent settingIntent = new Intent(getApplicationContext(), SettingEnvironment.class);
                startActivity(settingIntent);
                return;
            } else if (intent.getAction().equalsIgnoreCase(MMS_LOCK_CONFIRM)) {
                // Lock-confirm only closes this activity; procFinishRoutine then leaves the lock
                // flag set because the last action matches.
                finish();
                return;
            } else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
			    // With hold_start and exactly one unread thread, that thread opens; e.g. count 1
			    // and first row id 42 set the data to Conversation.getUri(42) and open
			    // ChattingList. Any other count, a null cursor, an empty cursor, a non-positive id
			    // or a query exception leaves ConversationList.
			    boolean hold = intent.getBooleanExtra("hold_start", false);
				if(hold) {
					if(MsgboxUtil.getUnreadThreadboxCount(getApplicationContext()) == 1) {
						long threadId = -1;
						mIntent = new Intent(this, ConversationList.class);
						Cursor cursor = SqliteWrapper.query(getApplicationContext(), 
                                                                  getApplicationContext().getContentResolver(),
                                                                  Conversation.SIMPLE_THREAD_URI,
                                                                  Conversation.ID_PROJECTION, 
                                                                  "x_unread_message_count!=0", 
                                                                  null, 
                                                                  null);
                            
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
							               threadId = cursor.getLong(0);
							                if(threadId > 0) {
                                                                   // The data is written onto the incoming intent so
                                                                   // the copy step below forwards it.
                                                                   intent.setData(Conversation.getUri(threadId));
                                                                   mIntent = new Intent(this, ChattingList.class);
							                } else {
							                       mIntent = new Intent(this, ConversationList.class);   
							                }
								}
							} catch(Exception e) {
							    mIntent = new Intent(this, ConversationList.class);   
							                
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
						}
                                      } else {
						mIntent = new Intent(this, ConversationList.class);       
                                      }
                                 } else {
				// A plain launcher start in a task where this is not the root opens nothing and
				// just closes.
				if(!bIsTaskRoot) {
					finish();
					return;
				}
                mIntent = new Intent(this, ConversationList.class);
                            }
                        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                            // A positive thread_id wins; e.g. thread_id 7 rewrites the data to
                            // that conversation's URI. Otherwise an existing conversation with no
                            // prefilled text opens ChattingList, and anything else opens
                            // ComposeMessageActivity.
                            long threadId = intent.getLongExtra("thread_id", 0);
                            
                            if (threadId > 0) {
                                intent.setData(Conversation.getUri(threadId));
                                mIntent = new Intent(this, ChattingList.class);
                            } else if (!existEditableData(intent) && existChattingList(intent))
                                mIntent = new Intent(this, ChattingList.class);
                            else
                                mIntent = new Intent(this, ComposeMessageActivity.class);
                        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND)) {
                            mIntent = new Intent(this, ComposeMessageActivity.class);
                        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SENDTO)) {
                            mIntent = new Intent(this, ComposeMessageActivity.class);  
                        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
                            mIntent = new Intent(this, ComposeMessageActivity.class);
                        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEARCH)) {
                            mIntent = new Intent(this, SearchboxListContainer.class);
                        } else if (intent.getAction().equalsIgnoreCase(CONTACTS_MULTI_SEND)) {
                            mIntent = new Intent(this, ComposeMessageActivity.class);                            
                        } else if (intent.getAction().equalsIgnoreCase(MMS_VIEW)) {
                            mIntent = new Intent(this, ComposeMessageActivity.class);
                        } else if (intent.getAction().equalsIgnoreCase(MESSAGE_NOTIFICATION)) {
                            // A notification with data opens that chat; without data, the list.
                            if( intent.getData() != null ) {
                                mIntent = new Intent(this, ChattingList.class);
                            } else {
                                mIntent = new Intent(this, ConversationList.class);
                            }
                        } else if (intent.getAction().equalsIgnoreCase(CALL_LOG)) {
                            mIntent = new Intent(this, ChattingList.class);
                            // In the secret build the call-log entry turns secret mode off only
                            // when the menu is accessible and the app is double-locked.
                            if(SecretManager.isSecretVersion()){
                                if(SecretManager.isSecretMenuAccessible(getApplicationContext())){
                                    if(SecretManager.isDoubleLocked(getApplicationContext())){
                                        SecretManager.setSecretMode(false);
                                    }
                                }
                            }
                        } else if (intent.getAction().equalsIgnoreCase(SEARCH_MESSAGE_VIEW)) {
                            mIntent = new Intent(this, SearchboxListContainer.class);
                        }else if (intent.getAction().equalsIgnoreCase(MMS_REPORT_NOTIFICATION)) {
                            mIntent = new Intent(this, MmsReportListActivity.class);
                        } else {
                            // Unknown actions fall back to the list, as does an intent without an
                            // action below.
                            mIntent = new Intent(this, ConversationList.class);                            
                        }
                    
                    } else {
                        mIntent = new Intent(this, ConversationList.class);
                    }
                    
                    // Action, type, data and extras are copied so the target sees the same
                    // request; the data may already have been rewritten above.
                    if (!TextUtils.isEmpty(intent.getAction()))
                        mIntent.setAction(intent.getAction());
                    if (!TextUtils.isEmpty(intent.getType()))
                        mIntent.setType(intent.getType());
                    if (intent.getData() != null) {
                        mIntent.setData(intent.getData());
                    }
                    if (intent.getExtras() != null)
                        mIntent.putExtras(intent.getExtras());
                    startActivity(mIntent);
                    // A non-root instance closes at once when other instances exist; otherwise the
                    // focus timer finishes it.
                    if(bIsTaskRoot == false && getInstanceCount() > 1)
                        finish();
                }

    /**
     * Finishes only when the broadcast's unique_key equals the key held by this instance's lock
     * util; a null key on this side never matches.
     */
    private BroadcastReceiver mLockStopReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(DEBUG)Log.e(TAG, "########### mLockStopReceiver "+intent);
            String key = intent.getStringExtra("unique_key");
            if(DEBUG)Log.w(TAG, "key::"+key +" Unique::"+mLockUtil.mLockUniqueKey);
            if(mLockUtil.mLockUniqueKey != null && mLockUtil.mLockUniqueKey.equals(key)){
                finish();
            }
        }
    };

    private final int FINISH_DELAY_TIME = 500;
    private final int EVENT_ASYNC_FINISH = 0;

    /**
     * Created with the constructing thread's looper, the main thread for an activity field;
     * EVENT_ASYNC_FINISH finishes the activity unless it is already finishing.
     */
    private final Handler mAsyncTrick = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_ASYNC_FINISH:
                if (!isFinishing()) {
                    if (DEBUG) {
                        Log.e(TAG, "########### Destroy Entry Activity");
                    }
                    finish();
                }
                break;
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Gaining focus starts the 500 ms self-finish; losing it, as when the lock or forwarded
        // activity comes to front, cancels it.
        if (hasFocus) {
            mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_FINISH, FINISH_DELAY_TIME);
        } else {
            if (mAsyncTrick.hasMessages(EVENT_ASYNC_FINISH))
                mAsyncTrick.removeMessages(EVENT_ASYNC_FINISH);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if( DEBUG )
        {
            Log.d(TAG, "########### Entry activity onPause()");
        }
        // A finishing activity runs its cleanup as early as onPause; the routine's own guard keeps
        // later calls harmless.
        if( isFinishing() ) {
            procFinishRoutine();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if( DEBUG )
        {
            Log.d(TAG, "########### Entry activity onStop()");
        }
        if(isFinishing()) {
            procFinishRoutine();
        }
    }
    
    @Override
    protected void onDestroy() {
        if( DEBUG )
        {
            Log.d(TAG, "########### Entry activity destroy()");
        }
        super.onDestroy();
        // Called without an isFinishing check, covering destruction where finish was never
        // requested, such as recreation.
        procFinishRoutine();
    }

    private void procFinishRoutine() {
        if( DEBUG )
            Log.d(TAG, "procFinishRoutine()");

        if( bDoneFihishRoutine == false )
        {
            mInstanceCount--;
            if(mInstanceCount == 0)
            {
                // The last instance checks its own task's latest intent; if its action was not
                // MMS_LOCK_CONFIRM and a chat lock type is set, the session lock flag goes back to
                // false so the next launch asks again.
                Intent lastIntent = mIntentList.get(getTaskId());
                String lastAction = (lastIntent != null) ? lastIntent.getAction() : null;
                if(MMS_LOCK_CONFIRM.equalsIgnoreCase(lastAction) == false &&
                        SettingEnvPersister.getChattingStyMsgLockType() != 0 ){
                    if( DEBUG )
                        Log.d(TAG, "########### Lock Check Value Change To False");
                    SettingEnvPersister.setMsgLockCheck(false);
                }
                // The map is emptied for all tasks, and the secret build turns secret mode back
                // on.
                mIntentList.clear();
                if( DEBUG )
                    Log.e(TAG, "########### mIntentList Size : "+mIntentList.size());
                if(SecretManager.isSecretVersion()){
                    SecretManager.setSecretMode(true);
                }
            }
            bDoneFihishRoutine = true;
            // Inside the guard, so the receiver is removed once per instance.
            unregisterReceiver(mLockStopReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read by onCreate after recreation to skip routing.
        outState.putBoolean(IS_ALREADY_CREATED, true);
    }
    /*
     *EditableData 값이 있다면 Chatting List 로 이동하는 것이 아니고 
     * Compose message 로 이동한다. 
     */
    private boolean existEditableData(Intent i) {
        Uri data = i.getData();
        String dataBody = null;
        if (data != null) {
            // The body is looked for only in a URI with a query; e.g. "sms:12345?body=hi" has
            // scheme-specific part "12345?body=hi" and is passed to EditUtil.getBodyFromUri, while
            // "sms:12345" is not.
            boolean content = (data.getSchemeSpecificPart().indexOf('?') != -1);
            if (content)
                dataBody = EditUtil.getBodyFromUri(data);
        }

        String sTextBody = i.getStringExtra("sms_body");
        String subject = i.getStringExtra("subject");
        // Each flag is true when its value is empty; the method returns true if any of the URI
        // body, sms_body or subject is non-empty.
        boolean exsitDataBody = TextUtils.isEmpty(dataBody);
        boolean exsitTextBody = TextUtils.isEmpty(sTextBody);
        boolean existSubject = TextUtils.isEmpty(subject);

        boolean exist = false;
        if (exsitDataBody && exsitTextBody && existSubject)
            exist = false;
        else
            exist = true;

        return exist;
    }
    private boolean existChattingList(Intent intent) {
        boolean exist = false;
        Uri data = intent.getData();
        Conversation conv = null;
        if (data != null) {
            // Resolves the conversation from the data URI first, else from the address extra; with
            // neither, conv stays null and the result is false.
            conv = Conversation.get(getApplicationContext(), data, false);
        } else {
            String number = intent.getStringExtra("address");
            if (!TextUtils.isEmpty(number)) {
                ContactList list = ContactList.getByNumbers(number, false, true);
                conv = Conversation.get(getApplicationContext(), list, false);
            }
        }
        // True only for a known thread, id other than -1, that already holds at least one message.
        if (conv != null && conv.getThreadId() != -1 && conv.getThreadMessageCount() > 0)
            exist = true;

        return exist;
    }
    @Override
    public void onBackPressed() {
        // Back is swallowed while the lock result is pending, so this entry cannot close before
        // the lock check returns.
        if(true ==mIsWait)
        {
            if(DEBUG)Log.d(TAG, "########### onBackPressed:  ############### ");
        } else {
            super.onBackPressed();
        }
        
    }  
}
