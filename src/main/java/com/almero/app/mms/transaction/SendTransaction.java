/*
 * Sends a stored m-send-req to the MMSC on a worker thread and records the m-send-conf's answer on
 * the message row. run loads the PDU, stamps it with the send time, the sender and possibly a
 * fresh transaction id, and writes those back. It then composes and posts the PDU and parses the
 * reply, and only a response status of OK moves the row to the sent box and yields SUCCESS. The
 * finally block turns every other outcome into FAILED, or CANCELED when the thread was
 * interrupted, fills in a missing result text and notifies observers.
 */
package com.almero.app.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.pdu.SpamMessageBuilder;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpResponse;

/**
 * Sends the m-send-req stored at a message URI (in the outbox) to the MMSC and stores the
 * m-send-conf's answer on the row: its response status and, on OK, the Message-ID, after which
 * the message moves to the sent box. A spam report is built from the reported message or call
 * (SpamMessageBuilder) and stored in the outbox first; its reported number goes back to
 * TransactionService.
 */
public class SendTransaction extends Transaction implements Runnable {
    private static final String TAG = "SendTransaction";
    private static final boolean LOCAL_LOGV = true;

    private final Uri mSendReqURI;
    private final boolean mIsSPAMReport;
    /**
     * Set only by the spam-report constructor, from the builder's address, and null otherwise.
     */
    private String mSPAMReportNumber;
    /**
     * The last HTTP response handed to setResponse, null until then, and read only when sendPdu
     * throws IOException.
     */
    private HttpResponse mResponse;

    public SendTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri) {
        super(context, serviceId, connectionSettings);
        mSendReqURI = Uri.parse(uri);
        mIsSPAMReport = false;
        init(connectionSettings);
    }

    /**
     * With isSPAMReport, uri is the reported message (sms, mms) or call log entry; the report
     * itself is built and stored in the outbox here.
     */
    public SendTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri, boolean isSPAMReport)
            throws MmsException {
        super(context, serviceId, connectionSettings);
        mIsSPAMReport = isSPAMReport;
        if (isSPAMReport) {
            SpamMessageBuilder builder = new SpamMessageBuilder(context, Uri.parse(uri));
            SendReq report = builder.build();
            mSPAMReportNumber = builder.getAddress();
            // The report is persisted before any sending, so a later failure leaves it in the
            // outbox under this URI. A MmsException from persist leaves the constructor.
            mSendReqURI = PduPersister.getPduPersister(context).persist(
                    report, Mms.Outbox.CONTENT_URI, false, false, null);
        } else {
            mSendReqURI = Uri.parse(uri);
        }
        init(connectionSettings);
    }

    private void init(TransactionSettings connectionSettings) {
        // mId is the URI of the stored m-send-req, which for a spam report is the new outbox row
        // and not the reported item.
        mId = mSendReqURI.toString();
        initBoxTypeUri(connectionSettings, Mms.Outbox.CONTENT_URI);
        if (LOCAL_LOGV) {
            Log.v(TAG, "SendTransaction: " + mSendReqURI + " spam report: " + mIsSPAMReport);
        }
    }

    public boolean getIsSPAMReport() {
        return mIsSPAMReport;
    }

    /**
     * The reported sender: null for a call log report, empty when the message had no sender.
     */
    public String getSPAMReportNumber() {
        return mSPAMReportNumber;
    }

    @Override
    public void process() {
        // The finally block of run checks mThread's interrupt flag to tell a cancel from a
        // failure.
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void run() {
        try {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            GenericPdu pdu = persister.load(mSendReqURI);
            if (!(pdu instanceof SendReq)) {
                throw new MmsException("Not an m-send-req: " + mSendReqURI);
            }
            SendReq sendReq = (SendReq) pdu;

            // The date goes out as the moment of sending, and is stored the same.
            long date = System.currentTimeMillis() / 1000L;
            // Mms.DATE holds seconds, so a clock of 12,345 ms gives 12.
            sendReq.setDate(date);
            // values gathers the date and, when it is replaced, the transaction id, and both are
            // written to the row in one update before the post so the stored copy matches what is
            // sent.
            ContentValues values = new ContentValues(2);
            values.put(Mms.DATE, date);

            // This phone's number, or the MMSC inserts it.
            String lineNumber = MessageUtils.getFromNumber();
            if (!TextUtils.isEmpty(lineNumber)) {
                sendReq.setFrom(new EncodedStringValue(lineNumber));
            } else {
                sendReq.setFrom(new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR));
            }

            // Each send gets its own transaction id when so configured; one is needed anyway.
            if (MmsConfig.getTransIdEnabled() || sendReq.getTransactionId() == null) {
                // The id is T followed by the clock in hex, so a clock of 255 ms would give Tff,
                // and two sends in the same millisecond get the same id.
                byte[] tranId = ("T" + Long.toHexString(System.currentTimeMillis())).getBytes();
                sendReq.setTransactionId(tranId);
                values.put(Mms.TRANSACTION_ID, new String(tranId));
            }
            SqliteWrapper.update(mContext, mContext.getContentResolver(),
                    mSendReqURI, values, null, null);

            byte[] request = new PduComposer(mContext, sendReq).make();
            if (request == null) {
                throw new MmsException("Could not compose the m-send-req of " + mSendReqURI);
            }

            byte[] response;
            try {
                response = sendPdu(request, mTransactionSettings.getMmscUrl(), mSendReqURI);
            } catch (IOException e) {
                // The HTTP status, when there was one, gives the result text.
                transConfig.processofHttpStatus(mContext, this, 0, mResponse);
                // The rethrow lets the catch below log it and finally mark the send FAILED or
                // CANCELED. A result text set by processofHttpStatus, if any, is kept, because
                // finally only fills in a missing one.
                throw e;
            }

            // A null body, or one that does not parse to an m-send-conf, ends as FAILED without
            // touching the row.
            GenericPdu conf = (response == null) ? null : new PduParser(response, true).parse();
            if (!(conf instanceof SendConf)) {
                Log.e(TAG, "No m-send-conf in the answer to " + mSendReqURI);
                mTransactionState.setState(TransactionState.FAILED);
                return;
            }
            SendConf sendConf = (SendConf) conf;

            byte[] sentTranId = sendReq.getTransactionId();
            byte[] confTranId = sendConf.getTransactionId();
            // A differing id is only logged and the reply is still used. A conf with no id is not
            // compared.
            if (confTranId != null && !Arrays.equals(sentTranId, confTranId)) {
                Log.w(TAG, "Transaction id of the m-send-conf (" + new String(confTranId)
                        + ") differs from the m-send-req's (" + new String(sentTranId) + ")");
            }

            int respStatus = sendConf.getResponseStatus();
            values = new ContentValues(2);
            values.put(Mms.RESPONSE_STATUS, respStatus);

            // A refusal stores the status on the row and leaves the message in the outbox. The
            // return still runs the finally block.
            if (respStatus != PduHeaders.RESPONSE_STATUS_OK) {
                SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        mSendReqURI, values, null, null);
                Log.e(TAG, "Server refused " + mSendReqURI + ": response status " + respStatus);
                mTransactionState.setState(TransactionState.FAILED);
                return;
            }

            byte[] messageId = sendConf.getMessageId();
            if (messageId != null) {
                // Message-ID is stored as an ISO string, and a reply without one still moves the
                // message.
                values.put(Mms.MESSAGE_ID, PduPersister.toIsoString(messageId));
            }
            SqliteWrapper.update(mContext, mContext.getContentResolver(),
                    mSendReqURI, values, null, null);

            // On success the new sent-box URI, not mSendReqURI, becomes the content URI.
            Uri sentUri = persister.move(mSendReqURI, Mms.Sent.CONTENT_URI);
            mTransactionState.setState(TransactionState.SUCCESS);
            mTransactionState.setContentUri(sentUri);
            mTransactionState.setBoxTypeUri(Mms.Sent.CONTENT_URI);
        } catch (Throwable t) {
            Log.e(TAG, Log.getStackTraceString(t));
        } finally {
            if (mTransactionState.getState() != TransactionState.SUCCESS) {
                // mThread is null if run was called without process, and then a failure is never
                // treated as a cancel.
                if (mThread != null && mThread.isInterrupted()) {
                    mTransactionState.setState(TransactionState.CANCELED);
                    Log.e(TAG, "Sending canceled: " + mSendReqURI);
                } else {
                    mTransactionState.setState(TransactionState.FAILED);
                    Log.e(TAG, "Sending failed: " + mSendReqURI);
                }
                mTransactionState.setContentUri(mSendReqURI);
            }
            // A text set earlier, such as by processofHttpStatus, takes precedence over these
            // defaults.
            if (getResult() == null) {
                switch (mTransactionState.getState()) {
                    case TransactionState.SUCCESS:
                        setResult(mContext.getString(R.string.str_send_ok));
                        break;
                    case TransactionState.CANCELED:
                        setResult(mContext.getString(R.string.tstoast_cacelprocess_success));
                        break;
                    default:
                        setResult(mContext.getString(R.string.str_send_failed));
                        break;
                }
            }
            // Called on every path, after the state and result are final.
            notifyObservers();
        }
    }

    /**
     * Kept for the status text of a failed exchange.
     */
    @Override
    public void setResponse(HttpResponse response, byte[] body) {
        super.setResponse(response, body);
        // The body is passed on to Transaction, and only the response object is kept here.
        mResponse = response;
    }

    @Override
    public int getType() {
        return SEND_TRANSACTION;
    }

    @Override
    public Uri getUri() {
        return transConfig.change2BasicUri(mSendReqURI);
    }
}
