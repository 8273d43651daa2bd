/*
 * Stores one SMS given a spam box type, opens the spam box list, taps its only row, and replays
 * the started intent into ChattingList. ChattingList must host SingleMessageFragment and show
 * exactly that message's body. Each stage waits with waitFor because the lists fill after setup
 * returns.
 */
package com.almero.app.mms.ui.msgbox;

import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Telephony.Sms;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.SingleMessageFragment;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tapped box row opens in the single message view (portrait: one pane). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class BoxMessageViewTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();

    @Test
    public void tappedSpamRowShowsInSingleView() throws Exception {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, "01044440000");
        values.put(Sms.BODY, "Win a prize now");
        // This box-type column is what places the row in the spam list, which the count of one
        // below confirms.
        values.put("x_extra_boxtype", 101);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);
        SpamboxListContainer boxes = Robolectric.buildActivity(SpamboxListContainer.class).setup().get();
        final SpamboxList box = (SpamboxList) boxes.getFragmentManager().findFragmentById(R.id.created);
        // Waits until the adapter's cursor holds exactly the one stored row.
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null && box.getAdapter().getCursor().getCount() == 1));

        ListView list = box.getListView();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        final Intent[] open = new Intent[1];
        // The intent is caught in a one-slot array so the lambda can hand it out of the wait.
        assertTrue(waitFor(() -> (open[0] = shadowOf(boxes).getNextStartedActivity()) != null));
        assertEquals(ChattingList.class.getName(), open[0].getComponent().getClassName());

        // Robolectric only records a started activity, so the captured intent is built into a new
        // ChattingList here.
        ChattingList viewer = Robolectric.buildActivity(ChattingList.class, open[0]).setup().get();
        assertTrue(viewer.getFragmentManager().findFragmentById(R.id.created) instanceof SingleMessageFragment);
        final ListView history = (ListView) viewer.findViewById(R.id.history);
        assertTrue(waitFor(() -> history.getAdapter() != null
                && history.getAdapter().getCount() - history.getFooterViewsCount() == 1));
        // The row is built directly with getView and no recycled view; its text_view child holds
        // the body.
        TextView body = (TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.text_view);
        assertNotNull(body);
        assertEquals("Win a prize now", body.getText().toString());
    }
}
