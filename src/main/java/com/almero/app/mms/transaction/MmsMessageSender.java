package com.almero.app.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.text.TextUtils;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.ReadRecInd;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.util.Log;

/**
 * Queues a composed MMS (an m-send-req stored as a draft, or in the reserve box) for sending: its
 * send headers are completed, it moves to the outbox and TransactionService is asked to send it.
 * Also queues spam reports and read reports.
 */
public class MmsMessageSender implements MessageSender {
    private static final String TAG = "MmsMessageSender";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = true;

    // A message kept by the MMSC for a week at most.
    private static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 60 * 60;

    private final Context mContext;
    private final Uri mMessageUri;
    private final long mMessageSize;
    /**
     * The box the message waits in before it is sent: the draft box, or the reserve box for a
     * reserved message.
     */
    private final Uri mBoxUri;

    public MmsMessageSender(Context context, Uri location, long messageSize) {
        this(context, location, messageSize, Mms.Draft.CONTENT_URI);
    }

    public MmsMessageSender(Context context, Uri location, long messageSize, Uri boxUri) {
        mContext = context;
        mMessageUri = location;
        mMessageSize = messageSize;
        mBoxUri = boxUri;

        if (mMessageUri == null) {
            throw new IllegalArgumentException("Null message URI.");
        }
    }

    /**
     * token is the thread the message belongs to. Returns true once the message is queued; the
     * outcome comes later from TransactionService.
     */
    public boolean sendMessage(long token) throws MmsException {
        PduPersister persister = PduPersister.getPduPersister(mContext);
        GenericPdu pdu = persister.load(mMessageUri);

        if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
            throw new MmsException("Invalid message: " + pdu.getMessageType());
        }
        SendReq sendReq = (SendReq) pdu;

        checkPendingSize(sendReq);
        updatePreferencesHeaders(sendReq);
        persister.updateHeaders(mMessageUri, sendReq);

        Uri outboxUri = persister.move(mMessageUri, Mms.Outbox.CONTENT_URI);
        if (token > 0) {
            ContentValues values = new ContentValues(1);
            values.put(Mms.THREAD_ID, token);
            SqliteWrapper.update(mContext, mContext.getContentResolver(),
                    outboxUri, values, null, null);
        }

        if (LOCAL_LOGV) {
            Log.v(TAG, "sendMessage: " + mMessageUri + " from " + mBoxUri + " -> " + outboxUri
                    + " thread " + token + " size " + sendReq.getMessageSize());
        }

        TransactionBundle args = new TransactionBundle(Transaction.SEND_TRANSACTION,
                outboxUri.toString());
        args.setBoxTypeUri(Mms.Outbox.CONTENT_URI.toString());
        startTransactionService(mContext, args);
        return true;
    }

    /**
     * Reports the message (or call) at the URI given to the constructor as spam; the report is
     * built and sent by a SendTransaction.
     */
    public void sendSPAMReportMessage() throws MmsException {
        TransactionBundle args = new TransactionBundle(Transaction.SEND_TRANSACTION,
                mMessageUri.toString());
        args.setIsSPAMReport(true);
        args.setBoxTypeUri(Mms.Outbox.CONTENT_URI.toString());

        if (LOCAL_LOGV) {
            Log.v(TAG, "sendSPAMReportMessage: " + mMessageUri);
        }
        startTransactionService(mContext, args);
    }

    /**
     * The date is the moment of queueing. The size, class, priority and expiry are filled in
     * where the composer left them open; the reserve box keeps the size it stored.
     */
    private void updatePreferencesHeaders(SendReq sendReq) throws MmsException {
        sendReq.setDate(System.currentTimeMillis() / 1000L);

        if (mMessageSize > 0) {
            sendReq.setMessageSize(mMessageSize);
        }
        if (sendReq.getMessageClass() == null) {
            sendReq.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        }
        if (sendReq.getExpiry() <= 0) {
            sendReq.setExpiry(DEFAULT_EXPIRY_TIME);
        }
        try {
            if (sendReq.getPriority() == 0) {
                sendReq.setPriority(PduHeaders.PRIORITY_NORMAL);
            }
        } catch (InvalidHeaderValueException e) {
            throw new MmsException(e);
        }
    }

    /**
     * Refuses the message when the messages already waiting in the outbox and this one together
     * exceed the share of the MMS size limit that may wait at once.
     */
    private void checkPendingSize(SendReq sendReq) throws MmsException {
        long size = mMessageSize > 0 ? mMessageSize : sendReq.getMessageSize();
        long allowed = (long) MmsConfig.getMaxMessageSize()
                * MmsConfig.getMaxSizeScaleForPendingMmsAllowed();

        long pending = 0;
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                Mms.Outbox.CONTENT_URI, new String[] { Mms.MESSAGE_SIZE }, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    pending += cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        if (pending + size > allowed) {
            throw new MmsException("Too much MMS waiting to be sent: " + pending + " + " + size
                    + " bytes, " + allowed + " allowed");
        }
    }

    /**
     * Stores a read report (m-read-rec-ind) for messageId, addressed to its sender, in the outbox
     * and asks TransactionService to send it. Nothing is sent when read reports are turned off.
     */
    public static void sendReadRec(Context context, String to, String messageId, int status) {
        if (!MmsConfig.getReadRecTransactionEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(to) || TextUtils.isEmpty(messageId)) {
            Log.w(TAG, "sendReadRec: no recipient or message id");
            return;
        }

        EncodedStringValue[] sender = EncodedStringValue.encodeStrings(new String[] { to });
        try {
            ReadRecInd readRec = new ReadRecInd(
                    new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes()),
                    messageId.getBytes(),
                    PduHeaders.CURRENT_MMS_VERSION,
                    status,
                    sender);
            readRec.setDate(System.currentTimeMillis() / 1000L);

            Uri uri = PduPersister.getPduPersister(context).persist(
                    readRec, Mms.Outbox.CONTENT_URI, false, false, null);

            TransactionBundle args = new TransactionBundle(Transaction.READREC_TRANSACTION,
                    uri.toString());
            args.setBoxTypeUri(Mms.Outbox.CONTENT_URI.toString());
            startTransactionService(context, args);
        } catch (InvalidHeaderValueException e) {
            Log.e(TAG, "Invalid header value", e);
        } catch (MmsException e) {
            Log.e(TAG, "Persist message failed", e);
        }
    }

    private static void startTransactionService(Context context, TransactionBundle args) {
        Intent intent = new Intent(context, TransactionService.class);
        intent.putExtras(args.getBundle());
        context.startService(intent);
    }
}
