/*
 * Builds ContentValues rows for the Telephony SMS provider and inserts, updates or deletes them
 * through SqliteWrapper. Outgoing rows come from recipient arrays and box codes through
 * makeInsertValue. Incoming rows come from a parsed SmsMessage, with the GSM or CDMA path picked
 * by phone type; those paths rewrite protocol ids, sub-message types and bodies depending on
 * FeatureConfig vendor checks. Cell broadcasts get their own builder. Each incoming builder scores
 * the body with EmotionEngine and resolves a thread id from the address before returning. A
 * separate method broadcasts a stored row's URI.
 */
package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.SmsMessage;
import android.telephony.SmsMessageEx;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.SmsHeaderEx;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.trans.data.CellBroadcastMessage;
import com.almero.app.mms.trans.data.SmsMessageData;
import com.almero.app.mms.util.EmotionEngine;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.StringUtils;

/**
 * Has only static members and holds no state, so callers can use it from any component that has a
 * Context.
 */
public class SmsPersister {
	private static final String TAG = "SmsPersister";

	/**
	 * Read once when the class loads, because it is static final, so later changes to the logging
	 * setting are not seen.
	 */
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	/**
	 * These codes are written as decimal strings into the comma-joined x_send_result column, one
	 * entry per recipient.
	 */
	public static final int SEND_FAIL = 1;
	public static final int SEND_SUCCESS = 0;
	
	/**
	 * Used as the address of every cell broadcast row, so all broadcasts resolve to the same
	 * conversation thread.
	 */
	public static final String CB_ADDRESS_VALUE = "Emergency alert";


	/**
	 * Marks every recipient as failed until a send result replaces it; for three recipients it
	 * returns {"1","1","1"}, and for an empty array it returns an empty array.
	 */
	public static String[] initSentResult (String[] tor) {
		String[] sentarray = new String[tor.length];
		for (int i = 0; i < tor.length; i++) {
			sentarray[i] = SmsPersister.SEND_FAIL + "";
		}
		return sentarray;
	}

	/**
	 * Returns null without touching the provider when makeInsertValue rejects the box code or gets
	 * a null recipient array; otherwise it returns the URI SqliteWrapper gives back.
	 */
	public static Uri insert(Context context, int box, String senderaddress, String[] tor, String[] sent,
			String body, long senddate, long reservetime) {
		ContentValues values = makeInsertValue(box, senderaddress, tor, sent, body, senddate, reservetime);

		if (values != null) {
			return SqliteWrapper.insert(context, context.getContentResolver(), Sms.CONTENT_URI, values);
		}
		return null;
	}

	public static Uri insert(Context context, ContentValues values) {

		if (values != null) {
			return SqliteWrapper.insert(context, context.getContentResolver(), Sms.CONTENT_URI, values);
		}
		return null;
	}

	/**
	 * Lets SmsDataHeader decide the column set, and skips the insert when it yields null values.
	 */
	public static Uri insert(Context context, SmsDataHeader dataHeader) {
		ContentValues values = SmsDataHeader.makeContentValue(dataHeader);
		if (values != null) {
			return SqliteWrapper.insert(context, context.getContentResolver(), Sms.CONTENT_URI, values);
		}
		return null;
	}

	/**
	 * Returns the number of rows changed, or 0 when the header yields no values and nothing is
	 * written.
	 */
	public static int update(Context context, Uri uri, String where, String[] selectionArgs, SmsDataHeader dataHeader) {
		ContentValues values = SmsDataHeader.makeContentValue(dataHeader);
		if (values != null) {
			return SqliteWrapper.update(context, context.getContentResolver(), uri, values, where, selectionArgs);
		}
		return 0;
	}

	/**
	 * Ids of zero or below are rejected with 0 before any URI is built, so a missing id can never
	 * widen the update to the whole table.
	 */
	public static int update(Context context, long id, String where, String[] selectionArgs, SmsDataHeader dataHeader) {
		if (id > 0) {
			Uri mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);

			ContentValues values = SmsDataHeader.makeContentValue(dataHeader);
			if (values != null) {
				return SqliteWrapper.update(context, context.getContentResolver(), mUri, values, where, selectionArgs);
			}
		}
		return 0;
	}

	public static int update(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
		if (values != null) {
			return SqliteWrapper.update(context, context.getContentResolver(), uri, values, where, selectionArgs);
		}
		return 0;
	}

	/**
	 * Same id guard as the header overload, but the caller supplies the values directly.
	 */
	public static int update(Context context, long id, ContentValues values, String where, String[] selectionArgs) {
		if (id > 0) {
			Uri mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
			if (values != null) {
				return SqliteWrapper.update(context, context.getContentResolver(), mUri, values, where, selectionArgs);	
			}
		}
		return 0;
	}

	/**
	 * Passes the URI straight through, so a base content URI with a null where clause targets
	 * every row it covers.
	 */
	public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
		return SqliteWrapper.delete(context, context.getContentResolver(), uri, where, selectionArgs);
	}

	/**
	 * A non-positive id deletes nothing and returns 0.
	 */
	public static int delete(Context context, long id, String where, String[] selectionArgs) {
		if (id > 0) {
			Uri mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
			return SqliteWrapper.delete(context, context.getContentResolver(), mUri, where, selectionArgs);
		}
		return 0;
	}
	/**
	 * Builds an outgoing row or returns null. The box code picks the provider type and
	 * x_extra_boxtype, and any other code is rejected. The recipient array is joined into one
	 * address string with StringUtils.
	 */
	public static ContentValues makeInsertValue(int box, String senderAddress, String[] tor, String[] sent, 
			String body, long senddate, long reservetime) {
		int type = -1;
		int xtype = -1;
		ContentValues values  = new ContentValues();
		// Box 3 gives SENT/110 with an optional reserve time, box 4 gives OUTBOX/4, and box 100
		// gives SENT/100 but requires a positive reserve time, so box 100 with reservetime 0
		// returns null.
		switch (box) {
		case 3:
			type = Sms.MESSAGE_TYPE_SENT;
			xtype = 110;
			if (reservetime > 0) {
				values.put("x_reserve_time", reservetime);
			}
			break;
		case 4:
			type = Sms.MESSAGE_TYPE_OUTBOX;
			xtype = 4;
			break;
		case 100:
			type = Sms.MESSAGE_TYPE_SENT;
			xtype = 100;
			if (reservetime > 0) {
				values.put("x_reserve_time", reservetime);
			} else {
				return null;
			}
			break;
		default:
			return null;
		}
		
		// A null recipient array discards the partly filled values, so a reserve time already put
		// for box 3 or 100 is dropped too.
		if (tor != null) {
			String address = StringUtils.getStringArrayToString(tor);
			values.put(Sms.ADDRESS, address);
			values.put("x_sender_address", senderAddress);
			values.put("x_msg_type", "sms");
			values.put(Sms.TYPE, type);
			values.put("x_extra_boxtype", xtype);

			// A non-positive senddate falls back to the current wall-clock time.
			if (senddate > 0) {
				values.put(Sms.DATE, senddate);
			} else {
				values.put(Sms.DATE, System.currentTimeMillis());
			}
			values.put(Sms.READ, false);
			
			values.put(Sms.BODY, body);

			// Emotion stays 0 when the body is null or empty, or when the engine fails to parse
			// it.
			int emotion = 0;
			if (!TextUtils.isEmpty(body)) {
				EmotionEngine ee = new EmotionEngine(body);
				if (ee.parse()) {
					emotion = ee.getEmotion();
				}
			}
			values.put("x_emotion", emotion);

			// Joins results in recipient order: {"0","1"} becomes "0,1", an empty array becomes
			// "", and a null element becomes "null" through String.valueOf. A null array leaves
			// the column unset.
			if (sent != null) {
				StringBuffer  mBuffer = new StringBuffer();
				if (sent.length > 0) {
					mBuffer.append(String.valueOf(sent[0]));
					for (int i = 1; i < sent.length; i++) {
						mBuffer.append(",");
						mBuffer.append(String.valueOf(sent[i]));
					}
				}
				values.put("x_send_result", mBuffer.toString());
			}
		} else {
			values = null;
		}
		return values;
	}

	/**
	 * Same as the seven-argument overload, with two differences: it also rejects a recipient array
	 * that joins to an empty address, and it stores the read-confirm flag.
	 */
	public static ContentValues makeInsertValue(int box, String senderAddress, String[] tor, String[] sent, 
			String body, long senddate, long reservetime, int confirm) {
		int type = -1;
		int xtype = -1;
		ContentValues values  = new ContentValues();
		switch (box) {
		case 3:
			type = Sms.MESSAGE_TYPE_SENT;
			xtype = 110;
			if (reservetime > 0) {
				values.put("x_reserve_time", reservetime);
			}
			break;
		case 4:
			type = Sms.MESSAGE_TYPE_OUTBOX;
			xtype = 4;
			break;
		case 100:
			type = Sms.MESSAGE_TYPE_SENT;
			xtype = 100;
			if (reservetime > 0) {
				values.put("x_reserve_time", reservetime);
			} else {
				return null;
			}
			break;
		default:
			return null;
		}
		
		if (tor != null) {
			String address = StringUtils.getStringArrayToString(tor);
			// Unlike the other overload, a recipient array such as {} or {""} that joins to an
			// empty string yields null instead of a row with a blank address.
			if(TextUtils.isEmpty(address)){ 
				values = null;
			}else{
				values.put(Sms.ADDRESS, address);
				values.put("x_sender_address", senderAddress);
				values.put("x_msg_type", "sms");
				values.put(Sms.TYPE, type);
				values.put("x_extra_boxtype", xtype);

				if (senddate > 0) {
					values.put(Sms.DATE, senddate);
				} else {
					values.put(Sms.DATE, System.currentTimeMillis());
				}
				values.put(Sms.READ, false);

				values.put(Sms.BODY, body);

				int emotion = 0;
				if (!TextUtils.isEmpty(body)) {
					EmotionEngine ee = new EmotionEngine(body);
					if (ee.parse()) {
						emotion = ee.getEmotion();
					}
				}
				values.put("x_emotion", emotion);

				// TYPE was just put as SENT or OUTBOX from the box switch, so confirm is stored on
				// every row this method returns.
				switch (values.getAsInteger(Sms.TYPE)) {
				case Sms.MESSAGE_TYPE_SENT:
				case Sms.MESSAGE_TYPE_DRAFT:
				case Sms.MESSAGE_TYPE_OUTBOX:
					values.put("x_send_read_confirm", confirm);
					break;
				default:
					break;
				}

				if (sent != null) {
					StringBuffer  mBuffer = new StringBuffer();
					if (sent.length > 0) {
						mBuffer.append(String.valueOf(sent[0]));
						for (int i = 1; i < sent.length; i++) {
							mBuffer.append(",");
							mBuffer.append(String.valueOf(sent[i]));
						}
					}
					values.put("x_send_result", mBuffer.toString());
				}
			}
		} else {
			values = null;
		}
		return values;
	}
	/**
	 * Maps the GSM protocol identifier and user data header to the numeric x_sub_msg_type; 0 is
	 * returned for any combination not matched below. It reads the header through
	 * mWrappedSmsMessage, so the message must carry a wrapped platform message.
	 */
	private static int setSubMessageTypeInGsm (SmsMessage sms){
		int subMsgType = 0;
		SmsHeaderEx userDataHeader = null;

		int protocolIdentifier = sms.getProtocolIdentifier();
		userDataHeader = SmsHeaderEx.from(sms.mWrappedSmsMessage.getUserDataHeader());
		
		// Example: pid 0 with bit 0x1000 clear and destination port 16993 gives 100; pid 0 with
		// neither gives 1; pid 72 with bit 0x1000 clear gives 0.
		switch(protocolIdentifier) {
		case 0:
		case 72:
		case 95:
			// With bit 0x1000 set, a special message type other than 0, 3 or 7 leaves the result
			// at 0.
			if ( userDataHeader != null && (userDataHeader.UdhParam & 0x1000L) == 0x1000L ) {
				// voice / video mail notification
				int vmnMsgType = userDataHeader.specialSmInfo.msgType;
				if(vmnMsgType == 0){
					subMsgType = 3;
				}else if(vmnMsgType == 3 || vmnMsgType == 7){
					subMsgType = 4;
				}
			} else if( protocolIdentifier == 0 
					&& userDataHeader != null && userDataHeader.portAddrs != null 
					&& userDataHeader.portAddrs.destPort == 16993)
			{
				subMsgType = 100;
			}
			else if( protocolIdentifier == 0 ) 
			{
				subMsgType = 1;
			}
			else
			{
				if(DEBUG) Log.v(TAG, "setSmsMessageType(), Invalid Msg...!!!");
			}
			break;
		// These protocol ids map directly, and the header is not consulted.
		case 73:
			subMsgType = 2;
			break;
		case 77:
			subMsgType = 200;
			break;
		case 78:
			subMsgType = 5;
			break;
		// For unlisted protocol ids, only the destination port of 16993 produces a non-zero
		// result.
		default:
			if ( userDataHeader != null && userDataHeader.portAddrs != null
			&& userDataHeader.portAddrs.destPort == 16993 )
			{
				subMsgType = 100;
			}else{ 
				if(DEBUG) Log.v(TAG, "setSmsMessageType(), default Invalid Msg...!!!");
			}
			break;
		}
		if(DEBUG) Log.i(TAG, "==subMsgType : " + subMsgType + ",setSmsMessageType()==");
		return subMsgType;
	}
	/**
	 * Maps the CDMA teleservice id to x_sub_msg_type; any id not listed falls back to 1.
	 */
	private static int setSubMessageTypeInCdma (SmsMessage sms){
		int mTeleServiceID;
		int subMsgType;
		mTeleServiceID = SmsMessageEx.getTeleService(sms);

		// Paired SMS and LMS variants of the same push kind share one sub type, for example both
		// WAP_PUSH_SMS_CP and WAP_PUSH_LMS_CP give 306.
		switch (mTeleServiceID) {
		case SmsMessageData.TELESERVICE_LGU_PPT:
			subMsgType = 313;
			break;
		case SmsMessageData.TELESERVICE_LGU_VMN:
			subMsgType = 3;
			break;
		case SmsMessageData.TELESERVICE_LGU_SHARED_SMS:
			subMsgType = 303;
			break;
		case SmsMessageData.TELESERVICE_LGU_SHARED_LMS:
			subMsgType = 304;
			break;
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_SMS_CORP:
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_LMS_CORP:
			subMsgType = 305;
			break;
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_SMS_CP:
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_LMS_CP:
			subMsgType = 306;
			break;
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_SMS_LGU:
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_LMS_LGU:
			subMsgType = 307;
			break;
		case SmsMessageData.TELESERVICE_LGU_DUAL_NUMBER:
			subMsgType = 311;
			break;
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_SMS_CORP:
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_LMS_CORP:
			subMsgType = 308;
			break;
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_SMS_LGU:
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_LMS_LGU:
			subMsgType = 310;
			break;
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_SMS_CP:
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_LMS_CP:
			subMsgType = 309;
			break;
		case SmsMessageData.TELESERVICE_LGU_FOTA:
			subMsgType = 312;
			break;
		case SmsMessageData.TELESERVICE_LGU_LMS:
			subMsgType = 300;
			break;
		case SmsMessageData.TELESERVICE_LGU_BROADCAST:
			subMsgType = 302;
			break;
		default:
			subMsgType = 1;
			break;
		}
		return subMsgType;
	}
	/**
	 * Used by the GSM builder when isLGVendor() is true. It has the same teleservice table as the
	 * CDMA mapper minus the PPT, VMN and BROADCAST entries, so those ids fall to the default of 1
	 * here.
	 */
	private static int setSubMessageTypeInLguGsm(SmsMessage sms) {
		int mTeleServiceID = SmsMessageEx.getTeleService(sms);
		int subMsgType;
		switch (mTeleServiceID) {
		case SmsMessageData.TELESERVICE_LGU_SHARED_SMS:
			subMsgType = 303;
			break;
		case SmsMessageData.TELESERVICE_LGU_SHARED_LMS:
			subMsgType = 304;
			break;
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_SMS_CORP:
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_LMS_CORP:
			subMsgType = 305;
			break;
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_SMS_CP:
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_LMS_CP:
			subMsgType = 306;
			break;
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_SMS_LGU:
		case SmsMessageData.TELESERVICE_LGU_WAP_PUSH_LMS_LGU:
			subMsgType = 307;
			break;
		case SmsMessageData.TELESERVICE_LGU_DUAL_NUMBER:
			subMsgType = 311;
			break;
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_SMS_CORP:
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_LMS_CORP:
			subMsgType = 308;
			break;
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_SMS_LGU:
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_LMS_LGU:
			subMsgType = 310;
			break;
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_SMS_CP:
		case SmsMessageData.TELESERVICE_LGU_WEB_PUSH_LMS_CP:
			subMsgType = 309;
			break;
		case SmsMessageData.TELESERVICE_LGU_FOTA:
			subMsgType = 312;
			break;
		case SmsMessageData.TELESERVICE_LGU_LMS:
			subMsgType = 300;
			break;
		default:
			subMsgType = 1;
			break;
		}
		return subMsgType;
	}

	/**
	 * Dispatches on TelephonyManager phone type; any type other than GSM or CDMA returns null, and
	 * callers must handle that.
	 */
	public static ContentValues makeInsertValue(Context context, SmsMessageData dataMessages, int statusResult, int curPhone) {
		ContentValues values  = null;
		switch (curPhone) {
		case TelephonyManager.PHONE_TYPE_GSM:
			values = makeInsertValueInGsm(context, dataMessages, statusResult);
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			values = makeInsertValueInCdma(context, dataMessages, statusResult);
			break;
		}
		return values;
	}
	/**
	 * Picks the stored time for an incoming message. Only the CDMA builder uses it; the GSM
	 * builder stores the raw network timestamp.
	 */
	private static long getSMSTimeInfo(final long dbTime){

		long currentTime = System.currentTimeMillis();
		long mDate;

		// keep the network time only when not roaming
		if(FeatureConfig.isLGVendor()){
			// Example: dbTime 0 gives the current time whatever the roaming state; a positive
			// dbTime is kept only while not roaming. The LG branch asks TelephonyManager and the
			// other branch asks SystemHelpers.
			if(dbTime > 0){
				if(!TelephonyManager.getDefault().isNetworkRoaming()){
					mDate = dbTime;	 
				}else{
					mDate = currentTime;
				}
			}else{
				mDate = currentTime;
			}
		}else{
			if(dbTime > 0){
				if(!SystemHelpers.isNetworkRoaming()){   
					mDate = dbTime;	 
				}else{
					mDate = System.currentTimeMillis();
				}
			}else{   
				mDate = System.currentTimeMillis();
			}
		}
		return mDate;
	}
	/**
	 * Builds an inbox row from a CDMA message. The teleservice id drives both x_tid and the body
	 * choice.
	 */
	private static ContentValues makeInsertValueInCdma(Context context, SmsMessageData dataMessages, int statusResult)
	{
		ContentValues values  = new ContentValues();
		int mTeleServiceID = SmsMessageEx.getTeleService(dataMessages.getSmsMessage());
		values.put("x_tid", mTeleServiceID);
		
		String mAddress = dataMessages.getSmsMessage().getDisplayOriginatingAddress();
		// A missing display address becomes "" when isLGVendor() is true; otherwise it falls back
		// to the originating address, which may itself be empty or null.
		if(TextUtils.isEmpty(mAddress)){
			if(FeatureConfig.isLGVendor()){
				mAddress = "";
			}else{
				mAddress = dataMessages.getSmsMessage().getOriginatingAddress();
			}
		}
		values.put(Sms.ADDRESS, mAddress);
		values.put(Sms.ERROR_CODE, statusResult);
		values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		// Goes through the roaming check, so a roaming device records arrival time rather than the
		// network time.
		long mDate = getSMSTimeInfo(dataMessages.getSmsMessage().getTimestampMillis());
		values.put(Sms.DATE, mDate);
		
		values.put(Sms.READ, 0);
		values.put(Sms.PROTOCOL, dataMessages.getSmsMessage().getProtocolIdentifier());
		values.put(Sms.SUBJECT, dataMessages.getSmsMessage().getPseudoSubject());
		values.put(Sms.REPLY_PATH_PRESENT, (dataMessages.getSmsMessage().isReplyPathPresent() ? 1 : 0));
		// Voicemail notifications get a generated body from a format string filled with the
		// voicemail count, replacing the transmitted text; that generated text is what the emotion
		// parse below sees.
		if(mTeleServiceID == SmsMessageData.TELESERVICE_LGU_VMN){
			int mVoiceMessageCount = SmsMessageEx.getNumOfVoicemails(dataMessages.getSmsMessage());
			values.put(Sms.BODY, String.format(context.getString(R.string.str_lgu_voicemsg_body), mVoiceMessageCount));
		}else{
			values.put(Sms.BODY, dataMessages.getSmsMessageBody().getBody());
		}
		
		int emotion = 0;
		String mBody = values.getAsString(Sms.BODY);
		if (!TextUtils.isEmpty(mBody)) {
			EmotionEngine ee = new EmotionEngine(mBody);
			emotion = ee.parse() ? ee.getEmotion() : 0;
		}
		values.put("x_emotion", emotion);
		values.put("x_msg_type", "sms");
		
		// x_ori_address keeps the raw originating address, normalised to "" when missing,
		// separately from the display address used for threading.
		values.put("x_sub_msg_type", setSubMessageTypeInCdma(dataMessages.getSmsMessage()));
		String mOriginAddress = dataMessages.getSmsMessage().getOriginatingAddress();
		if(TextUtils.isEmpty(mOriginAddress)){
			mOriginAddress = ""; 
		}
		values.put("x_ori_address", mOriginAddress);
		
		Long threadId = values.getAsLong(Sms.THREAD_ID);
		// load the sender into the contact cache
		if(!TextUtils.isEmpty(mAddress)){
			Contact.get(mAddress, true) ;
		}
		// Sms.THREAD_ID is not put earlier in this method, so getAsLong returns null and a thread
		// is looked up or created whenever mAddress is non-null.
		if ((threadId == null || threadId == 0) && mAddress != null) {
			threadId = Threads.getOrCreateThreadId(context, mAddress);
			values.put(Sms.THREAD_ID, threadId);
		}
		return values;
	}
	
	/**
	 * Builds an inbox row from a GSM message. It may rewrite the protocol id before storing it,
	 * and later steps branch on the rewritten value, so the order of steps matters.
	 */
	private static ContentValues makeInsertValueInGsm(Context context, SmsMessageData dataMessages, int statusResult)
	{
		ContentValues values  = new ContentValues();
		values.put(Sms.ERROR_CODE, statusResult);
		values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		// Stored as the network timestamp with no roaming fallback, unlike the CDMA path.
		values.put(Sms.DATE, dataMessages.getSmsMessage().getTimestampMillis());
		values.put(Sms.READ, 0);
		values.put(Sms.SUBJECT, dataMessages.getSmsMessage().getPseudoSubject());
		values.put(Sms.REPLY_PATH_PRESENT, (dataMessages.getSmsMessage().isReplyPathPresent() ? 1 : 0));
		values.put(Sms.SERVICE_CENTER, dataMessages.getSmsMessage().getServiceCenterAddress());

		SmsHeaderEx userDataHeader;
		
		int protocolIdentifier = dataMessages.getSmsMessage().getProtocolIdentifier();
		userDataHeader = SmsHeaderEx.from(dataMessages.getSmsMessage().mWrappedSmsMessage.getUserDataHeader());
		// Only pid 0 is rewritten; an incoming 72 or 95 with the flag keeps its value. Example:
		// pid 0, bit 0x1000 set, type 7 becomes 95 if isSKTVendor() is true, otherwise 72.
		switch(protocolIdentifier) {
		case 0:
		case 72:
		case 95:
			if ( userDataHeader != null 
				&& (userDataHeader.UdhParam & 0x1000L) == 0x1000L )
			{
				// voice / video mail notification: map a plain protocol to the vendor's VMN protocol
				if(userDataHeader.specialSmInfo.msgType == 0){
					if (protocolIdentifier == 0) {
						if(FeatureConfig.isSKTVendor())
							protocolIdentifier = 95;
						else
							protocolIdentifier = 72;
					}
				}else if(userDataHeader.specialSmInfo.msgType == 3 || userDataHeader.specialSmInfo.msgType == 7){
					if (protocolIdentifier == 0) {
						if(FeatureConfig.isSKTVendor())
							protocolIdentifier = 95;
						else
							protocolIdentifier = 72;
					}
				}
			} 
			break;
		// For pid 83 on an LG vendor build, the teleservice id is kept in x_tid.
		case 83 :
			if(FeatureConfig.isLGVendor()){
				values.put("x_tid", SmsMessageEx.getTeleService(dataMessages.getSmsMessage()));
			}
			break;
		default :
			break;
		}
		// Stored after the rewrite above, so the PROTOCOL column can differ from what the network
		// sent.
		values.put(Sms.PROTOCOL, protocolIdentifier);

		String mAddress = dataMessages.getSmsMessage().getDisplayOriginatingAddress();
		if(TextUtils.isEmpty(mAddress)){
			mAddress = "";
		}
		else if(FeatureConfig.isSKTVendor()) {
			// Example: "+821012345678" becomes "01012345678"; String.replace changes every
			// occurrence of "+82", not only the prefix.
			if (mAddress.startsWith("+82")) {
				mAddress = mAddress.replace("+82", "0");
			}
		}
		values.put(Sms.ADDRESS, mAddress);
		values.put("x_msg_type", "sms");
		// The vendor decides which table fills x_sub_msg_type, and the body branch below reads it
		// back.
		if(FeatureConfig.isLGVendor()){
			values.put("x_sub_msg_type", setSubMessageTypeInLguGsm(dataMessages.getSmsMessage()));
		}else{
			values.put("x_sub_msg_type", setSubMessageTypeInGsm(dataMessages.getSmsMessage()));
		}
		// The raw header flag bits are stored so readers can test them later; 0 stands in when
		// there is no header.
		if(userDataHeader != null) {
			values.put("x_param_info", userDataHeader.UdhParam);
		} else {
			values.put("x_param_info", 0);
		}
		String mOriginAddress = dataMessages.getSmsMessage().getOriginatingAddress();
		if(TextUtils.isEmpty(mOriginAddress)){
			mOriginAddress = ""; 
		}
		values.put("x_ori_address", mOriginAddress);
		
		// Read confirm flag
        if(userDataHeader != null && (userDataHeader.UdhParam & 0x4000L) == 0x4000L ){
	        	// Bit 0x4000 sets the read-confirm flag to 1. Under isKTVendor() x_tid also gets
	        	// the header's confirm id, or 0 when the bit is clear.
	        	if(FeatureConfig.isKTVendor()){
	        		values.put("x_tid", userDataHeader.readConfirmId);
	        	}
	        	values.put("x_send_read_confirm", 1);
        }else{
	        if(FeatureConfig.isKTVendor()){
	        	values.put("x_tid", 0);
	        }
	        values.put("x_send_read_confirm", 0);
        }

		// Notification protocols get a generated body. If userDataHeader is null here, BODY is
		// never put, so the emotion parse sees null and stores 0.
		if (protocolIdentifier == 95 
			|| protocolIdentifier == 72
		) {
			if (userDataHeader != null) {
				int totalmsg = userDataHeader.specialSmInfo.msgTotalcount;
				int newmsg = 0;
				if(!TextUtils.isEmpty(dataMessages.getSmsMessageBody().getBody())) 
					newmsg = dataMessages.getSmsMessageBody().getBody().toCharArray()[0];
				
				String vm_noti = null;
				
				// A sub type of 3 selects the voice-message format and any other value selects the
				// video format; both take the new and total counts.
				if(values.getAsInteger("x_sub_msg_type") == 3){
					if(FeatureConfig.isSKTVendor()) {
						byte[] userData = dataMessages.getSmsMessage().getUserData();
						if (userData != null && userData.length > 0) { 
							newmsg = userData[0];
						}
						vm_noti = String.format(context.getString(R.string.str_voicemsg_body),newmsg, totalmsg);
					} else {
						vm_noti = String.format(context.getString(R.string.str_voicemsg_body),newmsg, totalmsg);
					}
				}else{
					vm_noti = String.format(context.getString(R.string.str_videomsg_body),newmsg, totalmsg);
				}
				values.put(Sms.BODY, vm_noti);
			}	
		} else if (protocolIdentifier == 0) {
			// Only plain pid 0 bodies go through the CRLF pattern replacement; other protocols
			// keep the body text unchanged.
			String mParseBody = MsgboxUtil.replaceAllpatternCRLFInText(dataMessages.getSmsMessageBody().getBody());
			values.put(Sms.BODY, mParseBody);
		} else
		{
			values.put(Sms.BODY, dataMessages.getSmsMessageBody().getBody());
		}

		int emotion = 0;
		String mBody = values.getAsString(Sms.BODY);

		if (!TextUtils.isEmpty(mBody)) {
			EmotionEngine ee = new EmotionEngine(mBody);
			emotion = ee.parse() ? ee.getEmotion() : 0;
		}
		values.put("x_emotion", emotion);
		
		Long threadId = values.getAsLong(Sms.THREAD_ID);
	
		// load the sender into the contact cache
		if(!TextUtils.isEmpty(mAddress)){
			Contact.get(mAddress, true) ;
		}
		// mAddress is never null on this path because it was normalised to "", so
		// getOrCreateThreadId runs even for an empty address.
		if ((threadId == null || threadId == 0) && mAddress != null) {
			threadId = Threads.getOrCreateThreadId(context, mAddress);
			values.put(Sms.THREAD_ID, threadId);
		}
		return values;
	}
	
	/**
	 * Builds the inbox values for a cell broadcast message.
	 * @param context
	 * @param dataMessages
	 * @param statusResult
	 * @return
	 */
	public static ContentValues makeCBInsertValue(Context context, CellBroadcastMessage dataMessages, int statusResult)
	{
		ContentValues values  = new ContentValues();
		values.put(Sms.ERROR_CODE, statusResult);
		values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		values.put(Sms.DATE, dataMessages.getDeliveryTime());
		values.put(Sms.READ, 0);
		values.put(Sms.SUBJECT, "");
		values.put(Sms.REPLY_PATH_PRESENT, 0);
		values.put(Sms.SERVICE_CENTER, "");

		// The broadcast service category is kept in x_tid and the serial number in the PROTOCOL
		// column, so readers must interpret those columns differently for sub type 400 rows.
		values.put("x_tid", dataMessages.getServiceCategory());
		values.put(Sms.PROTOCOL, dataMessages.getSerialNumber());
		
		// The fixed address means getOrCreateThreadId below always returns the same thread for
		// every broadcast.
		String mAddress = CB_ADDRESS_VALUE;
		values.put(Sms.ADDRESS, mAddress);
		values.put("x_msg_type", "sms");
		
		values.put("x_sub_msg_type", 400);
		values.put("x_param_info", 0);
		
		values.put("x_send_read_confirm", 0);

		String mParseBody = MsgboxUtil.replaceAllpatternCRLFInText(dataMessages.getMessageBody());
		values.put(Sms.BODY, mParseBody);
		
		int emotion = 0;
		String mBody = values.getAsString(Sms.BODY);

		if (!TextUtils.isEmpty(mBody)) {
			EmotionEngine ee = new EmotionEngine(mBody);
			emotion = ee.parse() ? ee.getEmotion() : 0;
		}
		values.put("x_emotion", emotion);
		
		Long threadId = values.getAsLong(Sms.THREAD_ID);
	
		// load the sender into the contact cache
		if(!TextUtils.isEmpty(mAddress)){
			Contact.get(mAddress, true) ;
		}
		// THREAD_ID was not set above and mAddress is a non-null constant, so the thread lookup
		// always runs.
		if ((threadId == null || threadId == 0) && mAddress != null) {
			threadId = Threads.getOrCreateThreadId(context, mAddress);
			values.put(Sms.THREAD_ID, threadId);
		}
		return values;
	}

	
	/**
	 * Sends an implicit broadcast carrying the row URI in extra "uri" and the value 1 in extra
	 * "state"; smsUri must be non-null only when DEBUG is on, because only then is toString called
	 * before sending.
	 */
	public static void smsDBChangedBroadCastForCloud(Context context, Uri smsUri) {
		final String BROADCAST_SMSDB_INSERT_OK ="com.almero.app.mms.SMS_DB_INSERT_OK_FOR_CLOUD";
		Intent intent = new Intent(BROADCAST_SMSDB_INSERT_OK);
        intent.putExtra("uri", smsUri);
        intent.putExtra("state", 1);
        if (DEBUG) {
        	String uri = smsUri.toString();
        	Log.v(TAG, "BroadCastForCloud uri: "+uri);
        }
        context.sendBroadcast(intent);
	}
}
