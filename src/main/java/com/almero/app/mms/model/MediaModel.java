package com.almero.app.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Telephony;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.pdu.MmsDbUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsMediaMetadataRetriever;

import org.w3c.dom.events.EventListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of one media item of a slide (text, image, audio, video, vCard, vCalendar): its SMIL tag,
 * content type, source name, content URI, file name, size in bytes and play duration.
 */
public abstract class MediaModel extends Model implements EventListener {
    private static final String TAG = "MediaModel";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    protected Context mContext;
    /** The SMIL element name: "text", "img", "audio", "video" or "ref". */
    protected String mTag;
    protected String mContentType;
    protected String mSrc;
    protected Uri mUri;
    /** The part's file name, kept apart from mSrc (which may be a generated ASCII name). */
    protected String mName;
    protected int mSize;
    /** Play time in milliseconds; 0 for media that do not play over time. */
    protected int mDuration;

    /**
     * With a URI, the size is measured by reading the content, so an unreadable URI throws
     * MmsException. Content type and source may be null here and filled in by the subclass.
     */
    public MediaModel(Context context, String tag, String contentType, String src, Uri uri)
            throws MmsException {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
        if (uri != null) {
            initMediaSize();
        }
    }

    /**
     * For media held in memory (text): the size is the length of the data.
     */
    public MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mSize = (data == null) ? 0 : data.length;
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Changes the content type, e.g. to image/jpeg after an image was re-encoded.
     */
    public void SetContentType(String contentType) {
        mContentType = contentType;
        notifyModelChanged(true);
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String src) {
        mSrc = src;
        notifyModelChanged(true);
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Points the model at another copy of the same content (e.g. the persisted part); the size is
     * kept.
     */
    public void setUri(Uri uri) {
        mUri = uri;
        notifyModelChanged(true);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getMediaSize() {
        return mSize;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean isText() {
        return "text".equals(mTag);
    }

    public boolean isImage() {
        return "img".equals(mTag);
    }

    public boolean isVideo() {
        return "video".equals(mTag);
    }

    public boolean isAudio() {
        return "audio".equals(mTag);
    }

    /**
     * vCards and vCalendars: media shown as attached files rather than played in a slide.
     */
    public boolean isAttachment() {
        return "ref".equals(mTag);
    }

    /**
     * True for the URI of an MMS part (content://mms/...), whose columns are the part table's.
     */
    public static boolean isMmsUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && "mms".equals(uri.getAuthority());
    }

    /**
     * Reads the content once to count its bytes.
     */
    private void initMediaSize() throws MmsException {
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            if (input == null) {
                throw new MmsException("Cannot open " + mUri);
            }
            byte[] buffer = new byte[8192];
            int size = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                size += read;
            }
            mSize = size;
        } catch (FileNotFoundException e) {
            throw new MmsException("Cannot open " + mUri, e);
        } catch (IOException e) {
            throw new MmsException("Cannot read " + mUri, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "initMediaSize: close failed", e);
                }
            }
        }
        if (DEBUG) Log.d(TAG, "initMediaSize: " + mUri + " -> " + mSize);
    }

    /**
     * Fills content type, source and name from a content or file URI: an MMS part's own columns
     * (ct, cl, name, fn, _data), a provider's display name and type (e.g. MediaStore), or a
     * file's name and extension. Throws MmsException when the URI has no row or no known type.
     */
    protected void loadFromUri(Uri uri) throws MmsException {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            mSrc = uri.getLastPathSegment();
            mContentType = getTypeFromFileName(mSrc);
        } else if (isMmsUri(uri)) {
            initModelFromPartUri(uri);
        } else {
            initModelFromProviderUri(uri);
        }

        if (TextUtils.isEmpty(mContentType)) {
            throw new MmsException("Type of media is unknown: " + uri);
        }
        if (TextUtils.isEmpty(mSrc)) {
            mSrc = uri.getLastPathSegment();
        }
        if (DEBUG) Log.d(TAG, "loadFromUri: src=" + mSrc + " type=" + mContentType + " uri=" + uri);
    }

    private void initModelFromPartUri(Uri uri) throws MmsException {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad URI: " + uri);
        }
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Nothing found: " + uri);
            }
            mContentType = getColumn(c, Telephony.Mms.Part.CONTENT_TYPE, false);
            String name = getColumn(c, Telephony.Mms.Part.NAME, true);
            String fileName = getColumn(c, Telephony.Mms.Part.FILENAME, true);
            mSrc = getColumn(c, Telephony.Mms.Part.CONTENT_LOCATION, true);
            if (TextUtils.isEmpty(mSrc)) {
                mSrc = !TextUtils.isEmpty(name) ? name : fileName;
            }
            if (TextUtils.isEmpty(mSrc)) {
                String path = getColumn(c, Telephony.Mms.Part._DATA, false);
                if (!TextUtils.isEmpty(path)) {
                    mSrc = path.substring(path.lastIndexOf('/') + 1);
                }
            }
            if (!TextUtils.isEmpty(name)) {
                mName = name;
            }
        } finally {
            c.close();
        }
    }

    private void initModelFromProviderUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        mContentType = cr.getType(uri);
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad URI: " + uri);
        }
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Nothing found: " + uri);
            }
            mSrc = getColumn(c, OpenableColumns.DISPLAY_NAME, false);
            if (TextUtils.isEmpty(mSrc)) {
                String path = getColumn(c, MediaStore.MediaColumns.DATA, false);
                if (!TextUtils.isEmpty(path)) {
                    mSrc = path.substring(path.lastIndexOf('/') + 1);
                }
            }
            if (TextUtils.isEmpty(mContentType)) {
                mContentType = getColumn(c, MediaStore.MediaColumns.MIME_TYPE, false);
            }
        } finally {
            c.close();
        }
        if (TextUtils.isEmpty(mContentType)) {
            mContentType = getTypeFromFileName(mSrc);
        }
    }

    /**
     * A column the cursor lacks reads as null. MMS part strings are stored as ISO-8859-1 bytes and
     * are decoded when fromMmsDb is set.
     */
    private static String getColumn(Cursor c, String column, boolean fromMmsDb) {
        int index = c.getColumnIndex(column);
        if (index < 0) {
            return null;
        }
        return fromMmsDb ? MmsDbUtil.getStringInMmsDb(c, index) : c.getString(index);
    }

    /**
     * Reads the play time from the content's metadata, then lets the subclass read its own keys.
     * Content the retriever cannot read keeps a duration of 0.
     */
    protected void initMediaMetadata() {
        MmsMediaMetadataRetriever retriever = new MmsMediaMetadataRetriever();
        retriever.setMode(MmsMediaMetadataRetriever.MODE_GET_METADATA_ONLY);
        try {
            retriever.setDataSource(mContext, mUri);
            mDuration = parseMetadataInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            onMetadataRetrieved(retriever);
        } catch (RuntimeException e) {
            Log.e(TAG, "initMediaMetadata: cannot read " + mUri, e);
        } finally {
            retriever.release();
        }
        if (DEBUG) Log.d(TAG, "initMediaMetadata: " + mUri + " duration=" + mDuration);
    }

    /**
     * Called by initMediaMetadata with the retriever set to this media's content.
     */
    protected void onMetadataRetrieved(MediaMetadataRetriever retriever) {
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    protected static int parseMetadataInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getTypeFromFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase();
        if ("vcf".equals(extension)) {
            return ContentType.TEXT_VCARD;
        } else if ("vcs".equals(extension)) {
            return ContentType.TEXT_VCALENDAR;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
