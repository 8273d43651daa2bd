package com.almero.app.mms.util.cache;

/**
 * Callback for an item that has finished loading.
 */
public interface ItemLoadedCallback<T> {
    /**
     * Receives the loaded item together with the failure, if any.
     */
    void onItemLoaded(T item, Throwable exception);
}
