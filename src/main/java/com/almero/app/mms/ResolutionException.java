package com.almero.app.mms;

/**
 * Thrown when an image is larger than the allowed resolution.
 */
public class ResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 1L;

    public ResolutionException(String msg) {
        super(msg);
    }
}
