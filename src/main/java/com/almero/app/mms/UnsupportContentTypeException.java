package com.almero.app.mms;

/**
 * Thrown when a content type is not supported for its media kind.
 */
public class UnsupportContentTypeException extends ContentRestrictionException {
    private static final long serialVersionUID = 1L;

    public UnsupportContentTypeException(String msg) {
        super(msg);
    }
}
