/*
 * Wraps a vCard attachment as a "ref" media element. The Uri-only constructor reads one row from
 * the content provider to fill the content type, source name and display name, then checks that
 * type against the active content restriction. The five-argument constructor passes its values
 * straight to the superclass and does neither the query nor the check.
 */
package com.almero.app.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.pdu.MmsDbUtil;
import com.almero.app.mms.util.Log;

import org.w3c.dom.events.Event;

/**
 * Model for a vCard attachment.
 */
public class VCardModel extends MediaModel {
    private static final String TAG = "VCardModel";
    private static final boolean DEBUG = true;

    /**
     * The order matters: checkContentRestriction reads mContentType, which only initModelFromUri
     * sets here, so swapping the two calls would check a null type.
     */
    public VCardModel(Context context, Uri uri) throws MmsException {
        super(context, "ref", null, null, uri);
        initModelFromUri(uri);
        checkContentRestriction();
    }

    public VCardModel(Context context, String contentType, String src, String name,
            Uri uri) throws MmsException {
        super(context, "ref", contentType, src, uri);
    }

    /**
     * Uses only the first row and reads the columns "_data", "name", "ct" and "cl". It throws
     * MmsException when the query returns no cursor, when there is no row, or when "ct" is empty;
     * getColumnIndexOrThrow throws if a column is absent.
     */
    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);

        if (c == null) {
            throw new MmsException("Bad URI: " + uri);
        }
        try {
            if (c.moveToFirst()) {
                String dataPath = c.getString(c.getColumnIndexOrThrow("_data"));
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                mContentType = c.getString(c.getColumnIndexOrThrow("ct"));
                if (TextUtils.isEmpty(mContentType)) {
                    throw new MmsException("Type of media is unknown.");
                }
                // The source name comes from the decoded "cl" column and falls back to the last
                // segment of the data path, e.g. "/parts/PART_7.vcf" gives "PART_7.vcf".
                mSrc = MmsDbUtil.getStringInMmsDb(c, c.getColumnIndexOrThrow("cl"));
                if (TextUtils.isEmpty(mSrc)) {
                    mSrc = dataPath.substring(dataPath.lastIndexOf('/') + 1);
                }
                mName = name;
                // Drops a single leading dot only when something follows it, so ".card.vcf"
                // becomes "card.vcf" while "." stays unchanged.
                if (mSrc.startsWith(".") && mSrc.length() > 1) {
                    mSrc = mSrc.substring(1);
                }
                // Spaces become underscores, e.g. "my card.vcf" becomes "my_card.vcf".
                mSrc = mSrc.replace(' ', '_');

            } else {
                throw new MmsException("Nothing found: " + uri);
            }
        } finally {
            // The finally block closes the cursor on every exit, including the three MmsException
            // paths above.
            c.close();
        }
        log("New AttachmentModel created: mSrc="+mSrc+" mContentType="+mContentType+" mUri="+uri);
    }

    protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkVCardContentType(mContentType);
    }


    /**
     * Events are ignored; the model has no event-driven state.
     */
    @Override
    public void handleEvent(Event evt) {
    }

    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack = current.getStackTrace();
        // Tags the message with the thread id and a method name taken from a fixed depth of the
        // current stack trace, producing lines shaped like "[12] [name] text".
        String methodName = stack[3].getMethodName();
        String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);

        Log.d(TAG, logbuffer);
    }
}
