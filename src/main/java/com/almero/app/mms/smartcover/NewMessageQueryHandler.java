/*
 * Builds the smart-cover list of new messages and missed calls from two asynchronous queries.
 * startNewMessageQuery (token 1701) reads the inbox, and startNewCallQuery reads missed calls that
 * are still new. Each result sets a completion flag. When both flags are set, both cursors go to
 * MessageList.prepare and then makeNewCallMessageList. Both flags and the unread count persist
 * across rounds, so resetFlag must run before a new pair of queries; otherwise the first callback
 * of the next round finds both flags set and rebuilds at once with one old cursor. Cursors are
 * handed on to MessageList rather than closed here.
 */
package com.almero.app.mms.smartcover;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.TelephonyExtend;

import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.util.Log;

public class NewMessageQueryHandler extends AsyncQueryHandler{
	private final String TAG = "NewMessageQueryHandler";
	private final String URI_INBOX_NEW = "content://mms-sms/inbox/new";
	private final int CALL_QUERY_TOKEN   = 0;
    private boolean messageQueryComplete = false;
    private boolean callQueryComplete = false;
    private Cursor messageCursor = null;
    private Cursor callCursor = null; 
    private Context mContext;
    /**
     * -1 until startNewMessageQuery stores the caller's count; it is passed unchanged to
     * MessageList.prepare.
     */
    private int unReadMessageCount = -1;
    
	public NewMessageQueryHandler(ContentResolver cr) {
		super(cr);
	}
	
	public NewMessageQueryHandler(ContentResolver cr,Context context) {
		super(cr);
		mContext = context;
	}
	
	@Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        super.onQueryComplete(token, cookie, c);
        // A null cursor leaves its flag unset, so the combined list is not built in this round.
        if (c == null) {
            Log.d(TAG, "query returned null cursor, token : " + token);
            return;
        }
        
		// Any token other than 1701 counts as the call query, including CALL_QUERY_TOKEN (0).
		if(token == 1701){
			messageCursor = c;
			Log.d(TAG, "messageCursor.getCount() : " + messageCursor.getCount()); 
			messageQueryComplete = true;
		}else{
			callCursor = c;
			Log.d(TAG, "callCursor.getCount() : " + callCursor.getCount());
			callQueryComplete = true;
		}
		
		if(messageQueryComplete && callQueryComplete){
			Log.d(TAG, "all Query complete");
			// The total row count, for example 3 new messages plus 2 missed calls gives 5.
			int numCount = messageCursor.getCount() + callCursor.getCount();
			if(MessageList.prepare(0, 
	                MessageList.LOC_INBOX_NEW_LIST, numCount, messageCursor, callCursor, unReadMessageCount,mContext) ){
				Log.d(TAG, "MessageList.prepare Success");
			} else {
				Log.d(TAG, "MessageList.prepare Fail  ");
			}
			// Runs whether or not prepare reported success.
			if(MessageList.makeNewCallMessageList(MessageList.LOC_INBOX_NEW_LIST)){
				Log.d(TAG, "MessageList.makeNewCallMessageList Success");
			} else {
				Log.d(TAG, "MessageList.makeNewCallMessageList Fail");
			}
			
		}
    }
	
	/**
	 * The count is stored before the query starts so it is in place when onQueryComplete fires.
	 */
	public void startNewMessageQuery(int unReadCount) {
    	unReadMessageCount = unReadCount;
    	startQuery(1701, null, getUri(),
                getProjection(), getSelection(), getSelectionArgs(), getOrderby());
    }
	
	public void startNewCallQuery() {
    	startQuery(CALL_QUERY_TOKEN, null, getCallURI(),
    			null, getCallSelection(), null, getCallOrderBy());
    }
	
	private Uri getCallURI() {
		return CallLog.Calls.CONTENT_URI; 
    }
	
	private String getCallOrderBy() {
    	return "date DESC"; 
    }
    
    private String getCallSelection() {
    	// Produces "new = 1 AND type = 3": missed calls the user has not yet seen.
    	StringBuilder where = new StringBuilder();
    	where.append(CallLog.Calls.NEW);
    	where.append(" = 1");
    	where.append(" AND ");
    	where.append(CallLog.Calls.TYPE);
    	where.append(" = ");
    	where.append(CallLog.Calls.MISSED_TYPE);
		return where.toString();
    }
	
	private Uri getUri() {
		return TelephonyExtend.MmsSmsExtend.INBOX_CONTENT_URI;
    }
	
	private String[] getProjection() {
       return new String[] {
    		   "x_msg_type",// 0
    		   "date",// 1
               "_id",// 2
               "thread_id",// 3
               "address",// 4
               "snippet",// 5
               "read",// 6
               "msg_box",// 7
               "x_sub_msg_type", // 8
               "x_extra_boxtype" // 9
        };
	}
	
	private String getSelection() {
		return null;
    }
	
	private String[] getSelectionArgs() {
		return null;
    }
	
	private String getOrderby() {
		// Sorts unread rows (read = 0) first and newest first within each group; the limit clause
		// rides inside the sort string and caps the result at 500 rows.
		return "read ASC, date DESC limit 500"; 
    }
	/**
	 * Must be called between query rounds so the build waits for both fresh cursors again.
	 */
	public void resetFlag() {
		messageQueryComplete = false;
		callQueryComplete = false;
		unReadMessageCount = -1;
	}
}
