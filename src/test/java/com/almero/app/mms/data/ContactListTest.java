package com.almero.app.mms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.almero.app.mms.ui.RecipientsSpan;
import com.almero.app.mms.ui.RecipientsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A number saved in the phone's contacts shows by its contact's name (in lists and in the
 * recipients editor), however it is written; an unsaved number shows as itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
    // Numbers no other test looks up: Contact keeps its cache for the whole run.
    private static final String SAVED = "01055501234";

    @Test
    public void savedNumberShowsByContactName() {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);

        ContactList list = ContactList.getByNumbers("010-5550-1234;01055509999", true);
        assertEquals("Kim Minsu, 01055509999", list.formatNames(", "));
        assertEquals("010-5550-1234", list.get(0).getNumber());

        RecipientsSpan span = RecipientsUtils.getSpanFromNumber(SAVED);
        assertEquals("7", span.contactId);
        assertEquals("Kim Minsu", span.displayName);
        assertNull(RecipientsUtils.getSpanFromNumber("01055509999").contactId);
    }

    /** The phone's contacts: one contact (id 7) with the number SAVED, found by phone lookup. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("phone_lookup".equals(uri.getPathSegments().get(0))
                    && PhoneNumberUtils.compare(uri.getLastPathSegment(), SAVED)) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(column.equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Kim Minsu"
                            : column.equals(ContactsContract.PhoneLookup._ID) ? 7 : 0);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
