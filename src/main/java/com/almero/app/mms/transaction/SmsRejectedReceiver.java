package com.almero.app.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.Toast;

/**
 * Receives rejected SMS and device storage broadcasts and shows or cancels the related notifications.
 */
public class SmsRejectedReceiver extends BroadcastReceiver {
    public static final int SMS_REJECTED_NOTIFICATION_ID  = 239;
    public static final int STORAGE_FULL_NOTIFICATION_ID  = 240;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Settings.Secure.getInt(
                   context.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0) == 1
            && android.provider.Telephony.Sms.Intents.SMS_REJECTED_ACTION
            .equals(intent.getAction())) {
            boolean isOutOfMemory = intent.getIntExtra("result", -1) == 
                android.provider.Telephony.Sms.Intents.RESULT_SMS_OUT_OF_MEMORY;
            if (isOutOfMemory) {
                // Show toast and notification when SMS is rejected by Radio because of SMS storage 
                // in SIM card is full.    
                NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
                
                Intent memoryIntent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
                long mFreeMem = MemoryUtil.getMemoryAvailable();
                memoryIntent.putExtra("memory", mFreeMem);
                memoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
                final int msgId;
                final int txtId;
    
                msgId = R.string.sms_full_title;
                txtId = R.string.sms_full_body;
    
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, memoryIntent, PendingIntent.FLAG_IMMUTABLE);
                
                Notification appNotification = new Notification();
                appNotification.icon = R.anim.ani_msg_memory_full_receive;
    
                appNotification.tickerText = context
                .getString(msgId);
                
                appNotification.defaults = Notification.DEFAULT_ALL;    // default sound, vibration & lights
                
                appNotification.setLatestEventInfo( 
                                        context,
                                        context
                                        .getString(msgId),
                                        context
                                        .getString(txtId), pendingIntent);
    
                notificationManager.notify(SMS_REJECTED_NOTIFICATION_ID,
                                           appNotification);
                if (FeatureConfig.isLGVendor()) {
                   Toast.makeText(context, R.string.str_do_not_recv_message_at_low_mem, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Device storage is full
        else if(android.content.Intent.ACTION_DEVICE_STORAGE_FULL.equals(intent.getAction())) { 
                Intent memoryIntent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
                long mFreeMem = MemoryUtil.getMemoryAvailable();
                memoryIntent.putExtra("memory", mFreeMem);
                memoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
                final int msgId;
                final int txtId;

                msgId = R.string.str_msg_low_storage_view_title;
                txtId = R.string.str_msg_low_storage_view_text;
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, memoryIntent, PendingIntent.FLAG_IMMUTABLE);
                
                Notification appNotification = new Notification();
                appNotification.icon = R.anim.ani_msg_memory_full_receive;
                appNotification.tickerText = context.getString(msgId);
                appNotification.flags |= Notification.FLAG_NO_CLEAR;
                
                appNotification.setLatestEventInfo( 
                                        context,
                                        context.getString(msgId),
                                        context.getString(txtId), 
                                        pendingIntent);
                notificationManager.notify(STORAGE_FULL_NOTIFICATION_ID, appNotification);
        }
        // Cancel the sms/mms full notification if the device is no longer full
        else if(android.content.Intent.ACTION_DEVICE_STORAGE_NOT_FULL.equals(intent.
                                                                            getAction())) { 
            NotificationManager notificationManager = (NotificationManager) context
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);                                
            notificationManager.cancel(SMS_REJECTED_NOTIFICATION_ID);
            notificationManager.cancel(STORAGE_FULL_NOTIFICATION_ID);
        }
        // Device storage is OK again: cancel notification 124
        else if(android.content.Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
            NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.
                cancel(124);
        }
    }
}
