/*
 * Writes boolean settings through MsgPreferenceProvider's update and reads each one back by
 * appending its key to the provider URI. The first half runs on the host's default vendor, where
 * turning the no-callback block on leaves spam blocking off. becomeSkt then re-initialises
 * FeatureConfig as an SKT model, and the same write turns spam blocking on. tearDown puts both
 * values back, because they persist into later tests.
 */
package com.almero.app.mms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.settings.provider.MsgPreferenceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings that tie together, as other apps set them through MsgPreferenceProvider: on SKT,
 * blocking messages without a callback number switches spam blocking on; elsewhere it does not.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingEnvPersisterTest {
    private static final String SPAM_BLOCK = "pref_key_spam_msg_block";
    private static final String NO_CALLBACK_BLOCK = "pref_key_spam_no_callback_block";

    /** The settings outlive the test (SettingEnvPersister is static): back to their defaults. */
    @After
    public void tearDown() {
        SettingEnvPersister.setSpamMsgBlock(true);
        SettingEnvPersister.setSpamNoCallbackNumBlock(false);
    }

    @Test
    public void noCallbackBlockForcesSpamBlockOnSktOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // Precondition for the first half: the host must start as a non-SKT vendor, or the
        // unchanged spam setting would prove nothing.
        assertFalse(FeatureConfig.isSKTVendor());
        set(resolver, SPAM_BLOCK, false);
        set(resolver, NO_CALLBACK_BLOCK, true);
        assertEquals("false", read(resolver, SPAM_BLOCK));

        SpamManagePersisterTest.becomeSkt(context);
        set(resolver, NO_CALLBACK_BLOCK, false);
        assertEquals("false", read(resolver, SPAM_BLOCK));
        set(resolver, NO_CALLBACK_BLOCK, true);
        assertEquals("true", read(resolver, SPAM_BLOCK));
        assertEquals("true", read(resolver, NO_CALLBACK_BLOCK));
    }

    private static void set(ContentResolver resolver, String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        // The update must report exactly one row changed; the values carry only this one key.
        assertEquals(1, resolver.update(MsgPreferenceProvider.CONTENT_URI, values, null, null));
    }

    private static String read(ContentResolver resolver, String key) {
        Cursor c = resolver.query(Uri.withAppendedPath(MsgPreferenceProvider.CONTENT_URI, key),
                null, null, null, null);
        try {
            // The URI names a single key, and the value is read at the first row from a column
            // named by that key.
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(key));
        } finally {
            // The cursor is closed in finally, even when the column lookup throws.
            c.close();
        }
    }
}
