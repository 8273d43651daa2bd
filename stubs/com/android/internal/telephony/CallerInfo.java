/*
 * Stand-in for com.android.internal.telephony.CallerInfo, which android-all 15 no longer holds
 * (the framework moved it to android.telecom). Holds what the contacts know about a number, as
 * MmsCallLogUtil and the call-log stand-in (android.provider.CallLog$CallsEx) use it.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

public class CallerInfo {
    private static final String[] PROJECTION = new String[] {
        PhoneLookup.DISPLAY_NAME,
        PhoneLookup.TYPE,
        PhoneLookup.LABEL,
    };

    /** Name of the matching contact, or null. */
    public String name;
    /** Phone type and custom label of the matching number in the contact. */
    public int numberType;
    public String numberLabel;
    /** Name given by the network (CNAP), or set by the caller to name a number it knows. */
    public String cnapName;

    public CallerInfo() {
    }

    /**
     * Looks the number up in the contacts. Returns null for an empty number; otherwise a
     * CallerInfo with the contact's name, phone type and label when a contact has the number, or
     * an empty one.
     */
    public static CallerInfo getCallerInfo(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        CallerInfo info = new CallerInfo();

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                info.name = c.getString(0);
                info.numberType = c.getInt(1);
                info.numberLabel = c.getString(2);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }
}
