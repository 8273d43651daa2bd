package com.almero.app.mms.util.cache;

import android.content.Context;
import android.net.Uri;

import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.util.Log;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.util.PduCache;

import java.util.HashMap;

/**
 * Loads a message's PDU (and, on request, its slideshow) off the main thread and caches both by
 * message uri. The PDU itself is cached by PduPersister's PduCache; this keeps the slideshows.
 */
public class PduLoaderManager extends BackgroundLoaderManager {
    private static final String TAG = "PduLoaderManager";

    private final Context mContext;
    private final PduPersister mPduPersister;
    private final HashMap<Uri, SlideshowModel> mSlideshowCache = new HashMap<Uri, SlideshowModel>();

    /**
     * What a load gives its callback: the PDU, and the slideshow of a multimedia message when one
     * was asked for (null otherwise, and for a notification).
     */
    public static class PduLoaded {
        public final GenericPdu mPdu;
        public final SlideshowModel mSlideshow;

        public PduLoaded(GenericPdu pdu, SlideshowModel slideshow) {
            mPdu = pdu;
            mSlideshow = slideshow;
        }
    }

    public PduLoaderManager(Context context) {
        super(TAG);
        mContext = context;
        mPduPersister = PduPersister.getPduPersister(context);
    }

    /**
     * Starts loading the PDU of uri, or answers from the caches; callback gets a PduLoaded or the
     * failure on the main thread.
     */
    public ItemLoadedFuture getPdu(final Uri uri, final boolean requestSlideshow,
            final ItemLoadedCallback<PduLoaded> callback) {
        if (uri == null) {
            throw new NullPointerException();
        }

        SlideshowModel slideshow;
        synchronized (mSlideshowCache) {
            slideshow = mSlideshowCache.get(uri);
        }
        GenericPdu cachedPdu = null;
        synchronized (PduCache.getInstance()) {
            if (PduCache.getInstance().isUpdating(uri) == false
                    && PduCache.getInstance().get(uri) != null) {
                cachedPdu = PduCache.getInstance().get(uri).getPdu();
            }
        }
        if (cachedPdu != null && (!requestSlideshow || slideshow != null
                || cachedPdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) {
            deliverCached(callback, new PduLoaded(cachedPdu, slideshow));
            return new NullItemLoadedFuture();
        }

        if (addCallback(uri, callback)) {
            execute(new Runnable() {
                public void run() {
                    GenericPdu pdu = null;
                    SlideshowModel loaded = null;
                    Throwable exception = null;
                    try {
                        pdu = mPduPersister.load(uri);
                        if (requestSlideshow && pdu != null
                                && pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                            loaded = SlideshowModel.createFromPduBody(mContext,
                                    ((MultimediaMessagePdu) pdu).getBody());
                            synchronized (mSlideshowCache) {
                                mSlideshowCache.put(uri, loaded);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to load a PDU: " + uri, e);
                        exception = e;
                    }
                    deliver(uri, (exception == null) ? new PduLoaded(pdu, loaded) : null, exception);
                }
            });
        }
        return new LoadFuture(uri, callback);
    }

    /**
     * Forgets the PDU and slideshow of uri (e.g. after the message changed or was deleted).
     */
    public void removePdu(Uri uri) {
        if (uri == null) {
            return;
        }
        synchronized (PduCache.getInstance()) {
            PduCache.getInstance().purge(uri);
        }
        synchronized (mSlideshowCache) {
            mSlideshowCache.remove(uri);
        }
    }

    public void clear() {
        clearCallbacks();
        synchronized (PduCache.getInstance()) {
            PduCache.getInstance().purgeAll();
        }
        synchronized (mSlideshowCache) {
            mSlideshowCache.clear();
        }
    }
}
