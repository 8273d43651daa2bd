/*
 * Tests the report and recipient screens against rows stored in the telephony provider of
 * `PhoneStandIns.Rule`. `sentMmsDeliveredToA` builds the fixture for the MMS report list and the
 * delivery report: a sent MMS to A and B with message id "mid-1", plus a delivery indication from
 * A carrying the same id, so only A has a report. The other tests open `RecipientListActivity`,
 * `FromNumEditActivity` and `SmsSentFailedListActivity` from intent extras or a stored failed SMS.
 * They check the intent each screen starts or the result it returns.
 */
package com.almero.app.mms.ui;

import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The report and recipient lists: MMS reports, a message's delivery report, recipients, from number, failed sends. */
@RunWith(RobolectricTestRunner.class)
public class ReportListsTest {
    private static final String A = "01011112222";
    private static final String B = "01033334444";

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** An MMS sent to A and B (reports asked for) whose delivery report came back from A; its id. */
    private long sentMmsDeliveredToA() throws Exception {
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue(A), new EncodedStringValue(B) });
        // Reports are requested, so a recipient with no delivery indication shows as Pending
        // rather than having no status.
        req.setDeliveryReport(PduHeaders.VALUE_YES);
        PduPersister persister = PduPersister.getPduPersister(mContext);
        Uri sent = persister.persist(req, Mms.Sent.CONTENT_URI, true, false, null);
        ContentValues id = new ContentValues();
        // The message id is set through an update of the stored row; the `DeliveryInd` below
        // carries the same "mid-1", which is what ties A's report to this message.
        id.put(Mms.MESSAGE_ID, "mid-1");
        mContext.getContentResolver().update(sent, id, null, null);
        // As SmsReceiver stores a pushed m-delivery-ind.
        DeliveryInd ind = new DeliveryInd();
        ind.setMessageId("mid-1".getBytes());
        ind.setTo(new EncodedStringValue[] { new EncodedStringValue(A) });
        ind.setStatus(PduHeaders.STATUS_RETRIEVED);
        // The date is in seconds, so the milliseconds from the clock are divided by 1000.
        ind.setDate(System.currentTimeMillis() / 1000);
        persister.persist(ind, Mms.Inbox.CONTENT_URI, true, false, null);
        // The id at the end of the stored message's URI, which the report screens open it by.
        return ContentUris.parseId(sent);
    }

    @Test
    public void mmsReportListShowsDeliveryAndOpensSentMessage() throws Exception {
        long sentId = sentMmsDeliveredToA();
        MmsReportListActivity activity = Robolectric.buildActivity(MmsReportListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.report_list);
        // One row: the single delivery report, the one from A.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        TextView content = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.content);
        assertEquals(activity.getString(R.string.str_report_delivery, A), content.getText().toString());

        // Clicking the report row opens `ChattingList` with `select_msg_id` set to the sent
        // message's id.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChattingList.class.getName(), open.getComponent().getClassName());
        assertEquals(sentId, open.getLongExtra("select_msg_id", -1));
    }

    @Test
    public void deliveryReportGivesEachRecipientItsStatus() throws Exception {
        Intent intent = new Intent(mContext, DeliveryReportActivity.class)
                .putExtra("message_id", sentMmsDeliveredToA()).putExtra("message_type", "mms");
        DeliveryReportActivity activity = Robolectric.buildActivity(DeliveryReportActivity.class, intent).setup().get();
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The two rows joined into one string: A is Received from the `STATUS_RETRIEVED`
        // indication, B is Pending with none.
        assertEquals(A + " Received, " + B + " Pending", row(list, 0) + ", " + row(list, 1));
    }

    private static String row(ListView list, int position) {
        // A fresh view for the row; returns its recipient and status separated by a space, e.g.
        // "01011112222 Received".
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.recipient)).getText() + " "
                + ((TextView) v.findViewById(R.id.status)).getText();
    }

    @Test
    public void tappedRecipientIsCalled() throws Exception {
        Intent intent = new Intent(mContext, RecipientListActivity.class)
                .putExtra("recipientList", new ArrayList<String>(Arrays.asList(A, B)));
        RecipientListActivity activity = Robolectric.buildActivity(RecipientListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.recipient_list);
        assertEquals(2, list.getAdapter().getCount());
        // The click goes to the second row's `whole_layout`, so the call intent must be for B.
        list.getAdapter().getView(1, null, list).findViewById(R.id.whole_layout).performClick();
        final Intent[] call = new Intent[1];
        // The call is started after the click has been handled, so the test polls for the next
        // started activity.
        assertTrue(waitFor(() -> (call[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call[0].getAction());
        assertEquals("tel:" + B, call[0].getData().toString());
    }

    @Test
    public void fromNumberIsReturnedWithoutDashes() throws Exception {
        Intent intent = new Intent(mContext, FromNumEditActivity.class).putExtra("edit_fromnum", A);
        FromNumEditActivity activity = Robolectric.buildActivity(FromNumEditActivity.class, intent).setup().get();
        EditText editor = (EditText) activity.findViewById(R.id.from_editor);
        // The number is typed with dashes; the confirm click returns it with them removed,
        // "01055556666".
        editor.setText("010-5555-6666");
        activity.findViewById(R.id.bottom_delete_confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("01055556666", shadowOf(activity).getResultIntent().getStringExtra("edit_fromnum"));
    }

    @Test
    public void failedSmsIsResentToTheRecipientsItFailedFor() throws Exception {
        // The SIM is set ready before the screen opens; the resend below is then expected to start
        // the sender service.
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        ContentValues values = new ContentValues();
        // Two addresses joined by ";" with results "0,1", one result per address in order. The
        // list then shows one row, B, and only B is resent to.
        values.put(Sms.ADDRESS, A + ";" + B);
        values.put(Sms.BODY, "Running late");
        values.put("x_send_result", "0,1");
        values.put("x_extra_boxtype", 5);
        Uri failed = mContext.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
        Intent intent = new Intent(mContext, SmsSentFailedListActivity.class).setData(failed);
        SmsSentFailedListActivity activity = Robolectric.buildActivity(SmsSentFailedListActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.sms_sentfailed_list);
        assertEquals(1, rows.getChildCount());
        assertEquals(B, ((TextView) rows.getChildAt(0).findViewById(R.id.sendfailed_listtext)).getText().toString());

        activity.findViewById(R.id.bottom_delete_confirm_button).performClick();
        final Intent[] send = new Intent[1];
        assertTrue(waitFor(() -> (send[0] = shadowOf(activity).getNextStartedService()) != null));
        assertEquals(SmsSenderService.class.getName(), send[0].getComponent().getClassName());
        assertArrayEquals(new String[] { B }, send[0].getStringArrayExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS));
        // Resending moves the stored message to the outbox type.
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, ChattingListTest.typeOf(mContext.getContentResolver(), failed));
    }

    @Test
    public void failedSmsDeletedBeforeItsListOpensClosesTheList() throws Exception {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, A);
        values.put(Sms.BODY, "Running late");
        values.put("x_send_result", "1");
        values.put("x_extra_boxtype", 5);
        Uri failed = mContext.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
        // The row is deleted before the screen opens, so the screen finds nothing to list and
        // finishes during setup.
        mContext.getContentResolver().delete(failed, null, null);
        Intent intent = new Intent(mContext, SmsSentFailedListActivity.class).setData(failed);
        SmsSentFailedListActivity activity = Robolectric.buildActivity(SmsSentFailedListActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
