/*
 * Resolves the MMSC URL, MMS proxy address and proxy port for a transaction, either from values
 * passed in or from the telephony carriers table. The context constructor tries up to three APN
 * queries in a fixed order. It keeps the first row whose type allows mms and whose MMSC is
 * non-empty. When a verbose log tag is enabled, it first logs what each query variant would
 * return, through reportAPNCaseByCase and CheckApn, without changing any field. Besides the
 * network values, it carries a schedule type, a retry index and a box-type URI that
 * restoreExtraValues copies from another instance.
 */
package com.almero.app.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.NetworkUtils;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.util.Log;

/**
 * TransactionSettings looks up the info it needs: the MMSC server URL and the
 * MMS Proxy-Relay's IP address and port, from the database.
 */
public class TransactionSettings {
	private static final String TAG = "TransactionSettings";
	private static final boolean LOCAL_LOGV = true;    
	private static final boolean DEBUG = true;    
    
    public static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";

    private static final String[] APN_PROJECTION = {
        Telephony.Carriers.TYPE,
        Telephony.Carriers.MMSC,
        Telephony.Carriers.MMSPROXY,
        Telephony.Carriers.MMSPORT,
        Telephony.Carriers.APN
    };
    private static final Uri PREFERAPN_URI = Uri.parse(PREFERRED_APN_URI);

    /**
     * These indexes must match the order of APN_PROJECTION; reordering the projection without them
     * makes every getString read the wrong column.
     */
    private static final int COLUMN_TYPE = 0;
    private static final int COLUMN_MMSC = 1;
    private static final int COLUMN_MMSPROXY = 2;
    private static final int COLUMN_MMSPORT = 3;
    private static final int COLUMN_APN = 4;

	private String mServiceCenter;
    private String mProxyAddress;
    private String mApn; // for Debug
    /**
     * -1 means no port; it changes only when a proxy is set and the port string parses as an
     * integer.
     */
    private int mProxyPort = -1;
    
	// For MMS-Extra   
    private String mTransactionScheduleType = "";	
    private int mRetryIndex;

    /**
     * Starts empty, and setBOXTYPEURI ignores null, so getBOXTYPEURI never returns null.
     */
    private String mBOXTYPEURI = "";
    
    /**
     * A null apnName falls back to the persisted current APN name; an empty name does not, and
     * then the carriers query is filtered only by CURRENT.
     */
    public TransactionSettings(Context context, String apnName) {
        // Log current apn info   
        String currentApnName = (apnName == null) ? SettingEnvPersister.getCurrentApnName() : apnName;
        Log.v(TAG, String.format("apnName(%s) --> currentApnName(%s)", apnName, currentApnName));

        final String SelectionByCurrent = Telephony.Carriers.CURRENT + " IS NOT NULL";
        final String[] SelectionArgsByCurrent = null;

        String selection = SelectionByCurrent;
        String[] selectionArgs = SelectionArgsByCurrent;

        // For a name such as " internet ", the selection becomes CURRENT IS NOT NULL AND apn=?
        // with the trimmed argument "internet".
        if (!TextUtils.isEmpty(currentApnName)) {
            selection = selection + " AND " + Telephony.Carriers.APN + "=?";
            selectionArgs = new String[] {currentApnName.trim()};
        }

        // Level 2 is Android's VERBOSE; the report runs several extra queries, so it happens only
        // when that tag is enabled.
        if (Log.isLoggable(String.format("%s:%s", "Mms", "apn"), 2)) {
        	reportAPNCaseByCase(context, currentApnName);
        }
        
        // The query may return a null cursor; try several sources in turn.
        Cursor cursor = null;

        int tRetryCount = 0;
        // tRetryCount picks the source: 0 is the preferred APN (only when MmsConfig enables it), 1
        // is carriers filtered by selection, 2 is the carriers "current" path. From 3 on, the loop
        // gives up and the fields keep whatever earlier passes set, possibly a null MMSC. Every
        // path through the body either raises the count or breaks, so each source is queried at
        // most once.
        while (cursor == null) {
        	boolean tIsExpired= false;

        	switch (tRetryCount) {
			case 0:				
				// First
				if (MmsConfig.getPrefapnEnabled()){
					cursor = SqliteWrapper.query(context, context.getContentResolver(), PREFERAPN_URI,
							APN_PROJECTION, null, null, "name ASC");
				}                
				break;
			case 1:
				// Second
				cursor = SqliteWrapper.query(context, context.getContentResolver(),
						Telephony.Carriers.CONTENT_URI, APN_PROJECTION, selection, selectionArgs, null);

	            if (LOCAL_LOGV) {
	                Log.v(TAG, "Last TransactionSettings looking for apn: " + selection +
	                        " returned: " + (cursor == null ? "null cursor" : cursor.getCount() +
	                                " hits"));
	            }
				break;
			case 2:
				// Third            	
				cursor = SqliteWrapper.query(context, context.getContentResolver(),
						Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
						APN_PROJECTION, null, null, null);
				break;

			default:
				tIsExpired = true;
				break;
			}        	
        	
        	if (tIsExpired) {
        		Log.v(TAG, String.format("RetryCount(%d): expired!", tRetryCount));        		
    			break;
    		}

        	if (cursor == null) {
        		Log.e(TAG, "Apn is not found in Database!");
            	Log.v(TAG, String.format("RetryCount(%d): cursor is null", tRetryCount));
                tRetryCount++;
        		continue;
    		}       
        
            // An empty result is closed and treated like null, so the next pass tries the next
            // source.
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
        		Log.v(TAG, String.format("RetryCount(%d): cursor.getCount() is 0", tRetryCount));
                tRetryCount++;
            	continue;            	
    		}
	        
	        boolean foundInvalidApn = false;
	        try {
	        	// Counting before the scan means that a result with no usable MMSC still advances
	        	// to the next source on the next pass.
	        	tRetryCount++; 
	            // The scan stops at the first mms row that yields a non-empty service center; rows
	            // whose type does not allow mms are skipped.
	            while (cursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
	                // Read values from APN settings
	                if (isValidApnType(cursor.getString(COLUMN_TYPE), "mms")) {
	                	// Set for any row whose type allows mms, even when that row's MMSC turns
	                	// out empty.
	                	foundInvalidApn = true;
	                    mServiceCenter = NetworkUtils.trimV4AddrZeros(cursor.getString(COLUMN_MMSC).trim());
	                    // The proxy address is stored untrimmed; isProxySet trims only for its own
	                    // check.
	                    mProxyAddress = NetworkUtils.trimV4AddrZeros(cursor.getString(COLUMN_MMSPROXY));
	                    if (isProxySet()) {
	                        String portString = cursor.getString(COLUMN_MMSPORT);
	                        // A missing or non-numeric port leaves mProxyPort at its previous
	                        // value, -1 unless an earlier row set it, and the failure is only
	                        // logged.
	                        try {
	                            mProxyPort = Integer.parseInt(portString);
	                        } catch (NumberFormatException e) {
	                            if (TextUtils.isEmpty(portString)) {
	                                Log.w(TAG, "mms port not set!");
	                            } else {
	                                Log.e(TAG, "Bad port number format: " + portString, e);
	                            }
	                        }
	                    }
	                    mApn = cursor.getString(COLUMN_APN);
	                }
	            }
	        } finally {
	            // Runs even if reading a column throws, so the cursor is closed on every path out
	            // of the scan.
	            cursor.close();
	        }
	        cursor = null;

            Log.v(TAG, "APN setting: MMSC: " + mServiceCenter + " looked for: " + selection);
            Log.v(TAG, "APN setting: MMSC: " + mServiceCenter + " in: " + mApn);

	        // The search ends only on a usable MMSC. An mms row with an empty MMSC, or no mms row
	        // at all, falls through, and the loop tries the next source.
	        if (foundInvalidApn && !TextUtils.isEmpty(mServiceCenter)) break;
	        if (foundInvalidApn && TextUtils.isEmpty(mServiceCenter)) {
	        	Log.e(TAG, "Invalid APN setting: MMSC is empty");
	        }    
        }
    }

    /**
     * Builds settings from the given values without any query; the MMSC is trimmed and a null
     * stays null, while the proxy address is stored as given.
     */
    public TransactionSettings(String mmsc, String proxyAddr, int proxyPort) {
    	mServiceCenter = mmsc != null ? mmsc.trim() : null;
        mProxyAddress = proxyAddr;
        mProxyPort = proxyPort;

        if (DEBUG) {
            Log.v(TAG, "TransactionSettings: " + mServiceCenter
                    + " proxyAddress: " + mProxyAddress + " proxyPort: " + mProxyPort);
        }
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public void setMmscUrl(String mmscUrl) {
        mServiceCenter = mmscUrl;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    /**
     * A proxy counts as set only if its address has a non-whitespace character, so "  " gives
     * false.
     */
    public boolean isProxySet() {
        return (mProxyAddress != null) && (mProxyAddress.trim().length() != 0);
    }

    /**
     * Types is a comma-separated list matched exactly. For "mms", both "default,mms" and "*" pass,
     * but "default, mms" does not, because " mms" keeps its space. Null or empty types pass.
     */
    private static boolean isValidApnType(String types, String requestType) {
        // If APN type is unspecified, assume APN_TYPE_ALL.
        if (TextUtils.isEmpty(types)) {
            return true;
        }

        for (String t : types.split(",")) {
            if (t.equals(requestType) || t.equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies only the extra values, not the MMSC or proxy; a null box-type URI in values leaves
     * this one's unchanged.
     */
    public void restoreExtraValues(TransactionSettings values){
        setTRSCHType(values.getTRSCHType());
        setRetryIndex(values.getRetryIndex());   
        setBOXTYPEURI(values.getBOXTYPEURI());
    }

    public void setTRSCHType(String value){
    	mTransactionScheduleType = value;
    }
    public String getTRSCHType(){
        return mTransactionScheduleType;
    }

    public void setRetryIndex(int value){
        mRetryIndex = value;
    }

    public int getRetryIndex(){
        return mRetryIndex;
    }

    public void setBOXTYPEURI(String value){
        if(value != null){
        	mBOXTYPEURI = value;
        }
    }

    public String getBOXTYPEURI(){
        return mBOXTYPEURI;
    }       
    
    /**
     * Runs the same row scan as the constructor, but into locals, and returns a one-line summary
     * for logging. It closes the cursor; a null cursor yields SearchNum(0), null values and port
     * -1.
     */
    private String CheckApn(Cursor aCursor) {
    	int mApnNum = 0;                    	
        String tServiceCenter = null;
        String tProxyAddress = null;
        int    tProxyPort = -1;
        String tApn = null; // for Debug
        	        
        if (aCursor != null) {
        	try {
        		// SearchNum counts every row in the cursor, not only mms rows.
        		mApnNum = aCursor.getCount();
        		while (aCursor.moveToNext() && TextUtils.isEmpty(tServiceCenter)) {
                    // Read values from APN settings
        			if (isValidApnType(aCursor.getString(COLUMN_TYPE), "mms")) {
        				tServiceCenter = NetworkUtils.trimV4AddrZeros(aCursor.getString(COLUMN_MMSC).trim());
        				tProxyAddress = NetworkUtils.trimV4AddrZeros(aCursor.getString(COLUMN_MMSPROXY));
        				if ((tProxyAddress != null) && (tProxyAddress.trim().length() != 0)) {
        					String portString = aCursor.getString(COLUMN_MMSPORT);
        					try {
        						tProxyPort = Integer.parseInt(portString);
        					} catch (NumberFormatException e) {
        						if (TextUtils.isEmpty(portString)) {
        							Log.w(TAG, "mms port not set!");
        						} else {
        							Log.e(TAG, "Bad port number format: " + portString, e);
        						}
        					}
        				}
        				tApn = aCursor.getString(COLUMN_APN);
        			}
        		}
        	} finally {
        		aCursor.close();
        	}        	
        }
        
        return String.format("SearchNum(%d), ServiceCenter(%s), ProxyAddress(%s), ProxyPort(%d), Apn(%s)",
        		mApnNum, tServiceCenter, tProxyAddress, tProxyPort, tApn);
    }
    
    /**
     * Logs the CheckApn summary for each query the constructor could use, and for the same queries
     * sorted by _ID descending. key holds the literal text "null" as a label when no APN name
     * filters the query. No field is changed.
     */
    private void reportAPNCaseByCase(Context context, String apnName) {
        final String SelectionByCurrent = Telephony.Carriers.CURRENT + " IS NOT NULL";
        final String[] SelectionArgsByCurrent = null;
        final String SortOrderDesc = Telephony.Carriers._ID + " DESC";

        String key = "null";        
        String selection = SelectionByCurrent;
        String[] selectionArgs = SelectionArgsByCurrent;
        String value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(), 
        		Telephony.Carriers.CONTENT_URI, APN_PROJECTION, selection, selectionArgs, null));
                
        Log.v(TAG, String.format("%s(%s): %s", "Telephony.Carriers.CONTENT_URI_ANDROID_DEFAULT", key, value));

        key = "null";        
        selection = SelectionByCurrent;
        selectionArgs = SelectionArgsByCurrent;
        value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(),
        		Telephony.Carriers.CONTENT_URI, APN_PROJECTION, selection, selectionArgs, SortOrderDesc));

        Log.v(TAG, String.format("%s(%s): %s", "Telephony.Carriers.CONTENT_URI_ANDROID_DEFAULT_ID_DESC_ORDER", key, value));

        key = "null";        
        selection = null;
        selectionArgs = null;
        value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(),
        		Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), APN_PROJECTION, selection, selectionArgs, null));

        Log.v(TAG, String.format("%s(%s): %s", "Telephony.Carriers.CONTENT_URI_CURRENT", key, value));
      
        key = "null";        
        selection = null;
        selectionArgs = null;
        value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(),
        		Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), APN_PROJECTION, selection, selectionArgs, SortOrderDesc));

        Log.v(TAG, String.format("%s(%s): %s", "Telephony.Carriers.CONTENT_URI_CURRENT_ID_DESC_ORDER", key, value));
        
        key = "null";        
        selection = null;
        selectionArgs = null;
        value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(),
        		PREFERAPN_URI, APN_PROJECTION, null, null, "name ASC"));

        Log.v(TAG, String.format("%s(%s): %s", "PREFERAPN_URI", key, value));

        // The two name-filtered queries run only for a non-empty name, matching the constructor's
        // rule for adding the apn filter.
        if (!TextUtils.isEmpty(apnName)) {
            key = apnName;
        	selection = SelectionByCurrent + " AND " + Telephony.Carriers.APN + "=?";
            selectionArgs = new String[] {key.trim()};
    	    value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(), 
    	    		Telephony.Carriers.CONTENT_URI, APN_PROJECTION, selection, selectionArgs, null));
    	            	    
            Log.v(TAG, String.format("%s(%s): %s", "Telephony.Carriers.CONTENT_URI_ANDROID_DEFAULT", key, value));
    	    

            key = apnName;
        	selection = SelectionByCurrent + " AND " + Telephony.Carriers.APN + "=?";
            selectionArgs = new String[] {key.trim()};
    	    value = CheckApn(SqliteWrapper.query(context, context.getContentResolver(),
    	    		Telephony.Carriers.CONTENT_URI, APN_PROJECTION, selection, selectionArgs, SortOrderDesc));
    	            	    
            Log.v(TAG, String.format("%s(%s): %s", "Telephony.Carriers.CONTENT_URI_ANDROID_DEFAULT_ID_DESC_ORDER", key, value));
        }                
    }    
}
