/*
 * Extends ViewerData with a snippet, a sub-message type and a thread id, which are written to the
 * parcel after the parent's fields. A null snippet is written as a null string, while a null type
 * or thread id is written as 0. A reader therefore sees an unset value and 0 as the same, and must
 * read a string, an int and a long in that order.
 */
package com.almero.app.mms.smartcover;

import android.os.Parcel;

import com.almero.app.mms.data.ViewerData;

public class SmartCoverViewerData extends ViewerData {
	private String mSnippet = null;
	private Integer mSubMsgType = null;
	private Long mThreadId = null;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		if(mSnippet != null){
			dest.writeString(mSnippet);
		}else{
			dest.writeString(null);
		}
		
		if(mSubMsgType != null){
			dest.writeInt(mSubMsgType);
		}else{
			dest.writeInt(0);
		}
		if(mThreadId != null){
			dest.writeLong(mThreadId);
		}else{
			dest.writeLong(0);
		}
	}
	
	public String getSnippet(){
		return mSnippet;
	}
	
	public void setSnippet(String snippet){
		mSnippet = snippet;
	}
	
	public Integer getSubMsgType(){
		return mSubMsgType;
	}
	
	public void setSubMsgType(int subMsgType){
		mSubMsgType = subMsgType;
	}
	public Long getThreadId(){
		return mThreadId;
	}
	
	public void setThreadId(long threadId){
		mThreadId = threadId;
	}
}
