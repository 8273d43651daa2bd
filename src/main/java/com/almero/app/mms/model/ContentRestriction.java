package com.almero.app.mms.model;

import android.content.ContentResolver;

import com.almero.app.mms.AudioPlayTimeException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.VideoResolutionException;

/**
 * The limits a carrier puts on message content: size, image resolution, content types per media
 * kind, video resolution and audio play time. Each check throws when the content breaks a limit.
 */
public interface ContentRestriction {
    void checkMessageSize(int messageSize, int increaseSize, ContentResolver resolver)
            throws ContentRestrictionException;

    void checkResolution(int width, int height) throws ContentRestrictionException;

    void checkVCardContentType(String contentType) throws ContentRestrictionException;

    void checkImageContentType(String contentType) throws ContentRestrictionException;

    void checkAudioContentType(String contentType) throws ContentRestrictionException;

    void checkVideoContentType(String contentType) throws ContentRestrictionException;

    void checkVideoResolution(int width, int height) throws VideoResolutionException;

    void checkAudioPlaytime(int milliseconds) throws AudioPlayTimeException;
}
