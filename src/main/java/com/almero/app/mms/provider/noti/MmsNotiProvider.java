package com.almero.app.mms.provider.noti;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.almero.app.mms.provider.noti.MmsNotiField.MmsIncomingRes;

public class MmsNotiProvider extends ContentProvider {
	/**
	 * Starting from NO_MATCH makes unknown URIs match -1, so delete, insert and update throw
	 * IllegalArgumentException and getType returns null for them.
	 */
	private static final  UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);			
	
	private static final int MMS_INCOMING_RES_ALL = 1;	
	private static final int MMS_INCOMING_RES_ID = 2;	


	/**
	 * Assigned in onCreate; every CRUD method opens the database through this helper.
	 */
	private SQLiteOpenHelper mOpenHelper;
	private static class DatabaseHelper extends SQLiteOpenHelper {		
		private static final String DB_NAME = "mmsnoti.db";
		/**
		 * onUpgrade drops and recreates the table, so raising this number discards every stored
		 * row.
		 */
		private static final int DB_VERSION = 1;
		// If you change the database schema, you must increment the database
		// version or the onUpgrade method will not be called.		
	
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);					
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// retry_index and s_flag default to 0 when an insert omits them; AUTOINCREMENT keeps
			// row ids from being reused after deletes.
			db.execSQL("CREATE TABLE " + MmsIncomingRes.TABLE_NAME + " ("
					+ MmsIncomingRes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ MmsIncomingRes.MSG_TYPE + " TEXT, "
					+ MmsIncomingRes.MSG_URL + " TEXT, "					
					+ MmsIncomingRes.RES_CODE + " INTEGER, "
					+ MmsIncomingRes.DATE + " INTEGER, "
					+ MmsIncomingRes.RETRY_INDEX + " INTEGER DEFAULT 0, "
					+ MmsIncomingRes.PROTOCOL_ID + " INTEGER, "
					+ MmsIncomingRes.READCONFIRM_ID + " INTEGER, "
					+ MmsIncomingRes.MSG_BODY + " TEXT, "
					+ MmsIncomingRes.SYNC_FLAG + " INTEGER DEFAULT 0 "					
					+ ");");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The table is dropped before it is recreated, so any version change loses the
			// existing data.
			db.execSQL("DROP TABLE IF EXISTS " + MmsIncomingRes.TABLE_NAME);						
			onCreate(db);
		}
	}		
	
	static {
		sURIMatcher.addURI(MmsIncomingRes.AUTHORITY, "incomingRes", MMS_INCOMING_RES_ALL);
		// The # wildcard matches only a numeric segment, so incomingRes/12 maps to the row code
		// while incomingRes/abc matches nothing.
		sURIMatcher.addURI(MmsIncomingRes.AUTHORITY, "incomingRes/#", MMS_INCOMING_RES_ID);		
	}	
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        switch(sURIMatcher.match(uri)) {
        case MMS_INCOMING_RES_ALL:
            count = db.delete(MmsIncomingRes.TABLE_NAME, selection, selectionArgs);                                           
            break;                                         	
        case MMS_INCOMING_RES_ID:     
        	String id = uri.getPathSegments().get(1);
            // With id 12 and selection "res_code=?" the WHERE becomes "_id=12 AND (res_code=?)";
            // selectionArgs bind only the placeholders inside the caller's selection.
            count = db.delete(MmsIncomingRes.TABLE_NAME, MmsIncomingRes._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND ("+ selection + ")" : ""), selectionArgs);
            break;     
        default:
            throw new IllegalArgumentException("Unsupported URI:"+ uri);
        }
        // Observers of the request URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
        switch(sURIMatcher.match(uri)) {
        case MMS_INCOMING_RES_ALL:
            // Both forms share the authority in their MIME type; the dir prefix marks the
            // collection and the plain prefix marks a single row.
            type = "vnd.android-dir/" + MmsIncomingRes.AUTHORITY;
            break;
        case MMS_INCOMING_RES_ID:            
            type = "vnd.android/" + MmsIncomingRes.AUTHORITY;
            break;                                	
        }
        return type;	
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		 Uri rowUri = null;
	        
	     switch( sURIMatcher.match(uri)) {                           
	     case MMS_INCOMING_RES_ALL:
	     // Both URI forms insert a new row, and SQLite assigns its id; the id segment of a row URI
	     // plays no part.
	     case MMS_INCOMING_RES_ID:
	    	 	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                long rowID = db.insert(MmsIncomingRes.TABLE_NAME, null, values);
                if(rowID > 0) {
                	rowUri = ContentUris.withAppendedId(MmsIncomingRes.CONTENT_URI, rowID);
                	// Only the new row's URI is notified; observers on CONTENT_URI hear of it only
                	// if they registered for descendants.
                	getContext().getContentResolver().notifyChange(rowUri, null);			              
                }                                     
             if(rowUri != null) {
            	 	return rowUri;                                     
             } else {
	            throw new SQLException("Failed to insert row into" + uri);
             }             
         default:
             throw new IllegalArgumentException("Unsupported URI:"+ uri);	            
         }                        
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database; the file is created or upgraded on the
		// first getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The writable handle also serves reads here.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sURIMatcher.match(uri);
        
        qb.setTables(MmsIncomingRes.TABLE_NAME);
		switch(match) {
		case MMS_INCOMING_RES_ALL:	
			break;			
		case MMS_INCOMING_RES_ID:
			String id = uri.getPathSegments().get(1);
			// The builder ANDs this id condition with the caller's selection, so a row URI can
			// only narrow to that one row.
			qb.appendWhere(MmsIncomingRes._ID + "=" + id);
			break;
		}
			
		// Results are always sorted by date / time
        String orderBy = MmsIncomingRes.DATE;

        // Apply the query to the underlying database.
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        
        // Because delete and update notify the same URI, a cursor obtained here is told when those
        // writes touch its rows.
        ret.setNotificationUri(getContext().getContentResolver(), uri);        
        return ret;		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sURIMatcher.match(uri);
        
        switch(match) {
            case MMS_INCOMING_RES_ALL:            
            	count = db.update(MmsIncomingRes.TABLE_NAME, values, selection, selectionArgs);
                break;      
            case MMS_INCOMING_RES_ID:            	
            	String id = uri.getPathSegments().get(1);
                // The id condition and the caller's selection combine exactly as in delete.
                count = db.update(MmsIncomingRes.TABLE_NAME, values, MmsIncomingRes._ID + "=" + id + (!TextUtils.isEmpty(selection)? " AND (" + selection + ")" : ""), selectionArgs);                
                break;                                	
        default:
            throw new IllegalArgumentException("Unsupported URI:"+ uri);
        }
        // As in delete, observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;        
	}	
}
