/*
 * Static helpers for an MMS app. They decide whether an incoming notification or a retrieved
 * message is spam, read a single column or a single part of a stored message, look in the sent box
 * for a matching reserve time, broadcast or open message notifications, and check whether a
 * full-screen app is in front. The methods share no state except the log tag and the part URI
 * prefix. Each one takes a Context and works on its own, with no required call order.
 */
package com.almero.app.mms.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.TelephonyExtend;
import android.text.TextUtils;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.GenericPduEx;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.PduPersisterEx;
import com.google.android.mms.pdu.RetrieveConf;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.msgbox.ConversationList;

import java.util.List;

public class MmsUtil {
    private static String TAG = "MmsUtil";

    private static final String MMSPARTURI = "content://mms/part/";

    /**
     * Returns false at once unless both the spam-block setting and the spam feature flag are on.
     * Only notification and retrieve-conf PDUs are examined, and any other message type falls
     * through and yields false.
     */
    public static boolean isSpamMessage(Context context, GenericPdu pdu, Uri msgUri) {
        boolean isSpamMessage = false;

        if (!SettingEnvPersister.getSpamMsgBlock() || !MmsConfig.isXEnableSpamMessage()) {
            return isSpamMessage;
        }

        switch (pdu.getMessageType()) {
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:                    // x_mms_notification
                NotificationInd notificationInd = (NotificationInd) pdu;
                EncodedStringValue encodedStringValue = notificationInd.getSubject();

                // Defaults to empty so a notification with no subject is still checked by its
                // sender.
                String subject = "";
                if (encodedStringValue != null) {
                    subject = encodedStringValue.getString();
                }

                EncodedStringValue from = notificationInd.getFrom();
                String address = AddressUtils.getFrom(context, from, msgUri);

                isSpamMessage = isSpamMessage(context, subject, address);
                break;
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:                        // x_mms_retrieve_conf
                RetrieveConf retrieveConf = (RetrieveConf) pdu;
                // The text checked is the subject followed by the data of every plain-text or HTML
                // part, joined with no separator: subject "Hi" and a text part "there" give
                // "Hithere".
                StringBuilder body = new StringBuilder();

                EncodedStringValue subjectValue = ((MultimediaMessagePdu) pdu).getSubject();
                if (subjectValue != null) {
                    body.append(subjectValue.getString());
                }
                PduBody pduBody = ((MultimediaMessagePdu) pdu).getBody();

                int partsNum = pduBody.getPartsNum();
                for (int i = 0; i < partsNum; i++) {
                    PduPart part = pduBody.getPart(i);
                    // The content-type bytes are decoded with the platform default charset. Plain
                    // text is then matched case-sensitively and HTML case-insensitively.
                    String type = new String(part.getContentType());

                    if (type.equals(ContentType.TEXT_PLAIN) ||
                            type.equalsIgnoreCase(ContentType.TEXT_HTML)) {

                        // Parts whose data is not held in memory add nothing to the checked text.
                        if (part.getData() == null) {
                            continue;
                        }
                        body.append(new String(part.getData()));
                    }
                }

                EncodedStringValue retrieveValue = retrieveConf.getFrom();
                String retrieveAddress = AddressUtils.getFrom(context, retrieveValue, msgUri);

                isSpamMessage = isSpamMessage(context, body.toString(), retrieveAddress);
                break;
        }

        return isSpamMessage;
    }

    /**
     * Replaces a null body or number with an empty string before asking the spam store, so the
     * store never receives null.
     */
    private static boolean isSpamMessage(Context context, String body, String number ) {
        if (null == body) {
            body = "";
        }

        if (null == number) {
            number = "";
        }

        return SpamManagePersister.isSpamMessage(context, body, number);
    }

    /**
     * Returns one column's value from the first row at uri. It returns null when uri is null, the
     * last path segment is not a long, the query returns no rows, or anything in the query throws.
     */
    public static String getMessageField(Context context, Uri uri, String field) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Thread ID must be a long.");
            return null;
        }
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    new String[]{field}, null, null, null);

            if ((cursor == null) || (cursor.getCount() <= 0) || !cursor.moveToFirst()) {
                return null;
            }

            int column = cursor.getColumnIndex(field);
            return cursor.getString(column);

        } catch (Exception e) {
            // The exception is logged and the method falls through to return null; the finally
            // block still closes the cursor.
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static PduPart getPart(Context mContext, long id, String src) {
        Uri uri = Uri.parse("content://mms/" + id);
        return getPart(mContext, uri, src);
    }

    /**
     * Loads the whole message PDU and looks up one part by its content id. It returns null when
     * loading throws MmsException or the body is missing. The loaded PDU is cast to
     * MultimediaMessagePdu, so contentUri must point to such a message.
     */
    public static PduPart getPart(Context mContext, Uri contentUri, String src) {
        PduPart part = null;
        PduPersister persister = PduPersister.getPduPersister(mContext);
        MultimediaMessagePdu msg = null;
        try {
            msg = (MultimediaMessagePdu) persister.load(contentUri);
        } catch (MmsException e) {
            e.printStackTrace();
            return part;
        }

        PduBody body = msg.getBody();
        if (body != null) {
            // Removes every "cid:" occurrence, so "cid:img1" becomes "img1". replaceAll treats the
            // argument as a regex, but this one has no special characters.
            String cid = src.replaceAll("cid:", "");
            part = body.getPartByContentId(cid);
        }

        return part;
    }

    public static Uri getPartUri(int partId) {
        return Uri.parse(MMSPARTURI + partId);
    }

    /**
     * Scans the reserve-time column of every sent-box row and returns true on the first value
     * equal to time's decimal text: time 1234 matches the stored string "1234". It returns false
     * for a null or empty cursor, when no row matches, or when reading fails.
     */
    public static boolean hasSameTimeRsvMsg(Context context, Long time) {
        Cursor cursor = null;
        String columnName = "x_reserve_time";
        String[] mProjection = {columnName};
        String value;

        cursor = SqliteWrapper.query(context, context.getContentResolver(),
                TelephonyExtend.MmsSmsExtend.SENTBOX_CONTENT_URI, mProjection, null, null, null);

        if (cursor == null) {
            return false;
        }

        // The empty-cursor path closes the cursor itself, because it returns before the try block
        // whose finally would close it.
        if (0 == cursor.getCount()) {
            cursor.close();
            return false;
        }

        try {
            // Returning true from inside the loop still runs the finally block, so the cursor is
            // closed on every path after this point.
            while (cursor.moveToNext()) {
                value = cursor.getString(cursor.getColumnIndex(columnName));
                if(time.toString().equals(value)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // any failure is treated as no match
        } finally {
            cursor.close();
        }

        return false;
    }

    /**
     * Sends an ordered broadcast restricted to this app's package, and only receivers holding
     * READ_SMS get it. The address extra is null when the PDU has no sender. The date and subject
     * come from the PDU headers, and the thread id is looked up from uri.
     */
    public static void PopUpNotification(Context mContext, Uri uri, GenericPdu pdu) {
        EncodedStringValue fromNumber = pdu.getFrom();

        Intent NotiIntent = new Intent("com.almero.app.mms.action.NOTIFICATION");

        NotiIntent.putExtra("msg_type", "mms");
        NotiIntent.putExtra("address", fromNumber != null ? fromNumber.getString() : null);
        NotiIntent.putExtra("date", GenericPduEx.getHeaderLong(pdu, PduHeaders.DATE));
        NotiIntent.putExtra("body", GenericPduEx.getHeaderString(pdu, PduHeaders.SUBJECT));
        NotiIntent.putExtra("uri", uri);
        NotiIntent.putExtra("thread_id", PduPersisterEx.getThreadId(mContext, uri));
        NotiIntent.setPackage(mContext.getPackageName());

        mContext.sendOrderedBroadcast(NotiIntent, android.Manifest.permission.READ_SMS);

    }
    /**
     * Starts two activities as one stack: the conversation list below and the chat for uri on top,
     * so Back from the chat lands on the list. The subject is passed as sms_body only when it is
     * non-empty.
     */
    public static void ConfirmNotification(Context context, Uri uri, String subject) {
        final Intent[] intents = new Intent[2];

        intents[0] = new Intent(context, ConversationList.class);
        // NEW_TASK lets the stack start from a context that is not an activity, and CLEAR_TOP with
        // SINGLE_TOP reuses a list already on the stack.
        intents[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intents[0].setAction(Intent.ACTION_MAIN);
        intents[0].setType("vnd.android-dir/mms-sms");

        intents[1] = new Intent(context, ChattingList.class);
        intents[1].setType("vnd.android-dir/mms-sms");
        intents[1].setData(uri);
        intents[1].putExtra("finish_chatting_fragment", true);
        if (!TextUtils.isEmpty(subject)) {
            intents[1].putExtra("sms_body", subject);
        }

        context.startActivities(intents);
    }

    /**
     * Wraps the same two-level stack in a PendingIntent, with the caller's intent on top. That
     * intent object is changed in place: it gains open_input_method when showKeyboard is true.
     * FLAG_IMMUTABLE is always added to the caller's flags.
     */
    public static PendingIntent getIntentFromMessagingNotification(Context context,
            int requestCode, Intent intent, int flags, boolean showKeyboard){

        final Intent[] intents = new Intent[2];
        intents[0] = new Intent(context, ConversationList.class);
        intents[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intents[0].setAction(Intent.ACTION_MAIN);
        intents[0].setType("vnd.android-dir/mms-sms");
        intents[1] = intent;

        if (showKeyboard == true ) {
            intents[1].putExtra("open_input_method", true);
        }

        return PendingIntent.getActivities(context, requestCode, intents, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads the top activity of the most recent running task. It returns true for a fixed list of
     * package names, and for one package only when a specific player activity is on top. It also
     * returns true for the video call screen, but only when the vendor feature and isInCallScreen
     * are both true.
     */
    public static boolean isFullScreenPackageOnTop(Context context, boolean isInCallScreen) {
        ActivityManager am =
            (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> TASK=am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo CurTaskInfo=TASK.get(0);

        String pkName = CurTaskInfo.topActivity.getPackageName();
        String className = CurTaskInfo.topActivity.getClassName();

        // The class name is compared only under both conditions, so the call screen never counts
        // when either one is false.
        boolean isVTIncallScreen = false;
        if (FeatureConfig.isKTVendor() && isInCallScreen) {
            isVTIncallScreen = className.equals("com.android.phone.vt.VTInCallScreen");
        }

        TASK.clear();

        // In this package only the player activity counts as full screen; any other screen of it
        // returns false.
        if (pkName.equals("com.almero.app.movie")) {

            if(className.equals("com.almero.app.video.ui.player.VideoPlayer")) {
                return true;
            }
            return false;

        } else if (pkName.equals("com.almero.app.vegacamera") ||
                pkName.equals("com.almero.app.tdmb") ||
                pkName.equals("com.google.android.youtube") ||
                pkName.equals("com.vlingo.odyssey") ||
                pkName.equals("com.skt.skaf.l001mtm091") ||
                pkName.equals("com.uplus.onphone") ||
                pkName.equals("com.uplus.movielte") ||
                isVTIncallScreen) {                              //KT LTE VT CALL

            return true;

        }
        return false;
    }
}
