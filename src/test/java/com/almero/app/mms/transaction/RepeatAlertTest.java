/*
 * Starts MessagingNotificationAlertService for a first alert with repetition on and waits for an
 * alarm about 120000 ms ahead. It checks that both the arming broadcast and the alarm's pending
 * intent name Message2MinReceiver. Firing that pending intent must lead to a new start of the
 * alert service whose first-alert extra is false.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.almero.app.mms.data.SettingEnvPersister;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** With alert repetition on, a new-message alert arms a two-minute alarm that alerts again. */
@RunWith(RobolectricTestRunner.class)
public class RepeatAlertTest {

    @After
    public void tearDown() {
        // The settings outlive the test: back to the default.
        SettingEnvPersister.setAlertRepetition(false);
    }

    @Test
    public void firstAlertArmsAnAlarmThatAlertsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Repetition must be on before the service starts, since the first-alert start is expected
        // to arm the alarm.
        SettingEnvPersister.setAlertRepetition(true);
        Intent alert = new Intent(context, MessagingNotificationAlertService.class)
                .setAction(MessagingNotificationAlertService.INTENT_ACTION_START_ALERT)
                .putExtra(MessagingNotificationAlertService.INTENT_FIRST_ALERT, true);
        // The time taken before the start and the time after the wait bound the trigger: before =
        // T requires a trigger of at least T + 120000.
        long before = System.currentTimeMillis();
        Robolectric.buildService(MessagingNotificationAlertService.class, alert).create().startCommand(0, 1);

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        // Unlike the peek above, getNextScheduledAlarm removes the alarm it returns.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 120000
                && alarm.triggerAtTime <= System.currentTimeMillis() + 120000);
        // The arming broadcast and the alarm name the receiver: a target-34 phone delivers no
        // implicit broadcast to a manifest receiver.
        Intent arm = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Message2MinReceiver.INTENT_ACTION_SET_2MIN_ALERT, arm.getAction());
        assertEquals(Message2MinReceiver.class.getName(), arm.getComponent().getClassName());
        assertEquals(Message2MinReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Sending the alarm's pending intent stands for the alarm firing; the receiver is then
        // expected to start the service again.
        alarm.operation.send();
        Intent again = waitForStartedService(MessagingNotificationAlertService.class);
        assertNotNull(again);
        // A default of true means a missing extra also fails, so the extra must be present and
        // false.
        assertFalse(again.getBooleanExtra(MessagingNotificationAlertService.INTENT_FIRST_ALERT, true));
    }
}
