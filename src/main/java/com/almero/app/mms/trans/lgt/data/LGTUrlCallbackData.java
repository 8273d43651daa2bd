package com.almero.app.mms.trans.lgt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;

/**
 * LG U+ push with a callback URL (sub types 305 to 310). Expected layout: message GS url, split at
 * the last GS (0x1D). Without a GS, or with an empty URL, the parse fails and the whole body is the
 * message.
 */
public class LGTUrlCallbackData extends SmsMessageBody {
	private static final char sep1 = 0x1D;
	private String mMessage = null;
	private String mUrl = null;

	public LGTUrlCallbackData(Context context) {
		super(context);
	}

	@Override
	public int parse() {
		mMessage = mBody;
		mUrl = null;
		if(TextUtils.isEmpty(mBody)) {
			return PARSE_FAIL;
		}
		int nPos = mBody.lastIndexOf(sep1);
		if(nPos < 0) {
			return PARSE_FAIL;
		}
		String url = mBody.substring(nPos + 1).trim();
		if(url.length() == 0) {
			return PARSE_FAIL;
		}
		mMessage = mBody.substring(0, nPos);
		mUrl = url;
		return PARSE_SUCCESS;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}
}
