/*
 * Small helpers for MMS media: a display title for a media Uri, a read-only file descriptor for
 * content, and an audio clip's play time. getMediaTitle sends Uris whose authority starts with
 * "mms" to ContentBoxPersister for the part's content id, and sends other Uris to a media store
 * title lookup. getAudioPlayTime opens its content through openFileDescriptor.
 */
package com.almero.app.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.almero.app.mms.config.FeatureConfig;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ContentsUtil {
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static String TAG = "ContentsUtil";
    
    /**
     * The last extension is dropped from whichever source answers, so "clip.3gp" gives "clip" and
     * "a.b.mp3" gives "a.b". A null result stays null.
     */
    public static String getMediaTitle(Context context, Uri mediaFileUri){
        String mediaTitle = null;
        
        if (mediaFileUri.getAuthority().startsWith("mms")) {
            // The application Context keeps the persister from being rebuilt on each call, since
            // getContentsBoxPersister replaces its instance for any differing Context.
            ContentBoxPersister contentPersister = ContentBoxPersister.getContentsBoxPersister(context.getApplicationContext());
            mediaTitle = contentPersister.getContentId(mediaFileUri);
        } else {
            mediaTitle = getMediaFileTitle(context, mediaFileUri);
        }
        
        if (mediaTitle == null) {
            mediaTitle = null;
        } else if (mediaTitle.contains(".")) {
            mediaTitle = mediaTitle.substring(0, mediaTitle.lastIndexOf("."));
        }
        
        return mediaTitle;
    }
    
    private static String getMediaFileTitle(Context context, Uri mediaFileUri) {
        return MmsUtil.getMessageField(context, mediaFileUri, android.provider.MediaStore.MediaColumns.TITLE);
    }
    
    /**
     * Returns null for a null argument, a null resolver or a FileNotFoundException. A non-null
     * descriptor is the caller's to close.
     */
    public static ParcelFileDescriptor openFileDescriptor(Context context, Uri imageUri) {
        
        ParcelFileDescriptor fd = null;
        
        if(context == null || imageUri == null) {
            if(DEBUG) Log.i(TAG, "invalid arguments" + "(" + context + ", " + imageUri + ")");
        }else {
            ContentResolver cr = context.getContentResolver();
            if(cr == null) {
                if(DEBUG) Log.i(TAG, "invalid context : " + context);
            }else {
                try {
                    fd = cr.openFileDescriptor(imageUri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return fd;
    }
    
    /**
     * Returns 0 when the content cannot be opened or prepared. The player is always released and
     * the descriptor always closed in finally.
     */
    public static int getAudioPlayTime(Context con, Uri contentUri){
        int playTimeMilliSec = 0;
        // Reading through a descriptor rather than a path lets content Uris from any provider be
        // timed.
        ParcelFileDescriptor fd = openFileDescriptor(con, contentUri);
        
        final MediaPlayer mediaPlayer = new MediaPlayer();
        
        try {
            // openFileDescriptor returns null when the content cannot be opened
            if (fd != null) {
                mediaPlayer.setDataSource(fd.getFileDescriptor());
                mediaPlayer.prepare();
                playTimeMilliSec = mediaPlayer.getDuration();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.release();
            if(fd != null){
                try {
                    fd.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if(DEBUG) Log.i(TAG, "duration : " + playTimeMilliSec);
        
        return playTimeMilliSec;
    }
}
