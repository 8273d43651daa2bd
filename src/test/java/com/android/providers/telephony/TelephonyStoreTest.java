package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.TelephonyExtend;

import com.almero.app.mms.data.header.DataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.data.header.ThreadDataHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyStoreTest {
    /** The columns and order the message box lists (SentboxList, SpamboxList...) query. */
    private static final String[] BOX_PROJECTION = {"x_msg_type", "date", "_id", "thread_id",
            "recipient_ids", "snippet", "read", "msg_box", "x_sub_msg_type", "x_extra_boxtype"};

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
    public void receivedSmsMakesListedThreadAndInboxRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, "010-1234-5678");
        values.put(Telephony.Sms.BODY, "See you at noon");
        assertNotNull(resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values));

        // The thread list as ThreadboxList asks for it.
        Cursor threads = resolver.query(Telephony.Threads.CONTENT_URI, null,
                "x_thread_message_count > 0", null, "x_thread_read ASC, x_thread_date DESC limit 500");
        assertEquals(1, threads.getCount());
        threads.moveToFirst();
        ThreadDataHeader thread = new ThreadDataHeader(threads);
        threads.close();
        assertEquals("See you at noon", thread.getThreadSnippet());
        assertEquals(Integer.valueOf(1), thread.getUnreadMessageCount());
        assertEquals(Integer.valueOf(0), thread.getThreadRead());

        Cursor inbox = resolver.query(TelephonyExtend.MmsSmsExtend.INBOX_CONTENT_URI, BOX_PROJECTION,
                null, null, "read ASC, date DESC limit 500");
        assertEquals(1, inbox.getCount());
        inbox.moveToFirst();
        MmsSmsDataHeader row = new MmsSmsDataHeader(inbox);
        inbox.close();
        assertEquals("sms", row.getMsgType());
        assertEquals(thread.getThreadId(), row.getThreadId());
        assertEquals("See you at noon", row.getSnippet());
        assertEquals(thread.getRecipientIds(), row.getRecipientIds());

        assertEquals(1, count(resolver, TelephonyExtend.MmsSmsExtend.INBOX_COUNT_URI));
        assertEquals(1, count(resolver, TelephonyExtend.MmsSmsExtend.NEWINCOMINGMSG_URI));
        assertEquals(0, count(resolver, TelephonyExtend.MmsSmsExtend.SENTBOX_COUNT_URI));
        Cursor spam = resolver.query(TelephonyExtend.MmsSmsExtend.SPAMBOX_CONTENT_URI, BOX_PROJECTION,
                null, null, "read ASC, date DESC limit -1");
        assertFalse(spam.moveToFirst());
        spam.close();
    }

    /** Reads a count URI the way MsgboxUtil.getMsgboxCount does. */
    private static int count(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        c.moveToFirst();
        int n = new DataHeader(c).getCount();
        c.close();
        return n;
    }
}
