/*
 * Holds the box type, reserve time, snippet and recipient ids read from one cursor row, on top of
 * what CommonDataHeader reads. Each value is boxed and stays null when the cursor lacks its
 * column, so callers can tell an absent column from a real zero or empty value. The class has no
 * setters, so values only come from the cursor.
 */
package com.almero.app.mms.data.header;

import android.database.Cursor;

public class MmsSmsDataHeader extends CommonDataHeader {
	private Integer mBoxType;
	private Long mRsvTime;
	private String mSnippet;
	private String mRecipientIds;
	
	public MmsSmsDataHeader() {
		init();
	}
	
	public MmsSmsDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}
	
	private void init() {
		mBoxType = null;
		mRsvTime = null;
		mSnippet = null;
		mRecipientIds = null;
	}
	
	/**
	 * A null cursor falls back to the all-null state. Otherwise each column is looked up by name,
	 * and a negative index, meaning the projection lacks it, leaves the field null.
	 */
	private void init(Cursor cursor) {
		int mColumnIndex;
		if (cursor == null)
			init();
		else {
			mColumnIndex = cursor.getColumnIndex("msg_box");
			if (mColumnIndex < 0)
				mBoxType = null;
			else
				mBoxType = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_reserve_time");
			if (mColumnIndex < 0)
				mRsvTime = null;
			else
				mRsvTime = cursor.getLong(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("snippet");
			if (mColumnIndex < 0)
				mSnippet = null;
			else
				mSnippet = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("recipient_ids");
			if (mColumnIndex < 0)
				mRecipientIds = null;
			else
				mRecipientIds = cursor.getString(mColumnIndex);
		}
	}

	/**
	 * Replaces the superclass box type with the value read from the msg_box column.
	 */
	@Override
	public Integer getBoxType() {
		return mBoxType;
	}

	public Long getRsvTime() {
		return mRsvTime;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getRecipientIds() {
		return mRecipientIds;
	}
}
