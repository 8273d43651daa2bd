package com.almero.app.mms.ui.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Telephony;

import com.almero.app.mms.HostWaits;
import com.almero.app.mms.R;
import com.android.providers.telephony.MmsServer;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The inbox box lists the received messages of the message store and leaves the sent ones out.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxListTest {
    private MmsServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = PhoneStandIns.install();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void listsReceivedMessagesOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        insertSms(resolver, Telephony.Sms.Inbox.CONTENT_URI, "01012345678", "Lunch at noon?");
        insertSms(resolver, Telephony.Sms.Sent.CONTENT_URI, "01012345678", "Sure");

        activity.setContentView(R.layout.msgbox_list);
        InboxList list = (InboxList) MsgboxList.newInstance(MsgboxList.LIST_TYPE_INBOX);
        activity.getFragmentManager().beginTransaction().add(R.id.created, list).commitNow();

        // The list's query runs on the AsyncQueryHandler's thread and lands on the main looper.
        HostWaits.waitFor(() -> list.getAdapter().getCursor() != null);

        Cursor cursor = list.getAdapter().getCursor();
        assertNotNull(cursor);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Lunch at noon?", cursor.getString(cursor.getColumnIndexOrThrow("snippet")));
        assertEquals("sms", cursor.getString(cursor.getColumnIndexOrThrow("x_msg_type")));
    }

    private static void insertSms(ContentResolver resolver, android.net.Uri box, String address,
            String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        assertNotNull(resolver.insert(box, values));
    }
}
