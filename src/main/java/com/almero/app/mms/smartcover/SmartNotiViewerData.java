/*
 * Parcelable holder for one message shown on the cover: id, date, address, name, subject, body,
 * type and an image flag. writeToParcel and CREATOR must keep the same field order: two longs,
 * five strings, one int. A null id, date or flag is written as 0 and so reads back as 0, not null,
 * while null strings stay null.
 */
package com.almero.app.mms.smartcover;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SmartNotiViewerData implements Parcelable{

	/**
	 * Boxed so that it can be null until set; a parcel round trip turns null into 0.
	 */
	private Long	mId;
	
	private Long 	mDate;
	
	private String  mAddress;
	
	private String  mName;
	
	private String  mSubject;
	
	private String  mBody;
	
	private String  mMsgType;
	
	/**
	 * 1 means the message has its own image, 0 means it does not, and null means it was never set.
	 */
	private Integer mHasImage;
	
	public static final android.os.Parcelable.Creator<SmartNotiViewerData> CREATOR = 

		new Parcelable.Creator<SmartNotiViewerData>() {
 
			// Each read must match the type and position written by writeToParcel, or later fields
			// shift.
			public SmartNotiViewerData createFromParcel(Parcel source) {
				
				SmartNotiViewerData mViewerData = new SmartNotiViewerData();
				
				mViewerData.mId         = source.readLong();
				mViewerData.mDate       = source.readLong();				
				mViewerData.mAddress    = source.readString();
				mViewerData.mName       = source.readString();
				mViewerData.mSubject    = source.readString();				
				mViewerData.mBody       = source.readString();
				mViewerData.mMsgType    = source.readString();
				mViewerData.mHasImage   = source.readInt();
				
				return mViewerData;
			}
	 
			public SmartNotiViewerData[] newArray(int size) {
				return new SmartNotiViewerData[size];
			}
	};
	 
	public SmartNotiViewerData() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Null boxed numbers are written as 0, since writeLong and writeInt take primitives and
	 * unboxing null would throw.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		
		if(mId != null) 	   parcel.writeLong(mId);
		else				   parcel.writeLong(0);
		
		if(mDate != null) 	   parcel.writeLong(mDate);
		else                   parcel.writeLong(0);
		
		if(mAddress != null)   parcel.writeString(mAddress);
		else                   parcel.writeString(null);
		
		if(mName != null)      parcel.writeString(mName);
		else                   parcel.writeString(null);
		
		if(mSubject != null)   parcel.writeString(mSubject);
		else                   parcel.writeString(null);
		
		if(mBody != null)      parcel.writeString(mBody);
		else                   parcel.writeString(null);
		
		if(mMsgType != null)   parcel.writeString(mMsgType);
		else                   parcel.writeString(null);
		
		if(mHasImage != null)  parcel.writeInt(mHasImage);
		else                   parcel.writeInt(0);
	}

	public Long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public Long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		this.mDate = date;
	}

	public String getAddress() {
		return this.mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSubject() {
		return this.mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public String getMsgType() {
		return this.mMsgType;
	}

	public void setMsgType(String msgType) {
		this.mMsgType = msgType;
	}

	public boolean hasImage() {
		// True only for a stored 1; null or any other value gives false.
		return mHasImage != null && 1 == mHasImage.intValue() ? true : false;
	}

	public void setHasImage(boolean hasImage) {
		if(hasImage) {
			mHasImage = Integer.valueOf(1);
		}
		else {
			mHasImage = Integer.valueOf(0);
		}
	}
	
	/**
	 * Logs every field at error level under one tag.
	 */
	public void print() {
		
		Log.e("SmartNotiViewerData", "mId : " + mId); 	
		Log.e("SmartNotiViewerData", "mDate : " + mDate); 
		Log.e("SmartNotiViewerData", "mAddress : " + mAddress); 
		Log.e("SmartNotiViewerData", "mName : " + mName); 
		Log.e("SmartNotiViewerData", "mSubject : " + mSubject); 
		Log.e("SmartNotiViewerData", "mBody : " + mBody); 
		Log.e("SmartNotiViewerData", "mMsgType : " + mMsgType);
		Log.e("SmartNotiViewerData", "mHasImage : " + mHasImage);				
	}
}
