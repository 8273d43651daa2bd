package com.almero.app.mms.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.almero.app.mms.ContentRestrictionException;

import org.w3c.dom.events.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * A sound of a slide, with the play time and the album/artist/title tags of its metadata.
 */
public class AudioModel extends MediaModel {
    private final HashMap<String, String> mExtras = new HashMap<String, String>();

    /**
     * A sound picked by the user or saved as a part. A type the carrier does not allow throws
     * UnsupportContentTypeException, a sound longer than the allowed play time
     * AudioPlayTimeException.
     */
    public AudioModel(Context context, Uri uri) throws MmsException {
        super(context, "audio", null, null, uri);
        loadFromUri(uri);
        initMediaMetadata();
        checkContentRestriction();
    }

    /**
     * An audio part of a message, with the type and source its part and SMIL give.
     */
    public AudioModel(Context context, String contentType, String src, Uri uri)
            throws MmsException {
        super(context, "audio", contentType, src, uri);
        initMediaMetadata();
    }

    @Override
    protected void onMetadataRetrieved(MediaMetadataRetriever retriever) {
        putExtra("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        putExtra("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        putExtra("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    }

    private void putExtra(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            mExtras.put(key, value);
        }
    }

    protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkAudioContentType(mContentType);
        cr.checkAudioPlaytime(mDuration);
    }

    /**
     * The metadata tags found ("album", "artist", "title"); tags the sound lacks are left out.
     */
    public Map<String, ?> getExtras() {
        return mExtras;
    }

    @Override
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }
}
