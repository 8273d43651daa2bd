/*
 * Queues outgoing SMS messages and sends each one to its recipients one at a time on a background
 * handler thread. onStartCommand either records a cancel request or builds a SmsSenderServiceData:
 * a new message is first saved to the outbox, while a reserved message reads its stored
 * per-recipient results. The data then goes into the static mProcessingKey/mProcessing queue, and
 * only the first entry into an empty queue posts EVENT_SEND_LOADMSG. ServiceHandler loads the head
 * entry from the provider and sends to mDests[mCurrMsgNum] with a one-shot PendingIntent whose
 * broadcast reaches mSendResultReceiver, which is given the same handler. It advances per
 * recipient until processSendResult files the row as sent or failed, dequeues it and loads the
 * next entry. A 60-second EVENT_TIME_OUT turns a missing result into a failure, and an empty queue
 * ends in stopSelf.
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
import android.telephony.SmsManagerEx;
import android.text.TextUtils;

import com.android.internal.telephony.gsm.SkySvcMgr;
import com.google.android.mms.MmsException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.ui.ChattingMessageFragment;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MmsCallLogUtil;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle entry points only create the handler thread and feed the queue; every send step and
 * every queue change that follows runs inside ServiceHandler.
 */
public class SmsSenderService extends Service {
    private static final String TAG = "SmsSenderService";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * Values of mOption as read from SmsDataHeader.getSendReadConfirm; sendKTMessage uses them to
     * choose a prefix written in front of the destination number when FeatureConfig.isTarget() is
     * true. Any other value adds no prefix.
     */
    private static final int SMS_RECEIVE_CONFIRM_ONLY = 1;
    private static final int SMS_READ_CONFIRM_ONLY = 2;
    private static final int SMS_ALL_CONFIRM = 3;


    /**
     * Milliseconds to wait for a sent result for one recipient before EVENT_TIME_OUT fails the
     * whole message; processSendResult also uses SEND_TIMEOUT/20 = 3000 ms as the pause between
     * queued messages.
     */
    private static final int SEND_TIMEOUT = 60000;

    /**
     * Arrival order of queued message URIs; index 0 is always the message being loaded or sent. It
     * is static, so it outlives a single service instance, and every add or remove is paired with
     * mProcessing inside synchronized(mProcessing).
     */
    private final static ArrayList<String> mProcessingKey = new ArrayList<String>();
    /**
     * URI-to-state map for the same queue; EVENT_SEND_LOADMSG and EVENT_SEND_END treat the queue
     * as finished when either this map or mProcessingKey is empty, so the two must be kept in
     * step.
     */
    private final static HashMap<String, SmsSenderServiceData> mProcessing = new HashMap<String, SmsSenderServiceData>();

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * Default SmsManager obtained in onCreate; all three send methods pass it, either directly or
     * to SmsManagerEx.
     */
    private SmsManager smsManager ;

    /**
     * The action must match the one on retIntent in the send methods, otherwise sent results never
     * reach mSendResultReceiver.
     */
    private final IntentFilter mSendResultReceiverFilter = new IntentFilter("com.almero.app.mms.SMS_SEND_COMPLETE");
    private final SmsSendResultReceiver mSendResultReceiver = new SmsSendResultReceiver();

    /**
     * Set from the cancel intent's data; compared as a string against SmsSenderServiceData.mUri,
     * so the cancel only affects the message whose stored URI string is identical.
     */
    Uri mCancelUri = null;


    /**
     * Written in onStartCommand and read on the handler thread; it is cleared only when
     * processSendResult reports the canceled message as failed.
     */
    boolean isCancel = false;
    /**
     * Used only on the isKTVendor path: once a cancel is seen, this lets exactly one more
     * recipient be sent (with 1 passed as the last SmsManagerEx argument) before EVENT_SEND_CANCEL
     * is posted.
     */
    boolean isCancel_SendLast = false;

    public static class SmsSenderServiceData implements Parcelable{
        /**
         * Content URI string of the stored SMS row; it is the queue key and the row that loading,
         * filing and status reports act on.
         */
        String mUri = null;
        Long mMsgId = null;
        Long mSendTime = null;
        String mFrom = null;
        /**
         * Recipients still to send, compacted from the row's address list so that only pending,
         * non-blank addresses remain.
         */
        String mDests[] = null;
        /**
         * Raw ';'-separated address list read from the row in EVENT_SEND_LOADMSG.
         */
        String mDestAddress = null;
        String mBody = null;
        /**
         * One of SMS_RECEIVE_CONFIRM_ONLY, SMS_READ_CONFIRM_ONLY or SMS_ALL_CONFIRM, or another
         * value that selects no prefix.
         */
        int mOption  = 0;
        /**
         * Per-address status strings that are saved back to the row: "1" means still to send, and
         * EVENT_SEND_COMPLETE writes "0" once a recipient is done.
         */
        String mSentResults[] = null;

        /**
         * Length of mDests; sending stops when mCurrMsgNum reaches it, and a value of 0 makes
         * every send method throw.
         */
        int mNumberOfMsg = 0;
        /**
         * Index into mDests of the recipient in flight; mCurrMsgNum + mSentAlready is the index
         * used for mSentResults and for status reports.
         */
        int mCurrMsgNum = 0;
        int isSendFail = 0;
        int isReserve = 0;
        int isTest = 0;
        /**
         * Offset taken from the start intent (default 0) and added to mCurrMsgNum when indexing
         * mSentResults and in sendReport. With mSentAlready 2 and mCurrMsgNum 0, the result
         * written is mSentResults[2].
         */
        int mSentAlready = 0;
        /**
         * Set to 1 while a send is outstanding and reset in processSendResult; EVENT_SEND_QUIT
         * uses it to decide how to report the head entry.
         */
        int bCheckSending = 0;
        SmsSenderServiceData(){}


        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * Reads fields in exactly the order writeToParcel writes them; adding a field means
         * changing both methods in the same position.
         */
        public static final Parcelable.Creator<SmsSenderServiceData> CREATOR
        = new Parcelable.Creator<SmsSenderServiceData>() {
            public SmsSenderServiceData createFromParcel(Parcel in) {
                SmsSenderServiceData mSmsSenderServiceData = new SmsSenderServiceData();
                mSmsSenderServiceData.mUri = in.readString();
                mSmsSenderServiceData.mMsgId = in.readLong();
                mSmsSenderServiceData.mSendTime = in.readLong();
                mSmsSenderServiceData.mFrom = in.readString();
                mSmsSenderServiceData.mDests = in.createStringArray();
                mSmsSenderServiceData.mDestAddress = in.readString();
                mSmsSenderServiceData.mBody = in.readString();
                mSmsSenderServiceData.mOption = in.readInt();
                mSmsSenderServiceData.mSentResults = in.createStringArray();
                mSmsSenderServiceData.mNumberOfMsg = in.readInt();
                mSmsSenderServiceData.mCurrMsgNum = in.readInt();
                mSmsSenderServiceData.isSendFail = in.readInt();
                mSmsSenderServiceData.isReserve = in.readInt();
                mSmsSenderServiceData.isTest = in.readInt();
                mSmsSenderServiceData.mSentAlready = in.readInt();
                mSmsSenderServiceData.bCheckSending = in.readInt();

                return mSmsSenderServiceData;
            }
            public SmsSenderServiceData[] newArray(int size) {
                return new SmsSenderServiceData[size];
            }
        };
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mUri);
            dest.writeLong(mMsgId);
            dest.writeLong(mSendTime);
            dest.writeString(mFrom);
            dest.writeStringArray(mDests);
            dest.writeString(mDestAddress);
            dest.writeString(mBody);
            dest.writeInt(mOption);
            dest.writeStringArray(mSentResults);
            dest.writeInt(mNumberOfMsg);
            dest.writeInt(mCurrMsgNum);
            dest.writeInt(isSendFail);
            dest.writeInt(isReserve);
            dest.writeInt(isTest);
            dest.writeInt(mSentAlready);
            dest.writeInt(bCheckSending);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Handing the receiver this handler lets sent results be processed on the same thread as
        // the send steps, so the queue state is touched from one thread.
        mSendResultReceiver.setHandler(mServiceHandler);
        // Not exported, so outside apps cannot send it the completion action; the broadcasts fired
        // by this app's own PendingIntents still arrive.
        registerReceiver(mSendResultReceiver, mSendResultReceiverFilter, Context.RECEIVER_NOT_EXPORTED);

        smsManager = SmsManager.getDefault();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent carries nothing to send; the service stops itself right away.
        if (intent == null) {
            stopSelf();
            if(DEBUG)Log.e(TAG,"onStartCommand - intent is NULL");
            return Service.START_NOT_STICKY;
        }

        // A cancel only records the URI and raises isCancel; it takes effect the next time
        // EVENT_SEND_COMPLETE sees that URI with recipients remaining, or when processSendResult
        // files that URI as failed.
        if ("com.almero.app.mms.SMS_CANCEL_SEND_ACTION".equals(intent.getAction())) {
            mCancelUri = intent.getData();
            isCancel = true;
            if (DEBUG) Log.d(TAG, "SMS_SEND_CANCEL - mCancelUri :" + mCancelUri);
        } else {
            SmsSenderServiceData mSmsSenderServiceData = new SmsSenderServiceData();
            // Booleans are stored as 0/1 ints so they go through Parcel.writeInt.
            mSmsSenderServiceData.isReserve = intent.getBooleanExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, false) ? 1 : 0;
            mSmsSenderServiceData.isTest = intent.getBooleanExtra(SmsSendConstants.SMS_SEND_EXTRA_TEST, false) ? 1 : 0;
            mSmsSenderServiceData.mSentAlready = intent.getIntExtra(SmsSendConstants.SMS_SEND_EXTRA_SENT_ALREADY, 0);
            // A data URI means the message row already exists, so loadMessage skips the outbox
            // insert and loadReserveMessage queries that row.
            if(intent.getData() != null) {
                mSmsSenderServiceData.mUri = intent.getData().toString();
            }

            boolean bStartSend = false;

            // Reserved messages must already have a stored send result; ordinary ones may be
            // inserted first.
            if (mSmsSenderServiceData.isReserve == 1) {
                bStartSend = loadReserveMessage(intent, mSmsSenderServiceData);

                if (bStartSend == false) {
                    if (DEBUG) Log.e(TAG, "Fail to load Reserve SMS");
                }
            } else {
                bStartSend = loadMessage(intent, mSmsSenderServiceData);

                if (bStartSend == false) {
                    if (DEBUG) Log.e(TAG, "Fail to load SMS");
                }
            }


        }
        return Service.START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
       // The receiver is unregistered first, so no late sent result arrives after the quit.
       // EVENT_SEND_QUIT runs after any messages already queued ahead of it, then stops the
       // looper.
       unregisterReceiver(mSendResultReceiver);

       mServiceHandler.sendEmptyMessage(ServiceHandler.EVENT_SEND_QUIT);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false when the network is unavailable. On an isKTVendor and isKTModel device, it
     * also returns false when SkySvcMgr reports the call is not OK and gives a cause. A cause is
     * shown as a toast even when the call is OK, and a not-OK result without a cause does not
     * block the send.
     */
    private boolean isCheckSending(){
        boolean bStartSend = true;

        if( !SystemHelpers.isNetworkAvailable()) {
            showToast(getString(R.string.tstoast_airplain));
            bStartSend = false;
        }

         if(FeatureConfig.isKTVendor() && FeatureConfig.isKTModel()) {
            SkySvcMgr mSkySvcMgr = new SkySvcMgr();
            SkySvcMgr.CallOkInfo info = mSkySvcMgr.isCallOK(SkySvcMgr.EnumCallType.SMS);
            String mRejectCauseInfo = null;

            if (info.isCallOk == true && info.cause != null ) {
                mRejectCauseInfo = info.cause;
                showToast(mRejectCauseInfo);

            } else if (info.isCallOk == false && info.cause != null ) {
                mRejectCauseInfo = info.cause;
                showToast(mRejectCauseInfo);
                bStartSend = false;
            }
        }

        return bStartSend;

    }

    /**
     * Inserts the message into the outbox when it has no URI yet, then enqueues it. Only an empty
     * queue gets a new EVENT_SEND_LOADMSG, because a busy queue is continued by processSendResult.
     * Returns false only when the outbox insert yields no URI.
     */
    private boolean loadMessage(Intent intent, SmsSenderServiceData mSmsSenderServiceData) {

        boolean bResult = true;

        if (mSmsSenderServiceData.mUri == null) {
            Uri uri = savetoOutBox(intent, mSmsSenderServiceData);

            mSmsSenderServiceData.mUri = (uri != null) ? uri.toString() : null;

            if (mSmsSenderServiceData.mUri == null) {
                return false;
            }

        }

        Message mMessage = null;

        // The empty check and the insert share one lock, so two starts cannot both see an empty
        // queue and post two load events.
        synchronized (mProcessing) {
            if (mProcessing.isEmpty()) {
                mMessage = mServiceHandler.obtainMessage();
                mMessage.what = ServiceHandler.EVENT_SEND_LOADMSG;

            }
            mProcessingKey.add(mSmsSenderServiceData.mUri);
            mProcessing.put(mSmsSenderServiceData.mUri, mSmsSenderServiceData);
        }


        // Posted outside the lock; the handler takes the same lock when it reads the head.
        if (mMessage != null) mServiceHandler.sendMessage(mMessage);


        return bResult;
    }

    /**
     * Enqueues a stored reserved message when its row has a send-result string, split on ',' up to
     * MmsConfig.getRecipientLimit() entries. EVENT_SEND_LOADMSG reads the row again and replaces
     * mSentResults, so this split mainly acts as the check that decides whether to enqueue.
     */
    private boolean loadReserveMessage(Intent intent, SmsSenderServiceData mSmsSenderServiceData) {
        boolean bResult = false;

        Cursor c = getContentResolver().query(Uri.parse(mSmsSenderServiceData.mUri), null, null, null, null);

        try {

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    SmsDataHeader mData;
                    mData = new SmsDataHeader(c);
                    if (mData.getSendResult() != null) {
                        mSmsSenderServiceData.mSentResults = mData.getSendResult().split(",", MmsConfig.getRecipientLimit());

                    } else {
                        // Returning here still runs the finally block, so the cursor is closed.
                        return false;
                    }
                    Message mMessage = null;
                    synchronized (mProcessing) {
                        if (mProcessing.isEmpty()) {
                            mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = ServiceHandler.EVENT_SEND_LOADMSG;

                        }
                        mProcessingKey.add(mSmsSenderServiceData.mUri);
                        mProcessing.put(mSmsSenderServiceData.mUri, mSmsSenderServiceData);
                    }
                    // Set before sendMessage, so the result is true once the entry is queued, even
                    // if posting fails later.
                    bResult = true;

                    if (mMessage != null) mServiceHandler.sendMessage(mMessage);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return bResult;
    }
    /**
     * Builds the outbox row from the intent extras. Each non-blank destination keeps only its text
     * before the first space, so "5551234 home" becomes "5551234", and is marked "1". Null or
     * blank entries stay null in both arrays. The sender defaults to
     * SystemHelpers.getPhoneNumber(). On success, MessageRecycler runs on a separate thread so the
     * service thread is not held up.
     */
    protected Uri savetoOutBox(Intent intent, SmsSenderServiceData mSmsSenderServiceData) {
        Uri uri = null;
        mSmsSenderServiceData.mDests = intent.getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS);
        mSmsSenderServiceData.mSentResults = new String[mSmsSenderServiceData.mDests.length];
        String[] mAdddress = new String[mSmsSenderServiceData.mDests.length];
        for (int i = 0; i < mSmsSenderServiceData.mDests.length; i++ ) {
            if (mSmsSenderServiceData.mDests[i] == null) continue;
            if (mSmsSenderServiceData.mDests[i].trim().length() < 1) continue;
            mAdddress[i] = mSmsSenderServiceData.mDests[i].split(" ", 2)[0];
            mSmsSenderServiceData.mSentResults[i] = "1";
        }

        String fromStr = intent.getStringExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM);
        if (TextUtils.isEmpty(fromStr)) {
            fromStr = SystemHelpers.getPhoneNumber();
        }

        try {

                // The two 0L arguments are passed as literal values; the stored row is what
                // EVENT_SEND_LOADMSG later reads back for id, date, body and addresses.
                uri = SmsPersister.insert(getApplicationContext(), Sms.MESSAGE_TYPE_OUTBOX,
                                        fromStr,
                                        mAdddress,
                                        mSmsSenderServiceData.mSentResults,
                                        intent.getStringExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY),
                                        0L,
                                        0L);

        } catch (Exception e) {
            if (e!=null) Log.e(TAG, e.getMessage());
        }

        // A null URI makes loadMessage return false, so nothing is queued for this start.
        if (uri == null) {
            if(DEBUG) Log.e(TAG, "can't savet to OutBox, uri is null!!!");
            showToast(getString(R.string.str_send_failed));
        } else {
            final Uri  mRecyclerUri = uri;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageRecycler.startRecycler(SmsSenderService.this, mRecyclerUri);
                }
            }).start();
        }
        return uri;
    }


    /**
     * Changes the row's type and extra box type to sent and stores the current mSentResults. The
     * cloud change broadcast is sent only when the update touched at least one row.
     */
    protected void movetoSentBox(SmsSenderServiceData mSmsSenderServiceData) {

        SmsDataHeader mData = new SmsDataHeader();
        mData.setType(Sms.MESSAGE_TYPE_SENT);
        mData.setExtraBoxType(Sms.MESSAGE_TYPE_SENT);
        mData.setSendResult(mSmsSenderServiceData.mSentResults);

        Uri mUri = Uri.parse(mSmsSenderServiceData.mUri);


        int count = SmsPersister.update(getBaseContext(), mUri, null, null, mData);
        if (count > 0) {
            SmsPersister.smsDBChangedBroadCastForCloud(getBaseContext(), mUri);
        }

    }

    /**
     * Same update as movetoSentBox but to the failed type; recipients already marked "0" keep that
     * value in the stored results, and no change broadcast is sent.
     */
    protected void movetoFailedBox(SmsSenderServiceData mSmsSenderServiceData) {

        SmsDataHeader mData = new SmsDataHeader();
        mData.setType(Sms.MESSAGE_TYPE_FAILED);
        mData.setExtraBoxType(Sms.MESSAGE_TYPE_FAILED);
        mData.setSendResult(mSmsSenderServiceData.mSentResults);
        Uri mUri = Uri.parse(mSmsSenderServiceData.mUri);

        SmsPersister.update(getBaseContext(), mUri, null, null, mData);

    }

    /**
     * Deletes the row at mUri and sets mMsgId to 0; a negative count is only logged.
     */
    protected void deleteMessage(SmsSenderServiceData mSmsSenderServiceData) {
        Uri mUri = Uri.parse(mSmsSenderServiceData.mUri);

        int count = SqliteWrapper.delete(getBaseContext(), getContentResolver(),
                                        mUri, null, null);

        if (count < 0) {
            if (DEBUG) Log.e(TAG, "deleteMessage: failed to delete message : " + mSmsSenderServiceData.mUri);
        }
        mSmsSenderServiceData.mMsgId = (long) 0;
    }

    /**
     * Reports state 1 for the recipient in flight, using mCurrMsgNum + mSentAlready as the
     * recipient index.
     */
    protected void setSeningStatus(SmsSenderServiceData mSmsSenderServiceData) {
        // 1: sending
        ChattingMessageFragment.Report.sendReport(getApplicationContext(), Uri.parse(mSmsSenderServiceData.mUri), 1, mSmsSenderServiceData.mCurrMsgNum+mSmsSenderServiceData.mSentAlready);
    }
    /**
     * Reports the final state of the message at the same index that setSeningStatus uses.
     */
    protected void setUpdateSMSIcon(SmsSenderServiceData mSmsSenderServiceData, boolean bSuccess) {
        // 2: sending succeeded, 3: sending failed
        if (bSuccess == true) {
            ChattingMessageFragment.Report.sendReport(getApplicationContext(), Uri.parse(mSmsSenderServiceData.mUri), 2, mSmsSenderServiceData.mCurrMsgNum+mSmsSenderServiceData.mSentAlready);
        } else {
            ChattingMessageFragment.Report.sendReport(getApplicationContext(), Uri.parse(mSmsSenderServiceData.mUri), 3, mSmsSenderServiceData.mCurrMsgNum+mSmsSenderServiceData.mSentAlready);

        }
    }

    /**
     * Runs on the HandlerThread from onCreate. LOADMSG reads the head row, START sends one
     * recipient, COMPLETE advances or finishes, FAIL/CANCEL/TIME_OUT end the message as failed,
     * END stops the service, and QUIT closes everything down.
     */
    protected final class ServiceHandler extends Handler {

        private static final int EVENT_SEND_LOADMSG = 1;
        private static final int EVENT_SEND_START = 2;
        private static final int EVENT_SEND_COMPLETE = 3;
        private static final int EVENT_SEND_FAIL = 4;
        private static final int EVENT_SEND_CANCEL = 5;
        private static final int EVENT_SEND_END = 6;
        private static final int EVENT_SEND_QUIT = 7;
        private static final int EVENT_TIME_OUT = 8;


        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Final step for one message. It clears bCheckSending, shows a toast, moves the row to the
         * sent or failed box, updates the icon and broadcasts the outcome, then removes the entry
         * from the queue and posts the next load.
         */
        private void processSendResult(SmsSenderServiceData mSmsSenderServiceData) {

            mSmsSenderServiceData.bCheckSending = 0;
            if (mSmsSenderServiceData.isSendFail == 0) {
                showToast(getString(R.string.str_send_ok));
                movetoSentBox(mSmsSenderServiceData);
                setUpdateSMSIcon(mSmsSenderServiceData, true);
            } else {
                // A canceled message is reported with the count of recipients already done; for
                // example, a cancel after 2 of 5 recipients formats the cancel string with 2.
                // isCancel is cleared so later failures show the normal failed toast.
                if (isCancel == true && mSmsSenderServiceData.mUri.equals(mCancelUri.toString())) {
                    isCancel = false;
                    String str_send_cancel = getString(R.string.str_send_cancel);
                    Formatter formatter = new Formatter();
                    showToast(formatter.format(str_send_cancel, mSmsSenderServiceData.mCurrMsgNum).toString());
                } else {
                    showToast(getString(R.string.str_send_failed));
                }
                movetoFailedBox(mSmsSenderServiceData);
                setUpdateSMSIcon(mSmsSenderServiceData, false);
            }
            Intent mIntent = null;
            if (mSmsSenderServiceData.isSendFail == 0) {
                mIntent = new Intent("com.almero.app.mms.MESSAGE_SENDED");
            } else {
                mIntent = new Intent("com.almero.app.mms.MESSAGE_SEND_FAILED");
            }
            SmsSenderService.this.getApplicationContext().sendBroadcast(mIntent);

            // Removal happens under the queue lock, since onStartCommand may be enqueueing on
            // another thread at the same time.
            synchronized (mProcessing) {
                if (!mProcessingKey.isEmpty()) mProcessingKey.remove(mSmsSenderServiceData.mUri);
                if (!mProcessing.isEmpty()) mProcessing.remove(mSmsSenderServiceData.mUri);
            }


           // With entries left, the next load waits 3000 ms (SEND_TIMEOUT/20). With none left, it
           // runs at once so EVENT_SEND_END can stop the service.
           if(mProcessing.size() > 0) {
               // Wait a little before sending the next queued message
               Message mMessage = mServiceHandler.obtainMessage();
               mMessage.what = EVENT_SEND_LOADMSG;
               mServiceHandler.sendMessageDelayed(mMessage, SEND_TIMEOUT/20);
           } else {
               Message mMessage = mServiceHandler.obtainMessage();
               mMessage.what = EVENT_SEND_LOADMSG;
               mServiceHandler.sendMessage(mMessage);
           }

        }

        @Override
        public void handleMessage(Message msg) {
            SmsSenderServiceData mSmsSenderServiceData;
            Message mMessage;
            switch(msg.what) {

                // Reads the head entry without removing it; it stays queued until
                // processSendResult or one of the drop paths below removes it.
                case EVENT_SEND_LOADMSG:
                    synchronized(mProcessing) {
                        // An empty queue ends the chain; EVENT_SEND_END checks the queue again
                        // before stopping.
                        if (mProcessingKey.isEmpty() || mProcessing.isEmpty()) {
                            Message mMessage_End = mServiceHandler.obtainMessage();
                            mMessage_End.what = EVENT_SEND_END;
                            mServiceHandler.sendMessage(mMessage_End);
                            return;
                        } else {
                            mSmsSenderServiceData = mProcessing.get(mProcessingKey.get(0));
                        }

                    }

                    if (DEBUG) Log.d(TAG, "EVENT_SEND_LOADMSG process size = " + mProcessing.size());
                    Cursor c = null;


                    // A null entry clears the whole queue, since the keys can no longer be
                    // trusted.
                    if (mSmsSenderServiceData == null) {
                        if(DEBUG)Log.d(TAG, "Load ServceData is Null");

                        mProcessingKey.clear();
                        mProcessing.clear();

                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);
                        return;
                    } else {
                        c = SmsSenderService.this.getBaseContext().getContentResolver().query(Uri.parse(mSmsSenderServiceData.mUri), null, null, null, null);

                    }

                    try{
                        // A row that no longer exists is dropped with a failed toast, and the next
                        // entry is loaded.
                        if (c == null || c.getCount() <= 0 || !c.moveToFirst()) {

                            synchronized(mProcessing) {
                                if (!mProcessingKey.isEmpty()) mProcessingKey.remove(mSmsSenderServiceData.mUri);
                                if (!mProcessing.isEmpty()) mProcessing.remove(mSmsSenderServiceData.mUri);
                            }
                            showToast(getString(R.string.str_send_failed));
                            mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = ServiceHandler.EVENT_SEND_LOADMSG;
                            mServiceHandler.sendMessage(mMessage);
                            return;
                        } else {
                            SmsDataHeader mData = new SmsDataHeader(c);
                            // Already in the sent box
                            if (mData.getType() != null && mData.getType() == Sms.MESSAGE_TYPE_SENT) {
                                synchronized(mProcessing) {
                                    if (!mProcessingKey.isEmpty()) mProcessingKey.remove(mSmsSenderServiceData.mUri);
                                    if (!mProcessing.isEmpty()) mProcessing.remove(mSmsSenderServiceData.mUri);
                                }
                                showToast(getString(R.string.str_send_failed));
                                mMessage = mServiceHandler.obtainMessage();
                                mMessage.what = ServiceHandler.EVENT_SEND_LOADMSG;
                                mServiceHandler.sendMessage(mMessage);
                                return;
                            }
                            // Id and date are copied from the row so that writeToParcel and the
                            // call log entry have values.
                            mSmsSenderServiceData.mMsgId = mData.getId();


                            mSmsSenderServiceData.mSendTime = mData.getDate();

                              mSmsSenderServiceData.mFrom = mData.getSenderAddress();
                              if (TextUtils.isEmpty(mSmsSenderServiceData.mFrom)) {
                                  mSmsSenderServiceData.mFrom = SystemHelpers.getPhoneNumber();
                              }

                            mSmsSenderServiceData.mBody = mData.getBody();
                            mSmsSenderServiceData.mOption = mData.getSendReadConfirm();

                            // A missing address list is handled like a missing row: the entry is
                            // dropped and the next one is loaded.
                            mSmsSenderServiceData.mDestAddress = mData.getAddress();

                             if (mSmsSenderServiceData.mDestAddress == null) {
                                 synchronized(mProcessing) {
                                     if (!mProcessingKey.isEmpty()) mProcessingKey.remove(mSmsSenderServiceData.mUri);
                                     if (!mProcessing.isEmpty()) mProcessing.remove(mSmsSenderServiceData.mUri);
                                 }
                                showToast(getString(R.string.str_send_failed));
                                mMessage = mServiceHandler.obtainMessage();
                                mMessage.what = ServiceHandler.EVENT_SEND_LOADMSG;
                                mServiceHandler.sendMessage(mMessage);
                                return;
                            }
                             // Recipients still to send are those whose result is "1" and whose
                             // address is not blank. Example: addresses "111;222;333" with results
                             // "0,1,1" give mDests ["222","333"] and mNumberOfMsg 2. With no
                             // stored results, every address counts as pending. A results array
                             // shorter than the address list throws, and the catch below drops the
                             // message.
                             String  mAddress[] = mSmsSenderServiceData.mDestAddress.split(";", MmsConfig.getRecipientLimit());
                             String mSendResult = mData.getSendResult();
                             if(TextUtils.isEmpty(mSendResult)){
                                 mSmsSenderServiceData.mSentResults = new String[mAddress.length];
                                 for (int n = 0; n < mAddress.length; n++) mSmsSenderServiceData.mSentResults[n] = "1";

                             } else {
                                 mSmsSenderServiceData.mSentResults = mSendResult.split(",", MmsConfig.getRecipientLimit());
                             }

                            List<String> dests = new ArrayList<String>();
                            for (int i = 0; i < mAddress.length; i++) {
                                // mDests is compacted, but mSentResults keeps one slot per address
                                // and is indexed by mCurrMsgNum + mSentAlready. The skipped "0"
                                // entries line up only when they come first and their count equals
                                // mSentAlready.
                                if (mSmsSenderServiceData.mSentResults[i].equals("1")) {
                                    if (mAddress[i].trim().length() < 1) continue;
                                    dests.add(mAddress[i]);
                                }
                            }

                            int size = dests.size();
                            mSmsSenderServiceData.mDests = new String[size];

                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    mSmsSenderServiceData.mDests[i] = dests.get(i);
                                }
                            }
                            // A count of 0 reaches EVENT_SEND_START, where the send method throws
                            // and the message is filed as failed.
                            mSmsSenderServiceData.mNumberOfMsg = mSmsSenderServiceData.mDests.length;
                        }
                    } catch (RuntimeException e) {
                        synchronized(mProcessing) {
                            if (!mProcessingKey.isEmpty()) mProcessingKey.remove(mSmsSenderServiceData.mUri);
                            if (!mProcessing.isEmpty()) mProcessing.remove(mSmsSenderServiceData.mUri);
                        }
                        showToast(getString(R.string.str_send_failed));
                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_LOADMSG;
                        mServiceHandler.sendMessage(mMessage);
                        return;

                    } finally {
                        // Runs on every return path above too, so the cursor is never left open.
                        if (c != null) c.close();
                    }


                    mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = EVENT_SEND_START;
                    mMessage.obj = mSmsSenderServiceData;
                    mServiceHandler.sendMessage(mMessage);

                    break;
                // Sends to the current recipient and arms the timeout. The same data object comes
                // back here once for each recipient, through EVENT_SEND_COMPLETE.
                case EVENT_SEND_START:
                    mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    if(DEBUG)Log.d(TAG, "EVENT_SEND_START");

                    if (mSmsSenderServiceData == null) {
                        if(DEBUG) Log.d(TAG, "Start ServiceData is Null");

                        mProcessingKey.clear();
                        mProcessing.clear();

                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);

                        return;
                    }

                    // A failed pre-send check ends the message as failed at its current progress,
                    // without calling any send method.
                    if (isCheckSending() == false) {

                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_FAIL;
                        mMessage.obj = mSmsSenderServiceData;
                        mServiceHandler.sendMessage(mMessage);

                        return;
                    }

                    // Marks the send as outstanding so EVENT_SEND_QUIT can tell an in-flight send
                    // from a queued one.
                    mSmsSenderServiceData.bCheckSending = 1;



                    try {

                        // Test sends take priority over the vendor choice; otherwise isKTVendor
                        // selects sendKTMessage and every other case uses sendSKTMessage.
                        if (mSmsSenderServiceData.isTest == 1) {
                            sendTestSMSMessage(mSmsSenderServiceData);
                        } else if (FeatureConfig.isKTVendor()) {
                            sendKTMessage(mSmsSenderServiceData);
                        } else {
                            sendSKTMessage(mSmsSenderServiceData);
                        }

                        // The timeout holds this data object, and every outcome event removes it.
                        // If no result arrives within 60000 ms, it becomes EVENT_SEND_FAIL.
                        Message msgTime = mServiceHandler.obtainMessage(ServiceHandler.EVENT_TIME_OUT, mSmsSenderServiceData);
                        mServiceHandler.sendMessageDelayed(msgTime, SEND_TIMEOUT);
                    } catch (Exception ex) {
                        if (DEBUG) Log.e(TAG, "Failed to send SMS message, threadId=");
                        mServiceHandler.removeMessages(ServiceHandler.EVENT_TIME_OUT);
                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_FAIL;
                        mMessage.obj = mSmsSenderServiceData;
                        mServiceHandler.sendMessage(mMessage);
                    }

                    break;
                case EVENT_SEND_FAIL:
                    if (DEBUG) Log.d(TAG, "EVENT_SEND_FAIL");
                    // Removes the pending timeout so a late EVENT_TIME_OUT cannot fail the next
                    // message.
                    mServiceHandler.removeMessages(ServiceHandler.EVENT_TIME_OUT);

                    mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;

                    if (mSmsSenderServiceData == null) {
                        if(DEBUG)Log.d(TAG, "Fail ServiceData is Null");

                        mProcessingKey.clear();
                        mProcessing.clear();
                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);
                        return;
                    }
                    // The whole message is filed as failed, but recipients already marked "0" in
                    // mSentResults keep that status.
                    mSmsSenderServiceData.isSendFail = 1;

                    processSendResult(mSmsSenderServiceData);
                    break;
                // Handles a finished send of the recipient at mCurrMsgNum: logs an outgoing
                // call-log entry, marks its result "0", and moves on to the next recipient, a
                // cancel, or the final result.
                case EVENT_SEND_COMPLETE:
                    mServiceHandler.removeMessages(ServiceHandler.EVENT_TIME_OUT);

                    mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;
                    if (mSmsSenderServiceData == null) {
                        if(DEBUG)Log.d(TAG, "Complete ServiceData is Null");

                        mProcessingKey.clear();
                        mProcessing.clear();
                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);
                        return;

                    }

                    // The call log is written before mCurrMsgNum is incremented, so it records the
                    // recipient that just finished.
                    MmsCallLogUtil.getInstance(SmsSenderService.this).saveCallLog(
                            mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum],
                            mSmsSenderServiceData.mSendTime,
                            "sms",
                            mSmsSenderServiceData.mMsgId,
                            CallLog.Calls.OUTGOING_TYPE);

                    mSmsSenderServiceData.mSentResults[mSmsSenderServiceData.mCurrMsgNum+mSmsSenderServiceData.mSentAlready] = String.valueOf(0);

                    mSmsSenderServiceData.mCurrMsgNum++;
                    // On this path a cancel lets one more recipient go out first. Example with 4
                    // recipients, canceled during the first: the first completes (mCurrMsgNum 1)
                    // and isCancel_SendLast is set; the second is sent; when it completes
                    // (mCurrMsgNum 2), EVENT_SEND_CANCEL is posted and the cancel toast shows 2.
                    if (FeatureConfig.isKTVendor()) {
                        if (isCancel_SendLast == true && mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                            if (DEBUG) Log.d(TAG, "Cancel sending SMS!!!");
                            isCancel_SendLast = false;

                            mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = ServiceHandler.EVENT_SEND_CANCEL;
                            mMessage.obj = mSmsSenderServiceData;
                            mServiceHandler.sendMessage(mMessage);
                        } else if (isCancel == true && mSmsSenderServiceData.mUri.equals(mCancelUri.toString()) && mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                            if (DEBUG) Log.d(TAG, "Cancel sending SMS - try to send next SMS!!!");
                            isCancel_SendLast = true;
                            mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = ServiceHandler.EVENT_SEND_START;
                            mMessage.obj = mSmsSenderServiceData;
                            mServiceHandler.sendMessage(mMessage);
                        } else {
                            // Without a cancel, the next recipient is started until mCurrMsgNum
                            // reaches mNumberOfMsg, and then the message is filed as sent.
                            if(mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                                mMessage = mServiceHandler.obtainMessage();
                                mMessage.what = ServiceHandler.EVENT_SEND_START;
                                mMessage.obj = mSmsSenderServiceData;
                                mServiceHandler.sendMessage(mMessage);
                            } else {
                                if(DEBUG)Log.d(TAG, "EVENT_SEND_COMPLETE");
                                processSendResult(mSmsSenderServiceData);
                            }
                        }
                    } else { // All except KT
                        // Here the cancel takes effect as soon as the current recipient completes.
                        // When no recipients remain, this branch is skipped and the message
                        // finishes as sent.
                        if (isCancel == true && mSmsSenderServiceData.mUri.equals(mCancelUri.toString()) && mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                            if (DEBUG) Log.d(TAG, "Cancel sending SMS!!!");
                            mMessage = mServiceHandler.obtainMessage();
                            mMessage.what = ServiceHandler.EVENT_SEND_CANCEL;
                            mMessage.obj = mSmsSenderServiceData;
                            mServiceHandler.sendMessage(mMessage);
                        } else {
                            if(mSmsSenderServiceData.mCurrMsgNum < mSmsSenderServiceData.mNumberOfMsg) {
                                mMessage = mServiceHandler.obtainMessage();
                                mMessage.what = ServiceHandler.EVENT_SEND_START;
                                mMessage.obj = mSmsSenderServiceData;
                                mServiceHandler.sendMessage(mMessage);
                            } else {
                                if(DEBUG)Log.d(TAG, "EVENT_SEND_COMPLETE");
                                processSendResult(mSmsSenderServiceData);
                            }
                        }

                    }

                    break;
                // Forces the failure flag so processSendResult files the message in the failed box
                // and shows the cancel toast if the URI matches mCancelUri.
                case EVENT_SEND_CANCEL:
                    if(DEBUG)Log.d(TAG, "EVENT_SEND_CANCEL");
                    mServiceHandler.removeMessages(ServiceHandler.EVENT_TIME_OUT);
                    mSmsSenderServiceData = (SmsSenderServiceData)msg.obj;

                    if (mSmsSenderServiceData == null) {
                        if(DEBUG)Log.d(TAG, "CANCEL ServiceData is null");
                        mProcessingKey.clear();
                        mProcessing.clear();
                        mMessage = mServiceHandler.obtainMessage();
                        mMessage.what = ServiceHandler.EVENT_SEND_END;
                        mServiceHandler.sendMessage(mMessage);
                        return;
                    }

                    if(mSmsSenderServiceData.isSendFail == 0) {
                        mSmsSenderServiceData.isSendFail = 1;
                    }
                    processSendResult(mSmsSenderServiceData);

                    break;
                // Stops only if the queue is still empty under the lock, so a message enqueued
                // after this event was posted keeps the service running.
                case EVENT_SEND_END:
                    if(DEBUG)Log.d(TAG, "EVENT_SEND_END");
                    synchronized(mProcessing) {
                        if (mProcessingKey.isEmpty() || mProcessing.isEmpty()) {
                            mProcessingKey.clear();
                            mProcessing.clear();

                            stopSelf();
                        }
                    }
                    break;
                // Runs from onDestroy. An entry with a send outstanding is filed as sent, while
                // one not yet sending is filed as failed. quit() then drops the load that
                // processSendResult just posted, so the remaining entries stay in the static queue
                // without being sent by this thread.
                case EVENT_SEND_QUIT:
                    if (!mProcessingKey.isEmpty() && !mProcessing.isEmpty()) {
                        if (DEBUG) Log.d(TAG, "####  EVENT_SEND_QUIT");
                        mSmsSenderServiceData = mProcessing.get(mProcessingKey.get(0));

                        if (mSmsSenderServiceData.bCheckSending == 1) {
                            Log.e(TAG, "EVENT_SEND_QUIT - SMS_SEND_ING");
                            mServiceHandler.removeMessages(ServiceHandler.EVENT_TIME_OUT);
                            mSmsSenderServiceData.isSendFail = 0;
                            processSendResult(mSmsSenderServiceData);
                        } else {
                            Log.e(TAG, "EVENT_SEND_QUIT");
                            mSmsSenderServiceData.isSendFail = 1;
                            processSendResult(mSmsSenderServiceData);

                        }
                    }
                    getLooper().quit();
                    break;
                // Turns the lack of a sent result into an ordinary failure for the same data
                // object.
                case EVENT_TIME_OUT:
                    if(DEBUG)Log.d(TAG, "### EVENT_TIME_OUT SMS!!!");

                    mSmsSenderServiceData = (SmsSenderServiceData) msg.obj;
                    mMessage = mServiceHandler.obtainMessage();
                    mMessage.what = ServiceHandler.EVENT_SEND_FAIL;
                    mMessage.obj = mSmsSenderServiceData;
                    mServiceHandler.sendMessage(mMessage);

                    break;

            }

        }
        // ############ SEND Method
        private void sendKTMessage(SmsSenderServiceData mSmsSenderServiceData) throws MmsException {

            if (mSmsSenderServiceData.mNumberOfMsg == 0) {
                throw new MmsException("Null message body or dest.");
            }
            Intent retIntent = new Intent("com.almero.app.mms.SMS_SEND_COMPLETE");
            retIntent.putExtra(SmsSendConstants.SMS_SENDER_SERVICE_DATA, mSmsSenderServiceData);
            PendingIntent sentIntent = PendingIntent.getBroadcast(getBaseContext(),
                                            0,
                                            retIntent,
                                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            if (FeatureConfig.isTarget()) {
                // Prefix the destination with the confirm option code
                StringBuffer SendNumber = new StringBuffer();
                switch (mSmsSenderServiceData.mOption) {
                    case SMS_RECEIVE_CONFIRM_ONLY:
                        SendNumber.append("##4323");
                        break;
                    case SMS_READ_CONFIRM_ONLY:
                        SendNumber.append("##4325");
                        break;
                    case SMS_ALL_CONFIRM:
                        SendNumber.append("##4324");
                    default:
                        break;
                }
                SendNumber.append(mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum]);

                // The last argument is the number of recipients left, including this one; with 5
                // recipients at index 1 it is 4. A pending cancel passes 1, since only this
                // recipient will be sent.
                if(isCancel_SendLast == true) {
                    SmsManagerEx.sendTextMessage(smsManager, SendNumber.toString(),
                                            null,
                                            mSmsSenderServiceData.mBody,
                                            sentIntent,
                                            null,
                                            mSmsSenderServiceData.mFrom,
                                            1);
                } else {
                    SmsManagerEx.sendTextMessage(smsManager, SendNumber.toString(),
                                            null,
                                            mSmsSenderServiceData.mBody,
                                            sentIntent,
                                            null,
                                            mSmsSenderServiceData.mFrom,
                                            mSmsSenderServiceData.mNumberOfMsg - mSmsSenderServiceData.mCurrMsgNum);
                }


            } else {
                smsManager.sendTextMessage(mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum],
                                            null,
                                            mSmsSenderServiceData.mBody ,
                                            sentIntent,
                                            null);
            }
            // The sending status is reported after the send call returns; if the send throws, this
            // line is skipped.
            setSeningStatus(mSmsSenderServiceData);
        }
        /**
         * Same flow as sendKTMessage but without the confirm prefix or cancel handling; on
         * isTarget the last argument is always the remaining count (mNumberOfMsg - mCurrMsgNum).
         */
        private void sendSKTMessage(SmsSenderServiceData mSmsSenderServiceData) throws MmsException {

            if (mSmsSenderServiceData.mNumberOfMsg == 0) {
                throw new MmsException("Null message body or dest.");
            }
            Intent retIntent = new Intent("com.almero.app.mms.SMS_SEND_COMPLETE");
            retIntent.putExtra(SmsSendConstants.SMS_SENDER_SERVICE_DATA, mSmsSenderServiceData);
            PendingIntent sentIntent = PendingIntent.getBroadcast(getBaseContext(),
                                            0,
                                            retIntent,
                                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            if (FeatureConfig.isTarget()) {
                SmsManagerEx.sendTextMessage(smsManager, mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum],
                                            null,
                                            mSmsSenderServiceData.mBody,
                                            sentIntent,
                                            null,
                                            mSmsSenderServiceData.mFrom,
                                            mSmsSenderServiceData.mNumberOfMsg - mSmsSenderServiceData.mCurrMsgNum);
            } else {
                smsManager.sendTextMessage(mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum],
                        null, // sc
                        mSmsSenderServiceData.mBody,
                        sentIntent,
                        null);
            }
            setSeningStatus(mSmsSenderServiceData);
        }

        /**
         * Sends one recipient with the body tagged by its 1-based position, so body "hello"
         * becomes "hello_1" for the first recipient and "hello_2" for the second. Otherwise it
         * follows the same send paths as sendSKTMessage.
         */
        private void sendTestSMSMessage(SmsSenderServiceData mSmsSenderServiceData) throws MmsException {

            if (mSmsSenderServiceData.mNumberOfMsg == 0) {
                throw new MmsException("Null message body or dest.");
            }

            Intent retIntent = new Intent("com.almero.app.mms.SMS_SEND_COMPLETE");
            retIntent.putExtra(SmsSendConstants.SMS_SENDER_SERVICE_DATA, mSmsSenderServiceData);

            PendingIntent sentIntent = PendingIntent.getBroadcast(getBaseContext(),
                    0,
                    retIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            StringBuffer BodyStr = new StringBuffer(); // Append the message sequence number to the body
            BodyStr.append(mSmsSenderServiceData.mBody);
            BodyStr.append("_");
            BodyStr.append(mSmsSenderServiceData.mCurrMsgNum+1);
            if (FeatureConfig.isTarget()) {
                SmsManagerEx.sendTextMessage(smsManager, mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum],
                        null,
                        BodyStr.toString(),
                        sentIntent,
                        null,
                        mSmsSenderServiceData.mFrom,
                        mSmsSenderServiceData.mNumberOfMsg - mSmsSenderServiceData.mCurrMsgNum);
            } else {
                smsManager.sendTextMessage(mSmsSenderServiceData.mDests[mSmsSenderServiceData.mCurrMsgNum],
                        null,
                        BodyStr.toString(),
                        sentIntent,
                        null);
            }
            setSeningStatus(mSmsSenderServiceData);
        }
    }

    /**
     * Posts to mToastHandler so toasts requested from the handler thread are shown on the thread
     * that owns mToastHandler's looper.
     */
    private void showToast(String str){

        mToastHandler.sendMessage(mToastHandler.obtainMessage(SHOW_TOAST, str));

    }
    /**
     * Same as showToast but asks for the long duration.
     */
    private void showLongToast(String str){

        mToastHandler.sendMessage(mToastHandler.obtainMessage(SHOW_LONG_TOAST, str));

    }

    /**
     * These codes belong only to mToastHandler, so they do not clash with ServiceHandler's event
     * numbers such as EVENT_TIME_OUT = 8.
     */
    private static final int SHOW_TOAST = 8;
    private static final int SHOW_LONG_TOAST = 9;


    /**
     * Created without an explicit looper during service construction, so it is bound to the looper
     * of the thread that builds the service.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str = (String)msg.obj;
            switch (msg.what) {
                case SHOW_TOAST:
                    Toast.makeText(SmsSenderService.this, str, Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_LONG_TOAST:
                    Toast.makeText(SmsSenderService.this, str, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

}
