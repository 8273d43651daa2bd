package com.almero.app.mms.transaction;

import android.text.TextUtils;

import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.util.Log;

/**
 * The retry delays of the carrier configuration: MmsConfig's sent or received scheme, a
 * comma-separated list of milliseconds indexed by the retries already made. The list's length is
 * the retry limit; past its end the last delay is kept.
 */
public class DefaultRetryScheme extends AbstractRetryScheme {
    private static final String TAG = "DefaultRetryScheme";
    private static final long[] FALLBACK_SCHEME = { 0, 60000, 300000, 600000, 1800000 };

    private final long[] mScheme;

    /**
     * direction is OUTGOING (sends, read reports) or INCOMING (downloads).
     */
    public DefaultRetryScheme(int retriedTimes, int direction) {
        super(retriedTimes);
        mScheme = parseScheme(direction == OUTGOING
                ? MmsConfig.getSentRetryScheme() : MmsConfig.getRecvRetryScheme());
        if (mRetriedTimes < 0) {
            mRetriedTimes = 0;
        } else if (mRetriedTimes >= mScheme.length) {
            mRetriedTimes = mScheme.length - 1;
        }
    }

    private static long[] parseScheme(String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            return FALLBACK_SCHEME;
        }
        String[] items = scheme.split(",");
        long[] delays = new long[items.length];
        try {
            for (int i = 0; i < items.length; i++) {
                delays[i] = Long.parseLong(items[i].trim());
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Bad retry scheme: " + scheme);
            return FALLBACK_SCHEME;
        }
        return delays;
    }

    @Override
    public long getWaitingInterval() {
        return mScheme[mRetriedTimes];
    }

    @Override
    public int getRetryLimit() {
        return mScheme.length;
    }
}
