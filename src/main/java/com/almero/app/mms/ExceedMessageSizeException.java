package com.almero.app.mms;

/**
 * Thrown when adding content would make the message larger than the allowed size.
 */
public class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 1L;

    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String msg) {
        super(msg);
    }
}
