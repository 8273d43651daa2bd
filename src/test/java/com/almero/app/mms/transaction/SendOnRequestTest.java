/*
 * Drives the two send entry points that show no screen and checks what they leave in the store and
 * which service they start. The two text tests give numbers written with dashes and expect DESTS
 * back digits-only. They share assertQueued, which waits for the started SmsSenderService intent,
 * reads its recipient extra and the outbox row its data URI points to. The picture test takes the
 * same receiver path with a file list and no text. It expects TransactionService instead, and an
 * MMS outbox message whose body holds an image part.
 */
package com.almero.app.mms.transaction;

import static com.almero.app.mms.HostWaits.waitForStartedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * A text that another app (SkySendMsgReceiver) or the phone's respond-via-message
 * (SmsNoConfirmationSendService) asks for goes into the outbox for its recipients and on to the
 * sender service, with no screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SendOnRequestTest {
    /**
     * Digits-only form of the numbers each request writes with dashes. assertQueued compares the
     * sender intent's recipients with this array in order, so it checks both the dash removal and
     * the recipient order.
     */
    private static final String[] DESTS = { "01011112222", "01033334444" };

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void otherAppsSendRequestIsQueuedForEachRecipient() throws Exception {
        Intent request = new Intent(SkySendMsgReceiver.SEND_ACTION,
                Uri.parse("msgto:010-1111-2222;010-3333-4444"));
        request.putExtra("msg_body", "Your parcel has arrived");
        new SkySendMsgReceiver().onReceive(mContext, request);

        assertQueued("Your parcel has arrived");
    }

    @Test
    public void respondViaMessageIsQueuedForTheCaller() throws Exception {
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
                Uri.parse("smsto:010-1111-2222;01033334444"));
        respond.putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        // startCommand(0, 1) passes flags 0 and start id 1, as the platform does for a first
        // start.
        Robolectric.buildService(SmsNoConfirmationSendService.class, respond).create()
                .startCommand(0, 1);

        assertQueued("Can't talk now");
    }

    @Test
    public void otherAppsPictureWithoutTextIsQueuedAsMms() throws Exception {
        File file = new File(mContext.getCacheDir(), "parcel.png");
        FileOutputStream out = new FileOutputStream(file);
        // An 8x8 bitmap written out as PNG gives the receiver a real image file to read, not just
        // a file name.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
        out.close();
        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(Uri.fromFile(file));
        Intent request = new Intent(SkySendMsgReceiver.SEND_ACTION, Uri.parse("msgto:010-1111-2222"));
        // Only the file extra is set and there is no msg_body, so the request carries no text at
        // all.
        request.putParcelableArrayListExtra("file", files);
        new SkySendMsgReceiver().onReceive(mContext, request);

        // TransactionService being started, not SmsSenderService, is what shows the request was
        // turned into an MMS.
        Intent send = waitForStartedService(TransactionService.class);
        assertNotNull(send);
        Cursor c = mContext.getContentResolver().query(Mms.Outbox.CONTENT_URI,
                new String[] { Mms._ID }, null, null, null);
        assertTrue(c.moveToFirst());
        // Loads the first outbox row back through PduPersister to get the parts it stored; the
        // cast to SendReq relies on an outbox MMS being stored as a send request.
        PduBody body = ((SendReq) PduPersister.getPduPersister(mContext).load(
                ContentUris.withAppendedId(Mms.CONTENT_URI, c.getLong(0)))).getBody();
        c.close();
        boolean image = false;
        for (int i = 0; i < body.getPartsNum(); i++) {
            // Content types are stored as bytes. Any part whose type starts with image/ makes the
            // check pass, whatever other parts the body also holds.
            image |= new String(body.getPart(i).getContentType()).startsWith("image/");
        }
        assertTrue(image);
    }

    /** The sender service is started for an outbox message holding the text for both numbers. */
    private void assertQueued(String body) throws Exception {
        // Yields null if the service was not started in time, and assertNotNull turns that into a
        // failure.
        Intent send = waitForStartedService(SmsSenderService.class);
        assertNotNull(send);
        assertArrayEquals(DESTS, send.getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS));
        Cursor c = mContext.getContentResolver().query(send.getData(),
                new String[] { Sms.TYPE, Sms.ADDRESS, Sms.BODY }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, c.getInt(0));
        // The outbox row keeps all recipients in one address column, so each number is looked for
        // inside it rather than compared exactly; the column value doubles as the failure message.
        assertTrue(c.getString(1), c.getString(1).contains(DESTS[0]) && c.getString(1).contains(DESTS[1]));
        assertEquals(body, c.getString(2));
        c.close();
    }
}
