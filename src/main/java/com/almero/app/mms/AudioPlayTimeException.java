package com.almero.app.mms;

/**
 * Thrown when an audio clip plays longer than the allowed play time.
 */
public class AudioPlayTimeException extends ContentRestrictionException {
    private static final long serialVersionUID = 1L;

    public AudioPlayTimeException() {
        super();
    }
}
