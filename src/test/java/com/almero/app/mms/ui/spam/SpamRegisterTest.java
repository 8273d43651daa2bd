/*
 * Registers a number through the spam-number list and its editor, then feeds an SMS from that
 * number into the receive path and checks which box the stored message lands in. The UI half ends
 * when the editor finishes with RESULT_OK. The receive half calls PrivilegedSmsReceiver, builds
 * the SmsReceiverService it started, and polls the SMS provider for the stored row. deliverPdu
 * builds the raw message the receiver gets.
 */
package com.almero.app.mms.ui.spam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.widget.EditText;

import com.almero.app.mms.HostWaits;
import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.PrivilegedSmsReceiver;
import com.almero.app.mms.transaction.SmsReceiverService;
import com.android.internal.telephony.GsmAlphabet;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

/** A number registered on the spam number screen sends its later messages to the spam box. */
@RunWith(RobolectricTestRunner.class)
public class SpamRegisterTest {
    private static final String SPAMMER = "01055556666";

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        SettingEnvPersister.setSpamMsgBlock(true); // spam blocking on, as by default
    }

    @Test
    public void registeredNumberSendsLaterSmsToSpamBox() throws Exception {
        // Spam numbers screen: Add opens the editor, the number is typed and confirmed.
        Intent open = new Intent(mContext, RegisterSpam.class).putExtra("spamtype", "spamnum");
        RegisterSpam numbers = Robolectric.buildActivity(RegisterSpam.class, open).setup().get();
        // Runs the list's queued main-thread work before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(numbers).clickMenuItem(R.id.menu_compose);
        // The compose item starts the editor for a result; its intent is reused to build the
        // editor, so the editor gets the extras the list passed.
        ShadowActivity.IntentForResult add = shadowOf(numbers).getNextStartedActivityForResult();
        assertNotNull(add);
        SpamEditor editor = Robolectric.buildActivity(SpamEditor.class, add.intent).setup().get();
        ((EditText) editor.findViewById(R.id.spam_editor)).setText(SPAMMER);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_confirm));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // A text from that number then arrives.
        Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
        deliver.putExtra("pdus", new Object[] { deliverPdu(SPAMMER, "Cheap loans today") });
        deliver.putExtra("format", "3gpp");
        // The receiver is called directly with the PDU rather than through a broadcast, and is
        // expected to hand the work to SmsReceiverService.
        new PrivilegedSmsReceiver().onReceive(mContext, deliver);
        Intent started = HostWaits.nextStartedService(SmsReceiverService.class);
        assertNotNull(started);
        // The service is created and given one start command with flags 0 and start id 1; its work
        // is not awaited here, hence the poll below.
        Robolectric.buildService(SmsReceiverService.class, started).create().startCommand(0, 1);
        // boxOf gives -1 until a row with this body exists, so this waits for the insert before
        // the box is checked.
        HostWaits.waitFor(() -> boxOf("Cheap loans today") >= 0);
        // 101 is the x_extra_boxtype value the test expects for the spam box.
        assertEquals(101, boxOf("Cheap loans today"));
    }

    private int boxOf(String body) {
        Cursor c = mContext.getContentResolver().query(Sms.CONTENT_URI, new String[] { "x_extra_boxtype" },
                Sms.BODY + " = ?", new String[] { body }, null);
        try {
            // -1 when no message has this body; otherwise the first match's box type.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** A GSM SMS-DELIVER PDU without SMSC address, 7-bit text. */
    private static byte[] deliverPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length is the count of digits, not bytes: 11 for SPAMMER, written as six
        // bytes by the loop.
        pdu.write(from.length());
        pdu.write(0x81);
        // Packs the digits two per byte, the first of each pair in the low nibble: "01" gives
        // 0x10. The odd eleventh digit gets 0x0F as its high nibble, so the final '6' becomes
        // 0xF6.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[] { 0x42, 0x10, 0x31, 0x21, 0x43, 0x65, 0x00 });
        // The body follows as GSM 7-bit packed septets.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }
}
