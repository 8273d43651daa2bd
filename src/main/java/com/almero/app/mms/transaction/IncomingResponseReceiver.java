package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

/**
 * Wakes IncomingResponseService under a wake lock: for the send result of a read-confirm SMS (its
 * result code travels as "result"), for a retry alarm, and after boot.
 */
public class IncomingResponseReceiver extends BroadcastReceiver {
    private static final String TAG = "IncomingResponseReceiver";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private static final Object mStartingServiceSync = new Object();
    private static PowerManager.WakeLock mStartingService;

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
        synchronized (mStartingServiceSync) {
            if (mStartingService == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingIncomingResponseService");
                mStartingService.setReferenceCounted(false);
            }
            mStartingService.acquire();
            context.startService(intent);
        }
    }

    public static void finishStartingService(Service service, int startId) {
        synchronized (mStartingServiceSync) {
            if (mStartingService != null) {
                if (service.stopSelfResult(startId)) {
                    mStartingService.release();
                }
            }
        }
    }
}
