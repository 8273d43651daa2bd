/*
 * Decodes strings read from the MMS database by turning them back into bytes with
 * PduPersister.getBytes and rebuilding them with the platform default charset.
 */
package com.almero.app.mms.pdu;

import android.database.Cursor;

import com.google.android.mms.pdu.PduPersister;

public class MmsDbUtil {
    public static String decodeMmsDbString(String dbString) {
        byte[] data = PduPersister.getBytes(dbString);
        return data != null && data.length != 0 ? new String(data) : "";
    }

    /**
     * A null column yields null, but a value that gives no bytes yields "", so callers can tell a
     * missing value from an empty one.
     */
    public static String getStringInMmsDb(Cursor c, int columnIndex) throws IllegalArgumentException {
        String data = c.getString(columnIndex);
        return data == null ? null : decodeMmsDbString(data);
    }
}
