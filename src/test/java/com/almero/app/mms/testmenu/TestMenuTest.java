/*
 * Drives two test-menu screens. The multi-send test clicks the menu's third entry, builds the
 * screen from the recorded intent, types a number and a body, and checks the intent handed to
 * SmsSenderService: twenty identical destinations and a data URI to one outbox row. The push tests
 * drive MmsSMSPushTestActivity twice. In the first only a count is typed and nothing visible
 * happens. In the second the screen is started with counts in its intent while a provider that
 * stores nothing answers for the mms authority, and a failure toast is expected.
 */
package com.almero.app.mms.testmenu;

import static com.almero.app.mms.HostWaits.nextStartedService;
import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.widget.EditText;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.ui.TestMenuActivity;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The test menu: the SMS multi-send screen (one text to the same number twenty times, stored and handed to the sender) and the MMS & SMS push screen. */
@RunWith(RobolectricTestRunner.class)
public class TestMenuTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();

    @Test
    public void multiSendStoresTheTextAndSendsItTwentyTimes() throws Exception {
        // setup() runs create, start and resume, so the list adapter is filled before the list is
        // read.
        TestMenuActivity menu = Robolectric.buildActivity(TestMenuActivity.class).setup().get();
        ListView items = menu.getListView();
        // Position 2 is the third entry; checking its label keeps the click below aimed at the
        // multi-send screen if the menu order changes.
        assertEquals("SMS Multi-Send Test", items.getItemAtPosition(2));
        items.performItemClick(null, 2, items.getItemIdAtPosition(2));
        // Robolectric records the started intent instead of launching the activity, so the screen
        // is built by hand from that intent.
        Intent open = shadowOf(menu).getNextStartedActivity();
        SMSMultiSendTestActivity screen =
                Robolectric.buildActivity(SMSMultiSendTestActivity.class, open).setup().get();

        ((EditText) screen.findViewById(R.id.DestAddrEditBox)).setText("01012340000");
        ((EditText) screen.findViewById(R.id.MsgBodyEditBox)).setText("Load test");
        screen.findViewById(R.id.SendButton).performClick();

        // The next recorded start of SmsSenderService; null would mean the send click started no
        // sender.
        Intent send = nextStartedService(SmsSenderService.class);
        assertNotNull(send);
        String[] dests = new String[20];
        Arrays.fill(dests, "01012340000");
        // Comparing as lists checks every entry and the count, so an array with 19 or 21 copies
        // fails.
        assertEquals(Arrays.asList(dests), Arrays.asList(send.getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS)));
        // The intent's data URI names the stored message; its type and body are read back.
        Cursor row = screen.getContentResolver().query(send.getData(), new String[] { Sms.TYPE, Sms.BODY }, null, null, null);
        row.moveToFirst();
        // Type and body are joined so one assertion reports both, e.g. "4 Load test" for an outbox
        // row with that body.
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX + " Load test", row.getInt(0) + " " + row.getString(1));
        row.close();
    }

    @Test
    public void pushWithoutAMessageCountWaitsForIt() {
        // Only the count field is filled in before the click; the test expects no dialog and a
        // screen that keeps running.
        MmsSMSPushTestActivity screen = Robolectric.buildActivity(MmsSMSPushTestActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.mmssms_push_count_edittext)).setText("2");
        screen.findViewById(R.id.mmssms_push_count_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pushTheStoreRefusesIsReported() throws Exception {
        // Its insert returns null and its query returns no cursor, so every write to this
        // authority yields no URI.
        ContentProvider refusing = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        // Registers it under the "mms" authority for this test's content resolver.
        ShadowContentResolver.registerProviderInternal("mms", refusing);
        // Counts of 1 come in the intent itself, so the push is expected to run from creation
        // without the count button being pressed.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MmsSMSPushTestActivity.class)
                .putExtra("threadNum", 1).putExtra("msgNum", 1);
        Robolectric.buildActivity(MmsSMSPushTestActivity.class, push).setup();
        // Polls until a toast with text "Push Fail" has been shown; the result is asserted true.
        assertTrue(waitFor(() -> ShadowToast.showedToast("Push Fail")));
    }
}
