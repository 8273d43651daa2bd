package com.almero.app.mms.ui.msgbox;

import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.UserHandle;
import android.provider.Telephony.Sms;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The message box screens driven as a user does: deleting in the thread and box lists, listing,
 * search and its suggestions, spam restore.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxJobsTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Three threads; the list shows the newest first: 0333, 0222, 0111.
        sms("01011110000", "first thread", 1000L, 1);
        sms("01022220000", "second thread", 2000L, 1);
        sms("01033330000", "third thread", 3000L, 1);
    }

    /** Fewer than half checked: the checked threads go (IN list), their saved-box copies stay. */
    @Test
    public void deletingOneThreadKeepsOthersAndItsSavedMessages() throws Exception {
        sms("01033330000", "kept in the permanent box", 500L, 102);
        deleteRows(0);
        assertEquals("[kept in the permanent box, first thread, second thread]", bodies().toString());
    }

    /** More than half checked: the unchecked threads are kept (NOT IN list), the rest go. */
    @Test
    public void deletingMostThreadsKeepsTheUncheckedOne() throws Exception {
        deleteRows(0, 2);
        assertEquals("[second thread]", bodies().toString());
    }

    /** Every thread checked: the whole thread box is emptied. */
    @Test
    public void deletingAllThreadsEmptiesTheStore() throws Exception {
        deleteRows(0, 1, 2);
        assertEquals("[]", bodies().toString());
    }

    /** A thread checked and unchecked again is kept when fewer than half stay checked (IN list). */
    @Test
    public void threadUncheckedAgainIsKeptWithFewChecked() throws Exception {
        sms("01044440000", "fourth thread", 4000L, 1);
        sms("01055550000", "fifth thread", 5000L, 1);
        deleteRows(0, 0, 1);
        assertEquals("[first thread, second thread, third thread, fifth thread]", bodies().toString());
    }

    /** A thread unchecked after checking every row is kept (NOT IN list, not the whole box). */
    @Test
    public void threadUncheckedAfterCheckingAllIsKept() throws Exception {
        deleteRows(0, 1, 2, 2);
        assertEquals("[first thread]", bodies().toString());
    }

    /** A box row unchecked after checking every row is kept, not the whole box deleted. */
    @Test
    public void boxRowUncheckedAfterCheckingAllIsKept() throws Exception {
        Activity activity = host();
        deleteRows(activity, open(activity, MsgboxList.LIST_TYPE_INBOX), 0, 1, 2, 2);
        assertEquals("[first thread]", bodies().toString());
    }

    /** Most of a box checked: the box keeps its unchecked rows, other boxes are not touched. */
    @Test
    public void deletingMostOfTheInboxKeepsUncheckedAndSentMessages() throws Exception {
        ContentValues sent = new ContentValues();
        sent.put(Sms.ADDRESS, "01011110000");
        sent.put(Sms.BODY, "a reply");
        sent.put(Sms.DATE, 5000L);
        mResolver.insert(Sms.Sent.CONTENT_URI, sent);
        Activity activity = host();
        deleteRows(activity, open(activity, MsgboxList.LIST_TYPE_INBOX), 0, 2);
        assertEquals("[second thread, a reply]", bodies().toString());
    }

    /** A search intent (query trimmed) lists the messages whose text holds the words. */
    @Test
    public void searchFindsMessagesByText() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", " second ");
        SearchboxListContainer activity = Robolectric.buildActivity(SearchboxListContainer.class, search).setup().get();
        final SearchboxList box = (SearchboxList) activity.getFragmentManager().findFragmentById(R.id.created);
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null));
        Cursor found = box.getAdapter().getCursor();
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("second thread", found.getString(found.getColumnIndexOrThrow("body")));
    }

    /** A found message with a dotted capital I before the words shows its row, the words marked. */
    @Test
    public void searchShowsRowOfTextWithDottedCapitalI() throws Exception {
        sms("01044440000", "\u0130stanbul meeting", 4000L, 1);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "meeting");
        SearchboxListContainer activity = Robolectric.buildActivity(SearchboxListContainer.class, search).setup().get();
        final SearchboxList box = (SearchboxList) activity.getFragmentManager().findFragmentById(R.id.created);
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null && box.getAdapter().getCount() == 1));
        View row = box.getAdapter().getView(0, null, box.getListView());
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TextView snippet = (TextView) row.findViewById(R.id.subject);
        Spanned shown = (Spanned) snippet.getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("meeting", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
    }

    /** A submitted search comes back as a suggestion, asked for as the screen's searchable asks. */
    @Test
    public void submittedSearchIsSuggestedWhenItsStartIsTyped() throws Exception {
        SearchboxListContainer activity = Robolectric.buildActivity(SearchboxListContainer.class).setup().get();
        SearchView view = (SearchView) activity.getActionBar().getCustomView().findViewById(R.id.search_view);
        view.setQuery("second", true);
        view.setQuery("first", true);
        // The searchable that SearchManager reads off the manifest (Robolectric's own answers null).
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                PackageManager.GET_META_DATA);
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(activity, info, UserHandle.myUserId());
        SearchManager manager = activity.getSystemService(SearchManager.class);
        final Cursor[] found = new Cursor[1];
        assertTrue(waitFor(() -> (found[0] = manager.getSuggestions(searchable, "sec")).getCount() == 1));
        found[0].moveToFirst();
        assertEquals("second",
                found[0].getString(found[0].getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
    }

    /** Restore on a spam box row puts the text back in the box it was received in. */
    @Test
    public void restoringSpamReturnsItToTheInbox() throws Exception {
        sms("01044440000", "caught as spam", 4000L, 101);
        SpamboxListContainer activity = Robolectric.buildActivity(SpamboxListContainer.class).setup().get();
        final SpamboxList box = (SpamboxList) activity.getFragmentManager().findFragmentById(R.id.created);
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null && box.getAdapter().getCursor().getCount() == 1));
        ListView list = box.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(waitFor(() -> boxOf("caught as spam") == 1));
    }

    /** The sent box lists sent texts only, the permanent box the saved ones only. */
    @Test
    public void sentAndPermanentBoxesListTheirOwnMessages() throws Exception {
        sms("01011110000", "kept for good", 4000L, 102);
        ContentValues sent = new ContentValues();
        sent.put(Sms.ADDRESS, "01022220000");
        sent.put(Sms.BODY, "on my way");
        mResolver.insert(Sms.Sent.CONTENT_URI, sent);
        assertEquals("[on my way]", snippets(MsgboxList.LIST_TYPE_OUTBOX).toString());
        assertEquals("[kept for good]", snippets(MsgboxList.LIST_TYPE_PERMBOX).toString());
    }

    /** The rows a box shows when opened in a screen of its own. */
    private List<String> snippets(int type) throws Exception {
        final MsgboxList box = open(host(), type);
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null));
        List<String> rows = new ArrayList<String>();
        Cursor c = box.getAdapter().getCursor();
        for (int i = 0; c.moveToPosition(i); i++) {
            rows.add(c.getString(c.getColumnIndexOrThrow("snippet")));
        }
        return rows;
    }

    private static Activity host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.msgbox_list);
        return activity;
    }

    private static MsgboxList open(Activity host, int type) {
        MsgboxList box = MsgboxList.newInstance(type);
        host.getFragmentManager().beginTransaction().add(R.id.created, box).commitNow();
        return box;
    }

    /** Opens the conversation list, picks Delete, taps the rows in turn and confirms. */
    private void deleteRows(int... rows) throws Exception {
        ConversationList activity = Robolectric.buildActivity(ConversationList.class).setup().get();
        deleteRows(activity, (MsgboxList) activity.getFragmentManager().findFragmentById(R.id.created), rows);
    }

    /**
     * In the box's screen, once the box is loaded and counted: Delete, tap the rows in turn (a
     * second tap unchecks), confirm.
     */
    private void deleteRows(Activity activity, final MsgboxList box, int... rows) throws Exception {
        assertTrue(waitFor(() -> box.getAdapter().getCursor() != null
                && box.getMessageBoxTotalCount() == box.getAdapter().getCursor().getCount()));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_delete));
        ListView list = box.getListView();
        Set<Integer> checked = new HashSet<Integer>();
        for (int row : rows) {
            list.performItemClick(null, row, list.getItemIdAtPosition(row));
            if (!checked.remove(row)) {
                checked.add(row);
            }
        }
        assertEquals(checked.size(), list.getCheckedItemCount());
        final int before = bodies().size();
        activity.findViewById(R.id.bottom_delete_confirm_button).performClick();
        assertTrue(waitFor(() -> bodies().size() < before));
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<String>();
        Cursor c = mResolver.query(Sms.CONTENT_URI, new String[] { Sms.BODY }, null, null, "date");
        try {
            while (c.moveToNext()) bodies.add(c.getString(0));
        } finally {
            c.close();
        }
        return bodies;
    }

    private int boxOf(String body) {
        Cursor c = mResolver.query(Sms.CONTENT_URI, new String[] { "x_extra_boxtype" }, Sms.BODY + " = ?",
                new String[] { body }, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private void sms(String address, String body, long date, int box) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, address);
        values.put(Sms.BODY, body);
        values.put(Sms.DATE, date);
        values.put("x_extra_boxtype", box);
        mResolver.insert(Sms.Inbox.CONTENT_URI, values);
    }
}
