/*
 * Moves messages between the phone's SMS store and the ICC message store, and translates between
 * the SIM's numeric record status and the phone's box type, read flag and sub-type. getUsimStatus
 * builds a SIM status for writing, and the getXFromUsimStatus methods decode one that was read
 * back. The save and delete methods work through the ICC content URI, the content resolver and
 * SmsPersister, and report the integer result codes declared at the top. checkUsimStatus only
 * reports whether the SIM state is ready.
 */
package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.provider.TelephonyExtend;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.header.SmsDataHeader;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.util.MessageRecycler;

import java.util.Iterator;
import java.util.Set;

public class UsimManager {

	/**
	 * Result codes for the save and delete methods below; each returns one code of its pair, not a
	 * row count.
	 */
	public final static int SAVE_SUCCESS = 0;
	public final static int SAVE_FAIL = 1;
	public final static int DELETE_SUCCESS = 2;
	public final static int DELETE_FAIL = 3;
	
	/**
	 * checkUsimStatus returns only USIM_OK or USIM_NOT_READY_STATE.
	 */
	public final static int USIM_OK = 10;
	public final static int USIM_NOT_READY_STATE = 11;
	public final static int USIM_FULL = 12;

	private final static String TAG = "UsimManager";

	/**
	 * Raw SIM record status values. The decoders below treat all five sent codes (5, 7, 13, 21,
	 * 29) as sent and every other value as inbox.
	 */
	private final static int SIM_SMS_TYPE_INBOX_UNREAD = 3;
	private final static int SIM_SMS_TYPE_INBOX_READ = 1;
	private final static int SIM_SMS_TYPE_SENT = 5;
	private final static int SIM_SMS_TYPE_NOT_SENT = 7;
    private final static int SIM_SMS_TYPE_SENT_ST_NOT_RECEIVED = 13;
    private final static int SIM_SMS_TYPE_SENT_ST_NOT_STORED = 21;
    private final static int SIM_SMS_TYPE_SENT_STORED_RESERVED = 29;

    /**
     * Direction argument for SaveToPhoneFromUsim; it selects the extra box type written with the
     * copied message.
     */
    public final static int MOVE_MODE_TO_PERM = 0;
    public final static int MOVE_MODE_TO_THREAD = 1;
	public final static Uri ICC_URI = TelephonyExtend.Icc.CONTENT_URI;
	
	/**
	 * MMS is always rejected. An SMS passes only if it is inbox with a non-empty origin address,
	 * or sent with any address, and its sub-type is 0, 1, 2 or 313. msgType must be non-null
	 * because equalsIgnoreCase is called on it.
	 */
	public static boolean checkValidDataInUsim(Context context, String msgType, String originAddress, int subMsgType, int type)
	{
		if(msgType.equalsIgnoreCase("mms"))
			return false;
		else if ( ( (type == Sms.MESSAGE_TYPE_INBOX && !TextUtils.isEmpty(originAddress)) || type == Sms.MESSAGE_TYPE_SENT )
				&& ( subMsgType == 0 || subMsgType == 1 
				|| subMsgType == 2 || subMsgType == 313) )
			return true;

		return false;
	}

	 public static boolean checkIsSentData(Set<UsimDataHeader> dataHeader)
	 {
	 	Iterator<UsimDataHeader> iter = dataHeader.iterator();

	 	while(iter.hasNext())
	 	{
	 		UsimDataHeader mData = iter.next();
	 		// Only status 5 counts here; the other sent variants (7, 13, 21, 29) do not make this
	 		// return true.
	 		if(mData.getStatus() == SIM_SMS_TYPE_SENT )
			{
				return true;
			}
	 	}
		return false;
	 }
	 /**
	  * For example, 13 falls in the sent group and yields Sms.MESSAGE_TYPE_SENT, while 3, 1 or an
	  * unrecognised value such as 0 yields Sms.MESSAGE_TYPE_INBOX.
	  */
	 public static int getBoxTypeFromUsimStatus(int usimBoxType)
	{
		int boxType = Sms.MESSAGE_TYPE_INBOX;

		switch(usimBoxType)
		{
			case SIM_SMS_TYPE_SENT:
			case SIM_SMS_TYPE_NOT_SENT:
			case SIM_SMS_TYPE_SENT_ST_NOT_RECEIVED:
			case SIM_SMS_TYPE_SENT_ST_NOT_STORED:
			case SIM_SMS_TYPE_SENT_STORED_RESERVED:
				boxType = Sms.MESSAGE_TYPE_SENT;
				break;
				
			case SIM_SMS_TYPE_INBOX_READ:
			case SIM_SMS_TYPE_INBOX_UNREAD:
			default:
				boxType = Sms.MESSAGE_TYPE_INBOX;
				break;
		}
		
		return boxType;
	}
	 
	/**
	 * Uses the same grouping as getBoxTypeFromUsimStatus, giving 0 for sent statuses and 1
	 * otherwise, so for any input the two results agree.
	 */
	public static int getSubMsgTypeFromUsimStatus(int usimBoxType)
	{
		int subMsgType = 1;

		switch(usimBoxType)
		{
			case SIM_SMS_TYPE_SENT:
			case SIM_SMS_TYPE_NOT_SENT:
			case SIM_SMS_TYPE_SENT_ST_NOT_RECEIVED:
			case SIM_SMS_TYPE_SENT_ST_NOT_STORED:
			case SIM_SMS_TYPE_SENT_STORED_RESERVED:
				subMsgType = 0;
				break;
				
			case SIM_SMS_TYPE_INBOX_READ:
			case SIM_SMS_TYPE_INBOX_UNREAD:
			default:
				subMsgType = 1;
				break;
		}
		
		return subMsgType;
	}
	 
	 /**
	  * Only status 3 is unread; every other value, sent statuses included, returns 1.
	  */
	 public static int getReadValueFromUsimStatus(int usimBoxType)
	 {
		 switch(usimBoxType)
		 {
			 case SIM_SMS_TYPE_INBOX_UNREAD:
				 return 0;
			 case SIM_SMS_TYPE_INBOX_READ:
			 default:
				return 1;
		 }
	 }

	/**
	 * Encodes for writing to the SIM. Inbox with readValue 1 gives 1, and inbox with any other
	 * readValue, such as 0, gives 3. Every non-inbox box type, not only sent, gives 5.
	 */
	public static int getUsimStatus(int boxType, int readValue )
	{
		int usimStatus = 0;

		if(boxType == Sms.MESSAGE_TYPE_INBOX )
		{
			if(readValue == 1)
				usimStatus = SIM_SMS_TYPE_INBOX_READ;
			else
				usimStatus = SIM_SMS_TYPE_INBOX_UNREAD;
		}
		else if(boxType == Sms.MESSAGE_TYPE_SENT)
		{
			usimStatus = SIM_SMS_TYPE_SENT;
		}
		else
			usimStatus = SIM_SMS_TYPE_SENT;

		return usimStatus;
	}

	public static int checkUsimStatus()
	{
		if (SystemHelpers.getSimState() != TelephonyManager.SIM_STATE_READY)
		{
		 	return USIM_NOT_READY_STATE;
		}
		
		return USIM_OK;
	}
	
	/**
	 * Deletes the ICC record for each id and pauses one second before every delete, so the calling
	 * thread blocks about a second per id. An interrupt during the pause is ignored and the delete
	 * still runs. The result is success only if every delete removed at least one row. An empty
	 * set gives 0 == 0 and returns DELETE_SUCCESS.
	 */
	public static int DeleteInUsim(Context context, Set<Long> idSet)
	{
		int successCount = 0;
		Uri icc_uri ;
		
		Iterator<Long> iter = idSet.iterator();
		while(iter.hasNext()) {
			long id = (long)iter.next();
			icc_uri = ContentUris.withAppendedId(ICC_URI, id); 
			
			try{ Thread.sleep(1000); }catch(InterruptedException e){ }
			if(SmsPersister.delete(context, icc_uri, null, null) > 0) successCount++;
		}
		
		if(successCount == idSet.size())
			return DELETE_SUCCESS;

		return DELETE_FAIL;
	}

	public static int DeleteInUsim(Context context, long id)
	{
		int successCount = 0;
		Uri icc_uri ;
		
		// Ids of zero or below are rejected before any provider call.
		if(id <= 0)	return DELETE_FAIL;

		icc_uri = ContentUris.withAppendedId(ICC_URI, id); 

		if(SmsPersister.delete(context, icc_uri, null, null) > 0) successCount++;

		if(successCount == 1) return DELETE_SUCCESS;
		return DELETE_FAIL;
	}

	/**
	 * Writes each header to the ICC store. When fromThread is set, the phone copy with the
	 * header's id is deleted next, making this a move. A null insert result stops the loop at once
	 * with SAVE_FAIL, and records written earlier stay on the SIM. A null id or a failed phone
	 * delete is not counted, so the result is SAVE_FAIL even though the SIM copy exists. An empty
	 * set returns SAVE_SUCCESS.
	 */
	public static int SaveToUsimFromPhone(boolean fromThread, Context context, Set<UsimDataHeader> list)
	{
	   	int successCount = 0;
		Iterator<UsimDataHeader> iter = list.iterator();
		
		while(iter.hasNext()) {
			UsimDataHeader mData = iter.next();
			ContentValues values = UsimDataHeader.makeContentValue(mData);

			if(context.getContentResolver().insert(ICC_URI, values) == null)
				return SAVE_FAIL;
			
			if(fromThread) {
				if(mData.getId() != null ) {
					if(SmsPersister.delete(context, mData.getId().longValue(), null, null)>0) successCount++;
				}
			} else successCount++;
		}
		
		if(successCount == list.size())
			return SAVE_SUCCESS;
		
		return SAVE_FAIL;
	}

	/**
	 * Single-header form with the same order of steps: insert into the ICC store first, then
	 * delete the phone copy if fromThread is set.
	 */
	public static int SaveToUsimFromPhone(boolean fromThread, Context context, UsimDataHeader mData)
	{
		int successCount = 0;
		
		ContentValues values = UsimDataHeader.makeContentValue(mData);

		if(context.getContentResolver().insert(ICC_URI, values) == null)
			return SAVE_FAIL;
		
		
		if(fromThread) {
			if(mData.getId() != null ) {
				if(SmsPersister.delete(context, mData.getId().longValue(), null, null)>0) successCount++;
			}
		} else successCount++;
		

		if(successCount == 1)
			return SAVE_SUCCESS;
		
		return SAVE_FAIL;	
	}
	
	/**
	 * Copies one SIM record into the phone store, in the thread for address. The thread id is
	 * looked up or created before direction is checked, so an unknown direction can still create a
	 * thread. The recycler starts on a new thread only when the phone insert succeeds and, if
	 * destroySource is set, the SIM record with that id is also deleted. A failed SIM delete keeps
	 * the phone copy and returns SAVE_FAIL.
	 */
	public static int SaveToPhoneFromUsim(Context context, int direction, boolean destroySource,
			                                     long id, String address, String origAddress, String body, long date, int usimStatus )
	{				
		SmsDataHeader mData = new SmsDataHeader();
		// Final copies so the anonymous Runnables below can capture them.
		final Context mContext = context;
		final long mThreadId = Telephony.Threads.getOrCreateThreadId(context, address);
		boolean bSuccess = true;

			mData.setThreadId(mThreadId);
	    	mData.setType(getBoxTypeFromUsimStatus(usimStatus));

	    	switch(direction)
	    	{
	    	          case MOVE_MODE_TO_PERM:
	    	        	   mData.setExtraBoxType(102);
	    	                   break;
	    	          case MOVE_MODE_TO_THREAD:
	    	        	   mData.setExtraBoxType(getBoxTypeFromUsimStatus(usimStatus));
	    	                   break;
	    	          default:
	    	        	   // unknown mode: nothing is saved
	    	        	   return SAVE_SUCCESS;
	    	}
			
			mData.setAddress(address);
	    	mData.setOriginAddress(origAddress);
			mData.setBody(body);
	    	
	    	// A date of 0 is replaced by the current time.
	    	if(date == 0L) mData.setDate(Long.valueOf(System.currentTimeMillis()));
			else mData.setDate(date);
	        mData.setRead( getReadValueFromUsimStatus(usimStatus));
	        
	        if(SmsPersister.insert(context, mData) != null) {
	        	if(destroySource) {
	        		Uri uri = ContentUris.withAppendedId(ICC_URI, id);
	        			if(SmsPersister.delete(context, uri, null, null)>0 ) {
	        				new Thread( new Runnable() { 
	                            public void run() {
	                                    MessageRecycler.startRecycler(mContext, mThreadId);
	                            }
	                            }).start();
	        			} else bSuccess = false;
	        	} else {   
	        		new Thread( new Runnable() { 
	        			public void run() {
	        				MessageRecycler.startRecycler(mContext, mThreadId);
	        			}
	        		}).start();
	        	}
	        	
	        } else {
	        		bSuccess = false;
	        }
	        
		return bSuccess ? SAVE_SUCCESS : SAVE_FAIL;
	}

}
