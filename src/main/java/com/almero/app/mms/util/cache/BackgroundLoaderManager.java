package com.almero.app.mms.util.cache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base of the loaders that fill a cache by uri on background threads (PduLoaderManager,
 * ThumbnailManager). Requests for a uri already loading only add their callback; every callback
 * of a uri gets the result on the main thread, unless it was cancelled first.
 */
abstract class BackgroundLoaderManager {
    private static final int MAX_THREADS = 2;

    private final Set<Uri> mPendingTaskUris = new HashSet<Uri>();
    private final HashMap<Uri, ArrayList<ItemLoadedCallback>> mCallbacks =
            new HashMap<Uri, ArrayList<ItemLoadedCallback>>();
    private final ExecutorService mExecutor;
    private final Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    BackgroundLoaderManager(final String name) {
        mExecutor = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private int mCount = 0;
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + "-" + (++mCount));
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });
    }

    /**
     * Registers callback for uri; true when no load for uri is running yet, so the caller must
     * start one with execute.
     */
    protected boolean addCallback(Uri uri, ItemLoadedCallback callback) {
        synchronized (mCallbacks) {
            ArrayList<ItemLoadedCallback> list = mCallbacks.get(uri);
            if (list == null) {
                list = new ArrayList<ItemLoadedCallback>();
                mCallbacks.put(uri, list);
            }
            if (callback != null) {
                list.add(callback);
            }
            return mPendingTaskUris.add(uri);
        }
    }

    protected void execute(Runnable task) {
        mExecutor.execute(task);
    }

    /**
     * Hands result (or the failure) to every callback waiting for uri, on the main thread.
     */
    protected void deliver(final Uri uri, final Object result, final Throwable exception) {
        synchronized (mCallbacks) {
            mPendingTaskUris.remove(uri);
            if (!mCallbacks.containsKey(uri)) {
                return;
            }
        }
        mCallbackHandler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                final ArrayList<ItemLoadedCallback> callbacks;
                synchronized (mCallbacks) {
                    ArrayList<ItemLoadedCallback> list = mCallbacks.remove(uri);
                    callbacks = (list == null) ? new ArrayList<ItemLoadedCallback>() : list;
                }
                for (ItemLoadedCallback callback : callbacks) {
                    callback.onItemLoaded(result, exception);
                }
            }
        });
    }

    /**
     * Delivers a result already in the cache, still through the main thread's queue so a caller
     * sees the same order as for a loaded one.
     */
    protected void deliverCached(final ItemLoadedCallback callback, final Object result) {
        if (callback == null) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                callback.onItemLoaded(result, null);
            }
        });
    }

    protected void cancelCallback(Uri uri, ItemLoadedCallback callback) {
        synchronized (mCallbacks) {
            ArrayList<ItemLoadedCallback> list = mCallbacks.get(uri);
            if (list != null) {
                list.remove(callback);
            }
        }
    }

    protected boolean isPending(Uri uri) {
        synchronized (mCallbacks) {
            return mPendingTaskUris.contains(uri);
        }
    }

    /**
     * Drops every waiting callback; loads already running finish into the cache unseen.
     */
    protected void clearCallbacks() {
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }
    }

    /**
     * The future handed to a caller: cancel stops its callback from being called.
     */
    protected class LoadFuture implements ItemLoadedFuture {
        private final Uri mUri;
        private final ItemLoadedCallback mCallback;
        private boolean mCancelled;

        LoadFuture(Uri uri, ItemLoadedCallback callback) {
            mUri = uri;
            mCallback = callback;
        }

        public void cancel() {
            mCancelled = true;
            cancelCallback(mUri, mCallback);
        }

        public boolean isDone() {
            return mCancelled || !isPending(mUri);
        }
    }
}
