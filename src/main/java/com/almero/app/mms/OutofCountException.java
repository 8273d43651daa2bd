package com.almero.app.mms;

/**
 * Thrown when no more items of a media type may be attached; carries that media type.
 */
public class OutofCountException extends ContentRestrictionException {
    private static final long serialVersionUID = 1L;

    private final int mType;

    public OutofCountException(String msg, int type) {
        super(msg);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
