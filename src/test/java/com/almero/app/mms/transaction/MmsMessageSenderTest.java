package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.nextStartedService;
import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.Mms;

import com.android.providers.telephony.MmsServer;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApnConnectivityManager.class)
public class MmsMessageSenderTest {
    private static final String TO = "01033334444";
    private static final String TEXT = "See you there";

    private MmsServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = PhoneStandIns.install(mContext);
        MmsApnConnectivityManager.connectMms(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sentMessageEndsInSentBox() throws Exception {
        SendReq req = new SendReq();
        req.addTo(new EncodedStringValue(TO));
        req.setSubject(new EncodedStringValue("Tonight"));
        req.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setContentLocation("text_0.txt".getBytes());
        part.setData(TEXT.getBytes("UTF-8"));
        PduBody body = new PduBody();
        body.addPart(part);
        req.setBody(body);
        Uri draft = PduPersister.getPduPersister(mContext)
                .persist(req, Mms.Draft.CONTENT_URI, true, false, null);
        long threadId = Telephony.Threads.getOrCreateThreadId(mContext, TO);

        assertTrue(new MmsMessageSender(mContext, draft, TEXT.length()).sendMessage(threadId));

        Intent send = nextStartedService(TransactionService.class);
        assertNotNull(send);
        Robolectric.buildService(TransactionService.class, send).create().startCommand(0, 1);

        String id = String.valueOf(ContentUris.parseId(draft));
        assertTrue(waitFor(() -> count(Mms.Sent.CONTENT_URI, Mms._ID + " = ?", id) == 1));
        assertEquals(1, mServer.getReceivedRequests().size());
        assertEquals(TO, mServer.getReceivedRequests().get(0).getTo()[0].getString());
    }
}
