/*
 * Builds a calendar media part for an MMS message, either from a content URI or from values
 * already known. The URI constructor reads the part's content type and location from the first row
 * of a query, then rejects any type other than text/x-vcalendar, compared ignoring case; the other
 * constructor takes its values as given without querying or checking.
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
import com.almero.app.mms.UnsupportContentTypeException;
import com.almero.app.mms.pdu.MmsDbUtil;

import org.w3c.dom.events.Event;

public class VCalendarModel extends MediaModel{

    public VCalendarModel(Context context, Uri uri) throws MmsException {
        super(context, "ref", null, null, uri);
        // Must run before checkContentRestriction, which reads the mContentType set here.
        initModelFromUri(uri);
        checkContentRestriction();
    }

    public VCalendarModel(Context context, String contentType, String src, String contentId, Uri uri)
            throws MmsException {
        super(context, "ref", contentType, src, uri);
    }

    @Override
    public void handleEvent(Event evt) {
    }

    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad URI: " + uri);
        }
        try {
            // Only the first row is used; an empty result throws.
            if (c.moveToFirst()) {
                String path = c.getString(c.getColumnIndexOrThrow("_data"));
                c.getString(c.getColumnIndexOrThrow("name"));

                mContentType = c.getString(c.getColumnIndexOrThrow("ct"));
                if (TextUtils.isEmpty(mContentType)) {
                    throw new MmsException("Type of media is unknown.");
                }

                mSrc = MmsDbUtil.getStringInMmsDb(c, c.getColumnIndexOrThrow("cl")); 
                // When the "cl" column is empty the source name falls back to the last segment of
                // the "_data" path, so "/a/b/cal.vcs" gives "cal.vcs"; a path with no slash is
                // used whole because lastIndexOf returns -1.
                if(TextUtils.isEmpty(mSrc))
                    mSrc = path.substring(path.lastIndexOf('/') + 1);                
            } else {
                throw new MmsException("Nothing found: " + uri);
            }
        } finally {
            // Runs on every exit, including the exceptions thrown above, so the cursor is closed
            // whether or not the read succeeds.
            c.close();
        }
    }
    
    protected void checkContentRestriction()
            throws ContentRestrictionException {
        if (mContentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        if ((mContentType.equalsIgnoreCase("text/x-vCalendar") == false) &&
                (mContentType.equalsIgnoreCase("text/x-vcalendar") == false)){
            throw new UnsupportContentTypeException("Unsupported VCard content type : " + mContentType);
        }
    }
}
