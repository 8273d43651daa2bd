package com.almero.app.mms.trans.lgt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;
import com.almero.app.mms.util.Log;

/**
 * LG U+ dual number notice. Expected layout: status GS CTN GS message, where GS is 0x1D, status is
 * LguConstants.JOIN_DUAL_NUMBER (1) or DISJOIN_DUAL_NUMBER (0) and CTN the second line's number.
 * On failure the status is -1 and the whole body counts as the message.
 */
public class DualNumberData extends SmsMessageBody {
	private static final String TAG = "DualNumberData";
	private static final String sep1 = "\u001D";

	private int mMemberStatus = -1;
	private String mCTNNumber = null;
	private String mMessage = null;

	public DualNumberData(Context context) {
		super(context);
	}

	@Override
	public int parse() {
		mMemberStatus = -1;
		mCTNNumber = null;
		mMessage = mBody;
		if(TextUtils.isEmpty(mBody)) {
			return PARSE_FAIL;
		}

		String[] fields = mBody.split(sep1, 3);
		if(fields.length < 2) {
			return PARSE_FAIL;
		}
		int status;
		try {
			status = Integer.parseInt(fields[0].trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "invalid member status: " + fields[0]);
			return PARSE_FAIL;
		}
		if(status != LguConstants.JOIN_DUAL_NUMBER && status != LguConstants.DISJOIN_DUAL_NUMBER) {
			return PARSE_FAIL;
		}

		// The number is kept as digits only, so "010-1234-5678" gives "01012345678".
		StringBuilder ctn = new StringBuilder();
		for(char c : fields[1].toCharArray()) {
			if(c >= '0' && c <= '9') ctn.append(c);
		}
		mMemberStatus = status;
		mCTNNumber = ctn.toString();
		mMessage = (fields.length > 2) ? fields[2].trim() : "";
		return PARSE_SUCCESS;
	}

	public int getMemberStatus() {
		return mMemberStatus;
	}

	public String getCTNNumber() {
		return mCTNNumber;
	}

	public String getMessage() {
		return mMessage;
	}
}
