/*
 * Maps one row of a mixed SMS/MMS chat cursor to read-only fields, on top of the id and count from
 * DataHeader. The x_msg_type value chooses which column holds the box and whether the date is
 * scaled. This makes both kinds of row report the box in one field and the date in milliseconds.
 * Nothing here writes values back.
 */
package com.almero.app.mms.data.header;

import android.database.Cursor;

public class ChattingDataHeader extends DataHeader{
	
	public ChattingDataHeader() {
		init();
	}
	
	public ChattingDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);	
	}
	
	private void init() {
		mMsgType = null;
		mBoxType = null;
		mExtraBoxType = null;
		mSubMsgType = null;
		mAddress = null;
		mDate = null;
		mRecipientIds = null;
		mThreadId = null;
		mRead = null;
	}
	
	/**
	 * Reads the cursor's current row. A null cursor gives all-null fields, the same as the
	 * no-argument constructor.
	 */
	private void init(Cursor cursor) {
		if(cursor == null) {
			init();
		} else {
			int mColumnIndex;
			
			// The type must be read first, because the box and date branches below depend on it. A
			// null or missing type falls to the SMS branches, since equalsIgnoreCase is called on
			// the literal and so never on null.
			mColumnIndex = cursor.getColumnIndex("x_msg_type");
			if(mColumnIndex < 0)
			{	mMsgType = null;	}
			else
			{	mMsgType = cursor.getString(mColumnIndex);	}
			
			// MMS rows keep the box in "msg_box", SMS rows in "type"
			if("mms".equalsIgnoreCase(mMsgType)) {
				mColumnIndex = cursor.getColumnIndex("msg_box");
				if(mColumnIndex < 0)
				{	mBoxType = null;	}
				else
				{	mBoxType = cursor.getInt(mColumnIndex);	}
			} else {
				mColumnIndex = cursor.getColumnIndex("type");
				if(mColumnIndex < 0)
				{	mBoxType = null;	}
				else
				{	mBoxType = cursor.getInt(mColumnIndex);	}
			}
			
			mColumnIndex = cursor.getColumnIndex("x_extra_boxtype");
			if(mColumnIndex < 0)
			{	mExtraBoxType = null;	}
			else
			{	mExtraBoxType = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_sub_msg_type");
			if(mColumnIndex < 0)
			{	mSubMsgType = null;	}
			else
			{	mSubMsgType = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("address");
			if(mColumnIndex < 0)
			{	mAddress = null;	}
			else
			{	mAddress = cursor.getString(mColumnIndex);	}
			
			
			// MMS dates are stored in seconds, SMS dates in milliseconds
			if("mms".equalsIgnoreCase(mMsgType)) {
				mColumnIndex = cursor.getColumnIndex("date");
				if(mColumnIndex < 0)
				{	mDate = null;	}
				else
				{	mDate = cursor.getLong(mColumnIndex) * 1000;	}
			} else {
				mColumnIndex = cursor.getColumnIndex("date");
				if(mColumnIndex < 0)
				{	mDate = null;	}
				else
				{	mDate = cursor.getLong(mColumnIndex);	}
			}
			
			mColumnIndex = cursor.getColumnIndex("recipient_ids");
			if(mColumnIndex < 0)
			{	mRecipientIds = null;	}
			else
			{	mRecipientIds = cursor.getString(mColumnIndex);	}
			
			// The thread id and read flag are protected and have no setters. They change only
			// through this cursor read.
			mColumnIndex = cursor.getColumnIndex("thread_id");
			if(mColumnIndex < 0)
			{	mThreadId = null;	} 
			else
			{	mThreadId = cursor.getLong(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("read");
			if(mColumnIndex < 0)
			{	mRead = null;	}
			else
			{	mRead = cursor.getInt(mColumnIndex);	}
			
		}
	}
		
	// Message Type
	private String mMsgType;
	
	public String getMsgType() {
		return mMsgType;
	}
	
	// Box Type
	private Integer mBoxType;
	
	public Integer getBoxType() {
		return mBoxType;
	}
	
	// Extra Box Type
	private Integer mExtraBoxType;

	public Integer getExtraBoxType() {
		return mExtraBoxType;
	}
	
	// Sub Msg Type 
	private Integer mSubMsgType;
	
	public Integer getSubMsgType() {
		return mSubMsgType;
	}
	
	// Address
	private String mAddress;
	
	public String getAddress() {
		return mAddress;
	}
	
	// Date
	private Long mDate;
	
	public Long getDate() {
		return mDate;
	}
	
	// Recipient Ids
	private String mRecipientIds;
	
	public String getRecipientIds() {
		return mRecipientIds;
	}
	
	// Thread Id
	protected Long mThreadId;
	
	public Long getThreadId() {
		return mThreadId;
	}
	
	// Read
	protected Integer mRead;
	
	public Integer getRead() {
		return mRead;
	}
}
