/*
 * Broadcast receiver that turns the notification-on-receive setting off or on for two actions,
 * after initialising SettingEnvPersister with the receiving context. It refreshes the new-message
 * indicator unless the "pref_ota_status" flag is true, then broadcasts REPORT_OK.
 */
package com.almero.app.mms.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.MessagingNotification;

public class RCSBroadcastReceiver extends BroadcastReceiver{

	public static String RCS_NOTI_OFF = "rcs.dl.interface.Message.NOTI_OFF";
	public static String RCS_NOTI_ON = "rcs.dl.interface.Message.NOTI_ON";
	public static String MESSAGE_REPORT_OK = "rcs.dl.interface.Message.REPORT_OK";

	@Override
	public void onReceive(Context context, Intent intent) {
		SettingEnvPersister.initPrefs(context);
		// Any other action changes no setting, but the indicator refresh and the REPORT_OK
		// broadcast below still happen.
		if(intent.getAction().equals(RCS_NOTI_OFF)){
			SettingEnvPersister.setNotificationInRcv(false);
		}else if(intent.getAction().equals(RCS_NOTI_ON)){
			SettingEnvPersister.setNotificationInRcv(true);
		}
		// A missing flag reads as false, so the indicator is refreshed by default.
		SharedPreferences otaPrefs = context.getSharedPreferences("pref_ota_status", Context.MODE_PRIVATE);
		if (otaPrefs.getBoolean("pref_ota_status", false) == false){
			MessagingNotification.nonBlockingUpdateNewMessageIndicator(context, false, false);
		}
		// Sent for every intent received, whatever its action.
		Intent rcs = new Intent();
		rcs.setAction(MESSAGE_REPORT_OK);
		context.sendBroadcast(rcs);
	}

}
