/*
 * Sets up the phone's parts that this app relies on but does not own, for the start and the
 * tests under Robolectric: the message store (TelephonyStore), the MMS server (MmsServer) and
 * the call log (CallLogStore).
 */
package com.android.providers.telephony;

import android.content.Context;
import android.os.Environment;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.CallLogStore;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.IOException;

public final class PhoneStandIns {
    /**
     * The telephony provider's authorities: messages, the APN list (telephony/carriers) and the
     * OEM secret box (mmssdk/secretbox).
     */
    private static final String AUTHORITIES = "sms;mms;mms-sms;telephony;mmssdk";
    /** The SIM's SMS centre as the radio reports it: the quoted number and its type of address. */
    private static final String SMSC = "\"+821090000500\",145";

    private PhoneStandIns() {
    }

    /** install(Context) for the Robolectric application. */
    public static MmsServer install() throws IOException {
        return install(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers the message store for content://sms, mms, mms-sms, telephony and mmssdk, starts
     * the MMS server on 127.0.0.1 and makes it the MMSC of the current APN, which is where the app's
     * TransactionSettings read it, and registers the call log for content://call_log. The radio
     * gets the SIM's SMS centre, which the phone's own messaging app may read and change
     * (SmsCenterInfo). The caller stops the server when done.
     */
    public static MmsServer install(Context context) throws IOException {
        Robolectric.buildContentProvider(TelephonyStore.class).create(AUTHORITIES);
        Robolectric.buildContentProvider(CallLogStore.class).create("call_log");
        MmsServer server = MmsServer.start(context);
        context.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, server.apnValues());
        ShadowSmsManager radio = Shadow.extract(SmsManager.getDefault());
        radio.setSmscAddressPermission(true);
        radio.setSmscAddress(SMSC);
        return server;
    }

    /**
     * For a test class: install() before each test, the MMS server stopped after it. With
     * readyPhone() the SIM is also ready, the phone has its own number and the data partition
     * has room, so the composer sends rather than reporting memory full.
     */
    public static final class Rule extends ExternalResource {
        private boolean mReadyPhone;
        private MmsServer mServer;

        public Rule readyPhone() {
            mReadyPhone = true;
            return this;
        }

        public MmsServer server() {
            return mServer;
        }

        @Override
        protected void before() throws IOException {
            mServer = install();
            if (mReadyPhone) {
                TelephonyManager telephony =
                        RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
                ShadowTelephonyManager phone = Shadow.extract(telephony);
                phone.setLine1Number("01099998888");
                phone.setSimState(TelephonyManager.SIM_STATE_READY);
                ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
            }
        }

        @Override
        protected void after() {
            mServer.stop();
        }
    }
}
