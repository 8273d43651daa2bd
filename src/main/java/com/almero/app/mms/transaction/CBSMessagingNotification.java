package com.almero.app.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.provider.Telephony.Sms;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.smartcover.SmartNotiViewerData;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

/**
 * Static helpers keeping one notification, with fixed id CBS_NOTIFICATION_ID, for unread KPAS
 * messages.
 */
public class CBSMessagingNotification  {
	private static final String TAG = "CBSMessagingNotification";
	private static final int CBS_NOTIFICATION_ID = 121;

	private static final String NEW_INCOMING_SM_CONSTRAINT =
		"(x_extra_boxtype = 1 AND x_sub_msg_type = 400 AND read = 0)";

	private CBSMessagingNotification() {
	}

	public static void init(Context context) {
	}


	/**
	 * The query runs on a new thread. Concurrent calls are not ordered, so the last one to finish
	 * wins.
	 */
	public static void nonBlockingUpdateNewMessageIndicator(final Context context,
			final boolean isNew) {
		new Thread(new Runnable() {
			public void run() {
				blockingUpdateNewMessageIndicator(context, isNew);
			}
		}).start();
	}

	public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew) {        
		int mUnreadKPASMessageCount = MsgboxUtil.getKPASUnreadMessageCount(context);   

		if (mUnreadKPASMessageCount > 0) {
			if (isNew) {
				// A new message cancels the old entry first, so it is posted fresh rather than
				// updated.
				cancelNotification(context, CBS_NOTIFICATION_ID);
			}

			String[] mProjection = {
					Sms.THREAD_ID, Sms.DATE, Sms.READ,
					"x_sub_msg_type",
					"x_msg_type",
					"body"
			};

			// newest unread KPAS message in the inbox
			StringBuffer mBuffer = new StringBuffer();
			// Same condition as NEW_INCOMING_SM_CONSTRAINT.
			mBuffer.append("x_extra_boxtype");
			mBuffer.append(" = " );
			mBuffer.append(1);
			mBuffer.append(" AND " );
			mBuffer.append("x_sub_msg_type");
			mBuffer.append(" = ");
			mBuffer.append(400);
			mBuffer.append(" AND " );
			mBuffer.append(Sms.READ);
			mBuffer.append(" = ");
			mBuffer.append(0);

			String mSelection = mBuffer.toString();                          

			StringBuffer mBuffer1 = new StringBuffer();
			mBuffer1.append(Sms.DATE);
			// Only the newest matching row is needed.
			mBuffer1.append(" DESC LIMIT 1");

			String mSortOrder = mBuffer1.toString();  

			Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
					Sms.CONTENT_URI, mProjection, mSelection, null, mSortOrder);

			try {
				if ((cursor != null) && (cursor.moveToFirst())) {
					SmsDataHeader mData = new SmsDataHeader(cursor);
					// A row missing any of these fields posts nothing. If isNew, the earlier
					// notification is already gone.
					if ((mData.getThreadId() != null) && (mData.getDate() != null) &&
							(mData.getSubMsgType() != null) && (mData.getMsgType() != null)) {
						blockingUpdateNewMessageIndicator(context, isNew, mUnreadKPASMessageCount, 
								mData.getThreadId(),  mData.getDate(), 
								context.getString(R.string.str_kpas_title_name), 
								mData.getBody(), mData.getSubMsgType());
					}
				}
			} 
			catch (Exception e) {
				// Query errors are only logged. The cursor is closed either way.
				Log.e(TAG, e.getMessage());
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}            
		}
		else {
			cancelNotification(context, CBS_NOTIFICATION_ID);             
		}
	}

	/**
	 * For callers that already have the message fields. The unread count is still re-read here.
	 */
	public static void blockingUpdateNewMessageIndicator(
			Context context, boolean isNew, long threadId, long date, 
			String address, String body, int subMsgtype) {

		int mUnreadKPASMessageCount = MsgboxUtil.getKPASUnreadMessageCount(context);

		if (mUnreadKPASMessageCount > 0) {
			blockingUpdateNewMessageIndicator(context, isNew, mUnreadKPASMessageCount, threadId, date, 
					address, body, subMsgtype);
		}
		else {
			cancelNotification(context, CBS_NOTIFICATION_ID);  
		}        
	}       

	public static void blockingUpdateNewMessageIndicator(
			Context context, boolean isNew, int mUnreadMessageCount,
			long threadId, long date, String address, String body, int subMsgtype) {

		CharSequence mTicker = null;
		String formated = MsgboxUtil.getFormatedMessage(context, body, subMsgtype);
		String mBody = null, mTickerBody = null;

		// When no formatted text is available, the raw body is used.
		if (formated == null) {
			mBody = body;
			mTickerBody = body;
		}
		else {
			mBody = formated;
			mTickerBody = formated;
		}
		// With several unread, the content shows the count, e.g. 3 unread gives the
		// multiple-message text with "3". The ticker still shows the newest body.
		if (mUnreadMessageCount > 1) {
			mBody = context.getString(R.string.str_kpas_notification_multiple, Integer.toString(mUnreadMessageCount));
		}

		// On a refresh the ticker stays null, so the update is silent.
		if (isNew) {
			mTicker = buildTickerMessage(context, address, "", mTickerBody);
		}

		String mTitle = context.getString(R.string.str_kpas_title_name);     
		Notification notification = new Notification(R.drawable.message_disaster, mTicker, date);  

		Intent mClickIntent = new Intent(context, ChattingList.class);
		mClickIntent.setType("vnd.android-dir/mms-sms");
		mClickIntent.setData(Conversation.getUri(threadId));
		mClickIntent.putExtra("finish_chatting_fragment", true);	
		
		// FLAG_UPDATE_CURRENT replaces the extras and data of the existing PendingIntent, so a tap
		// opens the latest thread.
		PendingIntent pendingIntent = MmsUtil.getIntentFromMessagingNotification(
		        context, 0,	mClickIntent, PendingIntent.FLAG_UPDATE_CURRENT, false);

		notification.setLatestEventInfo(context, mTitle, mBody, pendingIntent);           
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  

		nm.notify(CBS_NOTIFICATION_ID, notification);

		// The sound alert and smart cover view are only triggered for new messages.
		if (isNew) {    
			Intent alertIntent = new Intent(context, MessagingNotificationAlertService.class);
			alertIntent.setAction("com.almero.app.mms.action.START_ALERT");
			alertIntent.putExtra("first_alert", true);
			context.startService(alertIntent);
			
            if (FeatureConfig.isSmartCoverModel() && !SecretManager.isSecretApp(context)) {
            	// The smart cover broadcast is skipped inside the secret app and when
            	// isLockPatternSecure is true.
            	if (!FeatureConfig.isLockPatternSecure(context)) {
	                SmartNotiViewerData viewerData = new SmartNotiViewerData();
	                viewerData.setId(-1L);
	                viewerData.setDate(date);
	                viewerData.setName(mTitle);
	                viewerData.setAddress(mTitle);
	                // The cover gets the raw body, not the formatted text.
	                viewerData.setBody(body);
	                viewerData.setMsgType("sms");
	                
	                Intent NotiIntent = new Intent("com.almero.app.mms.action.SMARTCOVER");
	                NotiIntent.putExtra("viewer_data", viewerData);
	                context.sendOrderedBroadcast(NotiIntent, null);
            	}
            }            
        }
    }


    public static void blockingUpdateAllNotifications(Context context) {
        // Runs asynchronously with isNew false, so there is no ticker, alert or cover broadcast.
        nonBlockingUpdateNewMessageIndicator(context, false);
    }


    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);       
        nm.cancel(notificationId);
    }  


    protected static CharSequence buildTickerMessage(
            Context context, String address, String subject, String body) {
        // The address argument is not used. The prefix is always the title string.
        String displayAddress = context.getString(R.string.str_kpas_title_name);          

        StringBuilder buf = new StringBuilder(
                displayAddress == null
                ? ""
                        : displayAddress.replace('\n', ' ').replace('\r', ' '));
        buf.append(':').append(' ');

        // offset marks the end of the "title: " prefix, the only bold part. For example, title
        // "ABC" gives "ABC: " and offset 5.
        int offset = buf.length();
        if (!TextUtils.isEmpty(subject)) {
            // Newlines become spaces, keeping the ticker on one line.
            subject = subject.replace('\n', ' ').replace('\r', ' ');
            buf.append(subject).append(' ');
        }

        if (!TextUtils.isEmpty(body)) {
            body = body.replace('\n', ' ').replace('\r', ' ');
            buf.append(body);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                0, offset,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanText;
    }        
}
