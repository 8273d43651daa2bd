package com.almero.app.mms.trans.kt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;

/**
 * KT callback URL message (sub type 5), laid out as the SKT one: the URL, a vertical tab, the
 * message. Without the tab the parse fails and the whole body is the message.
 */
public class KTUrlCallbackData extends SmsMessageBody {
	private static final char SEP_URL = '\u000B';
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
		int nPos = mBody.indexOf(SEP_URL);
		if(nPos < 0) {
			return PARSE_FAIL;
		}
		mUrl = mBody.substring(0, nPos);
		mMessage = mBody.substring(nPos + 1);
		return PARSE_SUCCESS;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}
}
