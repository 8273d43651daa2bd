/*
 * Builds an MMS send request that reports a message or call as spam to the fixed recipient
 * "#0118". build() chooses the path from the Uri authority. An MMS Uri loads the received PDU,
 * adds a report text part and copies the original parts. Any other Uri reads one SMS or call-log
 * row and sends only the report part. Both paths fill a SpamData, replace empty fields with "0000"
 * and serialise it into a newline-separated report body. getAddress returns the sender address
 * that the build recorded.
 */
package com.almero.app.mms.pdu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.MsgboxUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SpamMessageBuilder {
    private Context mContext;
    private Uri mUri;
    /**
     * Stays null until build runs; the MMS and SMS paths set it, and the call path leaves it
     * unchanged.
     */
    private String mAddress = null;
    
    public SpamMessageBuilder(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }
    
    /**
     * The request is initialised before the authority is checked, and an empty authority throws
     * MmsException. The test is startsWith, so any authority that begins with "mms" takes the MMS
     * path.
     */
    public SendReq build() throws MmsException {
        SendReq sendReq = new SendReq();
        initSendReq(sendReq);
        String authorith = mUri.getAuthority();
        if ( TextUtils.isEmpty(authorith)) {
            throw new MmsException();
        }
        
        if (authorith.startsWith("mms")) { // mms uri
            buildMmsSpamReq(sendReq);
        } else {
            buildOtherSpamReq(sendReq);
        }
        return sendReq;
    }
    
    private void initSendReq(SendReq sendReq) {
        // Mixed is the default; buildMmsSpamReq switches to related when the reported message used
        // related.
        sendReq.setContentType("application/vnd.wap.multipart.mixed".getBytes());
        String[] to = {"#0118"};
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(to);
        if (encodedNumbers != null) {
            sendReq.setTo(encodedNumbers);
        }
        sendReq.setMessageClass("personal".getBytes());
        // The PDU date is in seconds, so milliseconds are divided by 1000, e.g. 5500 ms becomes 5.
        sendReq.setDate(System.currentTimeMillis()/1000);
    }
    
    /**
     * The fixed content location and content id give the report part a stable name inside the
     * body. String.getBytes uses the platform default charset, which on Android is UTF-8 and
     * matches the declared charset.
     */
    private PduPart makeSpamTextPart(SpamData data) {
        PduPart part = new PduPart();
        part.setCharset(CharacterSets.UTF_8);
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("mmsToVasContent".getBytes());
        part.setContentId("<mmsToVasContent>".getBytes());
        part.setData(buildSpamBody(data).getBytes());
        return part;
    }
    
    private String buildSpamBody(SpamData data) {
        StringBuilder sb = new StringBuilder();
        // Mutates the passed SpamData first, so the placeholders end up in both the text and the
        // caller's object.
        modifySpamData(data);
        // Twelve digits, two each for year, month, day, hour, minute and second, in the default
        // time zone.
        SimpleDateFormat dataFormate = new SimpleDateFormat("yyMMddHHmmss");
        // The field order is fixed: header, "0000", origin, callback, received time, own line
        // number or "0000", report time, subject, device model, message id, then the body. Only
        // the body may span several lines, since it comes last and has no trailing newline.
        sb.append("KISA SPAM 신고 메시지 V3.0" );
        sb.append("\n");
        sb.append("0000");
        sb.append("\n");
        sb.append(data.origin);
        sb.append("\n");
        sb.append(data.callback);
        sb.append("\n");
        sb.append(dataFormate.format(new Date(data.receivedDate)));
        sb.append("\n");
        String lineNumber = MessageUtils.getFromNumber();
        if ( !TextUtils.isEmpty(lineNumber) ) {
            sb.append(lineNumber);
        } else {
            sb.append("0000");
        }
        sb.append("\n");
        sb.append(dataFormate.format(new Date(System.currentTimeMillis())));
        sb.append("\n");
        sb.append(data.subject);
        sb.append("\n");
        sb.append(Build.MODEL);
        sb.append("\n");
        sb.append(data.messageID);
        sb.append("\n");
        sb.append(data.body);
        return sb.toString();
    }
    
    private void modifySpamData(SpamData data) {
        if ( TextUtils.isEmpty(data.origin) ) {
            data.origin = "0000";
        }
        if ( TextUtils.isEmpty(data.callback) ) {
            data.callback = "0000";
        }
        // A negative time is clamped to 0, which formats as the epoch.
        if ( data.receivedDate < 0 ) {
            data.receivedDate = 0;
        }
        if ( TextUtils.isEmpty(data.subject)) {
            data.subject = "0000";
        }else {
            // Newlines are flattened to spaces so the subject stays on its own line of the report.
            data.subject = data.subject.replace("\r\n", " ").replace("\n", " ");
        }
        if ( TextUtils.isEmpty(data.messageID)) {
            data.messageID = "0000";
        }
    }
    
    private void buildMmsSpamReq(SendReq sendReq) throws MmsException {
        PduPersister persister = PduPersister.getPduPersister(mContext);
        // The cast throws ClassCastException if the Uri holds a PDU other than a retrieved
        // message.
        RetrieveConf rcvMsg = (RetrieveConf)persister.load(mUri);
        // make SpamData
        SpamData data = setSpamData(rcvMsg);
        // make spam TextPart
        PduPart spamPart = makeSpamTextPart(data);
        PduBody rcvBody = rcvMsg.getBody();
        PduBody spamBody = new PduBody();
        // The original part objects are moved into the new body, with names filled in where none
        // exist; the index is their position before the report part is inserted.
        for (int i = 0 ; i < rcvBody.getPartsNum(); i++) {
            PduPart part = rcvBody.getPart(i);
            // Modify name or filename or cl of each part, if all are null, set
            // the part number by default
            modifyPartName(part, i);
            spamBody.addPart(part);
        }
        
        // The report part goes right after a leading SMIL part and otherwise first, e.g. [smil,
        // image] becomes [smil, report, image].
        if (isSmilPartFirst(rcvMsg)) {
            spamBody.addPart(1, spamPart);
        } else{
            spamBody.addPart(0, spamPart);
        }
        
        String msgType = new String(rcvMsg.getContentType());
        if( !TextUtils.isEmpty(msgType) && msgType.equals("application/vnd.wap.multipart.related") ) {
            sendReq.setContentType("application/vnd.wap.multipart.related".getBytes());
        }
        
        sendReq.setBody(spamBody);
    }
   
    /**
     * Returns true only for a non-mixed message whose part 0 is "application/smil"; a mixed
     * message always puts the report part first.
     */
    private boolean isSmilPartFirst(RetrieveConf mmsMsg) {
        boolean result = false;
        String msgType = new String(mmsMsg.getContentType());
        if (TextUtils.isEmpty(msgType)
                || !msgType.equals("application/vnd.wap.multipart.mixed")) {
            PduBody pb = mmsMsg.getBody();
            PduPart firstPart = pb.getPart(0);
            String contentType = new String(firstPart.getContentType());
            if (!TextUtils.isEmpty(contentType)
                    && contentType.equals("application/smil")) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * The date is converted from seconds to milliseconds, e.g. 5 becomes 5000. The subject gets an
     * "MMS/" prefix, e.g. "Hi" becomes "MMS/Hi". A missing From leaves callback null, which
     * modifySpamData later turns into "0000".
     */
    private SpamData setSpamData( RetrieveConf rcvMsg ) {
        SpamData sd = new SpamData();
        sd.origin = "0000";
        if (rcvMsg.getFrom() != null) {
            sd.callback = rcvMsg.getFrom().getString();
            mAddress = sd.callback;
        } else {
            mAddress = "";
        }
        sd.receivedDate = rcvMsg.getDate()*1000;
        if ( rcvMsg.getSubject() != null ) {
            String subject = rcvMsg.getSubject().getString();
            if (!TextUtils.isEmpty(subject)) {
                sd.subject = "MMS/" + subject;
            } else {
                sd.subject = "MMS/"; 
            }
        } else {
            sd.subject = "MMS/"; 
        }
        if ( rcvMsg.getMessageId() != null ) {
            sd.messageID = new String(rcvMsg.getMessageId());
        } else {
            sd.messageID = "0000";
        }
        sd.body = "MMS 스팸신고";
        
        return sd;
    }
    
    private void buildOtherSpamReq(SendReq sendReq) throws MmsException {
        PduBody pb = new PduBody();
        SpamData data = setSpamData();
        pb.addPart(makeSpamTextPart(data));
        sendReq.setBody(pb);
    }
    
    private SpamData setSpamData() throws MmsException {
        SpamData sd = new SpamData();
        // An "sms" authority reads a message row; any other non-MMS authority is treated as a
        // call-log row.
        if (mUri.getAuthority().startsWith("sms")) {
            makeSmsSpamInfo(sd);
        } else {
            makeCallSpamInfo(sd);
        }
        return sd;
    }
   
    /**
     * A plain holder whose string fields may be null until modifySpamData fills the placeholders.
     */
    private class SpamData{
        String origin;
        String callback;
        long receivedDate;
        String subject;
        String messageID;
        String body;
    }
    
    private void makeSmsSpamInfo(SpamData data) throws MmsException{
        String[] projection = new String[] { "x_sub_msg_type", "address", "date", "body", "x_ori_address" };
        // Columns are read by position, so the projection order must match the indexes 0 to 3 used
        // below.
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), mUri, projection, null, null, null);
        if ( cursor == null ) {
            throw new MmsException();
        }
        
        int type;
        String address; 
        long date;
        String body;
        try {
            if ( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                type = cursor.getInt(0);
                address = cursor.getString(1);
                date = cursor.getLong(2);
                body = cursor.getString(3);
            } else {
                // An empty result throws MmsException, and the values are copied out before the
                // finally block closes the cursor.
                throw new MmsException();
            }
        } finally {
            cursor.close();
        }
        data.callback = address;
        data.receivedDate = date;
        data.origin = "0000";
        
        //SMS or callback url
        if(MsgboxUtil.isCallbackUrlMessage(mContext, type, body)) {
            data.subject = "URLCB/-";
            String smsbody = MsgboxUtil.getFormatedMessage(mContext, body, type);
            String url = MsgboxUtil.getCallbackUrl(mContext, body, type);
            data.body = url + " "+smsbody;
        } else {
            data.subject = "SMS/-";
            data.body = body;
        }
        
        if (!TextUtils.isEmpty(data.callback)) {
            mAddress = data.callback;
        } else {
            mAddress = "";
        }
    }
    
    private void makeCallSpamInfo(SpamData data) throws MmsException{
        String[] projection = new String[] {"_id", "number", "date", "type_ex"};
        // Queries the resolver directly and reads only the first row, by column position.
        Cursor cursor = mContext.getContentResolver().query(mUri, projection, null, null, null);
        if ( cursor == null ) {
            throw new MmsException();
        }
        
        try {
            if ( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                int videoCallType = cursor.getInt(3);
                // A type_ex of 0 is reported as a voice call, and any other value as a video call.
                if( videoCallType == 0 ) { // Voice call
                    data.subject = "VoiceCall/-";
                    data.body = "음성 스팸신고"; 
                }else{ //video call
                    data.subject = "VideoCall/-";
                    data.body = "영상 스팸신고"; 
                }
                String number = cursor.getString(1);
                // The values "-1", "-2" and "-3" are blanked, and modifySpamData then reports them
                // as "0000".
                if (!TextUtils.isEmpty(number)
                        && (number.equals("-1") || number.equals("-2") || number
                                .equals("-3"))) {
                    number = "";
                }
                data.origin = "0000";
                data.callback = number;
                data.receivedDate = cursor.getLong(2);
            } else {
                throw new MmsException();
            }
        } finally {
            cursor.close();
        }
    }
    
    /**
     * The part index becomes the name only when name, filename and content location are all null,
     * e.g. the third part gets "2".
     */
    private void modifyPartName(PduPart part, int index) {
        byte[] name = part.getName();
        if (name == null) {
            final byte[] filename = part.getFilename();
            if (filename == null) {
                final byte[] cl = part.getContentLocation();
                if (cl == null) {
                    part.setName(Integer.toString(index).getBytes());
                }
            }
        }
    }
    
    /**
     * Meaningful only after build; it returns "" when the reported message had no sender.
     */
    public String getAddress() {
        return mAddress;
    }

}
