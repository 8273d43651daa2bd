package com.almero.app.mms.testmenu;

import static com.almero.app.mms.HostWaits.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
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

import java.util.Arrays;

/** The test menu's SMS multi-send screen: one text to the same number twenty times, stored and handed to the sender. */
@RunWith(RobolectricTestRunner.class)
public class TestMenuTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();

    @Test
    public void multiSendStoresTheTextAndSendsItTwentyTimes() throws Exception {
        TestMenuActivity menu = Robolectric.buildActivity(TestMenuActivity.class).setup().get();
        ListView items = menu.getListView();
        assertEquals("SMS Multi-Send Test", items.getItemAtPosition(2));
        items.performItemClick(null, 2, items.getItemIdAtPosition(2));
        Intent open = shadowOf(menu).getNextStartedActivity();
        SMSMultiSendTestActivity screen =
                Robolectric.buildActivity(SMSMultiSendTestActivity.class, open).setup().get();

        ((EditText) screen.findViewById(R.id.DestAddrEditBox)).setText("01012340000");
        ((EditText) screen.findViewById(R.id.MsgBodyEditBox)).setText("Load test");
        screen.findViewById(R.id.SendButton).performClick();

        Intent send = nextStartedService(SmsSenderService.class);
        assertNotNull(send);
        String[] dests = new String[20];
        Arrays.fill(dests, "01012340000");
        assertEquals(Arrays.asList(dests), Arrays.asList(send.getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS)));
        Cursor row = screen.getContentResolver().query(send.getData(), new String[] { Sms.TYPE, Sms.BODY }, null, null, null);
        row.moveToFirst();
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX + " Load test", row.getInt(0) + " " + row.getString(1));
        row.close();
    }
}
