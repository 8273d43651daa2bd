/*
 * Stand-in for com.almero.provider.skycontacts.SkyContacts, the OEM contacts extension (speed
 * dial, group LED colour, a filter over phone numbers and e-mail addresses together). The
 * implementation is loaded by name: com.almero.provider.skycontacts.impl.SkyContactsImpl. Only
 * the members that LEDUtil, RecipientsUtils and RecipientsAdapter use.
 */
package com.almero.provider.skycontacts;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract;

public abstract class SkyContacts {
    /** Authority of the OEM contacts extension provider (speed dial). */
    public static final String AUTHORITY = "com.almero.provider.skycontacts";

    /** Phone numbers and e-mail addresses of the contacts, in one list. */
    public static final class PhonesAndEmails {
        /**
         * Filter by name, number or address: append the filter text as a path segment. Rows
         * carry the ContactsContract.Data columns (mimetype, data1, display_name, contact_id).
         */
        public static final Uri CONTENT_FILTER_URI =
                ContactsContract.CommonDataKinds.Contactables.CONTENT_FILTER_URI;

        private PhonesAndEmails() {
        }
    }

    /** Returns the number stored under speed dial slot speedDial, or null when it is empty. */
    public abstract String getSpeedDialNumber(ContentResolver resolver, long speedDial);

    /**
     * Returns the LED colour name ("Red", "Blue", ...) set for a group that the contact belongs
     * to, or null when none of its groups has one.
     */
    public abstract String getGroupLedColor(ContentResolver resolver, long contactId);
}
