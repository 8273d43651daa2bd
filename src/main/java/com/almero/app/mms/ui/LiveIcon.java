/*
 * Writes animated-icon settings for this app's entry activity into three tables of the live icon
 * content provider. setLiveIcon first queries the modern table for the row with _id 2. Only when
 * that row exists and has a framecount column does it update that same row in the modern, limited
 * and miroo tables, in that order. Any exception from the provider is caught and ignored, and the
 * query cursor is closed in the finally block.
 */
package com.almero.app.mms.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class LiveIcon {
	
	private static String TAG = "LiveIcon";
	
	final String CONTENT_URI_MODERN		= "content://com.almero.app.provider.liveicon2/liveicons_modern";
	final String CONTENT_URI_LIMITED	= "content://com.almero.app.provider.liveicon2/liveicons_limited";	
	final String CONTENT_URI_MIROO		= "content://com.almero.app.provider.liveicon2/liveicons_miroo";
	
	final String PACKAGE_NAME			= "{com.almero.app.mms/com.almero.app.mms.ui.EntryActivity}";
	final String ICON_NAME				= "almero_liveicon_message_";
	final String MODERN_ICON_NAME		= "almero_liveicon_message_modern_";
	final String LIMITED_ICON_NAME		= "almero_liveicon_message_limited_";
	final String MIROO_ICON_NAME		= "almero_liveicon_message_miroo_";
	
	private ContentResolver mContentResolver = null;
	
	private LiveIcon() {}
	public LiveIcon(Context context) {		
		mContentResolver = context.getContentResolver();		
	}
		
	public void setLiveIcon(){
		Cursor cursor = null;
	    try {
	    	cursor = mContentResolver.query( Uri.parse(CONTENT_URI_MODERN), null, "_id='2'", null, null);
	    	// A null cursor or zero rows means the row is absent, so no table is updated.
	    	if( cursor != null && cursor.getCount() > 0 ){
	    		int index = cursor.getColumnIndex( "framecount" );
	    		if(index >= 0){
	    			boolean moveToFirst = cursor.moveToFirst();
	    			if(moveToFirst){
	    				cursor.getInt(index);

	    				// One ContentValues object is reused for all three updates. Each later put
	    				// replaces the earlier value for the same key, so the packagename set here
	    				// carries into the limited and miroo updates unchanged.
	    				ContentValues values = new ContentValues();
	    				
	    				// modern
	    				values.put("packagename", PACKAGE_NAME);
		    			values.put("framecount", 13);
		                values.put("isnew", 2);
		                values.put("iconname", MODERN_ICON_NAME);
		                mContentResolver.update(Uri.parse(CONTENT_URI_MODERN), 
		    	        		values, 
		    	        		"_id = 2",
		    	        		null);

		    	        // limited
		                values.put("framecount", 6);
		                values.put("isnew", 2);
		                values.put("iconname", LIMITED_ICON_NAME);
    	                mContentResolver.update(Uri.parse(CONTENT_URI_LIMITED), 
    	                		values, 
    	                		"_id = 2",
    	                		null);
		                
		                // miroo
 		                values.put("framecount", 6);
		                values.put("isnew", 2);
		                values.put("iconname", MIROO_ICON_NAME);
    	                mContentResolver.update(Uri.parse(CONTENT_URI_MIROO), 
    	                		values, 
    	                		"_id = 2",
    	                		null);
	    			}
	    		}
	    	}
	    } catch (Exception e) {
		} finally {
			// Closes the cursor whether the query succeeded, found nothing or threw.
			if( cursor != null ){
				cursor.close();
			}
        }
	}
}
