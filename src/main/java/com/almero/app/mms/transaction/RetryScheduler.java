package com.almero.app.mms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.MmsSms.PendingMessages;

import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;

/**
 * Plans the next try of MMS work that failed, in the pending-message table: each failure of a
 * transaction raises its retry index and moves its due time by the retry scheme's delay, until
 * the scheme's limit is used up. An alarm wakes TransactionService (ACTION_ONALARM) at the
 * earliest due time, and its scan relaunches what is due.
 */
public class RetryScheduler implements Observer {
    private static final String TAG = "RetryScheduler";
    private static final boolean LOCAL_LOGV = transConfig.LOCAL_LOGV_OBSERVER;

    // DownloadManager states of a download that failed and will, or will not, be retried.
    private static final int STATE_TRANSIENT_FAILURE = 130;
    private static final int STATE_PERMANENT_FAILURE = 135;

    private static RetryScheduler sInstance;

    private final Context mContext;

    private RetryScheduler(Context context) {
        mContext = context;
    }

    public static synchronized RetryScheduler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RetryScheduler(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Called when a transaction ends. A failed one (state 2, or 5 when it failed before or while
     * being processed) is planned for another try.
     */
    @Override
    public void update(Observable observable) {
        Transaction t = (Transaction) observable;
        int state = t.getState().getState();
        if (LOCAL_LOGV) {
            Log.v(TAG, "update: " + t + " state=" + state);
        }
        if (state != TransactionState.FAILED && state != TransactionState.NOTCONNECT) {
            return;
        }
        Uri uri = t.getUri();
        if (uri == null) {
            return;
        }
        scheduleRetry(uri, t.getType(), Telephony.MmsSms.ERR_TYPE_GENERIC);
        setRetryAlarm(mContext);
    }

    /**
     * Counts a try that could not reach the network.
     */
    public void upCountRetryIndex(Uri uri, int transactionType) {
        if (uri == null) {
            return;
        }
        scheduleRetry(uri, transactionType, Telephony.MmsSms.ERR_TYPE_TRANSPORT_FAILURE);
        setRetryAlarm(mContext);
    }

    private void scheduleRetry(Uri uri, int transactionType, int errorType) {
        long msgId;
        try {
            msgId = ContentUris.parseId(transConfig.change2BasicUri(uri));
        } catch (NumberFormatException e) {
            Log.e(TAG, "No message id in " + uri);
            return;
        }

        Uri pendingUri = PendingMessages.CONTENT_URI.buildUpon()
                .appendQueryParameter("protocol", "mms")
                .appendQueryParameter("message", String.valueOf(msgId))
                .build();
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                pendingUri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "No pending row for " + uri);
                }
                return;
            }
            long pendingId = cursor.getLong(cursor.getColumnIndexOrThrow(PendingMessages._ID));
            int retryIndex = cursor.getInt(cursor.getColumnIndexOrThrow(
                    PendingMessages.RETRY_INDEX)) + 1;
            boolean outgoing = transactionType == Transaction.SEND_TRANSACTION
                    || transactionType == Transaction.READREC_TRANSACTION;
            DefaultRetryScheme scheme = new DefaultRetryScheme(retryIndex, outgoing
                    ? AbstractRetryScheme.OUTGOING : AbstractRetryScheme.INCOMING);

            String where = PendingMessages._ID + " = ?";
            String[] whereArgs = new String[] { String.valueOf(pendingId) };
            long now = System.currentTimeMillis();
            if (retryIndex < scheme.getRetryLimit()) {
                ContentValues values = new ContentValues(4);
                values.put(PendingMessages.DUE_TIME, now + scheme.getWaitingInterval());
                values.put(PendingMessages.RETRY_INDEX, retryIndex);
                values.put(PendingMessages.ERROR_TYPE, errorType);
                values.put(PendingMessages.LAST_TRY, now);
                SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        PendingMessages.CONTENT_URI, values, where, whereArgs);
                if (!outgoing) {
                    DownloadManager.getInstance().markState(uri, STATE_TRANSIENT_FAILURE);
                }
                if (LOCAL_LOGV) {
                    Log.v(TAG, "Retry " + retryIndex + " of " + uri + " in "
                            + scheme.getWaitingInterval() + " ms");
                }
            } else if (outgoing) {
                // Out of retries: the message stays in the failed box and leaves the queue.
                SqliteWrapper.delete(mContext, mContext.getContentResolver(),
                        pendingUri, null, null);
                Log.w(TAG, "No retries left for " + uri);
            } else {
                // A download out of retries stays for the user, but the scan skips it.
                ContentValues values = new ContentValues(2);
                values.put(PendingMessages.ERROR_TYPE, Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT);
                values.put(PendingMessages.LAST_TRY, now);
                SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        PendingMessages.CONTENT_URI, values, where, whereArgs);
                DownloadManager.getInstance().markState(uri, STATE_PERMANENT_FAILURE);
                Log.w(TAG, "No retries left for " + uri);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the alarm for the earliest pending try, or none when nothing waits.
     */
    public static void setRetryAlarm(Context context) {
        Cursor cursor = PduPersister.getPduPersister(context).getPendingMessages(Long.MAX_VALUE);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                long retryAt = cursor.getLong(cursor.getColumnIndexOrThrow(PendingMessages.DUE_TIME));
                long now = System.currentTimeMillis();
                if (retryAt < now) {
                    retryAt = now;
                }

                Intent service = new Intent(TransactionService.ACTION_ONALARM, null,
                        context, TransactionService.class);
                PendingIntent operation = PendingIntent.getService(context, 0, service,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC, retryAt, operation);

                if (LOCAL_LOGV) {
                    Log.v(TAG, "Next retry is scheduled at "
                            + (retryAt - now) + " ms from now");
                }
            }
        } finally {
            cursor.close();
        }
    }
}
