/*
 * Serves spam.db, which has two tables, spamnum and spamtext, each reachable at a collection URI
 * and at a numeric row URI. A static matcher turns the URI into one of four codes, and the row
 * forms add an _id condition taken from the path. SQL failures in the CRUD methods are caught and
 * logged, so callers get 0 rows, a null Uri or a null cursor instead of an exception. Unknown URIs
 * throw from delete, update and query. Delete and update notify observers only when rows change,
 * and insert notifies the table's collection URI.
 */
package com.almero.app.mms.provider.spam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.almero.app.mms.provider.spam.SpamField.SpamNumTable;
import com.almero.app.mms.provider.spam.SpamField.SpamTextTable;
import com.almero.app.mms.util.Log;

public class SpamProvider extends ContentProvider {
	/**
	 * getType returns these two MIME types for both tables, so the type tells a collection from a
	 * single row but not one table from the other.
	 */
	private static final String VND_ANDROID_SPAM = "vnd.android/spam";
	private static final String VND_ANDROID_DIR_SPAM = "vnd.android-dir/spam";	
	
	/**
	 * The match codes start at 0, which is still distinct from NO_MATCH (-1).
	 */
	private static final int SPAM_NUM = 0;
	private static final int SPAM_NUM_ID = 1;
	private static final int SPAM_TEXT = 2;	
	private static final int SPAM_TEXT_ID = 3;
	private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(SpamField.AUTHORITY, SpamNumTable.TABLE_NAME, SPAM_NUM);
        sURIMatcher.addURI(SpamField.AUTHORITY, SpamNumTable.TABLE_NAME + "/#", SPAM_NUM_ID);
        sURIMatcher.addURI(SpamField.AUTHORITY, SpamTextTable.TABLE_NAME, SPAM_TEXT);
        sURIMatcher.addURI(SpamField.AUTHORITY, SpamTextTable.TABLE_NAME + "/#", SPAM_TEXT_ID);
    }
          
    private SQLiteOpenHelper mOpenHelper;
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "spam.db";
        /**
         * onUpgrade compares the stored version against this value.
         */
        private static final int DATABASE_VERSION = 2;
        private DatabaseHelper(Context contex) {
            super(contex, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
		@Override
		public void onCreate(SQLiteDatabase db) {
			// spamnum stores a key plus a check type defaulting to CHECK_TYPE_EQUAL; spamtext,
			// created next, stores only the key.
			db.execSQL("CREATE TABLE " + SpamNumTable.TABLE_NAME + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SpamField.SPAM_KEY + " TEXT, "
                    + SpamField.SPAM_CHECK_TYPE + " INTEGER DEFAULT " + SpamField.CHECK_TYPE_EQUAL + " "
                    + ");");
		   
			db.execSQL("CREATE TABLE " + SpamTextTable.TABLE_NAME + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SpamField.SPAM_KEY + " TEXT  "
                    + ");");			
		}    
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// With DATABASE_VERSION 2 the bound is 3, so an upgrade from version 1 adds the
			// check-type column in place, and existing rows keep their data and take
			// CHECK_TYPE_EQUAL.
			if(oldVersion < DATABASE_VERSION + 1) {
				db.execSQL("ALTER TABLE " + SpamNumTable.TABLE_NAME + " ADD " + SpamField.SPAM_CHECK_TYPE
						+ " INTEGER DEFAULT " + SpamField.CHECK_TYPE_EQUAL + ";");
			} else {
				dropAll(db);
				onCreate(db);	
			}
		}
		/**
		 * Drops both tables so onCreate can rebuild them from scratch.
		 */
		private void dropAll(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + SpamNumTable.TABLE_NAME);         
            db.execSQL("DROP TABLE IF EXISTS " + SpamTextTable.TABLE_NAME);
        }
    }  
    
    @Override
	public boolean onCreate() {    	        
    	// The helper opens spam.db lazily, on the first getReadableDatabase or getWritableDatabase
    	// call.
    	mOpenHelper = new DatabaseHelper(getContext());			
		return false;
	}
    
	@Override
	public String getType(Uri uri) {
		String mimeType;
        int match = sURIMatcher.match(uri);
        switch (match) {            
            case SPAM_NUM:            	
            case SPAM_TEXT:
            	mimeType = VND_ANDROID_DIR_SPAM;
                break;
            case SPAM_NUM_ID:            	
            case SPAM_TEXT_ID:
            	mimeType = VND_ANDROID_SPAM;
                break;
            default:
                // Unmatched URIs get the wildcard type rather than null.
                mimeType = "*/*";
                break;
        }

        return mimeType;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affectedRows = 0;
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	    String id = "";
	    int match = sURIMatcher.match(uri);
	    switch(match) {	        	           
	    	// Both the try and the catch end with break, so control never falls into the next
	    	// case; on failure affectedRows stays 0 and no notification is sent.
	    	case SPAM_NUM:	                
	            try {
	                affectedRows = db.delete(SpamNumTable.TABLE_NAME, selection, selectionArgs);
	                break;
	            } catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	                break;
	            }
	        case SPAM_NUM_ID:
	            id = "_id" + "=" + uri.getLastPathSegment();                
	                
	            // concatenateWhere returns "_id=5" alone when selection is empty, and "(selection)
	            // AND (_id=5)" otherwise.
	            selection = DatabaseUtils.concatenateWhere(selection, id);
	            try {
	                affectedRows = db.delete(SpamNumTable.TABLE_NAME, selection, selectionArgs);
	                break;
	            } catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	                break;
	            }       
	    	case SPAM_TEXT:
	            try {
	                affectedRows = db.delete(SpamTextTable.TABLE_NAME, selection, selectionArgs);
	                break;
	            } catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	                break;
	            }
	        case SPAM_TEXT_ID:
	            id = "_id" + "=" + uri.getLastPathSegment();                
	                
	            selection = DatabaseUtils.concatenateWhere(selection, id);
	            try {
	                affectedRows = db.delete(SpamTextTable.TABLE_NAME, selection, selectionArgs);
	                break;
	            } catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	                break;
	            }                
	            
            // Reached only for unmatched URIs, since each matched case exits the switch through
            // its break.
            default:
	            throw new UnsupportedOperationException("SpamProvider does not support "
	                    + "deletes, inserts, or updates for this URI.");
	    }
	                    
	    // Notifying only on a real change keeps observers from reloading when nothing was deleted.
	    if (affectedRows > 0) {
	        getContext().getContentResolver().notifyChange(uri, null);
	    }
	                    
	    return affectedRows;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertedUri = null;
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	    int match = sURIMatcher.match(uri);
	                    
	    // Only the two collection URIs insert; a row URI or an unknown URI leaves insertedUri
	    // null, and null is returned without an exception.
	    switch(match) {
	    	case SPAM_NUM:                
	            // Guarantees that db.insert gets a non-null ContentValues.
	            if (values == null) {
	                values = new ContentValues(1);                
	            }
	                    
	            try {
	                long rowID = 0;
	                
	                rowID = db.insert(SpamNumTable.TABLE_NAME, null, values);
	                if (rowID > 0) {	                
	                	// The collection URI is notified, so cursors registered on it by query see
	                	// the new row.
	                	getContext().getContentResolver().notifyChange(SpamNumTable.CONTENT_URI, null);
	                  
	                    insertedUri =  Uri.parse("content://" + SpamField.AUTHORITY + "/" + SpamNumTable.TABLE_NAME + "/" + rowID);                    
	                }
	            } catch(Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	            }
	            break;        
	        case SPAM_TEXT:                
	            if (values == null) {
	                values = new ContentValues(1);                
	            }
	                    
	            try {
	                long rowID = 0;
	                
	                rowID = db.insert(SpamTextTable.TABLE_NAME, null, values);
	                if (rowID > 0) {	                
	                	getContext().getContentResolver().notifyChange(SpamTextTable.CONTENT_URI, null);
	                  
	                    insertedUri =  Uri.parse("content://" + SpamField.AUTHORITY + "/" + SpamTextTable.TABLE_NAME + "/" + rowID);                    
	                }
	            } catch(Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	            }
	            break;
		}
	                    
	    return insertedUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = sURIMatcher.match(uri);
	    // Reads use the readable handle, unlike the write methods.
	    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    Cursor cursor = null;
	    switch (match) {	    
	        case SPAM_NUM:                
	        	qb.setTables(SpamNumTable.TABLE_NAME);                
	                
	            try {
	            	// The caller's sortOrder is passed through, and a null value leaves the order
	            	// to SQLite.
	            	cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	            } catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.toString());
	            }
	            break;
	        case SPAM_NUM_ID:
	        	qb.setTables(SpamNumTable.TABLE_NAME);   
	        	// Path segment 1 is the numeric id for spamnum/<id>, so this adds "(_id = 5)",
	        	// which the builder ANDs with the caller's selection.
	        	qb.appendWhere( "(" + "_id" + " = " + uri.getPathSegments().get(1) + ")");                
	        	
	        	try {
            		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	        	} catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.toString());	                
	            }
		    	
	        	break;
	        case SPAM_TEXT:                
	        	qb.setTables(SpamTextTable.TABLE_NAME);                
	                
	            try {
	            	cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	            } catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.toString());
	            }
	            break;
	        case SPAM_TEXT_ID:
	        	qb.setTables(SpamTextTable.TABLE_NAME);   
	        	qb.appendWhere( "(" + "_id" + " = " + uri.getPathSegments().get(1) + ")");                
	        	
	        	try {
            		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	        	} catch (Exception e) {
	                Log.e(SpamProvider.TAG, e.toString());	                
	            }
		    	
	        	break;
	        default:
	            // Unknown URIs throw here rather than returning null the way failed queries do.
	            throw new IllegalStateException("Unrecognized URI:" + uri);
	    }
	               
	    // The cursor is null when the query threw, so only a real cursor is registered for change
	    // notifications.
	    if (cursor != null) {
	        cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    }
	                
	    return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int affectedRows = 0;              
	    
	    int match = sURIMatcher.match(uri);
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	    String id = "";
	    
	    // Only row URIs can be updated; the collection URIs fall to the default branch and throw.
	    switch(match) {	            
	        case SPAM_NUM_ID:
	        	id = "_id" + "=" + uri.getLastPathSegment();
	                
	            // Narrows the update to the one row exactly as in delete, keeping any caller
	            // selection ANDed in.
	            selection = DatabaseUtils.concatenateWhere(selection, id);
	            try {
	                affectedRows = db.update(SpamNumTable.TABLE_NAME, values, selection, selectionArgs);
	                break;
	            } catch(Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	                break;
	            }
	        case SPAM_TEXT_ID:
	        	id = "_id" + "=" + uri.getLastPathSegment();
	                
	            selection = DatabaseUtils.concatenateWhere(selection, id);
	            try {
	                affectedRows = db.update(SpamTextTable.TABLE_NAME, values, selection, selectionArgs);
	                break;
	            } catch(Exception e) {
	                Log.e(SpamProvider.TAG, e.getMessage());
	                break;
	            }
	        
	        default:
	            throw new UnsupportedOperationException("SpamProvider does not support "
	                    + "deletes, inserts, or updates for this URI.");
	    }
	                    
	    // Observers of the request URI are notified only when at least one row changed.
	    if (affectedRows > 0) {
	        getContext().getContentResolver().notifyChange(uri, null);
	    }
	                    
	    return affectedRows;
	}	

	/**
	 * Tag used by every Log.e call in this provider.
	 */
	static final String TAG = "SpamProvider";
	private static final String NO_DELETES_INSERTS_OR_UPDATES   = "SpamProvider does not support deletes, inserts, or updates for this URI.";            
}
