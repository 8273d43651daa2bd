package com.almero.app.mms.transaction;

/**
 * Base for retry policies. Subclasses supply the wait interval and the retry limit and may base
 * them on mRetriedTimes.
 */
public abstract class AbstractRetryScheme {
    public static final int OUTGOING = 1;
    public static final int INCOMING = 2;
    protected int mRetriedTimes;

    public AbstractRetryScheme(int retriedTimes) {
        mRetriedTimes = retriedTimes;
    }

    public abstract long getWaitingInterval();

    public abstract int getRetryLimit();

}
