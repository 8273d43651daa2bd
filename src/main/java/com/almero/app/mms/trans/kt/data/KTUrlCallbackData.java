package com.almero.app.mms.trans.kt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;

/**
 * KT callback URL message (sub type 5): the text carries the URL as its last word, e.g.
 * "New coupon http://m.kt.com/c". The URL is that word when it starts with http://, https:// or
 * www.; the message is the text before it. Without one the parse fails and the whole body is the
 * message.
 */
public class KTUrlCallbackData extends SmsMessageBody {
	private String mMessage = null;
	private String mUrl = null;

	public KTUrlCallbackData(Context context) {
		super(context);
	}

	@Override
	public int parse() {
		mMessage = mBody;
		mUrl = null;
		if(TextUtils.isEmpty(mBody)) {
			return PARSE_FAIL;
		}
		String text = mBody.trim();
		int nPos = text.length() - 1;
		while(nPos >= 0 && !Character.isWhitespace(text.charAt(nPos))) {
			nPos--;
		}
		String last = text.substring(nPos + 1);
		String lower = last.toLowerCase();
		if(!lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("www.")) {
			return PARSE_FAIL;
		}
		mUrl = last;
		mMessage = (nPos >= 0) ? text.substring(0, nPos).trim() : "";
		return PARSE_SUCCESS;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}
}
