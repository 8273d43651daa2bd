/*
 * Stand-in for android.provider.CallLog.CallsEx, the OEM framework's extra call-log data (a
 * message entry's type, id and roaming flag) that the stock CallLog lacks. A class
 * can't be nested into the framework's CallLog, so this is a top-level class under the binary
 * name that the nested one has (android.provider.CallLog$CallsEx): MmsCallLogUtil's import and
 * InvokeClassPreload's Class.forName find it under that name. It also holds addCall, the OEM
 * form of CallLog.Calls.addCall that takes a CallsEx; it writes the row, with the CallsEx fields
 * in the OEM call log's columns, through the CallLog.Calls provider.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telecom.CallerInfo;
import android.text.TextUtils;
import android.util.Log;

public class CallLog$CallsEx {
    private static final String TAG = "CallsEx";

    /** Column of the OEM call log that tells calls from message entries. */
    public static final String TYPE = "logtype";
    /** Value of TYPE for a message entry, as MmsCallLogUtil passes it. */
    public static final int MESSAGE_TYPE = 1;

    /** Entry kind (MESSAGE_TYPE for messages). */
    public int mType;
    /** Id of the message row, in the provider that msgType names. */
    public long mMsgId;
    /** "SMS" or "MMS". */
    public String mMsgType;
    /** 1 when the message was sent or received while roaming. */
    public int mRoaming;

    public CallLog$CallsEx(int type, long msgID, String msgType, boolean secret) {
        mType = type;
        mMsgId = msgID;
        mMsgType = msgType;
        mRoaming = 0;
    }

    /**
     * Adds one row to the call log: number, presentation, type (CallLog.Calls.INCOMING_TYPE or
     * OUTGOING_TYPE), date in ms and duration in s, with the name the caller info holds and the
     * CallsEx fields in the OEM columns logtype, msg_id, msg_type and roaming.
     * Returns the new row's uri, or null when the provider did not take it.
     */
    public static Uri addCall(CallerInfo ci, Context context, String number, int presentation,
            int callType, long start, int duration, CallLog$CallsEx infoEx) {
        if (TextUtils.isEmpty(number)) {
            number = "";
            presentation = CallLog.Calls.PRESENTATION_UNKNOWN;
        }

        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.NUMBER_PRESENTATION, presentation);
        values.put(CallLog.Calls.TYPE, callType);
        values.put(CallLog.Calls.DATE, start);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.NEW, 1);
        if (infoEx != null) {
            values.put(TYPE, infoEx.mType);
            values.put("msg_id", infoEx.mMsgId);
            values.put("msg_type", infoEx.mMsgType);
            values.put("roaming", infoEx.mRoaming);
        }
        if (ci != null) {
            // A name from the contacts comes first; a network-given name (cnap) stands in for it.
            String name = !TextUtils.isEmpty(ci.getName()) ? ci.getName() : ci.cnapName;
            if (!TextUtils.isEmpty(name)) {
                values.put(CallLog.Calls.CACHED_NAME, name);
            }
            values.put(CallLog.Calls.CACHED_NUMBER_TYPE, ci.numberType);
            if (ci.numberLabel != null) {
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, ci.numberLabel);
            }
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, values);
        if (uri == null) {
            Log.w(TAG, "call log row not added for " + (infoEx != null ? infoEx.mMsgType + " " + infoEx.mMsgId : "call"));
        }
        return uri;
    }
}
