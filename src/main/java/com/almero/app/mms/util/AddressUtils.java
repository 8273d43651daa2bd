package com.almero.app.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Addr;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;

/**
 * The sender of an MMS, read from its PDU or from the message store's addr rows.
 */
public class AddressUtils {

    private AddressUtils() {
    }

    /**
     * from when the PDU carries one, else the sender stored for the message at uri.
     */
    public static String getFrom(Context context, EncodedStringValue from, Uri uri) {
        if (from != null && !TextUtils.isEmpty(from.getString())) {
            return from.getString();
        }
        return getFrom(context, uri);
    }

    /**
     * The FROM address stored for the MMS at uri (content://mms/ID), decoded in its charset; the
     * hidden-sender text when there is none.
     */
    public static String getFrom(Context context, Uri uri) {
        String msgId = uri.getLastPathSegment();
        Uri addrUri = Mms.CONTENT_URI.buildUpon().appendPath(msgId).appendPath("addr").build();

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), addrUri,
                new String[] { Addr.ADDRESS, Addr.CHARSET }, Addr.TYPE + "=?",
                new String[] { String.valueOf(PduHeaders.FROM) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String from = cursor.getString(0);
                    if (!TextUtils.isEmpty(from)) {
                        byte[] bytes = PduPersister.getBytes(from);
                        int charset = cursor.getInt(1);
                        return new EncodedStringValue(charset, bytes).getString();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return context.getString(R.string.hidden_sender_address);
    }
}
