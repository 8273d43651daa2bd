package com.almero.app.mms.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.EntryActivity;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.led.LEDUtil;

/**
 * The status bar notification of unread incoming SMS and MMS (KPAS alerts have their own, in
 * CBSMessagingNotification): how many there are and the newest one, opened through
 * EntryActivity. A new message also starts the sound/vibration alert and the repeat alert.
 * Besides it, the notifications of MMS downloads that failed for good and of a download stopped
 * by full memory.
 */
public class MessagingNotification {
    private static final String TAG = "MessagingNotification";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private static final int NOTIFICATION_ID = 123;
    private static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 126;
    private static final int MEMORY_FULL_NOTIFICATION_ID = 127;

    public static final String NOTIFICATION_CHANNEL_ID = "message_notification";

    // DownloadManager state of a download that will not be retried, and its deferred form.
    private static final int STATE_PERMANENT_FAILURE = 135;
    private static final int DEFERRED_MASK = 0x04;
    // x_sub_msg_type of a KPAS alert SMS.
    private static final int SUB_MSG_TYPE_KPAS = 400;
    // x_extra_boxtype of the inbox (101 is the spam box).
    private static final int EXTRA_BOXTYPE_INBOX = 1;

    private static final String NEW_INCOMING_SM_CONSTRAINT =
            "(" + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_INBOX
            + " AND " + Sms.READ + " = 0"
            + " AND (x_extra_boxtype IS NULL OR x_extra_boxtype = " + EXTRA_BOXTYPE_INBOX + ")"
            + " AND (x_sub_msg_type IS NULL OR x_sub_msg_type <> " + SUB_MSG_TYPE_KPAS + "))";

    private static final String NEW_INCOMING_MM_CONSTRAINT =
            "(" + Mms.MESSAGE_BOX + " = " + Mms.MESSAGE_BOX_INBOX
            + " AND " + Mms.READ + " = 0"
            + " AND (" + Mms.MESSAGE_TYPE + " = " + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND
            + " OR " + Mms.MESSAGE_TYPE + " = " + PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF + "))";

    private static final String[] SMS_PROJECTION = new String[] {
        Sms.THREAD_ID, Sms.DATE, Sms.ADDRESS, Sms.BODY
    };
    private static final String[] MMS_PROJECTION = new String[] {
        Mms._ID, Mms.THREAD_ID, Mms.DATE, Mms.SUBJECT, Mms.SUBJECT_CHARSET, Mms.MESSAGE_TYPE
    };

    private static final Object sLock = new Object();

    /**
     * Set when the user has looked at the message lists: the reminders of the messages still
     * unread (repeat alert, missed-message light) stop until the next new message.
     */
    private static volatile boolean sChecked = false;
    // The repeat alert has been stopped for the current check.
    private static boolean sRepeatStopped = false;

    private MessagingNotification() {
    }

    /**
     * The newest unread message and how many there are.
     */
    private static final class NewMessages {
        int count;
        long threadId = -1;
        boolean singleThread = true;
        boolean hasNewest = false;
        long date;
        String address;
        String body;

        void add(long msgThreadId, long msgDate, String msgAddress, String msgBody) {
            if (threadId == -1) {
                threadId = msgThreadId;
            } else if (threadId != msgThreadId) {
                singleThread = false;
            }
            if (!hasNewest || msgDate > date) {
                hasNewest = true;
                date = msgDate;
                address = msgAddress;
                body = msgBody;
            }
        }
    }

    public static void setCheckNotification() {
        sChecked = true;
    }

    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final boolean isNew, final boolean isRefresh) {
        nonBlockingUpdateNewMessageIndicator(context, isNew, isRefresh, false);
    }

    /**
     * updateAlert re-arms (or stops) the repeat alert after its setting or the notification
     * setting changed.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final boolean isNew, final boolean isRefresh, final boolean updateAlert) {
        new Thread(new Runnable() {
            public void run() {
                updateNewMessageIndicator(context, isNew, isRefresh, updateAlert);
            }
        }).start();
    }

    /**
     * Counts the unread messages and posts, updates or cancels the notification. isNew: a message
     * has just arrived, so the ticker shows and the alert sounds. isRefresh: the notification is
     * posted anew (as after boot), forgetting that the user had looked.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew,
            boolean isRefresh) {
        updateNewMessageIndicator(context, isNew, isRefresh, false);
    }

    private static void updateNewMessageIndicator(Context context, boolean isNew,
            boolean isRefresh, boolean updateAlert) {
        synchronized (sLock) {
            NewMessages messages = new NewMessages();
            addUnreadSms(context, messages);
            addUnreadMms(context, messages);

            if (DEBUG) {
                Log.d(TAG, "unread: " + messages.count + " isNew=" + isNew
                        + " isRefresh=" + isRefresh + " updateAlert=" + updateAlert);
            }

            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (messages.count == 0) {
                nm.cancel(NOTIFICATION_ID);
                sChecked = false;
                // Only a repeat alert that may be armed needs stopping.
                if (updateAlert || SettingEnvPersister.getAlertRepetition()) {
                    sendRepeatAlert(context, false);
                }
                return;
            }

            if (isNew || isRefresh) {
                sChecked = false;
            }
            if (!sChecked) {
                sRepeatStopped = false;
            }
            if (isRefresh) {
                nm.cancel(NOTIFICATION_ID);
            }
            boolean checked = sChecked;

            postNewMessageNotification(context, nm, messages, isNew, checked);

            if (isNew) {
                Intent alertIntent = new Intent(context, MessagingNotificationAlertService.class);
                alertIntent.setAction(MessagingNotificationAlertService.INTENT_ACTION_START_ALERT);
                alertIntent.putExtra(MessagingNotificationAlertService.INTENT_FIRST_ALERT, true);
                alertIntent.putExtra(MessagingNotificationAlertService.INTENT_ADDRESS,
                        messages.address);
                context.startService(alertIntent);
            } else if (checked) {
                if (!sRepeatStopped) {
                    sendRepeatAlert(context, false);
                    sRepeatStopped = true;
                }
            } else if (updateAlert) {
                sendRepeatAlert(context, SettingEnvPersister.getNotificationInRcv()
                        && SettingEnvPersister.getAlertRepetition());
            }
        }
    }

    private static void addUnreadSms(Context context, NewMessages messages) {
        Cursor cursor = query(context, Sms.CONTENT_URI, SMS_PROJECTION,
                NEW_INCOMING_SM_CONSTRAINT, Sms.DATE + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                messages.count++;
                messages.add(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                        cursor.getString(3));
            }
        } finally {
            cursor.close();
        }
    }

    private static void addUnreadMms(Context context, NewMessages messages) {
        Cursor cursor = query(context, Mms.CONTENT_URI, MMS_PROJECTION,
                NEW_INCOMING_MM_CONSTRAINT, Mms.DATE + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            boolean newest = true;
            while (cursor.moveToNext()) {
                messages.count++;
                long msgId = cursor.getLong(0);
                long threadId = cursor.getLong(1);
                // MMS dates are in seconds.
                long date = cursor.getLong(2) * 1000L;
                if (newest || date > messages.date) {
                    Uri msgUri = ContentUris.withAppendedId(Mms.CONTENT_URI, msgId);
                    messages.add(threadId, date, AddressUtils.getFrom(context, msgUri),
                            getMmsText(context, msgId, cursor.getString(3), cursor.getInt(4),
                                    cursor.getInt(5)));
                    newest = false;
                } else {
                    messages.add(threadId, date, null, null);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The subject, else the first text part, else (for a message not downloaded yet) the
     * download prompt.
     */
    private static String getMmsText(Context context, long msgId, String subject,
            int subjectCharset, int messageType) {
        if (!TextUtils.isEmpty(subject)) {
            return new EncodedStringValue(subjectCharset,
                    PduPersister.getBytes(subject)).getString();
        }
        Cursor cursor = query(context, Uri.parse("content://mms/" + msgId + "/part"),
                new String[] { Mms.Part.TEXT }, Mms.Part.CONTENT_TYPE + " = 'text/plain'", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String text = cursor.getString(0);
                    if (!TextUtils.isEmpty(text)) {
                        return text;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (messageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            return context.getString(R.string.str_go_to_download);
        }
        return "";
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String sortOrder) {
        try {
            return SqliteWrapper.query(context, context.getContentResolver(), uri, projection,
                    selection, null, sortOrder);
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + uri + " failed: " + e);
            return null;
        }
    }

    private static void postNewMessageNotification(Context context, NotificationManager nm,
            NewMessages messages, boolean isNew, boolean checked) {
        String name = getDisplayName(context, messages.address);
        String body = messages.body == null ? "" : messages.body.replace('\n', ' ').replace('\r', ' ');

        String title;
        String text;
        if (messages.count > 1) {
            title = context.getResources().getQuantityString(
                    R.plurals.message_count_notification_overflow, messages.count, messages.count);
            text = name + ": " + body;
        } else {
            title = name;
            text = body;
        }

        Intent clickIntent = new Intent(context, EntryActivity.class);
        clickIntent.setAction(EntryActivity.MESSAGE_NOTIFICATION);
        clickIntent.setType("vnd.android-dir/mms-sms");
        if (messages.singleThread && messages.threadId > 0) {
            clickIntent.setData(Conversation.getUri(messages.threadId));
        }
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean hideIcon = !SettingEnvPersister.getNotificationInRcv();
        Notification.Builder builder = LEDUtil.getNotificationBuilder(context, checked, hideIcon,
                false);
        builder.setChannelId(getChannel(context, nm))
                .setSmallIcon(R.drawable.stat_notify_mmssms)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(messages.date)
                .setShowWhen(true)
                .setNumber(messages.count)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!isNew)
                .setStyle(new Notification.BigTextStyle().bigText(text));
        if (isNew) {
            builder.setTicker(name + ": " + body);
        }
        if (MmsConfig.isXEnableLED() && !checked) {
            builder.setLights(LEDUtil.getColorMessage(context, messages.address), 720, 240);
        }

        nm.notify(NOTIFICATION_ID, builder.build());
    }

    private static String getDisplayName(Context context, String address) {
        if (TextUtils.isEmpty(address)) {
            return context.getString(R.string.unknown_sender);
        }
        Contact contact = Contact.get(address, false);
        String name = contact == null ? null : contact.getName();
        return TextUtils.isEmpty(name) ? address : name;
    }

    /**
     * The repeat alert is armed, or stopped, through Message2MinReceiver.
     */
    private static void sendRepeatAlert(Context context, boolean set) {
        Intent intent = new Intent(set ? Message2MinReceiver.INTENT_ACTION_SET_2MIN_ALERT
                : Message2MinReceiver.INTENT_ACTION_CANCEL_2MIN_ALERT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The channel carries no sound or vibration: MessagingNotificationAlertService plays the
     * user's alert.
     */
    private static String getChannel(Context context, NotificationManager nm) {
        if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.trans_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Shows (or clears) the notification of incoming MMS whose download failed for good, when
     * the carrier configuration asks for it.
     */
    public static void updateDownloadFailedNotification(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!MmsConfig.getMMSDownloadFailNotification()) {
            nm.cancel(DOWNLOAD_FAILED_NOTIFICATION_ID);
            return;
        }

        String selection = Mms.MESSAGE_BOX + " = " + Mms.MESSAGE_BOX_INBOX
                + " AND " + Mms.MESSAGE_TYPE + " = " + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND
                + " AND " + Mms.STATUS + " IN (" + STATE_PERMANENT_FAILURE + ", "
                + (STATE_PERMANENT_FAILURE | DEFERRED_MASK) + ")";
        Cursor cursor = query(context, Mms.CONTENT_URI, MMS_PROJECTION, selection,
                Mms.DATE + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                nm.cancel(DOWNLOAD_FAILED_NOTIFICATION_ID);
                return;
            }
            long msgId = cursor.getLong(0);
            long threadId = cursor.getLong(1);
            String from = AddressUtils.getFrom(context,
                    ContentUris.withAppendedId(Mms.CONTENT_URI, msgId));

            Intent clickIntent = new Intent(context, EntryActivity.class);
            clickIntent.setAction(EntryActivity.MESSAGE_NOTIFICATION);
            clickIntent.setType("vnd.android-dir/mms-sms");
            if (cursor.getCount() == 1 && threadId > 0) {
                clickIntent.setData(Conversation.getUri(threadId));
            }
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(context, getChannel(context, nm))
                    .setSmallIcon(R.drawable.stat_notify_error)
                    .setContentTitle(context.getString(R.string.dl_failure_notification))
                    .setContentText(getDisplayName(context, from))
                    .setWhen(cursor.getLong(2) * 1000L)
                    .setNumber(cursor.getCount())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            nm.notify(DOWNLOAD_FAILED_NOTIFICATION_ID, notification);
        } finally {
            cursor.close();
        }
    }

    /**
     * Tells the user that a message could not be downloaded because the memory is full.
     */
    public static void updateMemFullIndicator(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent clickIntent = new Intent(context, EntryActivity.class);
        clickIntent.setAction(EntryActivity.MESSAGE_NOTIFICATION);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.str_memory_full_indicator);
        Notification notification = new Notification.Builder(context, getChannel(context, nm))
                .setSmallIcon(R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.str_memory_full_retrieve))
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(MEMORY_FULL_NOTIFICATION_ID, notification);
    }
}
