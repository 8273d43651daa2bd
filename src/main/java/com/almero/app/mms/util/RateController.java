package com.almero.app.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.provider.Telephony.Mms.Rate;

/**
 * MMS send rate limit: records each sent MMS in the message store's rate table (Telephony.Mms.Rate),
 * keeping only the last hour's sends, which is the window the limit counts. init must run first.
 */
public class RateController {
    private static final String TAG = "RateController";
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private static RateController sInstance;

    private final Context mContext;

    private RateController(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (sInstance != null) {
            Log.w(TAG, "Already initialized.");
            return;
        }
        sInstance = new RateController(context.getApplicationContext());
    }

    public static RateController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    /**
     * Records a send now and drops the records older than an hour.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), Rate.CONTENT_URI,
                Rate.SENT_TIME + " <= ?", new String[] { String.valueOf(now - ONE_HOUR) });
        ContentValues values = new ContentValues(1);
        values.put(Rate.SENT_TIME, now);
        SqliteWrapper.insert(mContext, mContext.getContentResolver(), Rate.CONTENT_URI, values);
    }
}
