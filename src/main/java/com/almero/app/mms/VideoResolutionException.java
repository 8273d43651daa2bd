package com.almero.app.mms;

/**
 * Thrown when a video's resolution is not one the carrier supports.
 */
public class VideoResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 1L;

    public VideoResolutionException(String msg) {
        super(msg);
    }
}
