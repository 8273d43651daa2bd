/*
 * Inserts one inbox SMS so that a thread exists for the number. It then opens the secret box
 * screen with that number typed and counts secret threads through the conversations query after
 * each button press. The OK click must leave one secret thread, and the later cancel click on the
 * same activity must leave none, so the second count depends on the first click.
 */
package com.almero.app.mms.testmenu;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.widget.EditText;

import com.almero.app.mms.R;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test menu's secret box screen: its buttons make the typed number's thread secret or not. */
@RunWith(RobolectricTestRunner.class)
public class SecretBoxTestActivityTest {
    /**
     * The SMS insert and the mms-sms conversations query in this test run against what the
     * PhoneStandIns rule sets up around each test method.
     */
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();

    @Test
    public void buttonsTurnTheThreadsSecretFlagOnAndOff() {
        ContentValues values = new ContentValues();
        // The address typed into the edit box below is this same string, so the buttons act on the
        // thread this insert creates.
        values.put(Sms.ADDRESS, "01055550000");
        values.put(Sms.BODY, "between us");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);
        SecretBoxTestActivity activity = Robolectric.buildActivity(SecretBoxTestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.SecretboxEditBox)).setText("01055550000");

        activity.findViewById(R.id.Secret_ok).performClick();
        assertEquals(1, secretThreads());
        activity.findViewById(R.id.Secret_cancel).performClick();
        assertEquals(0, secretThreads());
    }

    /**
     * Counts the rows that the conversations URI returns with secret_mode=only; the finally block
     * closes the cursor even if getCount throws.
     */
    private static int secretThreads() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://mms-sms/conversations?secret_mode=only"), new String[] { "_id" },
                null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
