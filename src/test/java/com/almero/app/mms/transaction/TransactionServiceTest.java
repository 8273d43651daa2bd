package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.nextStartedService;
import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.transaction.TransactionTests.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.provider.Telephony.Mms;

import com.android.providers.telephony.MmsServer;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApnConnectivityManager.class)
public class TransactionServiceTest {
    private static final String TO = "01011112222";

    private MmsServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Free data storage: with none, the download stops as low on memory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        // This phone's own number, which the acknowledgement to the MMSC carries as From.
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setLine1Number(TO);
        mServer = PhoneStandIns.install(mContext);
        MmsApnConnectivityManager.connectMms(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void pushedNotificationEndsWithRetrievedMessageInInboxAndPopup() throws Exception {
        NotificationInd ind = mServer.hold("01055556666", TO, "Lunch", "At noon?");
        Intent push = new Intent(SmsReceiver.WAP_PUSH_DELIVER_ACTION);
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", mServer.compose(ind));

        new PrivilegedSmsReceiver().onReceive(mContext, push);

        final Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = nextStartedService(TransactionService.class)) != null));
        TransactionService service = Robolectric.buildService(TransactionService.class, started[0])
                .create().startCommand(0, 1).get();

        // The service stops itself once the transaction has ended, its acknowledgement sent.
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()
                && count(Mms.Inbox.CONTENT_URI,
                        Mms.MESSAGE_TYPE + " = ? AND " + Mms.SUBJECT + " = ?",
                        String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF), "Lunch") == 1));
        // The popup screen, through a broadcast that names the app (see PrivilegedSmsReceiverTest).
        final Intent[] popup = new Intent[1];
        assertTrue(waitFor(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        assertEquals(MessageNotificationAlertPopup.class.getName(), popup[0].getComponent().getClassName());
        assertEquals(mContext.getPackageName(), popup[0].getPackage());
    }
}
