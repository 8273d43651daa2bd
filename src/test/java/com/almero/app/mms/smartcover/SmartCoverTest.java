/*
 * Exercises the smart cover and the call log against the stores set up by the PhoneStandIns rule,
 * using HostWaits to poll for work done off the test thread. The first test makes the product a
 * cover model by overriding ro.product.sys_name and running Product.Init again. It seeds an unread
 * SMS and a new missed call, broadcasts the cover's start action, and starts the SmartCoverService
 * the app requested. It then reads the rows of the list that appears in a window. The second test
 * passes the query handler a null cursor. The third sends an SMS through SmsSenderService, reports
 * it as sent, and looks up the call log entry written for it.
 */
package com.almero.app.mms.smartcover;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.Product;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The smart cover lists the store's unread messages and the call log's missed calls; the
 * messages the app sends land in the call log as message entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCoverTest {
    private static final String FRIEND = "01055556666";
    private static final String CALLER = "01077778888";

    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Product.Init runs again after the override, so Product picks up the cleared model name
        // before the next test.
        ShadowSystemProperties.override("ro.product.sys_name", "");
        Product.Init();
    }

    @Test
    public void coverHostShowsUnreadMessagesAndMissedCalls() throws Exception {
        ShadowSystemProperties.override("ro.product.sys_name", "EF60S");
        Product.Init();
        ContentValues sms = new ContentValues();
        sms.put(Sms.ADDRESS, FRIEND);
        sms.put(Sms.BODY, "See you at eight");
        sms.put(Sms.DATE, 1700000000000L);
        mContext.getContentResolver().insert(Sms.Inbox.CONTENT_URI, sms);
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, CALLER);
        call.put(Calls.TYPE, Calls.MISSED_TYPE);
        // NEW = 1 marks the missed call as not yet seen, which is what the cover lists.
        call.put(Calls.NEW, 1);
        // The call is dated 60 000 ms after the SMS, and the rows expected below list the call
        // first.
        call.put(Calls.DATE, 1700000060000L);
        mContext.getContentResolver().insert(Calls.CONTENT_URI, call);

        mContext.sendBroadcast(new Intent("com.almero.smartcover.START_INDEPENDENT_APPS.Contact"));
        // The broadcast only asks for the service. This returns the intent the app passed to
        // startService, and the service is then built and started by hand with that intent.
        Intent start = waitForStartedService(SmartCoverService.class);
        assertNotNull(start);
        Robolectric.buildService(SmartCoverService.class, start).create().startCommand(0, 1);

        final ListView[] list = new ListView[1];
        // The one-element array lets the lambda hand the found list out; waitFor polls until the
        // cover window holds a list.
        assertTrue(waitFor(() -> (list[0] = coverList()) != null));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            View row = list[0].getAdapter().getView(i, null, list[0]);
            // Dashes are stripped because the name column can show the number formatted. The
            // caller has no contact, so its snippet reads "Not in contacts".
            rows.add(text(row, R.id.contact_name).replace("-", "") + " | " + text(row, R.id.snippet));
        }
        assertEquals(Arrays.asList(CALLER + " | Not in contacts", FRIEND + " | See you at eight"),
                rows);
    }

    @Test
    public void coverQueryWithoutCallLogDoesNotCrash() {
        // The call log cannot be read (e.g. its permission is denied): the query handler gets no
        // cursor for the call query.
        NewMessageQueryHandler handler =
                new NewMessageQueryHandler(mContext.getContentResolver(), mContext);
        // Token 0 with a null cookie and cursor; the test passes as long as no exception escapes.
        handler.onQueryComplete(0, null, null);
    }

    @Test
    public void sentSmsLandsInCallLogAsMessageEntry() throws Exception {
        shadowOf(mContext.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        Intent intent = new Intent(mContext, SmsSenderService.class);
        intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, new String[] { FRIEND });
        intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, "On my way");
        Robolectric.buildService(SmsSenderService.class, intent).create().startCommand(0, 1);
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // Polls until the SmsManager shadow has recorded a text send.
        assertTrue(waitFor(() -> radio.getLastSentTextMessageParams() != null));
        // Fires the sent PendingIntent with RESULT_OK, as the radio does on success; the call log
        // entry is awaited only after this.
        radio.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);

        String[] entry = { null };
        // Concatenates type, logtype, msg_type and msg_id into one string, so a single column can
        // be polled and compared at once.
        assertTrue(waitFor(() -> (entry[0] = first(Calls.CONTENT_URI,
                "type || ' ' || logtype || ' ' || msg_type || ' ' || msg_id", Calls.NUMBER + " = ?",
                FRIEND)) != null));
        // Expected: the outgoing call type, logtype 1, msg_type SMS, and a msg_id equal to the _id
        // of the stored SMS with this body.
        assertEquals(Calls.OUTGOING_TYPE + " 1 SMS "
                + first(Sms.CONTENT_URI, Sms._ID, Sms.BODY + " = ?", "On my way"), entry[0]);
    }

    /** The list in the cover window, once the app has put it there. */
    private ListView coverList() {
        // Searches every view the shadow window manager holds for a layout_bottom with a child,
        // and takes that first child as the list.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            ViewGroup bottom = window.findViewById(R.id.layout_bottom);
            if (bottom != null && bottom.getChildCount() > 0) {
                return (ListView) bottom.getChildAt(0);
            }
        }
        // Null until the service has added its window, which keeps waitFor polling.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String first(Uri uri, String column, String selection, String arg) {
        try (Cursor c = mContext.getContentResolver().query(uri, new String[] { column },
                selection, new String[] { arg }, null)) {
            // Returns the first row's only column, or null when no row matches; try-with-resources
            // closes the cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
