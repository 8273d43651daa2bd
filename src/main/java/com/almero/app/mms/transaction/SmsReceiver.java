/*
 * Routes each broadcast by its action. An unprivileged delivery of an incoming-message action is
 * dropped. A WAP push of the MMS type is parsed and stored on a worker thread, and a push of any
 * other type ends there. Every other action is readdressed to SmsReceiverService and started under
 * the shared ServiceStartWakeLock. The push path keeps the broadcast open with goAsync and its own
 * timed wake lock until storing ends, while the service path depends on the service calling
 * finishStartingService with its start id so that the shared lock is let go.
 */
package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Telephony.Mms;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

/**
 * Takes the broadcasts of incoming messages and hands them on under a wake lock: SMS, cell
 * broadcasts and the other SmsReceiverService actions go to SmsReceiverService; an MMS WAP push
 * is read here: an m-notification-ind is stored and handed to TransactionService, delivery and
 * read reports are stored in the inbox. Messages from the radio are only taken through the
 * privileged receiver (PrivilegedSmsReceiver), which only the system can reach.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String WAP_PUSH_DELIVER_ACTION =
            "android.provider.Telephony.WAP_PUSH_DELIVER";
    public static final String WAP_PUSH_RECEIVED_ACTION =
            "android.provider.Telephony.WAP_PUSH_RECEIVED";
    private static final String MMS_MESSAGE_MIME_TYPE = "application/vnd.wap.mms-message";
    private static final String EXTRA_PUSH_DATA = "data";

    /**
     * Actions that carry a message from the radio; onReceiveWithPrivilege refuses each of them
     * unless privileged is true.
     */
    private static final String[] INCOMING_MESSAGE_ACTIONS = {
        "android.provider.Telephony.SMS_DELIVER",
        "android.provider.Telephony.LGU_SMS_RECEIVED",
        "android.provider.Telephony.KT_SMS_RECEIVED",
        "android.provider.Telephony.SKT_SMS_RECEIVED",
        "android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED",
        "android.provider.Telephony.SMS_CB_RECEIVED",
        WAP_PUSH_DELIVER_ACTION,
        WAP_PUSH_RECEIVED_ACTION,
    };

    /**
     * Upper bound of 60 000 ms on the push wake lock, so the lock lapses even if the worker thread
     * never reaches its finally block.
     */
    private static final long PUSH_WAKE_LOCK_TIMEOUT = 60 * 1000;

    /**
     * Static, so all instances of this receiver and its subclasses share one non-counted lock:
     * several begin calls before the service stops still need only one release.
     */
    private static final ServiceStartWakeLock mStartingService =
            new ServiceStartWakeLock("StartingSmsReceiverService");

    @Override
    public void onReceive(Context context, Intent intent) {
        // The public entry always passes false, so here none of the incoming-message actions get
        // through.
        onReceiveWithPrivilege(context, intent, false);
    }

    protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged) {
        String action = intent.getAction();
        if (DEBUG) {
            Log.d(TAG, "onReceive: " + action + " privileged=" + privileged);
        }

        // Checked before the WAP-push branch, so an unprivileged WAP push is dropped here as well.
        if (!privileged && isIncomingMessageAction(action)) {
            Log.w(TAG, "Incoming message ignored without privilege: " + action);
            return;
        }

        if (WAP_PUSH_DELIVER_ACTION.equals(action) || WAP_PUSH_RECEIVED_ACTION.equals(action)) {
            if (MMS_MESSAGE_MIME_TYPE.equals(intent.getType())) {
                handleMmsPush(context, intent.getByteArrayExtra(EXTRA_PUSH_DATA));
            }
            return;
        }

        // Readdresses the same intent, keeping its action and extras, so the service sees what the
        // receiver got.
        intent.setClass(context, SmsReceiverService.class);
        beginStartingService(context, intent);
    }

    private static boolean isIncomingMessageAction(String action) {
        for (String incoming : INCOMING_MESSAGE_ACTIONS) {
            if (incoming.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the pushed PDU off the main thread.
     */
    private void handleMmsPush(final Context context, final byte[] pushData) {
        if (pushData == null) {
            Log.e(TAG, "MMS push without data");
            return;
        }
        // Keeps the broadcast open after onReceive returns; the worker's finally finishes it.
        final PendingResult result = goAsync();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
        // Timed acquire: the worker releases the lock when it is done, and the timeout releases it
        // otherwise.
        wakeLock.acquire(PUSH_WAKE_LOCK_TIMEOUT);

        new Thread(new Runnable() {
            public void run() {
                try {
                    storeMmsPush(context, pushData);
                } finally {
                    // After the 60 s timeout the lock is no longer held, and the isHeld check
                    // keeps the worker from releasing it a second time.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (result != null) {
                        result.finish();
                    }
                }
            }
        }, TAG).start();
    }

    private static void storeMmsPush(Context context, byte[] pushData) {
        GenericPdu pdu = new PduParser(pushData, true).parse();
        // A null parse result means the bytes were not read as a PDU, so nothing is stored.
        if (pdu == null) {
            Log.e(TAG, "Invalid MMS push data");
            return;
        }

        int type = pdu.getMessageType();
        try {
            switch (type) {
                case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {
                    Uri uri = NotificationTransaction.persistNotification(context,
                            (NotificationInd) pdu);
                    // With no stored notification there is no URI to hand on, so no transaction is
                    // started.
                    if (uri == null) {
                        return;
                    }
                    // The request names the stored notification by its URI, uses the inbox as its
                    // box type, and reaches TransactionService as intent extras.
                    TransactionBundle args = new TransactionBundle(
                            Transaction.NOTIFICATION_TRANSACTION, uri.toString());
                    args.setBoxTypeUri(Mms.Inbox.CONTENT_URI.toString());
                    Intent svc = new Intent(context, TransactionService.class);
                    svc.putExtras(args.getBundle());
                    context.startService(svc);
                    break;
                }
                case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND: {
                    Uri uri = PduPersister.getPduPersister(context).persist(
                            pdu, Mms.Inbox.CONTENT_URI, true, false, null);
                    if (DEBUG) {
                        Log.d(TAG, "report stored: " + uri);
                    }
                    break;
                }
                default:
                    Log.e(TAG, "Received unrecognized PDU: " + type);
                    break;
            }
        } catch (MmsException e) {
            Log.e(TAG, "Failed to store the MMS push (type " + type + ")", e);
        }
    }

    /**
     * Starts the service holding a wake lock, which finishStartingService lets go once the
     * service has no more starts to handle.
     */
    public static void beginStartingService(Context context, Intent intent) {
        mStartingService.begin(context, intent);
    }

    /**
     * The service passes each start id it handled, and the lock is released only when
     * stopSelfResult stops the service, which happens when no newer start is pending.
     */
    public static void finishStartingService(Service service, int startId) {
        mStartingService.finish(service, startId);
    }
}
