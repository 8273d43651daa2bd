/*
 * Turns the bytes of one MMS PDU file into a text listing that is appended to the caller's
 * StringBuilder. parse reads the whole file and checks the first byte, then parseHeaders walks the
 * header fields by hand through the ByteArrayInputStream held in mStream, writing one line per
 * field with its offset. The low-level readers (readByte, readValueLength, readTextBytes and the
 * rest) all consume from that shared stream, so each describe method must read exactly the bytes
 * of its value, or the next field is read from the wrong place. The body is not walked by hand:
 * the same byte array is parsed again by PduParser, and the parts are listed from the SendReq or
 * RetrieveConf it returns. mStream and mLength are set only in parse, so no private reader can run
 * before it.
 */
package com.almero.app.mms.transaction.analysis;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a logged MMS PDU (the raw bytes transConfig saved from an exchange with the MMSC) and
 * writes it out readable: each header in wire order with its offset, name and decoded value,
 * then the parts of the body. Files that are no MMS PDU are left alone.
 */
public class AnalyPduParser {
    private static final String TAG = "AnalyPduParser";

    /**
     * Text-string quote octet: when a text value starts with 0x7F, readTextBytes skips that byte
     * before the text proper.
     */
    private static final int QUOTE = 0x7F;
    /**
     * 0x1F means a uintvar length follows; a first byte from 0x00 to SHORT_LENGTH_MAX (0x1E) is
     * the length itself.
     */
    private static final int LENGTH_QUOTE = 0x1F;
    private static final int SHORT_LENGTH_MAX = 0x1E;
    /**
     * Tokens that follow the value length: From has address-present or insert-address, and the
     * time headers have absolute (any other token is read as relative seconds).
     */
    private static final int ADDRESS_PRESENT_TOKEN = 0x80;
    private static final int INSERT_ADDRESS_TOKEN = 0x81;
    private static final int ABSOLUTE_TOKEN = 0x80;
    /**
     * Text parts longer than this many characters are cut, and "..." is added.
     */
    private static final int TEXT_PREVIEW_MAX = 200;

    private final File mFile;
    private final StringBuilder mArea;
    /**
     * The PDU being read; every reader advances it, so the order of the read calls is the order of
     * the bytes.
     */
    private ByteArrayInputStream mStream;
    /**
     * Total byte count, so mLength - available() gives the offset of the next unread byte.
     */
    private int mLength;

    public AnalyPduParser(File file, StringBuilder area) {
        mFile = file;
        mArea = area;
    }

    /**
     * Returns false, writing nothing, when the file cannot be read or does not start with
     * X-Mms-Message-Type. A PDU cut short throws; what was read before stays in the area.
     */
    public boolean parse() throws IOException {
        byte[] data = readFile();
        // Needs at least two bytes and a first byte equal to the X-Mms-Message-Type field code;
        // anything else is treated as a file that is not a PDU.
        if (data == null || data.length < 2 || (data[0] & 0xFF) != PduHeaders.MESSAGE_TYPE) {
            return false;
        }

        mStream = new ByteArrayInputStream(data);
        mLength = data.length;
        mArea.append("PDU ").append(mFile.getName()).append(": ").append(data.length)
                .append(" bytes\n");

        // The header walk runs before PduParser, so its lines are written even when PduParser
        // rejects the data; a truncated header throws here, and PduParser is then never reached.
        boolean hasBody = parseHeaders();

        // PduParser gets the whole array again from byte 0; the hand walk above is used only for
        // the header listing, and the body comes from this result.
        GenericPdu pdu = new PduParser(data, true).parse();
        if (pdu == null) {
            mArea.append("PduParser: not a valid PDU\n");
        } else if (hasBody) {
            appendBody(pdu);
        }
        return true;
    }

    private byte[] readFile() throws IOException {
        // Returns null for a missing path or a directory; parse then returns false.
        if (mFile == null || !mFile.isFile()) {
            return null;
        }
        FileInputStream in = new FileInputStream(mFile);
        try {
            // The file length only sizes the first buffer; the loop reads on until end of stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) mFile.length());
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Walks the headers up to Content-Type, which the body follows. Returns true when there is
     * a body.
     */
    private boolean parseHeaders() throws IOException {
        while (mStream.available() > 0) {
            // The offset is taken before the field byte is read, so each line shows where its
            // field starts; with a 300-byte PDU and 297 bytes left, the field is at 0003.
            int offset = mLength - mStream.available();
            int field = readByte();
            // Well-known field codes have the high bit set; a byte below 0x80 is the first
            // character of an application header name.
            if (field >= 0x80) {
                // Content-Type is the last header, and the body follows it. Its value is shown by
                // shape only, and the loop stops with the stream at the body.
                if (field == PduHeaders.CONTENT_TYPE) {
                    appendLine(offset, headerName(field), "(" + describeGeneric() + ")");
                    return true;
                }
                appendLine(offset, headerName(field), describeValue(field));
            } else {
                // An application header: token text, then its text value.
                String name = (char) field + readTextString();
                appendLine(offset, name, readTextString());
            }
        }
        // The stream ran out before any Content-Type, so there is no body to list.
        return false;
    }

    /**
     * Reads the value of one well-known field and returns display text; each case must consume
     * exactly that field's encoding, or every later line is read from the wrong offset.
     */
    private String describeValue(int field) throws IOException {
        switch (field) {
            case PduHeaders.MESSAGE_TYPE:
                // Short-integer tokens start at 0x80, so 0x80 maps to names[0]; message type 0x84
                // gives m-retrieve-conf.
                return describeToken(readByte(), MESSAGE_TYPE_NAMES, 0x80);
            case PduHeaders.MMS_VERSION: {
                // The high bit is cleared, then bits 4 to 6 are the major number and the low four
                // bits the minor; 0x92 becomes 0x12, which gives 1.2.
                int version = readByte() & 0x7F;
                return ((version >> 4) & 0x07) + "." + (version & 0x0F);
            }
            case PduHeaders.DELIVERY_REPORT:
            case PduHeaders.READ_REPORT:
            case PduHeaders.REPORT_ALLOWED:
            case PduHeaders.REPLY_CHARGING:
            case PduHeaders.STORE:
            case PduHeaders.STORED:
            case PduHeaders.TOTALS:
            case PduHeaders.QUOTAS:
            case PduHeaders.DISTRIBUTION_INDICATOR:
            case PduHeaders.DRM_CONTENT:
            case PduHeaders.ADAPTATION_ALLOWED:
                // 0x80 is Yes and 0x81 is No; any other byte shows "?".
                return describeToken(readByte(), YES_NO_NAMES, 0x80);
            case PduHeaders.SENDER_VISIBILITY:
                return describeToken(readByte(), SENDER_VISIBILITY_NAMES, 0x80);
            case PduHeaders.PRIORITY:
                return describeToken(readByte(), PRIORITY_NAMES, 0x80);
            case PduHeaders.STATUS:
                return describeToken(readByte(), STATUS_NAMES, 0x80);
            case PduHeaders.READ_STATUS:
                return describeToken(readByte(), READ_STATUS_NAMES, 0x80);
            case PduHeaders.RESPONSE_STATUS:
            case PduHeaders.RETRIEVE_STATUS:
            case PduHeaders.STORE_STATUS:
            case PduHeaders.CANCEL_STATUS:
                // These statuses are shown by class only, from the ranges in describeStatusClass.
                return describeStatusClass(readByte());
            case PduHeaders.MM_STATE:
            case PduHeaders.RECOMMENDED_RETRIEVAL_MODE:
            case PduHeaders.CONTENT_CLASS:
                // A single byte, shown in hex with no name.
                return "0x" + Integer.toHexString(readByte());
            case PduHeaders.MESSAGE_CLASS: {
                // A peek, so that a text value keeps its first byte: 0x80 and up is a class token,
                // anything lower starts a text string.
                int first = peekByte();
                if (first >= 0x80) {
                    return describeToken(readByte(), MESSAGE_CLASS_NAMES, 0x80);
                }
                return readTextString();
            }
            case PduHeaders.CONTENT_LOCATION:
            case PduHeaders.MESSAGE_ID:
            case PduHeaders.TRANSACTION_ID:
            case PduHeaders.REPLY_CHARGING_ID:
            case PduHeaders.APPLIC_ID:
            case PduHeaders.REPLY_APPLIC_ID:
            case PduHeaders.AUX_APPLIC_ID:
            case PduHeaders.REPLACE_ID:
            case PduHeaders.CANCEL_ID:
                return readTextString();
            case PduHeaders.BCC:
            case PduHeaders.CC:
            case PduHeaders.TO:
            case PduHeaders.SUBJECT:
            case PduHeaders.RESPONSE_TEXT:
            case PduHeaders.RETRIEVE_TEXT:
            case PduHeaders.STORE_STATUS_TEXT:
            case PduHeaders.RECOMMENDED_RETRIEVAL_MODE_TEXT:
            case PduHeaders.STATUS_TEXT:
                // Either plain text or a length, a charset and text; readEncodedString decides
                // which by the first byte.
                return readEncodedString();
            case PduHeaders.DATE:
                // The date is a long integer of seconds since the epoch.
                return formatDate(readLongInteger());
            case PduHeaders.MESSAGE_SIZE:
            case PduHeaders.REPLY_CHARGING_SIZE:
                return readLongInteger() + " bytes";
            case PduHeaders.DELIVERY_TIME:
            case PduHeaders.EXPIRY:
            case PduHeaders.REPLY_CHARGING_DEADLINE: {
                // The value length is read only to step over it. The token and long integer after
                // it are parsed on their own: token 0x80 gives an absolute date, and any other
                // token gives the number as "+N s".
                readValueLength();
                int token = readByte();
                long value = readLongInteger();
                return token == ABSOLUTE_TOKEN ? formatDate(value) : "+" + value + " s";
            }
            case PduHeaders.FROM: {
                readValueLength();
                int token = readByte();
                // Insert-address carries no address bytes, so PduHeaders' text for that token is
                // shown.
                if (token == INSERT_ADDRESS_TOKEN) {
                    return PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR;
                }
                if (token != ADDRESS_PRESENT_TOKEN) {
                    return "? token 0x" + Integer.toHexString(token);
                }
                return readEncodedString();
            }
            default:
                return describeGeneric();
        }
    }

    /**
     * A value of a kind not decoded above, read by its general shape.
     */
    private String describeGeneric() throws IOException {
        // Decided by the first byte: 0x00 to 0x1F is a length-prefixed value shown as hex bytes,
        // 0x20 to 0x7F is null-ended text, and 0x80 and up is a one-byte short integer. For
        // example, 03 41 42 43 is shown as "41 42 43".
        int first = peekByte();
        if (first <= SHORT_LENGTH_MAX || first == LENGTH_QUOTE) {
            int length = readValueLength();
            return toHex(readBytes(length));
        } else if (first < 0x80) {
            return readTextString();
        }
        return "0x" + Integer.toHexString(readByte());
    }

    /**
     * Only SendReq and RetrieveConf are looked at for a content type and body; for any other PDU
     * type nothing is written here.
     */
    private void appendBody(GenericPdu pdu) {
        byte[] contentType = null;
        PduBody body = null;
        if (pdu instanceof SendReq) {
            contentType = ((SendReq) pdu).getContentType();
            body = ((SendReq) pdu).getBody();
        } else if (pdu instanceof RetrieveConf) {
            contentType = ((RetrieveConf) pdu).getContentType();
            body = ((RetrieveConf) pdu).getBody();
        }
        if (contentType != null) {
            mArea.append("Content-Type: ").append(new String(contentType)).append('\n');
        }
        if (body == null) {
            return;
        }

        int count = body.getPartsNum();
        mArea.append("Parts: ").append(count).append('\n');
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            mArea.append("  [").append(i).append("] ");
            appendPartField("type", part.getContentType());
            appendPartField("name", part.getName());
            appendPartField("filename", part.getFilename());
            appendPartField("location", part.getContentLocation());
            appendPartField("id", part.getContentId());
            mArea.append("charset=").append(part.getCharset()).append(' ');
            byte[] data = part.getData();
            mArea.append("size=").append(data == null ? 0 : data.length).append('\n');

            // An absent content type becomes empty text, so the type tests below never see null.
            String type = part.getContentType() == null ? "" : new String(part.getContentType());
            if (data != null && (type.startsWith("text/") || type.equals("application/smil"))) {
                String text = decode(part.getCharset(), data);
                // A 250-character text becomes its first 200 characters plus "...".
                if (text.length() > TEXT_PREVIEW_MAX) {
                    text = text.substring(0, TEXT_PREVIEW_MAX) + "...";
                }
                // Continuation lines are indented to match the first line of the preview.
                mArea.append("      ").append(text.replace("\n", "\n      ")).append('\n');
            }
        }
    }

    private void appendPartField(String name, byte[] value) {
        // Absent fields are left out of the part line.
        if (value != null) {
            mArea.append(name).append('=').append(new String(value)).append(' ');
        }
    }

    private void appendLine(int offset, String name, String value) {
        // The offset is printed as four upper-case hex digits and the name is padded to 32
        // columns; offset 26 gives "001A".
        mArea.append(String.format("%04X  %-32s %s%n", offset, name, value));
    }

    private int readByte() throws IOException {
        // Every read goes through here, so the end of the data becomes an IOException instead of
        // -1 being taken as a byte.
        int b = mStream.read();
        if (b == -1) {
            throw new IOException("PDU ends early at " + mLength);
        }
        return b;
    }

    private int peekByte() throws IOException {
        // Reads one byte and steps back with mark and reset, which ByteArrayInputStream supports;
        // a peek at the end still throws through readByte.
        mStream.mark(1);
        int b = readByte();
        mStream.reset();
        return b;
    }

    private byte[] readBytes(int length) throws IOException {
        // The length is checked against the bytes left, so a length field that is too large throws
        // instead of reading past the end.
        if (length < 0 || length > mStream.available()) {
            throw new IOException("Value of " + length + " bytes runs past the PDU end");
        }
        byte[] bytes = new byte[length];
        mStream.read(bytes, 0, length);
        return bytes;
    }

    /**
     * Seven bits per byte, most significant first, with the high bit set on every byte but the
     * last; 0x81 0x05 gives (1 << 7) | 5 = 133.
     */
    private int readUintvar() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    private int readValueLength() throws IOException {
        // 0x05 is a length of 5, and 0x1F 0x81 0x05 is a length of 133; a first byte above 0x1F is
        // no value length and throws.
        int first = readByte();
        if (first <= SHORT_LENGTH_MAX) {
            return first;
        } else if (first == LENGTH_QUOTE) {
            return readUintvar();
        }
        throw new IOException("Not a value length: 0x" + Integer.toHexString(first));
    }

    private long readLongInteger() throws IOException {
        // A count byte, then that many bytes, big-endian; more than 8 bytes cannot fit a long. 02
        // 01 2C gives 300, and a count of 0 gives 0.
        int count = readByte();
        if (count > 8) {
            throw new IOException("Long integer of " + count + " octets");
        }
        long result = 0;
        for (int i = 0; i < count; i++) {
            result = (result << 8) | readByte();
        }
        return result;
    }

    private long readIntegerValue() throws IOException {
        int first = peekByte();
        // A byte of 0x80 and up is a short integer held in its low seven bits (0x83 gives 3);
        // otherwise a long integer follows.
        if (first >= 0x80) {
            return readByte() & 0x7F;
        }
        return readLongInteger();
    }

    private byte[] readTextBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = readByte();
        // A leading quote byte (0x7F or '"') is dropped so it does not show in the text; the
        // terminating 0 is read but not kept.
        if (b == QUOTE || b == '"') {
            b = readByte();
        }
        while (b != 0) {
            out.write(b);
            b = readByte();
        }
        return out.toByteArray();
    }

    private String readTextString() throws IOException {
        return new String(readTextBytes());
    }

    /**
     * Text, or a value length, the charset and the text in that charset.
     */
    private String readEncodedString() throws IOException {
        int first = peekByte();
        // In the length form, the value length is read only to step over it, then the charset is
        // read as an integer value and the text is decoded in that charset and tagged with its
        // number.
        if (first <= SHORT_LENGTH_MAX || first == LENGTH_QUOTE) {
            readValueLength();
            int charset = (int) readIntegerValue();
            return decode(charset, readTextBytes()) + " (charset " + charset + ")";
        }
        return readTextString();
    }

    private static String decode(int charset, byte[] text) {
        // ANY_CHARSET is left to EncodedStringValue to decode; any other number goes through its
        // MIME name, and the platform default charset is used when that name cannot be used.
        if (charset == CharacterSets.ANY_CHARSET) {
            return new EncodedStringValue(text).getString();
        }
        try {
            return new String(text, CharacterSets.getMimeName(charset));
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "unknown charset " + charset);
            return new String(text);
        }
    }

    private static String describeToken(int value, String[] names, int base) {
        // The name is looked up at value - base, or "?" outside the table, and the raw value in
        // hex is always added; 0x82 with PRIORITY_NAMES gives "High (0x82)".
        int index = value - base;
        String name = (index >= 0 && index < names.length) ? names[index] : "?";
        return name + " (0x" + Integer.toHexString(value) + ")";
    }

    private static String describeStatusClass(int value) {
        String name;
        // 0x80 is Ok, 0xC0 to 0xDF are transient errors, 0xE0 and up are permanent errors, and
        // anything else is plain Error; 0xE3 gives "Error-permanent (0xe3)".
        if (value == 0x80) {
            name = "Ok";
        } else if (value >= 0xC0 && value < 0xE0) {
            name = "Error-transient";
        } else if (value >= 0xE0) {
            name = "Error-permanent";
        } else {
            name = "Error";
        }
        return name + " (0x" + Integer.toHexString(value) + ")";
    }

    private static String formatDate(long seconds) {
        // Seconds are turned into milliseconds and formatted in the default time zone, followed by
        // the raw number of seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L))
                + " (" + seconds + ")";
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte is written as two upper-case hex digits followed by a space; the trim
            // removes the last space.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    private static String headerName(int field) {
        // The table index is field - Bcc (0x81), so 0x8C gives HEADER_NAMES[11],
        // X-Mms-Message-Type; codes outside the table, such as 0x80, print as Header-0x followed
        // by the code.
        int index = field - PduHeaders.BCC;
        if (index >= 0 && index < HEADER_NAMES.length) {
            return HEADER_NAMES[index];
        }
        return "Header-0x" + Integer.toHexString(field);
    }

    // Names of the headers 0x81 (Bcc) to 0xBF (X-Mms-Cancel-Status), in order.
    private static final String[] HEADER_NAMES = {
        "Bcc", "Cc", "X-Mms-Content-Location", "Content-Type", "Date",
        "X-Mms-Delivery-Report", "X-Mms-Delivery-Time", "X-Mms-Expiry", "From",
        "X-Mms-Message-Class", "Message-ID", "X-Mms-Message-Type", "X-Mms-MMS-Version",
        "X-Mms-Message-Size", "X-Mms-Priority", "X-Mms-Read-Report", "X-Mms-Report-Allowed",
        "X-Mms-Response-Status", "X-Mms-Response-Text", "X-Mms-Sender-Visibility",
        "X-Mms-Status", "Subject", "To", "X-Mms-Transaction-Id", "X-Mms-Retrieve-Status",
        "X-Mms-Retrieve-Text", "X-Mms-Read-Status", "X-Mms-Reply-Charging",
        "X-Mms-Reply-Charging-Deadline", "X-Mms-Reply-Charging-ID",
        "X-Mms-Reply-Charging-Size", "X-Mms-Previously-Sent-By",
        "X-Mms-Previously-Sent-Date", "X-Mms-Store", "X-Mms-MM-State", "X-Mms-MM-Flags",
        "X-Mms-Store-Status", "X-Mms-Store-Status-Text", "X-Mms-Stored", "X-Mms-Attributes",
        "X-Mms-Totals", "X-Mms-Mbox-Totals", "X-Mms-Quotas", "X-Mms-Mbox-Quotas",
        "X-Mms-Message-Count", "Content", "X-Mms-Start", "Additional-headers",
        "X-Mms-Distribution-Indicator", "X-Mms-Element-Descriptor", "X-Mms-Limit",
        "X-Mms-Recommended-Retrieval-Mode", "X-Mms-Recommended-Retrieval-Mode-Text",
        "X-Mms-Status-Text", "X-Mms-Applic-ID", "X-Mms-Reply-Applic-ID",
        "X-Mms-Aux-Applic-Info", "X-Mms-Content-Class", "X-Mms-DRM-Content",
        "X-Mms-Adaptation-Allowed", "X-Mms-Replace-ID", "X-Mms-Cancel-ID",
        "X-Mms-Cancel-Status",
    };

    /**
     * Indexed by describeToken from 0x80 (m-send-req) upward.
     */
    private static final String[] MESSAGE_TYPE_NAMES = {
        "m-send-req", "m-send-conf", "m-notification-ind", "m-notifyresp-ind",
        "m-retrieve-conf", "m-acknowledge-ind", "m-delivery-ind", "m-read-rec-ind",
        "m-read-orig-ind", "m-forward-req", "m-forward-conf", "m-mbox-store-req",
        "m-mbox-store-conf", "m-mbox-view-req", "m-mbox-view-conf", "m-mbox-upload-req",
        "m-mbox-upload-conf", "m-mbox-delete-req", "m-mbox-delete-conf", "m-mbox-descr",
        "m-delete-req", "m-delete-conf", "m-cancel-req", "m-cancel-conf",
    };

    /**
     * Each of these tables starts at token 0x80, as describeToken is called with base 0x80.
     */
    private static final String[] YES_NO_NAMES = { "Yes", "No" };
    private static final String[] SENDER_VISIBILITY_NAMES = { "Hide", "Show" };
    private static final String[] PRIORITY_NAMES = { "Low", "Normal", "High" };
    private static final String[] READ_STATUS_NAMES = { "Read", "Deleted without being read" };
    private static final String[] MESSAGE_CLASS_NAMES = {
        "Personal", "Advertisement", "Informational", "Auto",
    };
    /**
     * 0x80 is Expired, and so on up to 0x87, Unreachable.
     */
    private static final String[] STATUS_NAMES = {
        "Expired", "Retrieved", "Rejected", "Deferred", "Unrecognised", "Indeterminate",
        "Forwarded", "Unreachable",
    };
}
