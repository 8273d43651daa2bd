/*
 * Provides a LinearLayout subclass whose constructors only pass through to the parent, plus a
 * static helper that reads one frame from a video Uri and returns it as a Bitmap.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.io.IOException;

public class VideoAttachmentView extends LinearLayout {
    private static final String TAG = "VideoAttachmentView";

    public VideoAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoAttachmentView(Context context) {
        super(context);
    }

    /**
     * Returns null when the data source cannot be set or no frame can be extracted, because any
     * RuntimeException from those calls is swallowed and the bitmap keeps its initial null.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(context, uri);
            // A negative time lets the retriever return any frame it considers representative
            // instead of seeking to a set position.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // The frame could not be read; return what we have.
        } finally {
            // Release runs in finally so the retriever's resources are freed on both the success
            // and the failure path.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }
}
