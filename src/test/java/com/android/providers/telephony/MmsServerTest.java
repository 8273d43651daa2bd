package com.android.providers.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.TransactionSettings;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MmsServerTest {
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
    public void sendReqToAppsMmscComesBackAsSendConf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingEnvPersister.initPrefs(context);
        String mmsc = new TransactionSettings(context, null).getMmscUrl();
        assertEquals(mServer.getMmscUrl(), mmsc);

        SendReq req = new SendReq();
        req.addTo(new EncodedStringValue("01012345678"));
        HttpURLConnection connection = (HttpURLConnection) new URL(mmsc).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
        OutputStream out = connection.getOutputStream();
        out.write(new PduComposer(context, req).make());
        out.close();
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            body.write(b);
        }
        in.close();

        SendConf conf = (SendConf) new PduParser(body.toByteArray(), true).parse();
        assertEquals(PduHeaders.RESPONSE_STATUS_OK, conf.getResponseStatus());
        assertArrayEquals(req.getTransactionId(), conf.getTransactionId());
        assertNotNull(conf.getMessageId());
        assertEquals(1, mServer.getReceivedRequests().size());
    }
}
