package com.almero.app.mms.util;

import android.app.NotificationManager;
import android.content.Context;

import com.almero.app.mms.MmsApp;

/**
 * Whether the phone lets this app alert: the system's notification block for the app, and the
 * secret mode's rule that a secret app's notifications show no message.
 */
public class AlertBlockManager {

    private AlertBlockManager() {
    }

    /**
     * The user blocked this app's notifications in the system settings.
     */
    public static boolean isMmsAlertBlocked() {
        Context context = MmsApp.getApplication();
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && !nm.areNotificationsEnabled();
    }

    /**
     * False when this app is registered as a secret app and the secret settings block the
     * notifications of secret apps; true otherwise.
     */
    public static boolean isSecretAppDisplayMsgAllowed() {
        if (!SecretManager.isSecretVersion()) {
            return true;
        }
        Context context = MmsApp.getApplication();
        return !(SecretManager.isSecretApp(context) && SecretManager.isSecretAppsBlockNoti(context));
    }
}
