/*
 * Holds an SMS body string and its raw user-data bytes together with a Context.
 */
package com.almero.app.mms.trans.data;

import android.content.Context;

public class SmsMessageBody implements ParserInterface {
    
    protected Context mContext;
    protected String mBody;
    protected byte[] mUserData;
    
    public SmsMessageBody(Context context) {
	mContext = context;
	// The body starts null and the user data stays null until the setters are called.
	mBody = null;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public byte[] getUserData() {
        return mUserData;
    }

    public void setUserData(byte[] userData) {
        this.mUserData = userData;
    }

    @Override
    public int parse() {
	// No parsing is done here, so this always reports success.
	return PARSE_SUCCESS;
    }
    
}
