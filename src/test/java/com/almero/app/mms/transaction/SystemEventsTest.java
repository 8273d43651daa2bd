/*
 * Sends system and other-app broadcasts through the application context so the manifest receivers
 * handle them, then checks what they leave behind: a notification, a started service, a changed
 * setting or a reply broadcast. Work that the receivers finish off the main thread is awaited with
 * waitFor. Work that runs on the main thread is flushed by idling the main looper before the
 * checks. MmsApnConnectivityManager is installed as a shadow class, and the MMS test calls its
 * connectMms before sending the data-state broadcast.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.settings.RCSBroadcastReceiver;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** The phone's and other apps' broadcasts that the app's manifest receivers act on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApnConnectivityManager.class)
public class SystemEventsTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private Context mContext;
    private NotificationManager mNm;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mNm = mContext.getSystemService(NotificationManager.class);
    }

    @Test
    public void bootPostsNotificationForUnreadMessage() throws Exception {
        // Inserted straight into the inbox as unread, which posts no notification itself, so any
        // notification has to come from the boot handling.
        ContentValues sms = new ContentValues();
        sms.put(Sms.ADDRESS, "01012345678");
        sms.put(Sms.BODY, "Call me back");
        sms.put(Sms.READ, 0);
        mContext.getContentResolver().insert(Sms.Inbox.CONTENT_URI, sms);

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Matched by channel and text, because other notifications may be posted at the same time.
        assertTrue(waitFor(() -> shadowOf(mNm).getAllNotifications().stream().anyMatch(n ->
                MessagingNotification.NOTIFICATION_CHANNEL_ID.equals(n.getChannelId())
                && "Call me back".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))));
    }

    @Test
    public void pendingMmsIsSentWhenMmsDataComesUp() throws Exception {
        SendReq req = new SendReq();
        req.addTo(new EncodedStringValue("01044445555"));
        req.setSubject(new EncodedStringValue("Photos"));
        req.setBody(new PduBody());
        // Stored in the outbox directly, so only the data-state broadcast can start sending it.
        PduPersister.getPduPersister(mContext).persist(req, Mms.Outbox.CONTENT_URI, true, false, null);
        MmsApnConnectivityManager.connectMms(mContext);

        // The data-state broadcast reporting that the MMS APN is connected.
        Intent state = new Intent("android.intent.action.ANY_DATA_STATE");
        state.putExtra("state", "CONNECTED");
        state.putExtra("apnType", "mms");
        mContext.sendBroadcast(state);

        Intent started = waitForStartedService(TransactionService.class);
        assertNotNull(started);
        // Robolectric only records the service start, so the service is built and run here with
        // the recorded intent.
        Robolectric.buildService(TransactionService.class, started).create().startCommand(0, 1);
        assertTrue(waitFor(() -> count(Mms.Sent.CONTENT_URI, Mms.SUBJECT + " = ?", "Photos") == 1));
        // The request that reached mPhone's server carries the recipient stored in the send
        // request.
        assertEquals("01044445555", mPhone.server().getReceivedRequests().get(0).getTo()[0].getString());
    }

    @Test
    public void storageFullIsNotifiedUntilThereIsRoomAgain() throws Exception {
        // Registers the data directory with 1000 blocks, 3 free and 3 available, so the space
        // reported is 3 * BLOCK_SIZE bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 3, 3);

        mContext.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_FULL));
        // Idling the main looper runs the receiver's work before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(mNm).getNotification(SmsRejectedReceiver.STORAGE_FULL_NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(mContext.getString(R.string.str_msg_low_storage_view_title), n.tickerText);
        // The notification's intent carries the free space in bytes: the 3 available blocks times
        // the shadow's block size.
        assertEquals(3 * ShadowStatFs.BLOCK_SIZE,
                shadowOf(n.contentIntent).getSavedIntent().getLongExtra("memory", -1));

        mContext.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_NOT_FULL));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification with the same id is removed once storage is reported not full.
        assertNull(shadowOf(mNm).getNotification(SmsRejectedReceiver.STORAGE_FULL_NOTIFICATION_ID));
    }

    @Test
    public void rcsSwitchesReceiveNotificationOffAndReports() throws Exception {
        mContext.sendBroadcast(new Intent(RCSBroadcastReceiver.RCS_NOTI_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver turns the receive notification setting off and answers with a report
        // broadcast.
        assertFalse(SettingEnvPersister.getNotificationInRcvForMmsApp());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> RCSBroadcastReceiver.MESSAGE_REPORT_OK.equals(i.getAction())));
    }
}
