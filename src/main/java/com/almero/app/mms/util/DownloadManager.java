package com.almero.app.mms.util;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;

/**
 * MMS auto-download state: whether messages are retrieved automatically (the user's setting, and
 * while roaming the roaming setting), the phone's roaming and service state, and each
 * notification's download state kept in its Mms.STATUS column (0 before M-NotifyResp.ind was sent,
 * then 128 unstarted, 129 downloading). init must run first.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /** Set in the stored state while the message waits for a manual download. */
    private static final int DEFERRED_MASK = 0x04;
    private static final String ACTION_SERVICE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";

    private static DownloadManager sInstance;

    private final Context mContext;
    private volatile boolean mNoService = false;

    private final BroadcastReceiver mServiceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
            ServiceState state = ServiceState.newFromBundle(intent.getExtras());
            mNoService = state.getState() != ServiceState.STATE_IN_SERVICE;
            if (DEBUG) Log.v(TAG, "service state: " + state.getState());
        }
    };

    private DownloadManager(Context context) {
        mContext = context;
        mContext.registerReceiver(mServiceStateReceiver,
                new IntentFilter(ACTION_SERVICE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
    }

    public static void init(Context context) {
        if (sInstance != null) {
            Log.w(TAG, "Already initialized.");
            return;
        }
        sInstance = new DownloadManager(context.getApplicationContext());
    }

    public static DownloadManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    public static boolean isRoaming() {
        return TelephonyManager.getDefault().isNetworkRoaming();
    }

    /**
     * True while the last service state reported was not in service (none reported counts as in
     * service).
     */
    public boolean IsNosvc() {
        return mNoService;
    }

    /**
     * Automatic retrieval is on in the settings and, while roaming, also allowed during roaming.
     */
    public boolean isAuto() {
        boolean auto = SettingEnvPersister.getAutoRetrieval();
        if (auto && isRoaming()) {
            auto = SettingEnvPersister.getRetrievalDuringRoaming();
        }
        return auto;
    }

    /**
     * Stores state as the message's download state; a message that is not downloaded
     * automatically is marked deferred as well.
     */
    public void markState(Uri uri, int state) {
        if (!isAuto()) {
            state |= DEFERRED_MASK;
        }
        ContentValues values = new ContentValues(1);
        values.put(Mms.STATUS, state);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), uri, values, null, null);
    }

    /**
     * The message's download state without the deferred mark; 0 when none was stored yet.
     */
    public int getState(Uri uri) {
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                new String[] { Mms.STATUS }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0) & ~DEFERRED_MASK;
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }
}
