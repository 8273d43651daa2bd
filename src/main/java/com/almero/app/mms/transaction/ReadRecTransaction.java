/*
 * Sends the read report stored at an outbox URI to the MMSC on its own thread, stamped with this
 * phone's number when one is known, and moves it to the sent box once sendPdu returns. Any
 * exception ends in FAILED with the outbox URI as content, and observers are told in every case.
 */
package com.almero.app.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.ReadRecInd;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;

/**
 * Sends the read report (m-read-rec-ind) stored at a URI in the outbox to the MMSC; once it has
 * gone out it moves to the sent box.
 */
public class ReadRecTransaction extends Transaction implements Runnable {
    private static final String TAG = "ReadRecTransaction";
    private static final boolean LOCAL_LOGV = true;

    private final Uri mReadReportURI;

    public ReadRecTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri) {
        super(context, serviceId, connectionSettings);
        mReadReportURI = Uri.parse(uri);
        mId = uri;
        initBoxTypeUri(connectionSettings, Mms.Outbox.CONTENT_URI);
    }

    @Override
    public void process() {
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void run() {
        try {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            GenericPdu pdu = persister.load(mReadReportURI);
            // A row holding any other PDU type goes through the catch and finally below like any
            // send failure.
            if (!(pdu instanceof ReadRecInd)) {
                throw new MmsException("Not an m-read-rec-ind: " + mReadReportURI);
            }
            ReadRecInd readRecInd = (ReadRecInd) pdu;

            String lineNumber = MessageUtils.getFromNumber();
            // With no known number, the From header stored with the report is left as it was.
            if (!TextUtils.isEmpty(lineNumber)) {
                readRecInd.setFrom(new EncodedStringValue(lineNumber));
            }

            byte[] postingData = new PduComposer(mContext, readRecInd).make();
            if (postingData == null) {
                throw new MmsException("Could not compose the read report " + mReadReportURI);
            }
            sendPdu(postingData);

            // This is reached only when sendPdu returned without throwing, and the sent-box URI
            // returned by the move becomes the content URI.
            Uri sentUri = persister.move(mReadReportURI, Mms.Sent.CONTENT_URI);
            mTransactionState.setState(TransactionState.SUCCESS);
            mTransactionState.setContentUri(sentUri);
            mTransactionState.setBoxTypeUri(Mms.Sent.CONTENT_URI);
            if (LOCAL_LOGV) {
                Log.v(TAG, "Read report sent: " + sentUri);
            }
        } catch (Throwable t) {
            Log.e(TAG, Log.getStackTraceString(t));
        } finally {
            // Every path that did not reach SUCCESS, including the type check and compose
            // failures, is reported as FAILED with the outbox URI, the state RetryScheduler's
            // update acts on.
            if (mTransactionState.getState() != TransactionState.SUCCESS) {
                mTransactionState.setState(TransactionState.FAILED);
                mTransactionState.setContentUri(mReadReportURI);
                Log.e(TAG, "Sending the read report failed: " + mReadReportURI);
            }
            notifyObservers();
        }
    }

    @Override
    public int getType() {
        return READREC_TRANSACTION;
    }

    @Override
    public Uri getUri() {
        return transConfig.change2BasicUri(mReadReportURI);
    }
}
