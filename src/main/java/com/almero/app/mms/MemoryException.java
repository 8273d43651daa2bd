package com.almero.app.mms;

/**
 * Thrown when storage has no room (or a file cannot be created) for saving content.
 */
public class MemoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public MemoryException(String msg) {
        super(msg);
    }
}
