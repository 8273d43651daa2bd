/*
 * Holds one transaction's mutable status: a state code, its content URI, a box-type URI and a
 * reject flag. All four are accessed through getters and setters, seven of the eight synchronized,
 * and the setters are package-private so only code in this package changes them.
 */
package com.almero.app.mms.transaction;

import android.net.Uri;

public class TransactionState {
    private int mState = INITIALIZED;
    private Uri mContentUri = null;
    private Uri mBoxTypeUri;
    
    private boolean mRejectState = false;	
   
    // Transaction State
    public static final int INITIALIZED = 0;
    public static final int SUCCESS     = 1;
    public static final int FAILED      = 2;
    public static final int CANCELED    = 3;    
    public static final int NONETWORK  	= 4;
    public static final int NOTCONNECT 	= 5;
    public static final int DELETED  	= 6;

    /**
     * Evaluates to NOTCONNECT + 2 = 7, so setState accepts 0 through 6, DELETED included; anything
     * else, such as STOP_FAIL, throws IllegalArgumentException.
     */
    public static final int STATE_MAX = NOTCONNECT + 2; //DELETED    
    
    public static final int STOP_FAIL 		= -1;
    public static final int STOP_NOTFOUND 	= -2;
    
    public static final int STOP_OK = 0;
    public static final int STOP_ACCEPT = 1;
    public static final int STOP_ING = 2;

    public TransactionState(){
    }
    
    // Transaction State
	public synchronized int getState() {
    	return mState;
    }
    synchronized void setState(int state) {
    	// Rejecting out-of-range codes keeps mState always one of the constants INITIALIZED
    	// through DELETED.
    	if (state < 0 || state >= STATE_MAX)
    		throw new IllegalArgumentException("Bad state: " + state);
    	mState = state;
    }
    // Content Uri
    public synchronized Uri getContentUri() {
        return mContentUri;
    }
    synchronized void setContentUri(Uri uri) {
    	mContentUri = uri;
    }    
    // BoxType Uri
    synchronized void setBoxTypeUri(Uri uri) {
    	mBoxTypeUri = uri;
    }

    Uri getBoxTypeUri(){
    	return mBoxTypeUri;
    }
    // Reject State
    synchronized void setRejectState(boolean value){
    	mRejectState = value;
    }	
    synchronized boolean getRejectState(){
    	return mRejectState;
    }
}
