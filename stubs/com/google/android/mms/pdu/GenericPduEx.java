/*
 * Stand-in for the OEM framework's extensions of com.google.android.mms.pdu.GenericPdu and its
 * subclasses that the stock PDU classes lack: reading any header by field (getHeaderLong,
 * getHeaderString), the date of an m-notification-ind, and the reserved send time of an
 * m-send-req. It lives in the PDU package to reach the PDU's headers, as the OEM members did.
 * The reserved time is kept in the PDU's X-Mms-Delivery-Time header, which the stock
 * PduPersister stores (column d_tm) and loads back, and which the stock PduComposer never sends.
 */
package com.google.android.mms.pdu;

public final class GenericPduEx {

    private GenericPduEx() {
    }

    /** The value of a long-integer header (such as DATE or MESSAGE_SIZE); -1 when it is absent. */
    public static long getHeaderLong(GenericPdu pdu, int field) {
        return pdu.getPduHeaders().getLongInteger(field);
    }

    /**
     * The text of an encoded-string header (such as SUBJECT) or of a text-string header (such as
     * MESSAGE_ID); null when it is absent.
     */
    public static String getHeaderString(GenericPdu pdu, int field) {
        PduHeaders headers = pdu.getPduHeaders();
        try {
            EncodedStringValue value = headers.getEncodedStringValue(field);
            return value != null ? value.getString() : null;
        } catch (ClassCastException e) {
            // a text-string header holds its bytes as they are
            byte[] text = headers.getTextString(field);
            return text != null ? new String(text) : null;
        }
    }

    /** The DATE header of an m-notification-ind, in seconds; -1 when it is absent. */
    public static long getDate(NotificationInd ind) {
        return getHeaderLong(ind, PduHeaders.DATE);
    }

    /** Sets the time (ms) at which a reserved message is to be sent. */
    public static void setReservedTime(SendReq req, long time) {
        req.getPduHeaders().setLongInteger(time, PduHeaders.DELIVERY_TIME);
    }

    /** The reserved send time (ms) of a message; -1 when it has none. */
    public static long getReservedTime(SendReq req) {
        return getHeaderLong(req, PduHeaders.DELIVERY_TIME);
    }
}
