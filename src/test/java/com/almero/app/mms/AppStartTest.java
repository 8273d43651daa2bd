/*
 * Starts the app through Start.run, takes the last activity it returns and checks that it is a
 * ConversationList whose list holds two thread rows, the first showing the expected subject.
 */
package com.almero.app.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.ui.msgbox.ConversationList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensConversationListOfStoredThreads() throws Exception {
        List<Activity> shown = Start.run(null);
        Activity top = shown.get(shown.size() - 1);
        assertEquals(ConversationList.class, top.getClass());
        ListView list = findList(top.getWindow().getDecorView());
        assertNotNull(list);
        // The adapter count includes header and footer views, so these are subtracted to leave
        // only thread rows.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount());
        // Newest first, each with its last message.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("The parcel has arrived",
                ((TextView) row.findViewById(R.id.subject)).getText().toString());
    }

    /**
     * Depth-first search of the view tree that returns the first ListView met, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
