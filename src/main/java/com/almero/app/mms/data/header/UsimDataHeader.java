package com.almero.app.mms.data.header;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Header for one SMS stored on the USIM (the rows of TelephonyExtend.Icc). A column missing from the
 * cursor leaves its field null. _id is the phone copy's id when a header is built to copy a phone
 * message to the USIM; the USIM row itself is addressed by index_on_icc.
 */
public class UsimDataHeader extends DataHeader {

	public UsimDataHeader() {
		init();
	}

	public UsimDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}

	private void init() {
		mIndexOnIcc = null;
		mAddress = null;
		mOrigAddress = null;
		mBody = null;
		mDate = null;
		mStatus = null;
		mTransportType = null;
	}

	private void init(Cursor cursor) {
		if(cursor == null) {
			init();
		} else {
			int mColumnIndex;

			mColumnIndex = cursor.getColumnIndex("index_on_icc");
			if(mColumnIndex < 0)
			{	mIndexOnIcc = null;	}
			else
			{	mIndexOnIcc = cursor.getLong(mColumnIndex);	}

			mColumnIndex = cursor.getColumnIndex("address");
			if(mColumnIndex < 0)
			{	mAddress = null;	}
			else
			{	mAddress = cursor.getString(mColumnIndex);	}

			mColumnIndex = cursor.getColumnIndex("x_ori_address");
			if(mColumnIndex < 0)
			{	mOrigAddress = null;	}
			else
			{	mOrigAddress = cursor.getString(mColumnIndex);	}

			mColumnIndex = cursor.getColumnIndex("body");
			if(mColumnIndex < 0)
			{	mBody = null;	}
			else
			{	mBody = cursor.getString(mColumnIndex);	}

			mColumnIndex = cursor.getColumnIndex("date");
			if(mColumnIndex < 0)
			{	mDate = null;	}
			else
			{	mDate = cursor.getLong(mColumnIndex);	}

			mColumnIndex = cursor.getColumnIndex("status");
			if(mColumnIndex < 0)
			{	mStatus = null;	}
			else
			{	mStatus = cursor.getInt(mColumnIndex);	}

			mColumnIndex = cursor.getColumnIndex("transport_type");
			if(mColumnIndex < 0)
			{	mTransportType = null;	}
			else
			{	mTransportType = cursor.getString(mColumnIndex);	}
		}
	}

	/**
	 * Values for an insert into, or an update of, the USIM store from the non-null fields only, so
	 * a header with only a status changes only the status. The id is not written: it names the
	 * phone copy, not the USIM row. data must not be null.
	 */
	public static ContentValues makeContentValue(UsimDataHeader data) {
		ContentValues values = new ContentValues();

		if(data.getAddress() != null)
			values.put("address", data.getAddress());
		if(data.getOrigAddress() != null)
			values.put("x_ori_address", data.getOrigAddress());
		if(data.getBody() != null)
			values.put("body", data.getBody());
		if(data.getDate() != null)
			values.put("date", data.getDate());
		if(data.getStatus() != null)
			values.put("status", data.getStatus());

		return values;
	}

	public void setId(long value) {
		mId = value;
	}

	// Index on ICC
	private Long mIndexOnIcc;

	public Long getIndexOnIcc() {
		return mIndexOnIcc;
	}

	// Address
	private String mAddress;

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String value) {
		mAddress = value;
	}

	// Originating address
	private String mOrigAddress;

	public String getOrigAddress() {
		return mOrigAddress;
	}

	public void setOrigAddress(String value) {
		mOrigAddress = value;
	}

	// Body
	private String mBody;

	public String getBody() {
		return mBody;
	}

	public void setBody(String value) {
		mBody = value;
	}

	// Date
	private Long mDate;

	public Long getDate() {
		return mDate;
	}

	public void setDate(long value) {
		mDate = value;
	}

	// Status (one of UsimManager's SIM_SMS_TYPE_* codes)
	private Integer mStatus;

	public Integer getStatus() {
		return mStatus;
	}

	public void setStatus(int value) {
		mStatus = value;
	}

	// Transport type
	private String mTransportType;

	public String getTransportType() {
		return mTransportType;
	}
}
