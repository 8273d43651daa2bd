package com.almero.app.mms.trans.lgt.data;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.trans.data.SmsMessageBody;
import com.almero.app.mms.util.Log;

/**
 * Expected layout: message GS appId GS cmd GS payload 0x03, where GS is 0x1D. Any failure returns
 * -1 and may leave some fields set.
 */
public class SharedMessageData extends SmsMessageBody {
	private static final String TAG = "SharedMessageData";
    private static final byte sep1 = 0x1D, sep2 = 0x03;
    public static final int CMD_SHARED = 0;
    public static final int CMD_AUTO_UPLOAD = 1;
	
    
	private Integer 	mCmd = null;
	private String 		mAppId = null;
	private String 		mPayload = null;
	private String 		mSharedMessage = null;	
	
	public SharedMessageData(Context context) {
		super(context);
	}	

	@Override
	public int parse() {
		int result = -1;
		if(!TextUtils.isEmpty(mBody)) {
			int nPrev = 0, nPos = -1;

			// 첫번째 29(Group seperator)이전에는 message가 존재하는데 없어도 된다.
			// 있다면 saving 한다.
			nPos = mBody.indexOf(sep1, nPrev);
			// With no 0x1D at all, the search below starts again from 0 and finds nothing, so a
			// body holding only a message fails.
			if ( nPos >= 0 ) {
				mSharedMessage = mBody.substring(0, nPos);
			} else {
				mSharedMessage = "";
			}

			// application ID
			nPrev = nPos + 1;
			nPos = mBody.indexOf(sep1, nPrev);
			if ( nPos > 0 ) {
				mAppId = mBody.substring(nPrev, nPos);
				// The app id must be 1 to 8 chars, or parsing fails.
				if ( !TextUtils.isEmpty(mAppId) && mAppId.length() <= 8) {
					nPrev = nPos + 1;

					// command 0:공유 메시지 , 1:자동업로드  -- 필수
					nPos = mBody.indexOf(sep1, nPrev);
					if ( nPos > 0 ) {		// 혹 command는 없을 경우도 있을까?
						String cmd = mBody.substring(nPrev, nPos);
						if(!TextUtils.isEmpty(cmd)) {
							try {
								// A command that is not a number fails the whole parse. The values
								// are not checked against CMD_SHARED or CMD_AUTO_UPLOAD.
								mCmd = Integer.parseInt(cmd);								
							} catch (NumberFormatException e) {
								Log.e(TAG, e.getMessage());
								return result;
							}
							
							
							nPrev = nPos + 1;
							// The payload runs from after the command's separator up to the first
							// 0x03. Without a 0x03 the payload is empty but the parse still
							// succeeds.
							nPos = mBody.indexOf(sep2, nPos);

							if ( nPos > 0 ) {
								mPayload = mBody.substring(nPrev, nPos);
							}
							else {
								mPayload = "";
							}
							result = 0;
						}
					}
				}
			}

		}
		return result;
	}
	
	public String getSharedMessage() {
		return mSharedMessage;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public Integer getCmd() {
		return mCmd;
	}
	
	public String getPayload() {
		return mPayload;
	}
}
