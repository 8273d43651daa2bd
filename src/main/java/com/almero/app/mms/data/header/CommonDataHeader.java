/*
 * Maps one row of a message cursor to a large set of nullable fields, and can turn those fields
 * back into ContentValues. The base DataHeader constructor reads _id and _count first, then this
 * class reads the rest of the same row. Setters let a caller change fields between reading and
 * writing. makeContentValue copies only the non-null fields, so a field that was never read or set
 * is left out of the values rather than written as null.
 */
package com.almero.app.mms.data.header;

import android.content.ContentValues;
import android.database.Cursor;

public class CommonDataHeader extends DataHeader {
	
	public CommonDataHeader() {
		init();
	}
	
	/**
	 * super(cursor) runs first, filling mId and mCount from the same row before the columns below
	 * are read.
	 */
	public CommonDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}
	
	private void init() {
		mThreadId = null;
		mRead = null;
		mDate = null;
		mLock = null;
		mSeen = null;
		mSubscription = null;
		mAddress = null;
		mBody = null;
		mMsgType = null;
		mBoxType = null;
		mExtraBoxType = null;
		mSubMsgType = null;
		mCanonicalId = null;
		mSenderAddress = null;
		mOriginAddress = null;
		mParamInfo = null;
		mSendReadConfirm = null;
		mEmotion = null;
	}
	
	/**
	 * Unlike ChattingDataHeader, this reader takes the box only from msg_box whatever the message
	 * type, and stores the date unscaled.
	 */
	private void init(Cursor cursor) {
		if(cursor == null) {
			init();
		} else {
			int mColumnIndex;
			
			mColumnIndex = cursor.getColumnIndex("thread_id");
			if(mColumnIndex < 0)
			{	mThreadId = null;	} 
			else
			{	mThreadId = cursor.getLong(mColumnIndex);	}
			
			// The date is kept as stored. It is not converted by message type.
			mColumnIndex = cursor.getColumnIndex("date");
			if(mColumnIndex < 0)
			{	mDate = null;	}
			else
			{	mDate = cursor.getLong(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("read");
			if(mColumnIndex < 0)
			{	mRead = null;	}
			else
			{	mRead = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("locked");
			if(mColumnIndex < 0)
			{	mLock = null;	}
			else
			{	mLock = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("seen");
			if(mColumnIndex < 0)
			{	mSeen = null;	}
			else
			{	mSeen = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("sub_id");
			if(mColumnIndex < 0)
			{	mSubscription = null;	}
			else
			{	mSubscription = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("address");
			if(mColumnIndex < 0)
			{	mAddress = null;	}
			else
			{	mAddress = cursor.getString(mColumnIndex);	}
			 
			mColumnIndex = cursor.getColumnIndex("body");
			if(mColumnIndex < 0)
			{	mBody = null;	}
			else
			{	mBody = cursor.getString(mColumnIndex);	}
			
			// Only msg_box is consulted. A cursor that keeps the box in "type" leaves mBoxType
			// null.
			mColumnIndex = cursor.getColumnIndex("msg_box");
			if(mColumnIndex < 0)
			{	mBoxType = null;	}
			else
			{	mBoxType = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_msg_type");
			if(mColumnIndex < 0)
			{	mMsgType = null;	}
			else
			{	mMsgType = cursor.getString(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_sub_msg_type");
			if(mColumnIndex < 0)
			{	mSubMsgType = null;	}
			else
			{	mSubMsgType = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_extra_boxtype");
			if(mColumnIndex < 0)
			{	mExtraBoxType = null;	}
			else
			{	mExtraBoxType = cursor.getInt(mColumnIndex);	}
			
			// The canonical id is read here, but it has no setter, and makeContentValue never
			// writes it.
			mColumnIndex = cursor.getColumnIndex("x_canonical_id");
			if(mColumnIndex < 0)
			{	mCanonicalId = null;	}
			else
			{	mCanonicalId = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_sender_address");
			if(mColumnIndex < 0)
			{	mSenderAddress = null;	}
			else
			{	mSenderAddress = cursor.getString(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_ori_address");
			if(mColumnIndex < 0)
			{	mOriginAddress = null;	}
			else
			{	mOriginAddress = cursor.getString(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_send_read_confirm");
			if(mColumnIndex < 0)
			{	mSendReadConfirm = null;	}
			else
			{	mSendReadConfirm = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_emotion");
			if(mColumnIndex < 0)
			{	mEmotion = null;	}
			else
			{	mEmotion = cursor.getInt(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_param_info");
			if(mColumnIndex < 0)
			{	mParamInfo = null;	}
			else
			{	mParamInfo = cursor.getLong(mColumnIndex);	}	
		}
	}
	
	/**
	 * Builds values key by key, skipping null fields. For example, a header read from a cursor
	 * without a body column has a null mBody, so the result has no "body" key at all. _id, _count
	 * and x_canonical_id are never put. A null data argument throws NullPointerException at the
	 * first getter.
	 */
	public static ContentValues makeContentValue(CommonDataHeader data) {
		final ContentValues values = new ContentValues();
		
		if(data.getThreadId() != null) 
			values.put("thread_id", data.getThreadId());
		if(data.getRead() != null)
			values.put("read", data.getRead());
		if(data.getDate() != null)
			values.put("date", data.getDate());
		if(data.getLock() != null)
			values.put("locked", data.getLock());
		if(data.getSeen() != null)
			values.put("seen", data.getSeen());
		if(data.getSubscription() != null)
			values.put("sub_id", data.getSubscription());
		if(data.getAddress() != null)
			values.put("address", data.getAddress());
		if(data.getBody() != null)
			values.put("body", data.getBody());
		if(data.getBoxType() != null)
			values.put("msg_box", data.getBoxType());
		if(data.getMsgType() != null)
			values.put("x_msg_type", data.getMsgType());
		if(data.getExtraBoxType() != null)
			values.put("x_extra_boxtype", data.getExtraBoxType());
		if(data.getSubMsgType() != null)
			values.put("x_sub_msg_type", data.getSubMsgType());
		if(data.getSenderAddress() != null)
			values.put("x_sender_address", data.getSenderAddress());
		if(data.getOriginAddress() != null)
			values.put("x_ori_address", data.getOriginAddress());
		if(data.getSendReadConfirm() != null)
			values.put("x_send_read_confirm", data.getSendReadConfirm());
		if(data.getEmotion() != null)
			values.put("x_emotion", data.getEmotion());
		// mParamInfo is a Long and is put as a long, matching the getLong read in init.
		if(data.getParamInfo() != null)
			values.put("x_param_info", data.getParamInfo());
		
		return values;
	}
	
	// Thread Id
	protected Long mThreadId;
	
	public Long getThreadId() {
		return mThreadId;
	}

	/**
	 * Setters take primitives, so they mark a field as present for makeContentValue and cannot
	 * reset it to null. Only the no-argument constructor, or a missing cursor column, leaves a
	 * field null.
	 */
	public void setThreadId(long value) {
		mThreadId = value;
	}
	
	// Date
	protected Long mDate;
	
	public Long getDate() {
		return mDate;
	}
	
	public void setDate(long value) {
		mDate = value;
	}
	
	// Read
	protected Integer mRead;	
	
	public Integer getRead() {
		return mRead;
	}
	
	public void setRead(int value) {
		mRead = value;
	}
	
	// Lock
	protected Integer mLock;
	
	public Integer getLock() {
		return mLock;
	}
	
	public void setLock(int value) {
		mLock = value;
	}
	
	// Seen
	protected Integer mSeen;
	
	public Integer getSeen() {
		return mSeen;
	}
	
	public void setSeen(int value) {
		mSeen = value;
	}
	
	// Subscription
	protected Integer mSubscription;
	
	public Integer getSubscription() {
		return mSubscription;
	}
	
	public void setSubscription(int value) {
		mSubscription = value;
	}
	
	// Address
	protected String mAddress;
	
	public String getAddress() {
		return mAddress;
	}
	
	public void setAddress(String value) {
		mAddress = value;
	}
	
	// Body
	protected String mBody;
	
	public String getBody() {
		return mBody;
	}
	
	public void setBody(String value) {
		mBody = value;
	}
	
	// Message Type
	protected String mMsgType;
	
	public String getMsgType() {
		return mMsgType;
	}
	
	public void setMsgType(String value) {
		mMsgType = value;
	}
	
	// Sub Message Type
	protected Integer mSubMsgType;
	
	public Integer getSubMsgType() {
		return mSubMsgType;
	}
	
	public void setSubMsgType(int value) {
		mSubMsgType = value;
	}
	
	// Extra Box Type
	protected Integer mExtraBoxType;
	
	public Integer getExtraBoxType() {
		return mExtraBoxType;
	}
	
	public void setExtraBoxType(int value) {
		mExtraBoxType = value;
	}
	
	// Box Type
	protected Integer mBoxType;
	
	public Integer getBoxType() {
		return mBoxType;
	}
	
	public void setBoxType(int value) {
		mBoxType = value;
	}
	
	// Canonical Id
	protected Integer mCanonicalId;
	
	public Integer getCanonicalId() {
		return mCanonicalId;
	}
	
	// Sender Address
	protected String mSenderAddress;
	
	public String getSenderAddress() {
		return mSenderAddress;
	}

	public void setSenderAddress(String value) {
		mSenderAddress = value;
	}
	
	// Origin Address
	protected String mOriginAddress;
	
	public String getOriginAddress() {
		return mOriginAddress;
	}
	
	public void setOriginAddress(String value) {
		mOriginAddress = value;
	}
	
	// Send Read Confirm
	protected Integer mSendReadConfirm;
	
	public Integer getSendReadConfirm() {
		return mSendReadConfirm;
	}
	
	public void setSendReadConfirm(int value) {
		mSendReadConfirm = value;
	}
	
	// Emotion
	protected Integer mEmotion;
	
	public Integer getEmotion() {
		return mEmotion;
	}
	
	public void setEmotion(int value) {
		mEmotion = value;
	}
	
	// Param Info
	protected Long mParamInfo;
	
	public Long getParamInfo() {
		return mParamInfo;
	}
	
	public void setParamInfo(long value) {
		mParamInfo = value;
	}
}
