/*
 * Feeds hand-built GSM SMS-DELIVER PDUs to SmsReceiverService through receive, which calls
 * onStartCommand as an SMS_DELIVER broadcast would. The service files each message on its own
 * thread, so a test polls the provider with waitFor and count until its last message appears, and
 * only then checks the others. The PDU's protocol identifier, data coding scheme and timestamp
 * seconds select the rule being tested: duplicate, class 0, replace type, or spam by number or
 * phrase. setUp switches the arrival popup off and tearDown restores both settings, because they
 * outlive the test. The notification test instead inserts rows directly and calls the indicator
 * update itself.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;

import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.ui.ClassZeroActivity;
import com.android.internal.telephony.GsmAlphabet;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * How SmsReceiverService files an incoming SMS (duplicates, class 0, replace type, spam) and what
 * the new-message notification counts.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveRulesTest {
    /**
     * TP-PID value for an ordinary message with no special handling.
     */
    private static final int PID_PLAIN = 0x00;
    /**
     * TP-PID value for replace short message type 1: a newer message of this type from the same
     * sender takes the place of the stored one.
     */
    private static final int PID_REPLACE_1 = 0x41;
    private static final int DCS_7BIT = 0x00;
    /**
     * TP-DCS value selecting message class 0 with the 7-bit default alphabet.
     */
    private static final int DCS_CLASS_0 = 0x10;

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private Context mContext;
    private SmsReceiverService mService;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // No popup or toast on arrival: under Robolectric no task is on top for the check to read.
        SettingEnvPersister.setNotificationInRcv(false);
        // Only create() is driven here; receive then calls onStartCommand on this same instance
        // for each PDU.
        mService = Robolectric.buildService(SmsReceiverService.class).create().get();
    }

    @After
    public void tearDown() {
        // The settings outlive the test: back to their defaults.
        SettingEnvPersister.setNotificationInRcv(true);
        SettingEnvPersister.setSpamMsgBlock(true);
    }

    @Test
    public void sameMessageDeliveredTwiceIsStoredOnce() throws Exception {
        // Two byte-identical PDUs with the same sender, text and timestamp: the second one is
        // expected to be dropped as a redelivery.
        receive(pdu("01020001000", "Twice sent", PID_PLAIN, DCS_7BIT, 0x10));
        receive(pdu("01020001000", "Twice sent", PID_PLAIN, DCS_7BIT, 0x10));
        // The same text sent again later (another timestamp) is a new message.
        receive(pdu("01020001000", "Twice sent", PID_PLAIN, DCS_7BIT, 0x20));
        receive(pdu("01020001000", "Last one", PID_PLAIN, DCS_7BIT, 0x30));

        // Messages are filed in the order received, so once the last one is in the inbox the
        // earlier ones have been handled. A count of 2 then means the exact repeat was dropped
        // while the copy with seconds 0x20 was kept.
        assertTrue(waitFor(() -> count(Sms.Inbox.CONTENT_URI, Sms.BODY + " = ?", "Last one") == 1));
        assertEquals(2, count(Sms.Inbox.CONTENT_URI, Sms.BODY + " = ?", "Twice sent"));
    }

    @Test
    public void classZeroMessageIsShownNotStored() throws Exception {
        receive(pdu("01020002000", "Flash alert", PID_PLAIN, DCS_CLASS_0, 0x10));

        final Intent[] shown = new Intent[1];
        // The lambda stores the started activity in shown so it can be checked after the wait.
        // getNextStartedActivity removes the intent it returns, so it has to be kept rather than
        // read again.
        assertTrue(waitFor(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        assertEquals(ClassZeroActivity.class.getName(), shown[0].getComponent().getClassName());
        assertNotNull(shown[0].getByteArrayExtra("pdu"));
        // Counted across all boxes, not only the inbox: a class 0 message is handed to the
        // activity as its PDU and written nowhere.
        assertEquals(0, count(Sms.CONTENT_URI, Sms.BODY + " = ?", "Flash alert"));
    }

    @Test
    public void replaceTypeMessageReplacesSendersEarlierOne() throws Exception {
        receive(pdu("01020003000", "Score 1:0", PID_REPLACE_1, DCS_7BIT, 0x10));
        // Waiting until the first is stored before sending the second makes sure there is an
        // earlier message for the replacement to act on.
        assertTrue(waitFor(() -> count(Sms.Inbox.CONTENT_URI, Sms.BODY + " = ?", "Score 1:0") == 1));
        receive(pdu("01020003000", "Score 2:0", PID_REPLACE_1, DCS_7BIT, 0x20));

        assertTrue(waitFor(() -> count(Sms.Inbox.CONTENT_URI, Sms.BODY + " = ?", "Score 2:0") == 1));
        // A single row for this sender in total shows the first message was replaced rather than
        // kept beside the second.
        assertEquals(1, count(Sms.Inbox.CONTENT_URI, Sms.ADDRESS + " = ?", "01020003000"));
    }

    @Test
    public void spamNumberOrPhraseGoesToSpamBox() throws Exception {
        // One spam entry by number and one by phrase. The phrase is in lower case while the later
        // text has it in upper case, so the phrase match is expected to ignore case.
        SpamManagePersister.addSpam(mContext, SpamManagePersister.SPAM_TYPE_NUM, "0505550000");
        SpamManagePersister.addSpam(mContext, SpamManagePersister.SPAM_TYPE_TEXT, "free loan");
        receive(pdu("0505550000", "Hello there", PID_PLAIN, DCS_7BIT, 0x10));
        receive(pdu("01020004000", "Get a FREE LOAN now", PID_PLAIN, DCS_7BIT, 0x20));
        receive(pdu("01020004000", "Dinner at six", PID_PLAIN, DCS_7BIT, 0x30));

        // Dinner at six is received last, so once it is stored the two messages before it have
        // been filed too.
        assertTrue(waitFor(() -> count(Sms.CONTENT_URI, Sms.BODY + " = ?", "Dinner at six") == 1));
        // x_extra_boxtype 101 is the spam box, as also used in the unread rows below; 1 is the box
        // ordinary received messages land in.
        assertEquals(1, count(Sms.CONTENT_URI, "x_extra_boxtype = 101 AND body = ?", "Hello there"));
        assertEquals(1, count(Sms.CONTENT_URI, "x_extra_boxtype = 101 AND body = ?",
                "Get a FREE LOAN now"));
        assertEquals(1, count(Sms.CONTENT_URI, "x_extra_boxtype = 1 AND body = ?", "Dinner at six"));
    }

    @Test
    public void spamNumberReachesInboxWithSpamBlockingOff() throws Exception {
        SpamManagePersister.addSpam(mContext, SpamManagePersister.SPAM_TYPE_NUM, "0505551111");
        // With spam blocking off, the listed number no longer diverts its message; tearDown
        // switches blocking back on for the next tests.
        SettingEnvPersister.setSpamMsgBlock(false);
        receive(pdu("0505551111", "Not blocked", PID_PLAIN, DCS_7BIT, 0x10));

        assertTrue(waitFor(() -> count(Sms.CONTENT_URI, Sms.BODY + " = ?", "Not blocked") == 1));
        assertEquals(1, count(Sms.CONTENT_URI, "x_extra_boxtype = 1 AND body = ?", "Not blocked"));
    }

    @Test
    public void notificationCountsUnreadInboxMessagesButNotSpamOrAlerts() {
        // Two ordinary unread inbox rows, which are the only ones the notification count is
        // expected to include.
        unread(1, 0);
        unread(1, 0);
        unread(101, 0);   // spam box
        unread(1, 400);   // KPAS emergency alert, which has a notification of its own

        // Called directly and synchronously, so the notification manager can be read straight
        // after with no wait.
        MessagingNotification.blockingUpdateNewMessageIndicator(mContext, false, false);

        NotificationManager nm = mContext.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // A single notification whose number is 2: the spam row and the alert row are left out of
        // the unread count.
        assertEquals(2, shadowOf(nm).getAllNotifications().get(0).number);
    }

    /**
     * Inserts an unread row straight into the inbox, without going through the receive path, with
     * the given box type and sub type. The body names both values, so each row is distinct.
     */
    private void unread(int extraBoxType, int subMsgType) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, "01020005000");
        values.put(Sms.BODY, "Unread " + extraBoxType + "/" + subMsgType);
        values.put(Sms.READ, 0);
        values.put("x_extra_boxtype", extraBoxType);
        values.put("x_sub_msg_type", subMsgType);
        mContext.getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);
    }

    /** Hands the PDU to the service as the radio's SMS_DELIVER does; it files it on its thread. */
    private void receive(byte[] pdu) {
        Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
        deliver.putExtra("pdus", new Object[] { pdu });
        // The 3gpp format makes the receiving side parse the PDU as GSM rather than 3GPP2.
        deliver.putExtra("format", "3gpp");
        mService.onStartCommand(deliver, 0, 1);
    }

    /** A GSM SMS-DELIVER PDU without SMSC address, 7-bit text; second is the timestamp's seconds. */
    static byte[] pdu(String from, String text, int pid, int dcs, int second) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                     // no SMSC address
        pdu.write(0x04);                     // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: 11 for the numbers used here, which take 6
        // bytes.
        pdu.write(from.length());            // address length in digits
        pdu.write(0x81);                     // national number
        // Digits are packed two per byte with the first in the low nibble, and an odd count pads
        // the last high nibble with 0xF. For 01020001000 the bytes come out as 0x10, 0x20, 0x00,
        // 0x10, 0x00 and 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
        pdu.write(pid);                      // TP-PID
        pdu.write(dcs);                      // TP-DCS
        // Only the sixth byte, the seconds field, varies between messages. The duplicate test
        // relies on it to tell a redelivery from the same text sent again.
        pdu.write(new byte[] { 0x42, 0x10, 0x31, 0x21, 0x43, (byte) second, 0x00 }); // TP-SCTS
        // stringToGsm7BitPacked puts the length in septets in front of the packed text, so this
        // single write supplies both TP-UDL and TP-UD.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // TP-UDL and TP-UD
        return pdu.toByteArray();
    }
}
