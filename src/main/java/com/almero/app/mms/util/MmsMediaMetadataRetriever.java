/*
 * Extends the platform MediaMetadataRetriever with a one-call thumbnail and a release that logs an
 * IOException instead of passing it on.
 */
package com.almero.app.mms.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class MmsMediaMetadataRetriever extends MediaMetadataRetriever {
    public static final int MODE_GET_METADATA_ONLY = 1;
    public static final int MODE_CAPTURE_FRAME_ONLY = 2;
    
    public void setMode (int mode) {
        
    }

    public Bitmap getThumbnail() {
        
        // A negative time lets the retriever return any frame it considers representative.
        return getFrameAtTime(-1);
    }

    /** Releases as the older framework did, without a checked exception. */
    @Override
    public void release() {
        try {
            super.release();
        } catch (java.io.IOException e) {
            Log.e("MmsMediaMetadataRetriever", "release: " + e);
        }
    }
}
