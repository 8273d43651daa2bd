/*
 * Stand-in for the phone's call log: the call-log provider (part of the phone's contacts
 * provider, another app, not this one) behind content://call_log. One ContentProvider over
 * SQLite with the stock CallLog.Calls columns and the OEM ones that this app reads and writes:
 * type_ex (the kind of call; 3 is a video call), which the smart cover's missed-call list reads,
 * and the message entry's logtype, msg_id, msg_type and roaming, which CallLog$CallsEx.addCall
 * writes. The start and the tests register it with Robolectric for the authority call_log.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

/** Answers content://call_log/calls and calls/ID; every change notifies content://call_log. */
public class CallLogStore extends ContentProvider {
    private static final String TABLE = "calls";

    private static final String CALLS_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
            + " post_dial_digits TEXT NOT NULL DEFAULT '', via_number TEXT NOT NULL DEFAULT '',"
            + " date INTEGER, duration INTEGER, data_usage INTEGER, type INTEGER,"
            + " features INTEGER NOT NULL DEFAULT 0, subscription_component_name TEXT,"
            + " subscription_id TEXT, phone_account_address TEXT, new INTEGER, name TEXT,"
            + " numbertype INTEGER, numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT,"
            + " is_read INTEGER, geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT,"
            + " normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT,"
            + " formatted_number TEXT, transcription TEXT, last_modified INTEGER DEFAULT 0,"
            + " type_ex INTEGER NOT NULL DEFAULT 0, logtype INTEGER NOT NULL DEFAULT 0,"
            + " msg_id INTEGER, msg_type TEXT, roaming INTEGER NOT NULL DEFAULT 0";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "calllog.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + CALLS_COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? Calls.DEFAULT_SORT_ORDER : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(Calls.IS_READ)) {
            // As the phone's provider does: a new entry is unread until it is seen.
            row.put(Calls.IS_READ, 0);
        }
        row.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
        int count = mOpenHelper.getWritableDatabase().update(TABLE, row, where(uri, selection),
                args(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? Calls.CONTENT_ITEM_TYPE : Calls.CONTENT_TYPE;
    }

    /** calls/ID names one row. */
    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 2;
    }

    /** The caller's selection, narrowed to the row that calls/ID names. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
    }
}
