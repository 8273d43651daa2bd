/*
 * Checks Conversation against the message store that the PhoneStandIns rule sets up for each test:
 * two numbers are formatted as themselves, Conversation.get with create set to true yields a
 * positive thread id, and reading the conversation back by that id returns both numbers.
 */
package com.almero.app.mms.data;

import android.content.Context;

import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Two numbers in no contact: the list shows them as numbers, and their conversation is one thread
 * of the message store, made once and found again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();

    @Test
    public void twoNumbersShowAsNumbersAndShareOneThread() {
        Context context = RuntimeEnvironment.getApplication();
        ContactList recipients = ContactList.getByNumbers("01012345678;01087654321", true);
        assertEquals("01012345678, 01087654321", recipients.formatNames(", "));

        Conversation conv = Conversation.get(context, recipients, true);
        assertTrue(conv.getThreadId() > 0);
        // The same two numbers in reverse order must resolve to the first thread, so the lookup
        // depends on which numbers are present, not on their order.
        Conversation again = Conversation.get(context,
                ContactList.getByNumbers("01087654321;01012345678", true), true);
        assertEquals(conv.getThreadId(), again.getThreadId());

        Conversation byId = Conversation.get(context, conv.getThreadId(), true);
        // Compared as sets, because the order of the recipients read back by thread id is not
        // checked.
        assertEquals(new HashSet<String>(Arrays.asList("01012345678", "01087654321")),
                new HashSet<String>(byId.getRecipients().getNumberList()));
    }
}
