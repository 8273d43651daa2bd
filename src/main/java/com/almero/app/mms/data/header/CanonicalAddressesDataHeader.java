/*
 * Maps one row of a canonical-addresses cursor to address, name and tag fields, on top of the id
 * and count that DataHeader reads. Only name and tag can be changed, and only those two are turned
 * back into ContentValues for writing.
 */
package com.almero.app.mms.data.header;

import android.content.ContentValues;
import android.database.Cursor;

public class CanonicalAddressesDataHeader extends DataHeader{
	
	public CanonicalAddressesDataHeader() {
		init();
	}
	
	public CanonicalAddressesDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}
	
	private void init() {
		mAddress = null;
		mName = null;
		mTag = null;
	}
	
	/**
	 * Reads from the cursor's current row. A null cursor behaves like the no-argument constructor,
	 * and a column the cursor lacks leaves its field null.
	 */
	private void init(Cursor cursor) {
		if(cursor == null) {
			init();
		} else {
			int mColumnIndex;
			
			mColumnIndex = cursor.getColumnIndex("address");
			if(mColumnIndex < 0)
			{	mAddress = null;	}
			else
			{	mAddress = cursor.getString(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_name");
			if(mColumnIndex < 0)
			{	mName = null;	}
			else
			{	mName = cursor.getString(mColumnIndex);	}
			
			mColumnIndex = cursor.getColumnIndex("x_tag");
			if(mColumnIndex < 0)
			{	mTag = null;	}
			else
			{	mTag = cursor.getInt(mColumnIndex);	}
		}
	}
	
	/**
	 * Puts only x_name and x_tag, and only when non-null. The address, _id and _count never appear
	 * in the values. A null data argument throws NullPointerException at getName.
	 */
	public static ContentValues makeContentValue(CanonicalAddressesDataHeader data) {
		ContentValues values = new ContentValues();
		
		if(data.getName() != null)
			values.put("x_name", data.getName());
		if(data.getTag() != null)
			values.put("x_tag", data.getTag());
		
		return values;
	}
	
	// Address
	private String mAddress;
	
	public String getAddress() {
		return mAddress;
	}
	
	// Name
	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}
	
	// Tag
	private Integer mTag;

	public Integer getTag() {
		return mTag;
	}
	
	public void setTag(Integer value) {
		mTag = value;
	}
}
