/*
 * Drives the full compose path: two numbers typed with dashes become recipients, the typed text is
 * stored as one outbox message, and SmsSenderService hands it to the radio one number at a time.
 * The test starts the recorded service intent itself and answers each text through
 * ChattingListTest.radioReportsSent. It waits between steps because the service works off the main
 * thread. Both answers are needed: the second number is sent only after the first is answered, and
 * the message reaches the sent box only after the second.
 */
package com.almero.app.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import com.almero.app.mms.HostWaits;
import com.almero.app.mms.R;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule().readyPhone();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sendsTypedTextToTwoTypedNumbers() throws Exception {
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mContext, ComposeMessageActivity.class)).setup().get();

        RecipientsEditor to = (RecipientsEditor) activity.findViewById(R.id.compose_recipientseditor);
        type(to, "010-1111-2222");
        type(to, "010-3333-4444");
        // getNumbers returns the numbers without dashes, in the order they were typed.
        assertEquals(Arrays.asList("01011112222", "01033334444"), to.getNumbers());

        SlideModelEdit editor = (SlideModelEdit) activity.findViewById(R.id.mmseditor_view_slide_editor);
        editor.getEditor().setText("Dinner at seven");
        // The click only stores the message and starts the service; nothing reaches the radio
        // until the service is run below.
        activity.findViewById(R.id.send_button).performClick();

        // The outbox message handed to the sender service is addressed to both numbers.
        Intent send = HostWaits.waitForStartedService(SmsSenderService.class);
        assertNotNull(send);
        Cursor c = mContext.getContentResolver().query(send.getData(),
                new String[] { "address", "body" }, null, null, null);
        assertTrue(c.moveToFirst());
        String address = c.getString(0);
        // Both numbers sit in the one address column of a single row, so each is matched with
        // contains.
        assertTrue(address, address.contains("01011112222") && address.contains("01033334444"));
        assertEquals("Dinner at seven", c.getString(1));
        c.close();

        // The service gives it to the radio, first recipient first.
        final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // Cleared so the wait below sees only this test's text, not one left behind by another
        // test.
        radio.clearLastSentTextMessageParams();
        Robolectric.buildService(SmsSenderService.class, send).create().startCommand(0, 1);
        assertTrue(HostWaits.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return radio.getLastSentTextMessageParams() != null;
            }
        }));
        assertEquals("01011112222", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Dinner at seven", radio.getLastSentTextMessageParams().getText());

        // Once the radio reports it sent, the service sends to the second number; after that
        // answer too, the message is in the sent box and the service is free for the next send.
        ChattingListTest.radioReportsSent(radio);
        assertTrue(HostWaits.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls for the second number rather than for non-null, since the params still
                // hold the first text until the next send replaces it.
                return "01033334444".equals(radio.getLastSentTextMessageParams().getDestinationAddress());
            }
        }));
        // Answering the second text as well; without it the message would not reach the sent box.
        ChattingListTest.radioReportsSent(radio);
        final android.net.Uri message = send.getData();
        assertTrue(HostWaits.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ChattingListTest.typeOf(mContext.getContentResolver(), message)
                        == android.provider.Telephony.Sms.MESSAGE_TYPE_SENT;
            }
        }));
    }

    /** Types a number and presses Enter, which makes it a recipient button. */
    private static void type(RecipientsEditor to, String number) {
        to.requestFocus();
        to.setText(number);
        // The editor's onKey is called directly with only the key-up event; no key-down is sent.
        to.onKey(to, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
