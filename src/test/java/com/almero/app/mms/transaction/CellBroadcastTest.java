/*
 * Wraps a PLMN-wide presidential-alert SmsCbMessage in the emergency cell broadcast intent and
 * hands it to PrivilegedSmsReceiver. It then runs the SmsReceiverService start that the receiver
 * records. The single assertion waits for two things: one inbox row holding the text, sub message
 * type 400 and the message identifier in x_tid, and a posted notification showing that text under
 * the KPAS title string.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;
import android.telephony.SmsCbLocation;
import android.telephony.SmsCbMessage;

import com.almero.app.mms.R;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A KPAS cell broadcast from the radio is kept in the inbox and shown as an emergency alert. */
@RunWith(RobolectricTestRunner.class)
public class CellBroadcastTest {
    /**
     * The same text is compared against the stored inbox row and the notification's text extra.
     */
    private static final String TEXT = "Earthquake drill at 14:00 today";
    /** The CMAS presidential alert's message identifier: KPAS class 0, always shown. */
    private static final int PRESIDENTIAL = 4370;

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void presidentialAlertIsStoredAndNotified() throws Exception {
        Intent received = new Intent("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED");
        // The message identifier PRESIDENTIAL goes in as the service category, with 3GPP format,
        // PLMN-wide scope, serial number 17, language "ko" and emergency priority, and no ETWS or
        // CMAS warning info.
        received.putExtra("message", new SmsCbMessage(SmsCbMessage.MESSAGE_FORMAT_3GPP,
                SmsCbMessage.GEOGRAPHICAL_SCOPE_PLMN_WIDE, 17, new SmsCbLocation("45005"),
                PRESIDENTIAL, "ko", TEXT, SmsCbMessage.MESSAGE_PRIORITY_EMERGENCY, null, null, 0, 1));
        new PrivilegedSmsReceiver().onReceive(mContext, received);

        // Robolectric only records the service start, so the service is built from that intent and
        // its start command is delivered by hand.
        Intent started = waitForStartedService(SmsReceiverService.class);
        assertNotNull(started);
        // startCommand takes flags 0 and start id 1.
        Robolectric.buildService(SmsReceiverService.class, started).create().startCommand(0, 1);

        NotificationManager nm = mContext.getSystemService(NotificationManager.class);
        String title = mContext.getString(R.string.str_kpas_title_name);
        // The row and the notification are polled together because either may be written off the
        // test thread. String.valueOf turns a missing extra into "null", which matches neither
        // text nor title, instead of throwing.
        assertTrue(waitFor(() -> count(Sms.Inbox.CONTENT_URI,
                Sms.BODY + " = ? AND x_sub_msg_type = 400 AND x_tid = ?", TEXT,
                String.valueOf(PRESIDENTIAL)) == 1
                && shadowOf(nm).getAllNotifications().stream().anyMatch(n -> TEXT.equals(
                        String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))));
    }
}
