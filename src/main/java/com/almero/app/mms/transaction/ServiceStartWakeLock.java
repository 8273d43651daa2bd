package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * A partial wake lock held from a receiver's starting a service until that service has handled
 * its last start: one per receiver, made on first use under its tag and not reference counted.
 */
class ServiceStartWakeLock {
    private final String mTag;
    private PowerManager.WakeLock mWakeLock;

    ServiceStartWakeLock(String tag) {
        mTag = tag;
    }

    synchronized void begin(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();
        context.startService(intent);
    }

    /**
     * Lets the lock go once stopSelfResult(startId) stops the service.
     */
    synchronized void finish(Service service, int startId) {
        if (mWakeLock != null) {
            if (service.stopSelfResult(startId)) {
                mWakeLock.release();
            }
        }
    }
}
