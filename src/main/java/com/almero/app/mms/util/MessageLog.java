/*
 * Holds a status code and error message set once in the constructor, read through what() and
 * getErrMsg().
 */
package com.almero.app.mms.util;

public class MessageLog {

	private int mStatus = 0;
	private String mErrMsg = null;
	
	
	public MessageLog(int status ,String errMsg)
	{
		mStatus  = status;
		mErrMsg  = errMsg;
	}
	
	public int what(){
		return mStatus;
	}

	
	public String getErrMsg(){
		return mErrMsg;
	}
}
