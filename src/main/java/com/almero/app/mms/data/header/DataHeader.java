/*
 * Reads the _id and _count columns shared by every header subclass, leaving either one null when
 * the cursor is null or the column is absent.
 */
package com.almero.app.mms.data.header;

import android.database.Cursor;

public class DataHeader {
	public DataHeader() {
		init();
	}
	
	public DataHeader(Cursor cursor) {
		init(cursor);
	}
	
	private void init() {
		mId = null;
		mCount = null;
	}
	
	/**
	 * This method is private, so subclass constructors run their own init after this one rather
	 * than replacing it.
	 */
	private void init(Cursor cursor) {
		if(cursor == null) {
			init();
		} else {
			int mColumnIndex;
			
			mColumnIndex = cursor.getColumnIndex("_id");
			if(mColumnIndex < 0)
			{	mId = null;	}
			else
			{	mId = cursor.getLong(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("_count");
			if(mColumnIndex < 0)
			{	mCount = null;	}
			else
			{	mCount = cursor.getInt(mColumnIndex);	}	
		}
	}
	
	// Id
	protected Long mId;
	
	public Long getId() {
		return mId;
	}
	
	// Count
	protected Integer mCount;
	
	public Integer getCount() {
		return mCount;
	}
}
