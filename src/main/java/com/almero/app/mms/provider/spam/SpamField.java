/*
 * Holds the names shared by SpamProvider and its callers: the authority, the two table names with
 * their content URIs, the column keys and the match-type codes stored with spam number entries.
 */
package com.almero.app.mms.provider.spam;

import android.net.Uri;

public class SpamField {
	/**
	 * These codes are stored in spam_check_type, and CHECK_TYPE_EQUAL is the column default in the
	 * schema.
	 */
	public static final int CHECK_TYPE_EQUAL = 1;
	public static final int CHECK_TYPE_START = 2;
	public static final int CHECK_TYPE_END = 3;
	public static final int CHECK_TYPE_CONTAIN = 4;
	
	public static final int SPAMNUM_MAX_COUNT = 500;
	public static final int SPAMTEXT_MAX_COUNT = 50;
	
    public static final String AUTHORITY = "spam";
    
    // Columns
    public static final String SPAM_KEY = "spam_key";
    /**
     * Only the spamnum table has this column; spamtext rows carry just a key.
     */
    public static final String SPAM_CHECK_TYPE = "spam_check_type";
        
    public static final class SpamNumTable {    	
    	public static final String TABLE_NAME = "spamnum";
    	/**
    	 * The URI path equals the table name, which is the path SpamProvider's matcher registers
    	 * for each table.
    	 */
    	public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + TABLE_NAME);
    }
    
    public static final class SpamTextTable {    	
    	public static final String TABLE_NAME = "spamtext";
    	public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + TABLE_NAME);
    }
}
