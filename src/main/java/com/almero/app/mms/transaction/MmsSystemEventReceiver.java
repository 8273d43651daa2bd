/*
 * Reacts to system broadcasts for the messaging app: cached PDUs are dropped when content is
 * deleted, and the transaction service is started when the MMS data connection comes up. At boot
 * it refreshes indicators and clears leftover data, and when the SIM finishes loading it reloads
 * configuration. Registration for data-state events uses one static receiver instance, so repeated
 * register calls replace rather than stack.
 */
package com.almero.app.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.TelephonyExtend;
import android.text.TextUtils;

import com.almero.app.mms.MmsApp;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.util.EditUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.ReserveManager;

public class MmsSystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = "MmsSystemEventReceiver";
    private static final boolean DEBUG = false;

    private static final boolean LOCAL_LOGV = true;

    private static MmsSystemEventReceiver sMmsSystemEventReceiver;

    private static void wakeUpService(Context context) {
        Log.v(TAG, "wakeUpService: start transaction service ...");

        // Starts TransactionService with no action; pending MMS work is left to that service.
        context.startService(new Intent(context, TransactionService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Intent received: " + intent);

        String action = intent.getAction();

        if (action.equals("android.intent.action.CONTENT_CHANGED")) {
            // The extra names the URI of the deleted row, and its cached PDU is evicted from the
            // loader.
            Uri deletedRow = intent.getParcelableExtra("deleted_contents");
            MmsApp.getApplication().getPduLoaderManager().removePdu(deletedRow);
        } else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
            String state = intent.getStringExtra("state");
            Log.v(TAG, "ANY_DATA_STATE event received: " + state);
            String apnType = intent.getStringExtra("apnType");
            // Availability is the inverse of the "networkUnvailable" extra, which defaults to
            // false. An intent without that extra therefore counts as available.
            boolean isNetworkAvailable = intent.getBooleanExtra("networkUnvailable", false) ? false : true;

            Log.v(TAG, "APN Type: " + apnType);
            Log.v(TAG, "isNetworkAvailable: " + isNetworkAvailable);

            // Only MMS-type connections that are available wake the transaction service; other APN
            // types are logged and ignored.
            if (apnType.equals("mms") && isNetworkAvailable) {
                wakeUpService(context);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            MmsConfig.setMMSResetDataOnRoaming(true);

            MessagingNotification.nonBlockingUpdateNewMessageIndicator(
                    context, false, true, true);

            CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(
                    context, false);

            ReserveManager.getInstance(context).requestRefresh();

            EditUtil.removeUnusedPart(context);

            // Both provider calls run on a new thread, off the receiver's main thread, and in this
            // order: the update on the boot-complete URI comes before the delete.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SqliteWrapper.update(context, context.getContentResolver(),
                            TelephonyExtend.MmsSmsExtend.BOOT_COMPLETE_URI, new ContentValues(),
                         null, null);
                    SqliteWrapper.delete(context, context.getContentResolver(),
                            TelephonyExtend.MmsSmsExtend.BOOT_COMPLETE_URI, null, null);
                }
            }).start();
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            String state = intent.getStringExtra("ss");

            if (!TextUtils.isEmpty(state) && (state.equals("LOADED"))) {
                // The application context is captured because the thread keeps running after
                // onReceive has returned.
                final Context application = context.getApplicationContext();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FeatureConfig.init(application);
                        MmsConfig.init(application);
                    }
                }).start();
            }
        }
    }

    /**
     * Unregistering first keeps a second call from registering the same instance twice.
     */
    public static void registerForConnectionStateChanges(Context context) {
        unRegisterForConnectionStateChanges(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ANY_DATA_STATE");

        Log.v(TAG, "registerForConnectionStateChanges");

        if (null == sMmsSystemEventReceiver) {
            sMmsSystemEventReceiver = new MmsSystemEventReceiver();
        }

        context.registerReceiver(sMmsSystemEventReceiver, intentFilter);
    }

    public static void unRegisterForConnectionStateChanges(Context context) {
        Log.v(TAG, "unRegisterForConnectionStateChanges");

        if (null != sMmsSystemEventReceiver) {
            try {
                // An IllegalArgumentException here means the instance was not registered, and it
                // is ignored.
                context.unregisterReceiver(sMmsSystemEventReceiver);
            } catch (IllegalArgumentException e) {
                // Allow un-matched register-unregister calls
            }
        }
    }
}
