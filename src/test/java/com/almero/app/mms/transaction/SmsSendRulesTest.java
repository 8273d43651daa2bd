/*
 * Starts SmsSenderService with recipients and text, then plays the radio's part. radioAnswers
 * waits until the shadow SmsManager has been given a text for a number, clears it, and fires that
 * text's sent intent with a chosen result code. The service sends to one recipient at a time and
 * moves on only after the answer, so answers have to be given in recipient order. Results are read
 * back from the provider by body text: the message type, and the x_send_result column holding one
 * value per recipient.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.PhoneStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * SmsSenderService: one text per recipient in turn, the message ends in the sent box when all
 * went out and in the failed box (type 5) when any did not, with each recipient's result kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSendRulesTest {
    private static final String A = "01030001111";
    private static final String B = "01030002222";

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private Context mContext;
    private ShadowSmsManager mRadio;
    private TelephonyManager mTelephony;

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric check that receivers registered at run time declare whether they are
        // exported; tearDown clears it because system properties outlive the test.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        mContext = RuntimeEnvironment.getApplication();
        mTelephony = mContext.getSystemService(TelephonyManager.class);
        // A line number and a ready SIM let the service treat the phone as able to send; the last
        // test overrides the SIM state.
        shadowOf(mTelephony).setLine1Number("01099990000");
        shadowOf(mTelephony).setSimState(TelephonyManager.SIM_STATE_READY);
        mRadio = shadowOf(SmsManager.getDefault());
        // The shadow SmsManager keeps its last text between tests, so it is cleared here for
        // radioAnswers and the null check to see only this test's sends.
        mRadio.clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void eachRecipientGetsTheTextThenMessageIsSent() throws Exception {
        send("Meeting moved", A, B);

        radioAnswers(A, Activity.RESULT_OK);
        radioAnswers(B, Activity.RESULT_OK);
        assertTrue(waitFor(() -> Sms.MESSAGE_TYPE_SENT == typeOf("Meeting moved")));
        // One result per recipient in the order passed to send, joined with a comma; 0 marks a
        // recipient the text went out to.
        assertEquals("0,0", column("Meeting moved", "x_send_result"));
    }

    @Test
    public void failureForOneRecipientMovesMessageToFailedBox() throws Exception {
        send("Party on Friday", A, B);

        radioAnswers(A, Activity.RESULT_OK);
        radioAnswers(B, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // Type 5 is the failed box.
        assertTrue(waitFor(() -> typeOf("Party on Friday") == 5));
        // The first went out, the second is still to send.
        assertEquals("0,1", column("Party on Friday", "x_send_result"));
    }

    @Test
    public void withoutReadySimNothingGoesToRadio() throws Exception {
        shadowOf(mTelephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        send("No signal here", A);

        assertTrue(waitFor(() -> typeOf("No signal here") == 5));
        // Nothing reached the radio at all: the SIM check stops the send before the first
        // recipient.
        assertNull(mRadio.getLastSentTextMessageParams());
    }

    /** Starts the sender service as the editor does: recipients and text, no stored message yet. */
    private void send(String body, String... dests) {
        Intent intent = new Intent(mContext, SmsSenderService.class);
        intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, dests);
        intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, body);
        Robolectric.buildService(SmsSenderService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the radio to be given a text for dest, then reports resultCode as the radio does. */
    private void radioAnswers(String dest, int resultCode) throws Exception {
        assertTrue(waitFor(() -> mRadio.getLastSentTextMessageParams() != null
                && dest.equals(mRadio.getLastSentTextMessageParams().getDestinationAddress())));
        ShadowSmsManager.TextSmsParams sent = mRadio.getLastSentTextMessageParams();
        // Cleared before answering, so the wait for the next recipient cannot match the text just
        // answered.
        mRadio.clearLastSentTextMessageParams();
        // Firing the sent intent with resultCode delivers it to the service's receiver as the
        // radio's report for that recipient.
        sent.getSentIntent().send(resultCode);
    }

    private int typeOf(String body) {
        String type = column(body, Sms.TYPE);
        // Returns -1 while no row has that body yet, so a polling wait keeps going instead of
        // failing on parseInt(null).
        return type == null ? -1 : Integer.parseInt(type);
    }

    private String column(String body, String column) {
        Cursor c = mContext.getContentResolver().query(Sms.CONTENT_URI, new String[] { column },
                Sms.BODY + " = ?", new String[] { body }, null);
        try {
            // Only the first matching row is read, so each test uses a body text that no other row
            // shares.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
