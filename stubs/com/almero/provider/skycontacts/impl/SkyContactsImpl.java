/*
 * Stand-in for com.almero.provider.skycontacts.impl.SkyContactsImpl, the OEM implementation of
 * SkyContacts that LEDUtil and RecipientsUtils load by name. Speed dials are read from the OEM
 * contacts extension provider, group LED colours from the LED personal settings provider that
 * LEDUtil reads person colours from; a phone without them answers null.
 */
package com.almero.provider.skycontacts.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;

import com.almero.provider.skycontacts.SkyContacts;

public class SkyContactsImpl extends SkyContacts {
    /** Speed dial table: _id is the slot, phone_number the number stored there. */
    private static final Uri SPEED_DIAL_URI = Uri.parse("content://" + AUTHORITY + "/speed_dial");
    private static final String SPEED_DIAL_NUMBER = "phone_number";

    /** LED personal settings: rows of _URI, _GROUP ('person' or 'group') and _COLOR. */
    private static final Uri LED_PERSONAL_URI = Uri.parse("content://ledpersonalprovider");

    public SkyContactsImpl() {
    }

    @Override
    public String getSpeedDialNumber(ContentResolver resolver, long speedDial) {
        String number = null;
        Cursor c = resolver.query(SPEED_DIAL_URI, new String[] { SPEED_DIAL_NUMBER },
                "_id = ?", new String[] { Long.toString(speedDial) }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    number = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return TextUtils.isEmpty(number) ? null : number;
    }

    @Override
    public String getGroupLedColor(ContentResolver resolver, long contactId) {
        Cursor groups = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] { GroupMembership.GROUP_ROW_ID },
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { Long.toString(contactId), GroupMembership.CONTENT_ITEM_TYPE }, null);
        if (groups == null) {
            return null;
        }
        try {
            while (groups.moveToNext()) {
                Uri groupUri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI,
                        groups.getLong(0));
                String color = getLedColor(resolver, groupUri);
                if (!TextUtils.isEmpty(color)) {
                    return color;
                }
            }
        } finally {
            groups.close();
        }
        return null;
    }

    private static String getLedColor(ContentResolver resolver, Uri groupUri) {
        Cursor c = resolver.query(LED_PERSONAL_URI, new String[] { "_COLOR" },
                "_URI = ? AND _GROUP = 'group'", new String[] { groupUri.toString() }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
