/*
 * Stores a reserved SMS, asks ReserveManager to refresh, and fires the alarm it schedules by hand
 * through Robolectric's ShadowAlarmManager. If the message is still reserved, SmsSenderService is
 * started for its Uri with the reserve flag and the row is moved to the outbox. If the row was
 * deleted first, no sender is started. setUp clears ReserveManager's static sInstance before each
 * test so the manager takes that test's application.
 */
package com.almero.app.mms.util;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.almero.app.mms.HostWaits;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

/**
 * Reserved (scheduled) SMS: ReserveManager arms one alarm for the earliest reserved message, and
 * when it fires ReserveReceiver moves that message to the outbox and hands it to the sender.
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveSendTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private Context mContext;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf(mContext.getSystemService(AlarmManager.class));
        // The manager keeps the first context it is given; each test has an application of its own.
        Field instance = ReserveManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The receiver object is null because the field is static.
        instance.set(null, null);
    }

    @Test
    public void reservedMessageIsSentWhenItsAlarmFires() throws Exception {
        // Ten minutes ahead (10 * 60,000 ms), so the alarm lies in the future when it is armed.
        long at = System.currentTimeMillis() + 10 * 60000;
        Uri uri = reserve("Happy birthday", at);

        ShadowAlarmManager.ScheduledAlarm alarm = fireNextAlarm();
        // The alarm is armed for exactly the reserved time passed to reserve().
        assertEquals(at, alarm.triggerAtTime);

        // The alarm's work is not done within send(), so the service start is polled.
        Intent send = waitForStartedService(SmsSenderService.class);
        assertNotNull(send);
        assertEquals(uri, send.getData());
        // The extra marks the send as a reserved one.
        assertTrue(send.getBooleanExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, false));
        // The row's type has been changed to outbox by the time the sender is started.
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, typeOf(uri));
    }

    @Test
    public void messageNoLongerReservedIsNotSent() throws Exception {
        Uri uri = reserve("Cancelled plan", System.currentTimeMillis() + 10 * 60000);
        // Waits for the alarm the refresh arms before deleting the row, so the alarm then refers
        // to a message that no longer exists.
        assertTrue(waitFor(() -> mAlarms.peekNextScheduledAlarm() != null));
        mContext.getContentResolver().delete(uri, null, null);

        // getNextScheduledAlarm also takes the alarm off the schedule.
        mAlarms.getNextScheduledAlarm().operation.send();
        // The manager asks for a refresh once it has dealt with the alarm, sent or not.
        assertTrue(waitFor(() -> refreshes() == 2));
        // The second refresh comes after the alarm is handled, so no sender start recorded by then
        // means none was made.
        assertNull(HostWaits.nextStartedService(SmsSenderService.class));
    }

    private int refreshes() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts the refresh broadcasts the application has recorded over the whole test,
            // including any from reserve().
            if (ReserveManager.ACTION_RSV_REFRESH.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** Stores a reserved SMS and asks for the alarm, as the editor does. */
    private Uri reserve(String body, long at) {
        // at is stored as the message's reserved time, the value the alarm's trigger time is
        // checked against.
        Uri uri = SmsPersister.insert(mContext, SmsPersister.makeInsertValue(100, "01099990000",
                new String[] { "01030001111" }, new String[] { "1" }, body,
                System.currentTimeMillis(), at, 0));
        // The refresh makes the manager arm the alarm for the earliest reserved message.
        ReserveManager.getInstance(mContext).requestRefresh();
        return uri;
    }

    private ShadowAlarmManager.ScheduledAlarm fireNextAlarm() throws Exception {
        assertTrue(waitFor(() -> mAlarms.peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        // Sending the PendingIntent delivers what the alarm would deliver when it goes off.
        alarm.operation.send();
        return alarm;
    }

    private int typeOf(Uri uri) {
        Cursor c = mContext.getContentResolver().query(uri, new String[] { Sms.TYPE }, null, null, null);
        try {
            // -1 when the row is missing.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
