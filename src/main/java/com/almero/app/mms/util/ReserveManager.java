/*
 * Schedules and sends reserved (delayed) messages. refreshAlarm looks up the reserved message with
 * the earliest x_reserve_time and sets a single RTC_WAKEUP alarm that broadcasts ACTION_RSV_SEND
 * with that message's URI to ReserveReceiver. When the alarm fires, sendMessage hands an MMS to
 * MmsMessageSender, or moves an SMS to the outbox and starts a sender service. It then broadcasts
 * ACTION_RSV_REFRESH, so the next reserved message gets its alarm. The context, resolver and
 * pending alarm intent are static and shared through the single instance.
 */
package com.almero.app.mms.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.TelephonyExtend;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPduEx;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.transaction.MessageSender;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.transaction.transConfig;

public class ReserveManager {

	private static final String TAG = "RsvMsgManager";

	private static final boolean DEBUG = FeatureConfig.isLoggable();

	/**
	 * Set only by the constructor, which runs once, so the context from the first getInstance call
	 * is kept for the life of the process.
	 */
	static private Context mContext;
	static private ContentResolver mResolver;

	public static final String ACTION_RSV_REFRESH = "com.almero.app.mms.RSV_REFRESH";
	public static final String ACTION_RSV_SEND = "com.almero.app.mms.RSV_ALARM";

	private static ReserveManager sInstance = null;
	/**
	 * The alarm intent currently set by this class, or null when none is set; enableRsvAlarm and
	 * disableRsvAlarm keep it in step with the AlarmManager.
	 */
	private static PendingIntent sSender = null;

	/**
	 * The column order here must match the COLUMN_* indices that refreshAlarm reads.
	 */
	private final String[] projection = {
		"_id",
		"x_msg_type",
		"x_reserve_time",
		"msg_box"
	};

	public final int COLUMN_ID = 0;
	public final int COLUMN_MSG_TYPE = 1;
	public final int COLUMN_RESERVE_TIME = 2;
	public final int COLUMN_MESSAGE_BOX=3;

	private ReserveManager(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
	}

	/**
	 * Creates the instance on the first call only; the context passed on later calls is not used.
	 */
	public static ReserveManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ReserveManager(context);

		return sInstance;
	}

	/**
	 * The broadcast is explicit to ReserveReceiver, which runs refreshAlarm on a separate thread.
	 */
	public void requestRefresh() {
		mContext.sendBroadcast( new Intent(ACTION_RSV_REFRESH).setClass(mContext, ReserveReceiver.class) );
	}

    /**
     * Returns the SMS row's reserve time from SmsDataHeader. It returns null for a null URI, a
     * null cursor, an empty result, a missing reserve time or any exception while reading, and
     * closes the cursor on every path that opened one.
     */
    private Long getSMSReserveTimeField(Uri uri) {
    	Long reserveTime = null;

    	if( uri == null ) {
    		if(DEBUG) Log.d(TAG, "uri is null");
    		return reserveTime;
    	}

        Cursor cursor = SqliteWrapper.query(mContext, mResolver, uri, null, null, null, null);

        if( cursor == null ) {
    		if(DEBUG) Log.d(TAG, "cursor is null");
            return reserveTime;
        }else if( cursor.getCount() == 0 ) {
	    	cursor.close();

    		if(DEBUG) Log.d(TAG, "cursor count is zero");
            return reserveTime;
        }

        try {
        	// Only the first row is read.
        	cursor.moveToFirst();

	        SmsDataHeader mData = new SmsDataHeader(cursor);

	        if( mData.getRsvTime() != null ) {
	        	reserveTime = mData.getRsvTime();
	        	return reserveTime;
	        }else {
	    		return reserveTime;
	        }
        }catch( Exception e ) {
        	if(DEBUG) Log.e(TAG, "out of column index");
			return reserveTime;
        }finally {
            if (cursor != null) {
            	cursor.close();
            }

        }
    }

    /**
     * Sets the SMS to outbox type with extra box type 4, dated at its reserve time or now if that
     * time has passed. For example, a reserve time ten minutes ago is dated now. Returns false
     * when no reserve time is found or no row is updated, and sendMessage then moves the message
     * to the failed box.
     */
    private boolean moveRsvSMSMsgtoOutBox(Uri msgUri) {

    	boolean result = false;

        Long mDate = getSMSReserveTimeField(msgUri);

        if( mDate != null ) {
        	if( mDate < System.currentTimeMillis() ) {
        		mDate = System.currentTimeMillis();
        	}

            SmsDataHeader mData = new SmsDataHeader();
            mData.setType(Telephony.Sms.MESSAGE_TYPE_OUTBOX);
            mData.setExtraBoxType(4);
            mData.setDate(mDate);

            int update =SmsPersister.update(mContext, msgUri, null, null, mData);
            if( update > 0 ) {
            	result = true;
            }

        }
    	return result;
    }

    /**
     * Same as the outbox move, but into the failed box, with the same date clamping. A missing
     * reserve time is dated now.
     */
    private boolean moveRsvSMSMsgtoFailBox(Uri msgUri) {

    	boolean result = false;

        Long mDate = getSMSReserveTimeField(msgUri);
        if( mDate == null ) {
        	mDate = System.currentTimeMillis();
        }

        if( mDate != null ) {
        	if( mDate < System.currentTimeMillis() ) {
        		mDate = System.currentTimeMillis();
        	}

            SmsDataHeader mData = new SmsDataHeader();
            mData.setType(Telephony.Sms.MESSAGE_TYPE_FAILED);
            mData.setExtraBoxType(5);
            mData.setDate(mDate);

            // Success means at least one row changed; sendMessage does not use this result.
            int update =SmsPersister.update(mContext, msgUri, null, null, mData);
            if( update > 0 ) {
            	result = true;
            }

        }
    	return result;
    }

    /**
     * Returns the message's thread_id while its row still has x_extra_boxtype=100. Otherwise it
     * returns -1, including for a null URI, no cursor, no matching row or any exception.
     */
    private long isValidUri(Uri msgUri) {

    	long threadId = -1;

        if( msgUri == null ) {
    		if(DEBUG) Log.d(TAG, "msgUri is null");
            return threadId;
        }

        Cursor cursor = null;

        try {
        	cursor = SqliteWrapper.query(mContext, mResolver, msgUri, new String[] {"thread_id"},
        			"x_extra_boxtype=100", null, null);

	        if( cursor == null ) {
	    		return threadId;
	        }
	        if( cursor.getCount() == 0 ) {
	    		return threadId;
	        }

        	if( !cursor.moveToFirst() ) {
        		return threadId;
        	}

        	// Column 0 is thread_id, the only column in the projection.
        	threadId = cursor.getLong(0);
        }catch( Exception e ) {
        	threadId = -1;
        }
        finally{
        	if( cursor != null && !cursor.isClosed() ) {
        		cursor.close();
        	}
        }
    	return threadId;
    }

    /**
     * A failed move is only logged, and the message stays where it is.
     */
    private void moveRsvMMSMsgtoFailBox(PduPersister persister, Uri msgUri) {
    	try {
    		persister.move(msgUri, TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
    	} catch (MmsException e) {
    		if(DEBUG) e.printStackTrace();
    	}
    }

    /**
     * The reserve box URI with secret_mode=false added as a query parameter, as queried by
     * nextReservedMsg.
     */
    private Uri getRsvUri() {
    	return TelephonyExtend.MmsSmsExtend.RESERVEVBOX_CONTENT_URI.buildUpon().appendQueryParameter("secret_mode","false" ).build();
    }

	/**
	 * Returns a cursor positioned on the reserved message with the earliest reserve time, or null
	 * when there is none; the caller must close it. The " limit 1" appended to the sort order asks
	 * the provider for one row.
	 */
	private Cursor nextReservedMsg() {

		Cursor cursor = null;

		// find next for send or refresh
		Cursor mCursor = mResolver.query(getRsvUri(),projection, null, null, "x_reserve_time limit 1");

		if (mCursor != null) {
			if (mCursor.getCount() == 0) {
				mCursor.close();
			} else {
				mCursor.moveToFirst();
				cursor = mCursor;
			}
		}
		return cursor;
	}

	/**
	 * Sets a one-shot wakeup alarm at the wall-clock time millis that delivers msgUri as intent
	 * data to ReserveReceiver.
	 */
	private void enableRsvAlarm(long millis, Uri msgUri) {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_RSV_SEND);

        intent.setData(msgUri);
        intent.setClass(mContext, ReserveReceiver.class);
        // Cancelling before sSender is overwritten keeps the old alarm from staying set with no
        // reference left to cancel it.
        disableRsvAlarm();

        if(DEBUG) Log.i(TAG, "enableRsvAlarm: millis=" + millis + " uri=" + msgUri);

        sSender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC_WAKEUP, millis, sSender);
    }

    /**
     * Only the alarm recorded in sSender can be cancelled; when sSender is null, nothing is
     * cancelled.
     */
    private void disableRsvAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (sSender != null) {
            am.cancel(sSender);
            sSender = null;
        }
    }

    /**
     * Synchronized on the instance together with refreshAlarm, so a send and a refresh never
     * interleave. requestRefresh runs at the end whether or not the message was sent, so the next
     * reservation is scheduled either way.
     */
    public synchronized void sendMessage(Uri msgUri) {

    	if(DEBUG) Log.i(TAG, "ACTION_RSV_SEND: send reserved Message Uri=" + msgUri);

        long threadId;

        threadId =  isValidUri(msgUri);

        // A -1 from isValidUri skips sending, but the refresh below still runs.
        if (threadId > 0) {
        	if(DEBUG) Log.i(TAG, "ACTION_RSV_SEND: isValidUri OK=" + msgUri);

        	long messageSize = 0;

        	// The message type is decided by an authority prefix match; a URI matching neither the
        	// MMS nor the SMS authority is neither sent nor moved.
        	if( msgUri.getAuthority().startsWith(Telephony.Mms.CONTENT_URI.getAuthority()) ) {

        		PduPersister persister = PduPersister.getPduPersister(mContext);

        		// MMS message is pending: move it to the failed box instead of sending
        		if(FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound() ) {
					try {
						// primary deleted message for retry
						if( !MmsConfig.getRetrySchedulerEnabled() ) {
							transConfig.deletePendingMessages(msgUri);
						}

						persister.move(msgUri, TelephonyExtend.MmsExtend.Failed.CONTENT_URI);
					} catch (MmsException e) {
				    	if(DEBUG) e.printStackTrace();
					}
        		} else {
	        		try {
						// Send failures move the message to the failed box; the refresh below still runs.
						messageSize = GenericPduEx.getHeaderLong(persister.load(msgUri), PduHeaders.MESSAGE_SIZE);
			        	MessageSender sender =  new MmsMessageSender(mContext, msgUri, messageSize, TelephonyExtend.MmsExtend.Reserve.CONTENT_URI);
			        	sender.sendMessage(threadId);
	        		} catch (IllegalArgumentException e) {
	        	    	if(DEBUG) e.printStackTrace();
	        	    	moveRsvMMSMsgtoFailBox(persister, msgUri);

					} catch (MmsException e) {
	        	    	if(DEBUG) e.printStackTrace();
	        	    	moveRsvMMSMsgtoFailBox(persister, msgUri);
					}
        		}
        	} else if( msgUri.getAuthority().startsWith(Telephony.Sms.CONTENT_URI.getAuthority()) ) {

        		// Only a successful move to the outbox starts a sender service, with the reserve
        		// flag set; LG models use SmsSenderServiceforLGT.
        		if( moveRsvSMSMsgtoOutBox(msgUri) ) {
        			if (FeatureConfig.isLGModel()) {
                    	Intent i= new Intent();
                    	i.setData(msgUri);
                    	i.putExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, true);
                    	i.setClass(mContext, SmsSenderServiceforLGT.class);
                    	mContext.startService(i);
                	} else {
                    	Intent i= new Intent();
                    	i.setData(msgUri);
                    	i.putExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, true);
                    	i.setClass(mContext, SmsSenderService.class);
                    	mContext.startService(i);
                	}
        		} else {
        			moveRsvSMSMsgtoFailBox(msgUri);
        		}
        	}

		} else {
			if(DEBUG) Log.d(TAG, "ACTION_RSV_SEND: isValidUri ERROR=" + msgUri );
        }

    	requestRefresh();
    }

	/**
	 * Re-arms the alarm for the earliest reserved message, or cancels it when the reserve box is
	 * empty.
	 */
	public synchronized void refreshAlarm() {

		Cursor cursor = nextReservedMsg();

		if (cursor != null) {
			String id = cursor.getString(COLUMN_ID);
			String type = cursor.getString(COLUMN_MSG_TYPE);
			long rsv_time = cursor.getLong(COLUMN_RESERVE_TIME);
			int box_type = cursor.getInt(COLUMN_MESSAGE_BOX);

			// Closed right after reading, so no cursor stays open while the alarm is set.
			cursor.close();

	    	Uri msgUri;

	    	// An x_msg_type of "sms", in any letter case, builds an SMS URI; any other value
	    	// builds an MMS URI.
	    	if( type.equalsIgnoreCase("sms") ) {
	    		msgUri = Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, id);
	    	}else {
	    		msgUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, id);
	    	}

    		if(DEBUG) Log.i(TAG, "ACTION_RSV_REFRESH: box_type=" + box_type + " uri=" + msgUri);

    		// if exist already, disable alarm.
    		disableRsvAlarm();

			// An overdue reservation fires at once. For example, a reserve time five minutes ago
			// gives an alarm at now, while one an hour ahead keeps that time.
			if (rsv_time < System.currentTimeMillis()) {
				enableRsvAlarm(System.currentTimeMillis(), msgUri);
	    	}else {
	    		enableRsvAlarm(rsv_time, msgUri);
	    	}
		} else {

			if(DEBUG) Log.i(TAG, "ACTION_RSV_REFRESH: reserved box empty");

			disableRsvAlarm();
		}

		return;
	}

}
