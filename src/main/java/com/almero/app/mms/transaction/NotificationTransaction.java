package com.almero.app.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;

import java.io.IOException;

/**
 * Handles an m-notification-ind pushed by the MMSC. The notification is stored in the inbox
 * (unless the same content location is stored already); then, with auto-download on, the message
 * is retrieved at once through a RetrieveTransaction on the stored row, otherwise the MMSC is told
 * the download is deferred and the notification waits for the user.
 */
public class NotificationTransaction extends Transaction implements Runnable {
    private static final String TAG = "NotificationTransaction";
    private static final boolean LOCAL_LOGV = true;

    // DownloadManager state of a notification whose M-NotifyResp.ind has gone out.
    private static final int STATE_NOTIFY_RESP_SENT = 128;

    private final Uri mUri;
    private final NotificationInd mNotificationInd;
    private final String mContentLocation;
    private volatile RetrieveTransaction mRetrieveTransaction;

    /**
     * For a notification already stored at uriString.
     */
    public NotificationTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uriString) throws MmsException {
        super(context, serviceId, connectionSettings);

        mUri = Uri.parse(uriString);
        GenericPdu pdu = PduPersister.getPduPersister(context).load(mUri);
        if (!(pdu instanceof NotificationInd)) {
            throw new MmsException("Not an m-notification-ind: " + uriString);
        }
        mNotificationInd = (NotificationInd) pdu;
        mContentLocation = getContentLocation(mNotificationInd);
        mId = mContentLocation;

        init(connectionSettings);
    }

    /**
     * For a notification straight from a WAP push: it is stored in the inbox first. A
     * notification whose content location is stored already throws MmsException.
     */
    public NotificationTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, NotificationInd ind) throws MmsException {
        super(context, serviceId, connectionSettings);

        mUri = persistNotification(context, ind);
        if (mUri == null) {
            throw new MmsException("Duplicated notification: "
                    + getContentLocation(ind));
        }
        mNotificationInd = ind;
        mContentLocation = getContentLocation(ind);
        mId = mContentLocation;

        init(connectionSettings);
    }

    private void init(TransactionSettings connectionSettings) {
        initBoxTypeUri(connectionSettings, Mms.Inbox.CONTENT_URI);
        if (LOCAL_LOGV) {
            Log.v(TAG, "X-Mms-Content-Location: " + mContentLocation + " stored at " + mUri);
        }
    }

    private static String getContentLocation(NotificationInd ind) {
        byte[] location = ind.getContentLocation();
        return location == null ? null : new String(location);
    }

    /**
     * Stores the notification in the inbox (in its sender's thread) and returns its URI, or null
     * when a message with the same content location is stored already.
     */
    static Uri persistNotification(Context context, NotificationInd ind) throws MmsException {
        String contentLocation = getContentLocation(ind);
        if (contentLocation == null) {
            throw new MmsException("m-notification-ind without X-Mms-Content-Location");
        }
        if (isDuplicateNotification(context, contentLocation)) {
            Log.w(TAG, "Duplicated notification: " + contentLocation);
            return null;
        }
        return PduPersister.getPduPersister(context).persist(
                ind, Mms.Inbox.CONTENT_URI, true, false, null);
    }

    private static boolean isDuplicateNotification(Context context, String contentLocation) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Mms.CONTENT_URI, new String[] { Mms._ID },
                Mms.CONTENT_LOCATION + " = ?", new String[] { contentLocation }, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public void process() {
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void run() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        boolean autoDownload = downloadManager.isAuto();
        if (LOCAL_LOGV) {
            Log.v(TAG, "Notification transaction launched: " + this + " autoDownload=" + autoDownload);
        }

        try {
            if (autoDownload) {
                retrieve();
            } else {
                // Tell the MMSC once that the download waits for the user.
                if (downloadManager.getState(mUri) == 0) {
                    sendNotifyRespInd(PduHeaders.STATUS_DEFERRED);
                    downloadManager.markState(mUri, STATE_NOTIFY_RESP_SENT);
                }
                mTransactionState.setState(TransactionState.SUCCESS);
                mTransactionState.setContentUri(mUri);
            }
        } catch (Throwable t) {
            Log.e(TAG, Log.getStackTraceString(t));
        } finally {
            if (mTransactionState.getContentUri() == null) {
                mTransactionState.setContentUri(mUri);
            }
            if (mTransactionState.getState() == TransactionState.INITIALIZED) {
                mTransactionState.setState(TransactionState.FAILED);
                Log.e(TAG, "NotificationTransaction failed.");
            }
            if (getResult() == null && mTransactionState.getState() == TransactionState.FAILED) {
                setResult(mContext.getString(R.string.tstoast_rcv_fail));
            }
            notifyObservers();
        }
    }

    /**
     * Runs the download of the stored row on this thread and takes over its outcome.
     */
    private void retrieve() throws MmsException {
        RetrieveTransaction retrieve = new RetrieveTransaction(mContext, getServiceId(),
                mTransactionSettings, mUri.toString());
        retrieve.mThread = Thread.currentThread();
        mRetrieveTransaction = retrieve;
        try {
            retrieve.run();
        } finally {
            mRetrieveTransaction = null;
        }

        TransactionState state = retrieve.getState();
        mTransactionState.setState(state.getState());
        mTransactionState.setContentUri(state.getContentUri());
        if (state.getBoxTypeUri() != null) {
            mTransactionState.setBoxTypeUri(state.getBoxTypeUri());
        }
        mTransactionState.setRejectState(state.getRejectState());
        setResult(retrieve.getResult());
    }

    private void sendNotifyRespInd(int status) throws MmsException, IOException {
        NotifyRespInd notifyRespInd = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
                mNotificationInd.getTransactionId(), status);
        byte[] pdu = new PduComposer(mContext, notifyRespInd).make();
        if (MmsConfig.getNotifyWapMMSC()) {
            sendPdu(pdu, mContentLocation);
        } else {
            sendPdu(pdu);
        }
    }

    /**
     * A running download is stopped too.
     */
    @Override
    public boolean Interrupt() {
        boolean accepted = super.Interrupt();
        RetrieveTransaction retrieve = mRetrieveTransaction;
        if (accepted && retrieve != null) {
            retrieve.Interrupt();
        }
        return accepted;
    }

    @Override
    public int getType() {
        return NOTIFICATION_TRANSACTION;
    }

    @Override
    public Uri getUri() {
        return transConfig.change2BasicUri(mUri);
    }
}
