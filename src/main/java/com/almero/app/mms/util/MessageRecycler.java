/*
 * Trims SMS/MMS threads down to a configured message limit, but only while the limit setting is
 * switched on. Each public entry point checks that setting first. It then passes the configured
 * count and a thread id to procRecycler, where 0 means every thread. procRecycler finds the
 * threads whose recycle count exceeds the limit, looks up the date of the limit-th newest message
 * in each, and deletes everything older through the recycle URI. The result is one of the four
 * status codes below.
 */
package com.almero.app.mms.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.TelephonyExtend;

import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.SettingEnvPersister;

public class MessageRecycler {
    private static final String TAG = "MessageRecycler";
    
    /**
     * Returned without touching the database when the message-limit setting is off.
     */
    public static final int NOT_RECYCLE = 0;
    /**
     * Returned when the uri form cannot get a numeric thread id, or when a query or delete throws;
     * rows already deleted for earlier threads in the same run stay deleted.
     */
    public static final int RECYCLE_FAIL = 1;
    public static final int RECYCLE_SUCCESS_AND_MESSAGE_DELETED = 2;
    // recycle success but message isnt deleted
    public static final int RECYCLE_SUCCESS_AND_MESSAGE_NOT_DELETED = 3; 
    
    /**
     * Covers every thread over the limit, because a thread id of 0 makes procRecycler leave out
     * the _id condition.
     */
    public static int startRecycler(Context context) {
        if(!SettingEnvPersister.getSettingLimitMsgOnOff())
            return NOT_RECYCLE;
        
        return procRecycler(context, SettingEnvPersister.getSettingLimitMsgCount(), 0);
    }
    
    public static int startRecycler(Context context, long threadid) {
        if(!SettingEnvPersister.getSettingLimitMsgOnOff())
            return NOT_RECYCLE;
        
        return procRecycler(context, SettingEnvPersister.getSettingLimitMsgCount(), threadid);
    }
    
    /**
     * Reads the message's thread_id column through MmsUtil and recycles only that thread. A null
     * uri or a non-numeric value gives RECYCLE_FAIL, and a parsed id of 0 or less reaches
     * procRecycler as the all-threads case.
     */
    public static int startRecycler(Context context, Uri uri) {
        if(!SettingEnvPersister.getSettingLimitMsgOnOff())
            return NOT_RECYCLE;

        if (uri != null) {
            try {
                long threadid = Long.parseLong(MmsUtil.getMessageField(context, uri, "thread_id"));
                return procRecycler(context, SettingEnvPersister.getSettingLimitMsgCount(), threadid);

            } catch (NumberFormatException exception) {
                Log.e(TAG, "Thread ID must be a long.");
            }
        }
        
        return RECYCLE_FAIL;
    }
    
    /**
     * Gives RECYCLE_SUCCESS_AND_MESSAGE_DELETED only if at least one row was deleted across all
     * matched threads; a null thread cursor or no matching thread still counts as success without
     * deletion.
     */
    private static int procRecycler(Context context, int recyclerCount ,long threadid) {
        int deleteCount = 0;
        Cursor thread_cursor = null;
        StringBuffer selection = new StringBuffer();
        
        // A positive id narrows the thread query to that one thread, and only if it is over the
        // limit, e.g. "_id = 7 AND x_recycle_message_count > 100".
        if(threadid > 0) {
            selection.append("_id");
            selection.append(" = ");
            selection.append(threadid);
            selection.append(" AND ");
            selection.append("x_recycle_message_count");
            selection.append(" > ");
            selection.append(recyclerCount);
        } else {
            selection.append("x_recycle_message_count");
            selection.append(" > ");
            selection.append(recyclerCount);
        }
        
        thread_cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Conversation.SIMPLE_THREAD_URI, 
                new String[] {"_id"}, selection.toString(), null, null);
        
        if (thread_cursor != null) {
            try {
                if (thread_cursor.moveToFirst()) {
                    Cursor recycle_cursor = null;
                    // The same date bound is reused for every thread; only the selection argument
                    // is refilled per thread.
                    selection = new StringBuffer();
                    selection.append("date");
                    selection.append(" < ");
                    selection.append("?");
                    
                    // picks the recyclerCount-th newest message of a thread
                    StringBuffer sortOrder = new StringBuffer();
                    sortOrder.append("date");
                    sortOrder.append(" DESC limit ");
                    // With a limit of 100 this builds "date DESC limit 99, 1", which skips the 99
                    // newest rows and returns the 100th.
                    sortOrder.append(recyclerCount - 1);
                    sortOrder.append(", ");
                    sortOrder.append(1);
                    
                    String[] selectionArgs = new String[1];
                    while (!thread_cursor.isAfterLast()) {
                           threadid = thread_cursor.getLong(0);
                           // A row with a non-positive _id is skipped, but the cursor still
                           // advances below.
                           if(threadid > 0) {
                               recycle_cursor = SqliteWrapper.query(context, context.getContentResolver(),
                                       ContentUris.withAppendedId(TelephonyExtend.MmsSmsExtend.MESSAGE_RECYCLE_URI, threadid), 
                                       new String[] {"date"}, null, null, sortOrder.toString());

                                try {
                                    long date = -1;

                                    if (recycle_cursor != null && recycle_cursor.getCount() > 0) {
                                        if (recycle_cursor.moveToFirst()) {
                                            date = recycle_cursor.getLong(0);
                                            // The strict date < bound keeps the boundary message
                                            // and any others with the same date, so a thread can
                                            // end up a little above the limit.
                                            if (date > 0) {
                                                // delete every message older than that one
                                                selectionArgs[0] = String.valueOf(date);
                                                deleteCount += SqliteWrapper.delete(context, context.getContentResolver(),
                                                        ContentUris.withAppendedId(TelephonyExtend.MmsSmsExtend.MESSAGE_RECYCLE_URI, threadid), selection.toString(), selectionArgs);
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                    // Returning here still runs both finally blocks, so the
                                    // per-thread cursor and the thread cursor are both closed.
                                    return RECYCLE_FAIL;
                                } finally {
                                    if (recycle_cursor != null) {
                                        recycle_cursor.close();
                                    }
                                }
                            }
                            
                            thread_cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return RECYCLE_FAIL;
            } finally {
                if (thread_cursor != null) {
                    thread_cursor.close();
                }
            }
        }
        
        return deleteCount > 0 ? RECYCLE_SUCCESS_AND_MESSAGE_DELETED : RECYCLE_SUCCESS_AND_MESSAGE_NOT_DELETED;
    }
}
