/*
 * Counts the provider rows matching a selection for tests that poll until a message is stored,
 * treating a null cursor as zero so a poll keeps waiting instead of throwing.
 */
package com.almero.app.mms.transaction;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

/** What the transaction tests share: the store (waiting is in com.almero.app.mms.HostWaits). */
final class TransactionTests {
    private TransactionTests() {
    }

    static int count(Uri uri, String selection, String... selectionArgs) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
