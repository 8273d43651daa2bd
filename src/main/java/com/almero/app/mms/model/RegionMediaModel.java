package com.almero.app.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.almero.app.mms.util.cache.ItemLoadedFuture;

/**
 * A media item shown in a region of the slide layout (text, image, video).
 */
public abstract class RegionMediaModel extends MediaModel {
    protected RegionModel mRegion;
    /** The thumbnail an image or video asked the cache for, until it is cancelled. */
    protected ItemLoadedFuture mItemLoadedFuture;

    public RegionMediaModel(Context context, String tag, String contentType, String src, Uri uri,
            RegionModel region) throws MmsException {
        super(context, tag, contentType, src, uri);
        mRegion = region;
    }

    public RegionMediaModel(Context context, String tag, String contentType, String src,
            byte[] data, RegionModel region) {
        super(context, tag, contentType, src, data);
        mRegion = region;
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    public void cancelThumbnailLoading() {
        if (mItemLoadedFuture != null) {
            mItemLoadedFuture.cancel();
            mItemLoadedFuture = null;
        }
    }
}
