/*
 * Turns raw message bodies and stored MMS notifications into display text, titles, icons and URLs
 * for the message-box lists, and counts or trims the boxes through the telephony content provider.
 * Text handling branches on an integer sub-type: a body is handed to a type-specific parser
 * (setBody, then parse, then a getter), and an empty body usually yields a default string
 * resource. Every box count goes through getMsgboxCount, which reads a single DataHeader row from
 * a count URI. Several counters switch to a SecretManager URI when the secret version is active
 * but secret mode is off. fullCheckSpamBox combines the spam count with a sorted query and a
 * delete to keep that box within 200 entries.
 */
package com.almero.app.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.header.DataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.trans.kt.data.KTUrlCallbackData;
import com.almero.app.mms.trans.lgt.data.DualNumberData;
import com.almero.app.mms.trans.lgt.data.LGTUrlCallbackData;
import com.almero.app.mms.trans.lgt.data.MitvMessageData;
import com.almero.app.mms.trans.lgt.data.SharedMessageData;
import com.almero.app.mms.trans.skt.data.SKTUrlCallbackData;
import com.almero.app.mms.ui.MessageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgboxUtil {

    /**
     * Matches the two-character pair carriage return plus line feed only; a lone carriage return
     * is not matched.
     */
    private static final String regCRLF = "(\r\n)";

    private static final Pattern patternCRLF = Pattern.compile(regCRLF);

    public static final int ICON_SIZE_SMALL = 0;
    public static final int ICON_SIZE_BIG = 1;

    public MsgboxUtil(Context context) {
    }

    /**
     * Normalises Windows line breaks, so "a\r\nb" becomes "a\nb"; null input is returned as null.
     * The find() call only skips replaceAll when there is no pair, because replaceAll resets the
     * matcher and still replaces the first occurrence.
     */
    public static String replaceAllpatternCRLFInText(String mText) {
        if (mText != null) {
            Matcher m = patternCRLF.matcher(mText);
            if ((m != null) && m.find()) {
                mText = m.replaceAll("\n");
            }
        }
        return mText;
    }

    /**
     * Returns null unless isCallbackUrlMessage accepts the type and body. Because that check
     * rejects every type it does not list, the default LGTUrlCallbackData branch is reached only
     * for sub-types 305 to 310. For 303 and 304 the result is the shared-message payload rather
     * than a URL getter.
     */
    public static String getCallbackUrl(Context context, String body, int subMsgType) {
        String url = null;

        if (isCallbackUrlMessage(context, subMsgType, body) == true) {
            if (!TextUtils.isEmpty(body)) {
                switch (subMsgType) {
                case 100:
                    SKTUrlCallbackData mSKTUrlCallbackData = new SKTUrlCallbackData(context);
                    mSKTUrlCallbackData.setBody(body);
                    mSKTUrlCallbackData.parse();
                    url = mSKTUrlCallbackData.getUrl();
                    break;
                case 5:
                    KTUrlCallbackData mKTUrlCallbackData = new KTUrlCallbackData(context);
                    mKTUrlCallbackData.setBody(body);
                    mKTUrlCallbackData.parse();
                    url = mKTUrlCallbackData.getUrl();
                    break;
                case 302:
                    // For sub-type 302 the body is parsed a second time here, because
                    // isCallbackUrlMessage already parsed it once to check that the URL is
                    // non-empty.
                    MitvMessageData mMitvMessageData = new MitvMessageData(context);
                    mMitvMessageData.setBody(body);
                    mMitvMessageData.parse();
                    url = mMitvMessageData.getUrl();
                    break;

                case 303:
                case 304:
                    SharedMessageData mSharedMessageData = new SharedMessageData(context);
                    mSharedMessageData.setBody(body);
                    mSharedMessageData.parse();
                    url = mSharedMessageData.getPayload();
                    break;

                default:
                    LGTUrlCallbackData mLGTUrlCallbackData = new LGTUrlCallbackData(context);
                    mLGTUrlCallbackData.setBody(body);
                    mLGTUrlCallbackData.parse();
                    url = mLGTUrlCallbackData.getUrl();
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Only sub-type 302 is checked against its content: it needs a non-empty body, a non-null
     * context and a non-empty parsed URL. The other listed types are accepted without parsing, and
     * any unlisted type returns false.
     */
    public static boolean isCallbackUrlMessage(Context context, int subMsgType, String body) {
        boolean result = true;
        switch (subMsgType) {
        case 302:
            if (TextUtils.isEmpty(body) || (context == null)) {
                result = false;
            } else {
                MitvMessageData mMitvMessageData = new MitvMessageData(context);
                mMitvMessageData.setBody(body);
                mMitvMessageData.parse();

                if (TextUtils.isEmpty(mMitvMessageData.getUrl())) {
                    result = false;
                }
            }
            break;
        case 303:
        case 304:
        case 305:
        case 306:
        case 307:
        case 308:
        case 309:
        case 310:
        case 100:
        case 5:
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    public static String getFormatedSnippet(Context context, String snippet, int subMsgType) {
        return android.provider.MmsUtil.getFormatedSnippet(context, snippet, subMsgType);
    }

    /**
     * Maps a sub-type to a title string resource and returns null for unlisted types. For listed
     * types the context must be non-null. Sub-types 307 and 311 share one title.
     */
    public static String getLGUPushMessageTitle(Context context, int subMsgType) {
        String resTitle = null;

        int resId;

        switch (subMsgType) {
        case 303:
        case 304:
            resId = R.string.shared_msg_title;
            resTitle = context.getString(resId);
            break;
        case 302:
            resId = R.string.cbs_msg_title;
            resTitle = context.getString(resId);
            break;
        case 305:
            resId = R.string.wap_msg_title_corp;
            resTitle = context.getString(resId);
            break;
        case 306:
            resId = R.string.wap_msg_title_cp;
            resTitle = context.getString(resId);
            break;
        case 307:
        case 311:
            resId = R.string.wap_msg_title_lgt;
            resTitle = context.getString(resId);
            break;
        case 308:
            resId = R.string.web_msg_title_corp;
            resTitle = context.getString(resId);
            break;
        case 309:
            resId = R.string.web_msg_title_cp;
            resTitle = context.getString(resId);
            break;
        case 310:
            resId = R.string.web_msg_title_lgt;
            resTitle = context.getString(resId);
            break;
        case 313:
            resId = R.string.ppt_msg_title;
            resTitle = context.getString(resId);
            break;
        default:
            break;
        }
        return resTitle;
    }

    public static String getFormatedMessage(Context context, String body, int subMsgType) {
        return getFormatedMessage(context, null, body, subMsgType);
    }

    /**
     * Returns null when context is null. Otherwise most types fall back to str_list_default_msg
     * when the body is empty, with three exceptions. Type 7 yields "" instead. Type 200 ignores
     * the body. Type 6 ignores the body and loads a stored notification from mUri. Through the
     * two-argument overload mUri is null, so type 6 returns null there. Unknown types show the raw
     * body, or str_list_no_content when it is empty.
     */
    public static String getFormatedMessage(Context context, Uri mUri, String body, int subMsgType) {
        String message = null;

        if (context == null) {
            return message;
        }

        switch (subMsgType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 313:
            if (!TextUtils.isEmpty(body)) {
                message = body;
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;
        case 100:
            if (!TextUtils.isEmpty(body)) {
                SKTUrlCallbackData mSKTUrlCallbackData = new SKTUrlCallbackData(context);
                mSKTUrlCallbackData.setBody(body);
                mSKTUrlCallbackData.parse();

                message = mSKTUrlCallbackData.getMessage();
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;
        case 5:
            if (!TextUtils.isEmpty(body)) {
                KTUrlCallbackData mKTUrlCallbackData = new KTUrlCallbackData(context);
                mKTUrlCallbackData.setBody(body);
                mKTUrlCallbackData.parse();

                message = mKTUrlCallbackData.getMessage();
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;
        case 302:
            if (!TextUtils.isEmpty(body)) {
                MitvMessageData mMitvMessageData = new MitvMessageData(context);
                mMitvMessageData.setBody(body);
                mMitvMessageData.parse();

                message = mMitvMessageData.getMessage();
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;

        case 303:
        case 304:

            if (!TextUtils.isEmpty(body)) {
                SharedMessageData mSharedMessageData = new SharedMessageData(context);
                mSharedMessageData.setBody(body);
                mSharedMessageData.parse();

                message = mSharedMessageData.getSharedMessage();
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;
        case 7:
            message = body;
            if (TextUtils.isEmpty(message)) {
                message = "";
            }
            break;

        case 305:
        case 306:
        case 307:
        case 308:
        case 309:
        case 310:

            if (!TextUtils.isEmpty(body)) {
                LGTUrlCallbackData mLGTUrlCallbackData = new LGTUrlCallbackData(context);
                mLGTUrlCallbackData.setBody(body);
                mLGTUrlCallbackData.parse();

                message = mLGTUrlCallbackData.getMessage();
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;

        case 200:
            message = context.getString(R.string.str_list_show_paper);
            break;

        case 6:
            // The sub-type is passed along but the Uri overload does not use it; its text comes
            // only from the loaded notification PDU.
            message = getFormatedPullMessage(context, mUri, subMsgType);
            break;

        case 311:
            if (!TextUtils.isEmpty(body)) {
                DualNumberData mDualNumberData = new DualNumberData(context);
                mDualNumberData.setBody(body);
                mDualNumberData.parse();

                message = mDualNumberData.getMessage();
            } else {
                message = context.getString(R.string.str_list_default_msg);
            }
            break;
        default:
            if (!TextUtils.isEmpty(body)) {
                message = body;
            } else {
                message = context.getString(R.string.str_list_no_content);
            }
            break;
        }

        return message;
    }

    /**
     * Returns null for a null context or uri, for a PDU that is missing or not a
     * notification-indication, and when loading throws MmsException. Otherwise it builds text from
     * the subject, size and expiry through getMmsNotiView.
     */
    public static String getFormatedPullMessage(Context context, Uri uri,
            int subType) {
        String result = null;

        if ((context == null) || (uri == null)) {
            return result;
        }

        PduPersister persister = PduPersister.getPduPersister(context);

        NotificationInd noti = null;
        GenericPdu pdu = null;

        try {
            pdu = persister.load(uri);

            if ((pdu != null) && (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) {
                noti = ((NotificationInd) pdu);
            } else {
                return result;
            }
        } catch (MmsException e) {
            e.printStackTrace();
            return result;
        }

        // The expiry is multiplied by 1000 to turn seconds into milliseconds for the timestamp
        // formatter, so 3600 becomes 3600000.
        long expiryTime = noti.getExpiry() * 1000L;
        long messageSize = noti.getMessageSize();

        EncodedStringValue subjectString = noti.getSubject();
        String subject = null;
        if (subjectString != null) {
            subject = subjectString.getString();
        }

        CharSequence statusText = getMmsNotiView(context, subject, messageSize, expiryTime);

        result = statusText.toString();

        return result;
    }

    /**
     * Builds the text line by line: the body and a newline, then the size with " KB" and a newline
     * when lmsSize is zero or more, then the valid-time label, ":" , the value and the times
     * label. The valid-time part is added only when lmsExpTime is zero or more and SystemHelpers
     * reports that the current direction is not outbound. The size is printed as given, not
     * divided, so body "Hi", size 12 and time 3 give "Hi\n12 KB\n" followed by the label, ":3" and
     * the times suffix. The date and sub-type are not used.
     */
    public static String getFormatedPullMessage(Context context, long date, int subMsgtype,
            long lmsSize, long lmsExpTime, String body) {
        String result = null;

        if (context == null) {
            return result;
        }

        StringBuffer formatRes = new StringBuffer();

        formatRes.append(body);
        formatRes.append("\n");

        if (lmsSize >= 0) {
            formatRes.append(lmsSize);
            formatRes.append(" KB\n");
        }

        if ((lmsExpTime >= 0) && (SystemHelpers.isCurrentOutbound() == false)) {
            formatRes.append(context.getString(R.string.str_viewer_str_pull_valid_time));
            formatRes.append(":" + lmsExpTime
                    + context.getString(R.string.str_viewer_str_pull_times));
        }

        result = formatRes.toString();

        return result;
    }

    /**
     * Starts with the subject, or str_list_no_title when it is empty. The size appears only when
     * it is positive and is shown in whole kilobytes by integer division: 2560 bytes gives "2 KB"
     * and 500 bytes gives "0 KB". The expiry line appears only for a positive millisecond value;
     * the "\n" is passed as the format argument of expire_on.
     */
    public static CharSequence getMmsNotiView(Context context, String subject, long msg_size,
            long expire) {
        SpannableStringBuilder buf = new SpannableStringBuilder();

        if (TextUtils.isEmpty(subject)) {
            buf.append(context.getString(R.string.str_list_no_title));
        } else {
            buf.append(subject);
        }

        if (msg_size > 0) {
            buf.append("\n");
            buf.append(String.valueOf((msg_size / 1024)));
            buf.append(" KB");
            buf.append("\n");
        }

        if (expire > 0) {
            buf.append(context.getString(R.string.expire_on, "\n"));

            buf.append(MessageUtils.formatTimeStampString(context, expire, true));
        }

        return buf;
    }

    /**
     * Protocol 1 gets the receive icon and any other value, including unknown ones, gets the send
     * icon.
     */
    public static int getMessageListIconType(int protocol) {
        int result;

        switch (protocol) {
        case 1:
            result = R.drawable.talk_ic_message_receive;
            break;
        default:
            result = R.drawable.talk_ic_message_send;
            break;
        }

        return result;
    }

 /**
  * Returns -1 when the message type has no extra badge, so callers must check for it before using
  * the value as a drawable id.
  */
 public static int getMessageListIconExtraType(int msgType) {
        int result = -1;

        switch (msgType) {
        case 3:
        case 110:
            result = R.drawable.message_list_icon_c_bg;
            break;
        case 5:
            result = R.drawable.message_list_icon_a_bg;
            break;
        case 100:
            result = R.drawable.message_list_icon_b_bg;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Substitutes placeholder strings for an empty address or for one that
     * StringUtils.isKPASAddress accepts, and returns any other address unchanged.
     */
    public static String getAddress(Context mContext, String mAddress) {
        String result = null;
        if (TextUtils.isEmpty(mAddress)) {
            result = mContext.getString(R.string.str_list_no_reply_num);
        } else if (StringUtils.isKPASAddress(mAddress)) {
            result = mContext.getString(R.string.str_kpas_title_name);
        } else {
            result = mAddress;
        }
        return result;
    }

    /**
     * Returns the first ';'-separated recipient, so "a;b" gives "a". A lone ";" splits into an
     * empty array, because String.split drops trailing empty strings, and yields the no-reply
     * string. An input of ";b" returns an empty first entry.
     */
    public static String getRepresentAddress(Context mContext, String mAddress) {
        String result = null;

        if (TextUtils.isEmpty(mAddress)) {
            result = mContext.getString(R.string.str_list_no_reply_num);
        } else {
            String[] mList = mAddress.split(";");

            if (mList.length > 0) {
                result = mList[0];
            } else {
                result = mContext.getString(R.string.str_list_no_reply_num);
            }
        }

        return result;
    }

    /**
     * An empty address counts as 1, matching the single placeholder that getRepresentAddress
     * shows. Trailing separators are dropped by split, so "a;b;" counts as 2.
     */
    public static int getAddressSize(Context mContext, String mAddress) {
        int result = 0;
        if (TextUtils.isEmpty(mAddress)) {
            result = 1;
        } else {
            String[] mList = mAddress.split(";");
            result = mList.length;
        }
        return result;
    }

    /**
     * Returns -1 when the query returns no cursor, when the cursor is empty, or when the first row
     * has a null count. Only the first row is read. Wrapper methods that start from a null URI
     * return 0 instead, so the two failure values differ.
     */
    public static int getMsgboxCount(Context context, Uri mUri) {
        int mMsgCount = -1;

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), mUri, null, null,
                null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                DataHeader mData = new DataHeader(cursor);
                if (mData.getCount() != null) {
                    mMsgCount = mData.getCount();
                }
            }
            cursor.close();
        }

        return mMsgCount;
    }

    /**
     * Same single-row count read as the overload above, but the caller supplies projection,
     * selection, arguments and sort order.
     */
    public static int getMsgboxCount(Context context, Uri mUri, String[] mProjection,
            String mSelection, String[] mSelectionArgs, String mSortOrder) {
        int mMsgCount = -1;

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), mUri,
                mProjection, mSelection, mSelectionArgs, mSortOrder);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                DataHeader mData = new DataHeader(cursor);
                if (mData.getCount() != null) {
                    mMsgCount = mData.getCount();
                }
            }
            cursor.close();
        }

        return mMsgCount;
    }

    public static int getMsgInboxCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.INBOX_COUNT_URI;

        // When the secret version is active but secret mode is off, the count is taken from the
        // secret URI instead of the normal inbox count URI. The same switch, with a different
        // index, is used by the sentbox, spambox, permbox and thread counters.
        if (SecretManager.isSecretVersion() && (SecretManager.isSecretMode() == false)) {
            mBaseUri = SecretManager.getSecretUri(1);
        }

        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getUnreadMessageCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.NEWINCOMINGMSG_URI;
        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getKPASUnreadMessageCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.NEW_KPASMSG_URI;
        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getUnreadMessageCount_ExcludingKPAS(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.UNREAD_EXCLUDINGKPAS_COUNT_URI;
        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getMsgSentboxCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.SENTBOX_COUNT_URI;

        if (SecretManager.isSecretVersion() && (SecretManager.isSecretMode() == false)) {
            mBaseUri = SecretManager.getSecretUri(5);
        }

        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getMsgSpamboxCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.SPAMBOX_COUNT_URI;

        if (SecretManager.isSecretVersion() && (SecretManager.isSecretMode() == false)) {
            mBaseUri = SecretManager.getSecretUri(3);
        }

        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getMsgPermboxCount(Context context) {

        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.PERMBOX_COUNT_URI;

        if (SecretManager.isSecretVersion() && (SecretManager.isSecretMode() == false)) {
            mBaseUri = SecretManager.getSecretUri(8);
        }

        // Starts at 0 so a null URI yields 0; a failed query still yields -1 from getMsgboxCount.
        int MsgCount = 0;

        if (mBaseUri != null)
            MsgCount = getMsgboxCount(context, mBaseUri);

        return MsgCount;
    }

    public static int getMsgReserveboxCount(Context context) {
        int MsgCount = 0;
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.RESERVEVBOX_COUNT_URI;

        if (mBaseUri != null) {
            MsgCount = getMsgboxCount(context, mBaseUri);
        }

        return MsgCount;
    }

    public static int getMsgFailedboxCount(Context context) {
        int MsgCount = 0;
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.FAILEDBOX_COUNT_URI;

        if (mBaseUri != null) {
            MsgCount = getMsgboxCount(context, mBaseUri);
        }

        return MsgCount;
    }

    public static int getMsgUsimboxCount(Context context) {
        Uri mBaseUri = TelephonyExtend.Icc.COUNT_URI;
        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getThreadboxCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.THREAD_COUNT_URI;

        if (SecretManager.isSecretVersion() && (SecretManager.isSecretMode() == false)) {
            mBaseUri = SecretManager.getSecretUri(6);
        }

        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    public static int getUnreadThreadboxCount(Context context) {
        Uri mBaseUri = TelephonyExtend.MmsSmsExtend.UNREAD_THREAD_COUNT_URI;
        if (mBaseUri != null) {
            return getMsgboxCount(context, mBaseUri);
        }
        return 0;
    }

    /**
     * SearchStr and SearchType travel to the provider as the "pattern" and "search_type" query
     * parameters instead of a selection clause.
     */
    public static int getSearchboxCount(Context context, String SearchStr, String SearchType) {
        Uri.Builder uribuilder;
        uribuilder = TelephonyExtend.MmsSmsExtend.SEARCHBOX_COUNT_URI.buildUpon();
        uribuilder.appendQueryParameter("pattern", SearchStr);
        uribuilder.appendQueryParameter("search_type", SearchType);

        Uri uri_count = uribuilder.build();

        if (uri_count != null) {
            return getMsgboxCount(context, uri_count);
        }
        return 0;
    }

    public static boolean fullCheckSpamBox(Context context, boolean bForce) {
        return fullCheckSpamBox(context, 0, bForce);
    }

    /**
     * Returns true when the spam count plus extraCount is at most 200. Otherwise, without bForce
     * it returns false; with bForce it deletes the surplus and returns true only if the provider
     * reports exactly that many rows deleted. A failed count of -1 is added as is, which lowers
     * the total.
     */
    public static boolean fullCheckSpamBox(Context context, int extraCount, boolean bForce) {
        boolean bExceed = true;

        ContentResolver mResolver = context.getContentResolver();

        int mMsgCount = getMsgSpamboxCount(context);
        // The spam box holds at most 200 messages
        if ((mMsgCount + extraCount) > 200) {
            bExceed = false;
            if (bForce) {
                // Example: 198 stored plus 5 incoming is 203, so 3 rows must go.
                int mDeleteCount = (mMsgCount + extraCount) - 200;

                String[] mProjection = new String[] {
                        "x_msg_type",
                        "_id",
                        "read" };

                // Produces "read DESC, date ASC LIMIT n". Read rows sort before unread ones and
                // the oldest come first, so the oldest read messages are removed first. The LIMIT
                // rides inside the sort-order argument.
                StringBuffer mBuffer = new StringBuffer();
                mBuffer.append("read");
                mBuffer.append(" DESC, ");
                mBuffer.append("date");
                mBuffer.append(" ASC LIMIT ");
                mBuffer.append(mDeleteCount);

                Cursor cursor = SqliteWrapper.query(context, mResolver,
                        TelephonyExtend.MmsSmsExtend.SPAMBOX_CONTENT_URI, mProjection, null, null,
                        mBuffer.toString());

                if (cursor != null) {
                    try {
                        // Deletes nothing unless the query returned exactly the number of rows to
                        // remove; otherwise bExceed stays false.
                        if (cursor.getCount() == mDeleteCount) {
                            if (cursor.moveToFirst()) {
                                StringBuffer mBuffer1 = new StringBuffer();
                                boolean isFirst = true;
                                while (!cursor.isAfterLast()) {
                                    MmsSmsDataHeader mData = new MmsSmsDataHeader(cursor);
                                    // Each row becomes a clause such as (_id = 12 AND x_msg_type =
                                    // 'x') joined by OR, because the same id can exist for
                                    // different message types. Rows with a null id or type are
                                    // skipped, which makes the delete count fall short and the
                                    // method return false.
                                    if ((mData.getId() != null) && (mData.getMsgType() != null)) {
                                        if (!isFirst) {
                                            mBuffer1.append(" OR ");
                                        }
                                        isFirst = false;
                                        mBuffer1.append("(");
                                        mBuffer1.append("_id");
                                        mBuffer1.append(" = ");
                                        mBuffer1.append(mData.getId());
                                        mBuffer1.append(" AND ");
                                        mBuffer1.append("x_msg_type");
                                        mBuffer1.append(" = '");
                                        mBuffer1.append(mData.getMsgType());
                                        mBuffer1.append("')");
                                    }
                                    cursor.moveToNext();
                                }
                                // The delete goes to the thread-update URI with the built clause,
                                // not to the spam content URI that was queried.
                                int retValue = SqliteWrapper.delete(context, mResolver,
                                        TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI, mBuffer1.toString(), null);
                                if (retValue == mDeleteCount) {
                                    bExceed = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure during the read or delete is reported as false, and the
                        // cursor is still closed in finally.
                        bExceed = false;
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        return bExceed;
    }

    /**
     * True when the USIM count plus extraCount is at most 20, otherwise false. Unlike
     * fullCheckSpamBox it never deletes anything.
     */
    public static boolean fullCheckUsimBox(Context context, int extraCount) {
        boolean bExceed = true;

        int mMsgCount = getMsgUsimboxCount(context);
        // The USIM holds at most 20 messages
        if ((mMsgCount + extraCount) > 20) {
            bExceed = false;
        }
        return bExceed;
    }

    /**
     * Maps a box content URI, or its secret counterpart, to an x_extra_boxtype filter and returns
     * null for any other URI. The chatting URI has no secret counterpart checked here. uri must be
     * non-null because equals is called on it.
     */
    public static String returnMsgboxSelection(Uri uri) {

        String ms = null;

        if (uri.equals(TelephonyExtend.MmsSmsExtend.CHATTING_CONTENT_URI)) {
            ms = "(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3"
                    + " OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6"
                    + " OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)";
        } else if (uri.equals(TelephonyExtend.MmsSmsExtend.INBOX_CONTENT_URI)
                || uri.equals(SecretManager.getSecretUri(0))) {
            ms = "x_extra_boxtype = 1";
        } else if (uri.equals(TelephonyExtend.MmsSmsExtend.SENTBOX_CONTENT_URI)
                || uri.equals(SecretManager.getSecretUri(4))) {
            ms = "(x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 5"
                    + " OR x_extra_boxtype = 110 OR x_extra_boxtype = 100)";
        } else if (uri.equals(TelephonyExtend.MmsSmsExtend.PERMBOX_CONTENT_URI)
                || uri.equals(SecretManager.getSecretUri(10))) {
            ms = "x_extra_boxtype = 102";
        } else if (uri.equals(TelephonyExtend.MmsSmsExtend.SPAMBOX_CONTENT_URI)
                || uri.equals(SecretManager.getSecretUri(2))) {
            ms = "x_extra_boxtype = 101";
        }

        return ms;
    }

    /**
     * Get rank icon for contact
     * @param c
     */
    public static int getRankImage(Contact c) {
        int reVal = R.drawable.thumbnail_contact_list_default_01;

        int mValue = 0;
        if (c.existsInDatabase()) {
            mValue = (int)(c.getPersonId() % 5);
        } else {
            if (Telephony.Mms.isEmailAddress(c.getNumber())) {
                mValue = c.getNumber().codePointAt(0) % 5;
            } else {
                try {
                    if (!TextUtils.isEmpty(c.getNumber())) {
                        String lastNum = c.getNumber().substring(c.getNumber().length()-1);
                        mValue = Integer.parseInt(lastNum) % 5;
                    } else {
                        mValue = 0;
                    }
                } catch (NumberFormatException e) {
                    mValue = 0;
                }
            }
        }

        switch (mValue) {
        case 0:
            reVal = R.drawable.thumbnail_contact_list_default_01;
            break;
        case 1:
            reVal = R.drawable.thumbnail_contact_list_default_02;
            break;
        case 2:
            reVal = R.drawable.thumbnail_contact_list_default_03;
            break;
        case 3:
            reVal = R.drawable.thumbnail_contact_list_default_04;
            break;
        case 4:
            reVal = R.drawable.thumbnail_contact_list_default_05;
            break;
        default:
            break;
        }
        return reVal;
    }

    /**
     * Computes the same 0 to 4 value as getRankImage without mapping it to a drawable, so the two
     * must be changed together to keep a contact's id and image in step. An empty number keeps the
     * initial 0, and a negative person id can return a negative value.
     */
    public static int getRankContactID(Contact c) {
        int mValue = 0;
        if (c.existsInDatabase()) {
            mValue = (int)(c.getPersonId() % 5);
        } else {
            if (Telephony.Mms.isEmailAddress(c.getNumber())) {
                mValue = c.getNumber().codePointAt(0) % 5;
            } else {
                try {
                    if (!TextUtils.isEmpty(c.getNumber())) {
                        String lastNum = c.getNumber().substring(c.getNumber().length()-1);
                        mValue = Integer.parseInt(lastNum) % 5;
                    }
                } catch (NumberFormatException e) {
                    mValue = 0;
                }
            }
        }
        return mValue;
    }

    public static int getMmsSaveMediaCount(Context context, Uri msgUri, int mediaCount) {
        int currentSlideSavedCount = 0;
        return currentSlideSavedCount;
    }
}
