/*
 * Marks one missed call in the call log as no longer new, in two asynchronous steps.
 * isAlreadyReadCall queries that row's NEW column. When onQueryComplete sees the value 1, it
 * starts updateMissedCallToReadQuery. When that update completes, a broadcast asks for the
 * missed-call notification to be refreshed. The call id is held in a field between the query and
 * its callback, so starting a second check before the first returns changes which row the first
 * callback updates. The broadcast step reads mContext, which only the two-argument constructor
 * sets.
 */
package com.almero.app.mms.smartcover;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.almero.app.mms.util.Log;

public class MissedCallReadQueryHandler extends AsyncQueryHandler {
	
	private final String TAG = "MissedCallReadQueryHandler";
	private final int UPDATE_MARK_AS_OLD_TOKEN  = 55;
	private final int QUERY_ALREADY_READ_TOKEN  = 56;
	/**
	 * Stays -1 until isAlreadyReadCall stores the id; onQueryComplete reads it back to choose the
	 * row to update.
	 */
	private long callId = -1;
	private Context mContext;

	public MissedCallReadQueryHandler(ContentResolver cr) {
		super(cr);
	}
	
	public MissedCallReadQueryHandler(ContentResolver cr,Context context) {
		super(cr);
		mContext = context;
	}
	
	@Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        super.onQueryComplete(token, cookie, c);
        
        if(token == QUERY_ALREADY_READ_TOKEN) {
			Log.d(TAG, "MissedCallReadQueryHandler onQueryComplete");
			
			Log.d(TAG, "cursor.getCount()" + (c != null ? c.getCount() : 0));
			if (c != null && c.moveToFirst()) {
				// Column 0 is NEW, the only projected column; 1 means the call is still unseen,
				// and any other value leaves the row alone.
				int columnIndex = c.getInt(0);
				if(columnIndex == 1){ //isNew True Case
					Log.d(TAG, "isNew true");
					updateMissedCallToReadQuery(callId);
				} else {
					Log.d(TAG, "isNew false");
				}
			}
		}
        // The cursor is closed for every token, not only the read-check token, so no query result
        // outlives its callback.
        if (c != null) {
            c.close();
        }
    }
	
	@Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
        
        if(token == UPDATE_MARK_AS_OLD_TOKEN) {
			Log.d(TAG, "MissedCallReadQueryHandler onUpdateComplete");
			// The broadcast is sent whatever the update count is, including 0 when the row was
			// already marked old.
			updateMissedCallNoti();
		}
    }
	
	private void updateMissedCallNoti() {
		Intent intent = new Intent("com.almero.app.action.UPDATE_MISSED_CALLS_NOTIFICATION");
		mContext.sendBroadcast(intent);
    }
	
	public void updateMissedCallToReadQuery(long callLogId) {
        // The where clause for id 42 becomes "new = 1 AND type = 3 AND _id = 42", so only a
        // still-new missed call matches and a repeated call updates nothing.
        StringBuilder where = new StringBuilder();

        where.append(Calls.NEW);
        where.append(" = 1");
        where.append(" AND ");
        where.append(Calls.TYPE);
        where.append(" = ");
        where.append(Calls.MISSED_TYPE);
        where.append(" AND ");
        where.append(Calls._ID);
        where.append(" = ");
        where.append(callLogId);
        ContentValues values = new ContentValues(1);
        values.put(Calls.NEW, "0");
        startUpdate(UPDATE_MARK_AS_OLD_TOKEN, null, Calls.CONTENT_URI,
                 values, where.toString(), null);
    }
	
	public void isAlreadyReadCall(long callLogId){
		callId = callLogId;
		startQuery(QUERY_ALREADY_READ_TOKEN, null, // cookie not required
                Calls.CONTENT_URI, new String[] {Calls.NEW},
 				Calls._ID + "=" + callLogId, null,
                Calls.DEFAULT_SORT_ORDER);
	}
}
