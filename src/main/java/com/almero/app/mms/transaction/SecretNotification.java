package com.almero.app.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Telephony;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.led.LEDUtil;

public class SecretNotification {
    private static final String TAG = "SecretNotification";

    private static final int SECRET_NOTIFICATION_ID = 125;
    private static final String NEW_INCOM_THREAD_SECRET_NEW = "(read = 0)";

    private static final String NEW_SORTORDER = "read ASC, date DESC LIMIT 2";

    private static final int SECRETICON_NUM = 46;
    
    private static int[] secret_icons = {
        R.drawable.stat_notify_mmssms,
        R.drawable.message_secret_01,
        R.drawable.message_secret_02,
        R.drawable.message_secret_03,
        R.drawable.message_secret_04,
        R.drawable.message_secret_05,
        R.drawable.capture_stat_notify_image,
        R.drawable.ef52_firmware_upgrade,
        R.drawable.ef52_msg_ime_03,
        R.drawable.ef52_msg_ime_kor,
        R.drawable.ef56_bell,
        R.drawable.icon_indicator_a,
        R.drawable.indi_calendar,
        R.drawable.indi_skyt_to_do,
        R.drawable.miracast_padpointer_on,
        R.drawable.nfc_card,
        R.drawable.nfc_phone,
        R.drawable.notify_weather_icon_5,
        R.drawable.notify_weather_icon_6,
        R.drawable.notify_weather_icon_7,
        R.drawable.notify_weather_icon_9,
        R.drawable.notify_weather_icon_11,
        R.drawable.notify_weather_icon_12,
        R.drawable.notify_weather_icon_13,
        R.drawable.notify_weather_icon_14,
        R.drawable.stat_market_update_completed,
        R.drawable.stat_notify_alarm,
        R.drawable.stat_notify_error,
        R.drawable.stat_notify_more,
        R.drawable.stat_notify_sync,
        R.drawable.stat_sys_adb,
        R.drawable.stat_sys_data_usb,
        R.drawable.stat_sys_gps_on,
        R.drawable.stat_sys_headphone,
        R.drawable.stat_sys_keyboard_num,
        R.drawable.stat_sys_keyboard_num_1,
        R.drawable.stat_sys_local_on,
        R.drawable.stat_sys_local_stand,
        R.drawable.stat_sys_motion,
        R.drawable.stat_sys_ringer_mutevibrate,
        R.drawable.stat_sys_ringer_silent,
        R.drawable.stat_sys_saving,
        R.drawable.stat_sys_signal_flightmode,
        R.drawable.stat_sys_smartbeam,
        R.drawable.stat_sys_timer,
        R.drawable.sys_canvastalk_drawing,
    };

    static public void nonBlockingUpdateNewMessageIndicator(final Context context, final boolean isNew) {
        new Thread(new Runnable() {
            public void run() {
                blockingUpdateNewMessageIndicator(context, isNew, null);
            }
        }).start();
    }        
    
    static public void blockingUpdateNewMessageIndicator(Context context, boolean isNew, String Address) {
        
        int num_newmsg = 0;
        
        Uri.Builder uriBuilder = Telephony.Threads.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("secret_mode", "only");

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uriBuilder.build(),
                            null, 
                            NEW_INCOM_THREAD_SECRET_NEW, 
                            null, 
                            NEW_SORTORDER);

		try {
            if (cursor != null) {
                num_newmsg = cursor.getCount();
	        }
		} catch(Exception e) {
            Log.e(TAG, e.getMessage());
		} finally {
		    if(cursor != null) 
                cursor.close();
		}

        if(num_newmsg > 0) {
            if(isNew) {
                cancelNotification(context, SECRET_NOTIFICATION_ID);
                updateNotification(context, isNew, Address);
            }
        }
        else {
            cancelNotification(context, SECRET_NOTIFICATION_ID);
        }
    }

    public static void updateNotification(Context context, boolean isNew, String Address) {
    	
        int icon = SecretManager.getSecretNotificationIcon(context);
        icon = (icon >= SECRETICON_NUM - 1 || icon < 0)? 0 : ++icon;
        
        boolean isPopup = (SettingEnvPersister.getNotificationInRcv())? false : true;
        boolean isVibrate = false;
        boolean isSecretLED = SecretManager.isSecretLedNotificationOn(context);
        
        Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(secret_icons[icon])).getBitmap();
        
        PendingIntent pendingIntent;
        
        Intent mIntent = new Intent();
        pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notiBuilder = LEDUtil.getNotificationBuilder(context, isVibrate, isPopup, isSecretLED);
        notiBuilder.setContentTitle(context.getString(R.string.Secret_Noti));
        notiBuilder.setLargeIcon(bitmap);
        notiBuilder.setWhen(System.currentTimeMillis());
        notiBuilder.setContentIntent(pendingIntent);
        if (isSecretLED) {
            notiBuilder.setLights(LEDUtil.getSecretColor(), 720,
                    240);
        }

        Notification.BigTextStyle notiStyle = new Notification.BigTextStyle(notiBuilder);
        Notification notification = notiStyle.build();
        notification.icon = secret_icons[icon];
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.e(TAG, "secret notification is notified");

        notificationManager.notify(SECRET_NOTIFICATION_ID, notification);
        
        if(isNew) {
            Intent intent = new Intent(context, MessagingNotificationAlertService.class);
            intent.setAction("com.almero.app.mms.action.START_ALERT");
            intent.putExtra("first_alert", true);
            if (Address != null)
                intent.putExtra("address", Address);
            context.startService(intent);
        } 
    }
    
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = 
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }
}
