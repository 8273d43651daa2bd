/*
 * Plain holder for one recipient's display name, address, contact name, contact id and email flag.
 */
package com.almero.app.mms.ui;

public class RecipientsSpan {
    public String displayName;
    public String recipient;
    public String contactName;
    public String contactId;
    public boolean isEmail = false;
}
