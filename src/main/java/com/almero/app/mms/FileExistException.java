package com.almero.app.mms;

/**
 * Thrown when a file to save already exists.
 */
public class FileExistException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileExistException(String msg) {
        super(msg);
    }
}
