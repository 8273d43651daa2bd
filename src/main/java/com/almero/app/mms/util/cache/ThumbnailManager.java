/*
 * Answers a thumbnail request from memory when it can and otherwise runs a single worker task per
 * uri that decodes the bitmap, stores it in the strong cache and hands it to every waiting
 * callback through the base class. The strong cache and the backing store are read and written
 * only while holding the mThumbnailCache lock, including evictions, which run inside put. A bitmap
 * found only in the backing store is moved back into the strong cache, so it counts as recent
 * again.
 */
package com.almero.app.mms.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsMediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the thumbnails of image and video parts off the main thread and caches them by part uri:
 * the most recent ones held strongly, older ones in a backing store of soft references that the
 * garbage collector may empty.
 */
public class ThumbnailManager extends BackgroundLoaderManager {
    private static final String TAG = "ThumbnailManager";

    /** Longest side of a thumbnail, in pixels. */
    private static final int THUMBNAIL_BOUNDS_LIMIT = 480;
    /**
     * A put that brings the strong cache to 25 entries moves the least recently used one into the
     * backing store.
     */
    private static final int STRONG_CACHE_SIZE = 24;

    private final Context mContext;
    private final HashMap<Uri, SoftReference<Bitmap>> mBackingStore =
            new HashMap<Uri, SoftReference<Bitmap>>();
    private final LinkedHashMap<Uri, Bitmap> mThumbnailCache =
            new LinkedHashMap<Uri, Bitmap>(STRONG_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Uri, Bitmap> eldest) {
                    if (size() > STRONG_CACHE_SIZE) {
                        mBackingStore.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                        return true;
                    }
                    return false;
                }
            };

    /**
     * What a load gives its callback: the thumbnail, and whether it is a video's frame.
     */
    public static class ImageLoaded {
        public final Bitmap mBitmap;
        /**
         * Comes from the flag of the request, so a cached bitmap reports whatever the current
         * caller asked for.
         */
        public final boolean mIsVideo;

        public ImageLoaded(Bitmap bitmap, boolean isVideo) {
            mBitmap = bitmap;
            mIsVideo = isVideo;
        }
    }

    public ThumbnailManager(Context context) {
        super(TAG);
        mContext = context;
    }

    /** The thumbnail of an image part. */
    public ItemLoadedFuture getThumbnail(Uri uri, ItemLoadedCallback<ImageLoaded> callback) {
        return getThumbnail(uri, false, callback);
    }

    /** The thumbnail (a representative frame) of a video part. */
    public ItemLoadedFuture getVideoThumbnail(Uri uri, ItemLoadedCallback<ImageLoaded> callback) {
        return getThumbnail(uri, true, callback);
    }

    private ItemLoadedFuture getThumbnail(final Uri uri, final boolean isVideo,
            final ItemLoadedCallback<ImageLoaded> callback) {
        if (uri == null) {
            throw new NullPointerException();
        }
        Bitmap cached = getCached(uri);
        if (cached != null) {
            deliverCached(callback, new ImageLoaded(cached, isVideo));
            return new NullItemLoadedFuture();
        }

        // Only the first request for a uri with no load pending starts a task; later ones wait for
        // that result, which carries the first request's isVideo flag.
        if (addCallback(uri, callback)) {
            execute(new Runnable() {
                public void run() {
                    Bitmap bitmap = null;
                    Throwable exception = null;
                    try {
                        bitmap = isVideo ? getVideoFrame(uri) : getImage(uri);
                    } catch (Throwable t) {
                        // OutOfMemoryError included: the part then shows no thumbnail
                        Log.e(TAG, "Couldn't make a thumbnail of " + uri, t);
                        exception = t;
                    }
                    // A load that neither throws nor yields a bitmap is turned into an
                    // IOException, so every callback gets either a bitmap or an exception.
                    if (bitmap != null) {
                        synchronized (mThumbnailCache) {
                            // This put may push the eldest entry into the backing store.
                            mThumbnailCache.put(uri, bitmap);
                        }
                    } else if (exception == null) {
                        exception = new IOException("no thumbnail for " + uri);
                    }
                    deliver(uri, (exception == null) ? new ImageLoaded(bitmap, isVideo) : null,
                            exception);
                }
            });
        }
        return new LoadFuture(uri, callback);
    }

    private Bitmap getCached(Uri uri) {
        synchronized (mThumbnailCache) {
            Bitmap bitmap = mThumbnailCache.get(uri);
            if (bitmap == null) {
                // Removing the soft reference before re-adding the bitmap moves it rather than
                // copying it; a cleared reference simply drops the entry.
                SoftReference<Bitmap> ref = mBackingStore.remove(uri);
                bitmap = (ref == null) ? null : ref.get();
                if (bitmap != null) {
                    mThumbnailCache.put(uri, bitmap);
                }
            }
            return bitmap;
        }
    }

    private Bitmap getImage(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels; the stream is opened
        // again afterwards because this decode consumed it.
        options.inJustDecodeBounds = true;
        InputStream input = mContext.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            if (input != null) input.close();
        }

        int sampleSize = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        // Halves until another halving would go below the limit: for 2000x1500, 1000 and then 500
        // pass, 250 does not, so sampleSize is 4 and the result is about 500x375. Unknown bounds
        // give a negative longest and leave sampleSize at 1.
        while (longest / (sampleSize * 2) >= THUMBNAIL_BOUNDS_LIMIT) {
            sampleSize *= 2;
        }
        // Fresh options so inJustDecodeBounds is false and pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        input = mContext.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            if (input != null) input.close();
        }
    }

    private Bitmap getVideoFrame(Uri uri) {
        MmsMediaMetadataRetriever retriever = new MmsMediaMetadataRetriever();
        try {
            retriever.setMode(MmsMediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
            retriever.setDataSource(mContext, uri);
            Bitmap frame = retriever.getThumbnail();
            if (frame == null) {
                return null;
            }
            int longest = Math.max(frame.getWidth(), frame.getHeight());
            // Frames whose longest side is within the limit are kept at their own size.
            if (longest <= THUMBNAIL_BOUNDS_LIMIT) {
                return frame;
            }
            // Multiplying before dividing keeps integer precision: 1280x720 gives 1280*480/1280 =
            // 480 by 720*480/1280 = 270.
            Bitmap scaled = Bitmap.createScaledBitmap(frame,
                    frame.getWidth() * THUMBNAIL_BOUNDS_LIMIT / longest,
                    frame.getHeight() * THUMBNAIL_BOUNDS_LIMIT / longest, true);
            // Only the scaled copy is kept, so the full-size frame is freed at once.
            frame.recycle();
            return scaled;
        } finally {
            try {
                // In finally, so the retriever is released on every path; an exception from
                // release is swallowed and cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    /**
     * Forgets the thumbnail of uri, in the cache and in the backing store.
     */
    public void removeThumbnail(Uri uri) {
        if (uri == null) {
            return;
        }
        synchronized (mThumbnailCache) {
            // A load still running for uri puts its bitmap back when it finishes.
            mThumbnailCache.remove(uri);
            mBackingStore.remove(uri);
        }
    }

    /**
     * Empties the backing store: soft references to thumbnails no longer among the recent ones.
     */
    public void clearBackingStore() {
        synchronized (mThumbnailCache) {
            mBackingStore.clear();
        }
    }

    /**
     * Forgets every thumbnail and every waiting callback.
     */
    public void clear() {
        // Loads already running still put their bitmaps into the cache after it has been emptied.
        clearCallbacks();
        synchronized (mThumbnailCache) {
            mThumbnailCache.clear();
            mBackingStore.clear();
        }
    }
}
