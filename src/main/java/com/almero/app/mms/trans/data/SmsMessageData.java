/*
 * Assembles one incoming SMS from its PDUs, picks a body parser from the carrier teleservice id,
 * and flags repeats of the message seen just before. Every constructor goes through init, which
 * stores the first PDU, lets initSmsMessageBody choose the message type and a SmsMessageBody
 * subclass, joins the text and user data of all PDUs into that body, parses it, and then runs
 * checkDuplicateMessage. The duplicate check keeps the previous message's id, time, address and
 * body in static fields, so its result depends on earlier instances in the same process. A second
 * set of fields describes the message after it is stored; setSmsMessageData fills them from a URI
 * and ContentValues and builds the notification text.
 */
package com.almero.app.mms.trans.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SmsMessageEx;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.trans.lgt.data.DualNumberData;
import com.almero.app.mms.trans.lgt.data.GroupCallData;
import com.almero.app.mms.trans.lgt.data.MitvMessageData;
import com.almero.app.mms.trans.lgt.data.SharedMessageData;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;

public class SmsMessageData {

    private static final String TAG = "SmsMessageData";

    /**
     * Type codes set by initSmsMessageBody and read by checkDuplicateMessage to decide whether the
     * provider is consulted on the first check. Only DEFAULT_SMS, LGU_SHAREMSG and LGU_BROADCAST
     * are looked up there; the rest seed the previous-message state from the current message.
     */
    public static final int MESSAGE_TYPE_DEFAULT_SMS     = 0;
    public static final int MESSAGE_TYPE_LGU_SHAREMSG    = 1;
    public static final int MESSAGE_TYPE_LGU_FOTA        = 2;
    public static final int MESSAGE_TYPE_LGU_BROADCAST   = 3;
    public static final int MESSAGE_TYPE_LGU_DUAL_NUMBER = 4;
    public static final int MESSAGE_TYPE_LGU_GROUP_CALL  = 5;
    public static final int MESSAGE_TYPE_LGU_GPS_ON      = 6;
    public static final int MESSAGE_TYPE_DMS_SMS         = 7;

    /**
     * Teleservice ids compared with SmsMessageEx.getTeleService in initSmsMessageBody. The WAP
     * push ids are listed there but fall to the same default type and body as unknown ids; the WEB
     * push ids and the PPT, PMT, VMN, MMS_NOTI and LMS ids are not matched anywhere in this class.
     */
    public static final int TELESERVICE_LGU_BROADCAST       = 327680;
    public static final int TELESERVICE_LGU_PPT             = 0x1001;
    public static final int TELESERVICE_LGU_PMT             = 0x1002;
    public static final int TELESERVICE_LGU_VMN             = 0x1003;
    public static final int TELESERVICE_LGU_MMS_NOTI        = 0x1004;
    public static final int TELESERVICE_LGU_LMS             = 63230;
    public static final int TELESERVICE_LGU_SHARED_LMS      = 49163;        // 0xC00B
    public static final int TELESERVICE_LGU_SHARED_SMS      = 49162;        // 0xC00A
    public static final int TELESERVICE_LGU_WAP_PUSH_SMS_LGU= 49168;
    public static final int TELESERVICE_LGU_WAP_PUSH_SMS_CP = 49167;
    public static final int TELESERVICE_LGU_WAP_PUSH_SMS_CORP = 49166;
    public static final int TELESERVICE_LGU_WAP_PUSH_LMS_LGU  = 49186;
    public static final int TELESERVICE_LGU_WAP_PUSH_LMS_CP   = 49187;
    public static final int TELESERVICE_LGU_WAP_PUSH_LMS_CORP = 49188;
    public static final int TELESERVICE_LGU_WEB_PUSH_SMS_LGU  = 49765;
    public static final int TELESERVICE_LGU_WEB_PUSH_SMS_CP   = 49767;
    public static final int TELESERVICE_LGU_WEB_PUSH_SMS_CORP = 49763;
    public static final int TELESERVICE_LGU_WEB_PUSH_LMS_LGU  = 49766;
    public static final int TELESERVICE_LGU_WEB_PUSH_LMS_CP   = 49768;
    public static final int TELESERVICE_LGU_WEB_PUSH_LMS_CORP = 49764;

    public static final int TELESERVICE_LGU_FOTA            = 49783;        // 0xC277
    public static final int TELESERVICE_LGU_GPS_ON          = 49203;        // 0xC033
    public static final int TELESERVICE_LGU_DUAL_NUMBER     = 49193;        // 0xC029

    public static final int TELESERVICE_LGU_GROUPCALL_INFO  = 49745;        // 0xC251
    public static final int TELESERVICE_LGU_GROUPCALL_SERVER_INFO = 49746;  // 0xC252

    /**
     * The PDU whose header is exposed by getSmsMessage: the first PDU, or the last one for a
     * broadcast message.
     */
    private SmsMessage mSmsMessage = null;
    /**
     * Null when no parser applies, when parse() returned -1, or when init was given no PDUs.
     */
    private SmsMessageBody mSmsMessageBody = null;

    /**
     * Stays MESSAGE_TYPE_DEFAULT_SMS when initSmsMessageBody picks no branch, for example a CDMA
     * broadcast with the public channel setting off.
     */
    private int mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
    private boolean bDuplicateMessage = false;

    /**
     * Single-PDU form with the duplicate check switched on.
     */
    public SmsMessageData(Context context, SmsMessage msg, int phoneType){
        SmsMessage[] msgs = {msg};
        init(context, msgs, phoneType, true);
    }

    /**
     * When bChk is false the duplicate check is skipped, isDuplicateMessage reports false and the
     * static previous-message state is left as it was.
     */
    public SmsMessageData(Context context, SmsMessage msg, int phoneType, boolean bChk){
        SmsMessage[] msgs = {msg};
        init(context, msgs, phoneType, bChk);
    }

    public SmsMessageData(Context context, SmsMessage[] msgs, int phoneType){
        init(context, msgs, phoneType, true);
    }

    public SmsMessageData(Context context, SmsMessage[] msgs, int phoneType, boolean bChk){
        init(context, msgs, phoneType, bChk);
    }

    /**
     * Builds the body and duplicate flag from the PDUs in array order. A null array returns at
     * once, before the stored-message fields are reset, so bReplacedMessage stays null instead of
     * false.
     */
    private void init(Context context, SmsMessage[] msgs, int phoneType, boolean bCheckDuplicateMessage) {
        if(msgs == null) {
            return;
        }

        // Clears the stored-message fields that only setSmsMessageData fills.
        mId = null;
        mThreadId = null;
        mDate = null;
        mBody = null;
        mFormatedNotiBody = null;
        mAddress = null;
        mMsgType = null;
        mUri = null;
        mSubMsgType = null;
        mExtraBoxType = null;
        bReplacedMessage = false;

        int pduCount = msgs.length;

        if(pduCount > 0){

            // mSmsMessage has to be set before initSmsMessageBody, which reads its teleservice and
            // DMS flag.
            mSmsMessage = msgs[0];
            mSmsMessageBody = initSmsMessageBody(context, phoneType);

            if(mSmsMessageBody != null){
                if (pduCount == 1) {
                    mSmsMessageBody.setBody(msgs[0].getDisplayMessageBody());
                    mSmsMessageBody.setUserData(msgs[0].getUserData());
                }
                else {
                    // Multipart case: the display bodies are appended and the user data arrays are
                    // laid end to end. For two PDUs with 140 and 60 bytes of user data, the total
                    // is 200, the first part is copied at offset 0 and the second at offset 140.
                    StringBuffer mBodyBuffer = new StringBuffer();
                    int userDataLength = 0;
                    for(int i = 0; i < pduCount; i++){
                        mBodyBuffer.append(msgs[i].getDisplayMessageBody());
                        userDataLength += msgs[i].getUserData().length;
                    }

                    byte[] mUserData = new byte[userDataLength];
                    int currPosition = 0;
                    for(int i = 0; i < pduCount; i++){
                        System.arraycopy(msgs[i].getUserData(), 0,
                                         mUserData, currPosition,
                                         msgs[i].getUserData().length);
                        currPosition += msgs[i].getUserData().length;
                    }

                    mSmsMessageBody.setBody(mBodyBuffer.toString());
                    mSmsMessageBody.setUserData(mUserData);
                }

                // A null body becomes empty so parse() and the duplicate comparison get a string.
                if(mSmsMessageBody.getBody() == null){
                    mSmsMessageBody.setBody("");
                }

                // A parse failure drops the body and returns before the duplicate check, so
                // bDuplicateMessage stays false and the previous-message state is untouched.
                if(mSmsMessageBody.parse() == -1){
                    mSmsMessageBody = null;
                    return;
                }              

                // The check runs after parse(), so it compares the parsed body text, and before
                // the broadcast PDU swap below, so the address and timestamp come from the first
                // PDU.
                if(bCheckDuplicateMessage){
                    bDuplicateMessage = checkDuplicateMessage(context, phoneType);
                }else{
                    bDuplicateMessage = false;
                }
            }

            // For a broadcast the last PDU replaces the first as the exposed header; the body is
            // still the join of all parts.
            if(mMessageType == MESSAGE_TYPE_LGU_BROADCAST){
                mSmsMessage = msgs[pduCount - 1];
            }
        }
    }

    /**
     * Chooses the message type and a body object of the matching subclass. A DMS message wins over
     * every phone type. For GSM, only LG vendor builds switch on the teleservice; the other vendor
     * branches always give the default type. A phone type other than GSM or CDMA returns null and
     * leaves mMessageType unchanged.
     */
    private SmsMessageBody initSmsMessageBody(Context context, int phoneType){

        SmsMessageBody smsBody = null;

        if (SmsMessageEx.isDmsSms(mSmsMessage) == true) {
            mMessageType = MESSAGE_TYPE_DMS_SMS;
            smsBody =  new SmsMessageBody(context);
            return smsBody;
        }

        switch(phoneType){
        case TelephonyManager.PHONE_TYPE_GSM:      // GSM

            // A NoSuchMethodError from getTeleService is logged and leaves smsBody null, so init
            // keeps no body and skips the duplicate check.
            if (FeatureConfig.isLGVendor()) {
                try {
                    switch(SmsMessageEx.getTeleService(mSmsMessage)){
                    case TELESERVICE_LGU_SHARED_LMS:
                    case TELESERVICE_LGU_SHARED_SMS:
                        mMessageType = MESSAGE_TYPE_LGU_SHAREMSG;
                        smsBody = new SharedMessageData(context);
                        break;

                    // Under GSM a broadcast always gets a plain SmsMessageBody, with no public
                    // channel setting check as in the CDMA branch.
                    case TELESERVICE_LGU_BROADCAST:
                        mMessageType = MESSAGE_TYPE_LGU_BROADCAST;
                        smsBody = new SmsMessageBody(context);
                        break;

                    case TELESERVICE_LGU_DUAL_NUMBER:
                        mMessageType = MESSAGE_TYPE_LGU_DUAL_NUMBER;
                        smsBody = new DualNumberData(context);
                        break;

                    case TELESERVICE_LGU_FOTA:
                        mMessageType = MESSAGE_TYPE_LGU_FOTA;
                        smsBody = new SmsMessageBody(context);
                        break;

                    case TELESERVICE_LGU_GPS_ON:
                        mMessageType = MESSAGE_TYPE_LGU_GPS_ON;
                        smsBody = new SmsMessageBody(context);
                        break;

                    case TELESERVICE_LGU_GROUPCALL_INFO:
                    case TELESERVICE_LGU_GROUPCALL_SERVER_INFO:
                        mMessageType = MESSAGE_TYPE_LGU_GROUP_CALL;
                        smsBody = new GroupCallData(context);
                        break;

                    case TELESERVICE_LGU_WAP_PUSH_LMS_CORP:   
                    case TELESERVICE_LGU_WAP_PUSH_LMS_CP:  
                    case TELESERVICE_LGU_WAP_PUSH_LMS_LGU:  
                    case TELESERVICE_LGU_WAP_PUSH_SMS_CORP:  
                    case TELESERVICE_LGU_WAP_PUSH_SMS_CP:  
                    case TELESERVICE_LGU_WAP_PUSH_SMS_LGU:  
                        mMessageType = MESSAGE_TYPE_DEFAULT_SMS;                        
                        smsBody = new SmsMessageBody(context);
                        break;

                    default:
                        mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
                        smsBody = new SmsMessageBody(context);
                    }
                }catch(NoSuchMethodError e){
                    Log.e(TAG, e.getMessage());
                }
            }
            else if(FeatureConfig.isKTVendor()) {

                mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
                smsBody = new SmsMessageBody(context);
            }
            else if(FeatureConfig.isSKTVendor()) {

                mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
                smsBody = new SmsMessageBody(context);
            }
            else {

                mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
                smsBody = new SmsMessageBody(context);
            }

            break;

        case TelephonyManager.PHONE_TYPE_CDMA:     // CDMA

            try{
                switch(SmsMessageEx.getTeleService(mSmsMessage)){
                case TELESERVICE_LGU_SHARED_SMS:
                case TELESERVICE_LGU_SHARED_LMS:
                    mMessageType = MESSAGE_TYPE_LGU_SHAREMSG;
                    smsBody = new SharedMessageData(context);
                    break;

                case TELESERVICE_LGU_BROADCAST:
                    // With the public channel setting off, no body is created and the type stays
                    // as it was, so init treats the message as having no body and never marks it
                    // as broadcast.
                    if(SettingEnvPersister.getRecvLGUPublicChannel()){
                        mMessageType = MESSAGE_TYPE_LGU_BROADCAST;
                        smsBody = new MitvMessageData(context);             // public channel
                    }
                    break;

                case TELESERVICE_LGU_DUAL_NUMBER:
                    mMessageType = MESSAGE_TYPE_LGU_DUAL_NUMBER;
                    smsBody = new DualNumberData(context);
                    break;

                case TELESERVICE_LGU_FOTA:
                    mMessageType = MESSAGE_TYPE_LGU_FOTA;
                    smsBody = new SmsMessageBody(context);
                    break;

                case TELESERVICE_LGU_GPS_ON:
                    mMessageType = MESSAGE_TYPE_LGU_GPS_ON;
                    smsBody = new SmsMessageBody(context);
                    break;

                case TELESERVICE_LGU_GROUPCALL_INFO:
                case TELESERVICE_LGU_GROUPCALL_SERVER_INFO:
                    mMessageType = MESSAGE_TYPE_LGU_GROUP_CALL;
                    smsBody = new GroupCallData(context);
                    break;

                case TELESERVICE_LGU_WAP_PUSH_LMS_CORP:   
                case TELESERVICE_LGU_WAP_PUSH_LMS_CP:  
                case TELESERVICE_LGU_WAP_PUSH_LMS_LGU:  
                case TELESERVICE_LGU_WAP_PUSH_SMS_CORP:  
                case TELESERVICE_LGU_WAP_PUSH_SMS_CP:  
                case TELESERVICE_LGU_WAP_PUSH_SMS_LGU:  
                    mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
                    smsBody = new SmsMessageBody(context);
                    break;

                default:
                    mMessageType = MESSAGE_TYPE_DEFAULT_SMS;
                    smsBody = new SmsMessageBody(context);
                }
            }catch(NoSuchMethodError e){
                Log.e(TAG, e.getMessage());
            }
            break;
        }

        return smsBody;
    }

    public SmsMessage getSmsMessage(){
        return mSmsMessage;
    }

    public SmsMessageBody getSmsMessageBody(){
        return mSmsMessageBody;
    }

    public int getMessageType(){
        return mMessageType;
    }

    public boolean isDuplicateMessage(){
        return bDuplicateMessage;
    }

    private Long mId;
    private Long mThreadId;
    private Long mDate;
    private String mBody;
    private String mFormatedNotiBody; 
    private String mAddress;
    private String mMsgType;
    private Uri mUri;
    private Integer mSubMsgType;
    private Integer mExtraBoxType;
    private Boolean bReplacedMessage;


    public Long getId() { return mId; }

    public Long getThreadId() { return mThreadId; }

    public Long getDate() { return mDate; }

    public String getBody() { return mBody; }

    public String getFormatedNotiBody() { return mFormatedNotiBody; }

    public String getAddress() { return mAddress; }

    public String getMsgType() { return mMsgType; }

    public Uri getUri() { return mUri; }

    public Integer getSubMsgType() { return mSubMsgType; }

    public Integer getExtraBoxType() { return mExtraBoxType; }

    public void setReplaceMessage(boolean value) {
        bReplacedMessage = value;
    }

    public Boolean getReplaceMessage() { return bReplacedMessage;}

    /**
     * Fills the stored-message fields and builds mFormatedNotiBody. The id is the URI's last path
     * segment; if that is not a number, the error is logged and mId keeps its earlier value. Keys
     * missing from values leave the matching field null.
     */
    public void setSmsMessageData(final Context context, Uri uri, ContentValues values) {
        mUri = uri;
        try {
            mId = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
        mMsgType = values.getAsString("x_msg_type");
        mThreadId = values.getAsLong("thread_id");
        mAddress = values.getAsString("address");
        mDate = values.getAsLong("date");
        mSubMsgType = values.getAsInteger("x_sub_msg_type");
        mExtraBoxType = values.getAsInteger("x_extra_boxtype");
        mBody = values.getAsString("body");

        // The sub-type decides how the notification text is built, but only when the body is
        // non-empty and the sub-type is positive. With a non-empty body, sub-type 313 lands in the
        // default case and shows the raw body; the 313 branch below is reached only when the body
        // is empty.
        if (!TextUtils.isEmpty(mBody) && mSubMsgType > 0) {
            switch(mSubMsgType){
                // Example: sub-type 5 with body "hi" gives the str_notimsg string, a newline, then
                // MsgboxUtil.getFormatedMessage(context, "hi", 5).
                case 5:
                case 100:
                {
                    StringBuffer mBuffer = new StringBuffer();

                    mBuffer.append(context.getString(R.string.str_notimsg));
                    mBuffer.append("\n");
                    mBuffer.append(MsgboxUtil.getFormatedMessage(context, mBody, mSubMsgType));

                    mFormatedNotiBody = mBuffer.toString();
                }
                break;

                // These sub-types take their title line from MsgboxUtil.getLGUPushMessageTitle
                // instead of a fixed string.
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                {
                    StringBuffer mBuffer = new StringBuffer();

                    mBuffer.append(MsgboxUtil.getLGUPushMessageTitle(context, mSubMsgType));
                    mBuffer.append("\n");
                    mBuffer.append(MsgboxUtil.getFormatedMessage(context, mBody, mSubMsgType));

                    mFormatedNotiBody = mBuffer.toString();
                }
                break;

                // Formatted body with no title line.
                case 311:
                {
                    mFormatedNotiBody = MsgboxUtil.getFormatedMessage(context, mBody, mSubMsgType);
                }
                break;

                default:
                    mFormatedNotiBody = mBody;
                break;
            }
        } else if (mSubMsgType == 313) {
            StringBuffer mBuffer = new StringBuffer();

            mBuffer.append(MsgboxUtil.getLGUPushMessageTitle(context, mSubMsgType));
            mBuffer.append("\n");
            mBuffer.append(context.getString(R.string.str_list_default_msg));

            mFormatedNotiBody = mBuffer.toString();
        } else {
            // Empty body, or a sub-type of zero or below: only the default list message.
            mFormatedNotiBody = context.getString(R.string.str_list_default_msg);
        }
    }

    /**
     * Previous-message state shared by every instance and kept for the life of the process.
     * initPrevData makes the provider lookup happen only on the first check.
     */
    private static boolean initPrevData = false;
    private static int Prev_mId = -1;
    private static long Prev_mTime = -1;;
    private static String Prev_mAddress = null;
    private static String Prev_mBody = null;

    /**
     * Returns true when the current message has the same id, time, address and body as the
     * previous one. Any other result replaces the stored state with the current message; a
     * duplicate leaves it as it was. A phone type other than CDMA or GSM returns true without
     * comparing.
     */
    private boolean checkDuplicateMessage(Context context, int phoneType) {

        int nowId;
        String nowAddress, nowBody;
        long nowDate;
        boolean bSavedMessage = false;
        boolean bLGTCbsMessage = false;

        String[] mProjection;
        String mSelection, mSortOrder;
        StringBuffer mBuffer;

        nowAddress = mSmsMessage.getOriginatingAddress();
        nowBody = mSmsMessageBody.getBody();
        nowDate = mSmsMessage.getTimestampMillis();

        // The id is the teleservice for CDMA and for LG vendor GSM, and the protocol identifier
        // for other GSM. The projection's first column is chosen to match, so a value read from
        // the provider compares like with like.
        if(phoneType == TelephonyManager.PHONE_TYPE_CDMA){

            mProjection = new String[] {
                    "x_tid", "date",
                    "x_ori_address", "body"
            };

            nowId = SmsMessageEx.getTeleService(mSmsMessage);

        }else if(phoneType == TelephonyManager.PHONE_TYPE_GSM){

            if (FeatureConfig.isLGVendor()) {
                mProjection = new String[] {
                        "x_tid", "date",
                        "x_ori_address", "body"
                };

                nowId = SmsMessageEx.getTeleService(mSmsMessage);

            } else {
            mProjection = new String[] {
                    "protocol", "date", 
                    "x_ori_address", "body"
            };

            nowId = mSmsMessage.getProtocolIdentifier();
            }

        } else {
            return true;
        }

        if(initPrevData == false) {

            // Set before the query, so a failed or empty lookup is never tried again.
            initPrevData = true;

            // Only types that are stored in the provider are looked up; for the rest the current
            // message becomes the baseline and is reported as new.
            switch(mMessageType){

                case MESSAGE_TYPE_LGU_BROADCAST:

                    // bLGTCbsMessage is set only here, so the skipped time comparison applies only
                    // to a broadcast on the very first check; later broadcasts have their time
                    // compared.
                    bLGTCbsMessage = true;
                    bSavedMessage = true;
                    break;
                case MESSAGE_TYPE_DEFAULT_SMS:
                case MESSAGE_TYPE_LGU_SHAREMSG:   
                    bSavedMessage = true;
                    break;
                case MESSAGE_TYPE_LGU_FOTA:
                case MESSAGE_TYPE_LGU_DUAL_NUMBER:
                case MESSAGE_TYPE_LGU_GPS_ON:
                case MESSAGE_TYPE_LGU_GROUP_CALL:
                case MESSAGE_TYPE_DMS_SMS:
                default:
                    bSavedMessage = false;
                    break;
            }

            if(bSavedMessage == false) {

                Prev_mId = nowId;
                Prev_mTime = nowDate;
                Prev_mAddress = nowAddress;
                Prev_mBody = nowBody;

                return false;
            }

            // The selection and sort order ask for the row with the highest _id among those with
            // x_extra_boxtype = 1; the sort string itself carries the LIMIT 1.
            mBuffer = new StringBuffer();
            mBuffer.append("x_extra_boxtype");
            mBuffer.append(" = ");
            mBuffer.append(1);
            mSelection = mBuffer.toString();

            mBuffer = new StringBuffer();
            mBuffer.append("_id");
            mBuffer.append(" DESC LIMIT 1");
            mSortOrder = mBuffer.toString();

            Cursor cursor = null;
            try {
                cursor = SqliteWrapper.query(context, context.getContentResolver(), 
                                             Telephony.Sms.CONTENT_URI,
                                             mProjection,
                                             mSelection,
                                             null,
                                             mSortOrder);

                // If cursor is not valid, first one recorded.
                if(cursor != null && cursor.moveToFirst()){
                    // A row found here becomes the baseline and control falls through to the
                    // comparisons, so the first message can still be flagged as matching the
                    // newest stored row.
                    Prev_mId = cursor.getInt(0);
                    Prev_mTime = cursor.getLong(1);
                    Prev_mAddress = cursor.getString(2);
                    Prev_mBody = cursor.getString(3);
                }else{
                    Prev_mId = nowId;
                    Prev_mTime = nowDate;
                    Prev_mAddress = nowAddress;
                    Prev_mBody = nowBody;
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // A query failure counts the same as no row: the current message becomes the
                // baseline and is not a duplicate.
                Prev_mId = nowId;
                Prev_mTime = nowDate;
                Prev_mAddress = nowAddress;
                Prev_mBody = nowBody;
                return false;
            } finally{
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        // The checks run in order id, time, address, body; the first mismatch records the current
        // message and returns false.
        if(Prev_mId != nowId){
            Prev_mId = nowId;
            Prev_mTime = nowDate;
            Prev_mAddress = nowAddress;
            Prev_mBody = nowBody;
            return false;
        }

        // The time is not compared for a broadcast message checked against the stored data.
        if(!bLGTCbsMessage){

            if(Prev_mTime != nowDate){
                Prev_mId = nowId;
                Prev_mTime = nowDate;
                Prev_mAddress = nowAddress;
                Prev_mBody = nowBody;
                return false;
            }
        }

        boolean bEqual = false;

        // Two empty addresses count as equal; an empty address never equals a non-empty one.
        if(TextUtils.isEmpty(Prev_mAddress)){
            if(TextUtils.isEmpty(nowAddress)){
                bEqual = true;
            }
        }else{
            if((!TextUtils.isEmpty(nowAddress)) && Prev_mAddress.equals(nowAddress)){
                bEqual = true;
            }
        }

        if(bEqual){

            bEqual = false;

            // Bodies follow the same rule: both empty matches, otherwise an exact string match is
            // needed.
            if(TextUtils.isEmpty(Prev_mBody)){
                if(TextUtils.isEmpty(nowBody)){
                    bEqual = true;
                }
            }else{
                if((!TextUtils.isEmpty(nowBody)) && (Prev_mBody.equals(nowBody))){
                    bEqual = true;
                }
            }
        }

        // Example: previous state with address "A", body "B", the same id and the same timestamp,
        // and a new message with those same values, gives true and leaves the state unchanged.
        if(bEqual){
            return true;
        }else{
            Prev_mId = nowId;
            Prev_mTime = nowDate;
            Prev_mAddress = nowAddress;
            Prev_mBody = nowBody;
            return false;
        }
    }

}
