package com.almero.app.mms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.MmsApp;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.cache.ItemLoadedCallback;

import org.w3c.dom.events.Event;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image of a slide. Its pixel size is read from the image's header when the model is made;
 * bitmaps are decoded on demand, scaled down to the image region.
 */
public class ImageModel extends RegionMediaModel {
    private static final String TAG = "ImageModel";

    private int mWidth;
    private int mHeight;

    /**
     * An image picked by the user or saved as a part: type and name come from the URI, and a type
     * the carrier does not allow throws UnsupportContentTypeException.
     */
    public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, "img", null, null, uri, region);
        loadFromUri(uri);
        checkContentRestriction();
        decodeImageBounds();
    }

    /**
     * An image part of a message, with the type and source its part and SMIL give.
     */
    public ImageModel(Context context, String contentType, String src, Uri uri,
            RegionModel region) throws MmsException {
        super(context, "img", contentType, src, uri, region);
        decodeImageBounds();
    }

    protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkImageContentType(mContentType);
    }

    /**
     * Reads only the header. An image that cannot be decoded keeps width and height 0, which
     * callers take as a decoding failure.
     */
    private void decodeImageBounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            BitmapFactory.decodeStream(input, null, options);
            mWidth = Math.max(options.outWidth, 0);
            mHeight = Math.max(options.outHeight, 0);
        } catch (IOException e) {
            Log.e(TAG, "decodeImageBounds: cannot open " + mUri, e);
        } finally {
            closeQuietly(input);
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Decodes the image scaled down by a power of two until it fits the image region (or, without
     * a region, the largest image a message may carry). Returns null when it cannot be decoded.
     */
    public Bitmap getBitmap() {
        int maxWidth = (mRegion != null && mRegion.getWidth() > 0)
                ? mRegion.getWidth() : MmsConfig.getMaxImageWidth();
        int maxHeight = (mRegion != null && mRegion.getHeight() > 0)
                ? mRegion.getHeight() : MmsConfig.getMaxImageHeight();

        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (mWidth / (sampleSize * 2) >= maxWidth
                    || mHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Log.e(TAG, "getBitmap: cannot open " + mUri, e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "getBitmap: out of memory for " + mUri, e);
        } finally {
            closeQuietly(input);
        }
        return null;
    }

    /**
     * Asks the thumbnail cache for this image's thumbnail; the callback gets it when it is ready.
     */
    @SuppressWarnings("unchecked")
    public void loadThumbnailBitmap(ItemLoadedCallback callback) {
        mItemLoadedFuture = MmsApp.getApplication().getThumbnailManager()
                .getThumbnail(mUri, callback);
    }

    @Override
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }

    private static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
