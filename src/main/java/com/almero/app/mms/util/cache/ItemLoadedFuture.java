package com.almero.app.mms.util.cache;

/**
 * The interface to cancel an asynchronous loading request.
 */
public interface ItemLoadedFuture {
    /**
     * Stops a pending load request; isDone reports whether it has finished.
     */
    void cancel();
    boolean isDone();
}
