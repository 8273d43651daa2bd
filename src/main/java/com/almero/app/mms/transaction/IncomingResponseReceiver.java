package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

/**
 * Wakes IncomingResponseService under a wake lock: for the send result of a read-confirm SMS (its
 * result code travels as "result"), for a retry alarm, and after boot.
 */
public class IncomingResponseReceiver extends BroadcastReceiver {
    private static final String TAG = "IncomingResponseReceiver";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private static final ServiceStartWakeLock mStartingService =
            new ServiceStartWakeLock("StartingIncomingResponseService");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onReceive: " + intent);
        }
        if (intent.getAction() == null) {
            return;
        }
        if (IncomingResponseService.ACTION_SEND_RESULT.equals(intent.getAction())) {
            intent.putExtra("result", getResultCode());
        }
        intent.setClass(context, IncomingResponseService.class);
        beginStartingService(context, intent);
    }

    /**
     * Starts the service holding a wake lock, which finishStartingService lets go once the
     * service has no more starts to handle.
     */
    public static void beginStartingService(Context context, Intent intent) {
        mStartingService.begin(context, intent);
    }

    public static void finishStartingService(Service service, int startId) {
        mStartingService.finish(service, startId);
    }
}
