/*
 * On the notification-update broadcast, refreshes the secret and regular new-message indicators
 * without blocking, calling setCheckNotification before the regular refresh; other actions are
 * ignored.
 */
package com.almero.app.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageDBReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent.getAction().equals("com.almero.app.mms.MESSAGE_NOTIFICATION_UPDATE_ACTION")){
			SecretNotification.nonBlockingUpdateNewMessageIndicator(context, false);
			MessagingNotification.setCheckNotification();
			
			MessagingNotification.nonBlockingUpdateNewMessageIndicator(context.getApplicationContext(), false, false);
		}
	}
}
