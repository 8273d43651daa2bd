/*
 * Stand-in for the OEM framework's extensions of com.google.android.mms.pdu.PduPersister that the
 * stock persister lacks: persisting a message with its reserved send time (the OEM column
 * x_reserve_time), updating a downloaded m-notification-ind in place with its m-retrieve-conf,
 * and the box and thread of a stored message (which the OEM PDUs carried from load). Each is
 * built on the stock PduPersister and the message store's content://mms rows.
 */
package com.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Mms;

import com.google.android.mms.MmsException;
import com.google.android.mms.util.PduCache;

public final class PduPersisterEx {
    /** OEM pdu column that holds a reserved message's send time (ms). */
    private static final String RESERVE_TIME = "x_reserve_time";

    private PduPersisterEx() {
    }

    /**
     * Stores pdu in the box that uri names (creating its thread), as the stock persist does, and
     * writes the reserved send time of an m-send-req (GenericPduEx.setReservedTime) to the row.
     */
    public static Uri persist(Context context, GenericPdu pdu, Uri uri) throws MmsException {
        Uri msgUri = PduPersister.getPduPersister(context).persist(pdu, uri, true, false, null);
        if (msgUri != null && pdu instanceof SendReq) {
            long reserveTime = GenericPduEx.getReservedTime((SendReq) pdu);
            if (reserveTime > 0) {
                ContentValues values = new ContentValues(1);
                values.put(RESERVE_TIME, reserveTime);
                context.getContentResolver().update(msgUri, values, null, null);
            }
        }
        return msgUri;
    }

    /**
     * Turns the stored m-notification-ind at msgUri into the downloaded message conf, in the box
     * that boxUri names, keeping its row (and so msgUri). The headers and addresses are stored by
     * the stock persist into a row of their own, copied onto msgUri and that row dropped; the
     * parts go to msgUri directly. Returns the number of rows updated (0 when nothing was
     * stored).
     */
    public static int update(Context context, RetrieveConf conf, Uri msgUri, Uri boxUri)
            throws MmsException {
        ContentResolver resolver = context.getContentResolver();
        PduPersister persister = PduPersister.getPduPersister(context);
        Uri stored = persister.persist(new RetrieveConf(conf.getPduHeaders()), boxUri, true, false, null);
        if (stored == null) {
            return 0;
        }
        try {
            ContentValues values = new ContentValues();
            Cursor c = resolver.query(stored, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        DatabaseUtils.cursorRowToContentValues(c, values);
                    }
                } finally {
                    c.close();
                }
            }
            values.remove(BaseColumns._ID);
            int count = values.size() == 0 ? 0 : resolver.update(msgUri, values, null, null);
            if (count > 0) {
                // the cached PDU of msgUri is still the m-notification-ind
                PduCache.getInstance().purge(msgUri);
                copyAddresses(resolver, stored, msgUri);
                if (conf.getBody() != null) {
                    persister.updateParts(msgUri, conf.getBody(), null);
                }
            }
            return count;
        } finally {
            resolver.delete(stored, null, null);
        }
    }

    /**
     * Adds the addresses of the message at from to the one at to, but the sender it has. The
     * store serves a message's addresses at content://mms/ID/addr only (not under a box).
     */
    private static void copyAddresses(ContentResolver resolver, Uri from, Uri to) {
        Uri toAddr = addrUri(to);
        Cursor c = resolver.query(addrUri(from), null, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                Integer type = values.getAsInteger(Mms.Addr.TYPE);
                if (type != null && type == PduHeaders.FROM) {
                    continue;
                }
                values.remove(BaseColumns._ID);
                values.remove(Mms.Addr.MSG_ID);
                resolver.insert(toAddr, values);
            }
        } finally {
            c.close();
        }
    }

    private static Uri addrUri(Uri msgUri) {
        return Uri.parse("content://mms/" + ContentUris.parseId(msgUri) + "/addr");
    }

    /** The msg_box of the stored message at uri (101 is the spam box); 0 when it is not found. */
    public static int getMessageBoxType(Context context, Uri uri) {
        return (int) readLong(context, uri, Mms.MESSAGE_BOX);
    }

    /** The thread_id of the stored message at uri; 0 when it is not found. */
    public static long getThreadId(Context context, Uri uri) {
        return readLong(context, uri, Mms.THREAD_ID);
    }

    private static long readLong(Context context, Uri uri, String column) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
