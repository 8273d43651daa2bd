/*
 * Each test builds an m-notification.ind with the server of the PhoneStandIns rule and delivers it
 * as a WAP push through PrivilegedSmsReceiver. It then runs the recorded TransactionService start
 * until the service stops itself and reads the MMS and pending-messages tables. setUp gives
 * storage room, the phone's number and a connected MMS network before any push. The retry test
 * chains two scans: the first checks the scheduled retry and alarm. Then the pending row is moved
 * to index 4 and made due, so that the second scan ends in a permanent error.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.nextStartedService;
import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.provider.Telephony.MmsSms.PendingMessages;
import android.telephony.TelephonyManager;

import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What becomes of a pushed MMS notification: downloaded only when auto-download allows it (and,
 * roaming, the roaming setting), deleted when the MMSC no longer holds the message, and retried on
 * the retry scheme's delays until its last try.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApnConnectivityManager.class)
public class MmsDownloadRulesTest {
    private static final String TO = "01040001111";
    private static final String FROM = "01040002222";
    /**
     * NOTIFICATION matches undownloaded notification rows by subject; RETRIEVED matches downloaded
     * messages, so a zero count there means nothing was fetched.
     */
    private static final String NOTIFICATION = "m_type = " + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND
            + " AND sub = ?";
    private static final String RETRIEVED = "m_type = " + PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF
            + " AND sub = ?";

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The data directory reports 1000000 blocks with 500000 free and 500000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setLine1Number(TO);
        // Marks TYPE_MOBILE_MMS connected before any push; with the shadow in @Config,
        // startUsingNetworkFeature answers that the APN is already active.
        MmsApnConnectivityManager.connectMms(mContext);
    }

    @After
    public void tearDown() {
        // The settings and the phone's roaming outlive the test: back to their defaults.
        SettingEnvPersister.setAutoRetrieval(true);
        // Roaming retrieval returns to MmsConfig's initial value rather than a fixed boolean.
        SettingEnvPersister.setRetrievalDuringRoaming(
                MmsConfig.getMMSInitAllOverTheWorldAutoDownloadSetup());
        shadowOf(TelephonyManager.getDefault()).setIsNetworkRoaming(false);
    }

    @Test
    public void autoDownloadOffLeavesTheNotification() throws Exception {
        // Auto-retrieval off: the notification row is expected but no retrieve-conf row.
        SettingEnvPersister.setAutoRetrieval(false);

        receive(mPhone.server().hold(FROM, TO, "Held back", "Download me later"));

        assertEquals(1, count(Mms.Inbox.CONTENT_URI, NOTIFICATION, "Held back"));
        assertEquals(0, count(Mms.CONTENT_URI, RETRIEVED, "Held back"));
    }

    @Test
    public void roamingDownloadsOnlyWithRoamingSettingOn() throws Exception {
        SettingEnvPersister.setAutoRetrieval(true);
        SettingEnvPersister.setRetrievalDuringRoaming(false);
        // Both settings are set explicitly, so only the roaming setting can be the reason the
        // message is not fetched.
        shadowOf(TelephonyManager.getDefault()).setIsNetworkRoaming(true);

        receive(mPhone.server().hold(FROM, TO, "Abroad", "Costly download"));

        assertEquals(1, count(Mms.Inbox.CONTENT_URI, NOTIFICATION, "Abroad"));
        assertEquals(0, count(Mms.CONTENT_URI, RETRIEVED, "Abroad"));
    }

    @Test
    public void notificationOfMessageGoneFromServerIsDeleted() throws Exception {
        NotificationInd ind = mPhone.server().hold(FROM, TO, "Expired", "Too late");
        // Points the content location at the MMSC URL plus "/gone"; after the run no MMS row with
        // this subject may remain.
        ind.setContentLocation((mPhone.server().getMmscUrl() + "/gone").getBytes());

        receive(ind);

        assertEquals(0, count(Mms.CONTENT_URI, "sub = ?", "Expired"));
    }

    @Test
    public void failedDownloadIsRetriedOnSchemeUntilLastTry() throws Exception {
        // The MMSC cannot be reached at the message's location: a transient failure.
        NotificationInd ind = mPhone.server().hold(FROM, TO, "Unreachable", "Try again");
        // Port 1 on the loopback address refuses the connection, giving a failed try rather than a
        // server response.
        ind.setContentLocation("http://127.0.0.1:1/mms/unreachable".getBytes());

        receive(ind);

        String msgId = String.valueOf(messageId("Unreachable"));
        // Retry index 1 after the first failed try; the wait covers the row being updated after
        // the service call returns.
        assertTrue(waitFor(() -> pendingInt(msgId, PendingMessages.RETRY_INDEX) == 1));
        // The second entry of the scheme (0,60000,...) is the wait before the next try.
        long due = pendingLong(msgId, PendingMessages.DUE_TIME);
        // Due time minus last try is the scheme's second delay: a last try at T gives a due time
        // of T + 60000.
        assertEquals(60000, due - pendingLong(msgId, PendingMessages.LAST_TRY));
        // A scan before then finds nothing due and sets the alarm for that time.
        runService(new Intent(TransactionService.ACTION_ONALARM, null, mContext,
                TransactionService.class));
        // The alarm the scan set must fire at the pending row's due time and restart the service
        // with ACTION_ONALARM.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                mContext.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(due, alarm.getTriggerAtMs());
        assertEquals(TransactionService.ACTION_ONALARM,
                shadowOf(alarm.operation).getSavedIntent().getAction());

        // When the try at the scheme's last retry fails too, the download is given up for good,
        // but the notification stays for the user.
        ContentValues values = new ContentValues();
        // Index 4 is taken as the scheme's last retry, and DUE_TIME 0 makes the row due at any
        // scan.
        values.put(PendingMessages.RETRY_INDEX, 4);
        values.put(PendingMessages.DUE_TIME, 0);
        mContext.getContentResolver().update(PendingMessages.CONTENT_URI, values,
                PendingMessages.MSG_ID + " = ?", new String[] { msgId });
        // This scan retries the download, which fails again at the unreachable location.
        runService(new Intent(TransactionService.ACTION_ONALARM, null, mContext,
                TransactionService.class));

        // The permanent error type marks the give-up; the count that follows checks that the
        // notification row was kept.
        assertTrue(waitFor(() -> pendingInt(msgId, PendingMessages.ERROR_TYPE)
                == Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT));
        assertEquals(1, count(Mms.Inbox.CONTENT_URI, NOTIFICATION, "Unreachable"));
    }

    /** Delivers the notification as a WAP push and runs the transaction service until it stops. */
    private void receive(NotificationInd ind) throws Exception {
        // The push intent carries the MMS MIME type and the notification encoded to PDU bytes by
        // compose in its "data" extra.
        Intent push = new Intent(SmsReceiver.WAP_PUSH_DELIVER_ACTION);
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", mPhone.server().compose(ind));
        new PrivilegedSmsReceiver().onReceive(mContext, push);

        // A one-element array lets the lambda keep the intent it finds while waitFor polls for the
        // receiver's service start.
        final Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = nextStartedService(TransactionService.class)) != null));
        runService(started[0]);
    }

    private void runService(Intent intent) throws Exception {
        // After startCommand(0, 1), waiting for isStoppedBySelf ensures the service called
        // stopSelf before any table is read.
        TransactionService service = Robolectric.buildService(TransactionService.class, intent)
                .create().startCommand(0, 1).get();
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
    }

    /**
     * Returns the _id of the first MMS row with this subject, or -1 if there is none; it serves as
     * the MSG_ID key of the pending row.
     */
    private long messageId(String subject) {
        Cursor c = mContext.getContentResolver().query(Mms.CONTENT_URI, new String[] { Mms._ID },
                "sub = ?", new String[] { subject }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * A narrowing cast; retry index and error type are small values.
     */
    private int pendingInt(String msgId, String column) {
        return (int) pendingLong(msgId, column);
    }

    /**
     * Reads one column of msgId's pending row; a null cursor or no row gives -1, so a wait keeps
     * polling instead of throwing.
     */
    private long pendingLong(String msgId, String column) {
        Cursor c = mContext.getContentResolver().query(PendingMessages.CONTENT_URI,
                new String[] { column }, PendingMessages.MSG_ID + " = ?", new String[] { msgId },
                null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
