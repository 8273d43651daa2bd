/*
 * Reads one row of a message list cursor into a snapshot of an SMS, MMS or call log entry. The
 * constructor pulls the columns named by the adapter's ColumnsMap, choosing them by the message
 * type string, then derives an effective box type from the raw box id and the extra box type. The
 * type-checked getters return zero or an empty string for fields of another type. isMovable uses
 * the derived box type and sub type to decide whether the entry may be moved, and its address
 * overload adds a USIM validity check for SMS.
 */
package com.almero.app.mms.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.UsimManager;

public class MessageListItemHeader {
    private String mMsgType;
    private long mId;
    private long mCallId;
    private int mBoxId;
    // box id, replaced by the extra box type for some special boxes
    private int mBoxType;
    // extra box type
    private int mExtBoxType;    
    private int mMessageType;
    private int mMessageSubType;
    private long mDate;
    private long mReserveTimestamp;
    private String mSmsBody;
    private String mSmsOriAddress;

    public MessageListItemHeader(Cursor cursor, MessageListAdapter.ColumnsMap columnsMap)
    throws MmsException {
        init(cursor, columnsMap);
    }

    /**
     * Fields shared by all types are read first. An unknown type string, including null, ends in
     * MmsException. An IllegalArgumentException raised while reading is rethrown as MmsException
     * without its original message.
     */
    private void init(Cursor cursor, MessageListAdapter.ColumnsMap columnsMap) throws MmsException {
        try {
            mMsgType = cursor.getString(columnsMap.mColumnMsgType);
            mId = cursor.getLong(columnsMap.mColumnMsgId);
            mMessageSubType = cursor.getInt(columnsMap.mColumnExtendSubMsgType);
            mReserveTimestamp = cursor.getLong(columnsMap.mColumnExtendReserveTime);
            mCallId = 0;
            
            if ("sms".equals(mMsgType)) {
                mBoxId = cursor.getInt(columnsMap.mColumnSmsType);
                mExtBoxType = cursor.getInt(columnsMap.mColumnExtendExtraBoxType);
                setBoxType();
                
                mDate = cursor.getLong(columnsMap.mColumnSmsDate);
                mSmsBody = cursor.getString(columnsMap.mColumnSmsBody);
                mSmsOriAddress = cursor.getString(columnsMap.mColumnExtendOriAddress);
            } else if ("mms".equals(mMsgType)) {
                mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
                mExtBoxType = cursor.getInt(columnsMap.mColumnExtendExtraBoxType);
                setBoxType();
                
                mDate = cursor.getLong(columnsMap.mColumnSmsDate);
                mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            } else if("calllog".equals(mMsgType)) {
                // Call log rows carry their call id in the column mapped as the MMS delivery
                // report.
                mCallId = cursor.getLong(columnsMap.mColumnMmsDeliveryReport);
                mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
                mExtBoxType = cursor.getInt(columnsMap.mColumnExtendExtraBoxType);
                setBoxType();
                
                mDate = cursor.getLong(columnsMap.mColumnSmsDate);
                mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            } else {
                throw new MmsException("Unknown type of the message: " + mMsgType);
            }
        } catch (IllegalArgumentException e) {
            throw new MmsException("IllegalArgument");
        }
    
    }
    
    /**
     * Must run after mBoxId and mExtBoxType are read. Extra types 100 and 5 keep their own value,
     * 110 maps to box 3, and any other value leaves the raw box id. For example, extra 110 with
     * box id 1 yields 3, and extra 0 with box id 2 yields 2.
     */
    private void setBoxType() {
        if(mExtBoxType == 100) {
            mBoxType = 100;
        } else if(mExtBoxType == 110) {
            mBoxType = 3;
        } else if (mExtBoxType == 5) {	
        	mBoxType = 5;
        } else {

            mBoxType = mBoxId;
        }
    }
    
    public long getId() {
        return mId;
    }
    
    public long getCallId(){
        return mCallId;
    }
    
    public String getMsgType() {
        return mMsgType;
    }
    
    public int getBoxId() {
        return mBoxId;
    }

    public int getBoxType() {
        return mBoxType;
    }
    
    public int getExtraBoxType() {
        return mExtBoxType;
    }

    public int getMmsMessageType() {
        return "mms".equals(mMsgType) ? mMessageType : 0;
    }
    
    public int getSubMsgType() {
        return mMessageSubType;
    }
    
    public long getSmsDate() {
        return "sms".equals(mMsgType) ? mDate : 0L;
    }

    /**
     * Scales the stored date by 1000, so a stored 5 returns 5000; non-MMS entries return 0.
     */
    public long getMmsDate() {
        return "mms".equals(mMsgType) ? mDate * 1000L : 0L;
    }
    
    public long getReserveTime() {
        return mReserveTimestamp;
    }
    
    public String getSmsBody() {
        return "sms".equals(mMsgType) ? mSmsBody : "";
    }
    
    public String getSmsOriAddress() {
        return "sms".equals(mMsgType) ? mSmsOriAddress : "";
    }
    
    /**
     * Any type other than sms, compared without case, gets an MMS URI, so call log entries also
     * get one built from their id.
     */
    public Uri getUri(){
    	
		return (mMsgType != null) 
    				? (mMsgType.equalsIgnoreCase("sms")) 
    						? ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mId) 
    						: ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mId)
    				: null;
    }
    
    /**
     * Pull messages are never movable. Otherwise box types 3, 4, 5, 100 and 110 are excluded and
     * every other box type is movable.
     */
    public boolean isMovable() {
        boolean moveable = false;
        if(!MessageUtils.isPullMessage(mMessageSubType) ) {
        	switch(mBoxType) {
        	case 3:
        	case 4:
        	case 5:
        	case 100:
        	case 110:    		
        		break;
        	default:        		
        		moveable = true; break;
        	}
        }
        return moveable;
    }
    
    /**
     * Only SMS entries that pass isMovable() are checked against the USIM; everything else returns
     * false. On LG vendor builds the stored original address replaces the given one.
     */
    public boolean isMovable(String address) {
        boolean moveabled = false;

        if(isMovable() && "sms".equals(mMsgType)) {
            
        	String realAddress = address;
            if (FeatureConfig.isLGVendor()) {
                realAddress = getSmsOriAddress();
            }               
            moveabled = UsimManager.checkValidDataInUsim(null,
                                                         getMsgType(),
                                                         realAddress,
                                                         getSubMsgType(),
                                                         getBoxType());
        } 
        return moveabled;
    }
}
