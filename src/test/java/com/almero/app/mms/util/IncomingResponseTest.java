/*
 * Adds one reply through IncomingResponse's manager and checks both of its effects: a row in the
 * MmsIncomingRes table holding the reply, and a start of IncomingResponseService.
 */
package com.almero.app.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.almero.app.mms.provider.noti.MmsNotiField.MmsIncomingRes;
import com.almero.app.mms.transaction.IncomingResponseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A reply to a message that asks for one is kept in the app's mmsnoti store and the response
 * service is started to send it.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingResponseTest {

    @Test
    public void replyIsKeptAndResponseServiceStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // The second argument is stored as READCONFIRM_ID and the text as MSG_BODY.
        IncomingResponse.getManager(app).addResponse(3, 42, "yes");

        Cursor c = app.getContentResolver().query(MmsIncomingRes.CONTENT_URI, null, null, null, null);
        // Exactly one row: one call stores the reply once.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(42, c.getInt(c.getColumnIndexOrThrow(MmsIncomingRes.READCONFIRM_ID)));
        assertEquals("yes", c.getString(c.getColumnIndexOrThrow(MmsIncomingRes.MSG_BODY)));
        c.close();

        // Read from the application's shadow, which records startService calls without running the
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(IncomingResponseService.class.getName(), started.getComponent().getClassName());
    }
}
