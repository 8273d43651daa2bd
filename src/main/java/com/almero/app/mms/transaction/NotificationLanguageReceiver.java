/*
 * Refreshes the new-message indicators for regular and CBS messages when the device locale
 * changes. It also turns the app's two notification actions into launches of the matching alert
 * popup activity. The received intent is reused and redirected to the popup class, so its extras
 * reach the popup, which opens with a scale-in, fast-fade-out animation.
 */
package com.almero.app.mms.transaction;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.mms.R;

public class NotificationLanguageReceiver extends BroadcastReceiver {
	
	public static final String ACTION_NOTIFICATION = "com.almero.app.mms.action.NOTIFICATION";
	public static final String ACTION_CBS_NOTIFICATION = "com.almero.app.mms.action.CBS_NOTIFICATION";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Intents without an action are ignored.
		if (action != null) {
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				
				MessagingNotification.nonBlockingUpdateNewMessageIndicator(context,
						false, false);
				
				CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(context, false);
			}
			else if (action.equals(NotificationLanguageReceiver.ACTION_NOTIFICATION)) {
				// setFlags replaces any flags set by the sender; NEW_TASK is required to start an
				// activity from a receiver context, and CLEAR_TOP with SINGLE_TOP reuses a popup
				// already on top.
				intent.setClass(context, MessageNotificationAlertPopup.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ActivityOptions options = ActivityOptions.makeCustomAnimation(context, 
						R.anim.message_scale_enter, R.anim.fast_fade_out);
				
				Bundle b = options.toBundle();

				context.startActivity(intent, b);
			} else if (action.equals(NotificationLanguageReceiver.ACTION_CBS_NOTIFICATION)) {
				// Same launch as above, but for the CBS popup.
				intent.setClass(context, CBSMessageNotificationAlertPopup.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ActivityOptions options = ActivityOptions.makeCustomAnimation(context, 
						R.anim.message_scale_enter, R.anim.fast_fade_out);
				
				Bundle b = options.toBundle();

				context.startActivity(intent, b);
			}
			
		}

	}

}
