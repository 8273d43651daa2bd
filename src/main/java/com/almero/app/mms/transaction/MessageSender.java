package com.almero.app.mms.transaction;

import com.google.android.mms.MmsException;

/**
 * sendMessage sends the message identified by token; failures surface as MmsException.
 */
public interface MessageSender {
    // Default recipients separator for messages with multiple recipients.
    public static final String RECIPIENTS_SEPARATOR = ";";

    public boolean sendMessage(long token) throws MmsException;

    public void sendSPAMReportMessage() throws MmsException;
}
