package com.almero.app.mms.trans.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsCbCmasInfo;
import android.telephony.SmsCbMessage;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.almero.app.mms.util.Log;

import java.util.LinkedList;

/**
 * One received cell broadcast (KPAS emergency alert) around the framework's SmsCbMessage: its
 * category, serial number, CMAS class and text, the duplicate check, and, once stored, the row's id,
 * thread and notification text (as SmsMessageData keeps them for an SMS).
 */
public class CellBroadcastMessage {
    private static final String TAG = "CellBroadcastMessage";

    // 3GPP TS 23.041 CMAS message identifiers, which KPAS uses
    private static final int CMAS_PRESIDENTIAL_LEVEL = 4370;        // 0x1112
    private static final int CMAS_EXTREME_FIRST = 4371;
    private static final int CMAS_EXTREME_LAST = 4372;
    private static final int CMAS_SEVERE_FIRST = 4373;
    private static final int CMAS_SEVERE_LAST = 4378;
    private static final int CMAS_CHILD_ABDUCTION = 4379;
    private static final int CMAS_REQUIRED_MONTHLY_TEST = 4380;
    private static final int CMAS_EXERCISE = 4381;
    private static final int CMAS_OPERATOR_DEFINED = 4382;

    /**
     * How many recent broadcasts the duplicate check remembers. The network repeats an alert
     * with the same serial number; a new alert gets a new one.
     */
    private static final int MAX_RECENT_MESSAGES = 64;
    private static final LinkedList<String> sRecentMessages = new LinkedList<String>();

    private final SmsCbMessage mSmsCbMessage;
    private final long mDeliveryTime;

    private long mId;
    private long mThreadId;
    private String mMsgType;
    private String mFormatedNotiBody;

    public CellBroadcastMessage(SmsCbMessage message) {
        mSmsCbMessage = message;
        long received = message.getReceivedTime();
        mDeliveryTime = (received > 0) ? received : System.currentTimeMillis();
    }

    public int getServiceCategory() {
        return mSmsCbMessage.getServiceCategory();
    }

    public int getSerialNumber() {
        return mSmsCbMessage.getSerialNumber();
    }

    public String getMessageBody() {
        return mSmsCbMessage.getMessageBody();
    }

    public long getDeliveryTime() {
        return mDeliveryTime;
    }

    /**
     * The CMAS class the message carries, or, when it carries none, the class its service category
     * stands for. SmsCbCmasInfo.CMAS_CLASS_UNKNOWN for a category outside the CMAS range.
     */
    public int getCmasMessageClass() {
        SmsCbCmasInfo cmasInfo = mSmsCbMessage.getCmasWarningInfo();
        if (cmasInfo != null && cmasInfo.getMessageClass() != SmsCbCmasInfo.CMAS_CLASS_UNKNOWN) {
            return cmasInfo.getMessageClass();
        }
        int category = getServiceCategory();
        if (category == CMAS_PRESIDENTIAL_LEVEL) {
            return SmsCbCmasInfo.CMAS_CLASS_PRESIDENTIAL_LEVEL_ALERT;
        } else if (category >= CMAS_EXTREME_FIRST && category <= CMAS_EXTREME_LAST) {
            return SmsCbCmasInfo.CMAS_CLASS_EXTREME_THREAT;
        } else if (category >= CMAS_SEVERE_FIRST && category <= CMAS_SEVERE_LAST) {
            return SmsCbCmasInfo.CMAS_CLASS_SEVERE_THREAT;
        } else if (category == CMAS_CHILD_ABDUCTION) {
            return SmsCbCmasInfo.CMAS_CLASS_CHILD_ABDUCTION_EMERGENCY;
        } else if (category == CMAS_REQUIRED_MONTHLY_TEST) {
            return SmsCbCmasInfo.CMAS_CLASS_REQUIRED_MONTHLY_TEST;
        } else if (category == CMAS_EXERCISE) {
            return SmsCbCmasInfo.CMAS_CLASS_CMAS_EXERCISE;
        } else if (category == CMAS_OPERATOR_DEFINED) {
            return SmsCbCmasInfo.CMAS_CLASS_OPERATOR_DEFINED_USE;
        }
        return SmsCbCmasInfo.CMAS_CLASS_UNKNOWN;
    }

    /**
     * KPAS class 0: the presidential alert, always shown.
     */
    public static boolean isKPASClassZeroMessage(int cmasMessageClass) {
        return cmasMessageClass == SmsCbCmasInfo.CMAS_CLASS_PRESIDENTIAL_LEVEL_ALERT;
    }

    /**
     * KPAS class 1: the emergency alerts (extreme and severe threats), which the user may turn off.
     */
    public static boolean isKPASClassOneMessage(int cmasMessageClass) {
        return cmasMessageClass == SmsCbCmasInfo.CMAS_CLASS_EXTREME_THREAT
                || cmasMessageClass == SmsCbCmasInfo.CMAS_CLASS_SEVERE_THREAT;
    }

    /**
     * True when a broadcast with the same category, serial number and text came in before; a new
     * one is remembered, dropping the oldest past MAX_RECENT_MESSAGES.
     */
    public boolean checkDuplicateMessage() {
        String body = getMessageBody();
        String key = getServiceCategory() + ":" + getSerialNumber() + ":"
                + (body == null ? "" : body);
        synchronized (sRecentMessages) {
            if (sRecentMessages.contains(key)) {
                return true;
            }
            sRecentMessages.addLast(key);
            if (sRecentMessages.size() > MAX_RECENT_MESSAGES) {
                sRecentMessages.removeFirst();
            }
        }
        return false;
    }

    /**
     * Takes the stored row's id from uri and its type and thread from the inserted values, and
     * builds the notification text from the stored body.
     */
    public void setCbMessageData(Context context, Uri uri, ContentValues values) {
        try {
            mId = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
        mMsgType = values.getAsString("x_msg_type");
        Long threadId = values.getAsLong("thread_id");
        mThreadId = (threadId != null) ? threadId : 0;

        String body = values.getAsString("body");
        if (!TextUtils.isEmpty(body)) {
            mFormatedNotiBody = body;
        } else {
            mFormatedNotiBody = context.getString(R.string.str_list_default_msg);
        }
    }

    public long getId() {
        return mId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public String getMsgType() {
        return mMsgType;
    }

    public String getFormatedNotiBody() {
        return mFormatedNotiBody;
    }
}
