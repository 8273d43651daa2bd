/*
 * Handles SMS broadcasts through SmsReceiver's shared path, passing true as the privilege flag.
 */
package com.almero.app.mms.transaction;

import android.content.Context;
import android.content.Intent;

public class PrivilegedSmsReceiver extends SmsReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onReceiveWithPrivilege(context, intent, true);
	}
}
