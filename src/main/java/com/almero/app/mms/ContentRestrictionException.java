package com.almero.app.mms;

/**
 * Thrown when content breaks a restriction of the carrier or the editor (type, size, resolution, count).
 */
public class ContentRestrictionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String msg) {
        super(msg);
    }
}
