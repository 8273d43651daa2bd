/*
 * Maps an SMS row between a cursor and ContentValues. The cursor constructor fills boxed fields,
 * each left null when its column is missing from the projection, and setters let callers fill or
 * change them. makeContentValue then turns the non-null fields, its own and inherited ones, into
 * one ContentValues. A header built with the no-argument constructor and a few setters therefore
 * yields only those few keys. Columns such as x_reserve_time, x_send_result and x_tid go both
 * ways, while x_emotion is only written.
 */
package com.almero.app.mms.data.header;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.almero.app.mms.util.EmotionEngine;

public class SmsDataHeader extends CommonDataHeader {
	private Long	mPerson;
	private Integer	mProtocol;
	private Integer	mStatus;
	private Integer	mType;
	private Integer	mReplyPathPresent;
	private String	mSubject;
	private String	mServiceCenter;
	private Integer	mErrorCode;
	private Long	mRsvTime;
	private String  mSendResult;
	private Integer mTeleServiceId;
	
	public SmsDataHeader() {
		init();
	}
	
	public SmsDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}
	
	private void init() {
		mPerson = null;
		mProtocol = null;
		mStatus = null;
		mType = null;
		mReplyPathPresent = null;
		mSubject = null;
		mServiceCenter = null;
        mErrorCode = null;
        mRsvTime = null;
        mSendResult = null;
        mTeleServiceId = null;
	}
	
	/**
	 * Lookups are by name, so the cursor's column order does not matter. A negative index means
	 * the projection lacks the column, and the field becomes null rather than a default.
	 */
	private void init(Cursor cursor) {
		int mColumnIndex;
		if (cursor == null)
			init();
		else {
			mColumnIndex = cursor.getColumnIndex("person");
			// The comparison is written the other way round from the checks below, but the rule is
			// the same: an index of 0 or above reads the value.
			if (0 <= mColumnIndex)
				mPerson = cursor.getLong(mColumnIndex);
			else
				mPerson = null;
			
			mColumnIndex = cursor.getColumnIndex("protocol");
			if (mColumnIndex < 0)
				mProtocol = null;
			else
				mProtocol = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("status");
			if (mColumnIndex < 0)
				mStatus = null;
			else
				mStatus = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("type");
			if (mColumnIndex < 0)
				mType = null;
			else
				mType = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("reply_path_present");
			if (mColumnIndex < 0)
				mReplyPathPresent = null;
			else
				mReplyPathPresent = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("subject");
			if (mColumnIndex < 0)
				mSubject = null;
			else
				mSubject = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("service_center");
			if (mColumnIndex < 0)
				mServiceCenter = null;
			else
				mServiceCenter = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("error_code");
			if (mColumnIndex < 0)
				mErrorCode = null;
			else
				mErrorCode = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_reserve_time");
			if (mColumnIndex < 0)
				mRsvTime = null;
			else
				mRsvTime = cursor.getLong(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_send_result");
			if (mColumnIndex < 0)
				mSendResult = null;
			else
				mSendResult = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_tid");
			if (mColumnIndex < 0)
				mTeleServiceId = null;
			else
				mTeleServiceId = cursor.getInt(mColumnIndex);
		}
	}
	
	/**
	 * data must not be null, as it is dereferenced at once. Each field becomes one key only when
	 * it is non-null, so an all-null header gives an empty ContentValues.
	 */
	public static ContentValues makeContentValue(SmsDataHeader data) {
		ContentValues mContentValues = new ContentValues();
		if (data.getThreadId() != null)
			mContentValues.put("thread_id", data.getThreadId());
		if (data.getAddress() != null)
			mContentValues.put("address", data.getAddress());
		if (data.getPerson() != null)
			mContentValues.put("person", data.getPerson());
		if (data.getDate() != null)
			mContentValues.put("date", data.getDate());
		
		if (data.getStatus() != null)
			mContentValues.put("status", data.getStatus());
		if (data.getReplyPathPresent() != null)
			mContentValues.put("reply_path_present", data.getReplyPathPresent());
		if (data.getProtocol() != null)
			mContentValues.put("protocol", data.getProtocol());
		if (data.getRead() != null)
			mContentValues.put("read", data.getRead());
		if (data.getType() != null)
			mContentValues.put("type", data.getType());
		if (data.getSubject() != null)
			mContentValues.put("subject", data.getSubject());
		if (data.getBody() != null) {
			mContentValues.put("body", data.getBody());
			// An emotion is filled in only when the body is present and no emotion was set: an
			// empty body or a failed parse stores 0, otherwise the engine's result is stored. When
			// an emotion was set, the later x_emotion put writes it instead, so the two puts never
			// both run in one call.
			if (data.getEmotion() == null) {
				int mEmotion = 0;
				if (!TextUtils.isEmpty(data.getBody())) {
					EmotionEngine ee = new EmotionEngine(data.getBody());
					if (ee.parse()) {
						mEmotion = ee.getEmotion();
					}
				}
				mContentValues.put("x_emotion", mEmotion);
			}
		}
		if (data.getServiceCenter() != null)
			mContentValues.put("service_center", data.getServiceCenter());
		if (data.getLock() != null)
			mContentValues.put("locked", data.getLock());
		if (data.getErrorCode() != null)
			mContentValues.put("error_code", data.getErrorCode());
		if (data.getSeen() != null)
			mContentValues.put("seen", data.getSeen());
		
		if (data.getMsgType() != null)
			mContentValues.put("x_msg_type", data.getMsgType());
		if (data.getSubMsgType() != null)
			mContentValues.put("x_sub_msg_type", data.getSubMsgType());
		if (data.getRsvTime() != null)
			mContentValues.put("x_reserve_time", data.getRsvTime());
		if (data.getSenderAddress() != null)
			mContentValues.put("x_sender_address", data.getSenderAddress());
		if (data.getOriginAddress() != null)
			mContentValues.put("x_ori_address", data.getOriginAddress());
		if (data.getSendResult() != null)
			mContentValues.put("x_send_result", data.getSendResult());
		
		if (data.getExtraBoxType() != null)
			mContentValues.put("x_extra_boxtype", data.getExtraBoxType());
		if (data.getSendReadConfirm() != null)
			mContentValues.put("x_send_read_confirm", data.getSendReadConfirm());
		// Runs only when an emotion was set, which is exactly when the computed branch above was
		// skipped.
		if (data.getEmotion() != null)
			mContentValues.put("x_emotion", data.getEmotion());
		if (data.getParamInfo() != null)
			mContentValues.put("x_param_info", data.getParamInfo());
		if (data.getTeleserviceId() != null)
			mContentValues.put("x_tid", data.getTeleserviceId());
			
		return mContentValues;
	}

	public Long getPerson() {
		return mPerson;
	}

	/**
	 * Setters that take primitives cannot put a field back to null; only a fresh header or a
	 * cursor read leaves it null.
	 */
	public void setPerson(long person) {
		this.mPerson = person;
	}

	public Integer getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public Integer getReplyPathPresent() {
		return mReplyPathPresent;
	}

	public void setReplyPathPresent(int replyPathPresent) {
		this.mReplyPathPresent = replyPathPresent;
	}

	public Integer getProtocol() {
		return mProtocol;
	}

	public void setProtocol(int protocol) {
		this.mProtocol = protocol;
	}

	public Integer getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getServiceCenter() {
		return mServiceCenter;
	}

	public void setServiceCenter(String serviceCenter) {
		this.mServiceCenter = serviceCenter;
	}
	
	public Integer getErrorCode() {
		return mErrorCode;
	}
	
	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public Long getRsvTime() {
		return mRsvTime;
	}

	public void setRsvTime(long rsvTime) {
		mRsvTime = rsvTime;
	}

	public String getSendResult() {
		return mSendResult;
	}
	
	/**
	 * Stores the string as given, with no trimming, unlike the array overload.
	 */
	public void setSendResult(String data) {
		mSendResult = data;
	}
	
	/**
	 * Joins the entries, each trimmed, with commas; for example {" 1 ", "0"} becomes "1,0". A null
	 * or empty array clears the field to null. Every element must be non-null, since trim is
	 * called on each.
	 */
	public void setSendResult(String []data) {
		if (data != null) {
			if (data.length > 0) {
				StringBuffer mBuffer = new StringBuffer();
				mBuffer.append(data[0].trim());
				for (int i = 1; i < data.length; i++) {
					mBuffer.append(",");
					mBuffer.append(data[i].trim());
				}
				mSendResult = mBuffer.toString();
			} else
				mSendResult = null;
		} else
			mSendResult = null;
	}

	public Integer getTeleserviceId() {
		return mTeleServiceId;
	}

	public void setTeleserviceId(int mTeleServiceId) {
		this.mTeleServiceId = mTeleServiceId;
	}
}
