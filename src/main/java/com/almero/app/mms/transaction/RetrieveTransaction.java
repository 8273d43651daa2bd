/*
 * Downloads one MMS message whose notification row is named by a content URI, stores it in the
 * inbox or spam box, and answers the MMSC. The constructor reads the content location and locked
 * flag from that row. process() starts a worker thread running run(), which may send
 * M-NotifyResp.ind first, stops on low memory or fee-charging roaming, fetches and parses the
 * M-Retrieve.conf, and picks a status and transaction state. It then sends either the deferred
 * NotifyResp.ind or an Acknowledge.ind. A finally block always turns the state into a result
 * string and notifies observers.
 */
package com.almero.app.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.TelephonyExtend;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.PduPersisterEx;
import com.google.android.mms.pdu.RetrieveConf;
import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MmsUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Runnable so that process() can run the download on its own thread, kept in mThread, whose
 * interrupt flag later tells a cancel from a failure.
 */
public class RetrieveTransaction extends Transaction implements Runnable {
    private static final String TAG = "RetrieveTransaction";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = true;

    /**
     * MMSC address the PDU is fetched from. It is also the target of replies when WAP notification
     * is on, and it is written back to the row after a successful store.
     */
    private final String mContentLocation;
    private final Uri mUri;
    /**
     * Last HTTP response handed over through setResponse; read only when the download throws, to
     * turn the HTTP status into an MMS status.
     */
    private HttpResponse mResponse;

    /**
     * Column order must match COLUMN_CONTENT_LOCATION and COLUMN_LOCKED below.
     */
    static final String[] PROJECTION = new String[] {
        Mms.CONTENT_LOCATION,
        Mms.LOCKED
    };
    static final int COLUMN_CONTENT_LOCATION = 0;
    static final int COLUMN_LOCKED           = 1;

    // Locked flag of the notification, written back after a successful download.
    private boolean mLocked;

    public RetrieveTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri)
            throws MmsException {
        super(context, serviceId, connectionSettings);

        if (!uri.startsWith("content://")) {
            throw new IllegalArgumentException(
                    "Initializing from X-Mms-Content-Location is abandoned!");
        }

        mUri = Uri.parse(uri);

        // Also sets mLocked as a side effect, so mLocked is ready before run() needs it.
        mContentLocation = getContentLocation(context, mUri);
        // The content location doubles as the transaction id.
        mId = mContentLocation;

        if (LOCAL_LOGV) {
            Log.v(TAG, "X-Mms-Content-Location: " + mContentLocation);
        }
        //=============================
        if ( connectionSettings.getBOXTYPEURI().isEmpty() == false ) {
            // A non-empty box type URI from the settings presets the box reported in the
            // transaction state; a successful store replaces it with the inbox or spam URI.
            mTransactionState.setBoxTypeUri( Uri.parse(connectionSettings.getBOXTYPEURI()) );
        }
        //=============================
    }

    /**
     * Returns the content location of the single row at uri. A null cursor, zero rows or more than
     * one row all end in MmsException. mLocked is cleared first, so it is true only when the row's
     * locked column is exactly 1.
     */
    private String getContentLocation(Context context, Uri uri)
            throws MmsException {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, PROJECTION, null, null, null);
        mLocked = false;
        if (cursor != null) {
            try {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    mLocked = cursor.getInt(COLUMN_LOCKED) == 1 ;
                    return cursor.getString(COLUMN_CONTENT_LOCATION);
                }
            } finally {
                cursor.close();
            }
        }

        throw new MmsException("Cannot get X-Mms-Content-Location from: " + uri);
    }

    /**
     * Try to process this retrieve transaction.
     */
    @Override
    public void process() {
        // Retrieve the MM
        mThread = new Thread(this);
        // Returns at once; all network and database work happens in run() on the new thread.
        mThread.start();
    }

    @Override
    public void run() {
        try {
            // DEFERRED is the status reported unless a later step replaces it. It is also the
            // status of an early NotifyResp.ind sent before the download.
            int status = PduHeaders.STATUS_DEFERRED;
            // Download manager state 0 means no NotifyResp.ind has gone out for this URI yet. Any
            // other state counts as sent, and the transaction ends with an Acknowledge.ind
            // instead.
            boolean sent_NotifyRespInd = true;
            boolean isLowMemory = MemoryUtil.isLowMemory();
            //=========================================
            DownloadManager downloadManager = DownloadManager.getInstance();
                // State 0: the M-NotifyResp.ind has not been sent yet.
                if( downloadManager.getState(mUri) == 0 ) sent_NotifyRespInd = false;
                // With pending-send enabled, a DEFERRED NotifyResp.ind goes out before
                // downloading. Otherwise it is held back and sent at the end with the final
                // status.
                if( sent_NotifyRespInd == false ) {// check it befor sent NotifyRespInd.
                    if ( MmsConfig.getPendingsendNotifyRespIndEnabled() ){
                        // The state is marked 128 before the send, so this URI is not treated as
                        // state 0 again.
                        downloadManager.markState(mUri, 128);
                        //===============================================
                        sendNotifyRespInd(status);// it should be sent
                        sent_NotifyRespInd = true;
                    }
                }
            // On low memory only the indicator is updated; the finally block still reports the
            // outcome from the current state.
            if (isLowMemory) {
                MessagingNotification.updateMemFullIndicator(mContext);
                return;
            }

            if ( MmsConfig.getMMSRecvFeeinRoamingExisted() && DownloadManager.isRoaming() ) {
                // Only transactions whose type string contains "pending_msgs" are stopped while
                // roaming; other types go on downloading.
                if (mTransactionSettings.getTRSCHType().contains("pending_msgs")) {
                    // CANCELED is outside the FAILED/INITIALIZED check in finally, so it is kept
                    // and yields the cancel text if no result is set.
                    mTransactionState.setState(TransactionState.CANCELED); // stopped while roaming
                    Log.w( TAG, String.format("transConfig.getMMSRecvFeeinRoamingExisted(%s), Roaming(TRUE) and mTransactionSettings.getTRSCHType()(%s) {Retrieve transaction stoped!}", MmsConfig.getMMSRecvFeeinRoamingExisted() ? "TRUE" : "FALSE", mTransactionSettings.getTRSCHType()));
                    return;
                }
            }
            // Mark the message as being retrieved.
            DownloadManager.getInstance().markState(mUri, 129);
            //=========================================
            byte[] resp = null;
            try {
                resp = getPdu(mContentLocation, mUri);
            } catch (IOException e) {
                // The HTTP response becomes the status. If the notification is still unanswered,
                // the code goes on with a null body so that NotifyResp.ind can carry this status.
                // If it was already answered, the error is rethrown and the outer catch ends the
                // run.
                status = transConfig.processofHttpStatus( mContext, this, status, mResponse );
                if (status == PduHeaders.STATUS_UNRECOGNIZED) {
                    mTransactionState.setState(TransactionState.DELETED);
                }

                if (sent_NotifyRespInd) {
                    throw new IOException(e);
                }
            }

            RetrieveConf retrieveConf = null;
            if (resp != null) {
                // The second argument true is passed to the parser as is. The result is cast to
                // RetrieveConf.
                retrieveConf = (RetrieveConf) new PduParser(resp, true).parse();
                // When NotifyResp.ind is still owed, a null parse does not throw. It falls to the
                // null branch below, which reports UNRECOGNIZED.
                if (retrieveConf == null && sent_NotifyRespInd) {
                    throw new MmsException("Invalid M-Retrieve.conf PDU.");
                }
                if( retrieveConf != null ) {
                    int retr_st = retrieveConf.getRetrieveStatus();
                    // The retrieve status in the PDU refines the status so far. The branches below
                    // act on the result.
                    status = transConfig.processofRetrieveStatus( mContext, this, status, retr_st );
                }

                //=====================================
                if (retrieveConf == null) {
                    Log.e( TAG, String.format("null pdu") );
                    mTransactionState.setState(TransactionState.FAILED);
                    status = PduHeaders.STATUS_UNRECOGNIZED;
                } else if ( status == PduHeaders.STATUS_UNRECOGNIZED ) {
                    // UNRECOGNIZED deletes the transaction. If the notification was already
                    // answered, no Acknowledge.ind is sent.
                    mTransactionState.setState(TransactionState.DELETED);
                    if (sent_NotifyRespInd) {
                        return;
                    }
                } else if ( status == PduHeaders.STATUS_INDETERMINATE ) {
                    // An indeterminate result is reported to the MMSC as DEFERRED, and the
                    // transaction fails.
                    status = PduHeaders.STATUS_DEFERRED;
                    mTransactionState.setState(TransactionState.FAILED);
                    if (sent_NotifyRespInd) {
                        return;
                    }
                } else if( isDuplicateMessage(mContext, retrieveConf) ) {
                    // A duplicate is not stored again, but the run still reaches the recycler and
                    // the reply with the current status.
                    mTransactionState.setState(TransactionState.FAILED);
                    mTransactionState.setContentUri(mUri);
                } else {
                    final PduPersister persister = PduPersister.getPduPersister(mContext);
                    int nResult = 0;
                    // Box type 101 marks a spam message.
                    if ( PduPersisterEx.getMessageBoxType(mContext, mUri) == 101
                        || MmsUtil.isSpamMessage( mContext, retrieveConf, mUri)) {
                        nResult = PduPersisterEx.update(mContext, retrieveConf, mUri, TelephonyExtend.MmsExtend.Spam.CONTENT_URI);
                        mTransactionState.setBoxTypeUri( TelephonyExtend.MmsExtend.Spam.CONTENT_URI );
                    } else {
                        nResult = PduPersisterEx.update(mContext, retrieveConf, mUri, Mms.Inbox.CONTENT_URI);
                        mTransactionState.setBoxTypeUri( Mms.Inbox.CONTENT_URI );
                    }
                    // A count of zero or less means the stored notification was not turned into a
                    // message. It is reported as DEFERRED so the MMSC can keep it.
                    if( nResult <= 0 ) {
                        status = PduHeaders.STATUS_DEFERRED;
                        mTransactionState.setState(TransactionState.FAILED);
                        if (sent_NotifyRespInd) {
                            return;
                        }
                    } else {
                        //=====================================
                        EncodedStringValue encodedStringValue = retrieveConf.getFrom();
                        if (encodedStringValue != null && !TextUtils.isEmpty(encodedStringValue.getString())) {//=========  Contact.get ==========
                            // Loads the sender into the contact cache; skipped when From is
                            // missing or empty.
                            Contact.get(encodedStringValue.getString(), true);
                        }
                        //=====================================
                        mTransactionState.setState( TransactionState.SUCCESS );
                        mTransactionState.setContentUri(mUri);
                        // Writes the content location and locked flag read in the constructor back
                        // onto the row after the PDU update.
                        updateContentLocation(mContext, mUri, mContentLocation, mLocked);
                        status = PduHeaders.STATUS_RETRIEVED;
                    }
                }
            }

            transConfig.deletePendingMessages( mUri );
            if (mUri != null) {
                // The URI is copied into a final local for the anonymous Runnable. The recycler
                // runs on its own thread, so run() does not wait for it.
                final Uri mRecyclerMmsUri = mUri;
                new Thread(new Runnable() {
                    public void run() {
                        MessageRecycler.startRecycler(mContext, mRecyclerMmsUri);
                    }
                }).start();
            }

            // Exactly one reply goes out: the deferred NotifyResp.ind with the final status, or an
            // Acknowledge.ind when the notification was answered earlier and a PDU was parsed.
            if (!sent_NotifyRespInd) {
                sendNotifyRespInd(status);
            } else {
                if (retrieveConf != null) {
                    sendAcknowledgeInd(retrieveConf);
                } else {
                    Log.e( TAG, String.format("In spite of null-pdu, try sendAcknowledgeInd!"));
                }
            }
            //=========================================
        } catch (Throwable t) {
            Log.e(TAG, Log.getStackTraceString(t));
        } finally {
            // Every outcome but SUCCESS still exposes the message URI, so observers can find the
            // row.
            if (mTransactionState.getState() != TransactionState.SUCCESS) {
                mTransactionState.setContentUri(mUri);
            }
            // FAILED and INITIALIZED both resolve here. An interrupted worker thread becomes
            // CANCELED, and anything else becomes FAILED. So a run that returned early without
            // setting a state is reported as failed or canceled.
            if (mTransactionState.getState() == TransactionState.FAILED || mTransactionState.getState() == TransactionState.INITIALIZED) {
                if( mThread.isInterrupted() == true ) {
                    mTransactionState.setState(TransactionState.CANCELED);
                    Log.e(TAG, "Retrieval canceled.");
                } else {
                mTransactionState.setState(TransactionState.FAILED);
                Log.e(TAG, "Retrieval failed.");
                }
            }
            // A result set earlier is kept. Only SUCCESS, FAILED and CANCELED produce text, so
            // other states such as DELETED leave the result unset.
            if( getResult() != null ) {
            } else {
                switch( mTransactionState.getState() ) {
                    case TransactionState.SUCCESS:
                        setResult( mContext.getString(R.string.tstoast_rcv_success) );
                        break;
                    case TransactionState.FAILED:
                        setResult( mContext.getString(R.string.tstoast_rcv_fail) );
                        break;
                    case TransactionState.CANCELED:
                        setResult( mContext.getString(R.string.tstoast_cacelprocess_success) );
                        break;
                }
            }
            // Called last, after state, URI and result are final, so observers see the finished
            // outcome.
            notifyObservers();
        }
    }

    /**
     * Looks for stored M-Retrieve.conf rows with the same Message-ID, then lets
     * isDuplicateMessageExtra compare subjects. A PDU without a Message-ID, a null cursor or no
     * matching rows is never a duplicate.
     */
    private static boolean isDuplicateMessage(Context context, RetrieveConf rc) {
        byte[] rawMessageId = rc.getMessageId();
        if (rawMessageId != null) {
            // The raw id bytes are decoded with the platform default charset.
            String messageId = new String(rawMessageId);
            String selection = "("
                    + Mms.MESSAGE_ID + " = ? AND "
                    + Mms.MESSAGE_TYPE + " = ?)";
            String[] selectionArgs = {
                messageId,
                String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)
            };
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    Mms.CONTENT_URI, new String[] { Mms._ID, Mms.SUBJECT, Mms.SUBJECT_CHARSET },
                    selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if ((cursor.getCount() > 0)&& isDuplicateMessageExtra(cursor, rc)) {
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return false ;
    }

    /**
     * Walks the matching rows and compares subjects. Both subjects absent is a duplicate. If only
     * one is absent, the next row is tried. When both are non-empty, the first such row decides by
     * equality. When both are empty it is a duplicate, and when only one is empty the next row is
     * tried. Example: received "Hi", row 1 with no subject is skipped, row 2 with "Hi" returns
     * true.
     */
    private static boolean isDuplicateMessageExtra(Cursor cursor, RetrieveConf rc) {

        EncodedStringValue encodedSubjectStored = null;
        EncodedStringValue encodedSubjectReceived = rc.getSubject() ;
        String subjectReceived = null;
        if(encodedSubjectReceived != null) subjectReceived = encodedSubjectReceived.getString();

        // The caller checked that there is at least one row, so this lands on a real row.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int subjectIdx = cursor.getColumnIndex(Mms.SUBJECT);
            int subjectCharsetIdx = cursor.getColumnIndex(Mms.SUBJECT_CHARSET);
            String subject = cursor.getString(subjectIdx) ;
            int subjectCharSet = cursor.getInt(subjectCharsetIdx) ;
            // The stored text is wrapped with its saved charset so getString decodes it the same
            // way as the received subject.
            if(subject != null) encodedSubjectStored = new EncodedStringValue(subjectCharSet, PduPersister.getBytes(subject));
            if( encodedSubjectStored == null && encodedSubjectReceived == null ) {
                return true ;
            }
            if( encodedSubjectStored == null || encodedSubjectReceived == null ) {
                cursor.moveToNext();
                continue;
            }
            String subjectStored = encodedSubjectStored.getString() ;
            if( (TextUtils.isEmpty(subjectStored) || TextUtils.isEmpty(subjectReceived)) == false ) {
                return subjectStored.equals( subjectReceived );
            } else {
                if( TextUtils.isEmpty(subjectStored) && TextUtils.isEmpty(subjectReceived) ) {
                    return true;
                }
            }
            cursor.moveToNext();
        }
        return false;
    }

    /**
     * A PDU with no Transaction-ID needs no Acknowledge.ind, so nothing is sent. Otherwise From is
     * set to this device's number before composing.
     */
    private void sendAcknowledgeInd(RetrieveConf rc) throws MmsException, IOException {
        // Send M-Acknowledge.ind to MMSC if required.
        // If the Transaction-ID isn't set in the M-Retrieve.conf, it means
        // the MMS proxy-relay doesn't require an ACK.
        byte[] tranId = rc.getTransactionId();
        if (tranId != null) {
            AcknowledgeInd acknowledgeInd = new AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, tranId);
            String lineNumber = MessageUtils.getFromNumber();
            acknowledgeInd.setFrom(new EncodedStringValue(lineNumber));
            // With WAP notification enabled, the reply goes to the message's content location;
            // otherwise sendPdu picks its default target.
            if (MmsConfig.getNotifyWapMMSC()) {
                sendPdu(new PduComposer(mContext, acknowledgeInd).make(), mContentLocation);
            } else {
                sendPdu(new PduComposer(mContext, acknowledgeInd).make());
            }
        }
    }

    /**
     * The transaction id comes from the PDU stored at mUri: the NotificationInd before the
     * download, or the RetrieveConf once the row was updated. Any other type, or a null id, throws
     * MmsException and no reply is sent.
     */
    private void sendNotifyRespInd(int status) throws MmsException, IOException {
        byte[] tranId = null;

        GenericPdu gnericPdu = PduPersister.getPduPersister(mContext).load(mUri);

        if(gnericPdu instanceof NotificationInd) {
            NotificationInd notificationInd = (NotificationInd) PduPersister.getPduPersister(mContext).load(mUri);
            tranId = notificationInd.getTransactionId();
        } else if(gnericPdu instanceof RetrieveConf) {
            RetrieveConf retrieveConf = (RetrieveConf) PduPersister.getPduPersister(mContext).load(mUri);
            tranId = retrieveConf.getTransactionId();
        }

        if( tranId == null ) throw new MmsException();

        NotifyRespInd notifyRespInd = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, tranId, status);
        if (MmsConfig.getNotifyWapMMSC()) {
            sendPdu(new PduComposer(mContext, notifyRespInd).make(), mContentLocation);
        } else {
            sendPdu(new PduComposer(mContext, notifyRespInd).make());
        }
    }

    /**
     * Overwrites only the content location and locked columns of the row at uri.
     */
    private static void updateContentLocation(Context context, Uri uri,
            String contentLocation, boolean locked) {
        ContentValues values = new ContentValues(2);
        values.put(Mms.CONTENT_LOCATION, contentLocation);
        values.put(Mms.LOCKED, locked);
        SqliteWrapper.update(context, context.getContentResolver(),
                        uri, values, null, null);
    }

    @Override
    public int getType() {
        return RETRIEVE_TRANSACTION;
    }

    @Override
    public Uri getUri( ) {
        // Observers get the URI as mapped by change2BasicUri, not the raw notification URI.
        return  transConfig.change2BasicUri(mUri);
    }

    /**
     * Only the response is kept; the body is ignored here because getPdu returns the bytes.
     */
    @Override
    public void setResponse(HttpResponse response, byte[] body) {
        mResponse = response;
    }
}
