package com.almero.app.mms.ui;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChattingListTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule().readyPhone();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // As on the phone (API 35, target 34): a receiver for the app's own broadcasts must say it is not exported.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void showsThreadMessagesAndSendsTypedReply() throws Exception {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, "01012345678");
        values.put(Sms.BODY, "See you at noon");
        long threadId = threadOf(resolver, resolver.insert(Sms.Inbox.CONTENT_URI, values));

        Intent intent = new Intent(mContext, ChattingList.class).setData(Conversation.getUri(threadId));
        ChattingList activity = Robolectric.buildActivity(ChattingList.class, intent).setup().get();

        // The thread's one message, as its bubble shows it.
        final ListView list = (ListView) activity.findViewById(R.id.history);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null
                        && list.getAdapter().getCount() - list.getFooterViewsCount() == 1;
            }
        }));
        View row = list.getAdapter().getView(0, null, list);
        TextView body = (TextView) row.findViewById(R.id.text_view);
        assertEquals("See you at noon", body.getText().toString());

        // A reply typed into the editor and sent goes to the sender service, then to the radio.
        final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        radio.clearLastSentTextMessageParams();
        SlideModelEdit editor = (SlideModelEdit) activity.findViewById(R.id.mmseditor_view_slide_editor);
        editor.getEditor().setText("On my way");
        activity.findViewById(R.id.send_button).performClick();

        Intent send = waitForStartedService(SmsSenderService.class);
        assertNotNull(send);
        Robolectric.buildService(SmsSenderService.class, send).create().startCommand(0, 1);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return radio.getLastSentTextMessageParams() != null;
            }
        }));
        assertEquals("01012345678", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", radio.getLastSentTextMessageParams().getText());

        // The radio reports it sent: the service moves the reply to the sent box and is free for the next send.
        radioReportsSent(radio);
        final Uri reply = send.getData();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return typeOf(mContext.getContentResolver(), reply) == Sms.MESSAGE_TYPE_SENT;
            }
        }));
    }

    /**
     * The radio answers the last text it was given as a phone's radio does, through its sent intent.
     * SmsSenderService sends one text at a time and takes the next only after this answer (or its
     * 60 s time-out), keeping its queue across service instances: a test that sends must answer.
     */
    static void radioReportsSent(ShadowSmsManager radio) throws Exception {
        radio.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
    }

    static int typeOf(ContentResolver resolver, Uri message) {
        Cursor c = resolver.query(message, new String[] { Sms.TYPE }, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    static long threadOf(ContentResolver resolver, Uri message) {
        Cursor c = resolver.query(message, new String[] { "thread_id" }, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
