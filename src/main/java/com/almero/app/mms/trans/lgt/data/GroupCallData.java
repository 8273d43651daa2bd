package com.almero.app.mms.trans.lgt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;
import com.almero.app.mms.util.Log;

/**
 * LG U+ group call information (teleservices 0xC251 and 0xC252). Expected layout: type GS data GS
 * message, where GS is 0x1D and type is a number. A good parse leaves only the readable message as
 * the body, so the stored message shows that text rather than the call data.
 */
public class GroupCallData extends SmsMessageBody {
	private static final String TAG = "GroupCallData";
	private static final String sep1 = "\u001D";

	public GroupCallData(Context context) {
		super(context);
	}

	@Override
	public int parse() {
		if(TextUtils.isEmpty(mBody)) {
			return PARSE_FAIL;
		}
		String[] fields = mBody.split(sep1, 3);
		if(fields.length < 3) {
			return PARSE_FAIL;
		}
		try {
			Integer.parseInt(fields[0].trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "invalid group call type: " + fields[0]);
			return PARSE_FAIL;
		}
		mBody = fields[2];
		return PARSE_SUCCESS;
	}
}
