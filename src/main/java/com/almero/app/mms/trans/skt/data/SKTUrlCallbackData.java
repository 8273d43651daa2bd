package com.almero.app.mms.trans.skt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;
import com.almero.app.mms.util.Log;

public class SKTUrlCallbackData extends SmsMessageBody {
	private static final String TAG = "SKTUrlCallbackData";
	private String mMessage = null;
	private String mUrl = null;
	
	public SKTUrlCallbackData(Context context) { 
		super(context);
	}


	@Override
	public int parse() {
		int result = 0;
		if(!TextUtils.isEmpty(mBody)) {		
			try {
				String strFormat[] = mBody.split("\u000B", 2);
				mUrl = strFormat[0];
				mMessage = strFormat[1];
			} catch (Exception e) {
				if ( e!= null ) Log.e(TAG, e.getMessage());
				result = -1;
			}
		} else {
			result = -1;
		}
		return result;
	}


	public String getMessage() {
		return mMessage;
	}


	public String getUrl() {
		return mUrl;
	}
}
