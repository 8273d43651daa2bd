/*
 * Builds the plain-text "message info" summary for an MMS or SMS and shows it in a dialog with a
 * single confirm button. ViewMmsInfo goes through sGetMsgInfo to sGetMmsInfo, and ViewSmsInfo goes
 * through the SmsInfoData overload of getSmsInfo. Each builder writes newline-separated "label
 * value" lines (type, sender or recipients, time, then subject, media size or text size).
 * getStyledText then bolds each line's leading label through its colon. The dialog is returned to
 * the caller so it can later be closed through DialogDismiss.
 */
package com.almero.app.mms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.mms.pdu.PduHeaders;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.ui.MessageUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgInfoUtil	{
	private static final String TAG = "MsgInfoUtil";
	private static final boolean	DEBUG = FeatureConfig.isLoggable();

	/**
	 * Values for the bInfoType argument of ViewMmsInfo; only bMMS_TYPE makes sGetMsgInfo produce
	 * any text.
	 */
	public static final boolean bSMS_TYPE = false;
	public static final boolean bMMS_TYPE = true;

	/**
	 * Divisor for turning a byte count into kilobytes and a kilobyte count into megabytes.
	 */
	private static final int	nKbyte = 1024;

	/**
	 * With MULTILINE, ^ matches at each line start, so each line yields at most one match that
	 * runs up to and including its first colon. The class excludes only ':', so a match can run
	 * across a line break up to a colon on a later line.
	 */
	private static Pattern INFO_HEADER = Pattern.compile("^[^\\:]+\\:", Pattern.MULTILINE);

	/**
	 * Caller-filled input for sGetMmsInfo. mReserveTime is read only when mBoxType is 100, and
	 * mPduType only decides whether a media size line is written.
	 */
	public static class	MmsInfoData	{
		public long				mThreadId;
		public long				mReceiveTime;
		public long				mReserveTime;
		public String			mSubject;
		public long				mMediaSize;
		public int				mPduType;
		public int				mBoxType;
	}

	/**
	 * Caller-filled input for the SmsInfoData overload of getSmsInfo. That method may overwrite
	 * mBoxType, mExtboxType and mReserveTime when a USIM message is shown.
	 */
	public static class SmsInfoData {
		public String			mMsgBody;
		public String			mAddress;
		public String			mOriginAddress;
		public long				mReceiveTime;
		public long				mReserveTime;
		public int				mExtboxType;
		public int				mBoxType;
		public int				mSubMsgType;
		public int				mUsimStatus;
	}

	/**
	 * The text is built fully before the view is inflated, then bolded and set on the info_body
	 * TextView. The dialog is shown here and also returned so the caller can dismiss it.
	 */
	public	static	AlertDialog ViewMmsInfo ( Context context, MmsInfoData data, boolean bInfoType )	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.str_msg_info);

		String msgInfo = sGetMsgInfo(context, data, bInfoType);
		LayoutInflater layOut = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View msgInfoView = layOut.inflate(R.layout.msg_info_body, null, false);

		TextView msgBoby = (TextView)msgInfoView.findViewById(R.id.info_body);
		msgBoby.setText(getStyledText(new SpannableString(msgInfo)));
		builder.setView(msgInfoView);

		// A null listener still closes the dialog when the button is pressed, because AlertDialog
		// buttons dismiss by default.
		builder.setNegativeButton(R.string.str_confirm, null);

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);

		dialog.show();
		return	dialog;
	}

	/**
	 * Same dialog construction as ViewMmsInfo, but the body comes from the SmsInfoData builder,
	 * which needs the isUsim flag.
	 */
	public	static	AlertDialog ViewSmsInfo ( Context context, SmsInfoData data, boolean isUsim )	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.str_msg_info);

		StringBuilder smsInfo = getSmsInfo(context, data, isUsim);
		LayoutInflater layOut = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View msgInfoView = layOut.inflate(R.layout.msg_info_body, null, false);

		TextView msgBoby = (TextView)msgInfoView.findViewById(R.id.info_body);
		msgBoby.setText(getStyledText(new SpannableString(smsInfo.toString())));
		builder.setView(msgInfoView);

		builder.setNegativeButton(R.string.str_confirm, null);

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);

		dialog.show();
		return	dialog;
	}

	/**
	 * Does nothing for a null dialog or one already hidden, so repeated calls have no further
	 * effect.
	 */
	public	static	void	DialogDismiss( AlertDialog dialog )	{
		if ( dialog != null && dialog.isShowing()	)	{
			dialog.dismiss();
			if (DEBUG)		Log.d(TAG, "++ Msg Info Dialog Close ");
		}
	}

	/**
	 * Applies a new bold StyleSpan to each header match in place and returns the same
	 * SpannableString.
	 */
	private static Spannable getStyledText(SpannableString source) {
		Matcher m = INFO_HEADER.matcher(source);
		while (m.find()) {
			StyleSpan style1 = new StyleSpan(Typeface.BOLD);
			source.setSpan(style1, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return source;
	}

	/**
	 * Picks the time label for an MMS box type. Types 2 through 6 get the sent-time label, 100
	 * gets the reserved-time label, and every other value gets the received-time label.
	 */
	private	static	String	sGetDateFromBox	( Context msgInfoContext, int nBoxType )	{
		String	pReturnStr = null;

		if (DEBUG)		Log.d(TAG, "nboxType : "+nBoxType );
		switch( nBoxType )	{
			case 2	:
			case 3	:
			case 4	:
			case 5	:
			case 6	:
				pReturnStr = msgInfoContext.getString(R.string.str_sent_time);
				break;
			case 100	:	// reserved message box
				pReturnStr = msgInfoContext.getString(R.string.str_rsv_time);
				break;

			default							:
				pReturnStr = msgInfoContext.getString(R.string.str_recv_time);
				break;
		}
		return	pReturnStr;
	}

	/**
	 *	PhoneBook에서 문자 번호에 해당하는 이름이 있는지 확인
	 *
	 * @param msgInfoContext
	 * @param	pNo
	 * @return	pName
	 */
	private	static	String	sSwitchPhoneBookName ( Context msgInfoContext, String pNo ) {

		StringBuilder pName = new StringBuilder();
		// An empty or null number string yields the no-reply-number text instead of a contact
		// lookup.
		if ( !TextUtils.isEmpty(pNo)	)	{

				ContactList recipients = ContactList.getByNumbers(pNo, false, false);
				int nSendCnt = recipients.size();
				String strFirstName = recipients.get(0).getName();

				// Only the first contact's name is shown by name. For example, three contacts give
				// str_recipients filled with the first name and 2.
				if ( nSendCnt == 1	)	{
					pName.append ( strFirstName );
				}
				else	{
					String strEtcNameAndCount = msgInfoContext.getString(R.string.str_recipients, strFirstName, nSendCnt - 1 );
					pName.append(strEtcNameAndCount);
				}
		}
		else	{
			pName.append(msgInfoContext.getString(R.string.str_list_no_reply_num));
		}
		if (DEBUG)	Log.d(TAG, "No("+pNo+")->Pb : " + pName.toString() );

		return	pName.toString() ;
	}

	/**
	 * Appends, in order, the type line, the sender or recipient line, the time line, the subject
	 * line and, except for notification indications, a media size line.
	 */
	private static StringBuilder sGetMmsInfo ( Context msgInfoContext, MmsInfoData data ) {
		StringBuilder pInfo = new StringBuilder();

		String pMsgType = null;
		String pMsgTypeTemp = msgInfoContext.getString(R.string.str_mms);
		pMsgType = String.format("%s : %s\n", msgInfoContext.getString(R.string.str_msgType), pMsgTypeTemp);
		pInfo.append ( pMsgType ) ;

		Conversation conv = Conversation.get(msgInfoContext, data.mThreadId, false);
		ContactList cl = conv.getRecipients();
		String pGetToOrFromField = cl.formatNumbers(";");

		int nBoxType = data.mBoxType;
		int nRcvOrSend_strNo = -1;
		String pPbOrDigitOrNullName = null;

		// Both branches look up the same conversation recipients; only the label differs, being
		// send-to for box types 2 through 6 and callback otherwise.
		switch( nBoxType )	{
			case 2	:
			case 3	:
			case 4	:
			case 5	:
			case 6	:
				pPbOrDigitOrNullName = sSwitchPhoneBookName( msgInfoContext, pGetToOrFromField );
				nRcvOrSend_strNo = R.string.str_sendto_num;
				break;
			default							:
				pPbOrDigitOrNullName = sSwitchPhoneBookName( msgInfoContext, pGetToOrFromField );
				nRcvOrSend_strNo = R.string.str_callback_num;
				break;

		}
		String pFrom = null;
		pFrom = String.format("%s %s\n", msgInfoContext.getString(nRcvOrSend_strNo), pPbOrDigitOrNullName);
		pInfo.append ( pFrom ) ;

		//////// 시간 가져오기
		long	nRsvTime = 0;
		// The reserve time replaces the receive time only for box type 100 with a nonzero reserve
		// time. For example, box 100 with mReserveTime 0 still shows mReceiveTime.
		if ( nBoxType == 100 )		nRsvTime = data.mReserveTime;
		long	nDate = data.mReceiveTime;
		long	nTempTime = ( 0L == nRsvTime ) ? nDate : nRsvTime;
		String	pTempDate = String.valueOf( nTempTime );
		// The String and Long round trip gives back the same millisecond value used for the Date.
		Date		madeDate = new Date(Long.valueOf ( pTempDate ).longValue() );
		int nDate_strNo = DateFormat.is24HourFormat(msgInfoContext) ? R.string.msginfo_date_format24 : R.string.msginfo_date_format;
		// The pattern comes from a string resource that is chosen by the device's 24-hour setting.
		SimpleDateFormat dateFormate = new SimpleDateFormat(msgInfoContext.getResources().getString(nDate_strNo));
		String pDate = null;

		pDate = String.format("%s %s\n", sGetDateFromBox(msgInfoContext, nBoxType), dateFormate.format(madeDate) );

		pInfo.append  ( pDate ) ;
		// A null subject is replaced by the no-title text after the exchangeLFtoFS call.
		String pTempTitle1 = data.mSubject;
		pTempTitle1 = StringUtils.exchangeLFtoFS(pTempTitle1);
		String pTempTitle2;
		if ( pTempTitle1 != null ) pTempTitle2 = pTempTitle1;
		else							pTempTitle2 = msgInfoContext.getString(R.string.str_list_no_title);
		String pSubject = null;

		pSubject = String.format("%s %s", msgInfoContext.getString(R.string.str_subject_), pTempTitle2 );
		pInfo.append ( pSubject ) ;

		// A notification indication has no media size
		if (data.mPduType != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)	{
			// The subject line is written without a newline, so the separator is added only when a
			// size line follows, leaving no trailing blank line.
			pInfo.append( '\n') ;
			String pMediaSize = null;
			long nMediaSize = data.mMediaSize;
			if ( 0 != nMediaSize )	{
				nMediaSize = nMediaSize / nKbyte;
				// The first division gives kilobytes and this compares that kilobyte count against
				// 1024. So 2,097,152 bytes shows as "2 Mbytes", and 1,048,576 bytes or more
				// switches to Mbytes. Integer division truncates, so
				// 1023 bytes shows "0 Kbytes".
				if ( nMediaSize >= nKbyte ) {
					nMediaSize = nMediaSize  / nKbyte ;
					pMediaSize = String.format("%s %d Mbytes", msgInfoContext.getString(R.string.str_media_size), nMediaSize);

				} else	{
					pMediaSize = String.format("%s %d Kbytes", msgInfoContext.getString(R.string.str_media_size), nMediaSize);
				}
			}
			else {
				pMediaSize = String.format("%s 0 Kbytes", msgInfoContext.getString(R.string.str_media_size));
			}
			pInfo.append( pMediaSize );
		}

		return pInfo;
	}

	/**
	 * Returns null for a null context. For bSMS_TYPE the builder stays empty, so the result is an
	 * empty string rather than null.
	 */
	private	static	String	sGetMsgInfo( Context context, MmsInfoData data, boolean bInfoType ) {
		String retStr = null;
		StringBuilder pInfo = new StringBuilder();

		if( context == null )
			return retStr;
		if( bInfoType == bMMS_TYPE )
			pInfo = sGetMmsInfo( context, data );

		if( pInfo != null )
			retStr = pInfo.toString();

		return retStr;
	}

	/**
	 * Reads the first row of the cursor through SmsDataHeader and writes the same lines as the
	 * SmsInfoData overload, always with a real timestamp.
	 */
	private	static	StringBuilder getSmsInfo ( Context context, Cursor cursor ) {
		boolean bSIMSentMsg = false;
		StringBuilder pInfo = new StringBuilder();

		// A null or empty cursor gives an empty builder, not null.
		if ( cursor == null || cursor.getCount() <= 0 )
			return pInfo;

		long	threadId;
		long	receiveTime;
		String	msgBody;
		int		boxType;
		int		extBoxType;
		long	reserveTime;
		int		subMsgType;

		try {
			cursor.moveToFirst();
			SmsDataHeader mData = new SmsDataHeader(cursor);
			// Any missing column value, or any exception while reading, makes the method return
			// null.
			if (mData.getThreadId() == null || mData.getDate() == null || mData.getAddress() == null
					|| mData.getBody() == null || mData.getType() == null || mData.getExtraBoxType() == null
					|| mData.getRsvTime() == null || mData.getSubMsgType() == null)	{
				return null;
			}
			threadId = mData.getThreadId();
			receiveTime = mData.getDate();
			msgBody = mData.getBody();
			boxType = mData.getType();
			extBoxType = mData.getExtraBoxType();
			reserveTime = mData.getRsvTime();
			subMsgType = mData.getSubMsgType();
		} catch (Exception e) {
			return null;
		} finally {
			// The finally block closes the cursor after a read, including on the null returns
			// inside the try block.
			cursor.close();
		}

		String pMsgType = null;

		if (MessageUtils.isPullMessage(subMsgType)) {
			// MMS Push인 NOTIFY일때 "MMS", 나머지는 모두 "SMS"로 표시
			pMsgType = String.format("%s : %s\n",
					context.getString(R.string.str_msgType), "MMS");
		} else
			pMsgType = String.format("%s : %s\n",
					context.getString(R.string.str_msgType), "SMS");

		pInfo.append(pMsgType);

		Conversation conv = Conversation.get(context, threadId, false);
		ContactList cl = conv.getRecipients();
		String pFrom = cl.formatNumbers(";");
		// The address string comes from the conversation's recipients joined with ";", not from
		// the row's own address.
		if ( StringUtils.isKPASAddress ( pFrom )	)	{
			pFrom = context.getString(R.string.str_kpas_title_name);
		}
		else {
			pFrom	=	sSwitchPhoneBookName ( context, pFrom );
		}

		// Box type 1 gets the callback label; every other type, including 100, gets the send-to
		// label.
		if (boxType == 1) {
			pFrom = String.format("%s %s\n", context.getString(R.string.str_callback_num), pFrom);
		} else {
			pFrom = String.format("%s %s\n", context.getString(R.string.str_sendto_num), pFrom);
		}
		pInfo.append ( pFrom );

		Date madeDate ;
		if ( extBoxType == 100 )       madeDate = new Date(Long.valueOf ( reserveTime ).longValue() );
		else							madeDate = new Date(Long.valueOf ( receiveTime ).longValue() );

		int nDate_strNo ;
		nDate_strNo = DateFormat.is24HourFormat(context) ? R.string.msginfo_date_format24 : R.string.msginfo_date_format;
		SimpleDateFormat dateFormate = new SimpleDateFormat(context.getResources().getString(nDate_strNo));
		String pDate = null;

		// nDate_strNo held the date pattern resource until the formatter was built above. It is
		// reused here for the time label, so these two steps cannot be swapped.
		switch( boxType )	{
			case 2	:
			case 3	:
			case 4	:
			case 5	:
			case 6	:
				nDate_strNo = ( extBoxType == 100 ) ? R.string.str_rsv_time : R.string.str_sent_time;
				break;
			case 100	:	// reserved message box
				nDate_strNo = R.string.str_rsv_time;
				break;

			default	:
				nDate_strNo = R.string.str_recv_time ;
				break;
		}

		// bSIMSentMsg is never set in this overload, so the formatted date is always used.
		if ( bSIMSentMsg )	pDate = String.format("%s %s\n", context.getString(nDate_strNo), context.getString(R.string.str_no_date));
		else 		        pDate = String.format("%s %s\n", context.getString(nDate_strNo), dateFormate.format(madeDate) );

		pInfo.append( pDate );

		// Content
		String pTextSize = null;

		try {
			// The size is the body's length in EUC-KR bytes. For example, "abc" counts 3. If the
			// charset is unsupported, the size line is left out.
			pTextSize = String.format("%s %s bytes",  context.getString(R.string.str_textSize),
					msgBody.toString().getBytes("euc-kr").length);
			pInfo.append( pTextSize );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return pInfo;
	}

	/**
	 * Writes the type, address, time and text-size lines from caller-supplied fields and does not
	 * query the message store except for contact names.
	 */
	private	static	StringBuilder getSmsInfo ( Context context, SmsInfoData smsInfoData, boolean isUsim) {
		StringBuilder pInfo = new StringBuilder();
		boolean bSIMSentMsg = false;

		ContactList recipients = null;

		// For a USIM message, the ICC status replaces the box type: sent-on-ICC becomes 2 and
		// anything else becomes 1. The extra box type and reserve time are cleared so the received
		// or sent time is used.
		if (isUsim) {
			if (smsInfoData.mUsimStatus == SmsManager.STATUS_ON_ICC_SENT) {
				smsInfoData.mBoxType = 2;
				bSIMSentMsg = true;
			}
			else {
				smsInfoData.mBoxType = 1;
			}

			smsInfoData.mExtboxType = 0;
            smsInfoData.mReserveTime = 0;
		}

		String pMsgType = null;

		if (MessageUtils.isPullMessage(smsInfoData.mSubMsgType)) {
			// MMS Push인 NOTIFY일때 "MMS", 나머지는 모두 "SMS"로 표시
			pMsgType = String.format("%s : %s\n",
					context.getString(R.string.str_msgType), "MMS");
		} else
			pMsgType = String.format("%s : %s\n",
					context.getString(R.string.str_msgType), "SMS");

		pInfo.append(pMsgType);

		String pFrom = null;

		// recipients stays null for an empty or KPAS address, and that null later selects the
		// plain send-to line.
		if (TextUtils.isEmpty(smsInfoData.mAddress)) {
			pFrom = context.getString(R.string.str_list_no_reply_num);
		} else {
			if (StringUtils.isKPASAddress(smsInfoData.mAddress)) {
				pFrom = context.getString(R.string.str_kpas_title_name);
			} else {
				// formatNames joins every recipient's name with ", ". The multi-recipient branch
				// below uses the first name only.
				recipients = ContactList.getByNumbers(smsInfoData.mAddress, false, false);

				pFrom = recipients.formatNames(", ");
			}
		}

		// Incoming messages (box 1) always show the full formatted names under the callback label,
		// whatever the recipient count.
		if (smsInfoData.mBoxType == 1) {
			pFrom = String.format("%s %s\n", context.getString(R.string.str_callback_num), pFrom);
		} else {
			if (recipients != null) {
				int nSendCnt = recipients.size();
				String strFirstName = null;

				if ( 1 == nSendCnt ) {
					pFrom = String.format("%s %s\n", context.getString(R.string.str_sendto_num), pFrom);
				}  else {
					strFirstName = recipients.get(0).getName();
					// For example, four recipients give the first contact's name and 3 through
					// str_recipients.
					String strEtcNameAndCount = context.getString(R.string.str_recipients, strFirstName, nSendCnt - 1 );

					pFrom = String.format("%s %s\n", context.getString(R.string.str_sendto_num), strEtcNameAndCount);
				}

			} else {
				pFrom = String.format("%s %s\n", context.getString(R.string.str_sendto_num), pFrom);
			}
		}


		pInfo.append ( pFrom );


		Date madeDate ;
		// The reserve time is used whenever the extra box type is 100; after a USIM override the
		// extra box type is 0, so the receive time is used.
		if ( smsInfoData.mExtboxType == 100 )       madeDate = new Date(Long.valueOf ( smsInfoData.mReserveTime ).longValue() );
		else														madeDate = new Date(Long.valueOf ( smsInfoData.mReceiveTime ).longValue() );

		int nDate_strNo ;
		nDate_strNo = DateFormat.is24HourFormat(context) ? R.string.msginfo_date_format24 : R.string.msginfo_date_format;
		SimpleDateFormat dateFormate = new SimpleDateFormat(context.getResources().getString(nDate_strNo));
		String pDate = null;


		// Same mapping as the cursor overload: box types 2 through 6 use the reserved label only
		// when the extra box type is 100.
		switch( smsInfoData.mBoxType )	{
			case 2	:
			case 3	:
			case 4	:
			case 5	:
			case 6	:
				nDate_strNo = ( smsInfoData.mExtboxType == 100 ) ? R.string.str_rsv_time : R.string.str_sent_time;
				break;
			case 100	:	// reserved message box
				nDate_strNo = R.string.str_rsv_time;
				break;

			default	:
				nDate_strNo = R.string.str_recv_time ;
				break;
		}

		// A message stored on the SIM as sent shows the no-date text in place of a timestamp.
		if ( bSIMSentMsg )	pDate = String.format("%s %s\n", context.getString(nDate_strNo), context.getString(R.string.str_no_date));
		else 		        pDate = String.format("%s %s\n", context.getString(nDate_strNo), dateFormate.format(madeDate) );

		pInfo.append( pDate );


		// Content
		String pTextSize = null;

        try {
            // Counts mMsgBody in EUC-KR bytes, and this is the last line, so the text has no
            // trailing newline.
            pTextSize = String.format("%s %s bytes",  context.getString(R.string.str_textSize),
                    smsInfoData.mMsgBody.toString().getBytes("euc-kr").length);
            pInfo.append( pTextSize );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

		 return pInfo;
	}
}
