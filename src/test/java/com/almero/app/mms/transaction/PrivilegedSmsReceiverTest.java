/*
 * Covers two incoming-SMS flows. The first hand-builds a GSM SMS-DELIVER PDU, passes it to
 * PrivilegedSmsReceiver as an SMS_DELIVER intent and runs the recorded SmsReceiverService start.
 * It then waits for the inbox row, a notification on the messaging channel and a started popup
 * addressed to this app. The second opens MessageNotificationAlertPopup directly and pauses it to
 * deliver a second intent. It checks that the first dialog is replaced by a new one that is
 * showing.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.nextStartedService;
import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;

import com.android.internal.telephony.GsmAlphabet;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrivilegedSmsReceiverTest {
    private static final String FROM = "01077778888";
    private static final String TEXT = "Are you home?";

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void deliveredSmsEndsInInboxWithNotificationAndPopup() throws Exception {
        Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
        // One PDU in the "pdus" array; the "format" extra names its encoding, which the platform's
        // SmsMessage uses to parse it.
        deliver.putExtra("pdus", new Object[] { deliverPdu(FROM, TEXT) });
        deliver.putExtra("format", "3gpp");

        new PrivilegedSmsReceiver().onReceive(mContext, deliver);

        // The receiver only records the service start, so the test builds the service and delivers
        // its start command itself.
        Intent started = nextStartedService(SmsReceiverService.class);
        assertNotNull(started);
        Robolectric.buildService(SmsReceiverService.class, started).create().startCommand(0, 1);

        final NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored row and the messaging notification are polled together because both may
        // appear off the test thread.
        assertTrue(waitFor(() -> count(Sms.Inbox.CONTENT_URI, Sms.BODY + " = ?", TEXT) == 1
                && hasMessageNotification(nm)));
        // The popup screen, opened by the app's receiver of a broadcast that names the app: a
        // target-34 phone delivers no implicit broadcast to a manifest receiver.
        final Intent[] popup = new Intent[1];
        assertTrue(waitFor(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        // The popup must be named by class and carry this app's package.
        assertEquals(MessageNotificationAlertPopup.class.getName(), popup[0].getComponent().getClassName());
        assertEquals(mContext.getPackageName(), popup[0].getPackage());
    }

    @Test
    public void nextMessageWhilePopupIsOpenIsShownInIt() throws Exception {
        // setup() opens the popup for message id 1; its dialog is kept to check later that it was
        // dismissed.
        ActivityController<MessageNotificationAlertPopup> popup = Robolectric.buildActivity(
                MessageNotificationAlertPopup.class, popupIntent(1, "Leaving now")).setup();
        Dialog first = ShadowDialog.getLatestDialog();

        // The system pauses the shown popup to hand it the next message's intent.
        popup.pause().newIntent(popupIntent(2, TEXT)).resume();

        Dialog next = ShadowDialog.getLatestDialog();
        // The latest dialog must be a different object, showing, while the first no longer shows.
        assertTrue(next != first && next.isShowing() && !first.isShowing());
    }

    /** The popup's intent for one received SMS, as MessagingNotification sends it. */
    private Intent popupIntent(long id, String body) {
        // Ids 1 and 2 give different SMS URIs; both intents share thread 1 and the same sender.
        return new Intent(mContext, MessageNotificationAlertPopup.class)
                .putExtra(MessageNotificationAlertPopup.INTENT_MSG_TYPE, "sms")
                .putExtra(MessageNotificationAlertPopup.INTENT_DATE, System.currentTimeMillis())
                .putExtra(MessageNotificationAlertPopup.INTENT_BODY, body)
                .putExtra(MessageNotificationAlertPopup.INTENT_ADDRESS, FROM)
                .putExtra(MessageNotificationAlertPopup.INTENT_THREAD_ID, 1L)
                .putExtra(MessageNotificationAlertPopup.INTENT_URI, ContentUris.withAppendedId(Sms.CONTENT_URI, id));
    }

    /**
     * True as soon as any posted notification is on the messaging channel; its text and title are
     * not checked.
     */
    private static boolean hasMessageNotification(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (MessagingNotification.NOTIFICATION_CHANNEL_ID.equals(n.getChannelId())) {
                return true;
            }
        }
        return false;
    }

    /** A GSM SMS-DELIVER PDU without SMSC address, 7-bit text. */
    private static byte[] deliverPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                     // no SMSC address
        pdu.write(0x04);                     // SMS-DELIVER, no more messages
        // The length counts digits, not bytes: FROM has 11 digits and takes 6 bytes.
        pdu.write(from.length());            // address length in digits
        pdu.write(0x81);                     // national number
        // Two digits per byte, the first in the low nibble, with 0xF padding an odd last digit:
        // "01077778888" gives 0x10, 0x70, 0x77, 0x87, 0x88, 0xF8.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00);                     // TP-PID
        pdu.write(0x00);                     // TP-DCS: GSM 7-bit
        // The timestamp field must be its full seven bytes long for the user data after it to be
        // read at the right offset.
        pdu.write(new byte[] { 0x42, 0x10, 0x31, 0x21, 0x43, 0x65, 0x00 }); // TP-SCTS
        // The result starts with the septet count and then holds the packed text: "Are you home?"
        // gives 13 and 12 packed octets.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // TP-UDL and TP-UD
        return pdu.toByteArray();
    }
}
