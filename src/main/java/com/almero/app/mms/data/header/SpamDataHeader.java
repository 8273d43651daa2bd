/*
 * Adds a spam key and a spam check type to the fields DataHeader reads, filled from a cursor row
 * or by setters, and turns them back into ContentValues. The check type is a primitive int, with 0
 * standing for unset instead of null.
 */
package com.almero.app.mms.data.header;

import android.content.ContentValues;
import android.database.Cursor;

public class SpamDataHeader extends DataHeader {
	private String mSpamKey;
	private int mSpamCheckType;
	
	public SpamDataHeader() {
		init();
	}
	
	public SpamDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}
	
	private void init() {
		mSpamKey = null;
		mSpamCheckType = 0;
	}
	
	private void init(Cursor cursor) {
		int mColumnIndex;
		if (cursor == null)
			init();
		else {
			mColumnIndex = cursor.getColumnIndex("spam_key");
			if (mColumnIndex < 0)
				mSpamKey = null;
			else
				mSpamKey = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("spam_check_type");
			if (mColumnIndex < 0)
				mSpamCheckType = 0;
			else
				mSpamCheckType = cursor.getInt(mColumnIndex);
		}
	}
	
	public static ContentValues makeContentValue(SpamDataHeader data) {
		ContentValues mContentValues = new ContentValues();
		if (data.getSpamKey() != null)
			mContentValues.put("spam_key", data.getSpamKey());
		// Only positive check types are written, so 0 and any negative value are left out of the
		// result.
		if (data.getSpamCheckType() > 0)
			mContentValues.put("spam_check_type", data.getSpamCheckType());
		return mContentValues;
	}
	
	public String getSpamKey() {
		return mSpamKey;
	}
	public void setSpamKey(String spamKey) {
		this.mSpamKey = spamKey;
	}
	public int getSpamCheckType() {
		return mSpamCheckType;
	}
	public void setSpamCheckType(int type) {
		mSpamCheckType = type;
	}
}
