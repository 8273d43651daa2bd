/*
 * Queues outgoing text messages and sends them one recipient at a time on a background handler
 * thread. onStartCommand either saves a new message to the outbox or reads a reserved one, checks
 * that sending is allowed, and adds the message's content URI to two shared queues; the request
 * that finds the queues empty posts EVENT_SEND_LOADMSG. The handler loads the head row, keeps the
 * recipients still marked "1", sends each through SmsManager with a timeout, and records "0" for a
 * success or "1" for a failure. processSendResult files the row as sent or failed, broadcasts the
 * outcome, dequeues it and loads the next; an empty queue stops the service.
 */
package com.almero.app.mms.transaction;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.ui.ChattingMessageFragment;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MessageLog;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MmsCallLogUtil;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

public class SmsSenderServiceforLGT extends Service{
    private static final String TAG = "SmsSenderServiceforLGT";
    private static final boolean DEBUG = FeatureConfig.isLoggable(); 
    /**
     * Delay in milliseconds before an armed EVENT_TIME_OUT turns a send with no result into a
     * failure; 60000 ms is one minute for each recipient.
     */
    private static final int SEND_TIMEOUT=60000;

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Static map from message URI string to its send data, holding every message that is waiting
     * or being sent. Enqueue and dequeue take the lock on this map and update mProcessingKey in
     * the same block, because onStartCommand runs on the main thread while the handler thread
     * consumes the queue.
     */
    private static HashMap<String, SmsSenderServiceData> mProcessing;
    /**
     * Keeps queued URIs in arrival order; index 0 is the message the handler loads next, an order
     * the HashMap alone cannot give.
     */
    private static ArrayList<String> mProcessingKey;

    private SmsManager smsManager;
    /**
     * Request code for the send-result PendingIntent, which the send methods cycle through 1..9
     * and then 0. Intents that differ only in their extras match the same PendingIntent, so
     * distinct request codes keep up to ten outstanding sends apart.
     */
    private static int pending_id=0;

    /**
     * The action matches the intent wrapped in each send PendingIntent, so this filter receives
     * the result of every send made by this service.
     */
    private final IntentFilter mSendResultReceiverFilter = new IntentFilter("com.almero.app.mms.SMS_SEND_COMPLETE");
    /**
     * Receives the send-result broadcasts; onCreate hands it mServiceHandler so results feed the
     * handler's send loop.
     */
    private final SmsSendResultReceiverforLGT mSendResultReceiver = new SmsSendResultReceiverforLGT();
    //cancel 
    Uri  mCancelUri = null;
    /**
     * Set by a cancel request. The COMPLETE and FAIL steps compare mCancelUri with the current
     * message and stop before its next recipient, and processSendResult clears the flag once it
     * has reported the cancel.
     */
    boolean isCancel =false;
    boolean isCancel_SendLast = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared queues are recreated each time the service is created, so anything left from
        // an earlier instance is dropped.
        mProcessingKey = new ArrayList<String>();
        mProcessing = new HashMap<String, SmsSenderServiceData>();

        // All sending runs on this background thread; EVENT_SEND_QUIT, posted from onDestroy,
        // quits its looper.
        HandlerThread thread = new HandlerThread("SmsSenderServiceforLGT", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Registered with Context.RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not
        // delivered to the receiver.
        mSendResultReceiver.setHandler(mServiceHandler);
        registerReceiver(mSendResultReceiver, mSendResultReceiverFilter, Context.RECEIVER_NOT_EXPORTED);

        smsManager = SmsManager.getDefault();               
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to send, so the service stops and asks not to be
        // restarted.
        if (intent==null) {
            stopSelf();
            if(DEBUG) Log.e(TAG, "onStartCommand - intent is NULL");            
            return Service.START_NOT_STICKY;
        } else if ("com.almero.app.mms.SMS_CANCEL_SEND_ACTION".equals(intent.getAction())) {
            mCancelUri = intent.getData();
            isCancel = true;
            if(DEBUG)  Log.d(TAG,"SMS_SEND_CANCEL - mCancelUri :" + mCancelUri);
        } else {
            // Any other action is a send request. Its boolean extras are stored as 1 or 0 ints,
            // the form writeToParcel writes.
            SmsSenderServiceData mSmsSenderServiceData = new SmsSenderServiceData();

            mSmsSenderServiceData.isReserve     = intent.getBooleanExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, false) ? 1:0;
            mSmsSenderServiceData.isTest        = intent.getBooleanExtra(SmsSendConstants.SMS_SEND_EXTRA_TEST, false) ? 1:0;
            // Number of recipients already sent before this request; a value above 0 makes the
            // loader treat the message as a resend.
            mSmsSenderServiceData.mSentAlready  = intent.getIntExtra(SmsSendConstants.SMS_SEND_EXTRA_SENT_ALREADY, 0);

            // Data names an existing row; without data, loadMessage first saves a new outbox row
            // and sets mUri.
            if (intent.getData() != null) {
                mSmsSenderServiceData.mUri = intent.getData().toString();
            }
            
            // A reserved message must already exist at the data URI and must carry stored send
            // results.
            if(mSmsSenderServiceData.isReserve == 1) {
                if(!loadReserveMessage(intent, mSmsSenderServiceData)) {
                    if(DEBUG) Log.e(TAG, "Fail to load Reserve SMS");
                    // After a failed load the service stops only if nothing else is queued, so a
                    // bad request does not cut short sends already in progress.
                    synchronized(mProcessing) {
                        if(mProcessing.isEmpty()) stopSelf();
                    }
                    return START_NOT_STICKY;
                }

            } else {
                if(!loadMessage(intent, mSmsSenderServiceData)) {
                    if(DEBUG) Log.e(TAG, "Fail to load SMS");
                    synchronized(mProcessing) {
                        if(mProcessing.isEmpty()) stopSelf();
                    }
                    return START_NOT_STICKY;
                }
            }
        }
        // Cancel requests and queued sends ask the system to redeliver the intent if the process
        // dies before the service stops.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSendResultReceiver);
        // QUIT is posted rather than run here, so the handler thread first handles the messages
        // already waiting and then finalises the queued head before its looper quits.
        mServiceHandler.sendEmptyMessage(SmsSendConstants.EVENT_SEND_QUIT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, never bound.
        return null;
    }

    /**
     * Returns true when sending may start. Airplane mode blocks sending with a toast;
     * checkLgtSendingState is consulted only when airplane mode is off and
     * FeatureConfig.isLGVendor() holds, so at most one toast appears.
     */
    private boolean isCheckSending() {
        boolean bStartSend = true;

        //airplain mode on, don't send sms
        if(SystemHelpers.getAirPlaneMode()) {
            showToast(getString(R.string.tstoast_airplain));        
            bStartSend = false;
        }

        if(bStartSend && FeatureConfig.isLGVendor())
            bStartSend = checkLgtSendingState();

        return bStartSend;
    }

    /**
     * Used when a newly saved message may not be sent: the row goes to the failed box and the icon
     * report counts mCurrMsgNum + mSentAlready, which is just mSentAlready for a message whose
     * loop never ran.
     */
    private void processFaiedloadMessage(Intent intent, SmsSenderServiceData smsSenderServiceData) {
        //move to failed box
        movetoFailedBox(smsSenderServiceData);        
        //change SMS icon     
        setUpdateSMSIcon(smsSenderServiceData, false);      
    }

    /**
     * Asks SystemHelpers.isLGUSmsSendEnable(true) for a MessageLog; any what() value other than 10
     * blocks sending and shows that log's error text as a long toast.
     */
    private boolean checkLgtSendingState() {
        boolean bStartSend = true;
        
        MessageLog mMsgLog = SystemHelpers.isLGUSmsSendEnable(true);
        if(mMsgLog.what() != 10) {
            showLongToast(mMsgLog.getErrMsg());
            bStartSend = false;
        }


        return bStartSend;
    }


    
    /**
     * Handles a new or resend request: saves the message to the outbox when no URI was given, then
     * fails it or queues it. Returns true only when the message was queued; a failed save or a
     * blocked send returns false.
     */
    private boolean loadMessage(Intent intent, SmsSenderServiceData smsSenderServiceData){
        boolean mResult = false;                

        if (smsSenderServiceData.mUri == null) {
            Uri savedUri = savetoOutBox(intent, smsSenderServiceData);
            smsSenderServiceData.mUri = (savedUri != null) ? savedUri.toString() : null;
                
            if (smsSenderServiceData.mUri == null) {
                return mResult;
            }
        }
    
        if (!isCheckSending()){
            processFaiedloadMessage(intent, smsSenderServiceData);
        } else {
            Message mMessage = null;
            synchronized(mProcessing) {
                // The emptiness test and the insert share one lock, so of two concurrent requests
                // exactly one sees the queue empty and posts the LOADMSG; later requests just
                // append, since the handler loads the next entry after each message finishes.
                if(mProcessing.isEmpty()) {
                    mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                }
                mProcessingKey.add(smsSenderServiceData.mUri);  
                mProcessing.put(smsSenderServiceData.mUri, smsSenderServiceData);
            }

            // The message is posted after the lock is released.
            if(mMessage != null) {
                mServiceHandler.sendMessage(mMessage);
            }
            mResult = true;
        }

        return mResult;
    }


    /**
     * For a reserved message whose row exists at mUri: reads the row's stored send results, checks
     * that sending is allowed, then queues it as loadMessage does or moves the row to the failed
     * box. A missing row, a null send-result column or any exception returns false; the finally
     * block closes the cursor in every case.
     */
    private boolean loadReserveMessage(Intent intent, SmsSenderServiceData smsSenderServiceData){
        boolean mResult = false;
        boolean bSendCheck =true;

        Cursor c = getContentResolver().query(Uri.parse(smsSenderServiceData.mUri), 
                                null, null, null, null); 
        
        try {
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                SmsDataHeader mData = new SmsDataHeader(c);

                if(mData.getSendResult() != null) {
                    // Results are a comma list with one flag per recipient; the limit caps the
                    // number of pieces, e.g. "1,0,1" with a limit of 2 splits into ["1", "0,1"].
                    smsSenderServiceData.mSentResults = mData.getSendResult().split(",", MmsConfig.getRecipientLimit());
                } else {
                    return mResult;
                }

                bSendCheck = isCheckSending();

                if (bSendCheck) {

                    Message mMessage = null;
                    synchronized(mProcessing) {
                        if(mProcessing.isEmpty()) {
                            mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                        }
                        mProcessingKey.add(smsSenderServiceData.mUri); 
                        mProcessing.put(smsSenderServiceData.mUri, smsSenderServiceData);
                    }

                    if(mMessage != null) {
                        mServiceHandler.sendMessage(mMessage);
                    }

                    mResult = true;
                } else {
                    //move to failed box
                    movetoFailedBox(smsSenderServiceData);  
                }               
            }

        } catch(Exception e) {     
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
                    
        return mResult;
    }


    /**
     * Builds the outbox row for a new request. Each non-blank destination gets a "1" result (still
     * to send) and an address cut at its first space, e.g. "5551 home" becomes "5551"; blank
     * entries keep null in both arrays. The sender falls back to the device number. Returns the
     * new row URI, or null after showing a send-failed toast.
     */
    protected Uri savetoOutBox(Intent intent, SmsSenderServiceData smsSenderServiceData) {
        final Uri mRecyclerUri;
        Uri mResultUri = null;
        String mFrom = null;
        String mAddresses[] = null;

        
        if(FeatureConfig.isLGVendor())
            smsSenderServiceData.mDests = 
			StringUtils.replaceInternationalCodeArray(intent.getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS));
        smsSenderServiceData.mDests = intent.getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS);
        smsSenderServiceData.mSentResults = new String[smsSenderServiceData.mDests.length];
        mAddresses = new String[smsSenderServiceData.mDests.length];

        for (int i=0; i<smsSenderServiceData.mDests.length; i++) {
            if(smsSenderServiceData.mDests[i] == null || smsSenderServiceData.mDests[i].trim().length() < 1) {
                //do nothing              
            } else {
                mAddresses[i] = smsSenderServiceData.mDests[i].split(" ", 2)[0];
                smsSenderServiceData.mSentResults[i] = "1";
            }

        }

        mFrom = intent.getStringExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM); 
        if(TextUtils.isEmpty(mFrom)) {
            mFrom = SystemHelpers.getPhoneNumber(); 
        }

        // Dates are passed as 0L; any exception from the insert leaves mResultUri null and is
        // handled below as a save failure.
        try {
            mResultUri = SmsPersister.insert(getApplicationContext(), 
                                            Sms.MESSAGE_TYPE_OUTBOX, 
                                            mFrom,
                                            mAddresses,
                                            smsSenderServiceData.mSentResults,
                                            intent.getStringExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY), 
                                            0L, 
                                            0L);
            
        } catch (Exception e) {
            if(e !=null ) {
                Log.e(TAG, e.getMessage());                 
            }
        }

        if(mResultUri == null) {
            if(DEBUG) Log.e(TAG, "can't savet to OutBox, uri is null!!!");
            showToast(getString(R.string.str_send_failed));
        } else {
            mRecyclerUri = mResultUri;
            // MessageRecycler runs on its own thread, so onStartCommand returns without waiting
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageRecycler.startRecycler(SmsSenderServiceforLGT.this, mRecyclerUri);
                }
            }).start();
        }           

        return mResultUri; 
    }

    
    /**
     * Marks the row as sent in both type fields and stores the final per-recipient results. The
     * change broadcast goes out only when the update touched at least one row.
     */
    protected void movetoSentBox(SmsSenderServiceData smsSenderServiceData) {
        SmsDataHeader mData = new SmsDataHeader();
        mData.setType(Sms.MESSAGE_TYPE_SENT);
        mData.setExtraBoxType(Sms.MESSAGE_TYPE_SENT);       
        mData.setSendResult(smsSenderServiceData.mSentResults);
                
        Uri mUri = Uri.parse(smsSenderServiceData.mUri);
        int count = SmsPersister.update(getBaseContext(), mUri, null, null, mData);
		if (count > 0) {
			SmsPersister.smsDBChangedBroadCastForCloud(getBaseContext(), mUri);
		}
    }

    
    /**
     * Same update as movetoSentBox but with the failed type; the stored results keep "1" for each
     * recipient still unsent, which a later load reads to choose its targets.
     */
    protected void movetoFailedBox(SmsSenderServiceData smsSenderServiceData) {
        SmsDataHeader mData = new SmsDataHeader();
        mData.setType(Sms.MESSAGE_TYPE_FAILED);     
        mData.setExtraBoxType(Sms.MESSAGE_TYPE_FAILED);     
        mData.setSendResult(smsSenderServiceData.mSentResults);
        
        SmsPersister.update(getBaseContext(), Uri.parse(smsSenderServiceData.mUri), null, null, mData);
    }


    /**
     * Deletes the message row; a negative count is only logged. mMsgId is reset to 0 either way.
     */
    protected void deleteMessage(SmsSenderServiceData smsSenderServiceData) {
        int mCount = SqliteWrapper.delete(getBaseContext(), getContentResolver(), 
                                              Uri.parse(smsSenderServiceData.mUri), null, null);

        if(mCount < 0) {
            if(DEBUG) Log.e(TAG, "deleteMessage: failed to delete message : " + smsSenderServiceData.mUri);
        }

        smsSenderServiceData.mMsgId = 0L;
    }

    
    /**
     * Reports the sending state, with the current recipient index, to the chat screen.
     */
    protected void setSeningStatus(SmsSenderServiceData smsSenderServiceData) {     
        //report type 1: sending
        ChattingMessageFragment.Report.sendReport(getApplicationContext(), Uri.parse(smsSenderServiceData.mUri), 
                                1, smsSenderServiceData.mCurrMsgNum);
    }

    
    /**
     * Reports the whole message as sent or failed; the count adds recipients sent in an earlier
     * attempt, e.g. mCurrMsgNum 2 with mSentAlready 1 reports 3.
     */
    protected void setUpdateSMSIcon(SmsSenderServiceData smsSenderServiceData, boolean bSuccess) {
        //report type 2: sent, 3: failed
        if(bSuccess) {
            ChattingMessageFragment.Report.sendReport(getApplicationContext(), Uri.parse(smsSenderServiceData.mUri), 
                                    2, smsSenderServiceData.mCurrMsgNum + smsSenderServiceData.mSentAlready);
        } else {
            ChattingMessageFragment.Report.sendReport(getApplicationContext(), Uri.parse(smsSenderServiceData.mUri), 
                                    3, smsSenderServiceData.mCurrMsgNum + smsSenderServiceData.mSentAlready);
        }

    }

    /**
     * Runs the send loop as a chain of messages on the background looper: LOADMSG prepares the
     * queue head, START sends one recipient and arms the timeout, COMPLETE or FAIL records that
     * recipient and then sends the next or finishes the message, and END stops the service once
     * the queue is empty.
     */
    protected final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                case SmsSendConstants.EVENT_SEND_LOADMSG: {
                    SmsSenderServiceData mSmsSenderServiceData = null;
                    
                    synchronized(mProcessing) {                     
                        // An empty queue posts END; this break inside the synchronized block
                        // leaves the case and releases the lock.
                        if(mProcessingKey.isEmpty() || mProcessing.isEmpty()) {
                            Message messgae = mServiceHandler.obtainMessage();
                            messgae.what = SmsSendConstants.EVENT_SEND_END;
                            mServiceHandler.sendMessage(messgae);
                            break;
                        }

                         // Only reads the head; the entry stays queued until its message finishes
                         // or is dropped.
                         mSmsSenderServiceData = mProcessing.get(mProcessingKey.get(0));
                    }
                    
					if (DEBUG) Log.d(TAG, "EVENT_SEND_LOADMSG process size = " + mProcessing.size());			

                    // A key with no data means the two queues disagree, so the timeout is
                    // cancelled, both queues are cleared and END is posted.
                    if(mSmsSenderServiceData == null) {
                        if(DEBUG) Log.d(TAG, "Load ServceData is Null");
                        
                        mServiceHandler.removeMessages(SmsSendConstants.EVENT_TIME_OUT);
                        synchronized(mProcessing) {
                            mProcessingKey.clear();
                            mProcessing.clear();
                        }
                        
                        Message messgae = mServiceHandler.obtainMessage();
                        messgae.what = SmsSendConstants.EVENT_SEND_END;
                        mServiceHandler.sendMessage(messgae);       
                        break;
                    }                                   

                    Cursor c = getBaseContext().getContentResolver().query(Uri.parse(mSmsSenderServiceData.mUri), 
                                                                  null, null, null, null); 
                    try {
                        // Each drop path below removes the entry from both queues, shows a
                        // send-failed toast and posts LOADMSG for the next entry: an already-sent
                        // row, a row with no address, a missing row, or a runtime error while
                        // reading.
                        if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                            SmsDataHeader mData = new SmsDataHeader(c);
                            
                            // A row that already has the sent type is not sent again.
                            if(mData.getType() != null && mData.getType().intValue() == Sms.MESSAGE_TYPE_SENT) {
                                synchronized(mProcessing) {
                                    if (!mProcessingKey.isEmpty())
                                        mProcessingKey.remove(mSmsSenderServiceData.mUri); 
                                    if (!mProcessing.isEmpty())
                                        mProcessing.remove(mSmsSenderServiceData.mUri); 
                                }
                                
                                showToast(getString(R.string.str_send_failed));
                                Message mMessage = mServiceHandler.obtainMessage();
                                mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                                mServiceHandler.sendMessage(mMessage);      
                                break;
                            }                               
                            
                            mSmsSenderServiceData.mMsgId = mData.getId();
                            mSmsSenderServiceData.mSendTime = mData.getDate();
                            // The sender address goes through StringUtils.replaceInternationalCode
                            // only when FeatureConfig.isLGVendor() holds; an empty result falls
                            // back to the device number.
                            if (FeatureConfig.isLGVendor()) {
                                mSmsSenderServiceData.mFrom = StringUtils.replaceInternationalCode(mData.getSenderAddress());
                            } else {
                                mSmsSenderServiceData.mFrom = mData.getSenderAddress();
                            }
                            
                            if(TextUtils.isEmpty(mSmsSenderServiceData.mFrom)) {
                                mSmsSenderServiceData.mFrom = SystemHelpers.getPhoneNumber(); 
                            }
                            
                            mSmsSenderServiceData.mBody = mData.getBody();
                            
                            if (FeatureConfig.isLGVendor()) {
                                mSmsSenderServiceData.mDestAddress = StringUtils.replaceInternationalCode(mData.getAddress());
                            } else {
                                mSmsSenderServiceData.mDestAddress = mData.getAddress();
                            }
                            
                            if(mSmsSenderServiceData.mDestAddress == null) {
                                synchronized(mProcessing) {
                                    if (!mProcessingKey.isEmpty())
                                        mProcessingKey.remove(mSmsSenderServiceData.mUri); 
                                    if (!mProcessing.isEmpty())
                                        mProcessing.remove(mSmsSenderServiceData.mUri); 
                                }
                                
                                showToast(getString(R.string.str_send_failed));
                                Message mMessage = mServiceHandler.obtainMessage();
                                mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                                mServiceHandler.sendMessage(mMessage);      
                                break;
                            } else {
                                // Recipients are stored as one ";"-separated string; as with the
                                // results, the split is capped at the recipient limit.
                                String[] TempArray = mSmsSenderServiceData.mDestAddress.split(";", MmsConfig.getRecipientLimit());
                                int idx =0;

                                // A positive mSentAlready marks a resend, and mFailedIndex gets
                                // one slot for each recipient not sent yet, e.g. 3 recipients with
                                // 1 already sent gives 2 slots.
                                if(mSmsSenderServiceData.mSentAlready > 0) {
                                    mSmsSenderServiceData.isResend = 1;
                                    mSmsSenderServiceData.mFailedIndex = new String[TempArray.length - mSmsSenderServiceData.mSentAlready];
                                }

                                String sResults = mData.getSendResult();
                                
                                // With no stored results, every recipient counts as still to send.
                                if(TextUtils.isEmpty(sResults)) {
                                    mSmsSenderServiceData.mSentResults = new String[TempArray.length];

                                    for(int n=0; n < TempArray.length; n++) {
                                        mSmsSenderServiceData.mSentResults[n] = "1";
                                    }                               
                                } else {
                                    mSmsSenderServiceData.mSentResults = sResults.split(",", MmsConfig.getRecipientLimit());
                                }
                                
                                List<String> mDestNums = new ArrayList<String>();

                                // Keeps only recipients whose result is "1" and whose text is not
                                // blank. For a resend each kept position is recorded, so mDests[k]
                                // maps back to result index mFailedIndex[k]; e.g. "a;b;c" with
                                // results "0,1,1" gives mDests [b, c] and mFailedIndex ["1", "2"].
                                for (int i=0; i<TempArray.length; i++) {
                                    if (mSmsSenderServiceData.mSentResults[i].equals("1") && TempArray[i].trim().length() >= 1) {
                                        mDestNums.add(TempArray[i]);    
                                        if(mSmsSenderServiceData.isResend > 0) {
                                            mSmsSenderServiceData.mFailedIndex[idx] = String.valueOf(i);
                                            idx++;
                                        } 
                                    }
                                }

                                int count = mDestNums.size(); //-send result를 확인해서 재전송 설정
                                // From here on mDests and mNumberOfMsg cover only this attempt's
                                // recipients, and mCurrMsgNum indexes into them.
                                mSmsSenderServiceData.mDests = new String[count];

                                if(count > 0) {
                                    for (int i=0; i<count; i++) {
                                        mSmsSenderServiceData.mDests[i] = mDestNums.get(i);
                                    }
                                }                           

                                mSmsSenderServiceData.mNumberOfMsg = mSmsSenderServiceData.mDests.length;
                            }           
                        } else {
                            synchronized(mProcessing) {
                                if (!mProcessingKey.isEmpty())
                                    mProcessingKey.remove(mSmsSenderServiceData.mUri); 
                                if (!mProcessing.isEmpty())
                                    mProcessing.remove(mSmsSenderServiceData.mUri); 
                            }
                            
                            showToast(getString(R.string.str_send_failed));
                            Message mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                            mServiceHandler.sendMessage(mMessage);      
                            break;
                        }
                    } catch(RuntimeException e) { 
                        synchronized(mProcessing) {
                        if (!mProcessingKey.isEmpty())
                            mProcessingKey.remove(mSmsSenderServiceData.mUri);
                        if (!mProcessing.isEmpty())
                            mProcessing.remove(mSmsSenderServiceData.mUri);
                        }
                        
                        showToast(getString(R.string.str_send_failed));
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                        mServiceHandler.sendMessage(mMessage);
                        break;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    
                    // Loading succeeded, so the prepared data goes to START for the first
                    // recipient.
                    Message mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = SmsSendConstants.EVENT_SEND_START;
                    mMessage.obj = mSmsSenderServiceData;
                    mServiceHandler.sendMessage(mMessage);
                    break;
                }
                case SmsSendConstants.EVENT_SEND_START:
                {
                    SmsSenderServiceData mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    
                    if(DEBUG) Log.d(TAG, "EVENT_SEND_START");             

                    // Without data there is nothing to send, so both queues are cleared and END is
                    // posted.
                    if(mSmsSenderServiceData == null) {
                        if(DEBUG) Log.d(TAG, "Start ServiceData is Null");
                        
                        mProcessingKey.clear();
                        mProcessing.clear();
                        
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);   
                        break;
                    }

                    try {
                        // isTest selects sendTestSMSMessage, which numbers each body; both paths
                        // use the same result broadcast and timeout.
                        if(mSmsSenderServiceData.isTest == 1) {
                            sendTestSMSMessage(mSmsSenderServiceData);
                        } else {
                            sendLGTMessage(mSmsSenderServiceData);
                        }
                        
                        // The timeout is armed only after the send call returns. COMPLETE, FAIL
                        // and CANCEL remove it; otherwise, after SEND_TIMEOUT, it becomes a FAIL
                        // for this data.
                        Message mMessage = mServiceHandler.obtainMessage(SmsSendConstants.EVENT_TIME_OUT, mSmsSenderServiceData);
                        mServiceHandler.sendMessageDelayed(mMessage, SEND_TIMEOUT);  
                        
                    } catch(Exception e) {   
                        if(DEBUG) Log.e(TAG, "SEND_FAIL Exception e = " + e.toString());

                        mServiceHandler.removeMessages(SmsSendConstants.EVENT_TIME_OUT);
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_FAIL;
                        mMessage.obj = mSmsSenderServiceData;
                        mServiceHandler.sendMessage(mMessage);
                    }
                    break;
                }
                case SmsSendConstants.EVENT_SEND_COMPLETE:
                {                    
                    // The result has arrived, so the pending timeout must not also fail this
                    // recipient.
                    mServiceHandler.removeMessages(SmsSendConstants.EVENT_TIME_OUT);        

                    SmsSenderServiceData mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    
                    if(mSmsSenderServiceData == null) {
                        if(DEBUG) Log.d(TAG, "Complete ServiceData is Null");
                        
                        mProcessingKey.clear();
                        mProcessing.clear();
                        
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);
                        
                        break;
                    }
                    
                    
                    // Each sent recipient gets an outgoing call-log entry with the row's date and
                    // id.
                    MmsCallLogUtil.getInstance(SmsSenderServiceforLGT.this).saveCallLog(mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum], mSmsSenderServiceData.mSendTime.longValue(), "sms", mSmsSenderServiceData.mMsgId.longValue(), CallLog.Calls.OUTGOING_TYPE);

                    // Marks this recipient "0" (sent). A resend maps the index through
                    // mFailedIndex to the original position; otherwise the index is offset by
                    // mSentAlready, e.g. mCurrMsgNum 0 with mSentAlready 2 marks result 2.
                    if(mSmsSenderServiceData.isResend == 1) {
                        int curIndex = Integer.parseInt(mSmsSenderServiceData.mFailedIndex[mSmsSenderServiceData.mCurrMsgNum]);
                        mSmsSenderServiceData.mSentResults[curIndex] = String.valueOf(0);
                    } else {
                        mSmsSenderServiceData.mSentResults[mSmsSenderServiceData.mCurrMsgNum + mSmsSenderServiceData.mSentAlready] = String.valueOf(0);
                    }

                    mSmsSenderServiceData.mCurrMsgNum++;

                    // A cancel for this message is honoured only while recipients remain; after
                    // the last recipient the normal finish runs instead.
                    if(isCancel && mSmsSenderServiceData.mUri.equals(mCancelUri.toString()) && (mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg)){
                        if(DEBUG) Log.d(TAG, "Cancel sending SMS!!!");
                        
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_CANCEL;
                        mMessage.obj = mSmsSenderServiceData;
                        mServiceHandler.sendMessage(mMessage); 
                        
                        break;                              
                    }

                    // With recipients left the next one is sent; otherwise the message is
                    // finished, with isSendFail as counted by FAIL.
                    if (mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_START;
                        mMessage.obj = mSmsSenderServiceData;
                        mServiceHandler.sendMessage(mMessage); 
                    } else {                                
                        if(DEBUG) Log.d(TAG, "EVENT_SEND_COMPLETE");                                    
                        processSendResult(mSmsSenderServiceData, false);
                    }
                    break;
                }
                
                case SmsSendConstants.EVENT_SEND_FAIL:
                {                
                    if(DEBUG) Log.d(TAG, "EVENT_SEND_FAIL");          
                    
                    // The failure settles this recipient, so its timeout is removed.
                    mServiceHandler.removeMessages(SmsSendConstants.EVENT_TIME_OUT);    
                    
                    SmsSenderServiceData mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    
                    if(mSmsSenderServiceData == null) {
                        if(DEBUG) Log.d(TAG, "Fail ServiceData is Null");
                        
                        mProcessingKey.clear();
                        mProcessing.clear();
                        
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);
                        
                        break;
                    }
                    
                    //keep the error code reported for the failure
                    mSmsSenderServiceData.mResultCode = msg.arg1;
                    // isSendFail counts failed recipients; processSendResult treats any nonzero
                    // value as failure and shows that count.
                    mSmsSenderServiceData.isSendFail++;

                    setSeningStatus(mSmsSenderServiceData);

                    // Marks this recipient "1" (still unsent), so a later load of the failed row
                    // picks it again; a resend maps the index through mFailedIndex.
                    if(mSmsSenderServiceData.isResend == 1) {
                        int curIndex = Integer.parseInt(mSmsSenderServiceData.mFailedIndex[mSmsSenderServiceData.mCurrMsgNum]);
                        mSmsSenderServiceData.mSentResults[curIndex] = String.valueOf(1);
                    } else {
                        mSmsSenderServiceData.mSentResults[mSmsSenderServiceData.mCurrMsgNum] = String.valueOf(1);
                    }
                    mSmsSenderServiceData.mCurrMsgNum++;
                    // Same cancel rule as in COMPLETE: act on it only while recipients remain,
                    // otherwise continue or finish.
                    if(isCancel && mSmsSenderServiceData.mUri.equals(mCancelUri.toString()) && (mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg)){
                        if(DEBUG) Log.d(TAG, "Cancel sending SMS!!!");
                        
                        Message mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = SmsSendConstants.EVENT_SEND_CANCEL;
                        mMessage.obj = mSmsSenderServiceData;
                        mServiceHandler.sendMessage(mMessage); 
                    } else {
                        if(mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                            Message mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = SmsSendConstants.EVENT_SEND_START;
                            mMessage.obj = mSmsSenderServiceData;
                            mServiceHandler.sendMessage(mMessage);
                        } else {                    
                            processSendResult(mSmsSenderServiceData, false);
                        }
                    }
                    break;
                }
                
                // Turns a send with no result into a FAIL with the same data; arg1 is left at 0,
                // so the FAIL step records mResultCode 0 for a timeout.
                case SmsSendConstants.EVENT_TIME_OUT:
                {
                    if(DEBUG) Log.d(TAG, "EVENT_TIME_OUT");
                    
                    SmsSenderServiceData mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    
                    Message mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = SmsSendConstants.EVENT_SEND_FAIL;
                    mMessage.obj = mSmsSenderServiceData;
                    mServiceHandler.sendMessage(mMessage); 
                    break;
                }
                
                case SmsSendConstants.EVENT_SEND_CANCEL:
                {
                    if(DEBUG) Log.d(TAG, "EVENT_SEND_CANCEL");            
                
                    mServiceHandler.removeMessages(SmsSendConstants.EVENT_TIME_OUT);        

                    SmsSenderServiceData mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    
                    if(mSmsSenderServiceData == null)  {
                        if(DEBUG) Log.d(TAG, "CANCEL ServiceData is null");
                        
                        mProcessingKey.clear();
                        mProcessing.clear();
                        
                        Message message = mServiceHandler.obtainMessage();
                        message.what = SmsSendConstants.EVENT_SEND_END;
                        mServiceHandler.sendMessage(message);    
                        
                        break;
                    }

                    // A cancel must finish on the failure path, so the row reaches the failed box
                    // with its unsent recipients still "1"; isSendFail is forced to 1 when no
                    // recipient had failed.
                    if(mSmsSenderServiceData.isSendFail==0) {
                        mSmsSenderServiceData.isSendFail=1;
                    }

                    processSendResult(mSmsSenderServiceData,false);
                    break;
                }
                
                case SmsSendConstants.EVENT_SEND_END:
                {
                    if(DEBUG) Log.d(TAG, "EVENT_SEND_END");               
                    
                    // Stops the service only when no message is queued; a request that arrived
                    // meanwhile keeps it running, and the break inside the lock leaves the case.
                    synchronized(mProcessing) {
                        if(!mProcessing.isEmpty()) {
                            break;
                        }
                        mProcessingKey.clear();
                        mProcessing.clear();
                        
                        stopSelf();
                    } 
                    break;
                }

                // Runs after onDestroy. If a message is still queued, its head is finalised from
                // its results: isSendFail becomes the number of "1" entries, e.g. "0,1,1" gives 2,
                // and processSendResult runs with fromDestory true so no further load is posted.
                // The looper quits last, which ends the thread.
                case SmsSendConstants.EVENT_SEND_QUIT:
                {
                    if(DEBUG) Log.d(TAG, "####  EVENT_SEND_QUIT");
                    SmsSenderServiceData mSmsSenderServiceData = null;
                    
                    if(!mProcessingKey.isEmpty() && !mProcessing.isEmpty()) {
                        Log.e(TAG, "#### mProcessingKey is not NULL");
                        int mFailedCnt = 0;
                        mSmsSenderServiceData = mProcessing.get(mProcessingKey.get(0));
                        mServiceHandler.removeMessages(SmsSendConstants.EVENT_TIME_OUT);

                        for(int i=0; i<mSmsSenderServiceData.mSentResults.length; i++) {
                            if(mSmsSenderServiceData.mSentResults[i].equals("1")) { //send queue clear
                                mFailedCnt++;
                            }
                        }

                        mSmsSenderServiceData.isSendFail = mFailedCnt;
                        
                        processSendResult(mSmsSenderServiceData,true);
                        mProcessingKey.clear();
                        mProcessing.clear();                        
                    }

                    mServiceLooper.quit();
                    
                    break;
                }
            }
        }
        
        /**
         * Ends one message: isSendFail 0 moves it to the sent box, any other value to the failed
         * box, each with a toast and an icon report. It then broadcasts the outcome, removes the
         * URI from both queues and, unless called from QUIT, posts the next LOADMSG.
         */
        private void processSendResult(SmsSenderServiceData smsSenderServiceData,boolean fromDestory) {

            if(smsSenderServiceData.isSendFail == 0) {
                showToast(getString(R.string.str_send_ok));
                movetoSentBox(smsSenderServiceData);

                //change SMS icon
                setUpdateSMSIcon(smsSenderServiceData, true);
            } else {
                // A cancelled message reports how many recipients this attempt sent: "0" results
                // minus mSentAlready, e.g. results "0,0,1" with mSentAlready 1 show 1. The cancel
                // flag is cleared here.
                if(isCancel && smsSenderServiceData.mUri.equals(String.valueOf(mCancelUri))) {
                    isCancel = false;
                    int mSentCnt = 0;

                    for (int i=0; i<smsSenderServiceData.mSentResults.length; i++) {
                        if (smsSenderServiceData.mSentResults[i].equals("0")) {
                            mSentCnt++;
                        }
                    }

                    mSentCnt -= smsSenderServiceData.mSentAlready;

                    String display = getString(R.string.str_send_cancel);
                    Formatter formatter = new Formatter();                
                    showToast(formatter.format(display, mSentCnt).toString());
                } else {                    
                    Log.d(TAG, "processSendResult(), mResultCode = " + smsSenderServiceData.mResultCode);
                    // RESULT_ERROR_NO_SERVICE from the last FAIL selects its own text; both
                    // messages show the failure count.
                    if (smsSenderServiceData.mResultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                        showToast(getString(R.string.str_send_failed_with_result, smsSenderServiceData.isSendFail));
                    } else {
                        showToast(getString(R.string.str_send_failed_with_cnt, smsSenderServiceData.isSendFail));
                    }
                } 

                movetoFailedBox(smsSenderServiceData);

                //change SMS icon
                setUpdateSMSIcon(smsSenderServiceData, false);
            }

            Intent mIntent;

            // Other components learn the outcome from one of these two broadcast actions.
            if(smsSenderServiceData.isSendFail == 0) {
                mIntent = new Intent("com.almero.app.mms.MESSAGE_SENDED");
            } else {
                mIntent = new Intent("com.almero.app.mms.MESSAGE_SEND_FAILED");
            }

            getApplicationContext().sendBroadcast(mIntent);

            synchronized(mProcessing) {
                if (!mProcessingKey.isEmpty())
                    mProcessingKey.remove(smsSenderServiceData.mUri);
                if (!mProcessing.isEmpty())
                    mProcessing.remove(smsSenderServiceData.mUri);
            }     
            
            // With messages still queued the next load waits 3000 ms; with none left, LOADMSG runs
            // at once, finds the queue empty and posts END.
            if(fromDestory == false) {
                if(mProcessing.size() > 0) {
                    Message mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                    mServiceHandler.sendMessageDelayed(mMessage, 3000L);                
                } else {
                    Message mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = SmsSendConstants.EVENT_SEND_LOADMSG;
                    mServiceHandler.sendMessage(mMessage);                   
                }
            }
        }
        

        /**
         * Sends the current recipient's text once. The PendingIntent carries the data as a
         * parcelled extra, is one-shot and immutable, and its broadcast reaches
         * mSendResultReceiver. Throws MmsException when there are no recipients or the address is
         * empty, which START turns into a FAIL.
         */
        private void sendLGTMessage(SmsSenderServiceData smsSenderServiceData) throws MmsException {         

            if (smsSenderServiceData.mNumberOfMsg == 0) {
                throw new MmsException("Null message dest.");
            }
            
            // Cycles the request code: 9 steps to 10 and wraps to 0, so codes run 1..9, 0, 1, and
            // so on.
            pending_id++;
            
            if (pending_id == 10)
                pending_id = 0;
            
            Intent retIntent = new Intent("com.almero.app.mms.SMS_SEND_COMPLETE");
            retIntent.putExtra(SmsSendConstants.SMS_SENDER_SERVICE_DATA, smsSenderServiceData);

            PendingIntent sentIntent = PendingIntent.getBroadcast(getBaseContext(),
                    pending_id, retIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            String address = smsSenderServiceData.mDests[smsSenderServiceData.mCurrMsgNum];

			if (TextUtils.isEmpty(address)) {
				throw new MmsException("Null message dest.");
			}

            // The message's sender is stored as the current callback number before the send call.
            SettingEnvPersister.setCurrentEditCallbackNumber(smsSenderServiceData.mFrom);
            smsManager.sendTextMessage(address, null, smsSenderServiceData.mBody, sentIntent, null);
			setSeningStatus(smsSenderServiceData);
        }
        

        /**
         * Same as sendLGTMessage, but the body gets "_" and the 1-based recipient number appended,
         * e.g. body "hi" to the second recipient is sent as "hi_2".
         */
        private void sendTestSMSMessage(SmsSenderServiceData smsSenderServiceData) throws MmsException {         

            if (smsSenderServiceData.mNumberOfMsg== 0) {
                throw new MmsException("Null message body or dest.");
            }
            
            pending_id++;
            
            if (pending_id == 10)
                pending_id = 0;
            
            Intent retIntent = new Intent("com.almero.app.mms.SMS_SEND_COMPLETE");
            retIntent.putExtra(SmsSendConstants.SMS_SENDER_SERVICE_DATA, smsSenderServiceData);
            
            PendingIntent sentIntent = PendingIntent.getBroadcast(getBaseContext(),
                                                                    pending_id, retIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            String address = smsSenderServiceData.mDests[smsSenderServiceData.mCurrMsgNum];

            if (TextUtils.isEmpty(address)){
                throw new MmsException("Null message dest.");
            }

            StringBuffer BodyStr = new StringBuffer();
            BodyStr.append(smsSenderServiceData.mBody);
            BodyStr.append("_");
            BodyStr.append(smsSenderServiceData.mCurrMsgNum + 1);

            SettingEnvPersister.setCurrentEditCallbackNumber(smsSenderServiceData.mFrom);
            smsManager.sendTextMessage(address, null, BodyStr.toString(), sentIntent, null);
            setSeningStatus(smsSenderServiceData);
        }
    }

    /**
     * Send state for one message, kept in the queue and parcelled into each result PendingIntent.
     * mSentResults holds one flag per original recipient, "1" for unsent and "0" for sent, while
     * mDests, mNumberOfMsg and mCurrMsgNum describe only this attempt's recipients.
     */
    public static class SmsSenderServiceData implements Parcelable
    {
        String mUri =null;
        Long mMsgId = null;
        Long mSendTime = null;
        String mFrom = null;
        String[] mDests =null;
        String mDestAddress =null;
        String mBody = null;
        String[] mSentResults = null;
        int mNumberOfMsg = 0;
        int mCurrMsgNum=0;
        int isSendFail = 0;
        int isReserve = 0;
        int isTest = 0;

        /**
         * mSentAlready, isResend and mFailedIndex tie this attempt back to the full recipient list
         * when some recipients were sent earlier.
         */
        int mSentAlready = 0;
        int isResend = 0;
        String[] mFailedIndex = null;
        
        /**
         * Error code from the most recent FAIL; 0 after a timeout.
         */
        int mResultCode=0;
        
        SmsSenderServiceData(){
            
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; a new field must go in
         * at the same place in both methods.
         */
        public static final Parcelable.Creator<SmsSenderServiceData> CREATOR = new Parcelable.Creator<SmsSenderServiceData>() {

            @Override
            public SmsSenderServiceData createFromParcel(Parcel source) {
                SmsSenderServiceData mSmsSenderServiceData = new SmsSenderServiceData();
                mSmsSenderServiceData.mUri = source.readString();
                mSmsSenderServiceData.mMsgId = source.readLong();
                mSmsSenderServiceData.mSendTime = source.readLong();
                mSmsSenderServiceData.mFrom = source.readString();
                mSmsSenderServiceData.mDests = source.readStringArray();
                mSmsSenderServiceData.mDestAddress = source.readString();
                mSmsSenderServiceData.mBody = source.readString();
                mSmsSenderServiceData.mSentResults = source.readStringArray();
                mSmsSenderServiceData.mNumberOfMsg = source.readInt();
                mSmsSenderServiceData.mCurrMsgNum = source.readInt();
                mSmsSenderServiceData.isSendFail = source.readInt();
                mSmsSenderServiceData.isReserve = source.readInt();
                mSmsSenderServiceData.isTest = source.readInt();
                mSmsSenderServiceData.mSentAlready = source.readInt();
                mSmsSenderServiceData.isResend = source.readInt();
                mSmsSenderServiceData.mFailedIndex = source.readStringArray();
                mSmsSenderServiceData.mResultCode= source.readInt();
                return mSmsSenderServiceData;
            }

            @Override
            public SmsSenderServiceData[] newArray(int size) {
                return new SmsSenderServiceData[size];
            }
        };

        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes seventeen values; mMsgId and mSendTime are written as primitive longs, so
            // both must be set, as LOADMSG does, before the data is parcelled.
            dest.writeString(mUri);
            dest.writeLong(mMsgId);
            dest.writeLong(mSendTime);
            dest.writeString(mFrom);
            dest.writeStringArray(mDests);
            dest.writeString(mDestAddress);
            dest.writeString(mBody);
            dest.writeStringArray(mSentResults);
            dest.writeInt(mNumberOfMsg);
            dest.writeInt(mCurrMsgNum);
            dest.writeInt(isSendFail);
            dest.writeInt(isReserve);
            dest.writeInt(isTest);
            dest.writeInt(mSentAlready);
            dest.writeInt(isResend);            
            dest.writeStringArray(mFailedIndex);            
            dest.writeInt(mResultCode);
        }
    }

    /**
     * Toasts go through mToastHandler because callers run on the background send thread.
     */
    private void showToast(String str) {
        mToastHandler.sendMessage( mToastHandler.obtainMessage(SmsSendConstants.TOAST_MSG_SHORT_SHOW, str));
    }

    
    private void showLongToast(String str) {
        mToastHandler.sendMessage( mToastHandler.obtainMessage(SmsSendConstants.TOAST_MSG_LONG_SHOW, str));
    }

    
    /**
     * Built with the no-argument Handler constructor during field initialisation, so it runs on
     * the looper of the thread that constructs the service and shows the string in msg.obj there.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case SmsSendConstants.TOAST_MSG_SHORT_SHOW :
                {
					String str = (String) msg.obj;
					Toast.makeText(SmsSenderServiceforLGT.this, str, Toast.LENGTH_SHORT).show();
					break;
                }            

                case SmsSendConstants.TOAST_MSG_LONG_SHOW :
                {
					String str = (String) msg.obj;
					Toast.makeText(SmsSenderServiceforLGT.this, str, Toast.LENGTH_LONG).show();
					break;
                }            
            }
        }
    };
}
