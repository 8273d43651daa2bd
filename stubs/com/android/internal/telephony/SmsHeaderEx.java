/*
 * Stand-in for the OEM framework's extensions of com.android.internal.telephony.SmsHeader that the
 * stock header lacks: UdhParam, the bits telling which OEM elements a user data header holds;
 * specialSmInfo, the special SMS message indication of a voice or video mail notification; and
 * the operator read confirm (IsReadConfirmMsg, readConfirmId). from() reads them off a stock
 * header: the indication from its specialSmsMsgList, the read confirm from an element of
 * SME-to-SME specific use (IEI 0x80, this stand-in's choice) that toByteArray writes.
 */
package com.android.internal.telephony;

import java.nio.ByteBuffer;

public class SmsHeaderEx extends SmsHeader {
    /** UdhParam bit: the header holds a special SMS message indication. */
    public static final long UDH_SPECIAL_SM_INFO = 0x1000L;
    /** UdhParam bit: the header holds a read confirm. */
    public static final long UDH_READ_CONFIRM = 0x4000L;
    /** Information element id of the read confirm (4 bytes: the id, big-endian). */
    private static final int ELT_READ_CONFIRM = 0x80;

    /** A special SMS message indication (3GPP TS 23.040 9.2.3.24.2). */
    public static class SpecialSmInfo {
        /** Indication type without its store bit: 0 voice mail, 3 and 7 video mail. */
        public int msgType;
        /** Number of messages waiting. */
        public int msgTotalcount;
    }

    public long UdhParam;
    public SpecialSmInfo specialSmInfo = new SpecialSmInfo();
    public boolean IsReadConfirmMsg;
    public int readConfirmId;

    /** The header with its OEM fields read off; null for a null header. */
    public static SmsHeaderEx from(SmsHeader header) {
        if (header == null) {
            return null;
        }
        SmsHeaderEx ex = new SmsHeaderEx();
        ex.portAddrs = header.portAddrs;
        ex.concatRef = header.concatRef;
        ex.specialSmsMsgList = header.specialSmsMsgList;
        ex.miscEltList = header.miscEltList;
        ex.languageTable = header.languageTable;
        ex.languageShiftTable = header.languageShiftTable;
        if (!ex.specialSmsMsgList.isEmpty()) {
            SpecialSmsMsg msg = ex.specialSmsMsgList.get(0);
            ex.specialSmInfo.msgType = msg.msgIndType & 0x7f;
            ex.specialSmInfo.msgTotalcount = msg.msgCount;
            ex.UdhParam |= UDH_SPECIAL_SM_INFO;
        }
        for (MiscElt elt : ex.miscEltList) {
            if (elt.id == ELT_READ_CONFIRM && elt.data != null && elt.data.length == 4) {
                ex.IsReadConfirmMsg = true;
                ex.readConfirmId = ByteBuffer.wrap(elt.data).getInt();
                ex.UdhParam |= UDH_READ_CONFIRM;
            }
        }
        return ex;
    }

    /** Encodes header as SmsHeader.toByteArray does, with the read confirm it marks. */
    public static byte[] toByteArray(SmsHeader header) {
        if (!(header instanceof SmsHeaderEx) || !((SmsHeaderEx) header).IsReadConfirmMsg) {
            return SmsHeader.toByteArray(header);
        }
        MiscElt elt = new MiscElt();
        elt.id = ELT_READ_CONFIRM;
        elt.data = ByteBuffer.allocate(4).putInt(((SmsHeaderEx) header).readConfirmId).array();
        header.miscEltList.add(elt);
        try {
            return SmsHeader.toByteArray(header);
        } finally {
            header.miscEltList.remove(elt);
        }
    }
}
