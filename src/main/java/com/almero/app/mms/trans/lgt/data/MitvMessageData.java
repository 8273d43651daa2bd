package com.almero.app.mms.trans.lgt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;

import java.nio.CharBuffer;

/**
 * Splits mBody at the first 0x1D. Text before it becomes the message and text after it becomes the
 * URL.
 */
public class MitvMessageData extends SmsMessageBody {
	
	private static final byte sep1  = 0x1D;
	private String mMessage = null;
	private String mUrl = null;
	
	public MitvMessageData(Context context) {
		super(context);
	}
	
	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public int parse() {
		int result = -1;
		if(!TextUtils.isEmpty(mBody)) {
			CharBuffer buff = CharBuffer.wrap(mBody);
			StringBuffer msg = new StringBuffer();
			StringBuffer url = new StringBuffer();
			boolean bSeperatorFound = false;
			int index = 0;
			while(index < buff.length() ) {
				char c = buff.get(index);
				// control characters up to 0x13 are skipped
				if( c > 0x13) {
					if ( c == sep1) {
						bSeperatorFound = true;
					}
					else {
						if( !bSeperatorFound ) {
							msg.append(c);
						}
						else {
							url.append(c);
						}
					}
				}
				index++;
			}
			mMessage = msg.toString();
			mUrl = url.toString();
			// An empty or null body returns -1 and leaves mMessage and mUrl null.
			result = 0;
		}
		return result;
	}
}
