/*
 * Runs MMS send, download, notification and read-report transactions in the background, enabling
 * the mobile MMS data feature and a wake lock while any are active. Start intents go to a worker
 * handler. There they either scan the pending-message table or build one transaction from the
 * intent's extras, which is then started, deferred in mPending, or reported as a network failure.
 * mProcessing and mPending share the mProcessing lock, and finished transactions call update(),
 * which starts the next pending one or releases the connection. Every outcome goes through
 * processRequestResult. mStardIdList tracks start ids so the service stops only after its latest
 * start has finished.
 */
package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.provider.Telephony.MmsSms.PendingMessages;
import android.provider.TelephonyExtend;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.PduPersisterEx;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsCallLogUtil;
import com.almero.app.mms.util.MmsUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.RateController;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.rejectcause.RejectCauseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observes each transaction it starts, and update() receives the completion callback. Work arrives
 * on three threads: start intents and transaction requests run on the ServiceHandler thread,
 * connectivity broadcasts and toasts run on the main thread, and the pending-fail task runs on its
 * own Timer thread. That is why the shared lists are guarded by the mProcessing lock.
 */
public class TransactionService extends Service implements Observer {
    private static final String TAG = "TransactionService";
    /**
     * Turns on the verbose logging that is guarded by this flag throughout the class.
     */
    private static final boolean LOCAL_LOGV = true;
    private static final boolean DEBUG = false;

    /**
     * Broadcast after every reported result. It carries STATE (the TransactionState value),
     * STATE_URI (the content URI) and "box_type_uri".
     */
    public static final String TRANSACTION_COMPLETED_ACTION =
            "android.intent.action.TRANSACTION_COMPLETED_ACTION";
    /**
     * Intent action that, with a message URI in its extras, makes onNewIntent cancel that
     * message's transaction through stopTransaction.
     */
    public static final String ACTION_DELIVERY_CANCEL =
            "android.intent.action.ACTION_DELIVERY_CANCEL";
    
    /**
     * Broadcast by broadcastStopTransactionResult, with the cancelled URI under STATE_URI and the
     * stop result code under "result".
     */
    public static final String ACTION_DELIVERY_CANCEL_REPORT =
            "android.intent.action.ACTION_DELIVERY_CANCEL_REPORT";

    /**
     * Extra keys shared by the completion broadcast and the cancel-report broadcast.
     */
    public static final String STATE_URI = "uri";
    public static final String STATE = "state";

    /**
     * Action of the retry alarm. Like an intent with no extras, it triggers a scan of the
     * pending-message table, but each bundle is tagged with PENDING_MSGSonALARM.
     */
    public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";
    /**
     * Schedule-type tags set on bundles built from the pending table. PENDING_MSGSonALARM begins
     * with PENDING_MSGS, so contains() checks in processRequestResult match both tags while
     * equals() matches only the plain one. For example,
     * "pending_msgs_onalarm".contains("pending_msgs") is true.
     */
    public static final String PENDING_MSGS = "pending_msgs";
    public static final String PENDING_MSGSonALARM = "pending_msgs_onalarm";

    /**
     * Message codes for ServiceHandler. EVENT_QUIT stops its looper, and
     * EVENT_CONTINUE_MMS_CONNECTIVITY is the lease-renewal tick posted by renewMmsConnectivity.
     */
    private static final int EVENT_TRANSACTION_REQUEST = 1;
    private static final int EVENT_CONTINUE_MMS_CONNECTIVITY = 3;
    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
    private static final int EVENT_NEW_INTENT = 5;
    private static final int EVENT_QUIT = 100;

    /**
     * Message codes for mToastHandler. TOAST_NONE has no case there, so it reaches the default
     * branch.
     */
    private static final int TOAST_NONE = -1;
    private static final int TOAST_MSG_QUEUED = 1;
    private static final int TOAST_DOWNLOAD_LATER = 2;
    private static final int TOAST_AIRPLAIN_NOUSIM = 3;
    private static final int TOAST_NONETWORK = 4;
    private static final int TOAST_REQUEST_RESULT = 5;
    private static final int TOAST_NEW_MSG_FULL_SCREEN = 6;
    private static final int TOAST_REJECTED_RESULT = 7;
    private static final int TOAST_NO_SVC = 8;
    private static final int TOAST_LgtCdmaLockOrder = 9;
    private static final int TOAST_ControloverNetworkData = 10;
    private static final int TOAST_StopTransaction = 11;

    private static final int TOAST_LGForbiddenVendor = 12;
    private static final int TOAST_ADD_SPAMNUM_RESULT = 13;
    
    // How often to extend the use of the MMS APN while a transaction
    // is still being processed.
    private static final int APN_EXTENSION_WAIT = 30 * 1000;

    /**
     * Handler on the worker HandlerThread created in onCreate; transaction creation and start-up
     * go through it.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Transactions currently running. This list object is also the lock for mPending, and most
     * reads and changes of either list happen inside synchronized (mProcessing).
     */
    private final ArrayList<Transaction> mProcessing = new ArrayList<Transaction>();
    /**
     * Transactions waiting for the MMS connection or for a free processing slot.
     * processPendingTransaction and the fail timer take them in FIFO order from index 0.
     */
    private final ArrayList<Transaction> mPending = new ArrayList<Transaction>();
    /**
     * Assigned on every onNewIntent call. isNetworkAvailable and beginMmsConnectivity use it
     * without a null check; endMmsConnectivity checks it for null.
     */
    private ConnectivityManager mConnMgr;
    private ConnectivityBroadcastReceiver mReceiver;
    /**
     * Partial wake lock, created lazily and not reference-counted, held while the MMS feature is
     * in use.
     */
    private PowerManager.WakeLock mWakeLock;

    // Maximum number of transactions processed at the same time; the rest waits in mPending.
    private int mProcessingCapacity = MmsConfig.getMaxProcessNum();

    // Delay after which still pending transactions are failed.
    private final long PendingCheckTime = 60*1000;
    /**
     * The single fail timer, replaced and cancelled only through setPendingTimer and
     * unsetPendingTimer. When PendingCheckTime elapses it runs Pending2FailTimerTask.
     */
    private Timer mTimer;

    /**
     * Application context, used for receiver registration, reject-cause lookups and string
     * resources from the worker and timer threads.
     */
    private Context mContext;
    /**
     * Start ids whose work is not finished, guarded by the list itself. onStartCommand adds each
     * positive start id, and onNewIntent adds it again for every extra transaction it launches.
     * stopSelfResultinClass removes one entry per finished unit of work.
     */
    private ArrayList mStardIdList;
    
    /**
     * Per-message total-time measurements keyed by the URI returned from
     * transConfig.change2BasicUri. launchTransaction starts them and processRequestResult finishes
     * them; access is synchronized on the map.
     */
    private HashMap<Uri, transConfig.elaspedtime> elaspedtimes =
            new HashMap<Uri, transConfig.elaspedtime>();
    
    /**
     * Created on the main thread when the service is constructed, so results reported from the
     * worker or timer threads show their toasts there. Senders usually remove queued messages with
     * the same code first, so repeated results do not stack toasts.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String noti = null;
            switch(msg.what) {
                case TOAST_MSG_QUEUED:
                    noti = getString(R.string.tstoast_message_queued);
                    break;
                case TOAST_DOWNLOAD_LATER:
                    noti = getString(R.string.tstoast_download_later);
                    break;
                case TOAST_AIRPLAIN_NOUSIM:
                    noti = getString(R.string.tstoast_airplain);
                    break;
                case TOAST_NONETWORK:
                    noti = getString(R.string.tstoast_nonetwork);
                    break;
                case TOAST_REQUEST_RESULT:
                    // For these codes the text comes ready-made in msg.obj.
                    noti = (String) msg.obj;
                    break;
                case TOAST_REJECTED_RESULT:
                    noti = (String) msg.obj;
                    break;
                case TOAST_NEW_MSG_FULL_SCREEN:
                    noti = getString(R.string.noti_newmsg);
                    break;
                case TOAST_NO_SVC:
                    noti = getString(R.string.tstoast_noservice_fail);
                    break;
                case TOAST_LgtCdmaLockOrder:
                    noti = (String) msg.obj;
                    break;
                case TOAST_ControloverNetworkData:
                    noti = getString(R.string.data_usage_limiting);
                    break;
                case TOAST_StopTransaction:
                    noti = (String) msg.obj;
                    break;
                case TOAST_LGForbiddenVendor:
                    noti = getString(R.string.forbidden_sim_change_card);
                    break;
                case TOAST_ADD_SPAMNUM_RESULT:
                    noti = (String)msg.obj;
                    break;
                default:
                    // Reached by TOAST_NONE and by any unlisted code; any text in msg.obj is
                    // ignored.
                    String strMMS = getString(R.string.tstoast_notconnect_network);
                    noti = strMMS;
                    break;
            }
            
            // Result codes take their text from msg.obj, which is null when a transaction set no
            // result text; in that case nothing is shown.
            if(noti != null) {
                Toast.makeText(TransactionService.this, noti, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Creating TransactionService");
        }
        
        mContext = getApplicationContext();

        // A dedicated looper thread keeps network set-up and database work off the main thread.
        // ServiceHandler handles one message at a time on it, so onNewIntent calls and transaction
        // requests never overlap each other.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mReceiver = new ConnectivityBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Lets deferred transactions start once the MMS network reports a state change.
        registerReceiver(mReceiver, intentFilter);
        
        // Paired with unRegisterForTransactionProgress in onDestroy.
        MmsTransactionProgressReceiver.registerForTransactionProgress(this);
        mStardIdList = new ArrayList();
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only positive start ids are recorded; each recorded id is later released through
        // stopSelfResultinClass. A null intent is recorded but not handled.
        if (startId > 0) {
            synchronized (mStardIdList) {
                mStardIdList.add(startId);
            }
        }
        if (intent != null) {
            // The intent is handled on the worker thread, and startId travels in arg1 so the
            // handler can release that start when its work ends.
            Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
            msg.arg1 = startId;
            msg.obj = intent;

            mServiceHandler.sendMessage(msg);    
        }

        // With START_NOT_STICKY, a killed service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Handle incoming transaction requests.
     * The incoming requests are initiated by the MMSC Server or by the MMS Client itself.
     */
    public void onNewIntent(Intent intent, int serviceId) {
        // args stays null only when the intent has no extras, and that case always takes the
        // pending-scan branch. The single-transaction branch below can therefore use args without
        // a null check.
        TransactionBundle args = null;
        if (intent.getExtras() != null) {
            args = new TransactionBundle(intent.getExtras());
        }
        
        // Refreshed on every intent, so later connectivity calls have a manager once any intent
        // has been handled.
        mConnMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checked once per intent; every pending row below reuses the same noNetwork flag and
        // reject cause.
        boolean noNetwork = !isNetworkAvailable(args);
        RejectCauseUtil.RejectCause cause = getRejectCause();
        
        if (LOCAL_LOGV) {
            Log.v(TAG, "onNewIntent: #" + serviceId + ": " + intent.getExtras()
                    + " intent=" + intent);
            Log.v(TAG, "    networkAvailable=" + !noNetwork);
        }
        
        
        // An alarm, or an intent without extras, means retry everything due: the pending-message
        // table is queried for rows due at the current time.
        if (ACTION_ONALARM.equals(intent.getAction()) ||
                (intent.getExtras() == null)) {
            // Scan database to find all pending operations.
            Cursor cursor = PduPersister.getPduPersister(this).getPendingMessages(
                    System.currentTimeMillis());
            if (cursor != null) {
                try {
                    int count = cursor.getCount();
                    
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "onNewIntent: cursor.count=" + count);
                    }
                    
                    // With nothing due, the retry alarm is re-armed when the scheduler is enabled,
                    // and then the start is released.
                    if (count == 0) {
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "onNewIntent: no pending messages. Stopping service.");
                        }
                        
                        if (MmsConfig.getRetrySchedulerEnabled()) {
                            RetryScheduler.setRetryAlarm(TransactionService.this);
                        }
                        stopSelfIfIdle(serviceId);
                        return;
                    }
                        
                    int columnIndexOfMsgId = cursor.getColumnIndexOrThrow(PendingMessages.MSG_ID);
                    int columnIndexOfMsgType = cursor.getColumnIndexOrThrow(
                            PendingMessages.MSG_TYPE);
                    int columnIndexOfRetryIndex = cursor.getColumnIndexOrThrow(
                            PendingMessages.RETRY_INDEX);
                    // Counts transactions launched from this scan. The first one uses the start id
                    // already recorded by onStartCommand, and each later one adds another copy of
                    // serviceId to mStardIdList. Each completion then releases one copy; for
                    // example, three launched rows leave serviceId in the list three times.
                    int StardIdReproduceCount = 0;
                    
                    while (cursor.moveToNext()) {
                        int msgType = cursor.getInt(columnIndexOfMsgType);
                        // Rows whose message type is not a notification, read report or send
                        // request map to -1.
                        int transactionType = getTransactionType(msgType);
                        int retryIndex = cursor.getInt(columnIndexOfRetryIndex);

                        Uri uri = ContentUris.withAppendedId(
                                Telephony.Mms.CONTENT_URI,
                                cursor.getLong(columnIndexOfMsgId));

                        TransactionBundle pendingArgs =
                                new TransactionBundle(transactionType, uri.toString());
                        
                        // The tag lets processRequestResult tell alarm retries from plain scans
                        // when it decides on reject toasts and retry counts.
                        if (ACTION_ONALARM.equals(intent.getAction())) {
                            pendingArgs.setTRSCHType(PENDING_MSGSonALARM);
                        } else {
                            pendingArgs.setTRSCHType(PENDING_MSGS);
                        }
                        
                        pendingArgs.setRetryIndex(retryIndex);
                        
                        // The box URI is what processRequestResult compares against the spam box
                        // and what the fail timer parses back into the transaction state.
                        switch (transactionType) {
                            case Transaction.RETRIEVE_TRANSACTION:
                                try {
                                    PduPersister persister =
                                            PduPersister.getPduPersister(TransactionService.this);
                                    GenericPdu pdu = persister.load(uri);
                                    
                                    // 101: message stored in the spam box
                                    if (PduPersisterEx.getMessageBoxType(TransactionService.this, uri) == 101) {
                                        pendingArgs.setBoxTypeUri(TelephonyExtend.MmsExtend.Spam.CONTENT_URI.toString());
                                    } else {
                                        pendingArgs.setBoxTypeUri(Telephony.Mms.Inbox.CONTENT_URI.toString());
                                    }
                                } catch (MmsException e) {
                                    e.printStackTrace();
                                    pendingArgs.setBoxTypeUri(Telephony.Mms.Inbox.CONTENT_URI.toString());
                                }
                                break;
                            case Transaction.SEND_TRANSACTION:
                            case Transaction.READREC_TRANSACTION:
                                pendingArgs.setBoxTypeUri(Telephony.Mms.Outbox.CONTENT_URI.toString());
                                break;    
                            default:
                                break;
                        }
                        
                        // A reject cause that forbids network use is handled like no network. A
                        // cause that allows it is still copied, so createTransaction can toast its
                        // reason.
                        boolean noNetworkByReject = false;
                        if (hasRejectCause(cause)) {
                            noNetworkByReject = !cause.canUseNetwork();
                            pendingArgs.setRejectCause(
                                    cause.canUseNetwork(), cause.getReason());
                        }
                        
                        // Only the last row passes the real start id, so the start is released
                        // once for the whole scan. Earlier rows pass -1, which
                        // onNetworkUnavailable does not release.
                        if (noNetwork || noNetworkByReject) {
                            if (cursor.isLast()) {
                                onNetworkUnavailable(serviceId, pendingArgs);
                            } else {
                                // 마지막이 아닌 경우에는 서비스를 종료하지 않는다
                                onNetworkUnavailable(-1, pendingArgs);
                            }
                            continue;
                        } else {
                                
                            // Rows of unknown type are skipped, and downloads run only when their
                            // stored error type is transient. A RETRIEVE row that passes falls
                            // through to the default break.
                            switch (transactionType) {
                                case -1:
                                    continue;
                                case Transaction.RETRIEVE_TRANSACTION:
                                    int failureType = cursor.getInt(
                                        cursor.getColumnIndexOrThrow(PendingMessages.ERROR_TYPE));
                                    if (!isTransientFailure(failureType)) {
                                        continue;
                                    }
                                default:
                                    break;
                            }
                            if (serviceId > 0 && StardIdReproduceCount > 0) {
                                synchronized (mStardIdList) {
                                    mStardIdList.add(serviceId);
                                }
                            }
                            launchTransaction(serviceId, pendingArgs, false);
                            StardIdReproduceCount++;
                        }

                    }
                    // When nothing was launched and the network was usable, the start is released
                    // here. In the no-network and forbidding-reject paths, the last row's
                    // onNetworkUnavailable call has already released it.
                    if (StardIdReproduceCount == 0 && !noNetwork
                            && !(hasRejectCause(cause) && !cause.canUseNetwork())) {
                        stopSelfIfIdle(serviceId);
                    }
                } finally {
                    // Closed in finally, so the early return for an empty cursor also closes it.
                    cursor.close();
                }
            } else {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "onNewIntent: no pending messages. Stopping service.");
                }
                if (MmsConfig.getRetrySchedulerEnabled()) {
                    RetryScheduler.setRetryAlarm(TransactionService.this);
                }
                stopSelfIfIdle(serviceId);
            }
        } else {
            // Cancelling needs a message URI in the extras. stopTransaction reports the outcome by
            // broadcast and toast, and this start is released immediately.
            if (ACTION_DELIVERY_CANCEL.equals(intent.getAction())) {
                Uri uri = Uri.parse(args.getUri());
                stopTransaction(uri);
                stopSelfResultinClass(serviceId);
            } else { 
                // For launching NotificationTransaction and test purpose.
                if (LOCAL_LOGV) {
                    Log.v(TAG, "onNewIntent: launch transaction...");
                }

                // Attaching the reject cause lets launchTransaction reroute to
                // onNetworkUnavailable and lets createTransaction toast the reason.
                if (hasRejectCause(cause)) {
                    args.setRejectCause(cause.canUseNetwork(), cause.getReason());
                }
                launchTransaction(serviceId, args, noNetwork);
            }
        }
    }

    /**
     * Stops the service when no transaction is processing or pending.
     */
    private void stopSelfIfIdle(int startId) {
        synchronized (mProcessing) {
            if (mProcessing.isEmpty() && mPending.isEmpty()) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopSelfIfIdle: STOP!");
                }
                
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopSelfIfIdle: unRegisterForConnectionStateChanges");
                }
                
                // Connection-state listening is dropped only when both lists are empty; the start
                // id is released in either case.
                MmsSystemEventReceiver.unRegisterForConnectionStateChanges(mContext);
                
            }
        }
        stopSelfResultinClass(startId);
    }
    
    /**
     * Releases one entry for startId and stops the service unless that entry was the most recent
     * start. With several entries, the last occurrence of startId is removed. If that was the
     * final element the service is kept and false is returned; otherwise stopSelfResult(startId)
     * decides. With exactly one entry, nothing is removed and stopSelf() runs. Example: with
     * [3,5], releasing 5 keeps the service and leaves [3]; releasing 3 then calls stopSelf().
     */
    private boolean stopSelfResultinClass(int startId) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "serviceId: " + startId);        
        }
        int size = 0;
        boolean reVal = true;
        synchronized (mStardIdList) {
            size = mStardIdList.size();
            // startId is boxed here, so lastIndexOf searches for the value, not a position.
            int index = mStardIdList.lastIndexOf(startId);
            if (LOCAL_LOGV) {
                Log.v(TAG, "size: " + size);
                Log.v(TAG, "index: " + index);
            }
            if (mStardIdList.size() > 1) {
                if (index == (size - 1)) {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "not Stop");
                    }
                    reVal = false;
                }
                
                if (index >= 0) {
                    // index is an int, so this is remove(int), which removes by position.
                    mStardIdList.remove(index);
                } else {
                    Log.e(TAG, String.format("startId(%d) is not exist in mStardIdList(index: %d)",
                            startId, index));
                }
            }
        }
        
        if (reVal) {
            // size is the count taken before any removal, so 1 means this was the only recorded
            // start.
            if (size == 1) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopSelf Call");
                }
                stopSelf();
            } else {
                // stopSelfResult stops the service only if startId is the most recent start id the
                // system delivered; its answer becomes the return value.
                reVal = stopSelfResult(startId);
            }
        }
        
        if (LOCAL_LOGV) {
            Log.v(TAG, "reVal: " + reVal);   
        }
        return reVal;
    }
    
    
    /**
     * Error types below ERR_TYPE_GENERIC_PERMANENT count as transient. Without the retry
     * scheduler, 0 also qualifies; with it, only strictly positive types do. So a download row
     * with error type 0 is skipped in the scan when the scheduler is on.
     */
    private static boolean isTransientFailure(int type) {
        boolean reVal = true;
        if (!MmsConfig.getRetrySchedulerEnabled()) {
            reVal = (type < Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT) && (type >= 0);
        } else {
            reVal = (type < Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT) && (type > 0);
        }
        return reVal;
    }

    /**
     * Returns the availability of the mobile MMS network type, or false when the platform reports
     * no info for it. For a send while roaming, the answer is replaced by
     * SystemHelpers.isOutofControloverNetworkData. The scan case (args null, type -1) uses
     * availability alone.
     */
    private boolean isNetworkAvailable(TransactionBundle args) {
        int type = -1;
        if (args != null) {
            type = args.getTransactionType();
        }
        
        NetworkInfo ni = mConnMgr.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE_MMS);
        
        boolean reVal = ni == null ? false : ni.isAvailable();
        
        if (SystemHelpers.isNetworkRoaming() && Transaction.SEND_TRANSACTION == type && reVal) {
            reVal = SystemHelpers.isOutofControloverNetworkData(this);
        }
        return reVal;
    }
    
    /**
     * Current reject information for the device. hasRejectCause treats a null result as no cause.
     */
    private RejectCauseUtil.RejectCause getRejectCause() {
        return RejectCauseUtil.getRejectInfo(mContext);
    }

    private boolean hasRejectCause(RejectCauseUtil.RejectCause cause) {
        return (cause != null && cause.hasRejectCause());
    }

    /**
     * Maps a stored PDU message type to the transaction that handles it, or to -1 with a warning.
     */
    private int getTransactionType(int msgType) {
        int reVal = -1;
        
        switch (msgType) {
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                reVal = Transaction.RETRIEVE_TRANSACTION;
                break;
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                reVal = Transaction.READREC_TRANSACTION;
                break;
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                reVal = Transaction.SEND_TRANSACTION;
                break;
            default:
                Log.w(TAG, "Unrecognized MESSAGE_TYPE: " + msgType);
                break;
        }
        return reVal;
    }
    
    /**
     * Posts EVENT_TRANSACTION_REQUEST, or reports the bundle as a network failure when noNetwork
     * is set or its reject cause forbids the network. It is called from onNewIntent on the worker
     * thread, so the request queues behind the current message and runs after the scan finishes.
     */
    private void launchTransaction(int serviceId, TransactionBundle txnBundle, boolean noNetwork) {
        boolean noNetworkByReject = false;
        if (txnBundle.hasRejectCause()) {
            noNetworkByReject = !txnBundle.getRejectNetworkUsable();
        }
        
        if (noNetwork || noNetworkByReject) {
            if (LOCAL_LOGV) {
                Log.w(TAG, "launchTransaction: no network error!");
            }
            onNetworkUnavailable(serviceId, txnBundle);
            return;
        }
        
        Message msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
        msg.arg1 = serviceId;
        msg.obj = txnBundle;
        
        if (LOCAL_LOGV) {
            Log.v(TAG, "launchTransaction: sending message " + msg);    
        }
        // Timing starts here and ends in processRequestResult. stopElaspedtime computes the same
        // change2BasicUri key.
        if (txnBundle.getUri() != null) {
            startElaspedtime(Uri.parse(txnBundle.getUri()));
        }
        mServiceHandler.sendMessage(msg);
    }
    
    /**
     * A second launch for the same message replaces the earlier entry and restarts its
     * measurement.
     */
    private void startElaspedtime(Uri uri) {
        Uri basicUri = transConfig.change2BasicUri(uri);
        transConfig.elaspedtime etime = new transConfig.elaspedtime(basicUri);
        etime.setStartTime("TransactionTotal");
        synchronized (elaspedtimes) {
            elaspedtimes.put(basicUri, etime);
        }
    }
    
    /**
     * Messages with no entry are ignored, so results for messages never timed here cause no error.
     */
    private void stopElaspedtime(Uri uri) {
        Uri basicUri = transConfig.change2BasicUri(uri);
        transConfig.elaspedtime etime;
        synchronized (elaspedtimes) {
            etime = elaspedtimes.remove(basicUri);
        }
        if (etime != null) {
            etime.setFinshTime("TransactionTotal");
        }
    }
    
    /**
     * Builds a transaction only to report it. The transaction gets the NONETWORK state, the
     * bundle's URIs and a result text, then goes straight to processRequestResult without being
     * attached or processed. Exceptions are caught and logged, so the start id below is still
     * released.
     */
    private void onNetworkUnavailable(int serviceId, TransactionBundle txnBundle) {
        Log.v(TAG, "onNetworkUnavailable: sid=" + serviceId + ", type=" +
                txnBundle.getTransactionType());
        try {
            Transaction transaction = createTransaction(serviceId, txnBundle);
            
            transaction.getState().setState(TransactionState.NONETWORK);
            transaction.getState().setContentUri(
                Uri.parse(txnBundle.getUri()));
            transaction.getState().setBoxTypeUri(Uri.parse(txnBundle.getBoxTypeUri()));
            
            int transactionType = txnBundle.getTransactionType();
            // Sends are the only type that does not register for connection-state changes here;
            // update() unregisters when any transaction finishes.
            switch (transactionType) {
                case Transaction.SEND_TRANSACTION:
                    break;
                default:
                    if (LOCAL_LOGV) {
                        Log.v(TAG, String.format("transactionType(%d): " +
                                "registerForConnectionStateChanges", transactionType));
                    }
                    MmsSystemEventReceiver.registerForConnectionStateChanges(mContext);
                    break;
            }
            
            if (transactionType == Transaction.NOTIFICATION_TRANSACTION) {
                transaction.setResult(getString(R.string.tstoast_download_later));
            } else if (transactionType == Transaction.RETRIEVE_TRANSACTION) {
                transaction.setResult(getString(R.string.tstoast_download_later));
                
                // Reject state is set only for downloads and sends that carry a reject cause.
                // processRequestResult then considers the reject toast instead of the generic
                // no-network ones.
                if (txnBundle.hasRejectCause()) {
                    transaction.getState().setRejectState(true);
                }
                
            } else if (transactionType == Transaction.SEND_TRANSACTION) {
                transaction.setResult(getString(R.string.tstoast_message_queued));
                
                if (txnBundle.hasRejectCause()) {
                    transaction.getState().setRejectState(true);
                }
            }
            
            processRequestResult(transaction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The -1 passed for non-final scan rows skips the release.
        if(serviceId > 0) {
            stopSelfResultinClass(serviceId);
        }
    }
    
    @Override
    public void onDestroy() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Destroying TransactionService");
        }
        if (!mPending.isEmpty()) {
            Log.w(TAG, "TransactionService exiting with transaction still pending");
        }

        // The wake lock is released before the worker is told to quit. EVENT_QUIT is queued, so
        // messages already on the worker run first.
        releaseWakeLock();

        unregisterReceiver(mReceiver);
        MmsTransactionProgressReceiver.unRegisterForTransactionProgress(this);
        mServiceHandler.sendEmptyMessage(EVENT_QUIT);
                
        // The pending-fail timer and the time measurements are dropped with the service.
        unsetPendingTimer();
        synchronized (elaspedtimes) {
            elaspedtimes.clear();
        }
    }

    /*
     * 사용안함
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * Handle status change of Transaction.The transaction will notify the service when it
     * is complete.
     */
    @Override
    public void update(Observable transaction) {
        // Called by a transaction when it finishes, on whatever thread it reports from. The
        // finished transaction leaves mProcessing. If others are pending, one starts via
        // EVENT_HANDLE_NEXT_PENDING_TRANSACTION; otherwise the MMS feature is released once
        // nothing else runs. The result is reported outside the lock. The finally block detaches
        // the observer, stops connection-state listening and releases the start id even if
        // reporting throws.
        Transaction t = (Transaction) transaction;
        int serviceId = t.getServiceId();
        if (LOCAL_LOGV) {
            Log.v(TAG, "update transaction serviceId: " + serviceId);        
        }
        try {
            synchronized (mProcessing) {
                mProcessing.remove(transaction);
                if (LOCAL_LOGV) {
                    Log.v(TAG, "mProcessing count: " + mProcessing.size());
                    Log.v(TAG, "mPending count: " + mPending.size());
                }
                if (mPending.size() > 0) {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "update: handle next pending transaction...");    
                    }
                    Message msg = mServiceHandler.obtainMessage(
                            EVENT_HANDLE_NEXT_PENDING_TRANSACTION,
                            ((Transaction) transaction).getConnectionSettings());
                    mServiceHandler.sendMessage(msg);
                } else if (mProcessing.size() == 0) {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "endMmsConnectivity call!");
                    }
                    endMmsConnectivity();
                }
            }
            
            processRequestResult(t);
        } finally {
            transaction.detach(this);
            
            MmsSystemEventReceiver.unRegisterForConnectionStateChanges(mContext);
            
            // Each started transaction releases its own start id here when it finishes.
            stopSelfResultinClass(serviceId);
        }
    }

    /**
     * Synchronized on the service, so concurrent first calls create only one wake lock. Because it
     * is not reference-counted, a single release() frees it however many acquires came before.
     */
    private synchronized void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
            mWakeLock.setReferenceCounted(false);
        }
    }

    private void acquireWakeLock() {
        // It's okay to double-acquire this because we are not using it
        // in reference-counted mode.
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Don't release the wake lock if it hasn't been created and acquired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Asks the platform to enable the MMS feature on the mobile network. APN_ALREADY_ACTIVE means
     * the connection is usable now; APN_REQUEST_STARTED means it is coming up and the connectivity
     * receiver waits for it. Both acquire the wake lock and are returned. Any other result throws
     * IOException. The wake lock is created first because acquireWakeLock does not check for null.
     */
    protected int beginMmsConnectivity(int type) throws IOException {
        int result;

        createWakeLock();

        result = mConnMgr.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE, Phone.FEATURE_ENABLE_MMS);
        if(LOCAL_LOGV) {
            Log.v(TAG, "beginMmsConnectivity: result=" + result);
        }

        switch (result) {
            case PhoneConstants.APN_ALREADY_ACTIVE:
            case PhoneConstants.APN_REQUEST_STARTED:
                acquireWakeLock();
                return result;
        }

        throw new IOException("Cannot establish MMS connectivity");
    }

    /**
     * Removing the renewal message first ends the lease loop, and the wake lock is released in
     * finally even if stopUsingNetworkFeature throws. mConnMgr is null until the first
     * onNewIntent, and the receiver or the timer may call this before then.
     */
    protected void endMmsConnectivity() {
        try {
            if(LOCAL_LOGV) {
                Log.v(TAG, "endMmsConnectivity");
            }

            // cancel timer for renewal of lease
            mServiceHandler.removeMessages(EVENT_CONTINUE_MMS_CONNECTIVITY);

            if (mConnMgr != null) {
                mConnMgr.stopUsingNetworkFeature(
                                ConnectivityManager.TYPE_MOBILE, Phone.FEATURE_ENABLE_MMS);
            }
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Schedules one EVENT_CONTINUE_MMS_CONNECTIVITY after APN_EXTENSION_WAIT (30 000 ms). With
     * init true, any queued renewal is removed first so only this one remains. With false, as the
     * connectivity receiver passes, another renewal is added next to any already queued.
     */
    private void renewMmsConnectivity(boolean init) {
        // Remove pending retry-message.
        if (init) {
            mServiceHandler.removeMessages(EVENT_CONTINUE_MMS_CONNECTIVITY);
        }
        
        // Set a timer to keep renewing our "lease" on the MMS connection
        mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(
                EVENT_CONTINUE_MMS_CONNECTIVITY), APN_EXTENSION_WAIT);
    }

    /**
     * Builds the concrete transaction for a bundle without starting it. Settings come from the
     * bundle's MMSC URL, proxy address and port when a URL is given, and otherwise from
     * TransactionSettings(this, null). The bundle's schedule type, retry index and box URI are
     * copied onto the settings, where processRequestResult and the fail timer read them back.
     * Returns null for an unknown type or for push data that is not a notification.
     */
    private Transaction createTransaction(int serviceId, TransactionBundle args) throws MmsException {
        Log.v(TAG, "EVENT_TRANSACTION_REQUEST MmscUrl=" +
                args.getMmscUrl() + " proxy port: " + args.getProxyAddress());
        String mmsc = args.getMmscUrl();
        TransactionSettings transactionSettings;
        
        if(mmsc != null) {
            transactionSettings = new TransactionSettings(
                                    mmsc, args.getProxyAddress(), args.getProxyPort());
        }
        else {
            transactionSettings = new TransactionSettings(this,null);
        }
        
        int transactionType = args.getTransactionType();

        if (LOCAL_LOGV) {
            Log.v(TAG, "handle EVENT_TRANSACTION_REQUEST: transactionType=" +
                    transactionType + " " + decodeTransactionType(transactionType));
        }

        transactionSettings.setTRSCHType(args.getTRSCHType());
        transactionSettings.setRetryIndex(args.getRetryIndex());
        transactionSettings.setBOXTYPEURI(args.getBoxTypeUri());
        
        Transaction transaction = null;
        switch (transactionType) {
            case Transaction.NOTIFICATION_TRANSACTION:
                String uri = args.getUri();
                if (uri != null) {
                    transaction = new NotificationTransaction(
                        this, serviceId, transactionSettings, uri);
                } else {
                    // Now it's only used for test purpose.
                    byte[] pushData = args.getPushData();
                    PduParser parser = new PduParser(pushData, true);
                    GenericPdu ind = parser.parse();
    
                    int type = PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND;
                    if ((ind != null) && (ind.getMessageType() == type)) {
                        transaction = new NotificationTransaction(
                                this, serviceId, transactionSettings, (NotificationInd) ind);
                    } else {
                        Log.e(TAG, "Invalid PUSH data.");
                        return null;
                    }
                }
                break;
             case Transaction.RETRIEVE_TRANSACTION:
                 transaction = new RetrieveTransaction(
                            this, serviceId, transactionSettings, args.getUri());
                 break;
             case Transaction.SEND_TRANSACTION:
                 // The extra true argument marks a SPAM-report send. processRequestResult reads it
                 // back with getIsSPAMReport to delete the message on success and to record the
                 // reported number.
                 if(args.getIsSPAMReport() != false)
                 {
                     transaction = new SendTransaction(
                                 this,serviceId, transactionSettings, args.getUri(), true);
                 }
                 else
                 {
                     transaction = new SendTransaction(
                         this, serviceId, transactionSettings, args.getUri());
                 }
                 break;
             case Transaction.READREC_TRANSACTION:
                 transaction = new ReadRecTransaction(
                     this, serviceId, transactionSettings, args.getUri());
                 break;
             default:
                 Log.w(TAG, "Invalid transaction type: " + serviceId);
                 return null;
        }

        // Only downloads and sends whose reject cause still allows network use toast the reason
        // here. An empty reason shows nothing, and removeMessages keeps at most one such toast
        // queued.
        if (args.hasRejectCause() && transaction != null &&
                (transactionType == Transaction.RETRIEVE_TRANSACTION ||
                transactionType == Transaction.SEND_TRANSACTION) &&
                args.getRejectNetworkUsable()) {
            
            String reason = args.getRejectReason();
            if (!TextUtils.isEmpty(reason)) {
                mToastHandler.removeMessages(TOAST_REJECTED_RESULT);
                mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_REJECTED_RESULT,
                        reason));
            }
        }
        
        return transaction;
    }

    /**
     * Readable name for a transaction type, used only in log lines.
     */
    private String decodeTransactionType(int transactionType) {
        if (transactionType == Transaction.NOTIFICATION_TRANSACTION) {
            return "NOTIFICATION_TRANSACTION";
        } else if (transactionType == Transaction.RETRIEVE_TRANSACTION) {
            return "RETRIEVE_TRANSACTION";
        } else if (transactionType == Transaction.SEND_TRANSACTION) {
            return "SEND_TRANSACTION";
        } else if (transactionType == Transaction.READREC_TRANSACTION) {
            return "READREC_TRANSACTION";
        } else {
            return "invalid transaction type";
        }
    }
    
    /**
     * Cancels the transaction of the given URI.
     * Result: -2 not found, -1 fail, 0 stopped, 1 interrupt accepted, 2 already stopping.
     */
    private int stopTransaction(Uri uri) {
        // Both lists are searched under the mProcessing lock by exact URI comparison. The
        // processing list is searched even after a pending match, so a match there replaces the
        // earlier result. The code is always broadcast through broadcastStopTransactionResult, and
        // STOP_OK and STOP_FAIL also show a toast.
        if (LOCAL_LOGV) {
            Log.v(TAG, "uri: " + uri.toString());        
        }
     
        // pending 중인 트랜잭션이면 pending list에서 꺼내 중지하고,
        // processing 중인 트랜잭션이면 interrupt를 요청한다.
        int result = TransactionState.STOP_NOTFOUND;
        synchronized (mProcessing) {
            for (Transaction t : mPending) {
                if( t.getUri() == null) {
                    Log.e(TAG, "t.getUri()==null");
                } else {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "mPending[]: " + t.getUri().toString());        
                    }
                    if (t.getUri().compareTo(uri) == 0)
                    {
                        result = TransactionState.STOP_FAIL;
                        // The loop breaks right after this removal, so the iterator never advances
                        // over the changed list.
                        if (mPending.remove(t)) { // Pending Queue 에서 삭제하는데 성공 했으면
                            t.getState().setState(TransactionState.CANCELED); // setState를 통해 STOP 으로 변경하고
                            if (t.getState().getContentUri() == null) {
                                t.getState().setContentUri(uri);
                            }
                            processRequestResult(t); // Callback 을 날려 준다
                            t.detach(TransactionService.this);
                            // A cancelled pending transaction never reaches update(), so its start
                            // id is released here.
                            stopSelfResultinClass(t.getServiceId());
                            result = TransactionState.STOP_OK; // 성공으로 세팅
                        }
                        break;
                    }
                }
            }
            
            for (Transaction t : mProcessing) {
                if( t.getUri() == null) {
                    Log.e(TAG, "t.getUri()==null");
                } else {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "mProcessing[]: " + t.getUri().toString());        
                    }
                    if (t.getUri().compareTo(uri) == 0)
                    {
                        result = TransactionState.STOP_FAIL;
                        // A running transaction is not removed; it is asked to interrupt, and its
                        // completion later goes through update() like any other.
                        if (t.isInterrupted()) {
                            result = TransactionState.STOP_ING;
                        } else {
                            // Interrupt Success
                            if(t.Interrupt()) {
                                result = TransactionState.STOP_ACCEPT;
                            }
                        }
                        break;
                    }
                }
            }
        }
        
        // Codes 0 to 2 end the MMS feature when nothing is running; negative codes (not found,
        // failed) leave the connection as it is.
        if (result >= 0) {
            synchronized (mProcessing) {
                if (mProcessing.size() == 0) {
                    if(LOCAL_LOGV) {
                        Log.v(TAG, "endMmsConnectivity call!");
                    }
                    endMmsConnectivity();
                }
            }
        }

        switch (result) {
            case TransactionState.STOP_OK:
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopTransaction result: TransactionState.STOP_OK");
                }
                mToastHandler.removeMessages(TOAST_StopTransaction);
                mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_StopTransaction,
                        mContext.getString(R.string.tstoast_cacelprocess_success)));
                break;
            case TransactionState.STOP_NOTFOUND:
                Log.e(TAG, "stopTransaction result: TransactionState.STOP_NOTFOUND");
                break;
            case TransactionState.STOP_FAIL:
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopTransaction result: TransactionState.STOP_FAIL");
                }
                mToastHandler.removeMessages(TOAST_StopTransaction);
                mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_StopTransaction,
                        mContext.getString(R.string.tstoast_cacelprocess_fail)));
                break;
            case TransactionState.STOP_ACCEPT:
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopTransaction result: TransactionState.STOP_ACCEPT");
                }
                break;
            case TransactionState.STOP_ING:
                if (LOCAL_LOGV) {
                    Log.v(TAG, "stopTransaction result: TransactionState.STOP_ING");
                }
                break;
            default:
                break;
        }
        
        broadcastStopTransactionResult(uri, result);
        
        return result;
    }
    
    /**
     * Besides the report broadcast, messages that were stopped or are stopping get their progress
     * marked. A positive value is negated, keeping the point reached (40 becomes -40); zero
     * becomes -101; values that are already negative are left unchanged.
     */
    private void broadcastStopTransactionResult(Uri uri, int result) {
        Intent intent = new Intent(ACTION_DELIVERY_CANCEL_REPORT);
        
        intent.putExtra(STATE_URI, uri);
        intent.putExtra("result", result);
        TransactionService.this.sendBroadcast(intent);
        
        switch (result) {
            case TransactionState.STOP_OK:
            case TransactionState.STOP_ACCEPT:
            case TransactionState.STOP_ING:
                int progress = MmsTransactionProgressReceiver.getProgress(uri); 
                if (progress == -101) {
                    // Nothing work.
                } else if (progress < 0) {
                    // Nothing work.
                } else if (progress > 0) {
                    MmsTransactionProgressReceiver.setProgress(uri, progress*-1);
                } else if (progress == 0) {
                   // -101: stopped
                   MmsTransactionProgressReceiver.setProgress(uri, -101);
                } else {
                   // Nothing work.
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns a user-facing reason when a CDMA phone that passes the FeatureConfig vendor and
     * model checks has failed SMS registration or, once registered, authentication. Otherwise it
     * returns an empty string, which processRequestResult treats as no lock order.
     */
    private String isLgtLockOrder() {
        String strLockOrderReason = "";
        
        int phoneType = TelephonyManager.getDefault().getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
        {
            if (FeatureConfig.isLGVendor())
            {
                if (FeatureConfig.isLGModel())
                {
                    if (SystemHelpers.isSmsReg() == false)
                    {
                        // network lock Order 서비스 중지 및 강제 전환 상황
                        Log.w(TAG, "===> network lock Order(Reg Fail)");

                        strLockOrderReason = mContext.getString(R.string.error_maintenance_required);
                    }
                    else
                    {
                        if (SystemHelpers.isSmsAuth() == false)
                        {
                            // network lock Order 서비스 중지 상황
                            Log.w(TAG, "===> network lock Order(Auth Fail)");

                            strLockOrderReason = mContext.getString(R.string.error_auth_fail);
                        }
                    }
                }
            }
        }
        
        return strLockOrderReason;
    }

    /**
     * Applies the side effects of one transaction's final state and announces it. A switch on
     * state and type moves, deletes or keeps message rows, writes call-log entries, updates
     * notifications and feeds the retry scheduler. Any Throwable there is logged, so the
     * completion broadcast and progress state still go out. Read-report results stop after the
     * broadcast; all other results then choose a toast.
     */
    public void processRequestResult(Transaction transaction) {
        Intent intent = new Intent(TRANSACTION_COMPLETED_ACTION);
        TransactionState state = transaction.getState();
        int result = state.getState();
        int serviceId = transaction.getServiceId();
        boolean checkReject = false;
        boolean isSpam = false;
        // Spam-box messages skip the normal incoming notification, call log and popup in the
        // notification cases below.
        if(state.getBoxTypeUri()!=null && state.getBoxTypeUri().equals(TelephonyExtend.MmsExtend.Spam.CONTENT_URI))
        	isSpam = true;

        if (LOCAL_LOGV) {
            Log.v(TAG, "serviceId: " + serviceId);
            Log.v(TAG, "result: " + result);
            Log.v(TAG, "transaction.getType(): " + transaction.getType());
            Log.v(TAG, "state.getContentUri(): " + state.getContentUri());
            Log.v(TAG, "transaction.getResult(): " + transaction.getResult());
            if (state.getBoxTypeUri() != null) {
                Log.v(TAG, "state.getBoxTypeUri(): " + state.getBoxTypeUri());
            } else {
                Log.v(TAG, "state.getBoxTypeUri(): null");
            }
        }

        intent.putExtra(STATE, result);
        intent.putExtra(STATE_URI, state.getContentUri());
        intent.putExtra("box_type_uri", state.getBoxTypeUri());
        PduPersister persister = PduPersister.getPduPersister(this);
        //+SPAM
        boolean bIsSPAMReport = false;
        // Only a SendTransaction can carry the SPAM-report flag, so the cast is done for sends
        // alone.
        if (Transaction.SEND_TRANSACTION == transaction.getType())
        {
            SendTransaction st = (SendTransaction)transaction;
            bIsSPAMReport = st.getIsSPAMReport();
        }
        //-SPAM
        try {
            switch (result) {
                case TransactionState.SUCCESS: // success
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "Transaction complete: " + serviceId);
                    }
                    switch (transaction.getType()) {
                    case Transaction.NOTIFICATION_TRANSACTION:
                        boolean isSecret = false;
                        // In the secret build, a message whose sender is a secret number is logged
                        // and notified through SecretNotification instead. from.getString() is
                        // used only when a sender is present.
                        if(SecretManager.isSecretVersion()){
                            EncodedStringValue from = persister.load(state.getContentUri()).getFrom();
                            String phNumber = from != null ? from.getString() : null;
                            if(SecretManager.isSecretNumber(TransactionService.this, phNumber)){
                                isSecret = true;
                                MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                                SecretNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, phNumber);
                            }
                        }
                        if(!isSecret && !isSpam) {
                            MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                            MessagingNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, false);
                            MessagingNotification.updateDownloadFailedNotification(TransactionService.this);
                            PopupNotification(state.getContentUri(), persister.load(state.getContentUri()));
                        } else if(!isSecret){
                            // Spam-box arrivals that are not secret trigger a full spam-box check,
                            // and only on success.
                            MsgboxUtil.fullCheckSpamBox(mContext, true);
                        }
                        break;
                    case Transaction.SEND_TRANSACTION:
                        //SPAM
                        if(bIsSPAMReport != false)
                        {
                            // A successful SPAM-report send deletes its own message instead of
                            // being logged as outgoing.
                            getContentResolver().delete(transaction.getUri(), null, null);
                        }
                        else
                        {
                            MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.OUTGOING_TYPE);
                            if (MmsConfig.getmRateControllerEnabled()) {
                                RateController.getInstance().update();
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // Roaming data state is reset with false after any success. After failures it
                    // is reset with true, except for notifications.
                    SystemHelpers.resetDataOnRoaming(false, this);
                    break;
                case TransactionState.FAILED: // failed
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "Transaction failed: " + serviceId);
                    }
                    if (!MmsConfig.getRetrySchedulerEnabled()) {
                        // retry를 사용하는 경우 retry queue에서 삭제되지 않도록 한다
                        transConfig.deletePendingMessages(state.getContentUri());
                    }
                    switch (transaction.getType()) {
                    // Failed notifications are announced the same way as successful ones: secret
                    // senders through SecretNotification, and other non-spam ones with call log,
                    // indicators and popup.
                    case Transaction.NOTIFICATION_TRANSACTION:
                        boolean isSecret = false;
                        if(SecretManager.isSecretVersion()){
                            EncodedStringValue from = persister.load(state.getContentUri()).getFrom();
                            String phNumber = from != null ? from.getString() : null;
                            if(SecretManager.isSecretNumber(TransactionService.this, phNumber)){
                                isSecret = true;
                                MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                                SecretNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, phNumber);
                            }
                        }
                        if(!isSecret && !isSpam) {
                            MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                            MessagingNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, false);
                            MessagingNotification.updateDownloadFailedNotification(TransactionService.this);
                            PopupNotification(state.getContentUri(), persister.load(state.getContentUri()));
                        }
                        break;
                    //SPAM
                    case Transaction.SEND_TRANSACTION:
                        // Failed sends that are not SPAM reports, and failed read reports, are
                        // moved to the Failed box.
                        if(bIsSPAMReport == false)
                            persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                        break;
                    case Transaction.READREC_TRANSACTION:
                        persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                        break;
                    case Transaction.RETRIEVE_TRANSACTION:
                    default:
                        break;
                    }
                    
                    if (transaction.getType() != Transaction.NOTIFICATION_TRANSACTION) {
                        SystemHelpers.resetDataOnRoaming(true, this);
                    }    
                    
                    break;
                case TransactionState.CANCELED: // stopped
                    // A cancelled message always leaves the pending table, whether or not the
                    // retry scheduler is enabled.
                    transConfig.deletePendingMessages(state.getContentUri());
                    switch (transaction.getType()) {
                    case Transaction.SEND_TRANSACTION:
                    case Transaction.READREC_TRANSACTION:
                        persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                        break;
                    default:
                        break;
                    }
                    break;
                case TransactionState.NONETWORK: // network unavailable
                    switch (transaction.getType()) {
                    case Transaction.NOTIFICATION_TRANSACTION:
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        boolean autoDownload = downloadManager.isAuto();
                        // With auto-download off, a notification that could not be handled is
                        // removed from the pending table instead of waiting for the network.
                        if (!autoDownload) {
                            transConfig.deletePendingMessages(state.getContentUri());
                        }
                        boolean isSecret = false;
                        if(SecretManager.isSecretVersion()){
                            EncodedStringValue from = persister.load(state.getContentUri()).getFrom();
                            String phNumber = from != null ? from.getString() : null;
                            if(SecretManager.isSecretNumber(TransactionService.this, phNumber)){
                                isSecret = true;
                                MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                                SecretNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, phNumber);
                            }
                        }
                        if(!isSecret && !isSpam) {
                            MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                            MessagingNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, false);
                            MessagingNotification.updateDownloadFailedNotification(TransactionService.this);
                            PopupNotification(state.getContentUri(), persister.load(state.getContentUri()));
                        }
                        break;
                    case Transaction.RETRIEVE_TRANSACTION:
                        // Condition which network is unavailable at roaming state don't show pop-up as long as message box is not open
                        if (!transaction.getConnectionSettings().getTRSCHType().contains(PENDING_MSGS)
                        		&& !SystemHelpers.isNetworkUnavailablePopupInRoaming(this, persister.load(state.getContentUri()))) {
                            // Only direct retrievals get here. Both scan tags contain
                            // PENDING_MSGS, so downloads from a pending scan or an alarm never set
                            // checkReject.
                            checkReject = true;
                        }
                        break;
                    case Transaction.SEND_TRANSACTION:
                        //+SPAM
                        if(bIsSPAMReport == false)
                        {
                            // Without the scheduler, the reject toast is allowed when the roaming
                            // popup check passes, and the pending row is dropped. With the
                            // scheduler, a first attempt from a plain scan (retry index 0, tag
                            // exactly PENDING_MSGS) may toast and increments the retry index.
                            // Alarm retries match neither branch, and direct sends may toast. The
                            // message is then moved to the Failed box in every case.
                            if (!MmsConfig.getRetrySchedulerEnabled()) {
                                if (!SystemHelpers.isNetworkUnavailablePopupInRoaming(this)) {
                                    checkReject = true;
                                }
                                transConfig.deletePendingMessages(state.getContentUri());
                            } else {
                                if(transaction.getConnectionSettings().getRetryIndex() == 0 
                                       && transaction.getConnectionSettings().getTRSCHType().equals(PENDING_MSGS)) {
                                    if (!SystemHelpers.isNetworkUnavailablePopupInRoaming(this)) {
                                        checkReject = true;
                                     }
                                    RetryScheduler.getInstance(TransactionService.this).upCountRetryIndex(state.getContentUri(), transaction.getType());
                                } else if (
                                        !transaction.getConnectionSettings().getTRSCHType().contains(PENDING_MSGS)
                                        && !SystemHelpers.isNetworkUnavailablePopupInRoaming(this)) {
                                    checkReject = true;
                                }
                            }
                        }
                        //-SPAM
                        persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                        break;
                    case Transaction.READREC_TRANSACTION:
                        persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                        break;
                    default:
                        break;
                    }
                    break;
                // With the scheduler enabled, RetryScheduler.update decides on a retry; without
                // it, the pending row is deleted.
                case TransactionState.NOTCONNECT: // failed before or while processing
                    if (!MmsConfig.getRetrySchedulerEnabled()) {
                        transConfig.deletePendingMessages(state.getContentUri());
                    }
                    if (MmsConfig.getRetrySchedulerEnabled()) {
                        RetryScheduler.getInstance(this).update(transaction);
                    }
                    switch (transaction.getType()) {
                        case Transaction.NOTIFICATION_TRANSACTION:
                            boolean isSecret = false;
                            if(SecretManager.isSecretVersion()){
                                EncodedStringValue from = persister.load(state.getContentUri()).getFrom();
                                String phNumber = from != null ? from.getString() : null;
                                if(SecretManager.isSecretNumber(TransactionService.this, phNumber)){
                                    isSecret = true;
                                    MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                                    SecretNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, phNumber);
                                }
                            }
                            if(!isSecret && !isSpam) {
                                MmsCallLogUtil.getInstance(TransactionService.this).saveCallLog(state.getContentUri(), CallLog.Calls.INCOMING_TYPE);
                                MessagingNotification.blockingUpdateNewMessageIndicator(TransactionService.this, true, false);
                                MessagingNotification.updateDownloadFailedNotification(TransactionService.this);
                                PopupNotification(state.getContentUri(), persister.load(state.getContentUri()));
                            }
                            break;
                        //SPAM
                        case Transaction.SEND_TRANSACTION:
                            if(bIsSPAMReport == false)
                                persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                            break;
                        case Transaction.READREC_TRANSACTION:
                            persister.move(transaction.getUri(), TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
                            break;
                        case Transaction.RETRIEVE_TRANSACTION:
                        default:
                            break;
                    }
                    break;
                case TransactionState.DELETED: // message to be deleted
                    switch (transaction.getType()) {
                        case Transaction.NOTIFICATION_TRANSACTION:
                        case Transaction.RETRIEVE_TRANSACTION:
                            // deleteUri is used only for the log line.
                            String deleteUri = "null";
                            if (transaction.getUri() != null) {
                                deleteUri = transaction.getUri().toString();
                            }
                            if (getContentResolver().delete(transaction.getUri(), null, null) > 0) {
                                Log.v(TAG, "delete success: " + deleteUri);
                            } else {
                                Log.v(TAG, "delete fail: " + deleteUri);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "Transaction state unknown: " +
                            serviceId + " " + result);
                    }
                    break;
            }
        } catch (Throwable e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        
        if (LOCAL_LOGV) {
            Log.v(TAG, "update: broadcast transaction result " + result);    
        }
        
        // Total-time measurement for the message ends here.
        if (state.getContentUri() != null) {
            stopElaspedtime(state.getContentUri());
        }        
        
        // The broadcast and progress state are sent for every result, before the early return for
        // read reports.
        TransactionService.this.sendBroadcast(intent);        
        MmsTransactionProgressReceiver.setState(transConfig.change2BasicUri(state.getContentUri()), result);

        if(transaction != null && transaction.getType() == Transaction.READREC_TRANSACTION) {
            return;    
        }
        
        // Airplane mode comes first. Next, a transaction in reject state shows the current reject
        // reason only when checkReject was set and the live cause forbids the network, and
        // otherwise shows nothing. After that come no-service, a lock-order reason, the
        // forbidden-vendor notice, the data-limit notice for roaming sends, and finally the
        // generic no-network toast.
        if (result == TransactionState.NONETWORK) {
            mToastHandler.removeMessages(TOAST_NONETWORK);
            mToastHandler.removeMessages(TOAST_REJECTED_RESULT);
            if(SystemHelpers.getAirPlaneMode()) {
                mToastHandler.removeMessages(TOAST_AIRPLAIN_NOUSIM);
                mToastHandler.sendEmptyMessage(TOAST_AIRPLAIN_NOUSIM);
            } else if (state.getRejectState()) {
                if(checkReject) {
	                RejectCauseUtil.RejectCause info = RejectCauseUtil.getRejectInfo(mContext);
	                if (info.hasRejectCause() && !info.canUseNetwork()) {
	                    mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_REJECTED_RESULT,
	                            info.getReason()));
	                }
                }
            } else {

            	if(SystemHelpers.isNoService()) {
            		mToastHandler.removeMessages(TOAST_NO_SVC);
                    mToastHandler.sendEmptyMessage(TOAST_NO_SVC);
            	} else {
            	
	                String strLockOrderReason = isLgtLockOrder();
	                if (!TextUtils.isEmpty(strLockOrderReason)) {
	                    mToastHandler.removeMessages(TOAST_NONETWORK);
	                    mToastHandler.removeMessages(TOAST_LgtCdmaLockOrder);
	                    mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_LgtCdmaLockOrder,
	                            strLockOrderReason));
	                } else if(FeatureConfig.isLGForbiddenVendor()) {
	                    mToastHandler.removeMessages(TOAST_NONETWORK);
	                    mToastHandler.sendEmptyMessage(TOAST_LGForbiddenVendor);
	                } else { 
                		if(SystemHelpers.isNetworkRoaming() && Transaction.SEND_TRANSACTION == transaction.getType())
                		{
                			// When roaming and isOutofControloverNetworkData returns false, the
                			// data-limit toast is shown; when it returns true, the generic one is
                			// shown.
                			if(!SystemHelpers.isOutofControloverNetworkData(this))
                			{
                    			mToastHandler.removeMessages(TOAST_ControloverNetworkData);
            					mToastHandler.sendEmptyMessage(TOAST_ControloverNetworkData);
                			} else {
                				mToastHandler.sendEmptyMessage(TOAST_NONETWORK);
                			}
                		} else {
                			mToastHandler.sendEmptyMessage(TOAST_NONETWORK);
                		}
	                }
            	}
            }
        } else {
            // A result of 5 posts TOAST_NONE, which mToastHandler handles in its default branch
            // with the not-connected string. Every other result posts the transaction's result
            // text.
            if (5 == result) {
                mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_NONE,
                        transaction.getResult()));
            } else {
                mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_REQUEST_RESULT,
                        transaction.getResult()));
            }
            //+SPAM
            if(bIsSPAMReport != false) {
                if (Transaction.SEND_TRANSACTION == transaction.getType()) {
                    
                    SendTransaction st = (SendTransaction)transaction;
                    String strSPAMReportNubmer = st.getSPAMReportNumber();
                    
                    if(strSPAMReportNubmer != null)
                    {
                        int nReturnValue;
                        
                        if(TextUtils.isEmpty(strSPAMReportNubmer)) {
                            nReturnValue = SpamManagePersister.addNoCallbackNum(mContext);
                        } else {
                            nReturnValue = SpamManagePersister.addSpam(mContext, "spamnum", strSPAMReportNubmer);
                        }
                        
                        String strReturnValue = getString(SpamManagePersister.getResultStringUsingReturnValue("spamnum", nReturnValue));
                        
                        mToastHandler.sendMessage(mToastHandler.obtainMessage(TOAST_ADD_SPAMNUM_RESULT,
                                strReturnValue));
                    }
                }
            }
            //-SPAM
        }
    }
    
    /**
     * Works only when the receive-notification setting is on. If a full-screen app is on top (the
     * check is told whether a call is active), a short toast replaces the popup. Otherwise the
     * popup shows when its setting is on and no call is active.
     */
    private void PopupNotification(Uri uri, GenericPdu msgInfo) {
        if (SettingEnvPersister.getNotificationInRcv() == true) {
            
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean fullScreenPackageOnTop = MmsUtil.isFullScreenPackageOnTop(
                    this, telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
            if (fullScreenPackageOnTop == false) {
                if (SettingEnvPersister.getPopupDisplayInRcv() == true 
                        && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    MmsUtil.PopUpNotification(this, uri, msgInfo);
                }
            } else {
                if (fullScreenPackageOnTop == true) {
                    mToastHandler.sendEmptyMessage(TOAST_NEW_MSG_FULL_SCREEN);
                }
            }
        }
    }

    /**
     * Cancels any existing timer and starts a new one, so each call restarts the full 60-second
     * deadline for everything in mPending.
     */
    private synchronized void setPendingTimer() {
        if (LOCAL_LOGV) {
            Log.d(TAG, "mTimer: " + mTimer);
        }
        if (mTimer != null) {
            mTimer.cancel();    
            mTimer = null;
        }
        mTimer = new Timer();
        mTimer.schedule(new Pending2FailTimerTask(), PendingCheckTime);
    }
    
    /**
     * Called when the connection comes up, when the next pending transaction is handled, and on
     * destroy, so deferred transactions are not failed while they are being started.
     */
    private synchronized void unsetPendingTimer() {
        if (LOCAL_LOGV) {
            Log.d(TAG, "mTimer: " + mTimer);    
        }
        if (mTimer != null) {
            mTimer.cancel();    
            mTimer = null;
        }
    }
    
    /**
     * Fails all transactions still pending when the timer expires.
     */
    private class Pending2FailTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own thread. Under the mProcessing lock it drains mPending from the
         * front, reporting each entry as NOTCONNECT with its own URI and stored box URI, detaching
         * it and releasing its start id. remove(0) comes first, so an exception later in an
         * iteration still shortens the list and the loop ends. The connection is released
         * afterwards if nothing is running.
         */
        @Override
        public void run() {
            if (LOCAL_LOGV) {
                Log.d(TAG, "Pending2FailTimerTask run");
            }
            Transaction transaction = null;
            synchronized (mProcessing) {
                while(TransactionService.this.mPending.size() > 0) {
                    try {
                        transaction = TransactionService.this.mPending.remove(0);
                        transaction.getState().setState(TransactionState.NOTCONNECT);
                        transaction.getState().setContentUri(transaction.getUri());
                        transaction.getState().setBoxTypeUri(Uri.parse(
                                transaction.getConnectionSettings().getBOXTYPEURI()));
                        processRequestResult(transaction);

                        try {
                            transaction.detach(TransactionService.this);
                            if(mProcessing.contains(transaction)) {
                                synchronized (mProcessing) {
                                    mProcessing.remove(transaction);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Unexpected Throwable.", t);
                        } finally {
                            if (LOCAL_LOGV) {
                                Log.d(TAG, "Pending2FailTimerTask serviceId: " + transaction.getServiceId());
                            }
                            stopSelfResultinClass(transaction.getServiceId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(mProcessing.size() == 0) {
                    if(LOCAL_LOGV) {
                        Log.v(TAG, "endMmsConnectivity call!");
                    }
                    endMmsConnectivity();
                }
            }
        }
    }

    /**
     * Runs on the main thread for CONNECTIVITY_ACTION. For the MMS network type, DISCONNECTED is
     * ignored and SUSPENDED releases the feature but still continues. Any other state, including
     * CONNECTED, builds settings from the APN name in the extra info and starts one pending
     * transaction directly, not through the worker handler.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.w(TAG, "ConnectivityBroadcastReceiver.onReceive() action: " + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == false) {
                return;
            }

            NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO);

            if (LOCAL_LOGV) {
                Log.v(TAG, "Handle ConnectivityBroadcastReceiver.onReceive(): " +
                        networkInfo);
            }

            if ((networkInfo != null) && (networkInfo.getType() ==
                ConnectivityManager.TYPE_MOBILE_MMS)) {
                // Check availability of the mobile network.
                if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    if (networkInfo.getState() == NetworkInfo.State.SUSPENDED) {
                        Log.v(TAG, "endMmsConnectivity call!");
                        endMmsConnectivity();
                    } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "   TYPE_MOBILE_MMS not connected, bail");
                        }
                        return;
                    }
                }

                TransactionSettings transactionSettings =
                        new TransactionSettings(TransactionService.this,
                        networkInfo.getExtraInfo());
                // Settings without an MMSC URL cannot carry a transaction, so nothing is started.
                if (TextUtils.isEmpty(transactionSettings.getMmscUrl())) {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "   empty MMSC url, bail");
                    }
                } else {
                    // 현재 사용 중인 APN 이름이 바뀌었으면 설정 값을 업데이트 한다
                    if (!networkInfo.getExtraInfo().equals(SettingEnvPersister.getCurrentApnName())) {
                        SettingEnvPersister.setCurrentApnName(networkInfo.getExtraInfo());
                    }
                    
                    // The fail timer is cancelled so deferred transactions are not failed while
                    // they start, and a lease renewal is queued to keep the feature enabled.
                    unsetPendingTimer();
                    
                    renewMmsConnectivity(false);
                    // Only the oldest pending transaction starts here; the rest follow one at a
                    // time from update() as each one finishes.
                    mServiceHandler.processPendingTransaction(
                        null, transactionSettings);
                }
            } else {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "   type is not TYPE_MOBILE_MMS, bail");
                }

                // For a non-MMS broadcast with reason "2GVoiceCallEnded", a lease renewal is
                // queued. It calls beginMmsConnectivity after APN_EXTENSION_WAIT if anything is
                // processing.
                if ((networkInfo != null)
                     && "2GVoiceCallEnded".equals(networkInfo.getReason())) {
                    if (LOCAL_LOGV)
                        Log.v(TAG, "   reason is 2GVoiceCallEnded, retrying mms connectivity");
                    renewMmsConnectivity(false);
                }
            }
        }
    }

    /**
     * Handles start intents, transaction requests and lease renewals one at a time on the worker
     * looper.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        private String decodeMessage(Message msg) {
            if (msg.what == EVENT_QUIT) {
                return "EVENT_QUIT";
            } else if (msg.what == EVENT_CONTINUE_MMS_CONNECTIVITY) {
                return "EVENT_CONTINUE_MMS_CONNECTIVITY";
            } else if (msg.what == EVENT_TRANSACTION_REQUEST) {
                return "EVENT_TRANSACTION_REQUEST";
            } else if (msg.what == EVENT_HANDLE_NEXT_PENDING_TRANSACTION) {
                return "EVENT_HANDLE_NEXT_PENDING_TRANSACTION";
            } else if (msg.what == EVENT_NEW_INTENT) {
                return "EVENT_NEW_INTENT";
            }
            return "unknown message.what";
        }

        @Override
        public void handleMessage(Message msg) {
            if (LOCAL_LOGV) {
                Log.v(TAG, "Handling incoming message: " + msg + " = " + decodeMessage(msg));
            }

            Transaction transaction = null;

            switch (msg.what) {
                case EVENT_NEW_INTENT:
                    onNewIntent((Intent)msg.obj, msg.arg1);
                    break;

                case EVENT_QUIT:
                    getLooper().quit();
                    return;

                // The lease loop ends when nothing is processing. Otherwise the feature is
                // requested again, and only APN_ALREADY_ACTIVE schedules the next renewal. A
                // connection still coming up, or an IOException, ends the loop.
                case EVENT_CONTINUE_MMS_CONNECTIVITY:
                    synchronized (mProcessing) {
                        if (mProcessing.isEmpty()) {
                            return;
                        }
                    }

                    if (LOCAL_LOGV) {
                        Log.v(TAG, "handle EVENT_CONTINUE_MMS_CONNECTIVITY event...");
                    }

                    try {
                        int result = beginMmsConnectivity(-1);
                        if (result != PhoneConstants.APN_ALREADY_ACTIVE) {
                            Log.v(TAG, "Extending MMS connectivity returned " + result +
                                    " instead of APN_ALREADY_ACTIVE");
                            return;
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Attempt to extend use of MMS connectivity failed");
                        return;
                    }

                    renewMmsConnectivity(true);
                    break;
                case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
                    // transaction is null here, so processPendingTransaction takes the oldest
                    // pending entry and applies the settings sent by update().
                    unsetPendingTimer();
                    processPendingTransaction(transaction, (TransactionSettings)msg.obj);
                    break;
                // A null transaction on leaving this block means nothing was started for
                // serviceId. That start is stopped, and connectivity is ended if nothing else is
                // processing or pending.
                case EVENT_TRANSACTION_REQUEST:
                    int serviceId = msg.arg1;
                    try {
                        TransactionBundle args = (TransactionBundle) msg.obj;
                        transaction = createTransaction(serviceId, args);
                        if (transaction == null) {
                            return;
                        }

                        if (!processTransaction(transaction)) {
                            transaction = null;
                            return;
                        }

                        if (LOCAL_LOGV) {
                            Log.v(TAG, "Started processing of incoming message: " + msg);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Exception occurred while handling message: " + msg, ex);

                        // A transaction that was built but failed while starting is reported as
                        // NOTCONNECT with the bundle's URIs, then detached and removed. It is set
                        // to null so the finally block releases its start.
                        if (transaction != null) {
                            TransactionBundle args = (TransactionBundle) msg.obj;
                            
                            transaction.getState().setState(TransactionState.NOTCONNECT);
                            transaction.getState().setContentUri(Uri.parse(args.getUri()));
                            transaction.getState().setBoxTypeUri(Uri.parse(args.getBoxTypeUri()));
                            
                            processRequestResult(transaction);
                            try {
                                transaction.detach(TransactionService.this);
                                if(mProcessing.contains(transaction)) {
                                    synchronized (mProcessing) {
                                        mProcessing.remove(transaction);
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "Unexpected Throwable.", t);
                            } finally {
                                transaction = null;
                            }
                        }
                    } finally {
                        if (transaction == null) {
                            if (LOCAL_LOGV) {
                                Log.v(TAG, "Transaction was null. Stopping self: " + serviceId);
                            }
                            synchronized (mProcessing) {
                                if (mProcessing.isEmpty() && mPending.isEmpty()) {
                                    endMmsConnectivity();
                                }
                            }
                            stopSelfResultinClass(serviceId);
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "what=" + msg.what);
                    break;
            }
        }

        /**
         * Starts at most one transaction: the oldest in mPending if there is one, otherwise the
         * one passed in. New settings replace its old ones after
         * settings.restoreExtraValues(pre_settings), unless they are the same object. If starting
         * throws IOException, the transaction goes back to the end of mPending and the fail timer
         * restarts. With nothing to start and nothing running, the MMS feature is released.
         */
        public void processPendingTransaction(
                Transaction transaction, TransactionSettings settings) {

            Transaction pendingTxn = transaction;
            int numProcessTransaction = 0;
            if (LOCAL_LOGV) {
                Log.v(TAG, "processPendingTxn: transaction=" + transaction);
            }

            synchronized (mProcessing) {
                if (mPending.size() != 0) {
                    pendingTxn = mPending.remove(0);
                }
                // The count is taken under the same lock, so the idle check below matches the
                // moment the queue was read.
                numProcessTransaction = mProcessing.size();
            }

            if (pendingTxn != null) {
                // Set connection parameters for this transaction
                if (settings != null) {
                    TransactionSettings pre_settings = pendingTxn.getConnectionSettings();
                    
                    if (pre_settings != null) {
                        if (settings != pre_settings) {
                            settings.restoreExtraValues(pre_settings);
                        }
                    }
                    
                    pendingTxn.setConnectionSettings(settings);
                }
                int serviceId = -1;
                try {
                    serviceId = pendingTxn.getServiceId();
                    Log.v(TAG, "processPendingTxn - process serviceId: " + serviceId);
                    
                    if (processTransaction(pendingTxn)) {
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "Started deferred processing of transaction  "
                                    + pendingTxn);
                        }
                    } else {
                        pendingTxn = null;
                        stopSelfResultinClass(serviceId);
                    }
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                    synchronized (mProcessing) {
                        mPending.add(pendingTxn);
                    }
                    setPendingTimer();
                }
            } else if (numProcessTransaction == 0) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "processPendingTxn: no more transaction, endMmsConnectivity call!");
                }
                endMmsConnectivity();
            }
        }

        /**
         * Internal method to begin processing a transaction.
         * @param transaction the transaction. Must not be {@code null}.
         * @return {@code true} if process has begun or will begin. {@code false}
         * if the transaction should be discarded.
         * @throws IOException if connectivity for MMS traffic could not be
         * established.
         */
        private boolean processTransaction(Transaction transaction) throws IOException {
            // Check if transaction already processing
            synchronized (mProcessing) {
                // Runs on the worker or, through the connectivity receiver, on the main thread,
                // and holds the mProcessing lock across the connectivity request. A transaction
                // equivalent to one already pending or running is treated as accepted and dropped.
                // Otherwise, a connection still coming up defers it with the fail timer, and a
                // full processing set defers it without the timer, for update() to pick up. Else
                // it joins mProcessing and starts. IOException from beginMmsConnectivity goes to
                // the caller.
                for (Transaction t : mPending) {
                    if (t.isEquivalent(transaction)) {
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "Transaction already pending serviceId: "
                                    + transaction.getServiceId());
                        }
                        return true;
                    }
                }
                for (Transaction t : mProcessing) {
                    if (t.isEquivalent(transaction)) {
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "Duplicated transaction serviceId: "
                                    + transaction.getServiceId());
                        }
                        return true;
                    }
                }

                /*
                 * Make sure that the network connectivity necessary
                 * for MMS traffic is enabled. If it is not, we need
                 * to defer processing the transaction until
                 * connectivity is established.
                 */
                if (LOCAL_LOGV) {
                    Log.v(TAG, "processTransaction: call beginMmsConnectivity...");
                }

                int connectivityResult = beginMmsConnectivity(
                        transaction.getType());

                Log.v(TAG, String.format("ServiceId(%d) --> beginMmsConnectivity-connectivityResult(%d)",
                        transaction.getServiceId(), connectivityResult));
                
                // The deferred transaction starts when the receiver sees the MMS network and calls
                // processPendingTransaction, or fails if the 60-second timer fires first.
                if (connectivityResult == PhoneConstants.APN_REQUEST_STARTED) {
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "processTransaction: connResult=APN_REQUEST_STARTED, " +
                        "defer transaction pending MMS connectivity");
                    }

                    mPending.add(transaction);
                    setPendingTimer();

                    return true;
                }
                
                // When mProcessingCapacity transactions are already running, the new one waits in
                // mPending until update() frees a slot.
                if (mProcessing.size() >= mProcessingCapacity) {
                    // 처리 중인 트랜잭션 수가 Capacity 이상이면 pending 시킨다
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "mProcessing.size(): " + mProcessing.size()
                                + "over Capacity(" + mProcessingCapacity + ")");
                    }
                    mPending.add(transaction);
                    
                    return true;
                }

                if (connectivityResult == PhoneConstants.APN_TYPE_NOT_AVAILABLE) {
                    // network error 시에 pending queue 로 대기하도록 한다
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "mProcessing.size(): " + mProcessing.size() + " PhoneConstants.APN_TYPE_NOT_AVAILABLE");
                    }
                    mPending.add(transaction);
                    return true;                    
                }

                if (LOCAL_LOGV) {
                    Log.v(TAG, "Adding transaction to 'mProcessing' list: " + transaction);
                }
                mProcessing.add(transaction);
            }

            // Set a timer to keep renewing our "lease" on the MMS connection
            renewMmsConnectivity(true);

            if (LOCAL_LOGV) {
                Log.v(TAG, "processTransaction: starting transaction " + transaction);
            }

            // If using RetryScheduler, then transactions will be retried using
            // RetryScheduler.
            // The code inside the if has to be executed before the transaction
            // is run, because the transaction will be removed from mProcessing
            // ( so isEquivalent() will not have access to all the transactions
            // mProcessing.
            if (MmsConfig.getRetrySchedulerEnabled()) {
                transaction.attach(RetryScheduler.getInstance(TransactionService.this));
            }
            
            // Attaching before process() means the service is already an observer when the
            // transaction reports completion.
            transaction.attach(TransactionService.this);
            transaction.process();
            return true;
        }
    }
}
