/*
 * Runs the box screens in landscape, where tapping a row of the R.id.created list puts a detail
 * fragment in the R.id.details pane beside it. setUp stores one inbox SMS, and both tests depend
 * on its being the only one: the search matches it, and the conversation list shows its thread.
 * tapFirstRow waits for the list's cursor, clicks row 0 and waits for the detail fragment's view
 * before returning it.
 */
package com.almero.app.mms.ui.viewer;

import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.ChattingMessageFragment;
import com.almero.app.mms.ui.msgbox.ConversationList;
import com.almero.app.mms.ui.msgbox.MsgboxList;
import com.almero.app.mms.ui.msgbox.SearchboxListContainer;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** In landscape the box lists show the tapped message in a second pane beside the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DualPaneTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, "01044440000");
        values.put(Sms.BODY, "second hello");
        values.put(Sms.DATE, 4000L);
        // Both tests wait for exactly one row in their list and one message in the thread, so this
        // is the only message stored.
        mResolver.insert(Sms.Inbox.CONTENT_URI, values);
    }

    /** A found message opens in DetailedMessageFragment; Move puts it in the saved (permanent) box. */
    @Test
    public void foundMessageOpensBesideTheListAndMovesToTheSavedBox() throws Exception {
        // "second" matches the body "second hello" stored in setUp.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "second");
        Activity activity = Robolectric.buildActivity(SearchboxListContainer.class, search).setup().get();
        final DetailedMessageFragment details = (DetailedMessageFragment) tapFirstRow(activity);
        assertEquals("second hello", details.getBody());

        shadowOf(activity).clickMenuItem(R.id.menu_detail_move);
        // Picks the first entry of the move dialog; the test expects that entry to be the saved
        // box, checked as box type 102.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The move is not awaited by the click, so the count is polled.
        assertTrue(waitFor(() -> savedBoxCount() == 1));
    }

    /** A tapped thread's messages show beside the conversation list. */
    @Test
    public void threadOpensBesideTheConversationList() throws Exception {
        Activity activity = Robolectric.buildActivity(ConversationList.class).setup().get();
        Fragment details = tapFirstRow(activity);
        assertTrue(details instanceof ChattingMessageFragment);
        ListView history = (ListView) details.getView().findViewById(R.id.history);
        // Footer views are subtracted so only messages are counted: 1, from setUp.
        assertTrue(waitFor(() -> history.getAdapter() != null
                && history.getAdapter().getCount() - history.getFooterViewsCount() == 1));
    }

    /** Taps the list's first row once it is loaded; the fragment then shown in the right pane. */
    private static Fragment tapFirstRow(Activity activity) throws Exception {
        final MsgboxList box = (MsgboxList) activity.getFragmentManager().findFragmentById(R.id.created);
        // The list fills from a cursor that may not be loaded yet; clicking before it has its one
        // row would hit an empty list.
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null && box.getAdapter().getCursor().getCount() == 1));
        ListView list = box.getListView();
        // Clicks position 0 with no view, passing the id the adapter reports for that row.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Waits for the fragment's view as well, since the first test reads the fragment and the
        // second calls getView on it right away.
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.details) != null
                && activity.getFragmentManager().findFragmentById(R.id.details).getView() != null));
        return activity.getFragmentManager().findFragmentById(R.id.details);
    }

    private int savedBoxCount() {
        // Counts every SMS whose box type is 102, bound as a string argument.
        Cursor c = mResolver.query(Sms.CONTENT_URI, null, "x_extra_boxtype = ?", new String[] { "102" }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
