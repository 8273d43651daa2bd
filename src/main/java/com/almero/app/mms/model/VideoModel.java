package com.almero.app.mms.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.MmsApp;
import com.almero.app.mms.util.cache.ItemLoadedCallback;

import org.w3c.dom.events.Event;

/**
 * A video of a slide, with the play time and frame size read from its metadata.
 */
public class VideoModel extends RegionMediaModel {
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * A video picked by the user or saved as a part. A type the carrier does not allow throws
     * UnsupportContentTypeException, a frame size it does not support VideoResolutionException.
     */
    public VideoModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, "video", null, null, uri, region);
        loadFromUri(uri);
        initMediaMetadata();
        checkContentRestriction();
    }

    /**
     * A video part of a message, with the type and source its part and SMIL give.
     */
    public VideoModel(Context context, String contentType, String src, Uri uri,
            RegionModel region) throws MmsException {
        super(context, "video", contentType, src, uri, region);
        initMediaMetadata();
    }

    @Override
    protected void onMetadataRetrieved(MediaMetadataRetriever retriever) {
        mVideoWidth = parseMetadataInt(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        mVideoHeight = parseMetadataInt(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    }

    /**
     * The resolution is checked only when the metadata gave one.
     */
    protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkVideoContentType(mContentType);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            cr.checkVideoResolution(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * Asks the thumbnail cache for a frame of this video; the callback gets it when it is ready.
     */
    @SuppressWarnings("unchecked")
    public void loadThumbnailBitmap(ItemLoadedCallback callback) {
        mItemLoadedFuture = MmsApp.getApplication().getThumbnailManager()
                .getVideoThumbnail(mUri, callback);
    }

    @Override
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }
}
